/*
 * Checks reporting inside a live random pairing set up by annMeetsBob. One test taps the report
 * icon and confirms, then waits for Bob's side to get the strike and a throw message while the
 * server logs a video report. The other test has Bob report Ann three times over the hub,
 * dismissing each strike dialog. It then expects the hub to drop the pairing, the server to store
 * three strikes with an expiry, and a fresh video screen to show its countdown without creating a
 * client.
 */
package net.wellevo.matchup.video;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import net.wellevo.matchup.common.video.R;
import net.wellevo.matchup.common.video.VideoComponent;
import net.wellevo.matchup.data.VideoReportDTO;
import net.wellevo.matchup.services.ServiceProvider;
import net.wellevo.matchup.stubserver.StubServer;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Reporting the partner of a random video chat, and the strikes a reported user gets. */
@RunWith(RobolectricTestRunner.class)
public class ReportTest extends VideoTestBase {

    /** A 1x1 PNG, as base64. */
    private static final String FRAME = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==";

    /**
     * Reads the dialog Robolectric saw open last, so it must be called only after that dialog has
     * appeared. The test fails if the dialog's text view shows any other message.
     */
    private static AlertDialog dialog(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(text, ((TextView) dialog.findViewById(R.id.text)).getText().toString());
        return dialog;
    }

    @Test
    public void reportSendsTheFrameAndStrikesThePartner() throws Exception {
        final Peer b = annMeetsBob();
        video.findViewById(R.id.alertImage).performClick();
        // Gives the confirmation dialog time to open before dialog() picks up the latest one.
        idleFor(300);
        dialog(video.getString(R.string.do_you_want_to_report_inappropriate_behavior)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Both halves run asynchronously on Bob's hub: the strike delivery and the app ending the
        // pairing with throw. The poll therefore accepts either order within 5 s.
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return b.strikes.size() == 1 && b.got("throw");
            }
        }, 5000));
        assertEquals(ann, b.strikes.get(0).UserId);
        // The strike carries the screenshot the report sent, so an empty one means no frame was
        // attached.
        assertTrue(b.strikes.get(0).Screenshot.length() > 0);
        List<Map<String, Object>> reports = StubServer.get().getReports();
        // Takes the newest entry, so reports already in the list from earlier do not affect the
        // check.
        Map<String, Object> report = reports.get(reports.size() - 1);
        assertEquals("Video", report.get("Kind"));
        assertEquals(ann, report.get("From"));
        assertEquals(bob, report.get("UserId"));
    }

    @Test
    public void threeStrikesTakeTheUserOutOfVideoUntilTheBanEnds() throws Exception {
        final Peer b = annMeetsBob();
        // Each round waits until the stored strike count is exactly i and a strike dialog is
        // showing. Strikes are therefore counted one at a time: in round 2, a count still at 1
        // keeps the poll going.
        for (int i = 1; i <= 3; i++) {
            VideoReportDTO report = new VideoReportDTO();
            report.UserId = ann;
            report.Screenshot = FRAME;
            b.hub.invoke("ReportV2", report).get();
            // A final copy of i, because the anonymous Callable cannot capture the changing loop
            // variable.
            final int strikes = i;
            assertTrue(waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return ServiceProvider.getInstance().getSharedPreferencesService().getUserSettings().UserVideoSettings.AmountOfStrikes == strikes
                            && ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing();
                }
            }, 5000));
            // Dismissing the dialog means the next round's isShowing check can only pass on a
            // newly opened dialog.
            dialog(video.getString(R.string.you_got_a_strike)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // the third strike logs the user out of the video hub (the partner is dropped); the server bans her
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return b.events.contains("Thrown");
            }
        }, 5000));
        // Read back through the API as Ann, so the assertions check what the server stored rather
        // than the app's preferences.
        JsonNode settings = new ObjectMapper().readTree(api(annEmail, "api/Administration/GetUserSettings", "{}")).path("UserVideoSettings");
        assertEquals(3, settings.path("AmountOfStrikes").asInt());
        assertTrue(settings.path("Expiry").asLong() > 0);

        // back to the home screen and into video again: the screen shows the ban and connects to no one
        video.onBackPressed();  // leaves the session
        idleFor(500);
        video.onBackPressed();  // leaves the screen
        close(video);
        // Entering video again after the ban; startNext opens the screen this tap asked for.
        home.findViewById(net.wellevo.matchup.R.id.live_video_image).performClick();
        video = startNext(home);
        idleFor(1000);
        // A visible countdown together with no video client shows the ban blocked the connection,
        // not the screen itself.
        assertEquals(View.VISIBLE, video.findViewById(R.id.countDownLayout).getVisibility());
        assertNull(VideoComponent.getInstance().getClient());
    }
}
