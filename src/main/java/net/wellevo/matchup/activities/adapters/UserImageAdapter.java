/*
 * Shows one user's images in a paged grid whose items are image ids. InitView runs once per newly
 * built view and sets up drag-and-drop. Every call, including on a recycled view, then binds the
 * image view model looked up by the results' user id and the image id at that position. All three
 * action-mode callbacks return false.
 */
package net.wellevo.matchup.activities.adapters;

import android.content.Context;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import net.wellevo.matchup.caching.ImageViewModelResolver;
import net.wellevo.matchup.caching.UserViewModelResolver;
import net.wellevo.matchup.common.Action;
import net.wellevo.matchup.common.Func;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.common.UserImageView;
import net.wellevo.matchup.common.pulltorefresh.PullToRefreshGridView;
import net.wellevo.matchup.controls.listview.PagingResultsAdapterWithSelection;
import net.wellevo.matchup.dragdrop.DragDropHelper;
import net.wellevo.matchup.viewmodels.ContextProvider;
import net.wellevo.matchup.viewmodels.ImageViewModel;
import net.wellevo.matchup.viewmodels.ImagesViewModelBase;
import net.wellevo.matchup.viewmodels.ResultsViewModelBase;
import net.wellevo.matchup.viewmodels.UserViewModel;
import net.wellevo.matchup.viewmodels.ViewModelBase;

public class UserImageAdapter extends PagingResultsAdapterWithSelection<String> {

    public UserImageAdapter(Context context, PullToRefreshGridView gridview, ResultsViewModelBase<String> resultsViewModel, boolean supportsSelection) {
        super(context, gridview, resultsViewModel, false, true, supportsSelection);
    }

    @Override
    public View getAmazingView(int position, View convertView, ViewGroup parent) {
        UserImageView view = null;
        if (convertView == null || !(convertView instanceof UserImageView)) {
            view = new UserImageView(_context, R.layout.image_item);
            InitView(view);
        } else {
            view = (UserImageView) convertView;
        }

        // The results view model is cast to ImagesViewModelBase to get the owning user id. For
        // example, the item at position 2 resolves to the view model for that user and the third
        // image id.
        view.setViewModel(ImageViewModelResolver.getInstance().getImageViewModel(((ImagesViewModelBase)_resultsViewModel).getUserId(), getItem(position)));
        return view;
    }

    /**
     * Suppliers and the action read the view's current model when they run, so a recycled view
     * serves its newest image.
     */
    protected void InitView(final UserImageView view) {

        // The same image view is both the drag source and the dragged image. The thumbnail image
        // view is looked up in the current activity when this view is created.
        DragDropHelper.Initialize(view.findViewById(R.id.imageView), view.<ImageView>findViewById(R.id.imageView),
                (ImageView) ContextProvider.getActivityContext().findViewById(R.id.userthumbnail_imageView), new Func<UserViewModel>() {
                    @Override
                    public UserViewModel get() {
                        ImageViewModel imageViewModel = (ImageViewModel)view.getViewModel();
                        // An unbound view yields null instead of a user lookup.
                        return imageViewModel == null ? null : UserViewModelResolver.getInstance().getUserViewModel(imageViewModel.getUserId());
                    }
                }, new Func<ViewModelBase>() {
                    @Override
                    public ViewModelBase get() {
                        return view.getViewModel();
                    }
                }, new Action<UserViewModel>() {
                    @Override
                    public void perform(UserViewModel userViewModel) {
                        // Switches the user to the single-image view model. It then fills that
                        // model with all of the user's image results and selects this view's image
                        // id.
                        userViewModel.setActiveViewModel(userViewModel.getSingleImageViewModel(), true);
                        userViewModel.getSingleImageViewModel().setImages(userViewModel.getImagesViewModel().getResults());
                        userViewModel.getSingleImageViewModel().setSelectedImage(((ImageViewModel)view.getViewModel()).getImageId());
                    }
                }, null
        , true);
    }

    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        // Returning false from onCreateActionMode aborts the action mode, so selection never opens
        // a contextual menu here.
        return false;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        // False reports that the menu was not changed.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
        // False reports the item as not handled.
        return false;
    }

}
