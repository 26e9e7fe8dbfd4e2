/*
 * Runs a full text exchange against the stub server. Bob's text, sent after Alice's app has
 * started, must raise the unread badge to 1. It must then show as the first conversation, with his
 * nickname and the text, and be marked read once the chat is open, both in the view model and in
 * the app's message database. Alice's answer, sent from the chat, must clear the field, reach
 * Bob's inbox on the server, mark the conversation as received and hide the badge.
 */
package net.wellevo.matchup.chat;

import android.view.View;
import android.widget.TextView;

import net.wellevo.matchup.activities.MainActivity;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.services.ServiceProvider;
import net.wellevo.matchup.viewmodels.ConversationViewModel;
import net.wellevo.matchup.viewmodels.MainViewModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Bob writes to Alice; she reads it from her conversations list and answers in the chat. */
@RunWith(RobolectricTestRunner.class)
public class ChatTextTest extends ChatTestBase {

    @Test
    public void textBothWays() throws Exception {
        final String alice = user("alice.text@x.com", "Alice");
        user("bob.text@x.com", "Bob");
        final MainActivity app = startAppAs("alice.text@x.com", alice);

        // The text is sent after start-up, so it has to reach the running app instead of arriving
        // with the start-up catch-up.
        api("bob.text@x.com", "Messaging/Text", "{\"To\":\"" + alice + "\",\"Tag\":\"bob1\",\"Text\":\"Hi Alice\"}");
        final View badge = app.findViewById(R.id.conversationsFabLayout).findViewById(R.id.notificationLayoutView);
        until("the unread badge shows", new Callable<Boolean>() {
            public Boolean call() {
                return badge.isShown() && "1".equals(((TextView) badge.findViewById(R.id.notificationTextView)).getText().toString());
            }
        });

        openFirstConversation(app);
        View row = app.findViewById(R.id.singleExpandableListView);
        assertEquals("Bob", ((TextView) row.findViewById(R.id.conversationitem_textView)).getText().toString());
        assertEquals("Hi Alice", ((TextView) row.findViewById(R.id.conversationitem_conversation_textView)).getText().toString());
        // The first result in the conversations list is taken as Bob's conversation, which holds
        // because Alice has only one partner here.
        final ConversationViewModel conversation = (ConversationViewModel) MainViewModel.getInstance().getBookmarkViewModel()
                .getConversationsInteractionViewModel().getResults().get(0);
        until("the conversation is read", new Callable<Boolean>() {
            public Boolean call() {
                // Both counts must reach zero: the view model's own count, and the count on the
                // first conversation read back from the database service.
                return conversation.getAmountOfUnreadMessages() == 0 && ServiceProvider.getInstance().getUserMessagesDatabaseService()
                        .getInteractions(0).Results[0].AmountOfUnreadMessages == 0;
            }
        });
        assertEquals(Arrays.asList("Hi Alice"), chatTexts(app));

        typeAndSend(app, "Hi Bob");
        assertEquals("", ((TextView) app.findViewById(R.id.chatEditText)).getText().toString());
        // Bob's whole inbox is fetched with a null last id and searched as raw JSON for the
        // answer's content.
        until("Bob's inbox holds the answer", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return api("bob.text@x.com", "Interactions/GetByLastIdV3", "{\"Id\":null}").contains("\"Content\":\"Hi Bob\"");
            }
        });
        until("the answer shows as received", new Callable<Boolean>() {
            public Boolean call() {
                return conversation.getWasReceived();
            }
        });
        assertEquals(Arrays.asList("Hi Alice", "Hi Bob"), chatTexts(app));
        // The badge is hidden once nothing is left unread.
        assertFalse(badge.isShown());
    }
}
