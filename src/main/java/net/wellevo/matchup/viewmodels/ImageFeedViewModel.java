/*
 * Represents a feed entry for a single image and loads its details from the server. The
 * constructor takes the entry's ImageViewModel from ImageViewModelResolver, keyed by user id and
 * image id. getInitTaskInternal builds an authorized HTTP task that sends that view model's
 * request to the GetImage endpoint. The task caches the returned user data, then copies the image
 * and user fields into the view models. If the image is private or missing, or the server answers
 * with a ResponseException, the entry is removed from the all-feed view model.
 */
package net.wellevo.matchup.viewmodels;

import net.wellevo.matchup.caching.ImageFactory;
import net.wellevo.matchup.caching.ImageViewModelResolver;
import net.wellevo.matchup.data.FeedImageResponse;
import net.wellevo.matchup.http.apache.AsyncCallback;
import net.wellevo.matchup.http.apache.AsyncContinuationWithRetVal;
import net.wellevo.matchup.http.apache.HttpResultTask;
import net.wellevo.matchup.http.apache.Task;
import net.wellevo.matchup.http.data.ResponseException;
import net.wellevo.matchup.models.ImageDetailsDTO;

public class ImageFeedViewModel extends FeedViewModel {
    private ImageViewModel imageViewModel;

    public ImageFeedViewModel(String actionUserId, String imageId) {
        super(actionUserId, imageId);
        // The image view model comes from the resolver rather than being created here, so the task
        // below works on whatever instance the resolver returns for this pair of ids.
        this.imageViewModel = ImageViewModelResolver.getInstance().getImageViewModel(actionUserId, imageId);
    }

    public ImageViewModel getImageViewModel() { return imageViewModel; }
    public void setImageViewModel(ImageViewModel imageViewModel) {
        ImageViewModel oldImageViewModel = this.imageViewModel;
        this.imageViewModel = imageViewModel;
        firePropertyChange("imageViewModel", oldImageViewModel, imageViewModel);
    }

    @Override
    public Task getInitTaskInternal() {
        return new HttpResultTask<FeedImageResponse>()
                .setAffectsProgress(false)
                .setContext(this)
                .setContent(getImageViewModel().getRequest())
                .setResultJsonType(FeedImageResponse.class)
                .setHasAuthorization(true)
                .setUrl("api/FeedData/GetImage")
                .continueWith(new AsyncContinuationWithRetVal<FeedImageResponse, FeedImageResponse>() {
                    @Override
                    public FeedImageResponse continueWith(Object context, FeedImageResponse feedImageResponse) {
                        // Stores the returned BasicUserDTO in ImageFactory under this entry's user
                        // id, then passes the response on unchanged through the base continuation.
                        ImageFactory.getInstance().setUserDTO(getUserViewModel().getUserId(), feedImageResponse.BasicUserDTO);
                        return super.continueWith(context, feedImageResponse);
                    }
                })
                .addCallback(new AsyncCallback<FeedImageResponse>() {
                    @Override
                    public void onBeforeRun(Object context) {
                        // If the image task still needs initializing, the is-liked-by-me task is
                        // marked initialized first, because this response already carries
                        // IsLikedByMe (set in onSuccess). The image task is then started next to
                        // this request.
                        if(!getImageViewModel().getInitImageTask().getTaskState().NoInitializationRequired()) {
                            getImageViewModel().getInitIsLikedByMeTask().getTaskState().setIsInitialized(true);
                            getImageViewModel().getInitImageTask().execute();
                        }

                        super.onBeforeRun(context);
                    }

                    @Override
                    public void onSuccess(Object context, FeedImageResponse response) {
                        // A null response changes nothing, and the entry stays in the feed.
                        if(response != null) {
                            // An image is applied only when it is present and not private. For
                            // example, a response whose ImageSlimDTO has IsPrivate true goes to
                            // the else branch, and the entry is removed by its request.
                            if(response.ImageSlimDTO != null && !response.ImageSlimDTO.IsPrivate) {
                                ImageDetailsDTO img = response.ImageSlimDTO;
                                getImageViewModel().setIsPrivate(img.IsPrivate);
                                getImageViewModel().setAmountOfLikes(img.AmountOfLikes);
                                getImageViewModel().setApprovalState(img.ApprovalState);
                                getImageViewModel().setIsLikedByMe(response.IsLikedByMe);
                                getUserViewModel().InitFilterUserDTO(response.BasicUserDTO);
                                getUserViewModel().setIsFollowing(response.IsFollowedByMe);
                                // The date is set on this feed entry itself, not on the image view
                                // model.
                                ImageFeedViewModel.this.setDateTime(img.DateTime);
                            } else {
                                MainViewModel.getInstance().getAllFeedViewModel().remove(ImageFeedViewModel.this.getRequest());
                            }
                        }
                    }

                    @Override
                    public void onError(Object context, Exception e) {
                        // Only a ResponseException removes the entry. Any other exception leaves
                        // it in the feed as it was.
                        if(e instanceof ResponseException) {
                            MainViewModel.getInstance().getAllFeedViewModel().remove(ImageFeedViewModel.this.getRequest());
                        }
                    }
                });
    }
}
