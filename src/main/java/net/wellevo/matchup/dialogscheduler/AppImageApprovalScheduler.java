/*
 * One shared instance is rebound to the latest activity on each call to with. checkAndShow reads
 * the permission and thumbnail flags, the install time and the last-asked time, which is stored in
 * preferences per user id. show records the time and posts the dialog fragment to the activity's
 * UI thread.
 */
package net.wellevo.matchup.dialogscheduler;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

import net.wellevo.matchup.activities.ActivityBase;
import net.wellevo.matchup.dialogscheduler.common.Utils;
import net.wellevo.matchup.fragments.RequestApproveImagesDialogFragment;
import net.wellevo.matchup.models.UserPermission;
import net.wellevo.matchup.services.ServiceProvider;
import net.wellevo.matchup.services.SharedPreferencesService;

/**
 * Decides when users are asked to become image approvers: only users whose permission (kept by
 * SharedPreferencesService) is known and is neither Admin nor ImageApprover, whose own thumbnail
 * has been approved, who installed the app at least installedSince ago, and who were not asked
 * within remindAfter. forceShow asks at once, skipping only users who already approve images.
 */
public class AppImageApprovalScheduler {
    /**
     * Seven days in milliseconds, 604,800,000.
     */
    public static final long installedSince = 7L * 24 * 60 * 60 * 1000;
    /**
     * Thirty days in milliseconds, 2,592,000,000.
     */
    public static final long remindAfter = 30L * 24 * 60 * 60 * 1000;

    private static final String LAST_SHOWN = "ImageApprovalRequestLastShown";

    private static AppImageApprovalScheduler instance;
    private ActivityBase activity;

    public static synchronized AppImageApprovalScheduler with(ActivityBase activity) {
        if (instance == null)
            instance = new AppImageApprovalScheduler();
        // Rebinding on every call means the instance always works on the last activity passed,
        // including null.
        instance.activity = activity;
        return instance;
    }

    private SharedPreferences getPreferences() {
        // The file name includes the current user id, so each account has its own last-asked time.
        return activity.getApplicationContext().getSharedPreferences(
                "Account_" + ServiceProvider.getInstance().getUserId(), Context.MODE_PRIVATE);
    }

    private static boolean isApprover(String permission) {
        return UserPermission.Admin.toString().equals(permission) || UserPermission.ImageApprover.toString().equals(permission);
    }

    /**
     * Shows the request when it is due; may be called off the UI thread.
     *
     * @return whether the request is being shown
     */
    public boolean checkAndShow() {
        if (activity == null || activity.isFinishing())
            return false;
        SharedPreferencesService preferences = ServiceProvider.getInstance().getSharedPreferencesService();
        String permission = preferences.getUserPermission();
        // An unknown permission (null or empty) means no request here.
        if (permission == null || permission.isEmpty() || isApprover(permission) || !preferences.getHasApprovedThumbnail())
            return false;

        long now = new Date().getTime();
        long installed = Utils.installTimeFromPackageManager(activity.getPackageManager(), activity.getPackageName()).getTime();
        // LAST_SHOWN defaults to 0, so a user never asked passes the reminder test. Example:
        // installed 10 days ago and asked 20 days ago; 20 days is under 30, so there is no
        // request.
        if (now - installed < installedSince || now - getPreferences().getLong(LAST_SHOWN, 0) < remindAfter)
            return false;

        show();
        return true;
    }

    public void forceShow() {
        if (activity == null || activity.isFinishing()
                || isApprover(ServiceProvider.getInstance().getSharedPreferencesService().getUserPermission()))
            return;
        show();
    }

    private void show() {
        // Recorded before the UI post, so the reminder interval counts from this call even if the
        // activity finishes before the dialog appears.
        getPreferences().edit().putLong(LAST_SHOWN, new Date().getTime()).apply();
        // Captured so a later call to with cannot change which activity shows the dialog.
        final ActivityBase owner = activity;
        owner.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked again because the activity may finish before the post runs.
                if (!owner.isFinishing())
                    new RequestApproveImagesDialogFragment().show(owner.getSupportFragmentManager(), RequestApproveImagesDialogFragment.class.toString());
            }
        });
    }
}
