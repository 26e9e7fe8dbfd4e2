/*
 * Checks three refusals made by the form itself: an email with no top-level domain, an empty
 * password, and a forgot-password address without an @. Each must show its own message. At the end
 * nothing may have reached the server: the user is still NON_REGISTERED, no token is stored and
 * the stub holds no reset token for the account.
 */
package net.wellevo.matchup.account;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import net.wellevo.matchup.activities.MainActivity;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** What the sign-in form and its forgot-password dialog refuse before asking the identity server. */
@RunWith(RobolectricTestRunner.class)
public class SignInRulesTest extends AccountTestBase {

    @Test
    public void refusesBadEmailAndEmptyPassword() throws Exception {
        register("dan@example.com", "secret1", "Dan");
        MainActivity activity = start();
        View form = openSignIn(activity);
        type(form, R.id.emailEditText, "dan@example");
        type(form, R.id.passwordText, "secret1");
        form.findViewById(R.id.loginButton).performClick();
        assertTrue(message(activity, R.string.email_not_valid));
        // The same form is reused with the email corrected, so only the empty password can raise
        // the second message.
        type(form, R.id.emailEditText, "dan@example.com");
        type(form, R.id.passwordText, "");
        form.findViewById(R.id.loginButton).performClick();
        assertTrue(message(activity, R.string.please_enter_password));

        form.findViewById(R.id.forgotMyPasswordTextView).performClick();
        // The wait lets the dialog appear before ShadowDialog.getLatestDialog picks it up.
        idleFor(300);
        Dialog forgot = ShadowDialog.getLatestDialog();
        ((EditText) forgot.findViewById(R.id.emailAddressText)).setText("dan");
        forgot.findViewById(R.id.okButton).performClick();
        assertTrue(message(activity, R.string.enter_valid_email));

        // A full second of idle time gives any stray request time to land, so the checks below
        // show that nothing was sent.
        idleFor(1000);
        assertEquals("NON_REGISTERED", userId());
        assertNull(storedToken());
        assertNull(StubServer.get().resetToken("dan@example.com"));
    }
}
