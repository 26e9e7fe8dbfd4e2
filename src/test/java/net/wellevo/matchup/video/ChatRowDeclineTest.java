/*
 * Has bob call while the app is in front and declines from the call row. The test checks that the
 * call record reaches Rejected, that the row's text becomes the rejected message with the answer
 * button gone, and that no activity was started.
 */
package net.wellevo.matchup.video;

import android.view.View;
import android.widget.TextView;

import net.wellevo.matchup.common.video.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A private call to the app's user while the app is in front, declined from the call's row in the chat. */
@RunWith(RobolectricTestRunner.class)
public class ChatRowDeclineTest extends VideoTestBase {

    @Test
    public void declineFromChatRow() throws Exception {
        bobCalls(false);
        View row = callRow();
        row.findViewById(R.id.dismiss_call).performClick();
        assertTrue(callHas(bobEmail, "R", "Requested", "Rejected"));
        assertEquals(home.getString(R.string.rejected_video_call), ((TextView) row.findViewById(R.id.videoText)).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.answer_call).getVisibility());
        // No started activity shows that declining never opens the call screen.
        assertNull(shadowOf(home).getNextStartedActivity());
    }
}
