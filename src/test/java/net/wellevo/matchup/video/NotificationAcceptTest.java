/*
 * Has bob call while the app is in the background and takes the first action of the pushed
 * notification, which must be titled accept. Firing it opens an activity that must finish at once.
 * The call record must then reach Accepted, and that activity must connect with bob.
 */
package net.wellevo.matchup.video;

import android.app.Activity;
import android.app.Notification;

import net.wellevo.matchup.common.video.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A private call to the app's user while the app is in the background, accepted from the notification. */
@RunWith(RobolectricTestRunner.class)
public class NotificationAcceptTest extends VideoTestBase {

    @Test
    public void acceptFromNotification() throws Exception {
        bobCalls(true);
        Notification.Action accept = pushedNotification().actions[0];
        assertEquals(home.getString(R.string.accept), accept.title.toString());
        Activity activity = fire(accept);
        assertTrue(activity.isFinishing());
        assertTrue(callHas(bobEmail, "R", "Requested", "Accepted"));
        connectsWithBob(activity);
    }
}
