/*
 * Loads images waiting for approval from the administration endpoint, clearing the list when a
 * response arrives without an active continuation token and adding items otherwise. Each item is
 * mapped to a shared ImageApprovalFeedViewModel that receives the server's suggestion counts and
 * status, with a non-None state on the previously cached instance applied last. OnSuccess stores
 * the next page token apart and resets the active one, so a further page is fetched only through
 * NextPageOnDemand, which restores that token first.
 */
package net.wellevo.matchup.viewmodels;

import net.wellevo.matchup.caching.FeedViewModelResolver;
import net.wellevo.matchup.http.data.ImageWaitingForApprovalItem;
import net.wellevo.matchup.http.data.UserFeedType;
import net.wellevo.matchup.models.ImageWaitingForApprovalPagedResultsDTO;
import net.wellevo.matchup.models.PagedResultsDTO;

public class ApprovalFeedViewModel extends APIResultsViewModel<String, ImageWaitingForApprovalItem> {
    /**
     * Token from the last response, held apart from continuationToken until NextPageOnDemand
     * copies it over.
     */
    private String nextContinuationToken;

    public ApprovalFeedViewModel() {
        setTypeOfResponse(ImageWaitingForApprovalPagedResultsDTO.class);
    }

    @Override
    protected String GetRequest() {
        return getContinuationToken();
    }

    @Override
    protected ImageWaitingForApprovalItem GetViewModel(Object val) {
        ImageWaitingForApprovalItem userImageIdentifier = (ImageWaitingForApprovalItem) val;

        FeedViewModel cachedFeedViewModel = FeedViewModelResolver.getInstance().getCached(userImageIdentifier.UserId, userImageIdentifier.ImageId, UserFeedType.ImageApproval.toString());
        // A cached instance of any other type is evicted, so the resolver below builds an
        // ImageApprovalFeedViewModel and the cast does not fail.
        if(!(cachedFeedViewModel instanceof ImageApprovalFeedViewModel)) {
            FeedViewModelResolver.getInstance().remove(userImageIdentifier.UserId, userImageIdentifier.ImageId, UserFeedType.ImageApproval.toString());
            cachedFeedViewModel = null;
        }

        ImageApprovalFeedViewModel feedViewModel = (ImageApprovalFeedViewModel) FeedViewModelResolver.getInstance().getFeedViewModel(userImageIdentifier.UserId, userImageIdentifier.ImageId, UserFeedType.ImageApproval.toString());
        feedViewModel.setApprovalId(userImageIdentifier.Id);
        feedViewModel.setSuggestedApprovalsCount(userImageIdentifier.SuggestedApprovalsCount);
        feedViewModel.setSuggestedRejectionsCount(userImageIdentifier.SuggestedRejectionsCount);
        feedViewModel.setWeightedApprovalCount(userImageIdentifier.WeightedApprovalCount);
        feedViewModel.setWeightedApprovalPercentage(userImageIdentifier.WeightedApprovalPercentage);
        // Enum valueOf throws IllegalArgumentException when the server status is not a constant
        // name of ApprovalState, and NullPointerException when it is null.
        ImageApprovalFeedViewModel.ApprovalState approvalState = ImageApprovalFeedViewModel.ApprovalState.valueOf(userImageIdentifier.SuggestedApprovalStatus);
        if(approvalState != ImageApprovalFeedViewModel.ApprovalState.None) {
            feedViewModel.setApprovalState(approvalState);
        }

        // A non-None state on the previously cached view model is applied last, so it takes
        // priority over the server's suggested status.
        if(cachedFeedViewModel != null) {
            ImageApprovalFeedViewModel.ApprovalState cachedApprovalState = ((ImageApprovalFeedViewModel) cachedFeedViewModel).getApprovalState();
            if(cachedApprovalState != ImageApprovalFeedViewModel.ApprovalState.None) {
                feedViewModel.setApprovalState(cachedApprovalState);
            }
        }

        if(!feedViewModel.getInitTask().getTaskState().getIsInitialized() && this.getInitTask().getTaskState().getIsInitialized())
            feedViewModel.getInitTask().execute();

        return userImageIdentifier;
    }
    
    @Override
    protected String GetApi() {
        return "api/Administration/GetUserImagesWaitingForApproval";
    }

    @Override
    protected void OnSuccess(PagedResultsDTO<?> paging) {
        if(paging != null) {
            // A response with no active token is a first page or a refresh, so any existing items
            // are cleared before the new ones are added.
            if (getContinuationToken() == null) {
                if (this._results.size() > 0)
                    clear();
            }

            AddViewModels(paging);

            nextContinuationToken = paging.ContinuationToken;
        }
        // Reset after every response, including a null page, so the next request carries no token
        // unless NextPageOnDemand restores it.
        this.continuationToken = null;
    }

    /**
     * Continues from the stored token; when the server returned none, the list is cleared instead
     * of fetching, and the page argument is passed to NextPage unchanged.
     */
    public void NextPageOnDemand(int page) {
        this.continuationToken = nextContinuationToken;
        if(this.continuationToken != null)
            NextPage(page);
        else
            clear();
    }

    @Override
    public void Refresh() {
        super.Refresh();
    }
}
