/*
 * Alice switches message notifications off through the drawer's app settings. The activity is then
 * stopped so that incoming pushes go down the background path. A message push is broadcast and
 * must post nothing; a follow push after it must post exactly one notification carrying the follow
 * title. Each push follows the matching server call, so the pushed data names a real interaction.
 */
package net.wellevo.matchup.chat;

import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import net.wellevo.matchup.activities.MainActivity;
import net.wellevo.matchup.common.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * Alice turns message notifications off in the app settings: a pushed message then posts no system
 * notification, while a pushed follow (still on) does.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatNotificationSettingsTest extends ChatTestBase {

    @Test
    public void messageNotificationsOff() throws Exception {
        String alice = user("alice.settings@x.com", "Alice");
        String bob = user("bob.settings@x.com", "Bob");
        // The controller is kept rather than just the activity so the test can pause and stop it
        // later.
        ActivityController<MainActivity> controller = startAs("alice.settings@x.com", alice);
        MainActivity app = controller.get();
        serialWorkDone();

        app.findViewById(R.id.drawerToggle).performClick();
        run(1500);
        ViewGroup sections = (ViewGroup) app.findViewById(R.id.recycler);
        // Rows are matched by their visible text against the app_settings string, so the order of
        // the drawer sections doesn't matter.
        for (int i = 0; i < sections.getChildCount(); i++) {
            View row = sections.getChildAt(i);
            if (app.getString(R.string.app_settings).equals(((TextView) row.findViewById(R.id.text1)).getText().toString()))
                row.performClick();
        }
        run(1500);
        // The switch sits inside the messagesNotificationSettingsMenu row; one click must leave it
        // unchecked, and that is asserted before going on.
        CompoundButton messages = (CompoundButton) app.findViewById(R.id.messagesNotificationSettingsMenu).findViewById(R.id.switchToggle);
        messages.performClick();
        assertFalse(messages.isChecked());

        // Pausing and stopping sends the app to the background before any push arrives.
        controller.pause().stop();
        run(1000);
        ShadowNotificationManager notifications = shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
        // The server's message id, with its quotes stripped, goes into the pushed payload so the
        // push matches a stored interaction.
        String id = api("bob.settings@x.com", "Messaging/Text", "{\"To\":\"" + alice + "\",\"Tag\":\"bob1\",\"Text\":\"Psst\"}").replace("\"", "");
        RuntimeEnvironment.getApplication().sendBroadcast(push("message", bob, "New message from Bob", "Psst", text(id, bob, alice, "Psst")));
        run(1000);
        assertEquals(0, notifications.size());

        // The follow is added on the server first, so lastInteraction has a Follow entry to put in
        // the push.
        api("bob.settings@x.com", "Follow/Add", "\"" + alice + "\"");
        RuntimeEnvironment.getApplication().sendBroadcast(push("follow", bob, "Bob added you to his favorites", "",
                lastInteraction("alice.settings@x.com", "Follow")));
        run(1000);
        // Follow notifications are a separate setting that is still on, so this push alone must
        // post, and the manager then holds exactly one notification.
        assertEquals(1, notifications.size());
        assertEquals("Bob added you to his favorites", shadowOf(notifications.getAllNotifications().get(0)).getContentTitle().toString());
    }
}
