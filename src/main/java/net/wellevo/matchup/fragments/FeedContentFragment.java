/*
 * Shows a feed view model's results in a pull-to-refresh grid. The feed is passed in through
 * setFilter before the view is initialised. init builds the grid, sizes its items and, three
 * seconds later, shows a bottom refresh popup if the feed has no results. Tapping the title
 * scrolls to the top and refreshes, and restored view state reapplies the feed's saved grid
 * position.
 */
package net.wellevo.matchup.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import net.wellevo.matchup.activities.adapters.UserFeedImageAdapter;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.common.pulltorefresh.PullToRefreshAdapterViewBase;
import net.wellevo.matchup.common.pulltorefresh.PullToRefreshGridView;
import net.wellevo.matchup.helpers.GridViewHelper;
import net.wellevo.matchup.viewmodels.ContextProvider;
import net.wellevo.matchup.viewmodels.FeedViewModelBase;

public class FeedContentFragment extends FragmentBase {
	
	
	public FeedContentFragment() {		
		
		super();
	}
	
	
	/**
	 * Must be set before init runs; init, onTitleClick and the delayed check read it without a
	 * null test.
	 */
	private FeedViewModelBase _feed;
	public FeedViewModelBase getFilter(){
		return _feed;
	}
		public FeedContentFragment setFilter(FeedViewModelBase v){
		_feed = v;
		return this;		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.fragment_feed, container, false);
		
		return v;
	}
	
	@Override
	public void init(final View view) {	
				
		PullToRefreshGridView gridview = (PullToRefreshGridView)view.findViewById(R.id.feedGridView);		
		
		// Item size is computed with 250 here and again after every configuration change, because
		// the grid's width can change.
		GridViewHelper.adaptItemSize(gridview, 250);
		
		gridview.getRefreshableView().setLoadingView(view.findViewById(R.id.loading_view));
		
		UserFeedImageAdapter imageAdapter = new UserFeedImageAdapter(getActivity(), gridview, _feed);	
		
		gridview.setAdapter(imageAdapter);
		
		// After 3000 ms an empty result list shows the refresh popup; the list is read when the
		// delay ends, so results that load within the delay suppress it.
		ContextProvider.getActivityContext().runOnUiDelayed(new Runnable() {
			@Override
			public void run()
			{
				if (getFilter().getResults().size() <= 0)
					new RefreshBottomPopupHandler().Init(R.layout.bottom_refresh_layout, view ,getFilter());
			}
		}, 3000);		
		
		// super.init marks the fragment initialised, so it runs only after the grid is set up.
		super.init(view);
		
	}
	
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		View view = this.getView();
		
		if (view != null)
		{
		
			PullToRefreshGridView gridview = (PullToRefreshGridView)view.findViewById(R.id.feedGridView);		
			
			GridViewHelper.adaptItemSize(gridview, 250);
			
			// super is called only when a view exists.
			super.onConfigurationChanged(newConfig);
			
		}
	}

	
	@Override
	public void onTitleClick()
	{
		// Scrolls to index 0, then reloads the feed.
		_feed.setScrollIndex(0, true);
		_feed.Refresh();
	}
	
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		// scroll the grid to the position saved in the feed's state.
		if (_feed != null && _feed.getParcelable() != null)
		{
			PullToRefreshAdapterViewBase<?> gridview;
			gridview = (PullToRefreshAdapterViewBase<?>)getView().findViewById(R.id.feedGridView);
			((AbsListView)gridview.getRefreshableView()).onRestoreInstanceState(_feed.getParcelable());
		}
		super.onViewStateRestored(savedInstanceState);
	}
	
}
