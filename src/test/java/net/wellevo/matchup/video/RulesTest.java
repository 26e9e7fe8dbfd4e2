/*
 * Covers two ways a video attempt ends before it goes live. With the pair timeout cut to 2 s,
 * Ann's roulette pairing first meets a partner who never answers, then one who logs out after
 * being paired, and she must still meet a third user. Separately, Ann backs out of a private call
 * she started from chat, and the server must record it as aborted.
 */
package net.wellevo.matchup.video;

import android.content.Intent;

import net.wellevo.matchup.services.ServiceProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;

/** What ends a video pairing that never went live, and a private call its caller leaves before it connects. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest extends VideoTestBase {

    static {
        // A static block runs when the class loads, before any test starts the app. The 2 s value
        // lets the timeout fire well inside waitForEvents' 8 s limit.
        System.setProperty("matchup.videoPairTimeoutSeconds", "2");
    }

    /**
     * The silent flag is set before start, so the peer records Answer but never sends init and no
     * WebRTC connection forms.
     */
    private static Peer silentPeer(String name) throws Exception {
        Peer p = new Peer(name + "@x.com", newUser(name + "@x.com", name), null, null);
        p.silent = true;
        return p.start();
    }

    private static void waitForEvents(final Peer p, final String... events) {
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return p.events.containsAll(java.util.Arrays.asList(events));
            }
        }, 8000));
    }

    @Test
    public void aPairingThatNeverGoesLiveLetsTheUserMeetTheNextOne() throws Exception {
        newUsers();
        home = startSignedIn(annEmail).get();
        ServiceProvider.getInstance().getSharedPreferencesService().setIntroFinished(true);
        home.findViewById(net.wellevo.matchup.R.id.live_video_image).performClick();
        video = startNext(home);
        idleFor(1000);

        // a partner who never answers: the pairing times out
        Peer silent = silentPeer("sil");
        waitForEvents(silent, "Answer", "Timeout");
        // a partner who leaves before the video is up
        Peer leaving = silentPeer("lea");
        // Waiting for Answer makes sure this peer is paired with Ann before it logs out, so the
        // logout ends a pairing that is actually live.
        waitForEvents(leaving, "Answer");
        leaving.hub.invoke("Logout").get();
        idleFor(1000);
        // Ann waits for the next one, and meets her
        Peer next = new Peer("nex@x.com", newUser("nex@x.com", "Nex"), null, null).start();
        assertTrue(inSession(video, next, 10000));
    }

    @Test
    public void leavingAPrivateCallBeforeItConnectsAbortsIt() throws Exception {
        Intent intent = annCallsBobFromChat();
        video = startNext(home);
        idleFor(1000);
        // Leaving before the call connects; the request id checked next is the one the chat's
        // intent carried to the video screen.
        video.onBackPressed();
        assertTrue(callHas(bobEmail, intent.getStringExtra("requestId"), "Requested", "Aborted"));
        close(video);
    }
}
