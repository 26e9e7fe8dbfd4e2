/*
 * Turns a user thumbnail into a touch target and builds the drag-and-drop overlay that its
 * gestures open. Touches on the parent view shrink and restore the bubble and are passed to a
 * gesture detector. A single tap makes the user active and runs the caller's action, while a
 * double tap or long press calls InitDragDrop. InitDragDrop uses the shared DragDropViewHandler
 * singleton's touchable flag as a lock, registers a back-stack entry, darkens the screen and
 * floats a circular copy of the bubble. After layout it places the drop targets around the screen
 * edges. FinishDragDrop undoes that state so a new drag can start.
 */
package net.wellevo.matchup.dragdrop;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import java.util.Arrays;

import net.wellevo.matchup.activities.ActivityBase;
import net.wellevo.matchup.activities.controls.SquareImageButton;
import net.wellevo.matchup.common.Action;
import net.wellevo.matchup.common.DropCustomAction;
import net.wellevo.matchup.common.Func;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.helpers.ImageHelper;
import net.wellevo.matchup.helpers.MarginAnimator;
import net.wellevo.matchup.helpers.MediaHelper;
import net.wellevo.matchup.helpers.UserThumbnailAnimationHelper;
import net.wellevo.matchup.helpers.gesture.GestureDetector;
import net.wellevo.matchup.services.BackStackListener;
import net.wellevo.matchup.services.ServiceProvider;
import net.wellevo.matchup.viewmodels.AccountViewModel;
import net.wellevo.matchup.viewmodels.ContextProvider;
import net.wellevo.matchup.viewmodels.MainViewModel;
import net.wellevo.matchup.viewmodels.UserViewModel;
import net.wellevo.matchup.viewmodels.ViewModelBase;

public class DragDropHelper
{
	/**
	 * Uses the same image view as both bubble and user view, an image getter that returns null and
	 * no custom drop action.
	 */
	public static void Initialize(final View parentView, final ImageView v, final Func<UserViewModel> getUser,
			final Action<UserViewModel> action, final boolean supportsInteraction)
	{
		Initialize(parentView, v, v, getUser, new Func<ViewModelBase>()
		{
			@Override
			public ViewModelBase get()
			{
				return null;
			}
		}, action, null, supportsInteraction);
	}

	/**
	 * Same as the overload above, but with interaction always enabled, so double tap and long
	 * press can start a drag.
	 */
	public static void Initialize(final View parentView, final ImageView v, final Func<UserViewModel> getUser,
			final Action<UserViewModel> action)
	{
		Initialize(parentView, v, v, getUser, new Func<ViewModelBase>()
		{
			@Override
			public ViewModelBase get()
			{
				return null;
			}
		}, action, null, true);
	}

