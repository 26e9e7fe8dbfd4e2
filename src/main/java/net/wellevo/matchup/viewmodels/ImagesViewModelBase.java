/*
 * Loads one user's images a page at a time from "api/Images/Get". Each returned ImageDetailsDTO is
 * turned into an ImageViewModel, shared through ImageViewModelResolver, and only its image id is
 * kept in the results.
 */
package net.wellevo.matchup.viewmodels;

import net.wellevo.matchup.caching.ImageViewModelResolver;
import net.wellevo.matchup.http.data.UserPagedRequest;
import net.wellevo.matchup.models.ImageDetailsDTO;
import net.wellevo.matchup.models.ImagesPagedResultsDTO;

public abstract class ImagesViewModelBase extends APIResultsViewModel<UserPagedRequest, String> {
    protected String _userId;

    public String getUserId() {
        return _userId;
    }

    public void setUserId(String value) {
        String old = _userId;
        _userId = value;
        // The event uses the name "_userId", so listeners must subscribe under that exact name.
        firePropertyChange("_userId", old, value);
    }

    public ImagesViewModelBase(final String userId) {
        _userId = userId;
        this.setTypeOfResponse(ImagesPagedResultsDTO.class);
    }

    /**
     * Each call reads the current continuation token, so successive calls ask for successive
     * pages.
     */
    protected UserPagedRequest GetRequest() {
        UserPagedRequest request = new UserPagedRequest();
        request.UserId = _userId;
        request.ContinuationToken = getContinuationToken();
        return request;
    }

    @Override
    protected String GetViewModel(Object result) {
        // The paging layer decides the result type, so the cast fails if the item is not an
        // ImageDetailsDTO.
        final ImageDetailsDTO imageDetailsDTO = (ImageDetailsDTO) result;

        final ImageViewModel imageViewModel = ImageViewModelResolver.getInstance().getImageViewModel(_userId, imageDetailsDTO.ImageId);
        imageViewModel.setAmountOfLikes(imageDetailsDTO.AmountOfLikes);
        imageViewModel.setIsPrivate(imageDetailsDTO.IsPrivate);
        // Approval state is copied only when the list belongs to the account's own user. Anyone
        // else's images get null.
        imageViewModel.setApprovalState(_userId.equals(MainViewModel.getInstance().getAccountViewModel().getUserId()) ? imageDetailsDTO.ApprovalState : null);
        // Marking the details task initialized records that these fields already came from the
        // page result.
        imageViewModel.getInitImageDetailsTask().getTaskState().setIsInitialized(true);
        ImageViewModelResolver.getInstance().setImageViewModel(imageViewModel);
        return imageViewModel.getImageId();
    }

    @Override
    protected String GetApi() {
        return "api/Images/Get";
    }
}
