/*
 * Opens the image-likes dialog for an image when its cached view model says likes are displayed.
 * The view-model overload only unpacks the user and image ids, and a null model does nothing. The
 * string overload then looks the image up through ImageViewModelResolver, so the flag it checks
 * comes from the resolver's result for those ids.
 */
package net.wellevo.matchup.dialogs;

import net.wellevo.matchup.caching.ImageViewModelResolver;
import net.wellevo.matchup.fragments.ImageLikesDialogFragment;
import net.wellevo.matchup.viewmodels.ContextProvider;
import net.wellevo.matchup.viewmodels.ImageViewModel;

public class DialogHelper {
    public static void ShowImageLikesDialogIfRequired(ImageViewModel imageViewModel)
    {
        if (imageViewModel != null)
            ShowImageLikesDialogIfRequired(imageViewModel.getUserId(), imageViewModel.getImageId());
    }

    public static void ShowImageLikesDialogIfRequired(String userId, String imageId) {
        // Either id being null skips the lookup, and a model the resolver doesn't find also shows
        // nothing.
        if (userId != null && imageId != null) {
            ImageViewModel imageVM = ImageViewModelResolver.getInstance().getImageViewModel(userId, imageId);
            if (imageVM != null && imageVM.getIsImageLikesDisplayed()) {
                ImageLikesDialogFragment fragment = new ImageLikesDialogFragment()
                        .SetImageViewModel(userId, imageId);
                // The image id doubles as the fragment tag in the activity's support fragment
                // manager.
                fragment.show(ContextProvider.getActivityContext().getSupportFragmentManager(), imageId);
            }
        }
    }
}
