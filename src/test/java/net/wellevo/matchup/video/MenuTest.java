/*
 * Exercises the video screen's menu during a random chat with bob. menu() opens the menu with
 * R.id.button, clicks an item and idles for 300 ms. One test mutes the microphone and the sound,
 * checking the local and remote streams read through field() and the stored mute flag, and then
 * switches the camera. The other test registers a text-sharing activity, shares, blocks bob, and
 * then checks the server's block list and that bob's peer received "throw".
 */
package net.wellevo.matchup.video;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.ViewGroup;
import android.widget.TextView;

import net.wellevo.matchup.common.video.R;
import net.wellevo.matchup.common.video.VideoComponent;
import net.wellevo.matchup.services.ServiceProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.MediaStream;
import org.webrtc.VideoCapturer;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The video screen's menu during a random video chat. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest extends VideoTestBase {

    /**
     * An item is reachable only after the menu is open, so the two clicks must happen in this
     * order.
     */
    private void menu(int item) {
        video.findViewById(R.id.button).performClick();
        video.findViewById(item).performClick();
        idleFor(300);
    }

    @Test
    public void muteMicrophoneAndSoundAndSwitchCamera() throws Exception {
        annMeetsBob();
        final VideoComponent component = VideoComponent.getInstance();
        menu(R.id.menu4);
        // mLocalStream is read by reflection; its first audio track is the microphone.
        assertFalse(((MediaStream) field(component, "mLocalStream")).audioTracks.get(0).enabled());
        // The item's second child is its label, which now reads as the microphone being off.
        assertEquals(video.getString(R.string.microphone_off), ((TextView) ((ViewGroup) video.findViewById(R.id.menu4)).getChildAt(1)).getText());
        menu(R.id.menu5);
        assertFalse(((MediaStream) field(component, "mRemoteStream")).audioTracks.get(0).enabled());
        // Muting the sound is also kept in the shared preferences service.
        assertTrue(ServiceProvider.getInstance().getSharedPreferencesService().getVideoAudioMuted());

        menu(R.id.menu2);
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // The switch is complete when the capturer's device name reports the back camera,
                // and the test waits up to 3 s for it.
                return ((VideoCapturer) field(component.getClient(), "videoCapturer")).getDeviceName().contains("Facing back");
            }
        }, 3000));
    }

    @Test
    public void blockAndShare() throws Exception {
        Peer b = annMeetsBob();
        // the device has a messaging app that shares text
        ComponentName messenger = new ComponentName("com.whatsapp", "com.whatsapp.Share");
        // Registers an activity together with a plain-text ACTION_SEND filter, so the device has
        // an app that can take the share.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(messenger);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(messenger,
                new IntentFilter(Intent.ACTION_SEND, "text/plain"));
        menu(R.id.menu3);
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Intent chooser = shadowOf(video).peekNextStartedActivity();
                return chooser != null && ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT)
                        .startsWith(video.getString(net.wellevo.matchup.R.string.share_message));
            }
        }, 20000));

        menu(R.id.menu1);
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Reads the block list from the server and waits until it contains bob's id.
                return api(annEmail, "api/Block/GetBlockList", "null").contains(bob);
            }
        }, 5000));
        // Blocking must also have sent the peer a "throw" message.
        assertTrue(b.got("throw"));
    }
}
