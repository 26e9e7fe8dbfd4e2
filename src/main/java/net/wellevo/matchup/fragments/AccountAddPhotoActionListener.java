/*
 * Uploads a chosen image as a non-main photo through the image command handler, then refreshes the
 * account's image list once the upload succeeds so the new photo shows up.
 */
package net.wellevo.matchup.fragments;

import net.wellevo.matchup.commands.ImageCommandHandler;
import net.wellevo.matchup.common.Action;
import net.wellevo.matchup.http.apache.AsyncCallback;
import net.wellevo.matchup.models.UserImageDTO;
import net.wellevo.matchup.viewmodels.MainViewModel;

public class AccountAddPhotoActionListener implements Action<UserImageDTO> {

    @Override
    public void perform(UserImageDTO imageDTO) {
        // A null image, such as when no image was chosen, is ignored and nothing is uploaded.
        if (imageDTO != null) {
            imageDTO.IsMainImage = false;
            // The null third argument means no continuation step runs; only the callback below
            // reacts to the result.
            ImageCommandHandler.AddImage(imageDTO, this, null,
                    new AsyncCallback<String>() {

                        @Override
                        public void onSuccess(Object context, String obj) {
                            // Runs only from onSuccess, so a failed upload leaves the image list
                            // unchanged.
                            MainViewModel.getInstance().getAccountViewModel().getImagesViewModel().Refresh();
                        }
                    });
        }
    }
}
