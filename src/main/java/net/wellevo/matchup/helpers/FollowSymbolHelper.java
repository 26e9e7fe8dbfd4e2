package net.wellevo.matchup.helpers;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import net.wellevo.matchup.commands.FollowCommandHandler;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.viewmodels.UserViewModel;

/**
 * Plays the temporary follow animation after sending a follow command.
 */
public class FollowSymbolHelper
{
    /*
     * This method makes the specified view show the 'follow' symbol
     */
    public static boolean HandleFollowSymbolTouch(View view, UserViewModel userViewModel)
    {
        if (userViewModel == null || view == null)
        {
            return false;
        }

        //send follow command
        FollowCommandHandler.Follow(userViewModel);

        //get the followuser/follow-symbol image view
        final View mainView = view.findViewById(R.id.follow_symbol);

        if (mainView == null)
        {
            return false;
        }

        mainView.setVisibility(View.VISIBLE);

        /*
         * Animate the follow symbol:
         */

        /* Animation (scale-up) */
        AnimationSet animSetZoomIn = new AnimationSet(false);
        // Grows to twice the size around the centre over 300 ms.
        Animation anim1 = new ScaleAnimation(
                1f, 2f, // Start and end values for the X axis scaling
                1f, 2f, // Start and end values for the Y axis scaling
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

        // The listener is attached after start. It hides the symbol once the set ends.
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
