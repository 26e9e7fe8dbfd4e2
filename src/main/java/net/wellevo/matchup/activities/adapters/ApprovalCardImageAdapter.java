/*
 * Supplies the cards of a card stack of images awaiting approval, one card per
 * ImageWaitingForApprovalItem. For each position, the feed view model is looked up by user ID,
 * image ID and the ImageApproval feed type, then bound to a recycled or newly created
 * ApprovalImageCardView.
 */
package net.wellevo.matchup.activities.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import net.wellevo.matchup.caching.FeedViewModelResolver;
import net.wellevo.matchup.common.ApprovalImageCardView;
import net.wellevo.matchup.common.FeedViewBase;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.controls.cardstack.CardStackView;
import net.wellevo.matchup.http.data.ImageWaitingForApprovalItem;
import net.wellevo.matchup.http.data.UserFeedType;
import net.wellevo.matchup.viewmodels.FeedViewModel;
import net.wellevo.matchup.viewmodels.ResultsViewModelBase;

public class ApprovalCardImageAdapter extends PagingResultsAdapter<ImageWaitingForApprovalItem>
{
    public ApprovalCardImageAdapter(Context context, CardStackView cardStackView, ResultsViewModelBase<ImageWaitingForApprovalItem> resultsViewModel)
    {
        super(context, cardStackView, resultsViewModel, true);
    }

    @Override
    public View getAmazingView(int position, View convertView, ViewGroup parent)
    {
        FeedViewBase view = null;
        ImageWaitingForApprovalItem img = (ImageWaitingForApprovalItem) getItem(position);

        FeedViewModel feedViewModel = FeedViewModelResolver.getInstance().getFeedViewModel(img.UserId, img.ImageId, UserFeedType.ImageApproval.toString());

        // Any recycled FeedViewBase is reused, not only an ApprovalImageCardView. A new card is
        // created only when none is offered.
        if (convertView != null && convertView instanceof FeedViewBase)
        {
            view = (FeedViewBase) convertView;
        }
        else
        {
            view = new ApprovalImageCardView(_context, R.layout.card_approval_image_item);
        }
        // Rebinding replaces whatever model a recycled card held before.
        view.setViewModel(feedViewModel);
        return view;
    }
}
