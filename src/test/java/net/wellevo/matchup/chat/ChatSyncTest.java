/*
 * Checks that the app catches up on messages at start-up. Bob sends two texts to Alice through the
 * stub server before her app exists, and then the app starts signed in as her. The preferences
 * file named after her user id must store the second text's id as LastMessageId, and her chat with
 * Bob must show both texts, oldest first.
 */
package net.wellevo.matchup.chat;

import android.content.Context;

import net.wellevo.matchup.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

/**
 * Bob wrote twice while Alice's signed-in app was closed: at start the app fetches what came after its last message id
 * (api/Interactions/GetByLastIdV3), keeps it in its database, and her chat with Bob shows it in order.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatSyncTest extends ChatTestBase {

    @Test
    public void missedMessagesArriveAtStart() throws Exception {
        String alice = user("alice.sync@x.com", "Alice");
        user("bob.sync@x.com", "Bob");
        api("bob.sync@x.com", "Messaging/Text", "{\"To\":\"" + alice + "\",\"Tag\":\"bob1\",\"Text\":\"one\"}");
        // The API answers with the new message's id as a quoted JSON string. Stripping the quotes
        // gives the bare id that the app is expected to store.
        String last = api("bob.sync@x.com", "Messaging/Text", "{\"To\":\"" + alice + "\",\"Tag\":\"bob2\",\"Text\":\"two\"}").replace("\"", "");

        MainActivity app = startAppAs("alice.sync@x.com", alice);
        assertEquals(last, RuntimeEnvironment.getApplication().getSharedPreferences(alice, Context.MODE_PRIVATE).getString("LastMessageId", null));

        openFirstConversation(app);
        assertEquals(Arrays.asList("one", "two"), chatTexts(app));
    }
}
