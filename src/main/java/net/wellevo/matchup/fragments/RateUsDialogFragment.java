/*
 * Shows a rating dialog. The user picks a score on a star bar, the score is saved to the
 * preferences view model, and the dialog window grows from its minimized to its maximized height
 * to show follow-up text and actions for that score. Scores 1–2 offer a feedback button and scores
 * 3–4 a sharing bar; a score of 5 blinks the stars and opens the store rating after three seconds.
 * A bouncing pointing finger invites the first tap, and the dialog cannot be cancelled for its
 * first three seconds. onStart sizes the window and stores its width in mWindowWidth, which
 * onRating reuses later.
 */
package net.wellevo.matchup.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.widget.TextView;

import net.wellevo.matchup.activities.ActivityBase;
import net.wellevo.matchup.commands.ShareCommandHandler;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.controls.ratingbar.RatingBarView;
import net.wellevo.matchup.controls.sharingbar.SharingBarView;
import net.wellevo.matchup.dialogscheduler.AppRateScheduler;
import net.wellevo.matchup.helpers.MarginAnimator;
import net.wellevo.matchup.utils.ReportUtils;
import net.wellevo.matchup.viewmodels.ContextProvider;
import net.wellevo.matchup.viewmodels.MainViewModel;

public class RateUsDialogFragment extends DialogFragmentBase implements RatingBarView.OnRatingListener, SharingBarView.OnSharingListener {
   /**
    * Set through setStartExpanded before the dialog starts. When true and a rating above zero is
    * stored, onStart opens the follow-up section at once instead of waiting for a tap.
    */
   private boolean startExpanded;
   /**
    * Window width computed in onStart and reused by onRating when it resizes the window. It stays
    * 0 until onStart has run.
    */
   private int mWindowWidth;

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {

      Dialog dialog = super.onCreateDialog(savedInstanceState);

      // Back press and outside touch do nothing at first. The delayed runnable below turns both on
      // again after 3000 ms.
      dialog.setCancelable(false);
      dialog.setCanceledOnTouchOutside(false);

      ContextProvider.getActivityContext().runOnUiDelayed(
              new Runnable() {
                 @Override
                 public void run() {
                    dialog.setCancelable(true);
                    dialog.setCanceledOnTouchOutside(true);
                 }
              }, 3000);

      dialog.getWindow().getAttributes().windowAnimations = R.style.UserDialogAnimation;

      return dialog;
   }

