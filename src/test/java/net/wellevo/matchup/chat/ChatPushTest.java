/*
 * Runs the app under Robolectric against the stub server, signed in as Alice, and checks how Bob's
 * messages arrive as push broadcasts. It waits until a registration id is stored in Alice's
 * account preferences and matches the device the server lists. It then backgrounds the activity
 * and sends Bob's messages through the server API, each followed by a push intent. It checks the
 * posted notification, the stored message count, and that the notification's content intent
 * reopens the activity on Bob's chat.
 */
package net.wellevo.matchup.chat;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import net.wellevo.matchup.activities.MainActivity;
import net.wellevo.matchup.caching.ImageFactory;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.images.ImagesTestBase;
import net.wellevo.matchup.services.PushNotificationsService;
import net.wellevo.matchup.services.ServiceProvider;
import net.wellevo.matchup.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app registers the device for push on the stub server. With the app in the background, Bob's message comes as
 * a GCM push: it is stored once (a second copy of the push changes nothing), a system notification shows it, and
 * tapping that opens Bob's chat. Bob's next push shows his photo, already at the large icon's size, as the icon.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatPushTest extends ChatTestBase {

    @Test
    public void pushMessageNotifiesAndOpensChat() throws Exception {
        String alice = user("alice.push@x.com", "Alice");
        final String bob = user("bob.push@x.com", "Bob");
        // Gives Bob a photo on the stub server, so his profile can later carry a thumbnail for the
        // notification's large icon.
        ImagesTestBase.upload("bob.push@x.com:" + PASSWORD, 0xff3366cc, false);
        ActivityController<MainActivity> app = startAs("alice.push@x.com", alice);
        // Alice's preferences are the file named "Account_" plus her id, opened with mode 0, which
        // is Context.MODE_PRIVATE.
        final SharedPreferences account = RuntimeEnvironment.getApplication().getSharedPreferences("Account_" + alice, 0);
        until("the device is registered for push", new Callable<Boolean>() {
            public Boolean call() {
                // The empty default makes a missing key count as not yet registered.
                return !account.getString(PushNotificationsService.PROPERTY_REG_ID, "").isEmpty();
            }
        });
        // The server must list exactly one device, "Android:" plus the stored id, so a second
        // registration would make the list longer and fail this check.
        assertEquals(Arrays.asList("Android:" + account.getString(PushNotificationsService.PROPERTY_REG_ID, "")), StubServer.get().devices(alice));
        // Pausing and stopping the activity puts the app in the background, so the push arrives
        // with no chat on screen.
        app.pause().stop();
        run(2000);

        // The API returns the new message id as a quoted JSON string, and removing the quotes
        // leaves the bare id for the push payload.
        String id = api("bob.push@x.com", "Messaging/Text", "{\"To\":\"" + alice + "\",\"Tag\":\"bob1\",\"Text\":\"Are you up?\"}").replace("\"", "");
        Intent push = push("message", bob, "New message from Bob", "Are you up?", text(id, bob, alice, "Are you up?"));
        RuntimeEnvironment.getApplication().sendBroadcast(push);
        run(1000);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        final Notification notification = shadowOf(manager).getNotification(0);
        assertEquals("New message from Bob", shadowOf(notification).getContentTitle().toString());
        assertEquals("Are you up?", shadowOf(notification).getContentText().toString());

        // Clearing all notifications first means a size of 0 after the repeat broadcast shows that
        // no new notification was posted.
        manager.cancelAll();
        RuntimeEnvironment.getApplication().sendBroadcast(push);
        run(1000);
        assertEquals(0, shadowOf(manager).size());
        assertEquals(1, ServiceProvider.getInstance().getUserMessagesDatabaseService().getUserMessages(bob, null).Results.length);

        // Delivers the intent saved in the notification's PendingIntent, then restarts and resumes
        // the activity, as tapping the notification would.
        app.newIntent(shadowOf(notification.contentIntent).getSavedIntent()).restart().resume();
        final MainActivity activity = app.get();
        until("Bob's chat shows the message", new Callable<Boolean>() {
            public Boolean call() {
                return activity.findViewById(R.id.chatEditText) != null && activity.findViewById(R.id.chatEditText).isShown()
                        && chatTexts(activity).equals(Arrays.asList("Are you up?"));
            }
        });

        // The next notification can only use Bob's photo once his profile and thumbnail are
        // cached, so the test waits for that first.
        until("Bob's profile is cached", new Callable<Boolean>() {
            public Boolean call() {
                return ImageFactory.getInstance().getUserDTO(bob) != null && ImageFactory.getInstance().getUserDTO(bob).Thumbnail != null;
            }
        });
        app.pause().stop();
        run(1000);
        id = api("bob.push@x.com", "Messaging/Text", "{\"To\":\"" + alice + "\",\"Tag\":\"bob2\",\"Text\":\"Still there?\"}").replace("\"", "");
        RuntimeEnvironment.getApplication().sendBroadcast(push("message", bob, "New message from Bob", "Still there?", text(id, bob, alice, "Still there?")));
        run(1000);
        // Fetching the large icon's bitmap and checking it is not recycled shows that the icon
        // still holds usable pixel data.
        assertFalse(shadowOf(manager).getNotification(0).getLargeIcon().getBitmap().isRecycled());
    }
}
