/*
 * Handles the decline tap of an incoming video call notification entirely in onCreate: it cancels
 * the notification, sends a Rejected status for the user and request named in the intent extras,
 * and finishes before any layout is set.
 */
package net.wellevo.matchup.activities;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import net.wellevo.matchup.commands.VideoCommandHandler;
import net.wellevo.matchup.data.VideoCallStatus;

/**
 * The "decline" action of an incoming video call notification: removes the notification, answers
 * the call as rejected and closes without showing anything.
 */
public class DismissVideoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The id is read under AcceptVideoActivity's key, so both actions of one notification
        // share the extra. A missing extra gives -1.
        notificationManager.cancel(getIntent().getIntExtra(AcceptVideoActivity.NOTIFICATION_ID, -1));

        VideoCommandHandler.Call(getIntent().getStringExtra("userId"), VideoCallStatus.Rejected, getIntent().getStringExtra("requestId"), false);

        // Nothing is shown, so the activity closes right after the work above.
        finish();
    }
}
