/*
 * Starts a private call from the chat and checks the resulting intent: it aborts if not connected,
 * it names the callee, and the callee's call history shows only the request. The test then starts
 * the call screen and lets a Peer join as the callee with the same request id. It expects a
 * session and a successful call in the video view model. Finally the peer sends "throw", and the
 * call screen must finish.
 */
package net.wellevo.matchup.video;

import android.content.Intent;

import net.wellevo.matchup.common.video.webrtc.WebRtcClient;
import net.wellevo.matchup.viewmodels.MainViewModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A private call from the chat: the callee gets the request, joins, both connect; the callee hangs up. */
@RunWith(RobolectricTestRunner.class)
public class CallFromChatTest extends VideoTestBase {

    @Test
    public void callFromChatConnectsWhenTheCalleeJoinsAndEndsWhenHeHangsUp() throws Exception {
        Intent intent = annCallsBobFromChat();
        assertTrue(intent.getBooleanExtra("abortIfNotConnected", false));
        String requestId = intent.getStringExtra("requestId");
        assertEquals(bob, intent.getStringExtra("userId"));
        assertEquals(Arrays.asList("Requested"), callStatuses(bobEmail, requestId));

        video = startNext(home);
        // The Peer reuses the request id from the intent, so it joins this call and not a new one.
        final Peer b = new Peer(bobEmail, bob, ann, requestId).start();
        assertTrue(inSession(video, b, 10000));
        assertTrue(MainViewModel.getInstance().getVideoViewModel().getVideoCallSucceeded());

        // Bob hangs up: the call's screen closes
        b.send(b.partner, "throw", new WebRtcClient.WebRtcMessage());
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return video.isFinishing();
            }
        }, 5000));
    }
}
