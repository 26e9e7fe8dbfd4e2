/*
 * Pages through feed items fetched from "api/" plus the path given to the constructor, and the
 * continuation token alone is the request. Items whose author id is on the block list are filtered
 * out. Once this list's own load task has initialized, GetViewModel starts each item's detail load
 * through FeedViewModelResolver. Refresh cancels and resets every item's detail task before the
 * base refresh runs, and retained results are turned on.
 */
package net.wellevo.matchup.viewmodels;

import net.wellevo.matchup.caching.FeedViewModelResolver;
import net.wellevo.matchup.http.apache.Task;
import net.wellevo.matchup.http.data.UserFeedItem;
import net.wellevo.matchup.models.UserFeedPagedResultsDTO;
import net.wellevo.matchup.services.ServiceProvider;

public abstract class FeedViewModelBase extends APIResultsViewModel<String, UserFeedItem> {
	public FeedViewModelBase(String api) {
		this._apiPath = api;
		setTypeOfResponse(UserFeedPagedResultsDTO.class);
	}

	private String _apiPath;

	@Override
	protected String GetRequest() {
		return this.getContinuationToken();
	}

	@Override
	protected boolean ShouldShowViewModel(UserFeedItem result) {
		return !ServiceProvider.getInstance().getBlockService().Contains(result.UserId);
	}

	@Override
	protected UserFeedItem GetViewModel(Object result) {

		UserFeedItem feedItem = (UserFeedItem)result;

		FeedViewModel feedViewModel = FeedViewModelResolver.getInstance().getFeedViewModel(feedItem);
		// An item's detail load starts here only when two things hold: the item's task has not
		// initialized, and this list's own task already has. Otherwise nothing runs and the item
		// is returned unchanged.
		if (!feedViewModel.getInitTask().getTaskState().getIsInitialized() && getInitTask().getTaskState().getIsInitialized()) {
			Task t = feedViewModel.getInitTask();
			t.execute();
		}
		return feedItem;
	}

	@Override
	protected String GetApi() {
		return "api/" + _apiPath;
	}

	@Override
	public void Refresh() {
        // Resetting each item's task state lets GetViewModel start that item's load again when the
        // list is reloaded.
        for (UserFeedItem id : getResults()) {
            FeedViewModel viewModel = FeedViewModelResolver.getInstance().getFeedViewModel(id);
			viewModel.getInitTask().cancel();
			viewModel.getInitTask().getTaskState().reset();
        }
		super.Refresh();
	}

	@Override
	protected boolean SupportsRetain() {
		return true;
	}
}
