/*
 * Shows a like notification: the liking user's row from the base class plus a thumbnail of the
 * liked image. The liked image's ImageViewModel is resolved from the account user's id and the
 * image reference held by the LikeViewModel. The view subscribes weakly to that model and starts
 * its thumbnail load in Init. Thumbnail events from it are renamed to "imageViewModel" so they do
 * not collide with the user's own "thumbnail" binding.
 */
package net.wellevo.matchup.common;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import java.beans.PropertyChangeEvent;

import net.wellevo.matchup.R;
import net.wellevo.matchup.caching.ImageViewModelResolver;
import net.wellevo.matchup.helpers.CachedImageHelper;
import net.wellevo.matchup.viewmodels.ImageViewModel;
import net.wellevo.matchup.viewmodels.LikeViewModel;
import net.wellevo.matchup.viewmodels.MainViewModel;

public class LikeView extends InteractionViewBase<LikeViewModel> {
    public LikeView(final Context context, final int layoutResourceId) {
        // true selects rounded corners for the user thumbnail in the base class.
        super(context, layoutResourceId, true);
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        // Both the user model and the image model emit "thumbnail". Only an event from an
        // ImageViewModel is redirected, so it refreshes the liked-image view rather than the user
        // avatar.
        if(event.getPropertyName().equals("thumbnail") && ImageViewModel.class.isAssignableFrom(event.getSource().getClass())) {
            UpdateProperty("imageViewModel", event.getNewValue());
        } else {
            super.propertyChange(event);
        }
    }

    @Override
    protected void UpdateAllProperties() {
        // The liked image is refreshed before the base row properties.
        UpdateProperty("imageViewModel");
        super.UpdateAllProperties();
    }

    @Override
    protected void Reset() {
        UpdateAllProperties();
    }

    @Override
    public boolean isInitialized() {
        final ImageViewModel imageViewModel = ImageViewModelResolver.getInstance().getImageViewModel(MainViewModel.getInstance().getAccountViewModel().getUserId(), getViewModel().getImageViewModel());
        // The liked image's thumbnail load and the base user load must both be finished. Unlike
        // Init and Cancel, this assumes the resolver returns a model.
        return imageViewModel.getInitThumbnailTask().getTaskState().getIsInitialized() && super.isInitialized();
    }

    @Override
    protected void Init() {
        final ImageViewModel imageViewModel = ImageViewModelResolver.getInstance().getImageViewModel(MainViewModel.getInstance().getAccountViewModel().getUserId(), getViewModel().getImageViewModel());
        // When the resolver finds no image model, only the base user subscription and load are set
        // up.
        if(imageViewModel != null) {
            imageViewModel.addPropertyChangeListener(new WeakPropertyChangeListener(this, imageViewModel));
            initTasks.add(imageViewModel.InitThumbnail());
        }
        super.Init();
    }

    @Override
    protected void Cancel() {
        final ImageViewModel imageViewModel = ImageViewModelResolver.getInstance().getImageViewModel(MainViewModel.getInstance().getAccountViewModel().getUserId(), getViewModel().getImageViewModel());
        if(imageViewModel != null) {
            imageViewModel.removePropertyChangeListener(this);
        }
        super.Cancel();
    }

    @Override
    public void Bind() {
        BindProperty(R.id.likeitem_likedImage, "imageViewModel", new BindingEventListener() {
            @Override
            public void UpdateView(View view, Object val) {
                final ImageView imageView = (ImageView) view;
                final ImageViewModel imageViewModel = ImageViewModelResolver.getInstance().getImageViewModel(MainViewModel.getInstance().getAccountViewModel().getUserId(), getViewModel().getImageViewModel());
                if (imageViewModel != null) {
                    // The thumbnail loading task joins initTasks; nothing is drawn when the image
                    // model cannot be resolved.
                    initTasks.add(CachedImageHelper.setThumbnailBitmap(imageView, imageViewModel, imageViewModel.getThumbnail(), false));
                }
            }
        });
        // The base bindings are added after this view's own binding.
        super.Bind();
    }
}
