/*
 * Supplies grid cells for a paged list of user ids, resolving each id to a shared user view model
 * and showing it in a user cell with an online indicator. New cells are wired once for drag and
 * drop, while recycled cells only get their model replaced, so the drag callbacks must read the
 * model when they run rather than capture it.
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
import net.wellevo.matchup.common.UserWithOnlineOptionView;
import net.wellevo.matchup.common.pulltorefresh.PullToRefreshGridView;
import net.wellevo.matchup.dragdrop.DragDropHelper;
import net.wellevo.matchup.viewmodels.ResultsViewModelBase;
import net.wellevo.matchup.viewmodels.UserViewModel;

public class FollowingUsersBookmarkAdapter extends PagingResultsAdapter<String>{

	public FollowingUsersBookmarkAdapter(Context context, PullToRefreshGridView gridview, ResultsViewModelBase<String> resultsViewModel) {
		super(context, gridview, resultsViewModel);
	}

	@Override
	public View getAmazingView(int position, View convertView, ViewGroup parent) {
		UserBasicView view = null;
    	if (convertView != null &&
    		convertView instanceof UserWithOnlineOptionView) {
    		view = (UserBasicView)convertView;
    	}  else {
    		view = new UserWithOnlineOptionView(_context, R.layout.user_withonline_item);
    		// A final alias is needed because the anonymous callbacks below cannot capture view,
    		// which is reassigned; calling getViewModel at call time keeps a recycled cell
    		// pointing at the user it currently shows.
    		final UserBasicView basicView = view;
    		View userItemPart = view.findViewById(R.id.userItemPart);
    		if (userItemPart != null) {
    			DragDropHelper.Initialize(userItemPart, 
    									  (ImageView) userItemPart.findViewById(R.id.useritem_imageView), 
    									  new Func<UserViewModel>() {

							@Override
							public UserViewModel get() {
								return (UserViewModel) basicView.getViewModel();
							}}, 
    									  new Action<UserViewModel>() {

												@Override
												public void perform(
														final UserViewModel userViewModel) {
													userViewModel.setActiveViewModel(userViewModel.getChatViewModel(), false);
												}
    									  });
			}
    		
    	}
    	
    	// Runs for new and recycled cells alike; the item at each position is a user id string
    	// that the resolver turns into a user view model.
    	view.setViewModel(UserViewModelResolver.getInstance().getUserViewModel(this.<String>getItem(position)));
    	return view;
	}
}
