/*
 * Sets up a conversation by having Bob write to Alice, opens it, and presses the location button.
 * Bob's interactions must then contain a maps link built from LATITUDE and LONGITUDE in the test
 * base. Alice's conversation row must show the localized location label rather than the link
 * itself.
 */
package net.wellevo.matchup.chat;

import android.view.ViewGroup;
import android.widget.TextView;

import net.wellevo.matchup.activities.MainActivity;
import net.wellevo.matchup.common.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

/** Alice sends Bob where she is from the chat's location button: a maps link of her account's position. */
@RunWith(RobolectricTestRunner.class)
public class ChatLocationTest extends ChatTestBase {

    @Test
    public void sendLocation() throws Exception {
        String alice = user("alice.location@x.com", "Alice");
        user("bob.location@x.com", "Bob");
        final MainActivity app = startAppAs("alice.location@x.com", alice);
        // Bob writes first so that a conversation exists for openFirstConversation to open.
        api("bob.location@x.com", "Messaging/Text", "{\"To\":\"" + alice + "\",\"Tag\":\"bob1\",\"Text\":\"Where are you?\"}");
        run(2000);
        openFirstConversation(app);

        ((ViewGroup) app.findViewById(R.id.sendImageViewLayout)).getChildAt(0).performClick();
        // The match includes the quoted Content field, so the link must be the entire content with
        // latitude and longitude joined by a comma.
        until("Bob gets the maps link", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return api("bob.location@x.com", "Interactions/GetByLastIdV3", "{\"Id\":null}")
                        .contains("\"Content\":\"http://maps.apple.com/maps?q=" + LATITUDE + "," + LONGITUDE + "\"");
            }
        });
        // The conversation row shows the location string resource, not the raw link.
        assertEquals(app.getString(R.string.location),
                ((TextView) app.findViewById(R.id.conversationitem_conversation_textView)).getText().toString());
    }
}
