/*
 * Shows one image entry in an approval list bound to an ImageApprovalFeedViewModel: the image, a
 * download progress ring, counts of suggested approvals and rejections, a weighted approval count
 * and percentage, and a colored approval-state bar. Tapping the image flips the model between
 * Approved and Rejected, and the model's change events come back through propertyChange to recolor
 * the bar. setViewModel also subscribes to the nested image view model, so image and progress
 * events refresh their bindings too. Image loads go into initTasks, which Cancel stops before a
 * new model is bound.
 */
package net.wellevo.matchup.common;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.NumberFormat;

import net.wellevo.matchup.R;
import net.wellevo.matchup.caching.ImageFactory;
import net.wellevo.matchup.controls.HoloCircularProgressBar;
import net.wellevo.matchup.helpers.CachedImageHelper;
import net.wellevo.matchup.http.apache.Task;
import net.wellevo.matchup.models.BasicUserDTO;
import net.wellevo.matchup.viewmodels.FeedViewModel;
import net.wellevo.matchup.viewmodels.ImageApprovalFeedViewModel;
import net.wellevo.matchup.viewmodels.ImageFeedViewModel;

public class ApprovalImageFeedView extends FeedViewBase {

	public ApprovalImageFeedView(Context context, int feedViewItem){
		super(context, feedViewItem);
	}

	@Override
	public ImageApprovalFeedViewModel getViewModel() {
		return (ImageApprovalFeedViewModel)super.getViewModel();
	}

	/**
	 * The value must be an ImageFeedViewModel or the cast throws; the weak listener on its image
	 * view model is added before the base class stores the model.
	 */
	@Override
	public void setViewModel(FeedViewModel value) {
		((ImageFeedViewModel) value).getImageViewModel().addPropertyChangeListener(
				new WeakPropertyChangeListener(this, ((ImageFeedViewModel) value).getImageViewModel()));		
		super.setViewModel(value);
	}

	@Override
	public void setView(View view) {
		super.setView(view);
		
		findViewById(R.id.feedImageView).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only Approved and Rejected are toggled; any other state is left as it is.
				switch(getViewModel().getApprovalState()) {
				case Approved:
					getViewModel().setApprovalState(ImageApprovalFeedViewModel.ApprovalState.Rejected);
					break;
				case Rejected:
					getViewModel().setApprovalState(ImageApprovalFeedViewModel.ApprovalState.Approved);
					break;
				}
			}
		});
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
		// Requires the image view model's initial image task to be initialized; otherwise setting
		// a model runs Init and Reset.
		return super.isInitialized() && getViewModel().getImageViewModel().getInitImageTask().getTaskState().getIsInitialized();
	}
	
	@Override
	public void UpdateAllProperties()
	{
		super.UpdateAllProperties();
		
		// The nickname comes from the cached user DTO for this user ID, and null is passed when
		// the cache has none; it reaches only bindings registered under "nickname".
		BasicUserDTO userDTO = ImageFactory.getInstance().getUserDTO(this.getViewModel().getUserViewModel().getUserId());
		UpdateProperty("nickname", userDTO == null ? null : userDTO.Nickname);
		UpdateProperty("image");
		UpdateProperty("progress");
		UpdateProperty("approvalState");
		UpdateProperty("suggestedRejectionsCount");
		UpdateProperty("suggestedApprovalsCount");
		UpdateProperty("weightedApprovalPercentage");
		UpdateProperty("weightedApprovalCount");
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
				// The old bitmap was cleared first, and only present, public image bytes are
				// loaded; the task is tagged on the view and kept in initTasks so Cancel can stop
				// it.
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
				// The ring shows only while no image exists and progress is set but not 100,
				// scaled to 0..1, so 75 becomes 0.75.
				if (getViewModel().getImageViewModel().getImage() == null && getViewModel().getImageViewModel().getProgress() != null && getViewModel().getImageViewModel().getProgress() != 100){
					view.setVisibility(View.VISIBLE);
					((HoloCircularProgressBar)view).setProgress(getViewModel().getImageViewModel().getProgress() / 100f);
				}else{
					view.setVisibility(View.INVISIBLE);
				}
			}
		});
		
		BindProperty(R.id.matchup_approve_text, "suggestedApprovalsCount", new BindingEventListener() {
			@Override
			public void UpdateView(View view, Object val) {
				int count = getViewModel().getSuggestedApprovalsCount();
				TextView textView = (TextView)view;
				textView.setText(String.valueOf(count));
				// INVISIBLE rather than GONE keeps the layout space when the count is zero or
				// below.
				textView.setVisibility(count > 0 ? View.VISIBLE : View.INVISIBLE);
			}
		});
		
		BindProperty(R.id.matchup_reject_text, "suggestedRejectionsCount", new BindingEventListener() {
			@Override
			public void UpdateView(View view, Object val) {
				int count = getViewModel().getSuggestedRejectionsCount();
				TextView textView = (TextView)view;
				textView.setText(String.valueOf(count));
				textView.setVisibility(count > 0 ? View.VISIBLE : View.INVISIBLE);
			}
		});
		
		BindProperty(R.id.matchup_weightedApprovalCount_text, "weightedApprovalCount", new BindingEventListener() {
			@Override
			public void UpdateView(View view, Object val) {
				int approvalCount = getViewModel().getWeightedApprovalCount();
				TextView textView = (TextView)view;
				// Parenthesized count, so 5 shows as (5).
				textView.setText(String.format("(%d)", approvalCount));
			}
		});
		
		BindProperty(R.id.matchup_weightedApprovalPercentage_text, "weightedApprovalPercentage", new BindingEventListener() {
			@Override
			public void UpdateView(View view, Object val) {
				double percentage = getViewModel().getWeightedApprovalPercentage();
				TextView textView = (TextView)view;
				// Locale percent format with at most one fraction digit, so 0.1234 shows as about
				// 12.3 percent, with the exact symbol depending on the locale; negative values
				// turn red, while zero and above turn green.
				NumberFormat defaultFormat = NumberFormat.getPercentInstance();
				defaultFormat.setMaximumFractionDigits(1);
				textView.setText(String.valueOf(defaultFormat.format(percentage)));
				textView.setTextColor(getResources().getColor(percentage < 0 ? android.R.color.holo_red_dark : android.R.color.holo_green_dark));
			}
		});
		
		BindProperty(R.id.approval_status_view, "approvalState", new BindingEventListener() {
			@Override
			public void UpdateView(View view, Object val) {
				// Red only for Rejected; every other state, including Approved, is green.
				view.setBackgroundColor(getResources().getColor(getViewModel().getApprovalState() == ImageApprovalFeedViewModel.ApprovalState.Rejected ? android.R.color.holo_red_dark : android.R.color.holo_green_dark));
			}
		});
	}
}
