/*
 * Pairs Ann with Bob, then connects a third user to the hub and taps next. The test passes when
 * Ann is in session with Cyd, Bob has received a throw message, and the view model's partner id
 * has moved from Bob to Cyd.
 */
package net.wellevo.matchup.video;

import net.wellevo.matchup.common.video.R;
import net.wellevo.matchup.viewmodels.MainViewModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The random video chat: two users meet through the hub, and "next" moves on to another one. */
@RunWith(RobolectricTestRunner.class)
public class RouletteTest extends VideoTestBase {

    @Test
    public void twoUsersMeetAndNextMovesOn() throws Exception {
        Peer b = annMeetsBob();
        assertEquals(bob, MainViewModel.getInstance().getVideoViewModel().getUserId());

        String cyd = newUser("cyd@x.com", "Cyd");
        // Cyd is connected before the tap, so the hub has someone waiting to pair with next.
        Peer c = new Peer("cyd@x.com", cyd, null, null).start();
        video.findViewById(R.id.nextGuyImage).performClick();
        assertTrue(inSession(video, c, 10000));
        assertTrue(b.got("throw"));
        assertEquals(cyd, MainViewModel.getInstance().getVideoViewModel().getUserId());
    }
}
