/*
 * Process-wide registry that lazily creates each application service, calls its Init and keeps it
 * in one list so Finalize can stop them all. The current user id lives in a SharedPreferences file
 * named after this class. Changing the id finalizes every listed service and swaps in a fresh
 * registry, so later getters build new services for the new user. Initialize creates all twelve
 * services in a fixed order.
 */
package net.wellevo.matchup.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.wellevo.matchup.viewmodels.ContextProvider;

public class ServiceProvider {

    private String mDeviceId;

    /**
     * The list is wrapped with Collections.synchronizedList; iterating it still needs a lock on
     * the list, which Finalize takes.
     */
    protected ServiceProvider() {
        _services = Collections.synchronizedList(new ArrayList<IServiceBase>());
    }

    /**
     * Holder class: the first instance is built when getInstance is first called, and
     * resetInstance replaces it in place.
     */
    private static class InstanceHolder {
        public static ServiceProvider instance = new ServiceProvider();
    }

    public static ServiceProvider getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Clears the stored user id after replacing the instance, so getUserId then returns
     * NON_REGISTERED until a new id is written.
     */
    public static void resetInstance() {
        InstanceHolder.instance = new ServiceProvider();
        InstanceHolder.instance.clearUserId();
    }

    protected UserLocationService _userLocationService;
    protected PushNotificationsService _pushNotificationsService;
    protected PubSubService _pubSubService;

    protected BackStackService _backStackService;
    protected UserMessagesDatabaseService _userMessagesDatabaseService;
    private UserMessagesBackgroundService _userMessagesBackgroundService;
    private BlockService _blockService;
    private UserMessagesInitializationService _userMessagesInitializationService;
    private ExperimentsService _experimentsService;
    private BillingService _billingService;
    private AdministrationService _administrationService;
    protected List<IServiceBase> _services;
    private SharedPreferencesService _sharedPreferencesService;

    /**
     * Each lazy getter creates its service, runs Init, then adds it to _services, and only
     * services added this way are reached by Finalize. For this one, Init reads the user id to
     * choose its preferences file.
     */
    public PushNotificationsService getPushNotificationsService() {

        if (_pushNotificationsService == null) {
            _pushNotificationsService = new PushNotificationsService();
            _pushNotificationsService.Init();

            _services.add(_pushNotificationsService);
        }

        return _pushNotificationsService;
    }

    /**
     * Falls back to NON_REGISTERED when there is no application context, no stored id or any
     * exception while reading.
     */
    public String getUserId() {

        String result;

        try {
            if (ContextProvider.getApplicationContext() == null)
                result = "NON_REGISTERED";
            else
                result = ContextProvider.getApplicationContext()
                        .getSharedPreferences(ServiceProvider.class.getName(), Context.MODE_PRIVATE)
                        .getString("userId", "NON_REGISTERED");
        } catch (Exception ex) {
            ex.printStackTrace();

            result = "NON_REGISTERED";
        }

        return result;
    }

