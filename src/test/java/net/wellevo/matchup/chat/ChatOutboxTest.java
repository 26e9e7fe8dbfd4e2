/*
 * Points the app at an unused local port while Alice sends, so the send fails and the message
 * stays in waitingToBeSent. Once the override is cleared, the row's date is moved two minutes
 * back. The test then polls until the background service has sent it: the table is empty and Bob's
 * interactions hold the text.
 */
package net.wellevo.matchup.chat;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import net.wellevo.matchup.activities.MainActivity;
import net.wellevo.matchup.services.ServiceProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * Alice answers while the server can't be reached: the message waits in the outbox (waitingToBeSent) and
 * UserMessagesBackgroundService sends it on a later round, once the server is back.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatOutboxTest extends ChatTestBase {

    /**
     * Counts outbox rows through a cursor and closes it before returning the count.
     */
    static int waiting() {
        Cursor c = db().rawQuery("SELECT tag FROM waitingToBeSent", null);
        int n = c.getCount();
        c.close();
        return n;
    }

    static SQLiteDatabase db() {
        return ServiceProvider.getInstance().getUserMessagesDatabaseService().getReadableDatabase();
    }

    @Test
    public void unsentMessageIsSentLater() throws Exception {
        String alice = user("alice.outbox@x.com", "Alice");
        user("bob.outbox@x.com", "Bob");
        MainActivity app = startAppAs("alice.outbox@x.com", alice);
        api("bob.outbox@x.com", "Messaging/Text", "{\"To\":\"" + alice + "\",\"Tag\":\"bob1\",\"Text\":\"Hi\"}");
        run(2000);
        openFirstConversation(app);

        // Binding port 0 takes a free port from the system; closing it right away leaves a port
        // that nothing listens on, so connections there fail.
        ServerSocket closed = new ServerSocket(0);
        // The matchup.host property sends the app's requests to that dead port, so it is set
        // before typeAndSend.
        System.setProperty("matchup.host", "http://127.0.0.1:" + closed.getLocalPort() + "/");
        closed.close();
        typeAndSend(app, "Are you there?");
        run(2000);
        // Cleared before the retry so the later round reaches the stub server again.
        System.clearProperty("matchup.host");
        // Exactly one row must wait, and Bob must not have the text yet.
        assertEquals(1, waiting());
        assertFalse(api("bob.outbox@x.com", "Interactions/GetByLastIdV3", "{\"Id\":null}").contains("Are you there?"));

        // Two minutes pass: the background service's next round (every 30 s) picks the message up.
        SimpleDateFormat utc = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Back-dating by 120000 ms makes the row older than a minute; ChatOutboxRulesTest shows
        // that younger rows are left alone.
        db().execSQL("UPDATE waitingToBeSent SET date = ?", new Object[]{utc.format(new Date(System.currentTimeMillis() - 120000))});
        until("Bob has the message and the outbox is empty", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return waiting() == 0 && api("bob.outbox@x.com", "Interactions/GetByLastIdV3", "{\"Id\":null}").contains("\"Content\":\"Are you there?\"");
            }
        });
    }
}
