/*
 * Starts the app as Alice, has Bob send her a text through the API, and waits until
 * floatingNotificationsLayout holds exactly one visible child. Tapping that child's avatar must
 * show the chat input and a history holding only Bob's message.
 */
package net.wellevo.matchup.chat;

import android.view.View;
import android.view.ViewGroup;

import net.wellevo.matchup.activities.MainActivity;
import net.wellevo.matchup.common.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

/** A message from Bob while Alice looks at the nearby grid floats in as an in-app notification; tapping it opens his chat. */
@RunWith(RobolectricTestRunner.class)
public class ChatFloatingNotificationTest extends ChatTestBase {

    @Test
    public void floatingNotificationOpensChat() throws Exception {
        String alice = user("alice.floating@x.com", "Alice");
        user("bob.floating@x.com", "Bob");
        final MainActivity app = startAppAs("alice.floating@x.com", alice);

        // Bob's message goes through the server API, not the UI, so it reaches Alice's running app
        // as an incoming message.
        api("bob.floating@x.com", "Messaging/Text", "{\"To\":\"" + alice + "\",\"Tag\":\"bob1\",\"Text\":\"Look up\"}");
        final ViewGroup floating = (ViewGroup) app.findViewById(R.id.floatingNotificationsLayout);
        until("the notification floats in", new Callable<Boolean>() {
            public Boolean call() {
                return floating.getChildCount() == 1 && floating.getChildAt(0).isShown();
            }
        });
        // The tap goes to the avatar view inside the floating item; run(1500) then gives the chat
        // time to open.
        tap(floating.getChildAt(0).findViewById(R.id.useritem_imageView));
        run(1500);
        View field = app.findViewById(R.id.chatEditText);
        assertEquals(true, field != null && field.isShown());
        assertEquals(Arrays.asList("Look up"), chatTexts(app));
    }
}
