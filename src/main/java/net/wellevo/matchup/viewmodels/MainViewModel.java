/*
 * Holds one shared root view model that owns the app's child view models and exposes each as an
 * observable property through firePropertyChange. getInstance returns the instance held by a
 * lazily loaded holder class, and resetInstance swaps in a fresh one. The constructor runs
 * Initialize, which creates most of the children; login, block list, floating notifications and
 * approval children come from field initializers, and the edit-profile child is created on first
 * get. setActiveViewModel switches the current screen, runs the deactivate and activate hooks, and
 * keeps the back stack in step with user screens.
 */
package net.wellevo.matchup.viewmodels;

import net.wellevo.matchup.caching.UserViewModelResolver;
import net.wellevo.matchup.interfaces.IActiveViewModel;
import net.wellevo.matchup.services.BackStackListener;
import net.wellevo.matchup.services.ServiceProvider;
import net.wellevo.matchup.viewmodels.notifications.FloatingNotificationsViewModel;

public class MainViewModel extends ViewModelBase {

    /**
     * The JVM loads this nested class, and so builds the first instance, only when getInstance
     * first reads the field; class initialization runs once even if several threads race to that
     * first read.
     */
    private static class InstanceHolder
    {
        public static MainViewModel instance = new MainViewModel();
    }

    public static MainViewModel getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Resets the singleton instance and loses any data in it.
     */
    public static void resetInstance() {
        // Code that already holds the previous instance keeps it; only later getInstance calls see
        // the new one.
        InstanceHolder.instance = new MainViewModel();
    }

    private GuidanceViewModel guidanceViewModel;

    public GuidanceViewModel getGuidanceViewModel() { return guidanceViewModel; }

    public void setGuidanceViewModel(GuidanceViewModel value) {
        GuidanceViewModel oldValue = guidanceViewModel;
        guidanceViewModel = value;
        firePropertyChange("guidanceViewModel", oldValue, guidanceViewModel);
    }

    private PreferencesViewModel preferencesViewModel;
    public PreferencesViewModel getPreferencesViewModel() { return preferencesViewModel; }

    public void setPreferencesViewModel(PreferencesViewModel value) {
        PreferencesViewModel oldValue = preferencesViewModel;
        preferencesViewModel = value;
        firePropertyChange("preferencesViewModel", oldValue, preferencesViewModel);
    }

    private LoginViewModel _loginViewModel = new LoginViewModel();
    public LoginViewModel getLoginViewModel() { return _loginViewModel; }
    public void setLoginViewModel(LoginViewModel loginViewModel) {
        LoginViewModel oldValue = _loginViewModel;
        _loginViewModel = loginViewModel;
        firePropertyChange("loginViewModel", oldValue, loginViewModel);
    }

    private EditProfileViewModel _editProfileViewModel;
    public EditProfileViewModel getEditProfileViewModel() {
        // Created on the first call rather than in Initialize, so a later Initialize keeps the
        // same edit-profile instance.
        return _editProfileViewModel == null ? _editProfileViewModel = new EditProfileViewModel() : _editProfileViewModel;
    }
    /**
     * Takes no value and only re-announces the current field, with the base's OLD_VALUE as the old
     * value; it reads the field directly, so it announces null if the getter has never run.
     */
    public void setEditProfileViewModel() { firePropertyChange("editProfileViewModel", OLD_VALUE, _editProfileViewModel); }

    private AccountViewModel _accountViewModel;
    public AccountViewModel getAccountViewModel() {
        // The _accountViewModel field is not consulted here: for the placeholder id, each call
        // builds a new NonRegisteredUserAccountViewModel. For any other id the resolver's model is
        // cast to AccountViewModel. equals is called on the id, so it must be non-null.
        boolean isNonRegistered = ServiceProvider.getInstance().getUserId().equals(NonRegisteredUserAccountViewModel.NON_REGISTERED_USER_ID);
        return isNonRegistered ? new NonRegisteredUserAccountViewModel() :
                (AccountViewModel)UserViewModelResolver.getInstance().getUserViewModel(ServiceProvider.getInstance().getUserId());
    }
    public void setAccountViewModel(AccountViewModel accountViewModel) {
        AccountViewModel oldValue = _accountViewModel;
        _accountViewModel = accountViewModel;
        firePropertyChange("accountViewModel", oldValue, accountViewModel);
	}

    private AllFeedViewModel _allFeedViewModel;
    public AllFeedViewModel getAllFeedViewModel() { return _allFeedViewModel; }
    public void setAllFeedViewModel(AllFeedViewModel feedViewModel) {
        AllFeedViewModel oldValue = _allFeedViewModel;
        _allFeedViewModel = feedViewModel;
        firePropertyChange("allFeedViewModel", oldValue, feedViewModel);
    }

