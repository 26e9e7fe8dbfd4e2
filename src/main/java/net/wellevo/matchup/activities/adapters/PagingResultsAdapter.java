/*
 * Feeds a list or grid from a results view model by copying the model's results into
 * `currentList`, which `getCount` and `getItem` read. Each `notifyDataSetChanged` takes a new
 * copy. Property changes from the model and from its init task state drive the pull-to-refresh
 * indicator, the paging state and the delayed reloads. Changes to the scroll index scroll the view
 * back into place. Scroll events write the first visible index, the visible count and the list's
 * saved state back into the model. Page requests are forwarded to the model as zero-based pages,
 * and subclasses build each row in `getAmazingView`.
 */
package net.wellevo.matchup.activities.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import net.wellevo.matchup.common.WeakPropertyChangeListener;
import net.wellevo.matchup.common.pulltorefresh.IPullToRefresh;
import net.wellevo.matchup.common.pulltorefresh.PullToRefreshBase;
import net.wellevo.matchup.controls.listview.AmazingAdapter;
import net.wellevo.matchup.interfaces.IDisposable;
import net.wellevo.matchup.viewmodels.ContextProvider;
import net.wellevo.matchup.viewmodels.ResultsViewModelBase;

/**
 * ViewModel is the item type held in the results list, such as a user id string or a feed item,
 * not a view-model class.
 */
public abstract class PagingResultsAdapter<ViewModel> extends AmazingAdapter implements PropertyChangeListener, IDisposable {
	public PagingResultsAdapter(Context context, View view, ResultsViewModelBase<ViewModel> resultsViewModel, boolean showLoadingOnStart) {
		this(context, view, resultsViewModel, showLoadingOnStart, true);
	}

	/**
	 * With a null model, only the context, the view and the dummy view are set: `currentList`
	 * stays null so `getCount` returns 0, and no listener is registered.
	 */
	public PagingResultsAdapter(Context context, View view, ResultsViewModelBase<ViewModel> resultsViewModel, boolean showLoadingOnStart, boolean shouldInitOnStart)
	{
		_context = context;
		_view = view;
		_dummyView = new View(_context);

		_resultsViewModel = resultsViewModel;

		if (_resultsViewModel != null)
		{
			currentList = new ArrayList<ViewModel>(_resultsViewModel.getResults());

			resultsViewModel.addPropertyChangeListener(new WeakPropertyChangeListener(this, resultsViewModel));
			resultsViewModel.getInitTask().getTaskState().addPropertyChangeListener(new WeakPropertyChangeListener(this, resultsViewModel.getInitTask().getTaskState()));

			SetRefreshListener();

			// Paging is announced as open only while the model is not yet initialized or still
			// holds a continuation token.
			if (!_resultsViewModel.getIsInitialized() || _resultsViewModel.getContinuationToken() != null)
			{
				notifyMayHaveMorePages();
				notifyDataSetChanged();
			}

			_shouldInitOnStart = shouldInitOnStart;
			_showLoadingOnStart = showLoadingOnStart;

			// Restores the model's saved scroll index at once, without animation.
			HandleScrollChanged(false);
		}
	}

	public PagingResultsAdapter(Context context, View view, ResultsViewModelBase<ViewModel> resultsViewModel) {
		this(context, view, resultsViewModel, false);
	}

	/**
	 * Maps an adapter position to a child index among the visible rows. For example, position 12
	 * with first visible position 10 gives child 2, and positions that are off screen give null.
	 */
	public static View getChildAtPosition(final AdapterView view, final int position) {
		final int index = position - view.getFirstVisiblePosition();
		if ((index >= 0) && (index < view.getChildCount())) {
			return view.getChildAt(index);
		} else {
			return null;
		}
	}

	public void onViewVisible()
	{

	}

	protected Context _context;
	protected View _view;
	protected ResultsViewModelBase<ViewModel> _resultsViewModel;
	protected List<ViewModel> currentList;
	private PullToRefreshBase.OnRefreshListener<AbsListView> _onRefreshListener;

