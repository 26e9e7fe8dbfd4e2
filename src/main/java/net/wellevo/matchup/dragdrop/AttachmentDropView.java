/*
 * On drop, finish turns on auto-show of attachments in the dragged user's chat and makes that chat
 * the user's active view model. It then hands the user to the thumbnail animation on the root
 * layout, makes the user active in MainViewModel, ends the drag and runs the base finish.
 */
package net.wellevo.matchup.dragdrop;

import android.content.Context;
import android.widget.AbsoluteLayout;

import net.wellevo.matchup.caching.UserViewModelResolver;
import net.wellevo.matchup.helpers.UserThumbnailAnimationHelper;
import net.wellevo.matchup.viewmodels.MainViewModel;
import net.wellevo.matchup.viewmodels.UserViewModel;

/**
 * Dropping the user here opens the chat with them with the attachments (photos to send) shown,
 * the way EditMessageOptionDropView opens it with the keyboard shown.
 */
public class AttachmentDropView extends DropView {

    public AttachmentDropView(Context context, AbsoluteLayout.LayoutParams defaultParams) {
        super(context, defaultParams);
    }

    @Override
    public void finish() {
        // The user id is read from the drag handler before FinishDragDrop runs below.
        final UserViewModel userViewModel = UserViewModelResolver.getInstance().getUserViewModel(DragDropViewHandler.getInstance().getUserId());

        // Set before the chat becomes active, so the chat shows the attachments when it opens
        // (or at once, if it is already open).
        userViewModel.getChatViewModel().setAutoShowAttachments(true);
        userViewModel.setActiveViewModel(userViewModel.getChatViewModel(), true);

        UserThumbnailAnimationHelper.SetUserViewModel(DragDropViewHandler.getInstance().getRootLayout(), userViewModel);

        MainViewModel.getInstance().setActiveViewModel(userViewModel);

        // Ends the drag before the base finish runs.
        DragDropHelper.FinishDragDrop();

        super.finish();
    }
}
