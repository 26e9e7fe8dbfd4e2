/*
 * A layout that stacks a zoomable image view under a centred circular progress bar and fills them
 * from an image view model identified by user id and image id. setImageViewModel stores the two
 * ids, subscribes this view to the model's property changes, then either starts the model's
 * initialization or loads the image at once. Later changes to the image, privacy, permission or
 * removal state reload the view, and progress changes move the bar. Each gesture and each load
 * looks the model up again through the resolvers by the stored ids, so setImageViewModel must run
 * before either.
 */
package net.wellevo.matchup.activities.controls;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import net.wellevo.matchup.caching.ImageViewModelResolver;
import net.wellevo.matchup.caching.UserViewModelResolver;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.common.WeakPropertyChangeListener;
import net.wellevo.matchup.controls.HoloCircularProgressBar;
import net.wellevo.matchup.dragdrop.DragDropHelper;
import net.wellevo.matchup.helpers.CachedImageHelper;
import net.wellevo.matchup.libs.touchgallery.TouchView.TouchImageView;
import net.wellevo.matchup.viewmodels.ContextProvider;
import net.wellevo.matchup.viewmodels.ImageViewModel;
import net.wellevo.matchup.viewmodels.MainViewModel;
import net.wellevo.matchup.viewmodels.UserViewModel;

