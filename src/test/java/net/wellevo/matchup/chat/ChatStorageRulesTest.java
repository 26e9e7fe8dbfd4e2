/*
 * Calls MessagingCommandHandler directly with DTOs parsed from JSON, each marked with the
 * MessagingOrigin it claims to come from. It then reads back what the message database keeps for
 * Bob and Carol. Ids come from real server calls so the stored entries match what the server
 * issued. Each step builds on the ones before it, so the final list depends on every call.
 */
package net.wellevo.matchup.chat;

import net.wellevo.matchup.commands.MessagingCommandHandler;
import net.wellevo.matchup.data.MessagingOrigin;
import net.wellevo.matchup.fragments.ChatFragmentHelper;
import net.wellevo.matchup.models.UserMessageRepresentationDTO;
import net.wellevo.matchup.services.ServiceProvider;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * How interactions are kept in the app's database: each once whichever way it comes (API, SignalR, GCM),
 * a sent message and its server echo as one entry taking the server id, a delivery confirmation marking
 * it received, consecutive likes merged, blocked senders ignored, and the newest first when read back.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatStorageRulesTest extends ChatTestBase {

    /**
     * Jackson maps the same JSON shape that text() and the server produce onto the DTO's fields.
     */
    static UserMessageRepresentationDTO dto(String json) throws Exception {
        return new ObjectMapper().readValue(json, UserMessageRepresentationDTO.class);
    }

    @Test
    public void storageRules() throws Exception {
        String alice = user("alice.store@x.com", "Alice");
        String bob = user("bob.store@x.com", "Bob");
        String carol = user("carol.store@x.com", "Carol");
        startAs("alice.store@x.com", alice).pause();
        run(1000);

        String id = api("bob.store@x.com", "Messaging/Text", "{\"To\":\"" + alice + "\",\"Tag\":\"b1\",\"Text\":\"first\"}").replace("\"", "");
        // The first arrival returns true; the same message arriving again through PubSub or GCM
        // returns false and stores nothing new.
        assertTrue(MessagingCommandHandler.UpdateNewMessageReceived(dto(text(id, bob, alice, "first")), MessagingOrigin.Api));
        assertFalse(MessagingCommandHandler.UpdateNewMessageReceived(dto(text(id, bob, alice, "first")), MessagingOrigin.PubSub));
        assertFalse(MessagingCommandHandler.UpdateNewMessageReceived(dto(text(id, bob, alice, "first")), MessagingOrigin.Gcm));

        // A message Alice writes to Bob gets a client tag; storing it with origin Local returns
        // true.
        UserMessageRepresentationDTO mine = ChatFragmentHelper.CreateUserMessageRepresentationDTO(bob, "second");
        assertTrue(MessagingCommandHandler.UpdateNewInteractionReceived(mine, MessagingOrigin.Local));
        // Alice then sends it to the server under that same tag and gets the server id back.
        String sent = api("alice.store@x.com", "Messaging/Text", "{\"To\":\"" + bob + "\",\"Tag\":\"" + mine.Tag + "\",\"Text\":\"second\"}").replace("\"", "");
        // The echo built by text() has its Tag swapped back to the local tag so it matches the
        // local entry; false means no second entry, and the stored row takes the server id.
        assertFalse(MessagingCommandHandler.UpdateNewMessageReceived(dto(text(sent, alice, bob, "second").replace("\"Tag\":\"" + sent, "\"Tag\":\"" + mine.Tag)), MessagingOrigin.PubSub));
        // A MessageReceived entry whose Content names the sent id marks that message as received;
        // its own id is the server id with 9 appended, so it differs from the message's.
        MessagingCommandHandler.UpdateNewMessageReceived(dto("{\"Id\":\"" + sent + "9\",\"Type\":\"MessageReceived\",\"From\":\"" + bob + "\",\"To\":\""
                + alice + "\",\"Content\":\"" + sent + "\",\"WasReceived\":false,\"Tag\":\"" + mine.Tag + "\"}"), MessagingOrigin.PubSub);

        // Two likes in a row from Bob, made by renaming the Text field to Like, end up as one
        // stored entry listing both images, newest first.
        for (String like : new String[]{"imageA", "imageB"})
            MessagingCommandHandler.UpdateNewMessageReceived(dto(text(sent + like, bob, alice, like).replace("\"Text\"", "\"Like\"")), MessagingOrigin.PubSub);

        // Carol is blocked only in the app; her real server message is then refused with false,
        // and nothing is stored for her.
        ServiceProvider.getInstance().getBlockService().Add(carol);
        String blocked = api("carol.store@x.com", "Messaging/Text", "{\"To\":\"" + alice + "\",\"Tag\":\"c1\",\"Text\":\"hello\"}").replace("\"", "");
        assertFalse(MessagingCommandHandler.UpdateNewMessageReceived(dto(text(blocked, carol, alice, "hello")), MessagingOrigin.PubSub));
        assertEquals(0, ServiceProvider.getInstance().getUserMessagesDatabaseService().getUserMessages(carol, null).Results.length);

        List<String> stored = new ArrayList<String>();
        // Each entry becomes Type and Content, plus id and WasReceived for Alice's own messages,
        // so one list comparison checks the order and every merge.
        for (UserMessageRepresentationDTO m : ServiceProvider.getInstance().getUserMessagesDatabaseService().getUserMessages(bob, null).Results)
            stored.add(m.Type + " " + m.Content + (m.getFromMe() ? " " + m.Id + " received=" + m.WasReceived : ""));
        // Newest first: the merged like, then Alice's message under its server id and marked
        // received, then Bob's first text.
        assertEquals(Arrays.asList("Like imageB,imageA", "Text second " + sent + " received=true", "Text first"), stored);
    }
}
