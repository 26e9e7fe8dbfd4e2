/*
 * On its first Init, the service records which install-age milestones (1, 2, 3, 7 and 30 days) the
 * app has passed, and caches whether the device country is the US. Progress is stored as an index
 * in the "Default" shared preferences, so each scan resumes from the first milestone not yet
 * passed. Advancing that index makes the preferences view model update its extra-feature
 * availability. The country comes from the SIM, or from the network on non-CDMA phones, and is
 * empty if neither gives a two-letter code.
 */
package net.wellevo.matchup.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import java.util.Locale;

import net.wellevo.matchup.viewmodels.ContextProvider;
import net.wellevo.matchup.viewmodels.MainViewModel;

public class ExperimentsService extends ServiceBase {

    /**
     * Event ids double as positions in the milestone order; getAmountOfDays maps each one to its
     * day count.
     */
    public static final int RETENTION_EVENT_FIRST_DAY = 0;
    public static final int RETENTION_EVENT_SECOND_DAY = 1;
    public static final int RETENTION_EVENT_THIRD_DAY = 2;
    public static final int RETENTION_EVENT_SEVEN_DAYS = 3;
    public static final int RETENTION_EVENT_THIRTY_DAYS = 4;
    private static final int AMOUNT_OF_EVENTS = 5;
    private Boolean  mInAppPurchaseActive;
    /**
     * Guards Init so that milestone logging and the country lookup run once per service instance.
     */
    private boolean mInitialized;

    @Override
    public void Init() {
        if (!mInitialized){
            logRequiredEvents(ContextProvider.getApplicationContext());
            // getUserCountry returns lowercase codes, so equalsIgnoreCase is what lets "US" match;
            // an empty result gives false.
            mInAppPurchaseActive = getUserCountry(ContextProvider.getApplicationContext()).equalsIgnoreCase("US");
            mInitialized = true;
        }
    }

    @Override
    public void Finalize() {

    }

    public Boolean isInAppPurchaseActive(){
        return true;
    }

    public static String getUserCountry(Context context)
    {
        try
        {
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            final String simCountry = tm.getSimCountryIso();
            if (simCountry != null && simCountry.length() == 2)
            { // SIM country code is available
                return simCountry.toLowerCase(Locale.US);
            }
            else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA)
            { // network country is only used for non-CDMA phones
                String networkCountry = tm.getNetworkCountryIso();
                if (networkCountry != null && networkCountry.length() == 2)
                { // network country code is available
                    return networkCountry.toLowerCase(Locale.US);
                }
            }
        }
        catch (Exception e)
        {
        }
        // Also reached when the telephony lookup throws, or when a CDMA phone has no usable SIM
        // code.
        return "";
    }

    private void logRequiredEvents(Context context) {
        try {
            // firstInstallTime is in epoch milliseconds, the same unit as System.currentTimeMillis
            // used in the comparison.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            long firstInstallTime = packageInfo.firstInstallTime;
            logRetentionEvents(firstInstallTime);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void logRetentionEvents(long firstInstallTime) {
        boolean updated = false;
        // The stored index marks the first milestone not yet passed, so earlier milestones are not
        // checked again.
        int lastRetentionEventLogged = getLastRetentionEventLogged();
        int i = lastRetentionEventLogged;
        for ( ; i < AMOUNT_OF_EVENTS; i++) {
            int amountOfDays = getAmountOfDays(i);
            // amountOfDays is widened to long because MILLIS_IN_DAY is long, so 30 days does not
            // overflow int. Example: an app installed 4 days ago with index 0 stored passes days
            // 1, 2 and 3, then fails day 7, so i stops at 3.
            if (System.currentTimeMillis() - firstInstallTime > amountOfDays * MILLIS_IN_DAY) {
                updated = true;
            } else {
                // Day counts increase with the index, so the first milestone not yet reached ends
                // the scan.
                break;
            }
        }
        if (updated) {
            // i is one past the last milestone passed. Once all five pass it stores 5, and later
            // scans skip the loop entirely.
            setLastRetentionEventLogged(i);
            MainViewModel.getInstance().getPreferencesViewModel().updateIsMatchupExtraAvailable();
        }
    }

    private int getAmountOfDays(int event) {
        int amountOfDays;
        switch (event) {
            case RETENTION_EVENT_FIRST_DAY:
                amountOfDays = 1;
                break;
            case RETENTION_EVENT_SECOND_DAY:
                amountOfDays= 2;
                break;
            case RETENTION_EVENT_THIRD_DAY:
                amountOfDays= 3;
                break;
            case RETENTION_EVENT_SEVEN_DAYS:
                amountOfDays= 7;
                break;
            case RETENTION_EVENT_THIRTY_DAYS:
                amountOfDays= 30;
                break;
            default:
                // Returned for ids outside 0 to 4. A negative day count would count as passed,
                // since any elapsed time exceeds it.
                amountOfDays = -1;
        }
        return amountOfDays;
    }

    public static final long MILLIS_IN_DAY = 86400000;

    public synchronized int getLastRetentionEventLogged() {
        // Both this method and setLastRetentionEventLogged use the same file and key, and both are
        // synchronized on the service instance.
        final SharedPreferences prefs = ContextProvider.getApplicationContext().getSharedPreferences("Default", Context.MODE_PRIVATE);
        return prefs.getInt("LastRetentionEventLogged", 0);
    }

    public synchronized int setLastRetentionEventLogged(int index) {
        final SharedPreferences prefs = ContextProvider.getApplicationContext().getSharedPreferences("Default", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("LastRetentionEventLogged", index);
        // apply saves asynchronously, but the next read through the preferences already sees the
        // new value.
        editor.apply();
        return index;
    }
}
