/*
 * Runs one create-account form through five refused attempts in a row and then checks that nothing
 * was stored. Each attempt rewrites every field through create() and waits for its own message.
 * Because message() lets the previous crouton pass, the checks must follow the order of the
 * attempts. A fresh captcha code is read before each attempt except the one that types wrong.
 */
package net.wellevo.matchup.account;

import android.view.View;

import net.wellevo.matchup.activities.MainActivity;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.stubserver.StubServer;
import net.wellevo.matchup.viewmodels.CreateMatchupAccountViewModel;
import net.wellevo.matchup.viewmodels.MainViewModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import static net.wellevo.matchup.account.CreateAccountTest.captcha;
import static net.wellevo.matchup.account.CreateAccountTest.create;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** What the create-account form refuses, on the device and on the identity server. */
@RunWith(RobolectricTestRunner.class)
public class CreateAccountRulesTest extends AccountTestBase {

    @Test
    public void refusesShortPasswordUntickedTermsWrongCaptchaAndTakenEmail() throws Exception {
        // Registered before start, so the last attempt meets an address the server already holds.
        register("taken@example.com", "secret1", "Taken");
        MainActivity activity = start();
        View form = openLogin(activity);
        final CreateMatchupAccountViewModel viewModel = MainViewModel.getInstance().getLoginViewModel().getCreateMatchupAccountViewModel();

        // Five characters with everything else valid, so only the length rule can refuse this
        // attempt.
        create(form, "new@example.com", "12345", captcha(form), true);
        assertTrue(message(activity, R.string.password_length_condition));
        create(form, "new@example.com", "secret1", captcha(form), false);
        assertTrue(message(activity, R.string.please_approve_terms));
        create(form, "new-example.com", "secret1", captcha(form), true);
        assertTrue(message(activity, R.string.email_not_valid));

        // Kept so the captcha drawn after the wrong code can be told apart from the one in use
        // now.
        final String shown = viewModel.getCaptchaCypher();
        create(form, "new@example.com", "secret1", "wrong", true);
        assertTrue(message(activity, R.string.image_verification_incorrect));
        assertTrue("a new captcha is drawn", until(new Callable<Boolean>() {
            public Boolean call() {
                return viewModel.getCaptchaCypher() != null && !viewModel.getCaptchaCypher().equals(shown);
            }
        }));

        create(form, "taken@example.com", "secret1", captcha(form), true);
        assertTrue(message(activity, R.string.email_already_exists));

        // After all the refusals there is no account for the new address, no user and no kept
        // token.
        assertNull(StubServer.get().userIdOf("new@example.com"));
        assertEquals("NON_REGISTERED", userId());
        assertNull(storedToken());
    }
}
