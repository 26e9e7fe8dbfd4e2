/*
 * Drop target that opens the dragged user's profile: finish makes that user's view model the main
 * active one, showing its images, and ends the drag. If that profile is already active when init
 * runs, canCoerce returns false for this target.
 */
package net.wellevo.matchup.dragdrop;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsoluteLayout;

import net.wellevo.matchup.caching.UserViewModelResolver;
import net.wellevo.matchup.helpers.UserThumbnailAnimationHelper;
import net.wellevo.matchup.viewmodels.MainViewModel;
import net.wellevo.matchup.viewmodels.UserViewModel;

public class ShowProfileDropView extends DropView {
    public ShowProfileDropView(Context context, AbsoluteLayout.LayoutParams defaultParams) {
        super(context, defaultParams);
    }

    public ShowProfileDropView(Context context) {
        super(context);
    }

    public ShowProfileDropView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShowProfileDropView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private boolean _isProfileShownAlready;

    @Override
    protected boolean canCoerce(){
        // False when the profile was already active at init time.
        return !_isProfileShownAlready;
    }

    @Override
    public void init(){
        // Compares by reference against the resolver's view model for the drag's user.
        _isProfileShownAlready = MainViewModel.getInstance().getActiveViewModel() ==
                UserViewModelResolver.getInstance().getUserViewModel(DragDropViewHandler.getInstance().getUserId());

        super.init();
    }

    @Override
    public void finish() {
        UserViewModel userViewModel = UserViewModelResolver.getInstance().getUserViewModel(DragDropViewHandler.getInstance().getUserId());
        // Switching is skipped when the user is already active; the drag is finished either way.
        if(MainViewModel.getInstance().getActiveViewModel() != userViewModel){
            userViewModel.setActiveViewModel(userViewModel.getImagesViewModel(), false);
            UserThumbnailAnimationHelper.SetUserViewModel(DragDropViewHandler.getInstance().getRootLayout(), userViewModel);
            MainViewModel.getInstance().setActiveViewModel(userViewModel);
        }
        DragDropHelper.FinishDragDrop();
        super.finish();
    }
}
