/*
 * Adapts a feed of image and gossip items to a grid, choosing the view class from each item's Type
 * string. As the grid's scrollbar position listener, it also shows in the scrollbar panel how long
 * ago the image item at the reported position was posted. The last shown label persists across
 * calls until `resetPage`.
 */
package net.wellevo.matchup.activities.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.wellevo.matchup.caching.FeedViewModelResolver;
import net.wellevo.matchup.common.FeedViewBase;
import net.wellevo.matchup.common.GossipFeedView;
import net.wellevo.matchup.common.ImageFeedView;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.common.pulltorefresh.PullToRefreshGridView;
import net.wellevo.matchup.common.scrollbar.CustomScrollableGridView;
import net.wellevo.matchup.helpers.DateTimeHelper;
import net.wellevo.matchup.http.data.UserFeedItem;
import net.wellevo.matchup.http.data.UserFeedType;
import net.wellevo.matchup.services.ServiceProvider;
import net.wellevo.matchup.viewmodels.ContextProvider;
import net.wellevo.matchup.viewmodels.FeedViewModel;
import net.wellevo.matchup.viewmodels.ImageFeedViewModel;
import net.wellevo.matchup.viewmodels.MainViewModel;
import net.wellevo.matchup.viewmodels.ResultsViewModelBase;

public class UserFeedImageAdapter extends PagingResultsAdapter<UserFeedItem> implements CustomScrollableGridView.OnPositionChangedListener {

	/**
	 * The label starts as zero followed by the localized hours letter, and `resetPage` sets it
	 * back to that.
	 */
	private String lastDateTime = "0" + ContextProvider.getActivityContext().getString(R.string.hours_shortcut_letter);

	@Override
	public void resetPage() {
		lastDateTime = "0" + ContextProvider.getActivityContext().getString(R.string.hours_shortcut_letter);

		super.resetPage();
	}

	public UserFeedImageAdapter(Context context, PullToRefreshGridView gridView, ResultsViewModelBase<UserFeedItem> resultsViewModel) {
		super(context, gridView, resultsViewModel, true);

		gridView.setOnPositionChangedListener(this);

	}

	@Override
	public int getItemViewType(int position) {
		UserFeedItem item = (UserFeedItem)getItem(position);

		// Image maps to view type 0 and Gossip to type 1; any other Type gives -1.
		return UserFeedType.Image.toString().equals(item.Type) ? 0 : UserFeedType.Gossip.toString().equals(item.Type) ? 1 : -1;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View getAmazingView(int position, View convertView, ViewGroup parent) {
		FeedViewModel viewModel = FeedViewModelResolver.getInstance().getFeedViewModel((UserFeedItem)getItem(position));

		FeedViewBase feedView = null;

		// A recycled view arrives only for the same view type, so a reused FeedViewBase already
		// has the right subclass.
		if (convertView == null || !(convertView instanceof FeedViewBase)) {
			switch (getItemViewType(position)) {
			case 0:
				feedView = new ImageFeedView(_context, R.layout.feed_image_item);
				break;
			case 1:
				feedView = new GossipFeedView(_context, R.layout.feed_gossip_item);
				break;
			}

			// An item of unknown type gets a bare, empty view.
			if (feedView == null)
			{
				return new View(_context);
			}
		}
		else {
			feedView = (FeedViewBase)convertView;
		}

		// The hint can appear on positions 2, 22, 42 and so on, and only until the preferences
		// record it as shown.
		feedView.setShowHint(position % 20 == 2 && !ServiceProvider.getInstance().getSharedPreferencesService().getHintShown());

		// users without public images only see the first items unblurred
		boolean isBlurred = position > 10 && Integer.valueOf(0).equals(MainViewModel.getInstance().getAccountViewModel().getAmountOfPublicImages());

		// Blurring starts at position 11 and applies only when the account's public image count is
		// exactly 0; a null count leaves everything unblurred.
		feedView.setBlurred(isBlurred);
		feedView.setViewModel(viewModel);

		return feedView;
	}

	@Override
	public void onPositionChanged(CustomScrollableGridView GridView, int position, View scrollBarPanel) {
		try {
			FeedViewModel viewModel = FeedViewModelResolver.getInstance().getFeedViewModel((UserFeedItem)getItem(position));
			// Only image items with a date update the label; gossip items keep the previous one.
			if (viewModel instanceof ImageFeedViewModel && viewModel.getDateTime() != null) {
				// Expects dates as day-month-year with 24-hour time. A parse failure is printed,
				// and the label text is left as it was.
				SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
				Date date = sdf.parse(viewModel.getDateTime());

				lastDateTime = DateTimeHelper.getImageAmountOfTime(date);
			}

			// A null or empty result from the helper falls back to zero hours.
			if (lastDateTime == null || lastDateTime == "") lastDateTime = "0" + ContextProvider.getActivityContext().getString(R.string.hours_shortcut_letter);

			((TextView)((ViewGroup)scrollBarPanel).getChildAt(0)).setText(lastDateTime);}
		catch (ParseException e) {
			e.printStackTrace();
		}
	}


}
