/*
 * A single instance is rebound to the latest activity by with. Foreground time accumulates in the
 * shared "Default" preferences: startMonitoring marks a start on the elapsed-realtime clock, and
 * endMonitoring adds the span to USAGE_TIME. getUsageTime also counts a span that is still
 * running. checkAndShow combines that total with the install time, the last-shown time and the
 * stored rating, then records the time and posts the dialog fragment to the UI thread.
 */
package net.wellevo.matchup.dialogscheduler;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemClock;

import java.util.Date;

import net.wellevo.matchup.activities.ActivityBase;
import net.wellevo.matchup.dialogscheduler.common.Utils;
import net.wellevo.matchup.fragments.RateUsDialogFragment;
import net.wellevo.matchup.services.ServiceProvider;

/**
 * Decides when the rate-us dialog shows: never once the user gave a rating (the UserRating kept by
 * SharedPreferencesService), and otherwise only when the app was installed at least installedSince
 * ago, has been in the foreground for at least usedFor in total (counted between startMonitoring
 * and endMonitoring), and the dialog was not shown within remindAfter.
 */
public class AppRateScheduler {
    /**
     * Three days in milliseconds; usedFor is ten minutes (600,000) and remindAfter is two days.
     */
    public static final long installedSince = 3L * 24 * 60 * 60 * 1000;
    public static final long usedFor = 10L * 60 * 1000;
    public static final long remindAfter = 2L * 24 * 60 * 60 * 1000;

    private static final String PREFERENCES = "Default";
    private static final String USAGE_TIME = "AppRateUsageTime";
    private static final String LAST_SHOWN = "AppRateLastShown";

    private static AppRateScheduler instance;
    private ActivityBase activity;
    /**
     * 0 means not monitoring. Otherwise it holds the elapsedRealtime at the start, which
     * wall-clock changes do not move.
     */
    private long monitoringSince;

    public static synchronized AppRateScheduler with(ActivityBase activity) {
        if (instance == null)
            instance = new AppRateScheduler();
        instance.activity = activity;
        return instance;
    }

    private SharedPreferences getPreferences() {
        return activity.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public synchronized void startMonitoring() {
        // A second start while monitoring keeps the first mark, so a span is not counted twice.
        if (monitoringSince == 0)
            monitoringSince = SystemClock.elapsedRealtime();
    }

    public synchronized void endMonitoring() {
        if (monitoringSince != 0) {
            // Read before clearing the mark, since getUsageTime adds the running span only while
            // the mark is set.
            long usage = getUsageTime();
            monitoringSince = 0;
            getPreferences().edit().putLong(USAGE_TIME, usage).apply();
        }
    }

    private synchronized long getUsageTime() {
        long usage = getPreferences().getLong(USAGE_TIME, 0);
        // Example: 7 minutes stored plus 4 running gives 11, which is past usedFor.
        if (monitoringSince != 0)
            usage += SystemClock.elapsedRealtime() - monitoringSince;
        return usage;
    }

    /**
     * Shows the dialog when it is due; may be called off the UI thread.
     *
     * @return whether the dialog is being shown
     */
    public boolean checkAndShow() {
        if (activity == null || activity.isFinishing())
            return false;
        // Any rating above 0 stops the dialog for good.
        if (ServiceProvider.getInstance().getSharedPreferencesService().getUserRating() > 0)
            return false;

        long now = new Date().getTime();
        long installed = Utils.installTimeFromPackageManager(activity.getPackageManager(), activity.getPackageName()).getTime();
        // A missing LAST_SHOWN reads as 0, so the first showing is limited only by install age and
        // usage.
        if (now - installed < installedSince || getUsageTime() < usedFor
                || now - getPreferences().getLong(LAST_SHOWN, 0) < remindAfter)
            return false;

        // Written before posting, so the two-day wait starts even if the activity finishes first.
        getPreferences().edit().putLong(LAST_SHOWN, now).apply();
        final ActivityBase owner = activity;
        owner.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!owner.isFinishing())
                    new RateUsDialogFragment().show(owner.getSupportFragmentManager(), RateUsDialogFragment.class.toString());
            }
        });
        return true;
    }

    /**
     * Opens the app's page in the Play Store app, or in the browser where there is no store.
     */
    public void ShowRatingInStore() {
        if (activity == null)
            return;
        String packageName = activity.getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        // When no installed app handles the market scheme, the https page is opened instead.
        if (intent.resolveActivity(activity.getPackageManager()) == null)
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
        activity.startActivity(intent);
    }
}