public class ImageTouchImageView extends RelativeLayout implements
		PropertyChangeListener {

	protected Context mContext;
	protected TouchImageView mImageView;
	protected HoloCircularProgressBar mProgressBar;
	/**
	 * Only the ids are kept, not the model; they stay null until setImageViewModel, and the
	 * gesture callbacks and LoadImageToView resolve models from them.
	 */
	private String _imageId;
	private String _userId;

	public ImageTouchImageView(Context ctx) {
		super(ctx);
		mContext = ctx;
		init();
	}

    public ImageTouchImageView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        mContext = ctx;
        init();
    }

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}
	
	public TouchImageView getImageView() {
		return mImageView;
	}

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

	/**
	 * Children are added in order: first the touch image view, hidden until something is loaded,
	 * then the progress bar, which is added later and so draws above the image.
	 */
	protected void init(){
		mImageView = new TouchImageView(mContext);

		// Set the gesture callbacks
		mImageView.setGestureListener(new GestureDetector.SimpleOnGestureListener() {

			@Override
			public boolean onDoubleTap(MotionEvent e) { 
				// A drag of this image starts only when the active view model is something other
				// than the account view model; the base listener's result is returned in both
				// cases.
				if(MainViewModel.getInstance().getAccountViewModel() != MainViewModel.getInstance().getActiveViewModel()) {
						DragDropHelper.InitDragDrop(-1, -1, mImageView, UserViewModelResolver.getInstance().getUserViewModel(_userId), ImageViewModelResolver.getInstance().getImageViewModel(_userId, _imageId), null);
					return super.onDoubleTap(e);
				} else
					return super.onDoubleTap(e);
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				// A confirmed single tap toggles full-screen mode on the user's single-image view
				// model, so _userId must resolve to a user view model.
				UserViewModel userVM = UserViewModelResolver.getInstance().getUserViewModel(_userId);
				userVM.getSingleImageViewModel().setIsFullScreen(!userVM.getSingleImageViewModel().getIsFullScreen());
				return super.onSingleTapConfirmed(e);
			}
		});
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		mImageView.setLayoutParams(params);
		addView(mImageView); // should give the layout params
		// Kept hidden so that only the progress bar shows until LoadImageToView sets a bitmap or a
		// placeholder.
		mImageView.setVisibility(View.GONE);
	
		
		mProgressBar = new HoloCircularProgressBar(mContext, null);
		// Colours are ARGB: the progress arc is fully opaque, and the background's 0x80 alpha
		// makes it about half transparent.
		mProgressBar.setProgressColor(0xFFF4D759);
		mProgressBar.setProgressBackgroundColor(0x80CCCCCC);
		mProgressBar.setThumbEnabled(false);
		mProgressBar.setMarkerEnabled(false);
		RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams((int)getResources().getDimension(R.dimen.progress_width), (int)getResources().getDimension(R.dimen.progress_height));
		progressParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		mProgressBar.setLayoutParams(progressParams);
		addView(mProgressBar); // should give the layout params
		
	}

    public ImageTouchImageView setImageViewModel(ImageViewModel imageViewModel) {
        this._imageId = imageViewModel.getImageId();
        this._userId = imageViewModel.getUserId();
        Log.d("ImageTouchImageView", String.valueOf(this.hashCode()));
        // Subscribing before Init or the first load means changes fired while the model
        // initializes still reach propertyChange.
        imageViewModel.addPropertyChangeListener(new WeakPropertyChangeListener(this, imageViewModel));

		// Init runs only when the init task is not yet initialized and the model reports that it
		// needs it; otherwise LoadImageToView either shows the data or returns without changes if
		// nothing is there yet.
		if(!imageViewModel.getInitImageTask().getTaskState().getIsInitialized() && imageViewModel.requiresInitialization()) {
			imageViewModel.Init();
		} else {
			LoadImageToView();
		}

        return this;
    }

	/**
	 * Picks one of three states: image bytes present are drawn with MATRIX scaling; no bytes but a
	 * removed image, or a private one without permission, gets a placeholder fitted to the centre;
	 * anything else counts as still loading and returns with the progress bar left showing.
	 */
	private void LoadImageToView() {
        ImageViewModel imageViewModel = ImageViewModelResolver.getInstance().getImageViewModel(_userId, _imageId);

		byte[] image = imageViewModel.getImage();
		if(image != null){
			mImageView.setScaleType(ImageView.ScaleType.MATRIX);
            CachedImageHelper.setImageBitmap(mImageView, imageViewModel, image, false, false, false);
		} else if(imageViewModel.getHasRemoved() || (imageViewModel.getIsPrivate() && !imageViewModel.getHasPermission())){
			mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			mImageView.setAdjustViewBounds(true);
			mImageView.setImageResource(R.drawable.matchup_nearby_default);
		} else {
			// Image still loading
			return;
		}

		// For the signed-in account's own images, any strip tagged with this image id is removed
		// first so repeated loads do not stack strips; a new one is added only while the image
		// waits for approval.
		if(imageViewModel.getUserId().equals(MainViewModel.getInstance().getAccountViewModel().getUserId())){
			View imageViewWithTag = findViewWithTag(imageViewModel.getImageId());
			if(imageViewWithTag != null) {
				removeView(imageViewWithTag);
			}

			if (imageViewModel.isWaitingForApproval()) {
				ImageView tintView = new ImageView(mContext);
				tintView.setTag(imageViewModel.getImageId());
				tintView.setAdjustViewBounds(true);
				tintView.setScaleType(ImageView.ScaleType.FIT_XY);
				tintView.setImageResource(R.drawable.big_photo_screen_waiting_for_approval_strip);
				Display display = ContextProvider.getActivityContext().getWindowManager().getDefaultDisplay();
				Point size = new Point();
				display.getSize(size);
				// The strip takes the display size in pixels, e.g. a 1080x1920 display gives a
				// 1080x1920 strip, whatever the size of this layout.
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size.x, size.y);
				tintView.setLayoutParams(params);
				addView(tintView);
			}
		}

		// While approval is pending only the strip shows, not the image; the progress bar is
		// hidden once an image or a placeholder has been set.
		mImageView.setVisibility(imageViewModel.isWaitingForApproval() ? View.GONE : View.VISIBLE);
		mProgressBar.setVisibility(View.GONE);
	}

    @Override
	public void propertyChange(PropertyChangeEvent event) {
		// Names are compared as plain strings and must match the names the model fires.
		if(event.getPropertyName().equals("image") 
				|| event.getPropertyName().equals("isPrivate") 
				|| event.getPropertyName().equals("hasPermission") 
				|| event.getPropertyName().equals("hasRemoved")){ 
			LoadImageToView();
		}
		if("progress".equals(event.getPropertyName())) {
			// Progress is read as a percentage and scaled to a fraction, e.g. 45 becomes 0.45f.
			mProgressBar.setProgress(((ImageViewModel)event.getSource()).getProgress().intValue()/100f);
		}
		
	}
}
