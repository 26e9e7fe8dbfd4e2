/*
 * Handles a received profile image: if the main activity is showing and its current dialog is not
 * already the edit-profile dialog, it opens that dialog after 500 ms on the UI thread. When the
 * DTO is not null, its privacy flag, thumbnail and image are stored right away in one image view
 * model under a fixed id, which the edit-profile view model then uses as its main image id. The
 * view model is therefore updated before the delayed dialog appears.
 */
package net.wellevo.matchup.activities.helpers;

import net.wellevo.matchup.activities.MainActivity;
import net.wellevo.matchup.caching.ImageViewModelResolver;
import net.wellevo.matchup.common.Action;
import net.wellevo.matchup.fragments.EditProfileFragment;
import net.wellevo.matchup.helpers.ImageHelper;
import net.wellevo.matchup.models.UserImageDTO;
import net.wellevo.matchup.viewmodels.ContextProvider;
import net.wellevo.matchup.viewmodels.ImageViewModel;
import net.wellevo.matchup.viewmodels.MainViewModel;

public class EditProfileActionListener implements Action<UserImageDTO> {
    @Override
    public void perform(UserImageDTO userImageDTO) {
        if(ContextProvider.getActivityContext() instanceof MainActivity &&
                !(ContextProvider.getActivityContext().getCurrentDialog() instanceof EditProfileFragment)) {

            ContextProvider.getActivityContext().runOnUiDelayed(new Runnable() {
                public void run() {
                    new EditProfileFragment().show(ContextProvider.getActivityContext().getSupportFragmentManager(), EditProfileFragment.class.getCanonicalName());
                }
            }, 500);
        }

        if(userImageDTO != null) {
            // The class name string serves as both user id and image id, so every call writes to
            // the same resolver entry.
            String id = EditProfileHelper.class.toString();
            ImageViewModel imageViewModel = ImageViewModelResolver.getInstance().getImageViewModel(id, id);

            imageViewModel.setIsPrivate(userImageDTO.IsPrivate);
            // The thumbnail and the full image both arrive Base64-encoded and are decoded before
            // being stored.
            imageViewModel.setThumbnail(ImageHelper.FromBase64(userImageDTO.Thumbnail), true);
            imageViewModel.setImage(ImageHelper.FromBase64(userImageDTO.Image), true);

            // The updated model is written back to the resolver before the edit-profile view model
            // is pointed at its id.
            ImageViewModelResolver.getInstance().setImageViewModel(imageViewModel);

            MainViewModel.getInstance().getEditProfileViewModel().setMainImageId(id);
        }
    }
}
