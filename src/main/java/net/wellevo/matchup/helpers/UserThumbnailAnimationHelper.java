/*
 * Animates a floating copy of a user's thumbnail between the spot it was tapped and a fixed place
 * on screen, and swaps the user profile and title fragments in and out along with it.
 * SetUserViewModel tags a source view with its view model and screen position. Animate finds that
 * view again by the tag, flies the floating copy from it and shows the profile; AnimateBack flies
 * the copy back and hides the profile. The methods share state through view tags: the floating
 * image view holds the source view and user id, and each source view holds its view model and
 * start coordinates. Every method expects ContextProvider's activity to contain the floating image
 * view and the fragment holders.
 */
package net.wellevo.matchup.helpers;

import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import net.wellevo.matchup.activities.MainActivity;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.common.UserBasicView;
import net.wellevo.matchup.fragments.DialogFragmentBase;
import net.wellevo.matchup.fragments.UserProfileFragment;
import net.wellevo.matchup.fragments.UserProfileTitleFragment;
import net.wellevo.matchup.helpers.date.TimeUnit;
import net.wellevo.matchup.helpers.date.Timespan;
import net.wellevo.matchup.services.ServiceProvider;
import net.wellevo.matchup.viewmodels.ContextProvider;
import net.wellevo.matchup.viewmodels.MainViewModel;
import net.wellevo.matchup.viewmodels.UserViewModel;
import net.wellevo.matchup.viewmodels.ViewModelBase;

