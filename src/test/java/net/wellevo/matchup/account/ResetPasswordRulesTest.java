/*
 * Opens Dan's account settings and submits four password changes through ResetPasswordTest.reset,
 * each wrong in one way, and waits for each message in turn. At the end the server must still
 * accept secret1 and refuse secret2.
 */
package net.wellevo.matchup.account;

import net.wellevo.matchup.activities.MainActivity;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static net.wellevo.matchup.account.ResetPasswordTest.reset;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** What the password change refuses: empty, short or unconfirmed new passwords, and a wrong current one. */
@RunWith(RobolectricTestRunner.class)
public class ResetPasswordRulesTest extends AccountTestBase {

    @Test
    public void refusesEmptyShortUnconfirmedAndWrongCurrentPassword() throws Exception {
        MainActivity activity = openAccountSettings();
        // An empty first argument is refused with please_enter_password.
        reset(activity, "", "secret2", "secret2");
        assertTrue(message(activity, R.string.please_enter_password));
        reset(activity, "secret1", "12345", "12345");
        assertTrue(message(activity, R.string.password_length_condition));
        reset(activity, "secret1", "secret2", "secret3");
        assertTrue(message(activity, R.string.passwords_do_not_match));
        // Only the first argument is wrong here; the message expected is literal text, not a
        // string resource.
        reset(activity, "secret9", "secret2", "secret2");
        assertTrue(message(activity, "Reset password failed."));

        assertTrue(StubServer.get().signsIn("dan@example.com", "secret1"));
        assertFalse(StubServer.get().signsIn("dan@example.com", "secret2"));
    }
}