   @Override
   public void onStart() {
      super.onStart();

      if (getDialog() != null) {
         // Only a stored rating above zero reopens expanded. With no rating the section stays
         // hidden and the window gets the minimized height below.
         if (startExpanded && MainViewModel.getInstance().getPreferencesViewModel().getUserRating() > 0) {
            getView().findViewById(R.id.expandableLayout).setVisibility(View.VISIBLE);
            // Restores the follow-up texts and buttons for the stored rating without replaying
            // onRating, so no blink or store redirect is started again.
            updateText(getView());
            // Leaves the store button shown and the finger hidden, the same state onRating
            // produces.
            getView().findViewById(R.id.matchup_rate_in_store).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.matchup_pointing_finger).setVisibility(View.GONE);
         }

         int screenWidth = getResources().getDisplayMetrics().widthPixels;

         // Dialog width: screen width minus a margin, capped at the maximum dialog width
         mWindowWidth = Math.min(screenWidth - MarginAnimator.dipsToPixels(60), getResources().getDimensionPixelSize(R.dimen.rating_dialog_max_width));

         // The height follows the expandable section: the maximized dimension if it is visible,
         // otherwise the minimized one. Example: on a 1080 px wide screen where dipsToPixels(60)
         // returns 180, the width is min(900, the max-width dimension).
         getDialog().getWindow().setLayout(mWindowWidth,
         getView().findViewById(R.id.expandableLayout).getVisibility() == View.VISIBLE
         ? getResources().getDimensionPixelOffset(R.dimen.maximized_rating_dialog_height)
         : getResources().getDimensionPixelOffset(R.dimen.minimized_rating_dialog_height));
      }
   }

   @Override
   public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      final RatingBarView ratingBar = (RatingBarView)view.findViewById(R.id.ratingBar);
      // Taps on the stars call onRating on this fragment.
      ratingBar.setOnRatingListener(this);

      final View pointingFinger = view.findViewById(R.id.matchup_pointing_finger);
      // After 2000 ms the finger is shown and starts its endless bounce. onRating sets it to GONE
      // once a score is picked.
      ContextProvider.getActivityContext().runOnUiDelayed(
              new Runnable() {
                 @Override
                 public void run() {
                    pointingFinger.setVisibility(View.VISIBLE);
                    animatePointingFingerToPosition(pointingFinger);
                 }
              },
              2000);

      SharingBarView sharingBarView = (SharingBarView) view.findViewById(R.id.sharingBar);
      // Picking an app in the sharing bar calls onSharing.
      sharingBarView.setOnSharingListener(this);

      View feedbackButton = view.findViewById(R.id.feedbackButton);
      feedbackButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // Opens the feedback report and then closes the dialog, which is the path offered for
            // scores 1 and 2.
            ReportUtils.showFeedback();
            dismissAllowingStateLoss();
         }
      });

      view.findViewById(R.id.matchup_rate_in_store).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // Manual store redirect for users who do not wait for the automatic one after a score
            // of 5.
            AppRateScheduler.with(ContextProvider.getActivityContext()).ShowRatingInStore();
            dismissAllowingStateLoss();
         }
      });
   }

   /**
    * Moves the finger back to translation 0 over one second. When that ends it hands off to
    * animatePointingFingerFromPosition, and the two methods keep calling each other to form an
    * up-and-down bounce. The loop stops only when the activity is null or not visible; in that
    * case the finger is hidden instead of being animated again.
    */
   private void animatePointingFingerToPosition(final View pointingFinger) {
      pointingFinger.animate().alpha(1f).translationY(0).setDuration(1000).setListener(new AnimatorListenerAdapter() {
         @Override
         public void onAnimationEnd(Animator animation) {
            // Defers the next step until after this end callback has returned.
            pointingFinger.post(new Runnable() {
               @Override
               public void run() {
                  ActivityBase activity = ContextProvider.getActivityContext();
                  if (activity != null && activity.isActivityVisible()) {
                     activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                           animatePointingFingerFromPosition(pointingFinger);
                        }
                     });
                  } else {
                     pointingFinger.setVisibility(View.GONE);
                  }
               }
            });
            super.onAnimationEnd(animation);
         }
      }).start();
   }

   /**
    * Mirror of animatePointingFingerToPosition: moves the finger down by dipsToPixels(10) over one
    * second, then hands back to it. Alpha stays at 1 in both directions.
    */
   private void animatePointingFingerFromPosition(final View pointingFinger) {
      pointingFinger.animate().alpha(1f).translationY(MarginAnimator.dipsToPixels(10)).setDuration(1000).setListener(new AnimatorListenerAdapter() {
         @Override
         public void onAnimationEnd(Animator animation) {
            pointingFinger.post(new Runnable() {
               @Override
               public void run() {
                  ActivityBase activity = ContextProvider.getActivityContext();
                  if (activity != null && activity.isActivityVisible()) {
                     activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                           animatePointingFingerToPosition(pointingFinger);
                        }
                     });
                  } else {
                     pointingFinger.setVisibility(View.GONE);
                  }
               }
            });
            super.onAnimationEnd(animation);
         }
      }).start();
   }

   /**
    * Sets the follow-up texts and chooses which of the sharing bar, feedback button and
    * store-redirect text is shown. It reads the stored rating rather than taking a parameter, so
    * the rating must be saved before this is called. All three optional views start as GONE, and
    * at most the one that matches the score becomes VISIBLE. A rating outside 1–5, such as 0,
    * leaves both text ids at -1, so both texts and all three views are hidden.
    */
   private void updateText(View view) {

      if (view == null) {
         return;
      }

      TextView thankYou = (TextView)view.findViewById(R.id.matchup_rate_this_app_text);
      TextView continueAfterSharingText = (TextView)view.findViewById(R.id.continue_after_sharing_text);

      int thankYouText = -1;
      int sharingContinuationText = -1;
      int feedbackVisibility = View.GONE;
      int shareVisibility = View.GONE;
      int rateInStoreVisibility = View.GONE;

      switch (MainViewModel.getInstance().getPreferencesViewModel().getUserRating()) {
         case 1:
            thankYouText = R.string.hated_it;
            sharingContinuationText = R.string.send_feedback;
            feedbackVisibility = View.VISIBLE;
            break;
         case 2:
            thankYouText = R.string.disliked_it;
            sharingContinuationText = R.string.send_feedback;
            feedbackVisibility = View.VISIBLE;
            break;
         case 3:
            thankYouText = R.string.its_okay;
            sharingContinuationText = R.string.share_with_friends;
            shareVisibility = View.VISIBLE;
            break;
         case 4:
            thankYouText = R.string.liked_it;
            sharingContinuationText = R.string.share_with_friends;
            shareVisibility = View.VISIBLE;
            break;
         case 5:
            thankYouText = R.string.loved_it;
            sharingContinuationText = R.string.thanks_for_rating;
            rateInStoreVisibility = View.VISIBLE;
            break;
      };

      // -1 means no text was chosen. Only a chosen id is loaded; otherwise the text view keeps its
      // old text and is hidden below.
      if (thankYouText > 0) {
         thankYou.setText(getResources().getString(thankYouText));
      }

      thankYou.setVisibility(thankYouText == -1 ? View.GONE : View.VISIBLE);

      if (sharingContinuationText > 0) {
         continueAfterSharingText.setText(getResources().getString(sharingContinuationText));
      }

      continueAfterSharingText.setVisibility(sharingContinuationText == -1 ? View.GONE : View.VISIBLE);
      view.findViewById(R.id.sharingBar).setVisibility(shareVisibility);
      view.findViewById(R.id.feedbackButton).setVisibility(feedbackVisibility);
      view.findViewById(R.id.transferredToStoreText).setVisibility(rateInStoreVisibility);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      super.onCreateView(inflater, container, savedInstanceState);
      View view = inflater.inflate(R.layout.dialog_app_rate, container, false);
      
      RatingBarView ratingBar = (RatingBarView)view.findViewById(R.id.ratingBar);
      // Pre-selects the stars from the stored rating, so a reopened dialog shows the earlier
      // score.
      ratingBar.setStar(MainViewModel.getInstance().getPreferencesViewModel().getUserRating());

      return view;
   }

   @Override
   public void onRating(Object bindObject, int ratingScore) {

      MainViewModel.getInstance().getPreferencesViewModel().setUserRating(ratingScore, true);

      View view = getView();

      updateText(view);

      View pointingFinger = view.findViewById(R.id.matchup_pointing_finger);
      pointingFinger.setVisibility(View.GONE);
      view.findViewById(R.id.expandableLayout).setAlpha(0f);
      view.findViewById(R.id.expandableLayout).setVisibility(View.VISIBLE);
      view.findViewById(R.id.expandableLayout).animate().alpha(1f).start();
      view.findViewById(R.id.matchup_rate_in_store).setVisibility(View.VISIBLE);

      // Both values come from getDimensionPixelOffset, so they are pixel sizes.
      int heightInDp = getResources().getDimensionPixelOffset(R.dimen.maximized_rating_dialog_height);
      int heightCollapsedInDp = getResources().getDimensionPixelOffset(R.dimen.minimized_rating_dialog_height);

      Dialog dialog = getDialog();

      if (dialog != null && dialog.getWindow() != null) {

         final Window window = dialog.getWindow();

         // Sets the full height at once. The animation below then resets it on every frame, from
         // collapsed up to full.
         window.setLayout(mWindowWidth, heightInDp);

         // This Animation only serves as a per-frame callback: applyTransformation resizes the
         // window and leaves the view untransformed. Example: with a collapsed height of 300 px
         // and a maximized height of 600 px, at interpolatedTime 0.5 the height is 300 + 300 × 0.5
         // = 450 px.
         Animation expandAnimation = new Animation() {

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {

               window.setLayout(mWindowWidth,
                       (int) (heightCollapsedInDp + (heightInDp - heightCollapsedInDp) * interpolatedTime));
            }

            @Override
            public boolean willChangeBounds() {
               return true;
            }
         };

         view.startAnimation(expandAnimation);
      }

      if (ratingScore == 5) {
         // Scales the stars between 100% and 105% around their centre. At 300 ms per pass, 10
         // repeats give 11 passes, about 3.3 s of blinking.
         ScaleAnimation blinkanimation= new ScaleAnimation(1f,1.05f,1f,1.05f,
                 Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
         blinkanimation.setDuration(300);
         blinkanimation.setInterpolator(new LinearInterpolator()); // do not alter animation rate
         blinkanimation.setRepeatCount(10);
         blinkanimation.setRepeatMode(Animation.REVERSE);

         view.findViewById(R.id.ratingBar).startAnimation(blinkanimation);

         // Send to Play Store request after 3 seconds of blinking
         ContextProvider.getActivityContext().runOnUiDelayed(
                 new Runnable() {
                    @Override
                    public void run() {

                       // Runs 3000 ms after a score of 5 unless the dialog is closed first through
                       // another path.
                       AppRateScheduler.with(ContextProvider.getActivityContext()).ShowRatingInStore();
                       dismissAllowingStateLoss();
                    }
                 },
                 3000);

      }
   }

   @Override
   public void onSharing(SharingBarView.AppInfo appInfo) {

      // if package name does not hold any value, then its "More" button
      if (String.valueOf(appInfo.getPackageName()).isEmpty()) {
         ShareCommandHandler.Share();
      } else {
         ShareCommandHandler.ShareViaPackage(String.valueOf(appInfo.getPackageName()));
      }

      dismissAllowingStateLoss();
   }

   /**
    * Takes effect only if called before onStart.
    */
   public void setStartExpanded(boolean startExpanded) {
      this.startExpanded = startExpanded;
   }
}
