package net.wellevo.matchup.commands;

import net.wellevo.matchup.http.apache.AsyncCallback;
import net.wellevo.matchup.http.apache.HttpResultTask;
import net.wellevo.matchup.http.apache.Task;
import net.wellevo.matchup.http.data.UserImageIdentifier;
import net.wellevo.matchup.viewmodels.ImageViewModel;
import net.wellevo.matchup.viewmodels.MainViewModel;

/**
 * The like command handler class.
 */
public class ImageLikeCommandHandler {
    /// <summary>
    /// Likes the specified image view model.
    /// </summary>
    /// <param name="imageViewModel">The image view model.</param>
    public static void Like(ImageViewModel imageViewModel){
        // Liking an image already liked by me does nothing, which keeps the local like count from
        // being raised twice.
        if(!imageViewModel.getIsLikedByMe()){
            // if the image has not been liked by me - send a request to like

            // create the UserImageIdentifier for the currently shown image
            UserImageIdentifier userImageIdentifier = new UserImageIdentifier();
            userImageIdentifier.UserId = imageViewModel.getUserId();
            userImageIdentifier.ImageId = imageViewModel.getImageId();

            // first set the property locally
            imageViewModel.setIsLikedByMe(true);

            // if the likes view model is initialized - add me to it
            if(imageViewModel.getLikesViewModel().getIsInitialized() && !imageViewModel.getLikesViewModel().getResults().contains(MainViewModel.getInstance().getAccountViewModel().getUserId())) {
                imageViewModel.getLikesViewModel().add(MainViewModel.getInstance().getAccountViewModel().getUserId());
            }

            // increase the amount of like of this image locally
            if (imageViewModel.getAmountOfLikes() == null) {
                imageViewModel.setAmountOfLikes(1);
            } else {
                imageViewModel.setAmountOfLikes(imageViewModel.getAmountOfLikes() + 1);
            }

            // send a request
            new HttpResultTask<Void>()
                    .setContent(userImageIdentifier)
                    .setHasAuthorization(true)
                    .setUrl("api/Like/Add")
                    .setAffectsProgress(false)
                    .addCallback(new AsyncCallback<Void>() {
                        @Override
                        public void onSuccess(Object context, Void result) {
                        }
                    })
                    .execute();
        }
    }

    /// <summary>
    /// Unlikes the specified image view model.
    /// </summary>
    /// <param name="imageViewModel">The image view model.</param>
    public static void Unlike(ImageViewModel imageViewModel){
        // Unliking an image not liked by me does nothing, so the count cannot drop for an unliked
        // image.
        if(imageViewModel.getIsLikedByMe()){
            // if the image has been liked by me - send a request to un-like

            // create the UserImageIdentifier for the currently shown image
            final UserImageIdentifier userImageIdentifier = new UserImageIdentifier();
            userImageIdentifier.UserId = imageViewModel.getUserId();
            userImageIdentifier.ImageId = imageViewModel.getImageId();

            // first set the property locally
            imageViewModel.setIsLikedByMe(false);

            // if the likes view model is initialized - remove me from it
            if(imageViewModel.getLikesViewModel().getIsInitialized() && imageViewModel.getLikesViewModel().getResults().contains(MainViewModel.getInstance().getAccountViewModel().getUserId())) {
                imageViewModel.getLikesViewModel().remove(MainViewModel.getInstance().getAccountViewModel().getUserId());
            }

            // decrease the amount of like of this image locally
            if (imageViewModel.getAmountOfLikes() == null) {
                imageViewModel.setAmountOfLikes(0);
            } else {
                imageViewModel.setAmountOfLikes(imageViewModel.getAmountOfLikes() - 1);
            }

            // send a request
            new HttpResultTask<Void>()
                    .setContent(userImageIdentifier)
                    .setHasAuthorization(true)
                    .setUrl("api/Like/Remove")
                    .setAffectsProgress(false)
                    .addCallback(new AsyncCallback<Void>() {
                        @Override
                        public void onSuccess(Object context, Void result) {
                        }
                    })
                    .execute();
        }
    }

    /// <summary>
    /// Checks if I liked the the image view model.
    /// </summary>
    /// <param name="imageViewModel">The image view model.</param>
    public static Task Check(final ImageViewModel imageViewModel){
        // create the UserImageIdentifier for the currently shown image
        UserImageIdentifier userImageIdentifier = new UserImageIdentifier();
        userImageIdentifier.UserId = imageViewModel.getUserId();
        userImageIdentifier.ImageId = imageViewModel.getImageId();

        // send a request
        return new HttpResultTask<Boolean>()
                .setContext(imageViewModel)
                .setAffectsProgress(false)
                .setContent(userImageIdentifier)
                .setHasAuthorization(true)
                .setResultJsonType(Boolean.class)
                .setUrl("api/Like/Check")
                .addCallback(new AsyncCallback<Boolean>() {
                    @Override
                    public void onSuccess(Object context, Boolean result) {
                        imageViewModel.setIsLikedByMe(result);
                    }
                })
                .execute();
    }
}
