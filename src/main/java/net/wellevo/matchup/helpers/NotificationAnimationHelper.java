/*
 * Creates and animates the floating notification thumbnails in the activity's
 * floatingNotificationsLayout. Views come from ContextProvider's activity context, and stack order
 * comes from the MainViewModel notification list. A notification's index in that list sets its
 * offsets: getExpandedMargin spaces expanded items 72 dp apart, and getMarginForFloatingPosition
 * fans collapsed items by 0, 4 or 8. AddNotificationView must run first, because it inflates the
 * view and attaches it to the view model that the other methods read through getView. The
 * translations are view animations, so their end listeners copy the final offset into the view's
 * real translation and clear the animation.
 */
package net.wellevo.matchup.helpers;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.wellevo.matchup.common.R;
import net.wellevo.matchup.common.UserBasicView;
import net.wellevo.matchup.data.VideoCallStatus;
import net.wellevo.matchup.viewmodels.ContextProvider;
import net.wellevo.matchup.viewmodels.ConversationViewModel;
import net.wellevo.matchup.viewmodels.MainViewModel;
import net.wellevo.matchup.viewmodels.chat.MessageViewModelBase;
import net.wellevo.matchup.viewmodels.chat.VideoMessageViewModel;
import net.wellevo.matchup.viewmodels.notifications.FloatingNotificationViewModel;

public class NotificationAnimationHelper {

