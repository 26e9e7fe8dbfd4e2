/*
 * Loads images awaiting an approval suggestion from the administration endpoint as a paged list,
 * can put locally stored demo cards in front of them, and tracks how many loaded entries come
 * after the last image the user suggested on. The first request resumes from the last suggested
 * image id kept in shared preferences, and later requests use the continuation token. Each result
 * item is linked to the shared ImageApprovalFeedViewModel for its user and image. After every
 * successful page the remaining count is recomputed and a property change is fired.
 */
package net.wellevo.matchup.viewmodels;

import java.util.ArrayList;
import java.util.List;

import net.wellevo.matchup.activities.ImageApprovalCardStackActivity;
import net.wellevo.matchup.caching.FeedViewModelResolver;
import net.wellevo.matchup.common.ArrayUtils;
import net.wellevo.matchup.http.data.ImageWaitingForApprovalItem;
import net.wellevo.matchup.http.data.UserFeedType;
import net.wellevo.matchup.models.DemoImageApprovalCardsDTO;
import net.wellevo.matchup.models.ImageWaitingForApprovalPagedResultsDTO;
import net.wellevo.matchup.models.PagedResultsDTO;
import net.wellevo.matchup.services.ServiceProvider;

public class ApprovalCardsViewModel extends APIResultsViewModel<String, ImageWaitingForApprovalItem> {
    /**
     * Number of loaded items after the last suggested image, clamped to 0..50 by OnSuccess and
     * published through the property change named in its setter.
     */
    private int mImagesWaitingForApprovalSuggestionCount;


    public ApprovalCardsViewModel() {
        setTypeOfResponse(ImageWaitingForApprovalPagedResultsDTO.class);
    }


    @Override
    protected String GetRequest() {
        // With no continuation token, as on the first page, the request resumes from the last
        // suggested image id in shared preferences, which may itself be null.
        return continuationToken == null ? ServiceProvider.getInstance().getSharedPreferencesService().getLastSuggestedUserImage() : continuationToken;
    }

    @Override
    protected ImageWaitingForApprovalItem GetViewModel(Object val) {
        ImageWaitingForApprovalItem userImageIdentifier = (ImageWaitingForApprovalItem) val;

        // The resolver returns the feed view model for this user and image pair, and the cast
        // relies on the ImageApproval feed type yielding an ImageApprovalFeedViewModel.
        ImageApprovalFeedViewModel feedViewModel = (ImageApprovalFeedViewModel) FeedViewModelResolver.getInstance().getFeedViewModel(userImageIdentifier.UserId, userImageIdentifier.ImageId, UserFeedType.ImageApproval.toString());
        feedViewModel.setApprovalId(userImageIdentifier.Id);

        // Detail view models are initialized eagerly only while the card-stack activity is current
        // and after this list has finished its own init, so items mapped during the first load are
        // not initialized here.
        if (ContextProvider.getActivityContext() instanceof ImageApprovalCardStackActivity && !feedViewModel.getInitTask().getTaskState().getIsInitialized() && this.getInitTask().getTaskState().getIsInitialized())
            feedViewModel.getInitTask().execute();

        return userImageIdentifier;
    }

    @Override
    protected void OnSuccess(PagedResultsDTO<?> paging) {
        DemoImageApprovalCardsDTO demoImageApprovalCardsDTO = ServiceProvider.getInstance().getSharedPreferencesService().getDemoApprovalCards();
        // Demo cards are used only when a non-empty array of demo image ids is stored; otherwise
        // the page is passed on unchanged.
        if(demoImageApprovalCardsDTO != null && demoImageApprovalCardsDTO.Images != null && demoImageApprovalCardsDTO.Images.length > 0) {
            PagedResultsDTO<ImageWaitingForApprovalItem> resultsDTO = new PagedResultsDTO<>();
            resultsDTO.Results = (ImageWaitingForApprovalItem[])paging.Results;
            resultsDTO.ContinuationToken = paging.ContinuationToken;
            resultsDTO.HasMoreResults = paging.HasMoreResults;

            ImageWaitingForApprovalItem [] imagesWaitingForApproval = (ImageWaitingForApprovalItem[])paging.Results;
            List<ImageWaitingForApprovalItem> imagesWaitingForApprovals = new ArrayList<>();
            // Each demo id becomes a synthetic item under the fixed demo user id, with ".jpg"
            // appended for the image id, so id abc gives image abc.jpg.
            for(String image : demoImageApprovalCardsDTO.Images) {
                ImageWaitingForApprovalItem item = new ImageWaitingForApprovalItem();
                item.Id = image;
                item.UserId = "imageapprovaldemo";
                item.ImageId = image + ".jpg";
                imagesWaitingForApprovals.add(item);
            }

            if(imagesWaitingForApproval != null && imagesWaitingForApprovals != null) {
                // When the server page has results, the demo items are placed before them;
                // otherwise Results stays as copied from the page.
                resultsDTO.Results = ArrayUtils.concatenate(imagesWaitingForApprovals.toArray(new ImageWaitingForApprovalItem[imagesWaitingForApprovals.size()]), imagesWaitingForApproval);
            }
            super.OnSuccess(resultsDTO);
        }
        else {
            super.OnSuccess(paging);
        }

        if(this.getResults() != null) {
            // Remaining count is the number of items after the last suggested one, clamped to
            // 0..50: with 30 results and the last suggestion at index 9 it is 30-9-1=20, and if
            // the id is not found getIndexOf gives -1, so the count is 30.
            this.setImagesWaitingForApprovalSuggestionCount(Math.max(0, Math.min(this.getResults().size() - this.getIndexOf(ServiceProvider.getInstance().getSharedPreferencesService().getLastSuggestedUserImage()) - 1, 50)));
        }
    }


    @Override
    protected String GetApi() {
        return "api/Administration/GetUserImagesWaitingForApprovalSuggestion";
    }

    /**
     * Linear search by approval id that returns the first matching index, or -1 when nothing
     * matches or no results are loaded; equals is called on each item's Id, so every item needs a
     * non-null Id.
     */
    public int getIndexOf(String approvalId) {
        List<ImageWaitingForApprovalItem> results = this.getResults();
        if(results != null) {
            for (int i = 0; i < results.size(); i++) {
                ImageWaitingForApprovalItem item = results.get(i);
                if (item.Id.equals(approvalId)) {
                    return i;
                }
            }
        }
        else
            return -1;

        return -1;
    }

    public int getImagesWaitingForApprovalSuggestionCount() {
        return mImagesWaitingForApprovalSuggestionCount;
    }
    public void setImagesWaitingForApprovalSuggestionCount(int imagesWaitingForApprovalSuggestionCount) {
        // The old value is captured before assignment so listeners receive both the previous and
        // the new count.
        Integer oldValue = mImagesWaitingForApprovalSuggestionCount;
        mImagesWaitingForApprovalSuggestionCount = imagesWaitingForApprovalSuggestionCount;
        this.firePropertyChange("imagesWaitingForApprovalSuggestionCount", oldValue, imagesWaitingForApprovalSuggestionCount);
    }
}
