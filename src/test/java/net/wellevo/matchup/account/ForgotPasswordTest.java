/*
 * Registers Dan without signing in, opens the sign-in form and asks for a reset through the Forgot
 * my password dialog. The reset token that the stub server records is then typed as the password
 * on the same form. The test waits until the app's user id is Dan's.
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

import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;

/** Forgot password: the sign-in form's dialog asks the identity server for a reset, whose token then signs in. */
@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordTest extends AccountTestBase {

    @Test
    public void sendsResetAndItsTokenSignsIn() throws Exception {
        final String id = register("dan@example.com", "secret1", "Dan");
        MainActivity activity = start();
        View form = openSignIn(activity);
        form.findViewById(R.id.forgotMyPasswordTextView).performClick();
        idleFor(300);
        Dialog forgot = ShadowDialog.getLatestDialog();
        ((EditText) forgot.findViewById(R.id.emailAddressText)).setText(" dan@example.com ");
        forgot.findViewById(R.id.okButton).performClick();
        assertTrue("a reset is mailed", until(new Callable<Boolean>() {
            public Boolean call() {
                return StubServer.get().resetToken("dan@example.com") != null;
            }
        }));

        type(form, R.id.emailEditText, "dan@example.com");
        // The token goes into the password field of the ordinary sign-in.
        type(form, R.id.passwordText, StubServer.get().resetToken("dan@example.com"));
        form.findViewById(R.id.loginButton).performClick();
        assertTrue(until(new Callable<Boolean>() {
            public Boolean call() {
                return id.equals(userId());
            }
        }));
    }
}