    /**
     * Slides a notification from the collapsed stack into its expanded slot. Margins are first
     * reset to the base 10 dp right and 68 dp top, then the screen positions of the view and the
     * source thumbnail are read. When isExpanded is set, the start offset is the horizontal gap
     * between them, scaled by the 60 dp notification width over the thumbnail width.
     */
    public static void RightToLeftAnimation(FloatingNotificationViewModel floatingNotification, boolean isExpanded)
    {
        final View animatedView = floatingNotification.getView();
        final float rightMargin =  TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, getExpandedMargin(floatingNotification), ContextProvider.getActivityContext().getResources().getDisplayMetrics());
        float width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, ContextProvider.getActivityContext().getResources().getDisplayMetrics());

        ImageView thumbNail = (ImageView) ContextProvider.getActivityContext().findViewById(R.id.floating_userImageFromView);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) animatedView.getLayoutParams();
        params.rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, ContextProvider.getActivityContext().getResources().getDisplayMetrics());
        params.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 68, ContextProvider.getActivityContext().getResources().getDisplayMetrics());
        animatedView.setLayoutParams(params);

        animatedView.setVisibility(View.VISIBLE);

        int[] formLocPos = new int[2];
        thumbNail.getLocationOnScreen(formLocPos);
        float formX = formLocPos[0];

        int[] toLocPos = new int[2];
        animatedView.getLocationOnScreen(toLocPos);
        float toX = toLocPos[0];

        AnimationSet animationSet = new AnimationSet(false);

        // The end offset -(getX - rightMargin) equals the translationX set in onAnimationEnd, so
        // clearing the animation does not make the view jump. Example: index 1 gives 82 dp, which
        // is 164 px at density 2; with getX at 600 px, the view ends translated by -436 px.
        Animation animation1 = TranslateAnimationHelper.fromAtoB(((isExpanded) ? (formX - toX) * width / thumbNail.getWidth() : 0), 0, (-1) * (animatedView.getX()- rightMargin), 0, new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation arg0) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animatedView.setTranslationX((-1) * (animatedView.getX() - rightMargin));
                animatedView.clearAnimation();
            }
        }, 500, new DecelerateInterpolator());

        animation1.setFillAfter(true);
        animationSet.addAnimation(animation1);
        animationSet.setFillEnabled(true);
        animationSet.setFillAfter(true);
        animatedView.startAnimation(animationSet);
    }

    /**
     * Right offset in dp for the expanded row is 10 plus 72 per position, so positions 0, 1 and 2
     * give 10, 82 and 154. A notification missing from the list has index -1 and gives -62.
     */
    private static int getExpandedMargin(FloatingNotificationViewModel floatingNotification) {
        return 10 + MainViewModel.getInstance().getFloatingNotificationsViewModel().getUserNotifications().indexOf(floatingNotification) * 72;
    }

    /**
     * Returns a notification from its expanded slot to the collapsed stack. The right margin is
     * raised and the top margin lowered by the stack offset. The animated offset -translationX
     * cancels the current translation, and onAnimationEnd then sets translationX to zero so the
     * view rests at that spot.
     */
    public static void LeftToRightAnimation(FloatingNotificationViewModel floatingNotification)
    {
        ImageView thumbNail = (ImageView)ContextProvider.getActivityContext().findViewById(R.id.floating_userImageFromView);

        final View animatedView = floatingNotification.getView();
        float rightMargin =  TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, getExpandedMargin(floatingNotification), ContextProvider.getActivityContext().getResources().getDisplayMetrics());

        animatedView.setVisibility(View.VISIBLE);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) animatedView.getLayoutParams();
        params.rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, ContextProvider.getActivityContext().getResources().getDisplayMetrics()) + MarginAnimator.dipsToPixels(getMarginForFloatingPosition(floatingNotification));
        params.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 68, ContextProvider.getActivityContext().getResources().getDisplayMetrics()) - MarginAnimator.dipsToPixels(getMarginForFloatingPosition(floatingNotification));
        animatedView.setLayoutParams(params);

        int[] formLocPos = new int[2];
        thumbNail.getLocationOnScreen(formLocPos);
        float formX = formLocPos[0];
        int[] toLocPos = new int[2];
        animatedView.getLocationOnScreen(toLocPos);
        float toX = toLocPos[0];
        AnimationSet animationSet = new AnimationSet(false);

        Animation animation1 = TranslateAnimationHelper.fromAtoB(0, 0, (-1) * (animatedView.getTranslationX()), 0, new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation arg0) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animatedView.setTranslationX(0);
                animatedView.clearAnimation();
            }
        }, 250, new AccelerateInterpolator());
        animationSet.addAnimation(animation1);
        animatedView.startAnimation(animationSet);
    }

    /**
     * Plays a 500 ms decelerating slide using a 76 dp offset through MarginAnimator.dipsToPixels.
     * Fill-after holds the last frame because no listener moves the view afterwards.
     */
    public static void TransformToShownAnimation(final FloatingNotificationViewModel floatingNotification) {

        final View floatingNotificationView = floatingNotification.getView();
        Animation animation = TranslateAnimationHelper.fromAtoB(0, MarginAnimator.dipsToPixels(76), 0, 0, null, 500, new DecelerateInterpolator());
        animation.setFillAfter(true);
        floatingNotificationView.startAnimation(animation);
    }

    /**
     * Inflates a notification view, links it to the view model, sizes it 60 by 60 dp at the bottom
     * of the parent, adds it to floatingNotificationsLayout and returns it. Inflating with a null
     * root drops the layout file's root params, so explicit RelativeLayout params are set here.
     */
    static View AddNotificationView(FloatingNotificationViewModel floatingNotification){

        ViewGroup layout = (ViewGroup) ContextProvider.getActivityContext().findViewById(R.id.floatingNotificationsLayout);

        LayoutInflater layoutInfater = ContextProvider.getActivityContext().getLayoutInflater();

        View view =  layoutInfater.inflate(R.layout.floatingnotification, null);

        floatingNotification.setView(view);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, ContextProvider.getActivityContext().getResources().getDisplayMetrics());
        params.width = pixels;
        pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, ContextProvider.getActivityContext().getResources().getDisplayMetrics());
        params.height = pixels;

        view.setLayoutParams(params);
        UserBasicView.UpdateThumbnail(view.findViewById(R.id.useritem_imageView),floatingNotification.getMessage().getUserId(), floatingNotification.getThumbnail(), true);
        // The badge depends on the conversation with the notification's user. A pending video
        // request outranks unread counts and shows the video icon with an animated badge and no
        // text. Otherwise a positive unread count is shown as text. With no conversation, or with
        // no request and zero unread, the badge stays as inflated.
        ConversationViewModel vm = MainViewModel.getInstance().getBookmarkViewModel().getConversationsInteractionViewModel().getConversationByUser(floatingNotification.getMessage().getUserId());
        if(vm != null){
            MessageViewModelBase model = vm.getLastMessage();
            View videoImageView = view.findViewById(R.id.notificationVideoImageView);
            TextView notificationTextView = (TextView)view.findViewById(R.id.notificationTextView);
            View layoutView = view.findViewById(R.id.notificationLayoutView);

            if(model instanceof VideoMessageViewModel && ((VideoMessageViewModel) model).getStatus() == VideoCallStatus.Requested){
                layoutView.setVisibility(View.VISIBLE);
                notificationTextView.setText("");
                videoImageView.setVisibility(View.VISIBLE);
                setVideoNotificationAnimation(layoutView);
            }
            else if(vm.getAmountOfUnreadMessages() > 0){
                layoutView.setVisibility(View.VISIBLE);
                notificationTextView.setText(String.valueOf(vm.getAmountOfUnreadMessages()));
                videoImageView.setVisibility(View.GONE);
            }
        }
        layout.addView(view);
        return view;
    }

    /**
     * Starts R.anim.video_badge_animation, loaded with the application context, on the given view;
     * AddNotificationView passes the badge layout here.
     */
    private static void setVideoNotificationAnimation(View videoImageView) {
        Animation anim1 = AnimationUtils.loadAnimation(ContextProvider.getApplicationContext(), R.anim.video_badge_animation);
        videoImageView.startAnimation(anim1);
    }

    /**
     * Slides the notification away over 500 ms and then removes it. It only starts when the view
     * has no animation or its current one has ended, so a running slide is not cut off; otherwise
     * the call does nothing. On end the view is hidden, cleared and removed from its parent, and
     * the null check covers a view that is already detached.
     */
    public static void TransformToHiddenAnimation(final FloatingNotificationViewModel floatingNotification) {
        final View animatedView = floatingNotification.getView();
        if(animatedView.getAnimation() != null && animatedView.getAnimation().hasEnded() || animatedView.getAnimation() == null){
            Animation animation = TranslateAnimationHelper.fromAtoB(0, 0, 0, MarginAnimator.dipsToPixels(76), new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation arg0) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    animatedView.setVisibility(View.GONE);
                    animatedView.clearAnimation();
                    ViewGroup parent = (ViewGroup) animatedView.getParent();
                    if(parent != null)
                        parent.removeView(animatedView);
                }
            }, 500, new AccelerateInterpolator());
            animation.setFillAfter(true);
            animatedView.startAnimation(animation);
        }
    }

    /**
     * Collapsed-stack offset by list position: 0 for index 0, 4 for index 1, and 8 for every other
     * index, including -1 for a notification not in the list.
     */
    public static int getMarginForFloatingPosition(FloatingNotificationViewModel floatingNotification) {
        int value = 0;
        int position = MainViewModel.getInstance().getFloatingNotificationsViewModel().getUserNotifications().indexOf(floatingNotification);
        switch (position) {
            case 0:
                value = 0;
                break;
            case 1:
                value = 4;
                break;
            default:
                value = 8;
        }
        return value;
    }

    /**
     * Lifts the whole notification layout by 60 dp over 250 ms. On end the black mask is shown and
     * translationY is set to the same -60, then the animation is cleared, so the layout stays
     * raised and its touch area matches what is drawn.
     */
    public static void AnimateExpandedPosition() {
        final ViewGroup layout = (ViewGroup) ContextProvider.getActivityContext().findViewById(R.id.floatingNotificationsLayout);

        TranslateAnimation anim = new TranslateAnimation(0, 0, 0, MarginAnimator.dipsToPixels(-60));
        anim.setDuration(250);
        anim.setFillAfter(true);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationEnd(Animation animation)  {
                AnimateBlackMaskIn();
                layout.setTranslationY(MarginAnimator.dipsToPixels(-60));
                layout.clearAnimation();
            }

            @Override  public void onAnimationRepeat(Animation animation) {

            }

            @Override public void onAnimationStart(Animation animation) {}
        });

        layout.startAnimation(anim);
    }

    public static void AnimateBlackMaskIn() {
        final View layout = (View) ContextProvider.getActivityContext().findViewById(R.id.blackMask);
        layout.setVisibility(View.VISIBLE);
    }

    /**
     * Reverses AnimateExpandedPosition. The layout already has translationY -60, so animating down
     * by 60 brings it back to its base spot, where onAnimationEnd sets translationY to 0 and hides
     * the mask.
     */
    public static void AnimateCollapsedPosition() {

        final ViewGroup layout = (ViewGroup) ContextProvider.getActivityContext().findViewById(R.id.floatingNotificationsLayout);

        TranslateAnimation anim = new TranslateAnimation(0,0,0, MarginAnimator.dipsToPixels(60));
        anim.setDuration(250);
        anim.setFillAfter(true);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationEnd(Animation animation) {
                AnimateBlackMaskOut();
                layout.setTranslationY(MarginAnimator.dipsToPixels(0));
                layout.clearAnimation();
            }

            @Override  public void onAnimationRepeat(Animation animation) {

            }

            @Override public void onAnimationStart(Animation animation) {}
        });
        layout.startAnimation(anim);


    }

    /**
     * INVISIBLE keeps the mask's layout space while hiding it.
     */
    public static void AnimateBlackMaskOut() {
        View layout = (View) ContextProvider.getActivityContext().findViewById(R.id.blackMask);
        layout.setVisibility(View.INVISIBLE);
    }

    /**
     * Removing the color filter undoes DarkenNotification.
     */
    public static void HighlightNotification(FloatingNotificationViewModel floatingNotification) {
        ImageView thumbNail = (ImageView) floatingNotification.getView().findViewById(R.id.useritem_imageView);
        thumbNail.setColorFilter(null);
    }

    public static void DarkenNotification(FloatingNotificationViewModel floatingNotification) {
        ImageView thumbNail = (ImageView) floatingNotification.getView().findViewById(R.id.useritem_imageView);
        // Multiplying by gray 123 scales each color channel to about 48 percent (123/255) of its
        // value, which dims the thumbnail without changing its hue.
        int darkMask = Color.rgb(123, 123, 123);
        thumbNail.setColorFilter(darkMask, PorterDuff.Mode.MULTIPLY);
    }
}