    public void setUserId(String userId) {

        // Nothing happens for an unchanged id. For a new one, the current services are finalized
        // and the instance is replaced, which clears the old id. Only then is the new id written;
        // writing first would let the reset erase it.
        if (!getUserId().equals(userId)) {
            Finalize();

            resetInstance();

            // The write uses the activity context, so ContextProvider must hold one at this point.
            SharedPreferences prefs = ContextProvider.getActivityContext()
                    .getSharedPreferences(ServiceProvider.class.getName(), Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = prefs.edit();

            editor.putString("userId", userId);

            editor.commit();
        }
    }

    public void clearUserId() {

        SharedPreferences prefs = ContextProvider.getActivityContext()
                .getSharedPreferences(ServiceProvider.class.getName(), Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();

        editor.remove("userId");

        editor.commit();
    }

    public UserLocationService getUserLocationService() {

        if (_userLocationService == null) {
            _userLocationService = new UserLocationService();
            _userLocationService.Init();

            _services.add(_userLocationService);
        }

        return _userLocationService;
    }

    public AdministrationService getAdministrationService() {

        if (_administrationService == null) {
            _administrationService = new AdministrationService();
            _administrationService.Init();

            _services.add(_administrationService);
        }

        return _administrationService;
    }

    /**
     * Push notifications and shared preferences come first and the rest follow in the listed
     * order; each getter does nothing if its service already exists.
     */
    public void Initialize() {

        getPushNotificationsService();
        getSharedPreferencesService();
        getBackStackService();
        getPubSubService();
        getUserLocationService();
        getUserMessagesBackgroundService();
        getUserMessagesDatabaseService();
        getUserMessagesInitializationService();
        getBlockService();
        getExperimentsService();
        getBillingService();
        getAdministrationService();
    }

    public ExperimentsService getExperimentsService() {

        if (_experimentsService == null) {
            _experimentsService = new ExperimentsService();
            _experimentsService.Init();

            _services.add(_experimentsService);
        }

        return _experimentsService;
    }

    public BillingService getBillingService() {

        if (_billingService == null) {
            _billingService = new BillingService();
            _billingService.Init();

            _services.add(_billingService);
        }

        return _billingService;
    }

    public void Finalize() {

        List<IServiceBase> services = getServices();

        // Holding the list's lock keeps add calls out during iteration, and each service's
        // exception is logged so the rest still finalize.
        synchronized (services) {
            for (IServiceBase service : services) {
                try {
                    service.Finalize();
                } catch (Exception ex) {
                    Log.e("Activity.Finalize", ex.getMessage(), ex);
                }
            }
        }
    }

    public BlockService getBlockService() {

        if (_blockService == null) {
            _blockService = new BlockService();
            _blockService.Init();

            _services.add(_blockService);
        }

        return _blockService;
    }

    public UserMessagesInitializationService getUserMessagesInitializationService() {

        if (_userMessagesInitializationService == null) {
            _userMessagesInitializationService = new UserMessagesInitializationService();
            _userMessagesInitializationService.Init();

            _services.add(_userMessagesInitializationService);
        }

        return _userMessagesInitializationService;
    }

    public PubSubService getPubSubService() {

        if (_pubSubService == null) {
            _pubSubService = new PubSubService();
            _pubSubService.Init();

            _services.add(_pubSubService);
        }

        return _pubSubService;
    }

    public UserMessagesDatabaseService getUserMessagesDatabaseService() {

        if (_userMessagesDatabaseService == null) {
            // The database service receives the user id at creation, so it stays tied to that user
            // until setUserId replaces the whole registry.
            _userMessagesDatabaseService = new UserMessagesDatabaseService(getUserId());
            _userMessagesDatabaseService.Init();

            _services.add(_userMessagesDatabaseService);
        }

        return _userMessagesDatabaseService;
    }

    public UserMessagesBackgroundService getUserMessagesBackgroundService() {

        if (_userMessagesBackgroundService == null) {
            _userMessagesBackgroundService = new UserMessagesBackgroundService();
            _userMessagesBackgroundService.Init();

            _services.add(_userMessagesBackgroundService);
        }

        return _userMessagesBackgroundService;
    }

    public BackStackService getBackStackService() {

        if (_backStackService == null) {
            _backStackService = new BackStackService();
            _backStackService.Init();

            _services.add(_backStackService);
        }

        return _backStackService;
    }

    public String getDeviceId() {

        // ANDROID_ID is read once and cached for the life of this instance.
        if (mDeviceId == null) {

            mDeviceId = Settings.Secure.getString(
                    ContextProvider.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        return mDeviceId;
    }

    public List<IServiceBase> getServices() {
        return _services;
    }

    public SharedPreferencesService getSharedPreferencesService() {

        if (_sharedPreferencesService == null) {
            _sharedPreferencesService = new SharedPreferencesService();
            _sharedPreferencesService.Init();

            _services.add(_sharedPreferencesService);
        }

        return _sharedPreferencesService;
    }
}
