/*
 * Opens help and support from the side menu, taps send feedback, and fills in the subject and
 * content of the latest dialog. After sending, it checks the first report the stub server holds.
 */
package net.wellevo.matchup.settings;

import android.app.Dialog;
import android.widget.EditText;

import net.wellevo.matchup.activities.MainActivity;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.images.ImagesTestBase;
import net.wellevo.matchup.stubserver.StubServer;
import net.wellevo.matchup.viewmodels.MainViewModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import static org.junit.Assert.assertEquals;

/** Settings, help and support, send feedback: the filled-in feedback reaches the server. */
@RunWith(RobolectricTestRunner.class)
public class HelpSettingsTest extends ImagesTestBase {

    @Test
    public void sendsFeedback() throws Exception {
        String userId = signIn("help@x.com", "secret1", "Help");
        MainActivity a = start();
        a.findViewById(R.id.drawerToggle).performClick();
        run(1000);
        clickSection(a, MainViewModel.getInstance().getPreferencesViewModel().getSettingsViewModel().getHelpSupportSectionViewModel());
        // The send feedback entry sits in the platform fragment shown in guillotine_content.
        a.getFragmentManager().findFragmentById(R.id.guillotine_content).getView().findViewById(R.id.sendFeedbackSettingsMenu).performClick();
        run(500);
        Dialog feedback = ShadowDialog.getLatestDialog();
        ((EditText) feedback.findViewById(R.id.subject)).setText("Photos");
        ((EditText) feedback.findViewById(R.id.content)).setText("Uploading works well.");
        feedback.findViewById(R.id.okButton).performClick();
        // There is no polling here: the report must reach the server within these 1.5 seconds of
        // run.
        run(1500);

        // Index 0 assumes this feedback is the only report sent so far in the test.
        Map<String, Object> report = StubServer.get().getReports().get(0);
        assertEquals("Feedback", report.get("Kind"));
        // From must be the id that signIn returned.
        assertEquals(userId, report.get("From"));
        assertEquals("Photos", report.get("Subject"));
        assertEquals("Uploading works well.", report.get("Content"));
    }
}
