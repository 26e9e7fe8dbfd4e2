/*
 * Drags SHIRA from the nearby grid onto the message target, then onto the first enabled message
 * option. It then checks through the stub API that the signed-in user's interactions now hold a
 * text message addressed to SHIRA.
 */
package net.wellevo.matchup.profile;

import net.wellevo.matchup.activities.MainActivity;
import net.wellevo.matchup.dragdrop.MessageDropView;
import net.wellevo.matchup.dragdrop.MessageOptionDropView;
import net.wellevo.matchup.nearby.NearbyTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

/** The message drop opens the common messages; dropping the user on one sends it. */
@RunWith(RobolectricTestRunner.class)
public class DragDropMessageTest extends NearbyTestBase {

    static final String SHIRA = "5eed000000000000000005";

    @Test
    public void dropsOnACommonMessageSendsIt() throws Exception {
        signIn("dragger@example.com", "Dragger");
        MainActivity activity = start();
        DragDropTest.drop(activity, SHIRA, MessageDropView.class);
        // A null user id skips the double tap, because after the first drop the tray is already
        // open with the message options.
        DragDropTest.drop(activity, null, MessageOptionDropView.class);
        DragDropTest.waitForServer("Interactions/GetByLastIdV3", "{}", "\"Type\":\"Text\",\"DateTime\"");
        assertTrue(api("Interactions/GetByLastIdV3", "dragger@example.com", "{}").contains("\"To\":\"" + SHIRA + "\",\"From\""));
    }
}
