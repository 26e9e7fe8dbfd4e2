/*
 * Starts from Dan's account settings, taps Delete profile and confirms in the dialog that opens.
 * Afterwards the account must be gone from the server and the app back to no user. The token must
 * be cleared, the create-account form must show and the home screen must have been requested.
 */
package net.wellevo.matchup.account;

import android.app.Dialog;
import android.content.Intent;

import net.wellevo.matchup.activities.MainActivity;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.fragments.LoginFragment;
import net.wellevo.matchup.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Delete profile and account from the account settings, after confirming: both are gone and the user is out. */
@RunWith(RobolectricTestRunner.class)
public class DeleteAccountTest extends AccountTestBase {

    @Test
    public void deletesProfileAndAccount() throws Exception {
        MainActivity activity = openAccountSettings();
        // Read before deleting, because userId reads NON_REGISTERED afterwards.
        final String id = userId();
        click(activity.findViewById(R.id.guillotine_content), activity.getString(R.string.delete_profile));
        // The latest dialog is the confirmation the tap opened; OK there starts the deletion.
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.okButton).performClick();

        assertTrue(message(activity, R.string.profile_deleted_successfully));
        assertTrue(until(new Callable<Boolean>() {
            public Boolean call() {
                return StubServer.get().userIdOf("dan@example.com") == null && "NON_REGISTERED".equals(userId());
            }
        }));
        assertNull(StubServer.get().profile(id));
        assertNull(storedToken());
        shows(activity, LoginFragment.class);
        // Taken from the application's started activities; it must carry CATEGORY_HOME.
        Intent home = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }
}
