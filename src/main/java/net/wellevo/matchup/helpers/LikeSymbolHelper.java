package net.wellevo.matchup.helpers;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import net.wellevo.matchup.commands.GossipLikeCommandHandler;
import net.wellevo.matchup.commands.ImageLikeCommandHandler;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.viewmodels.ImageViewModel;
import net.wellevo.matchup.viewmodels.chat.GossipItemViewModel;

public class LikeSymbolHelper
{
    /*
     * This method makes the specified view show the like symbol
     */
    public static boolean HandleLikeSymbolTouch(View view, GossipItemViewModel gossipItemViewModel)
    {
        if (gossipItemViewModel == null || gossipItemViewModel.getGossipId() == null || view == null)
        {
            return false;
        }

        //only send the like if the gossip item is not liked by me yet
        if (!gossipItemViewModel.getIsLikedByMe())
        {
            GossipLikeCommandHandler.Like(gossipItemViewModel);
        }

        return HandleLikeSymbolTouch(view);
    }

    /*
     * This method makes the specified view show the like symbol
     */
    public static boolean HandleLikeSymbolTouch(View view, ImageViewModel imageVM)
    {
        // An image model without an image neither likes nor animates.
        if (imageVM == null || imageVM.getImage() == null || view == null)
        {
            return false;
        }

        if (!imageVM.getIsLikedByMe())
        {
            ImageLikeCommandHandler.Like(imageVM);
        }

        return HandleLikeSymbolTouch(view);
    }

    /*
     * This method handles a touch interaction for animations and such on the corresponding views
     */
    public static boolean HandleLikeSymbolTouch(View view)
    {
        final View mainView = view.findViewById(R.id.like_symbol);
        if (mainView == null)
        {
            return false;
        }

        /*
         * Animate the like heart:
         */

        mainView.setVisibility(View.VISIBLE);

        /* Animation (scale-up) */
        AnimationSet animSetZoomIn = new AnimationSet(false);
        // Grows to 1.5 times the size, less than the follow symbol's doubling.
        Animation anim1 = new ScaleAnimation(
                1f, 1.5f, // Start and end values for the X axis scaling
                1f, 1.5f, // Start and end values for the Y axis scaling
                Animation.RELATIVE_TO_SELF, 0.5f, // Pivot point of X scaling
                Animation.RELATIVE_TO_SELF, 0.5f); // Pivot point of Y scaling
        anim1.setDuration(300);
        anim1.setInterpolator(new DecelerateInterpolator(2));
        animSetZoomIn.addAnimation(anim1);

        /* Animation (wait) */
        Animation anim2 = new TranslateAnimation(0, 0, 0, 0);
        anim2.setStartOffset(300);
        anim2.setDuration(400);
        animSetZoomIn.addAnimation(anim2);

        /* Start the animation */
        mainView.startAnimation(animSetZoomIn);

        // Hides the heart at the end, so repeated taps start again from hidden.
        animSetZoomIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mainView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        return true;
    }
}
