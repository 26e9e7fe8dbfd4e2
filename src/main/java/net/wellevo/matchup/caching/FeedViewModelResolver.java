/*
 * Turns feed items into shared view-model objects and keeps up to 300 of them in an in-memory LRU
 * cache keyed by the item id alone. Lookups go through getFeedViewModel. On a miss it builds an
 * image, gossip or image-approval view model from the type string and stores it through
 * setFeedViewModel, so later lookups with the same id return the same object. One process-wide
 * instance is reached through getInstance and can be swapped by resetInstance.
 */
package net.wellevo.matchup.caching;

import android.util.LruCache;

import net.wellevo.matchup.http.data.UserFeedItem;
import net.wellevo.matchup.http.data.UserFeedType;
import net.wellevo.matchup.viewmodels.FeedViewModel;
import net.wellevo.matchup.viewmodels.GossipItemFeedViewModel;
import net.wellevo.matchup.viewmodels.ImageApprovalFeedViewModel;
import net.wellevo.matchup.viewmodels.ImageFeedViewModel;

public class FeedViewModelResolver
{
    private static final int CACHE_SIZE = 300;

    public static FeedViewModelResolver getInstance() { return InstanceHolder.instance; }

    /**
     * Installs a new, empty resolver. Callers still holding the old instance keep using its cache.
     */
    public static void resetInstance() { InstanceHolder.instance = new FeedViewModelResolver(); }

    private static class InstanceHolder
    {
        public static FeedViewModelResolver instance = new FeedViewModelResolver();
    }

    LruCache<String, FeedViewModel> memCache;

    public FeedViewModelResolver()
    {
        memCache = new LruCache<String, FeedViewModel>(CACHE_SIZE);
    }

    public FeedViewModel getFeedViewModel(UserFeedItem id)
    {
        // A null item gives null. Otherwise the item's user id, id and type go to the string
        // overload.
        return id == null ? null : getFeedViewModel(id.UserId, id.Id, id.Type);
    }

    public FeedViewModel getCached(String userId, String imageId, String type)
    {
        // Only imageId is used as the key. userId just has to be non-null, and type is ignored.
        return (userId != null && imageId != null) ? memCache.get(imageId) : null;
    }

    public FeedViewModel getFeedViewModel(String userId, String imageId, String type)
    {
        FeedViewModel feedViewModel = null;

        if (userId != null && imageId != null)
        {
            // The key is the item id only, so a hit returns whatever was stored for that id,
            // whatever userId or type is passed.
            feedViewModel = memCache.get(imageId);

            if (feedViewModel == null)
            {
                // A type that matches none of the three names leaves the result null and caches
                // nothing. An unknown type on a miss therefore returns null, and the next call
                // tries again.
                if (UserFeedType.Image.toString().equals(type))
                {
                    feedViewModel = new ImageFeedViewModel(userId, imageId);
                    setFeedViewModel(feedViewModel);
                } else if (UserFeedType.Gossip.toString().equals(type))
                {
                    feedViewModel = new GossipItemFeedViewModel(userId, imageId);
                    setFeedViewModel(feedViewModel);
                } else if (UserFeedType.ImageApproval.toString().equals(type))
                {
                    feedViewModel = new ImageApprovalFeedViewModel(userId, imageId);
                    setFeedViewModel(feedViewModel);
                }
            }

        }

        return feedViewModel;
    }

    public void evictAll() { memCache.evictAll(); }

    public void setFeedViewModel(FeedViewModel viewModel)
    {
        // The view model's own feed id is the cache key.
        setFeedViewModel(viewModel.getFeedId(), viewModel);
    }

    public void setFeedViewModel(String imageId, FeedViewModel viewModel)
    {
        // A null id is skipped silently, so the model is not cached.
        if (imageId != null)
            memCache.put(imageId, viewModel);
    }

    public void remove(String userId, String imageId, String type)
    {
        // Removal depends on imageId alone. userId and type have no effect.
        memCache.remove(imageId);
    }
}