public class UserThumbnailAnimationHelper {
    /**
     * Must run after the activity layout exists, and the activity is cast to MainActivity. Tapping
     * the black mask hands the active view model back to the activity's selected one, but only
     * while the floating thumbnail has no animation attached.
     */
    public static void Initialize() {
	    final MainActivity activity = (MainActivity)ContextProvider.getActivityContext();

	    View blackMask = ContextProvider.getActivityContext().findViewById(R.id.blackMask);
	    blackMask.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
			    ImageView animatedView = (ImageView)ContextProvider
					    .getActivityContext()
					    .findViewById(R.id.floating_userthumbnail_imageView);

			    if (animatedView.getAnimation() == null) {
				    MainViewModel.getInstance().setActiveViewModel(activity.getSelectedViewModel());
			    }
		    }
	    });
    }

    /**
     * Replaces both holders with empty fragments in two transactions. Only the profile removal
     * uses the dialog animations.
     */
    public static void HideUserProfile()  {
        FragmentTransaction transaction = FragmentTransactionHelper.createFragmentTransaction(ContextProvider.getActivityContext().getSupportFragmentManager());
	    transaction.setCustomAnimations(R.anim.user_dialog_in, R.anim.user_dialog_out);

        transaction.replace(R.id.userProfileFragmentHolder, new Fragment());
        FragmentTransactionHelper.commit(transaction);

        transaction = FragmentTransactionHelper.createFragmentTransaction(ContextProvider.getActivityContext().getSupportFragmentManager());
        transaction.replace(R.id.userTitleFragmentHolder, new Fragment());
        FragmentTransactionHelper.commit(transaction);
    }

	/**
	 * Shows the profile and its title for userId in two separate transactions, each with its own
	 * enter and exit animations.
	 */
	public static void ShowUserProfile(String userId) {
		Fragment newFragment = new UserProfileFragment().setUserViewModel(userId);
		FragmentTransaction transaction = FragmentTransactionHelper.createFragmentTransaction(ContextProvider.getActivityContext().getSupportFragmentManager());
		transaction.setCustomAnimations(R.anim.user_dialog_in, R.anim.user_dialog_out);

		transaction.replace(R.id.userProfileFragmentHolder, newFragment);
		FragmentTransactionHelper.commit(transaction);

		newFragment = new UserProfileTitleFragment().setUserViewModel(userId);
		transaction = FragmentTransactionHelper.createFragmentTransaction(ContextProvider.getActivityContext().getSupportFragmentManager());
		transaction.setCustomAnimations(R.anim.fade_in_with_offset, R.anim.fade_out_with_offset);

		transaction.replace(R.id.userTitleFragmentHolder, newFragment);
		FragmentTransactionHelper.commit(transaction);
	}

	/**
	 * Reverses Animate: moves the floating thumbnail back to its source and hides the profile. The
	 * motion plays only when the active view model is no longer a UserViewModel; the tags are
	 * cleared and the profile hidden either way.
	 */
	public static void AnimateBack(final UserViewModel viewModel) {
		final ImageView animatedView = (ImageView) ContextProvider.getActivityContext().findViewById(R.id.floating_userthumbnail_imageView);
		ViewModelBase activeUserViewModel = MainViewModel.getInstance().getActiveViewModel();
		boolean shouldAnimateOut = !(activeUserViewModel instanceof UserViewModel);

		final ImageView fromView = (ImageView) animatedView.getTag(R.id.FloatingImageSourceId);

		// 48 dp in pixels, the size the floating view is treated as; for example, 96 px at density
		// 2.
		float targetSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, ContextProvider.getActivityContext().getResources().getDisplayMetrics());
		float strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, ContextProvider.getActivityContext().getResources().getDisplayMetrics());

		animatedView.setVisibility(View.VISIBLE);

		int[] formLocPos = new int[2];
		animatedView.getLocationOnScreen(formLocPos);

		final float startXOffset = formLocPos[0];
		// The screen x of the floating view's left edge and the y of its vertical centre, the
		// point the offsets below are measured from.
		final float startYOffset = formLocPos[1] + (targetSize / 2f);
		float startX, startY;
		int[] fromLoc = new int[2];

		// The target is the source view's left edge and vertical centre when the source is laid
		// out and its user is not blocked. Otherwise the thumbnail exits 100 dp past the left edge
		// at its current height.
		if (fromView != null && fromView.getWidth() > 0 && !ServiceProvider.getInstance().getBlockService().Contains(viewModel.getUserId())) {
			fromView.getLocationOnScreen(fromLoc);

			startX = fromLoc[0];
			startY = fromLoc[1] + (fromView.getHeight() / 2);
		} else {
			startX = -MarginAnimator.dipsToPixels(100);
			startY = startYOffset;
		}

		// Clearing the source's tags drops its recorded position and its view model, so Animate's
		// findViewWithTag no longer matches it.
		if (fromView != null) {
			fromView.setTag(R.id.startx, null);
			fromView.setTag(R.id.starty, null);
			fromView.setTag(null);
		}

		final boolean z = shouldAnimateOut;
		AnimationSet animSet = new AnimationSet(false);

		// Scale factor from the floating size to the source width: 72 px over 96 px gives 0.75.
		// With no source it stays 1.
		float scaleX = fromView == null ? 1f : fromView.getWidth() / targetSize;
		float scaleY = scaleX;

		ScaleAnimation scaleAnimation = new ScaleAnimation(
				1f, scaleX,
				1f, scaleY,
				Animation.RELATIVE_TO_SELF, 0.25f,
				Animation.RELATIVE_TO_SELF, 0.25f);

		scaleAnimation.setDuration(250);
		scaleAnimation.setFillAfter(true);

		// The translation target is the screen distance divided by the scale: a target x of 40, a
		// start x of 200 and a scale of 0.5 give (40 - 200) / 0.5 = -320.
		Animation fromAtoB = TranslateAnimationHelper.fromAtoB(
				0, 0,
				(startX - startXOffset) / scaleX, (startY - startYOffset) / scaleY,
				null, 250, new AccelerateDecelerateInterpolator());
		fromAtoB.setFillAfter(true);

		animSet.addAnimation(fromAtoB);
		animSet.addAnimation(scaleAnimation);

		if (shouldAnimateOut) {
			animatedView.startAnimation(animSet);
		}

		// The tags are cleared now, before the delayed cleanup, so an Animate call made in the
		// meantime starts fresh.
		animatedView.setTag(R.id.FloatingUserId, null);
		animatedView.setTag(R.id.FloatingImageSourceId, null);

		// Scheduled with the same 250 ms as the animations. Fill-after holds the end state until
		// then; at that point the mask fades, the floating copy is cleared and the source is shown
		// again.
		ContextProvider.getActivityContext().runOnUiDelayed(new Runnable() {
			@Override
			public void run() {
				if (z) {
					NotificationAnimationHelper.AnimateBlackMaskOut();
					animatedView.clearAnimation();
					animatedView.setImageBitmap(null);
				}

				if (fromView != null) {
					fromView.setVisibility(View.VISIBLE);
					fromView.clearAnimation();
				}
			}
		}, 250);

		// The profile is hidden at once, not after the animation.
		HideUserProfile();
	}

	/**
	 * Must be called for a view before Animate can find it. The view model becomes the view's
	 * plain tag, and the view's screen x and vertical centre are stored as Integers, which Animate
	 * casts back.
	 */
	public static void SetUserViewModel(View fromView, UserViewModel userViewModel) {
		fromView.setTag(userViewModel);

		int[] fromLoc = new int[2];
		fromView.getLocationOnScreen(fromLoc);

		fromView.setTag(R.id.startx, fromLoc[0]);
		fromView.setTag(R.id.starty, fromLoc[1] + (fromView.getHeight() / 2));
	}

	/**
	 * Opens the profile for userViewModel by flying a floating copy of its thumbnail from the
	 * tapped view to the fixed spot. A source left by an earlier call is restored first, and the
	 * new source is hidden while its copy is shown.
	 */
	public static void Animate(UserViewModel userViewModel) {
		String userId = userViewModel.getUserId();
		ImageView animatedView = (ImageView) ContextProvider.getActivityContext().findViewById(R.id.floating_userthumbnail_imageView);
		ImageView fromView;

		// possible reuse
		ImageView fromViewSource = (ImageView) animatedView.getTag(R.id.FloatingImageSourceId);
		if (fromViewSource != null) {
			fromViewSource.setVisibility(View.VISIBLE);
			fromViewSource.setTag(R.id.startx, null);
			fromViewSource.setTag(R.id.starty, null);
			fromViewSource.setTag(null);
		}

		// The source is looked up by its view-model tag inside the current dialog's view when a
		// DialogFragmentBase is open, and otherwise in the whole window.
		if (ContextProvider.getActivityContext().getCurrentDialog() instanceof DialogFragmentBase) {
			fromView = (ImageView) ((DialogFragmentBase) ContextProvider.getActivityContext().getCurrentDialog()).getView().findViewWithTag(userViewModel);
		} else {
			fromView = (ImageView) ContextProvider.getActivityContext().getWindow().getDecorView().findViewWithTag(userViewModel);
		}

		userViewModel.RefreshWithThreshold(new Timespan(TimeUnit.Minutes, 5));

		animatedView.setTag(R.id.FloatingImageSourceId, fromView);
		animatedView.setTag(R.id.FloatingUserId, userId);

		if (fromView != null) {
			animatedView.setImageDrawable(fromView.getDrawable());

			// A bitmap source is shown circle-cropped and any other drawable is used as it is.
			// With no drawable, UpdateThumbnail loads the user's thumbnail into the floating view.
			if (fromView.getDrawable() instanceof BitmapDrawable) {
				animatedView.setImageBitmap(ImageHelper.getCircleCroppedBitmap(((BitmapDrawable) fromView.getDrawable()).getBitmap()));
			} else if (fromView.getDrawable() != null) {
				animatedView.setImageDrawable(fromView.getDrawable());
			} else {
				UserBasicView.UpdateThumbnail(animatedView, userId, userViewModel.getThumbnail(), true);
			}

			fromView.setVisibility(View.INVISIBLE);
			fromView.clearAnimation();
		} else {
			UserBasicView.UpdateThumbnail(animatedView, userId, userViewModel.getThumbnail(), true);
		}

		float targetSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, ContextProvider.getActivityContext().getResources().getDisplayMetrics());
		float strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, ContextProvider.getActivityContext().getResources().getDisplayMetrics());

		animatedView.setVisibility(View.VISIBLE);
		int[] formLocPos = new int[2];
		animatedView.getLocationOnScreen(formLocPos);

		float startXOffset = formLocPos[0];
		float startYOffset = formLocPos[1] + (targetSize / 2f);
		float startX, startY;

		// The start point comes from the position recorded by SetUserViewModel, not the view's
		// current one. Without it the thumbnail flies in from 100 dp past the left edge.
		if (fromView != null && fromView.getTag(R.id.startx) != null) {
			startX = (int)fromView.getTag(R.id.startx);
			startY = (int)fromView.getTag(R.id.starty);
		} else {
			startX = -MarginAnimator.dipsToPixels(100);
			startY = startYOffset;
		}

		AnimationSet animSet = new AnimationSet(false);

		float scaleX = fromView == null ? 1f : fromView.getWidth() / targetSize;
		float scaleY = scaleX;

		// Mirrors AnimateBack: the copy starts at the source size and grows to full size, while
		// the translation runs from the scaled offset to 0.
		ScaleAnimation scaleAnimation = new ScaleAnimation(
				scaleX, 1f,
				scaleY, 1f,
				Animation.RELATIVE_TO_SELF, 0.25f,
				Animation.RELATIVE_TO_SELF, 0.25f);

		scaleAnimation.setDuration(250);
		scaleAnimation.setFillAfter(true);

		Animation fromAtoB = TranslateAnimationHelper.fromAtoB(
				(startX - startXOffset) / scaleX, (startY - startYOffset) / scaleY,
				0, 0,
				null, 250, new AccelerateDecelerateInterpolator());
		fromAtoB.setFillAfter(true);

		animSet.addAnimation(fromAtoB);
		animSet.addAnimation(scaleAnimation);

		animatedView.startAnimation(animSet);

		// only show the profile when a user id was assigned
		if (animatedView.getTag(R.id.FloatingUserId) != null) {
			ShowUserProfile(userId);
			NotificationAnimationHelper.AnimateBlackMaskIn();
		}
	}
}
