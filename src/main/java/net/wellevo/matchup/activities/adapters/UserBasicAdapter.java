/*
 * Binds each user id from the results to a recycled UserBasicView, resolving the id to a
 * UserViewModel through the shared resolver. Newly built views get drag-and-drop set up on their
 * image. The drag source is read from whatever model the view holds at drag time, so it stays
 * correct after the view is rebound to another user.
 */
package net.wellevo.matchup.activities.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import net.wellevo.matchup.caching.UserViewModelResolver;
import net.wellevo.matchup.common.Action;
import net.wellevo.matchup.common.Func;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.common.UserBasicView;
import net.wellevo.matchup.dragdrop.DragDropHelper;
import net.wellevo.matchup.viewmodels.ResultsViewModelBase;
import net.wellevo.matchup.viewmodels.UserViewModel;

public class UserBasicAdapter extends PagingResultsAdapter<String> {
	public UserBasicAdapter(Context context, View view,
			ResultsViewModelBase<String> resultsViewModel, boolean shouldInitOnStart) {
		// Passes false for showing loading on start and forwards the caller's init flag.
		super(context, view, resultsViewModel, false, shouldInitOnStart);
	}

	public UserBasicAdapter(Context context, View view,	ResultsViewModelBase<String> resultsViewModel) {
		super(context, view, resultsViewModel);
	}

	@Override
	public View getAmazingView(int position, View convertView, final ViewGroup parent) {
		UserBasicView userBasicView;
		// A convertView of any other class is not reused. Drag setup runs only when a view is
		// built, not on each rebind.
		if (convertView == null || !(convertView instanceof UserBasicView)) {
			userBasicView = new UserBasicView(_context, R.layout.user_item, true);

			final UserBasicView finalUserBasicView = userBasicView;
			DragDropHelper.Initialize(userBasicView, 
					(ImageView)userBasicView.findViewById(R.id.useritem_imageView), new Func<UserViewModel>() {
				@Override
				public UserViewModel get() {
					return (UserViewModel)finalUserBasicView.getViewModel();
				}
			}, new Action<UserViewModel>() {
				@Override
				public void perform(UserViewModel dragSource) {
					// When dragged, the user's active view model is switched to its images view
					// model.
					dragSource.setActiveViewModel(dragSource.getImagesViewModel(), false);
				}
			});
		}
		else {
			userBasicView = (UserBasicView) convertView;
		}
		userBasicView.setViewModel(UserViewModelResolver.getInstance().getUserViewModel(((String)this.getItem(position))));

		return userBasicView;
	}
}
