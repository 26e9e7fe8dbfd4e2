/*
 * Has bob call while the app is in front and answers with the call row's answer button. The call
 * record must go from Requested to Accepted, an activity must be started from the home screen, and
 * a connection with bob must follow.
 */
package net.wellevo.matchup.video;

import net.wellevo.matchup.common.video.R;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A private call to the app's user while the app is in front, answered from the call's row in the chat. */
@RunWith(RobolectricTestRunner.class)
public class ChatRowAnswerTest extends VideoTestBase {

    @Test
    public void answerFromChatRow() throws Exception {
        bobCalls(false);
        callRow().findViewById(R.id.answer_call).performClick();
        assertTrue(callHas(bobEmail, "R", "Requested", "Accepted"));
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // peek leaves the started intent in place, unlike getNextStartedActivity, which
                // takes it.
                return shadowOf(home).peekNextStartedActivity() != null;
            }
        }, 5000));
        connectsWithBob(home);
    }
}
