/*
 * Detects app version changes at startup by comparing the installed version code with the one
 * stored under "appVersion" in a per-user preferences file, and runs upgrade steps when they
 * differ. On a first run with no stored value it saves the current code, and for version 98
 * installed more than an hour earlier it runs the upgrade steps as if coming from version 1. The
 * upgrade steps store an empty registration id and, for a previous version below 98, may force the
 * image approval dialog and switch off notification support flags.
 */
package net.wellevo.matchup.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.Date;

import net.wellevo.matchup.activities.ActivityBase;
import net.wellevo.matchup.dialogscheduler.AppImageApprovalScheduler;
import net.wellevo.matchup.dialogscheduler.common.Utils;
import net.wellevo.matchup.viewmodels.ContextProvider;

public class VersionUpgradeHandler
{
    public static final String PROPERTY_APP_VERSION = "appVersion";

    public static void Initialize()
    {
        SharedPreferences prefs = getGCMPreferences();
        int currentVersion = getAppVersion();

        if (prefs.contains(PROPERTY_APP_VERSION))
        {
            // The default passed here is never used, since contains was checked just before.
            int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, currentVersion);

            if (registeredVersion != currentVersion)
            {
                Log.i(VersionUpgradeHandler.class.getSimpleName(), "App version changed.");

                // Reset regId as version changed
                HandleAppVersionChanged(registeredVersion, currentVersion);

                //Store last app version
                saveCurrentAppVersion(prefs, currentVersion);
            }
        }
        else
        {
            //Store last app version
            saveCurrentAppVersion(prefs, currentVersion);

            if (currentVersion == 98)
            {
                Date installDate = Utils.installTimeFromPackageManager(
                        ContextProvider.getApplicationContext().getPackageManager(),
                        ContextProvider.getApplicationContext().getPackageName());

                Date now = new Date();

                // Installed more than an hour ago
                if ((now.getTime() - installDate.getTime()) > 3600000L)
                {
                    // Passing 1 makes HandleAppVersionChanged take the below-98 branch, so the
                    // old-version steps run for this install.
                    HandleAppVersionChanged(1, currentVersion);
                }
            }
        }
    }

    /**
     * commit writes synchronously, so the version is persisted before Initialize returns.
     */
    private static void saveCurrentAppVersion(SharedPreferences prefs, int currentVersion)
    {
        Log.i(VersionUpgradeHandler.class.getName(), "Saving regId on app version " + currentVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(PROPERTY_APP_VERSION, currentVersion);
        editor.commit();
    }

    /**
     * Runs for every detected change; only the previous version code decides whether the extra
     * steps below run.
     */
    private static void HandleAppVersionChanged(int registeredVersion, int currentVersion)
    {
        PushNotificationsService.storeRegistrationId("");

        if (registeredVersion < 98)
        {
            ActivityBase activityContext = ContextProvider.getActivityContext();
            Date installDate = Utils.installTimeFromPackageManager(
                    activityContext.getPackageManager(),
                    activityContext.getPackageName());

            Date now = new Date();

            // The approval dialog is forced only when the app has been installed longer than
            // AppImageApprovalScheduler.installedSince.
            if ((now.getTime() - installDate.getTime()) > AppImageApprovalScheduler.installedSince)
            {
                AppImageApprovalScheduler.with(activityContext).forceShow();
            }

            ServiceProvider.getInstance().getSharedPreferencesService().setIsLikesNotificationSupported(false);
            ServiceProvider.getInstance().getSharedPreferencesService().setIsFollowersNotificationSupported(false);
            ServiceProvider.getInstance().getSharedPreferencesService().setIsFollowersNotificationSupported(false);
        }
    }


    //region Get and Store
    private static int getAppVersion()
    {
        // Needs a current activity from ContextProvider; a missing package becomes a
        // RuntimeException rather than a default value.
        try
        {
            PackageInfo packageInfo = ContextProvider.getActivityContext().getPackageManager()
                    .getPackageInfo(ContextProvider.getActivityContext().getPackageName(), 0);
            return packageInfo.versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * The file name joins "Account_" with the user id, so each user keeps a separate stored
     * version.
     */
    private static SharedPreferences getGCMPreferences()
    {
        return ContextProvider.getActivityContext().getSharedPreferences(
                "Account_" + ServiceProvider.getInstance().getUserId(), Context.MODE_PRIVATE);
    }
    //endregion
}
