/*
 * Uploads an image picked in a chat and shares it privately with one other user. When the upload
 * yields the new image id, it grants that user permission on the image. On success it sends the
 * image as a private image. When that completes, it either opens the chat with that user or, if
 * that user is already active, refreshes the private images chooser.
 */
package net.wellevo.matchup.fragments;

import net.wellevo.matchup.caching.UserViewModelResolver;
import net.wellevo.matchup.commands.ImageCommandHandler;
import net.wellevo.matchup.common.Action;
import net.wellevo.matchup.data.UserImagesPermissionsRequest;
import net.wellevo.matchup.http.apache.AsyncCallback;
import net.wellevo.matchup.http.apache.AsyncContinuation;
import net.wellevo.matchup.models.UserImageDTO;
import net.wellevo.matchup.viewmodels.ChoosePrivateImagesViewModel;
import net.wellevo.matchup.viewmodels.MainViewModel;
import net.wellevo.matchup.viewmodels.UserViewModel;

public class ChatAttachmentsActionListener  implements Action<UserImageDTO> {
    /**
     * Holds the other user's id string, which is used as ToUserId in both requests and passed to
     * the view model resolver.
     */
    private String _userViewModel;

    public ChatAttachmentsActionListener(String userViewModel) {
        _userViewModel = userViewModel;
    }

    @Override
    public void perform(UserImageDTO imageDTO) {
        if (imageDTO != null) {
            imageDTO.IsMainImage = false;
            // The third argument is the continuation that runs with the new image id; the final
            // callback is null.
            ImageCommandHandler.AddImage(imageDTO, this,
                    new AsyncContinuation<String>() {

                        @Override
                        public String continueWith(Object context, final String imageId) {
                            UserImagesPermissionsRequest request = new UserImagesPermissionsRequest();
                            request.ToUserId = _userViewModel;
                            // A one-element array, so the permission covers only the image just
                            // uploaded.
                            request.ImageIds = new String[]{imageId};

                            ImageCommandHandler.AddPermission(request, null, new AsyncCallback<Void>() {
                                @Override
                                public void onSuccess(Object context, Void obj) {
                                    // A new request with the same user and image is built for the
                                    // send step.
                                    UserImagesPermissionsRequest request = new UserImagesPermissionsRequest();
                                    request.ToUserId = _userViewModel;
                                    request.ImageIds = new String[1];
                                    request.ImageIds[0] = imageId;
                                    ImageCommandHandler.sendPrivateImages(request, new Action() {
                                        @Override
                                        public void perform(Object o) {
                                            UserViewModel userViewModel = UserViewModelResolver.getInstance().getUserViewModel(_userViewModel);
                                            // Identity comparison: if a different view model is
                                            // active, the user's chat is selected inside the
                                            // user's view model and that user then becomes the
                                            // main active view.
                                            if (MainViewModel.getInstance().getActiveViewModel() != userViewModel ) {
                                                userViewModel.setActiveViewModel(userViewModel.getChatViewModel(),false);
                                                MainViewModel.getInstance().setActiveViewModel(userViewModel);
                                            } else {
                                                ChoosePrivateImagesViewModel privateImagesChooserViewModel = userViewModel.getChatViewModel().getPrivateImagesChooserViewModel();
                                                // When the user's chat has no private images
                                                // chooser, nothing is refreshed.
                                                if (privateImagesChooserViewModel != null) {
                                                    privateImagesChooserViewModel.Refresh();
                                                }
                                            }
                                        }
                                    });
                                }
                            });
                            // Returns the image id unchanged after starting the permission
                            // request.
                            return imageId;
                        }
                    },
                    null);
        }
    }
}
