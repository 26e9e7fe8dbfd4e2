/*
 * Holds user preferences: a settings child, a user rating saved to shared preferences, a video
 * mark read and written straight through shared preferences, and whether Matchup Extra is
 * available. Availability comes from billing-service presence, the subscription flag and an
 * experiment flag. It is computed lazily, recomputed when the subscription changes, and forces the
 * nearby filter to Offline once the inputs are known and Extra is unavailable.
 */
package net.wellevo.matchup.viewmodels;

import com.anjlab.android.iab.v3.BillingProcessor;

import net.wellevo.matchup.models.UserOnlineState;
import net.wellevo.matchup.services.ServiceProvider;
import net.wellevo.matchup.services.SharedPreferencesService;
import net.wellevo.matchup.settings.viewmodels.SettingsViewModel;

public class PreferencesViewModel extends ViewModelBase {

    private SettingsViewModel settingsViewModel;

    private int userRating;

    /**
     * Boxed and starting as true. A null value counts as available below, because
     * !FALSE.equals(null) is true.
     */
    private Boolean hasPurchasedSubscription = true;

    public SettingsViewModel getSettingsViewModel() { return settingsViewModel; }

    public void setSettingsViewModel(SettingsViewModel value) {
        SettingsViewModel oldValue = settingsViewModel;
        settingsViewModel = value;
        firePropertyChange("settingsViewModel", oldValue, settingsViewModel);
    }

    public int getUserRating() { return userRating; }

    /**
     * Writes to shared preferences only when the caller asks and firePropertyChange reports an
     * actual change.
     */
    public void setUserRating(int value, boolean firePropChanged) {
        Integer oldValue = userRating;
        userRating = value;
        boolean propChanged = firePropertyChange("userRating", oldValue, userRating);
        if (firePropChanged && propChanged)
            ServiceProvider.getInstance().getSharedPreferencesService().setUserRating(value);
    }

    private Boolean isMatchupExtraAvailable = null;

    /**
     * Matchup Extra is available with purchase of the subscription.
     * The value is computed lazily on first access.
     */
    public boolean getIsMatchupExtraAvailable() {
        // Computed once here and then cached until setIsMatchupExtraAvailable or
        // updateIsMatchupExtraAvailable replaces it.
        if (isMatchupExtraAvailable == null) {
            boolean available = isMatchupExtraAvailable();
            isMatchupExtraAvailable = available;
        }
        return Boolean.TRUE.equals(isMatchupExtraAvailable);
    }

    public void setIsMatchupExtraAvailable(boolean matchingExtraEnabled) {
        Boolean oldValue = isMatchupExtraAvailable;
        isMatchupExtraAvailable = matchingExtraEnabled;
        firePropertyChange("isMatchupExtraAvailable", oldValue, matchingExtraEnabled);
    }

    public void setHasPurchasedSubscription(boolean hasPurchasedSubscriptionVersion) {
        hasPurchasedSubscription = hasPurchasedSubscriptionVersion;
        if (hasPurchasedSubscriptionVersion) {
            // Reaches the settings through the MainViewModel singleton rather than this object's
            // own field, so it acts on whichever PreferencesViewModel the singleton holds.
            MainViewModel.getInstance().getPreferencesViewModel().getSettingsViewModel().removeGetMatchupExtraSection();
        }
        else {
            MainViewModel.getInstance().getPreferencesViewModel().getSettingsViewModel().addGetMatchupExtraSection();
        }
        updateIsMatchupExtraAvailable();
    }

    public void updateIsMatchupExtraAvailable() {
        // Availability is set before the initialized flag because the check below reads both
        // fields.
        setIsMatchupExtraAvailable(isMatchupExtraAvailable());
        updateIsMatchupExtraAvailabilityInitialized();

        if(isMatchupExtraAvailabilityInitialized && !isMatchupExtraAvailable) {
            // Runs on each update where the inputs are known and Extra is unavailable, overwriting
            // any stored nearby filter with the Offline value.
            ServiceProvider.getInstance().getSharedPreferencesService().setNearbyFilter(UserOnlineState.Offline.toString());
        }
    }

    private boolean isMatchupExtraAvailable() {
        // Example: billing available, subscription false and experiment TRUE gives false. With the
        // same inputs but the experiment flag null or false, it gives true.
        return !BillingProcessor.isIabServiceAvailable(ContextProvider.getApplicationContext()) ||
                !Boolean.FALSE.equals(hasPurchasedSubscription) || !Boolean.TRUE.equals(ServiceProvider.getInstance().getExperimentsService().isInAppPurchaseActive());
    }

    public void updateIsMatchupExtraAvailabilityInitialized() {
        // True only when both the subscription flag and the experiment flag are non-null.
        setIsMatchupExtraAvailabilityInitialized(hasPurchasedSubscription != null && ServiceProvider.getInstance().getExperimentsService().isInAppPurchaseActive() != null);
    }

    private boolean isMatchupExtraAvailabilityInitialized;

    public boolean getIsMatchupExtraAvailabilityInitialized() {
        return isMatchupExtraAvailabilityInitialized;
    }

    public void setIsMatchupExtraAvailabilityInitialized(boolean value) {
        Boolean oldValue = isMatchupExtraAvailabilityInitialized;
        isMatchupExtraAvailabilityInitialized = value;
        firePropertyChange("isMatchupExtraAvailabilityInitialized", oldValue, value);
    }

    public boolean getHasVideoMark() {
        return ServiceProvider.getInstance().getSharedPreferencesService().getHasVideoMark();
    }

    public void setHasVideoMark(boolean value) {
        SharedPreferencesService sp = ServiceProvider.getInstance().getSharedPreferencesService();
        // The previous stored value is read before the write, so the event carries it. The write
        // happens whether or not an event fires.
        firePropertyChange("hasVideoMark", sp.getHasVideoMark(), value);
        sp.setHasVideoMark(value);
    }

    //region C'tor/d'tor
    public PreferencesViewModel() {

        settingsViewModel = new SettingsViewModel();
        // Left null so the first getIsMatchupExtraAvailable call computes the value.
        isMatchupExtraAvailable = null;
    }
    //endregion C'tor/d'tor
}
