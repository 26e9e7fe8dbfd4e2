/*
 * Adapts a list of user ids to thumbnail views in a grid and sets each user's blur from the
 * subscription and guest rules. When automatic page loading is off, it shows a one-time notice at
 * the last item. As the grid's scrollbar position listener, it shows the distance from the
 * account's location to the first visible user, or a spinner while that distance is unknown.
 * `resetPage` rearms the notice and clears the last recorded distance.
 */
package net.wellevo.matchup.activities.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.wellevo.matchup.caching.UserViewModelResolver;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.common.UserView;
import net.wellevo.matchup.common.pulltorefresh.PullToRefreshGridView;
import net.wellevo.matchup.common.scrollbar.CustomScrollableGridView;
import net.wellevo.matchup.helpers.LocationHelper;
import net.wellevo.matchup.helpers.MatchupCrouton;
import net.wellevo.matchup.libs.crouton.Style;
import net.wellevo.matchup.viewmodels.ContextProvider;
import net.wellevo.matchup.viewmodels.FilterViewModelBase;
import net.wellevo.matchup.viewmodels.MainViewModel;
import net.wellevo.matchup.viewmodels.ResultsViewModelBase;
import net.wellevo.matchup.viewmodels.UserViewModel;

public class UserFilterImageAdapter extends PagingResultsAdapter<String> implements CustomScrollableGridView.OnPositionChangedListener {
	public UserFilterImageAdapter(Context context, PullToRefreshGridView gridView,
			ResultsViewModelBase<String> resultsViewModel) {
		super(context, gridView, resultsViewModel, true);

		gridView.setOnPositionChangedListener(this);
	}

	@Override
	public View getAmazingView(int position, View convertView, ViewGroup parent) {
		UserView userView;
		if (convertView == null || !(convertView instanceof UserView)) {
			userView = new UserView(_context, R.layout.userdata_thumbnail_item);
		}
		else {
			userView = (UserView) convertView;
		}

		UserViewModel viewModel = UserViewModelResolver.getInstance().getUserViewModel(((String)this.getItem(position)));
		// Without the extra feature, positions above the limit are blurred, so 101 and beyond with
		// a limit of 100.
		boolean isBlurredParticular = !MainViewModel.getInstance().getPreferencesViewModel().getIsMatchupExtraAvailable() && position > UserFilterImageAdapter.NEARBY_GUYS_LIMIT;
		boolean isGuest = Integer.valueOf(0).equals(MainViewModel.getInstance().getAccountViewModel().getAmountOfPublicImages());
		// Guests, meaning accounts with exactly 0 public images, are blurred past position 30, or
		// everywhere when the list holds 30 items or fewer. For example, 25 results are all
		// blurred, and with 40 results positions 31 to 39 are blurred.
		boolean isBlurredGeneral = isGuest && (position > 30 || (getCount() <= 30));
		// The blur is stored on the resolved view model, which is where `onPositionChanged` reads
		// it back.
		viewModel.setBlurred(isBlurredParticular || isBlurredGeneral);
		userView.setViewModel(viewModel);

		// On the last item, with automatic paging off, the notice is shown once and then
		// suppressed until `resetPage` clears the flag. The model must be a FilterViewModelBase
		// for the cast.
		if (position == this.getCount() - 1 && !automaticNextPageLoading) {
			FilterViewModelBase viewModelBase = (FilterViewModelBase)_resultsViewModel;
			if (!viewModelBase.getShownMaxGuysLoaded())
			{
				MatchupCrouton.makeText(ContextProvider.getActivityContext(), _context.getString(R.string.max_guys_loaded), new Style.Builder().setBackgroundColorValue(0xffffa500).build()).show();
				viewModelBase.setShownMaxGuysLoaded(true);
			}
		}


		return userView;
	}

	@Override
	public void resetPage()
	{
		FilterViewModelBase viewModelBase = (FilterViewModelBase)_resultsViewModel;

		// Clearing the flag lets the max-loaded notice show again after a refresh. The last
		// distance and position go back to their empty values, with -1 meaning no position.
		viewModelBase.setShownMaxGuysLoaded(false);

		lastDistance = 0.0f;
		lastPosition = -1;


		super.resetPage();
	}

	/**
	 * Record the last positive distance shown and the first visible position it belonged to.
	 */
	private float lastDistance = 0.0f;
	private float lastPosition = -1;

	@Override
	public void onPositionChanged(CustomScrollableGridView GridView, int position, View scrollBarPanel) {

		// The label follows the first visible item, not the position passed in.
		int firstVisiblePosition = GridView.getFirstVisiblePosition();

		TextView text = ((TextView)((ViewGroup)scrollBarPanel).getChildAt(0));
		ProgressBar progressBar = ((ProgressBar)((ViewGroup)scrollBarPanel).getChildAt(1));
		UserViewModel viewModelUser = UserViewModelResolver.getInstance().getUserViewModel(((String)this.getItem(firstVisiblePosition)));

		String from = MainViewModel.getInstance().getAccountViewModel().getLocation();

		// Without an account location, both the text and the progress bar are hidden.
		if (from != null && !from.equals("")) {

			if(viewModelUser.isBlurred()) {
				text.setVisibility(View.INVISIBLE);
				progressBar.setVisibility(View.INVISIBLE);

			} else {

					float distance = LocationHelper.GetDistance(from, viewModelUser.getLocation());
					text.setVisibility(View.VISIBLE);

					// A NaN or non-positive distance shows an indeterminate spinner with empty
					// text and leaves the last recorded values untouched.
					if (Float.isNaN(distance) || distance <= 0.0f) {
						text.setText("");
						progressBar.setIndeterminate(true);
						progressBar.setVisibility(View.VISIBLE);
					}
					else {
						String distanceString = LocationHelper.getDistanceText(distance);

						text.setText(distanceString);
						lastDistance = distance;
						lastPosition = firstVisiblePosition;

						progressBar.setIndeterminate(false);
						progressBar.setVisibility(View.INVISIBLE);
					}
			}
		}
		else
		{
			text.setVisibility(View.INVISIBLE);
			progressBar.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Built when the class is first loaded, from the activity context's meters letter, so an
	 * activity context must exist at that moment.
	 */
	public static final String DEFAULT_DISTANCE_SCROLLER = "0" + ContextProvider.getActivityContext().getString(R.string.meters_shortcut_letter);
	/**
	 * Highest position shown unblurred without the extra feature.
	 */
	public static final int NEARBY_GUYS_LIMIT = 100;

	/**
	 * Only forwards to the shared scroll handling, which saves the scroll position into the model.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
	}

}
