/*
 * Stops Alice's app after start-up and feeds it pushes by broadcast. Each push is followed by a
 * one-second run, so it is handled before the next assertion. The shadow notification manager is
 * read between steps. Every push except the dialog follows a real server call, so lastInteraction
 * or text can put the matching interaction into its payload.
 */
package net.wellevo.matchup.chat;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import net.wellevo.matchup.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * GCM pushes while the app is in the background: one meant for another account is dropped, gossip is off
 * by default, a like and then a message make one summary notification, an incoming video call gets its own
 * notification with Accept and Decline, and a Dialog push opens its dialog when tapped.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatPushRulesTest extends ChatTestBase {

    /**
     * Broadcasts one push and runs 1000 ms so the receiver finishes before the caller asserts
     * anything.
     */
    static void receive(Intent push) {
        RuntimeEnvironment.getApplication().sendBroadcast(push);
        run(1000);
    }

    @Test
    public void pushRules() throws Exception {
        String alice = user("alice.pushes@x.com", "Alice");
        String bob = user("bob.pushes@x.com", "Bob");
        String carol = user("carol.pushes@x.com", "Carol");
        // Alice needs a public main image so that Bob has something to like later.
        String image = api("alice.pushes@x.com", "AccountImages/Add", "{\"IsPrivate\":false,\"IsMainImage\":true,\"Image\":\""
                + ChatImagesTest.PNG + "\",\"Thumbnail\":\"" + ChatImagesTest.PNG + "\"}").replace("\"", "");
        ActivityController<MainActivity> app = startAs("alice.pushes@x.com", alice);
        serialWorkDone();
        app.pause().stop();
        run(1000);
        ShadowNotificationManager notifications = shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));

        // Bob's message goes to Carol but its push reaches Alice's device; it must be dropped
        // because it isn't addressed to her.
        String toCarol = api("bob.pushes@x.com", "Messaging/Text", "{\"To\":\"" + carol + "\",\"Tag\":\"b1\",\"Text\":\"Hi Carol\"}").replace("\"", "");
        receive(push("message", bob, "New message from Bob", "Hi Carol", text(toCarol, bob, carol, "Hi Carol")));
        // The gossip is real on the server, yet under default settings its push must stay silent.
        api("bob.pushes@x.com", "Gossip/Add", "{\"UserId\":\"" + alice + "\",\"Text\":\"She is nice\"}");
        receive(push("gossip", alice, "New gossip about you", "She is nice", lastInteraction("alice.pushes@x.com", "Gossip")));
        // Neither push so far may have posted anything.
        assertEquals(0, notifications.size());

        // A like and then a message from Bob must merge into a single notification whose title
        // counts one of each kind.
        api("bob.pushes@x.com", "Like/Add", "{\"UserId\":\"" + alice + "\",\"ImageId\":\"" + image + "\"}");
        receive(push("like", bob, "Bob liked your photo", "", lastInteraction("alice.pushes@x.com", "Like")));
        String id = api("bob.pushes@x.com", "Messaging/Text", "{\"To\":\"" + alice + "\",\"Tag\":\"b2\",\"Text\":\"Hi\"}").replace("\"", "");
        receive(push("message", bob, "New message from Bob", "Hi", text(id, bob, alice, "Hi")));
        assertEquals(1, notifications.size());
        assertEquals("1 Message and 1 Notification", shadowOf(notifications.getNotification(0)).getContentTitle().toString());

        // The call is requested on the server first, so lastInteraction has a VideoCall entry for
        // the push.
        api("bob.pushes@x.com", "Video/Call", "{\"To\":\"" + alice + "\",\"Tag\":\"r1\",\"Data\":{\"Status\":\"Requested\",\"RequestId\":\"r1\"}}");
        receive(push("videocall", bob, "Bob is calling", "Video call", lastInteraction("alice.pushes@x.com", "VideoCall")));
        Notification call = notifications.getNotification(2);
        // The video call gets its own notification, and its two actions are Accept and Decline.
        assertEquals(2, call.actions.length);

        // A dialog push carries no server interaction, only titles, texts and the button fields as
        // intent extras.
        receive(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("type", "dialog").putExtra("title", "News")
                .putExtra("content", "Open me").putExtra("dialogTitle", "What's new").putExtra("dialogContent", "Video calls")
                .putExtra("buttonText", "OK").putExtra("buttonUri", "http://example.org/"));
        Notification dialog = notifications.getNotification(1);
        // Posting the notification alone must not open the dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Replaying the notification's saved content intent on the activity, then restarting and
        // resuming it, stands in for the user's tap; the dialog must then show the dialogContent
        // text.
        app.newIntent(shadowOf(dialog.contentIntent).getSavedIntent()).restart().resume();
        run(2000);
        assertEquals("Video calls", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
