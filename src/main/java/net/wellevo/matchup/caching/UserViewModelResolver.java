/*
 * Maps user ids to shared UserViewModel objects. The signed-in user reported by ServiceProvider
 * gets a single AccountViewModel held in a field rather than the cache. When that id is
 * "NON_REGISTERED", it gets a fresh NonRegisteredUserAccountViewModel instead. Other users are
 * kept in a 300-entry LRU cache.
 */
package net.wellevo.matchup.caching;

import android.util.LruCache;

import net.wellevo.matchup.services.ServiceProvider;
import net.wellevo.matchup.viewmodels.AccountViewModel;
import net.wellevo.matchup.viewmodels.NonRegisteredUserAccountViewModel;
import net.wellevo.matchup.viewmodels.UserViewModel;

public class UserViewModelResolver
{
    private static final int CACHE_SIZE = 300;

    public static UserViewModelResolver getInstance() { return InstanceHolder.instance; }

    public static void resetInstance() { InstanceHolder.instance = new UserViewModelResolver(); }

    private static class InstanceHolder
    {
        public static UserViewModelResolver instance = new UserViewModelResolver();
    }

    LruCache<String, UserViewModel> memCache;
    /**
     * Created lazily on the first lookup of the signed-in user and kept for the life of this
     * resolver. resetInstance drops it with the old instance.
     */
    public AccountViewModel _accountViewModel;

    public UserViewModelResolver()
    {
        memCache = new LruCache<String, UserViewModel>(CACHE_SIZE);
    }

    public void evictAll() { memCache.evictAll(); }

    public UserViewModel getUserViewModel(String userId)
    {
        UserViewModel userViewModel = null;

        if (userId == null)
        {
            // A null id gets a new, uncached model on every call.
            userViewModel = new UserViewModel(userId);
        }
        else if (userId.equals(ServiceProvider.getInstance().getUserId()))
        {
            if (ServiceProvider.getInstance().getUserId().equals("NON_REGISTERED"))
            {
                // A new object is made on each call, so a non-registered user has no shared
                // view-model state.
                userViewModel =  new NonRegisteredUserAccountViewModel();
            }
            else
            {
                if (_accountViewModel == null)
                    _accountViewModel = new AccountViewModel(ServiceProvider.getInstance().getUserId());

                userViewModel = _accountViewModel;
            }
        }
        else
        {
            // A miss creates the model and caches it, so later lookups return the same object
            // until it is evicted.
            userViewModel = memCache.get(userId);

            if (userViewModel == null)
            {
                userViewModel = new UserViewModel(userId);
                setUserViewModel(userViewModel);
            }
        }

        return userViewModel;
    }

    public void setUserViewModel(UserViewModel viewModel)
    {
        // Models with a null user id are not cached.
        if (viewModel != null && viewModel.getUserId() != null)
            memCache.put(viewModel.getUserId(), viewModel);
    }
}
