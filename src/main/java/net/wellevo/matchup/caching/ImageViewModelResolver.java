/*
 * Gives out shared ImageViewModel objects and keeps up to 300 in an in-memory LRU cache keyed by
 * image id. A miss creates, flags and caches a new model, so repeated requests for one image id
 * return the same object. One process-wide instance is reached through getInstance.
 */
package net.wellevo.matchup.caching;

import android.util.LruCache;

import net.wellevo.matchup.http.data.UserImageIdentifier;
import net.wellevo.matchup.viewmodels.ImageViewModel;

public class ImageViewModelResolver
{
    private static final int CACHE_SIZE = 300;

    public static ImageViewModelResolver getInstance() { return InstanceHolder.instance; }

    public static void resetInstance() { InstanceHolder.instance = new ImageViewModelResolver(); }

    private static class InstanceHolder
    {
        public static ImageViewModelResolver instance = new ImageViewModelResolver();
    }

    LruCache<String, ImageViewModel> memCache;

    public ImageViewModelResolver()
    {
        memCache = new LruCache<String, ImageViewModel>(CACHE_SIZE);
    }

    public void evictAll() { memCache.evictAll(); }

    public ImageViewModel getImageViewModel(UserImageIdentifier id)
    {
        return id == null ? null : getImageViewModel(id.UserId, id.ImageId);
    }

    public ImageViewModel getImageViewModel(String userId, String imageId, boolean isPrivate)
    {
        ImageViewModel imageViewModel = null;

        if (userId != null && imageId != null)
        {
            // Only the image id is the key, and isPrivate is applied only on creation, so a cached
            // model keeps the flag it was created with.
            imageViewModel = memCache.get(imageId);

            if (imageViewModel == null)
            {
                imageViewModel = new ImageViewModel(userId, imageId);
                // Sets the id that setImageViewModel reads as the cache key.
                imageViewModel.setImageId(imageId);
                imageViewModel.setIsPrivate(isPrivate);
                setImageViewModel(imageViewModel);
            }
        }

        return imageViewModel;
    }

    public ImageViewModel getImageViewModel(String userId, String imageId)
    {
        // New models made through this overload are marked not private.
        return getImageViewModel(userId, imageId, false);
    }

    public void setImageViewModel(ImageViewModel viewModel)
    {
        // A model without an image id is not cached.
        if (viewModel != null && viewModel.getImageId() != null)
            memCache.put(viewModel.getImageId(), viewModel);
    }
}