    private NearbyFilterViewModel _nearbyFilterViewModel;
    public NearbyFilterViewModel getnearbyFilterViewModel() { return _nearbyFilterViewModel; }
    public void setnearbyFilterViewModel(NearbyFilterViewModel _nearbyFilterViewModel) {
        NearbyFilterViewModel oldValue = this._nearbyFilterViewModel;
        this._nearbyFilterViewModel = _nearbyFilterViewModel;
        firePropertyChange("nearbyFilterViewModel", oldValue, _nearbyFilterViewModel);
    }

    private VideoViewModel videoViewModel;
    public VideoViewModel getVideoViewModel() { return videoViewModel; }

    /**
     * Public, so a direct write skips the change event, the hooks and the back-stack handling
     * below.
     */
    public ViewModelBase activeViewModel;

    public ViewModelBase getActiveViewModel() {
        return activeViewModel;
    }

    /**
     * The field is updated before the event fires. Hooks and back-stack work run only when
     * firePropertyChangeDelayed returns true.
     */
    public void setActiveViewModel(final ViewModelBase nextActiveViewModel) {
        final ViewModelBase prevActiveViewModel = activeViewModel;
        ViewModelBase oldValue = activeViewModel;
        activeViewModel = nextActiveViewModel;
        int delay = 0;
        if(firePropertyChangeDelayed("activeViewModel", oldValue, nextActiveViewModel, delay))
        {
            // OnDeactivated and OnActivated are ViewModelBase methods, but they are called only on
            // models that also implement IActiveViewModel.
            if(prevActiveViewModel instanceof IActiveViewModel)
                prevActiveViewModel.OnDeactivated();
            if(nextActiveViewModel instanceof IActiveViewModel)
                nextActiveViewModel.OnActivated();

            // With no previous model, as on the first activation or after Initialize, the back
            // stack is left untouched.
            if(prevActiveViewModel != null) {
                if(nextActiveViewModel instanceof UserViewModel) {
                    // Going back re-activates the previous model through this same method.
                    // Example: feed then user A pushes one listener; back sets the feed active,
                    // and because the feed is not a UserViewModel the stack is cleared. If the
                    // previous model is itself a user, a new listener is pushed instead.
                    ServiceProvider.getInstance().getBackStackService().push(new BackStackListener(UserViewModel.class.toString()) {
                        @Override
                        public void onDeactivate() {
                            MainViewModel.this.setActiveViewModel(prevActiveViewModel);
                            super.onDeactivate();
                        }
                    });
                }
                else {
                    // Moving to any non-user screen discards all pending back entries.
                    ServiceProvider.getInstance().getBackStackService().Clear();
                }
            }
        }
    }

    private BlockListViewModel blockListViewModel = new BlockListViewModel();
    public BlockListViewModel getBlockListViewModel() { return blockListViewModel; }
    public void setBlockListViewModel(BlockListViewModel blockListViewModel) {
        BlockListViewModel oldValue = this.blockListViewModel;
        this.blockListViewModel = blockListViewModel;
        firePropertyChange("blockListViewModel", oldValue, blockListViewModel);
    }

    private BookmarkViewModel bookmarkViewModel;
    public BookmarkViewModel getBookmarkViewModel() { return bookmarkViewModel;}
    public void setBookmarkViewModel(BookmarkViewModel bookmarkViewModel) {
        BookmarkViewModel oldValue = this.bookmarkViewModel;
        this.bookmarkViewModel = bookmarkViewModel;
        firePropertyChange("bookmarkViewModel", oldValue, bookmarkViewModel);
    }

    private FloatingNotificationsViewModel floatingNotificationsViewModel = new FloatingNotificationsViewModel();
    public FloatingNotificationsViewModel getFloatingNotificationsViewModel() { return floatingNotificationsViewModel; }
    public void setFloatingNotificationsViewModel(FloatingNotificationsViewModel floatingNotificationsViewModel) {
        FloatingNotificationsViewModel oldValue = this.floatingNotificationsViewModel;
        this.floatingNotificationsViewModel = floatingNotificationsViewModel;
        firePropertyChange("floatingNotificationsViewModel", oldValue, floatingNotificationsViewModel);
    }

    private boolean isBusy;
    public boolean getIsBusy() { return isBusy; }
    public void setIsBusy(boolean value) {
        Boolean oldValue = isBusy;
        isBusy = value;
        firePropertyChange("isBusy", oldValue, value);
    }

    private ApprovalMainViewModel approvalMainViewModel = new ApprovalMainViewModel();
    public ApprovalMainViewModel getApprovalMainViewModel() { return approvalMainViewModel; }

    protected MainViewModel()
    {
        // Initialize is public, so it can be run again later to rebuild the children without
        // replacing the singleton.
        Initialize();
    }

    public void Initialize()
    {
        // The fields are written directly, so no property change events fire here.
        _nearbyFilterViewModel = new NearbyFilterViewModel();
        _allFeedViewModel = new AllFeedViewModel();
        preferencesViewModel = new PreferencesViewModel();
        videoViewModel = new VideoViewModel();
        _accountViewModel = null;
        // Cleared so the next setActiveViewModel sees no previous model and leaves the back stack
        // alone.
        activeViewModel = null;
        bookmarkViewModel = new BookmarkViewModel();
    }
}