	public static void Initialize(final View parentView, final ImageView bubbleView, final ImageView userView,
			final Func<UserViewModel> getUser, final Func<ViewModelBase> getImage, final Action<UserViewModel> action,
			final DropCustomAction customAction, final boolean supportsInteraction)
	{
		// The detector only sees events that the parent's touch listener below forwards to it.
		final GestureDetector detector = new GestureDetector(new GestureDetector.SimpleOnGestureListener()
		{

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e)
			{
				final View bubbleLayout = bubbleView;
				// Sets full size at once, undoing the 0.9 scale from ACTION_DOWN even if the
				// grow-back animation is still running.
				bubbleLayout.setScaleX(1);
				bubbleLayout.setScaleY(1);
				UserViewModel viewModel = getUser.get();
				if (viewModel == null)
				{
					// With no user, nothing is selected and the caller's action is not run.
					return super.onSingleTapConfirmed(e);
				}
				UserThumbnailAnimationHelper.SetUserViewModel(userView, viewModel);
				MainViewModel.getInstance().setActiveViewModel(viewModel);
				if (action != null)
				{
					action.perform(viewModel);
				}
				return super.onSingleTapConfirmed(e);
			}

			@Override
			public boolean onDoubleTap(MotionEvent e)
			{
				final View bubbleLayout = bubbleView;
				bubbleLayout.setScaleX(1);
				bubbleLayout.setScaleY(1);
				UserViewModel userVM = getUser.get();
				// No drag for a missing user, for the signed-in account itself, or when
				// interaction is disabled.
				if (userVM == null || userVM.equals(MainViewModel.getInstance().getAccountViewModel()) || !supportsInteraction)
				{
					return super.onDoubleTap(e);
				}
				// Passing -1 for both coordinates means there is no touch point, and InitDragDrop
				// then anchors the tray to the center.
				InitDragDrop(-1, -1, bubbleView, userVM, getImage.get(), customAction);
				return super.onDoubleTap(e);
			}

			@Override
			public void onLongPress(final MotionEvent motionEvent)
			{
				final View bubbleLayout = bubbleView;
				bubbleLayout.setScaleX(1);
				bubbleLayout.setScaleY(1);
				UserViewModel userVM = getUser.get();
				if (userVM == null)
				{
					return;
				}
				final AccountViewModel accountViewModel = MainViewModel.getInstance().getAccountViewModel();
				// A long press also does nothing when the account's user id is "NON_REGISTERED".
				if (userVM.equals(accountViewModel) || accountViewModel.getUserId().equals("NON_REGISTERED")
						|| !supportsInteraction)
				{
					return;
				}
				ViewPositionHelper.getRelativePosition(userView);
				// Raw screen coordinates of the press become the drag's starting point.
				InitDragDrop((int) motionEvent.getRawX(), (int) motionEvent.getRawY(), bubbleView, userVM, getImage.get(),
						customAction);
				super.onLongPress(motionEvent);
			}
		});
		parentView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				switch (event.getAction())
				{
				case MotionEvent.ACTION_DOWN:
					// Clears any running animation first, so the press-down shrink replaces a
					// grow-back still in progress.
					bubbleView.clearAnimation();
					bubbleView.animate()
							.scaleX(0.9f)
							.setDuration(100)
							.scaleY(0.9f)
							.start();
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					bubbleView.clearAnimation();
					bubbleView.animate()
							.scaleX(1)
							.setDuration(100)
							.scaleY(1)
							.start();
					break;
				}
				// Every event reaches the detector, and returning true consumes it so the view
				// keeps getting the rest of the stream, including UP.
				detector.onTouchEvent(event);
				return true;
			}
		});
	}

	/**
	 * Builds a rounded rectangle filled with the given color, with all eight radius values (x and
	 * y for each corner) set to 3.
	 */
	private static Drawable getRippleMask(int color)
	{
		float[] outerRadii = new float[8];
		// 3 is the corner radius of the mask
		Arrays.fill(outerRadii, 3);

		RoundRectShape r = new RoundRectShape(outerRadii, null, null);
		ShapeDrawable shapeDrawable = new ShapeDrawable(r);
		shapeDrawable.getPaint()
				.setColor(color);
		return shapeDrawable;
	}

	/**
	 * A StateListDrawable uses the first state that matches, so the empty set comes last as the
	 * fallback. Pressed, focused and activated all show pressedColor.
	 */
	public static StateListDrawable getStateListDrawable(int normalColor, int pressedColor)
	{
		StateListDrawable states = new StateListDrawable();
		states.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(pressedColor));
		states.addState(new int[] { android.R.attr.state_focused }, new ColorDrawable(pressedColor));
		states.addState(new int[] { android.R.attr.state_activated }, new ColorDrawable(pressedColor));
		states.addState(new int[] {}, new ColorDrawable(normalColor));
		return states;
	}

	/**
	 * Synchronized on the class, so two gestures cannot run the touchable check and set at the
	 * same time.
	 */
	public synchronized static void InitDragDrop(int x, int y, ImageView v, UserViewModel userVM, ViewModelBase viewModel,
			DropCustomAction customAction)
	{
		// If touchable is already true, a drag is in progress and a second overlay is not stacked
		// on top.
		if (DragDropViewHandler.getInstance()
				.isTouchable() || userVM == null)
		{
			return;
		}
		DragDropViewHandler.getInstance()
				.setMainView();
		// The back-stack entry is keyed by this class's name, so a back press cancels the drag and
		// FinishDragDrop removes it by the same key.
		ServiceProvider.getInstance()
				.getBackStackService()
				.push(new BackStackListener(DragDropHelper.class.toString())
				{
					@Override
					public void onDeactivate()
					{
						DragDropViewHandler.getInstance()
								.cancelDragDrop();
						super.onDeactivate();
					}
				});

		DragDropViewHandler.getInstance()
				.setCustomDropViewAction(customAction);
		DragDropViewHandler.getInstance()
				.setUserId(userVM.getUserId());
		DragDropViewHandler.getInstance()
				.setSourceViewModel(viewModel);
		// Touchable is set before the views are built, so any later call returns early at the
		// guard above.
		DragDropViewHandler.getInstance()
				.setTouchable(true);
		ContextProvider.getActivityContext()
				.findViewById(R.id.main_frame_darkening)
				.animate()
				.alpha(1)
				.start();
		final View mainRelativeLayout =

		ContextProvider.getActivityContext()
				.findViewById(R.id.mainRelativeLayout);
		mainRelativeLayout.setVisibility(View.VISIBLE);
		mainRelativeLayout.setClickable(true);
		MediaHelper.Vibrate();
		DragDropViewHandler.getInstance()
				.setFromView(v);
		// The floating copy starts at the source view's position and size, so it appears exactly
		// over the original.
		Point p = ViewPositionHelper.getRelativePosition(v);
		final ViewGroup mainView = DragDropViewHandler.getInstance()
				.getMainView();
		final View mRootLayout = LayoutInflater.from(ContextProvider.getActivityContext())
				.inflate(R.layout.service_player, null);
		// The copy is circle-cropped. If that result is not square, it is squared and cropped
		// again.
		Bitmap bitmap = null;
		if (v.getDrawable() instanceof BitmapDrawable)
		{
			BitmapDrawable bitmapDrawable = (BitmapDrawable) v.getDrawable();
			if (bitmapDrawable != null)
			{
				bitmap = ImageHelper.getCircleCroppedBitmap((bitmapDrawable).getBitmap());
			}
			if (bitmap.getHeight() != bitmap.getWidth())
			{
				bitmap = ImageHelper.getCircleCroppedBitmap(ImageHelper.getSquareImageBitmap(bitmap));
			}
		}
		// If the drawable is not a bitmap, the default circle image is used. The inflated root is
		// assumed to be a SquareImageButton.
		if (bitmap == null)
		{
			((SquareImageButton) mRootLayout).setImageResource(R.drawable.matchup_default_circle);
		}
		else
		{
			((SquareImageButton) mRootLayout).setImageBitmap(bitmap);
		}
		AbsoluteLayout.LayoutParams mRootLayoutParams = new AbsoluteLayout.LayoutParams(v.getWidth(), v.getHeight(), p.x, p.y);
		mainView.addView(mRootLayout, mRootLayoutParams);
		final int finalX = x;
		final int finalY = y;
		// Posting delays this work until after a layout pass, so mainView's width and height are
		// measured and not zero.
		mainView.post(new Runnable()
		{
			@Override
			public void run()
			{
				int screenWidth = mainView.getWidth();
				int screenHeight = mainView.getHeight();
				final ActivityBase context = ContextProvider.getActivityContext();
				int w = (int) (context.getResources()
						.getDimension(R.dimen.tray_width));
				int h = (int) (context.getResources()
						.getDimension(R.dimen.tray_height));

				// Halves what is left of the width after subtracting dipsToPixels(120). For
				// example, a 1080 px width with a 360 px return gives centerW 360.
				int centerW = (mainView.getWidth() - MarginAnimator.dipsToPixels(120)) / 2;
				int centerH = (mainView.getHeight() - MarginAnimator.dipsToPixels(120)) / 2;

				DragDropViewHandler.getInstance()
						.setRootLayoutParams(mRootLayoutParams);
				DragDropViewHandler.getInstance()
						.setRootLayout(mRootLayout);
				DragDropViewHandler.getInstance()
						.setCenterX(centerW);
				DragDropViewHandler.getInstance()
						.setCenterY(centerH);
				// Anchored only for the (-1, -1) pair that a double tap passes.
				DragDropViewHandler.getInstance()
						.setIsAnchoredToCenter(finalX == -1 && finalY == -1);
				// Offsets by 120 raw pixels, not converted like the center. A press at (500, 800)
				// gives a base of (380, 680), and a double tap gives (-121, -121).
				DragDropViewHandler.getInstance()
						.setBaseX(finalX - 120);
				DragDropViewHandler.getInstance()
						.setBaseY(finalY - 120);
				v.clearAnimation();
				// The original is hidden so only the floating copy is visible while dragging.
				v.setVisibility(View.INVISIBLE);
				mRootLayout.setVisibility(View.VISIBLE);
				Animation scaleroot = AnimationUtils.loadAnimation(context, R.anim.scaleroot);
				mRootLayout.startAnimation(scaleroot);
				// Called only after the root layout and its params are stored in the handler
				// above.
				DragDropViewHandler.getInstance()
						.Initialize();
				int smalldiff = MarginAnimator.dipsToPixels(5);
				// The title covers the middle half of the width, starting at screenWidth / 4, and
				// sits 20 dp from the top.
				DragDropViewHandler.getInstance()
						.getMainView()
						.addView(new TitleDropView(context, new AbsoluteLayout.LayoutParams(screenWidth / 2,
								MarginAnimator.dipsToPixels(200), screenWidth / 4, MarginAnimator.dipsToPixels(20))));

				// Follow sits at the top-right corner. With screenWidth 1080, w 200 and smalldiff
				// 15, its x is 1080 - 15 - 200 = 865.
				AddDropView(
						new FollowDropView(context, new AbsoluteLayout.LayoutParams(w, h, screenWidth - smalldiff - w, smalldiff)),
						R.drawable.matchup_one_click_follow, R.drawable.matchup_one_click_unfollow,
						context.getString(R.string.follow), context.getString(R.string.favorite), true);

				// Like is vertically centered on the right edge: (screenHeight - smalldiff - h) /
				// 2.
				AddDropView(
						new LikeDropView(context, new AbsoluteLayout.LayoutParams(w, h, screenWidth - smalldiff - w,
								(screenHeight - smalldiff - h) / 2)), R.drawable.matchup_one_click_like,
						R.drawable.matchup_one_click_unlike, context.getString(R.string.like), context.getString(R.string.liked),
						true);

				// Block mirrors Like on the left edge, at x = smalldiff.
				AddDropView(
						new BlockDropView(context, new AbsoluteLayout.LayoutParams(w, h, smalldiff, (screenHeight - smalldiff - h)
								/ 2)), R.drawable.matchup_one_click_block, R.drawable.matchup_one_click_unblock,
						context.getString(R.string.block), context.getString(R.string.blocked), true);

				AddDropView(
						new ShowProfileDropView(context, new AbsoluteLayout.LayoutParams(w, h, smalldiff, smalldiff)),
						R.drawable.matchup_one_click_open_profile, R.drawable.matchup_one_click_open_profile,
						context.getString(R.string.profile), context.getString(R.string.profile), true);

				// Share and Attachment take the bottom-right and bottom-left corners, and Profile
				// takes the top-left.
				AddDropView(
						new ShareDropView(context, new AbsoluteLayout.LayoutParams(w, h, screenWidth - smalldiff - w,
								screenHeight - smalldiff - h)), R.drawable.matchup_one_click_share,
						R.drawable.matchup_one_click_shared, context.getString(R.string.share), context.getString(R.string.sharing),
						true);

				AddDropView(
						new AttachmentDropView(context, new AbsoluteLayout.LayoutParams(w, h, smalldiff, screenHeight - smalldiff
								- h)), R.drawable.matchup_one_click_add_photo, R.drawable.matchup_one_click_added_photo,
						context.getString(R.string.attach), context.getString(R.string.attach), true);
				// With a custom action, Message and Delete split the bottom edge at one third and
				// two thirds, and Delete uses the action's Resource for both of its images.
				if (DragDropViewHandler.getInstance()
						.getCustomDropViewAction() != null)
				{
					int res = DragDropViewHandler.getInstance()
							.getCustomDropViewAction().Resource;
					AddDropView(
							new MessageDropView(context, new AbsoluteLayout.LayoutParams(w, h,
									(screenWidth - smalldiff - w) / 3, screenHeight - smalldiff - h)),
							R.drawable.matchup_one_click_chat, R.drawable.matchup_one_click_unmsg,
							context.getString(R.string.message), context.getString(R.string.message), true);
					AddDropView(new DeleteDropView(context, new AbsoluteLayout.LayoutParams(w, h,
							(screenWidth - smalldiff - w) * 2 / 3, screenHeight - smalldiff - h)), res, res,
							context.getString(R.string.delete), context.getString(R.string.deleted), true);
				}
				else
				{
					// Without a custom action, Message alone is centered on the bottom edge.
					AddDropView(
							new MessageDropView(context, new AbsoluteLayout.LayoutParams(w, h,
									(screenWidth - smalldiff - w) / 2, screenHeight - smalldiff - h)),
							R.drawable.matchup_one_click_chat, R.drawable.matchup_one_click_unmsg,
							context.getString(R.string.message), context.getString(R.string.message), true);
				}
				// Runs only after every drop view has been added, starting the tray from the
				// gesture's coordinates.
				DragDropViewHandler.getInstance()
						.dragTray(2, finalX, finalY);
			}
		});
	}

	/**
	 * All setters run before init so init sees the texts and images. Adding the view last puts it
	 * above the views added before it.
	 */
	public static void AddDropView(final DropView dropView, int res, int chosenRes, String text, String chosenText,
			boolean isInteracting)
	{
		dropView.setDefaultText(text);
		dropView.setIsInteracting(isInteracting);
		dropView.setDefaultResource(res);
		dropView.setChosenResource(chosenRes);
		dropView.setChosenText(chosenText);
		dropView.init();
		DragDropViewHandler.getInstance()
				.getMainView()
				.addView(dropView);
	}

	/**
	 * Clears the custom action, tears down the handler, unblurs and drops the back-stack entry. It
	 * then resets touchable, which lets InitDragDrop accept the next drag.
	 */
	public static void FinishDragDrop()
	{
		DragDropViewHandler.getInstance()
				.setCustomDropViewAction(null);
		DragDropViewHandler.getInstance()
				.onDestroy();
		BlurHelper.unblur();

		ServiceProvider.getInstance()
				.getBackStackService()
				.remove(DragDropHelper.class.toString());
		DragDropViewHandler.getInstance()
				.setTouchable(false);
		DragDropViewHandler.getInstance()
				.setIsFinishing(false);
	}
}
