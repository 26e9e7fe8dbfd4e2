/*
 * Handles an accepted video call from a notification, with no layout of its own. It cancels the
 * notification whose id came in the intent, sends the Accepted status through VideoCommandHandler,
 * opens the video screen with the same userId and requestId extras, then finishes.
 */
package net.wellevo.matchup.activities;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import net.wellevo.matchup.commands.VideoCommandHandler;
import net.wellevo.matchup.data.VideoCallStatus;

public class AcceptVideoActivity extends Activity {

    public static final String NOTIFICATION_ID = "NOTIFICATION_ID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final NotificationManager notificationManager =
                (NotificationManager) this.getSystemService(this.NOTIFICATION_SERVICE);

        // Falls back to -1 when the extra is missing, and cancel is still called with that value.
        final int notificationId = this.getIntent().getIntExtra(NOTIFICATION_ID, -1);

        notificationManager.cancel(notificationId);

        VideoCommandHandler.Call(this.getIntent().getStringExtra("userId"), VideoCallStatus.Accepted, this.getIntent().getStringExtra("requestId"), false);

        try {
            // The target is looked up by class name at run time; if it is not found, the trace is
            // printed, no screen opens, and finish still runs.
            Intent videoNotificationIntent = new Intent(this, Class.forName("net.wellevo.matchup.common.video.MainActivity"));
            videoNotificationIntent.putExtra("userId", this.getIntent().getStringExtra("userId"));
            videoNotificationIntent.putExtra("requestId", this.getIntent().getStringExtra("requestId"));
            startActivity(videoNotificationIntent);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        finish();
    }
}
