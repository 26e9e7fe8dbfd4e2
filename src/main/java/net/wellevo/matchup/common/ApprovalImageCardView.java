/*
 * Shows one image card in a swipeable card stack, binding the image, a download progress ring and
 * a demo label to an ImageApprovalFeedViewModel, and fading approve or reject labels while the
 * card is dragged. setViewModel also subscribes to the nested image view model, so its property
 * events reach the inherited propertyChange and refresh the matching binding. Image loads started
 * by the image binding go into initTasks, which Cancel stops when the model changes. The stack
 * drives the drag callbacks, and both the cancel and choice callbacks clear the two labels.
 */
package net.wellevo.matchup.common;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import net.wellevo.matchup.R;
import net.wellevo.matchup.controls.HoloCircularProgressBar;
import net.wellevo.matchup.controls.cardstack.CardStackView;
import net.wellevo.matchup.helpers.CachedImageHelper;
import net.wellevo.matchup.http.apache.Task;
import net.wellevo.matchup.viewmodels.FeedViewModel;
import net.wellevo.matchup.viewmodels.ImageApprovalFeedViewModel;
import net.wellevo.matchup.viewmodels.ImageFeedViewModel;

public class ApprovalImageCardView extends FeedViewBase implements CardStackView.CardStackListener {

	/**
	 * These have no initializer because setView runs from the base constructor, and a field
	 * initializer would run afterwards and overwrite the values found there.
	 */
	private View mApproveText;
	private View mRejectText;

	public ApprovalImageCardView(Context context, int feedViewItem) {
		super(context, feedViewItem);
		this.setEnabled(true);
	}

	@Override
	public void setView(View view) {
		super.setView(view);
		mApproveText = view.findViewById(R.id.approveText);
		mRejectText = view.findViewById(R.id.rejectText);
	}

	@Override
	public ImageApprovalFeedViewModel getViewModel() {
		return (ImageApprovalFeedViewModel)super.getViewModel();
	}

	@Override
	public void setViewModel(FeedViewModel value) {
		((ImageFeedViewModel) value).getImageViewModel().addPropertyChangeListener(
				new WeakPropertyChangeListener(this, ((ImageFeedViewModel) value).getImageViewModel()));
		super.setViewModel(value);
	}
	
	
	@Override
	protected void Cancel()
	{
		if (getViewModel().getImageViewModel() != null)
			getViewModel().getImageViewModel().removePropertyChangeListener(this);
		
		super.Cancel();
	}	
	
	@Override
	public boolean isInitialized()
	{
		// Also requires the image view model's initial image task to report itself initialized, so
		// a card whose image is still pending goes through Init and Reset when its model is set.
		return super.isInitialized() && getViewModel().getImageViewModel().getInitImageTask().getTaskState().getIsInitialized();
	}
	
	@Override
	public void UpdateAllProperties()
	{
		super.UpdateAllProperties();

		UpdateProperty("image");
		UpdateProperty("progress");
		UpdateProperty("");
	}

	@Override
	protected void Reset()
	{
		UpdateAllProperties();
	}    	
	
	@Override
	public void Bind()
	{
		super.Bind();

		BindProperty(R.id.feedImageView, "image", new BindingEventListener(){
			@Override
			public void UpdateView(View view, Object val) {
				((ImageView)view).setImageBitmap(null);
				// The bitmap was cleared first, so a recycled view shows nothing when the image is
				// missing or private; otherwise the load task is kept as the view's tag and in
				// initTasks so Cancel can stop it.
				byte[] data = getViewModel().getImageViewModel().getImage();
				if (data != null && !getViewModel().getImageViewModel().getIsPrivate()){
					Task t = CachedImageHelper.setImageBitmap(((ImageView)view), getViewModel().getImageViewModel(), data, false, false, blurred);
					view.setTag(t);
					initTasks.add(t);
				}
			}
		});
		
		BindProperty(R.id.feed_progressbar, "progress", new BindingEventListener(){
			@Override
			public void UpdateView(View view, Object val) {
				// Visible only while there are no image bytes yet and progress is set but not 100;
				// for example, progress 40 gives the ring 0.4.
				if (getViewModel().getImageViewModel().getImage() == null && getViewModel().getImageViewModel().getProgress() != null && getViewModel().getImageViewModel().getProgress() != 100){
					view.setVisibility(View.VISIBLE);
					((HoloCircularProgressBar)view).setProgress(getViewModel().getImageViewModel().getProgress() / 100f);
				}else{
					view.setVisibility(View.INVISIBLE);
				}
			}
		});
		
		BindProperty(R.id.useritem_textView, "", new BindingEventListener(){
			@Override
			public void UpdateView(View view, Object val) {
				boolean demoViewVisible  = getViewModel().getUserViewModel().getUserId().equals("imageapprovaldemo");
				if (demoViewVisible) {
					((TextView)view).setText(getResources().getString(R.string.demo));
				}
			}
		});
	}

	@Override
	public void onUpdateProgress(int action, float progressX, float progressY, View beingDragged) {
		// Twice the horizontal drag progress, capped at 1, so a progressX of -0.3 gives alpha 0.6
		// and anything past 0.5 in either direction gives full opacity.
		float percentage = Math.min(1f, Math.abs(progressX) * 2f);
      
		// Action 2 fades in the approve label, action 1 the reject label, and actions 3 or 4 hide
		// both; any other action leaves the alphas unchanged.
		if (action == 2) {
			mApproveText.setAlpha(percentage);
			mRejectText.setAlpha(0);
		} else if (action == 1) {
			mApproveText.setAlpha(0);
			mRejectText.setAlpha(percentage);
		} else if (action == 3 || action == 4) {
			mApproveText.setAlpha(0);
			mRejectText.setAlpha(0);
		}
	}

	@Override
	public void onCancelled(View beingDragged) {
		mApproveText.setAlpha(0);
		mRejectText.setAlpha(0);
	}

	@Override
	public void onChoiceMade(int action, View beingDragged) {
		mApproveText.setAlpha(0);
		mRejectText.setAlpha(0);
	}

	@Override
	// Allow choices in both directions
	public boolean canMakeChoice(int action, View beingDragged) {
		return true;
	}
}
