/*
 * Writes rows straight into the waitingToBeSent table with back-dated timestamps, then lets the
 * background service decide what to do with each. The helpers wait, db and waiting share the
 * message database exposed by ServiceProvider. Rows are inserted only after startAppAs, since that
 * database comes from the running app.
 */
package net.wellevo.matchup.chat;

import android.database.sqlite.SQLiteDatabase;

import net.wellevo.matchup.services.ServiceProvider;
import net.wellevo.matchup.services.UserMessagesDatabaseService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * The outbox's rules: an entry younger than a minute is left to its own first attempt, one older than a day
 * is dropped unsent, one a few minutes old is sent, and one the server refuses (a partner who blocked the
 * sender) leaves the outbox instead of being retried.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatOutboxRulesTest extends ChatTestBase {

    /**
     * Inserts one outbox row that is age milliseconds old, with To, Tag and Text in its JSON
     * message; for example, an age of 300000 dates the row five minutes before now. Tag, message
     * and date are bound as parameters.
     */
    static void wait(String tag, long age, String to, String text) {
        SimpleDateFormat utc = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        // The zone is fixed to UTC so the stored date, formatted as dd-MM-yyyy HH:mm:ss, doesn't
        // shift with the machine's time zone.
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        db().execSQL("INSERT INTO waitingToBeSent (tag, message, type, date) VALUES (?, ?, 'Text', ?)", new Object[]{tag,
                "{\"To\":\"" + to + "\",\"Tag\":\"" + tag + "\",\"Text\":\"" + text + "\"}", utc.format(new Date(System.currentTimeMillis() - age))});
    }

    static SQLiteDatabase db() {
        return ServiceProvider.getInstance().getUserMessagesDatabaseService().getReadableDatabase();
    }

    static int waiting() {
        // Counts every row in the table, whatever its age or recipient.
        return (int) android.database.DatabaseUtils.queryNumEntries(db(), "waitingToBeSent");
    }

    @Test
    public void outboxRules() throws Exception {
        String alice = user("alice.rules@x.com", "Alice");
        String bob = user("bob.rules@x.com", "Bob");
        String carol = user("carol.rules@x.com", "Carol");
        startAppAs("alice.rules@x.com", alice);
        // Carol blocks Alice on the server, so the server will refuse the message addressed to
        // her.
        api("carol.rules@x.com", "Block/Block", "\"" + alice + "\"");
        UserMessagesDatabaseService messages = ServiceProvider.getInstance().getUserMessagesDatabaseService();

        // A row that is 10 seconds old is still inside its first minute, so GetUnsentMessages must
        // leave it out.
        wait("fresh", 10000, bob, "just written");
        assertEquals(0, messages.GetUnsentMessages().size());
        // The fresh row is removed so it can't be sent in the round below and blur the results.
        db().execSQL("DELETE FROM waitingToBeSent");

        // 3 * 24 * 3600000L is 259,200,000 ms, or three days, well past the one-day limit; the
        // next two rows are 300,000 ms, or five minutes, old.
        wait("old", 3 * 24 * 3600000L, bob, "three days old");
        wait("late", 5 * 60000L, bob, "five minutes old");
        wait("refused", 5 * 60000L, carol, "to someone who blocked me");
        ServiceProvider.getInstance().getUserMessagesBackgroundService().TrySendMessages();
        // All three rows must leave the table: one dropped for its age, one sent, and one refused.
        until("the outbox is empty", new Callable<Boolean>() {
            public Boolean call() {
                return waiting() == 0;
            }
        });
        // Only the server's contents show which way each row left: the five-minute message reached
        // Bob, the old one didn't, and Carol got nothing.
        String bobs = api("bob.rules@x.com", "Interactions/GetByLastIdV3", "{\"Id\":null}");
        assertFalse(bobs.contains("three days old"));
        assertEquals(true, bobs.contains("five minutes old"));
        assertFalse(api("carol.rules@x.com", "Interactions/GetByLastIdV3", "{\"Id\":null}").contains("blocked me"));
    }
}
