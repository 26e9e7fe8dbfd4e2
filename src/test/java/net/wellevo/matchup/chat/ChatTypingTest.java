/*
 * Checks typing notices in both directions. Bob is a real SignalR hub connection to the configured
 * host, with credentials added to every request, and the Interaction events it receives are
 * collected in a list. Alice is the app. A first text from Bob creates the conversation so that
 * Alice can open his chat. Bob's typing call must then show the typing row in her chat, and one
 * character in her field must reach Bob's connection as a Typing interaction from her.
 */
package net.wellevo.matchup.chat;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import microsoft.aspnet.signalr.client.http.Request;
import microsoft.aspnet.signalr.client.hubs.HubConnection;
import microsoft.aspnet.signalr.client.hubs.HubProxy;
import microsoft.aspnet.signalr.client.hubs.SubscriptionHandler1;

import net.wellevo.matchup.activities.MainActivity;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.config.Config;
import net.wellevo.matchup.models.MessageContentType;
import net.wellevo.matchup.models.UserMessageRepresentationDTO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/** Each side sees the other typing: Bob's typing shows in Alice's chat, Alice's reaches Bob's MessagingHub connection. */
@RunWith(RobolectricTestRunner.class)
public class ChatTypingTest extends ChatTestBase {

    @Test
    public void typingShowsOnTheOtherSide() throws Exception {
        final String alice = user("alice.typing@x.com", "Alice");
        user("bob.typing@x.com", "Bob");
        // A copy-on-write list is used because the hub handler adds to it on the connection's
        // thread while until reads it on the test thread.
        final List<UserMessageRepresentationDTO> bobsPushes = new CopyOnWriteArrayList<UserMessageRepresentationDTO>();
        HubConnection bob = new HubConnection(Config.getHostAddress()) {
            @Override
            public void prepareRequest(Request request) {
                // prepareRequest puts Bob's credentials on every request the connection makes, in
                // the header form the server reads.
                request.addHeader("AuthorizationScheme", "Basic");
                request.addHeader("AuthorizationToken", "bob.typing@x.com:" + PASSWORD);
            }
        };
        HubProxy hub = bob.createHubProxy("MessagingHub");
        hub.on("Interaction", new SubscriptionHandler1<UserMessageRepresentationDTO>() {
            public void run(UserMessageRepresentationDTO message) {
                bobsPushes.add(message);
            }
        }, UserMessageRepresentationDTO.class);
        // The test blocks until the connection is up, so no push sent later is missed.
        bob.start().get();

        final MainActivity app = startAppAs("alice.typing@x.com", alice);
        api("bob.typing@x.com", "Messaging/Text", "{\"To\":\"" + alice + "\",\"Tag\":\"bob1\",\"Text\":\"Hi\"}");
        // The pause lets the text arrive, so a conversation row exists to be opened.
        run(2000);
        openFirstConversation(app);

        api("bob.typing@x.com", "Messaging/Typing", "\"" + alice + "\"");
        final View typing = app.findViewById(R.id.chatListView_typing);
        until("Alice's chat shows Bob typing", new Callable<Boolean>() {
            public Boolean call() {
                // The row must have a height and its text must begin with "Typ". Only that prefix
                // is checked.
                return typing.getHeight() > 0 && ((TextView) typing.findViewById(R.id.typingTypeWriter)).getText().toString().startsWith("Typ");
            }
        });

        ((EditText) app.findViewById(R.id.chatEditText)).setText("H");
        until("Bob's connection gets Alice's typing", new Callable<Boolean>() {
            public Boolean call() {
                for (UserMessageRepresentationDTO m : bobsPushes)
                    if (m.Type == MessageContentType.Typing && alice.equals(m.From))
                        return true;
                return false;
            }
        });
        // Stops the hub connection so it does not outlive the test.
        bob.stop();
    }
}
