/*
 * Wraps two PackageManager look-ups: an install time that falls back to the current time, and a
 * check that the Play Store package is present.
 */
package net.wellevo.matchup.dialogscheduler.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.Date;

/**
 * Package manager look-ups used to decide when prompts show and whether Play services exist.
 */
public class Utils {
    private static final String GOOGLE_PLAY_PACKAGE = "com.android.vending";

    /**
     * When the package was first installed; now when that is unknown, so an unknown install
     * never counts as an old one.
     */
    public static Date installTimeFromPackageManager(PackageManager packageManager, String packageName) {
        try {
            PackageInfo info = packageManager.getPackageInfo(packageName, 0);
            // A zero firstInstallTime is treated like a missing package and also yields now.
            if (info.firstInstallTime > 0)
                return new Date(info.firstInstallTime);
        } catch (PackageManager.NameNotFoundException e) {
            // unknown package: falls through to now
        }
        return new Date();
    }

    public static boolean isGooglePlayInstalled(Context context) {
        try {
            // Only presence matters: the returned info is ignored, and a missing package gives
            // false rather than an exception.
            context.getPackageManager().getPackageInfo(GOOGLE_PLAY_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
