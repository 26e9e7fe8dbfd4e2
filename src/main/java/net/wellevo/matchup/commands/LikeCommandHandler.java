package net.wellevo.matchup.commands;

import net.wellevo.matchup.caching.ImageViewModelResolver;
import net.wellevo.matchup.viewmodels.ImageViewModel;
import net.wellevo.matchup.viewmodels.ViewModelBase;
import net.wellevo.matchup.viewmodels.chat.GossipItemViewModel;

/**
 * The like command handler.
 */
public class LikeCommandHandler {
    /// <summary>
    /// Likes the specified view model, or else the image resolved by the user Id.
    /// </summary>
    /// <param name="userId">The user Id.</param>
    public static void Like(String userId, ViewModelBase viewModelBase){
        if(viewModelBase instanceof ImageViewModel) {
            ImageLikeCommandHandler.Like((ImageViewModel) viewModelBase);
        }
        else if(viewModelBase instanceof GossipItemViewModel) {
            GossipLikeCommandHandler.Like((GossipItemViewModel) viewModelBase);
        }
        else{
            // Without a matching view model the user's own Id is passed as the image Id, so the
            // resolver's entry keyed that way is liked.
            ImageViewModel imageViewModel = ImageViewModelResolver.getInstance().getImageViewModel(userId, userId);
            ImageLikeCommandHandler.Like(imageViewModel);
        }
    }
}