	private boolean _shouldInitOnStart;
	private boolean _showLoadingOnStart;

	private View _dummyView;

	private void SetRefreshListener()
	{
		if (_view instanceof IPullToRefresh)
		{
			((IPullToRefresh)_view).setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<AbsListView>() {
				@Override
				public void onRefresh(PullToRefreshBase<AbsListView> refreshView) {
					// A pull gesture starts a refresh only when the init task is neither
					// initializing nor waiting for initialization and the model is active;
					// otherwise the pull is ignored.
					if (!_resultsViewModel.getInitTask().getTaskState().getIsInitializing() && !_resultsViewModel.getInitTask().getTaskState().getIsWaitingForInitialization() &&_resultsViewModel.getIsActive())
					{
						refresh();
					}
				}
			});
		}
	}

	/**
	 * Works on a plain AbsListView or on a pull-to-refresh wrapper, which is unwrapped to its
	 * refreshable view; other view types are left alone. `animate` picks a smooth scroll over an
	 * instant `setSelection`.
	 */
	public void HandleScrollChanged(boolean animate)
	{
		View view = _view;
		if (_view instanceof IPullToRefresh)
		{
			view = ((IPullToRefresh)_view).getRefreshableView();
		}
		if (view instanceof AbsListView)
		{
			final AbsListView absView = (AbsListView)view;
			if (animate)
			{
				smoothScrollToPositionFromTop(absView, _resultsViewModel.getScrollIndex());
			}
			else
			{
				absView.setSelection(_resultsViewModel.getScrollIndex());
			}
		}
	}

	/**
	 * Installs a temporary scroll listener, then starts a smooth scroll. Once scrolling goes idle,
	 * the listener snaps to the exact position, reinstalls the list's adapter as the scroll
	 * listener, and sets the refresh indicator from whether the init task is initialized.
	 */
	public void smoothScrollToPositionFromTop(final AbsListView view, final int position) {
		View child = getChildAtPosition(view, position);
		// There's no need to scroll if child is already at top or view is already scrolled to its end
		if ((child != null) && ((child.getTop() == 0) || ((child.getTop() > 0) && !view.canScrollVertically(1)))) {
			return;
		}

		view.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == SCROLL_STATE_IDLE) {
					ContextProvider.getActivityContext().runOnUi(new Runnable() {

						@Override
						public void run() {
							view.setSelection(position);
							// restore the usual listener

							view.setOnScrollListener((AbsListView.OnScrollListener)view.getAdapter());
							// The cast above relies on the list's adapter also being an
							// AbsListView.OnScrollListener.
							if (_view instanceof IPullToRefresh)
							{
								((IPullToRefresh)_view).setRefreshing(!_resultsViewModel.getInitTask().getTaskState().getIsInitialized());
							}
						}
					});
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}
		});

		// The smooth scroll is posted only after the temporary listener is in place, so the idle
		// state at its end reaches that listener.
		ContextProvider.getActivityContext().runOnUi(new Runnable() {

			@Override
			public void run() {
				view.smoothScrollToPositionFromTop(position, 0);
			}
		});
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Calls with no visible items, such as while an empty list is laid out, are skipped so
		// they do not overwrite the saved index, count and list state.
		if (visibleItemCount > 0)
		{
			_resultsViewModel.setScrollIndex(firstVisibleItem, false);
			_resultsViewModel.setVisibleItemCount(visibleItemCount);

			_resultsViewModel.setParcelable(view.onSaveInstanceState());
		}

		super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
	}

	@Override
	public void notifyDataSetChanged() {
		// Takes a copy so that changes to the model's results stay out of what the list shows
		// until the next notification.
		currentList = new ArrayList<ViewModel>(_resultsViewModel.getResults());

		super.notifyDataSetChanged();
	}

	/**
	 * Order matters: paging is reset and the list is reloaded from the model before paging is
	 * reopened and the model is told to refresh.
	 */
	public void refresh()
	{
		resetPage();
		notifyDataSetChanged();
		notifyMayHaveMorePages();
		_resultsViewModel.Refresh();
	}

	@Override
	public int getCount() {
		return currentList == null ? 0 : currentList.size();
	}

	@Override
	public ViewModel getItem(int position) {
		// Positions past the end of the copy give null instead of throwing.
		return currentList.size() > position ? currentList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids change whenever the list is reloaded.
		return position;
	}

	@Override
	public void bindSectionHeader(View view, int position, boolean displaySectionHeader) {

	}

	@Override
	public void configurePinnedHeader(View header, int position, int alpha) {

	}

	/**
	 * Sections map one-to-one onto positions, and the null from `getSections` means there is no
	 * section index.
	 */
	@Override
	public int getPositionForSection(int section) {
		return section;
	}

	@Override
	public int getSectionForPosition(int position) {
		return position;
	}

	@Override
	public Object[] getSections() {
		return null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Returns the shared empty view while measuring, or when the position lies beyond the
		// model's live results, which can be shorter than the copy between notifications. For
		// example, with 20 live results, position 20 gets the dummy view.
		return isMeasuring ? _dummyView : (_resultsViewModel.getResults().size() <= position ? _dummyView : super.getView(position, convertView, parent));
	}

	@Override
	public abstract View getAmazingView(int position, View convertView, ViewGroup parent);

	@Override
	public void onNextPageRequested(int page) {
		// Page numbers are shifted down by one before reaching the model, so page 1 becomes
		// `NextPage(0)`.
		_resultsViewModel.NextPage(page - 1);
		nextPageRequested();
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		// Indicator changes are posted to the view's thread. The spinner is shown only when
		// initializing with no continuation token, and any change to not-initializing completes
		// the refresh.
		if (event.getPropertyName() == "isInitializing" && _view instanceof IPullToRefresh)
		{
			_view.post(new Runnable() {
				@Override
				public void run() {
					if (_resultsViewModel.getIsInitializing())
					{
						if (_resultsViewModel.getContinuationToken() == null)
						{
							((IPullToRefresh)_view).setRefreshing();
						}
					}
					else
					{
						((IPullToRefresh)_view).onRefreshComplete();
					}
				}
			});
		}
		// When the model is not yet initialized and a listener was set through
		// `setOnRefreshListener`, that listener is called with this view. The token then decides
		// whether more pages remain, and the list reloads 200 ms later.
		if (event.getPropertyName() == "continuationToken")
		{
			if (_view instanceof IPullToRefresh)
			{
				if (!_resultsViewModel.getIsInitialized() && _onRefreshListener != null)
				{
					_onRefreshListener.onRefresh((PullToRefreshBase<AbsListView>)_view);
				}
			}
			if (_resultsViewModel.getContinuationToken() != null)
			{
				notifyMayHaveMorePages();
			}
			else
			{
				notifyNoMorePages();
			}

			_view.postDelayed(new Runnable() {

				@Override
				public void run() {
					notifyDataSetChanged();
				}
			}, 200);
		}
		if (event.getPropertyName().equals("scrollIndex"))
		{
			// Only a jump back to index 0 is animated; every other index is selected instantly.
			HandleScrollChanged((Integer)event.getNewValue() == 0);
		}
	}

	/**
	 * The listener stored here is not installed on the view; it is called only from the
	 * continuation-token branch of `propertyChange`.
	 */
	public void setOnRefreshListener(PullToRefreshBase.OnRefreshListener<AbsListView> onRefreshListener) {
		_onRefreshListener = onRefreshListener;
	}

	@Override
	public void dispose() {
		// With no model, there is nothing to unregister.
		if (_resultsViewModel != null)
		{
			_resultsViewModel.removePropertyChangeListener(this);
		}
	}

}
