/*
 * Signs Dan in before start, opens Edit profile through the settings rows and waits for the form
 * to fill from the stored profile. It then overwrites the nickname and description, taps the
 * create button, and polls the stub server until the new nickname is stored.
 */
package net.wellevo.matchup.account;

import android.view.View;
import android.widget.EditText;

import net.wellevo.matchup.activities.MainActivity;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.fragments.EditProfileFragment;
import net.wellevo.matchup.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Edit profile from the settings: the form shows the stored profile, and a change is saved to it. */
@RunWith(RobolectricTestRunner.class)
public class EditProfileTest extends AccountTestBase {

    @Test
    public void editsProfileFromSettings() throws Exception {
        final String id = register("dan@example.com", "secret1", "Dan");
        signedInBefore("dan@example.com", "secret1", id);
        MainActivity activity = start();
        openSettings(activity, activity.getString(R.string.profile_settings), activity.getString(R.string.edit_profile));
        final View form = shows(activity, EditProfileFragment.class);
        // The form fills after a load, so the nickname is polled instead of read at once.
        assertTrue("the stored nickname shows", until(new Callable<Boolean>() {
            public Boolean call() {
                return "Dan".equals(((EditText) form.findViewById(R.id.nicknameText)).getText().toString());
            }
        }));
        type(form, R.id.nicknameText, "Daniel");
        type(form, R.id.saySomethingText, "Runner, reader.");
        // The save button keeps the createButton id when the form edits an existing profile.
        form.findViewById(R.id.createButton).performClick();

        // Polling the nickname waits for the save; the description is then read once, on the
        // assumption that it was saved with the nickname.
        assertTrue(until(new Callable<Boolean>() {
            public Boolean call() {
                return "Daniel".equals(StubServer.get().profile(id).get("Nickname"));
            }
        }));
        Map<String, Object> profile = StubServer.get().profile(id);
        assertEquals("Runner, reader.", profile.get("Description"));
    }
}
