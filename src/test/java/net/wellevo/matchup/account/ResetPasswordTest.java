/*
 * Drives the reset form in account settings and then checks both sides of the change. The stub
 * server must accept the new password and refuse the old one, and the app must have saved the new
 * credentials and token. The server check is polled with until, because the reset finishes after
 * the click returns.
 */
package net.wellevo.matchup.account;

import android.view.View;

import net.wellevo.matchup.activities.MainActivity;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.stubserver.StubServer;
import net.wellevo.matchup.viewmodels.handlers.LoginWithMatchupBasicActivityHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Reset password from the account settings: the identity server takes the new password and the app keeps it. */
@RunWith(RobolectricTestRunner.class)
public class ResetPasswordTest extends AccountTestBase {

    /**
     * Fills all three fields inside the guillotine_content page before clicking, so the reset
     * button only ever acts on the final values.
     */
    static void reset(MainActivity activity, String current, String next, String confirm) {
        View page = activity.findViewById(R.id.guillotine_content);
        type(page, R.id.currentPasswordText, current);
        type(page, R.id.newPasswordText, next);
        type(page, R.id.confirmPasswordText, confirm);
        page.findViewById(R.id.resetPasswordButton).performClick();
    }

    @Test
    public void changesPassword() throws Exception {
        MainActivity activity = openAccountSettings();
        reset(activity, "secret1", "secret2", "secret2");

        assertTrue(until(new Callable<Boolean>() {
            public Boolean call() {
                return StubServer.get().signsIn("dan@example.com", "secret2");
            }
        }));
        // The old password is checked only after the new one works, so a refusal here can't come
        // from a reset that hasn't landed yet.
        assertFalse(StubServer.get().signsIn("dan@example.com", "secret1"));
        // Idling 500 ms runs queued work before the saved password and the token are read back;
        // the token is stored as email:password.
        idleFor(500);
        assertEquals("secret2", LoginWithMatchupBasicActivityHandler.getCredentialsFromSharedPreferences().Password);
        assertEquals("dan@example.com:secret2", storedToken());
    }
}
