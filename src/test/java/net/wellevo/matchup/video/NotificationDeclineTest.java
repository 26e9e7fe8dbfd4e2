/*
 * Drives a private call that reaches the app while it is in the background. The pushed
 * notification's second action must be titled Decline. Firing it must leave the server with the
 * call as requested then rejected, start no further screen and clear the notification.
 */
package net.wellevo.matchup.video;

import android.app.Activity;
import android.app.Notification;

import net.wellevo.matchup.common.video.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A private call to the app's user while the app is in the background, declined from the notification. */
@RunWith(RobolectricTestRunner.class)
public class NotificationDeclineTest extends VideoTestBase {

    @Test
    public void declineFromNotification() throws Exception {
        bobCalls(true);
        // Index 1 is tied to the action order; the title check that follows fails the test if that
        // order changes.
        Notification.Action decline = pushedNotification().actions[1];
        assertEquals(home.getString(R.string.decline), decline.title.toString());
        Activity activity = fire(decline);
        assertTrue(callHas(bobEmail, "R", "Requested", "Rejected"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(videoNotification());
    }
}
