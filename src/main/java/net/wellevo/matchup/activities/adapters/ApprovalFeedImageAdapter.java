/*
 * Grid adapter for images awaiting approval that also drives the label of a custom scroll bar
 * panel. Item views bind the feed view model resolved from user ID, image ID and the ImageApproval
 * type. When the first visible item changes, its date-time is turned into an age text through
 * DateTimeHelper and shown in the panel's first child. lastDateTime keeps the last text shown and
 * falls back to "0" followed by the short hours letter.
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
import net.wellevo.matchup.common.ApprovalImageFeedView;
import net.wellevo.matchup.common.FeedViewBase;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.common.pulltorefresh.PullToRefreshGridView;
import net.wellevo.matchup.common.scrollbar.CustomScrollableGridView;
import net.wellevo.matchup.helpers.DateTimeHelper;
import net.wellevo.matchup.http.data.ImageWaitingForApprovalItem;
import net.wellevo.matchup.http.data.UserFeedType;
import net.wellevo.matchup.viewmodels.ContextProvider;
import net.wellevo.matchup.viewmodels.FeedViewModel;
import net.wellevo.matchup.viewmodels.ImageFeedViewModel;
import net.wellevo.matchup.viewmodels.ResultsViewModelBase;

public class ApprovalFeedImageAdapter extends PagingResultsAdapter<ImageWaitingForApprovalItem> implements CustomScrollableGridView.OnPositionChangedListener
{
    /**
     * Default label text. ContextProvider must already hold an activity context when the adapter
     * is constructed.
     */
    private String lastDateTime = "0"+ ContextProvider.getActivityContext().getString(R.string.hours_shortcut_letter);
    public ApprovalFeedImageAdapter(Context context, PullToRefreshGridView gridview, ResultsViewModelBase<ImageWaitingForApprovalItem> resultsViewModel)
    {
        super(context, gridview, resultsViewModel, true);
        // Registers this adapter so that the grid reports changes of the first visible position.
        gridview.setOnPositionChangedListener(this);
    }

    @Override
    public View getAmazingView(int position, View convertView, ViewGroup parent)
    {
        FeedViewBase view;
        ImageWaitingForApprovalItem img = (ImageWaitingForApprovalItem) getItem(position);

        FeedViewModel feedViewModel = FeedViewModelResolver.getInstance().getFeedViewModel(img.UserId, img.ImageId, UserFeedType.ImageApproval.toString());

        if (convertView != null && convertView instanceof FeedViewBase)
        {
            view = (FeedViewBase) convertView;
        }
        else
        {
            view = new ApprovalImageFeedView(_context, R.layout.feed_approval_image_item);
        }
        view.setViewModel(feedViewModel);
        return view;
    }

    @Override
    public void onPositionChanged(CustomScrollableGridView GridView, int FirstVisibleItem, View scrollBarPanel)
    {
        try
        {
            ImageWaitingForApprovalItem item = (ImageWaitingForApprovalItem) getItem(FirstVisibleItem);

            FeedViewModel feedViewModel = FeedViewModelResolver.getInstance().getFeedViewModel(item.UserId, item.ImageId, UserFeedType.ImageApproval.toString());
            // Only image feed models that have a date-time update the label; otherwise the
            // previous text stays.
            if (feedViewModel instanceof ImageFeedViewModel && feedViewModel.getDateTime() != null)
            {
                // The text must match day-month-year followed by hours:minutes:seconds. On a
                // ParseException, the catch below skips setText, so the panel keeps its old label.
                Date date = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").parse(feedViewModel.getDateTime());
                lastDateTime = DateTimeHelper.getImageAmountOfTime(date);
            }
            // A null or empty result from the helper falls back to the zero-hours text.
            if (lastDateTime == null || lastDateTime.isEmpty())
            {
                lastDateTime = "0" + ContextProvider.getActivityContext().getString(R.string.hours_shortcut_letter);
            }
            ((TextView) ((ViewGroup) scrollBarPanel).getChildAt(0)).setText(lastDateTime);
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
    }

    public void resetPage()
    {
        // Restores the default label before the base class resets paging, so a reloaded list does
        // not show a stale age.
        lastDateTime = "0"+ContextProvider.getActivityContext().getString(R.string.hours_shortcut_letter);
        super.resetPage();
    }
}
