/*
 * Fills the create-account form once, with a valid captcha and the terms ticked, and checks the
 * outcome on the server, in the view model and in stored preferences. captcha() and create() have
 * package access so the rules test can reuse them on the same form. create() only fills the form
 * and taps; waiting is left to its callers.
 */
package net.wellevo.matchup.account;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import net.wellevo.matchup.activities.MainActivity;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.fragments.EditProfileFragment;
import net.wellevo.matchup.fragments.LoginFragment;
import net.wellevo.matchup.stubserver.StubServer;
import net.wellevo.matchup.viewmodels.CreateMatchupAccountViewModel;
import net.wellevo.matchup.viewmodels.MainViewModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Create account: the form's email, password, captcha and terms box make a stored account that is signed in. */
@RunWith(RobolectricTestRunner.class)
public class CreateAccountTest extends AccountTestBase {

    /** The code the captcha image on the form shows (read off the identity server, as a person reads the image). */
    static String captcha(final View form) {
        until(new Callable<Boolean>() {
            public Boolean call() {
                // The image appears only once the app holds a captcha, so the cypher read next
                // belongs to the picture shown.
                return ((ImageView) form.findViewById(R.id.captchaImage)).getDrawable() != null;
            }
        });
        CreateMatchupAccountViewModel viewModel = MainViewModel.getInstance().getLoginViewModel().getCreateMatchupAccountViewModel();
        // The stub server maps the cypher the app holds back to its code.
        return StubServer.get().captchaCode(viewModel.getCaptchaCypher());
    }

    static void create(View form, String email, String password, String code, boolean terms) {
        type(form, R.id.emailEditText, email);
        type(form, R.id.passwordText, password);
        // Every field is set on each call, so text from an earlier attempt never carries over.
        type(form, R.id.confirmCaptchaEditText, code);
        ((CheckBox) form.findViewById(R.id.loginApprovalCheckbox)).setChecked(terms);
        form.findViewById(R.id.createButton).performClick();
    }

    @Test
    public void createsAccountAndSignsIn() throws Exception {
        MainActivity activity = start();
        View form = openLogin(activity);
        // The spaces and capitals check that the address is stored trimmed and lower-cased: '
        // New@Mail-Box.example.com ' becomes new@mail-box.example.com.
        create(form, " New@Mail-Box.example.com ", "secret1", captcha(form), true);

        // The edit-profile form appearing after the tap is the sign that the account was made.
        shows(activity, EditProfileFragment.class);
        assertNotNull(StubServer.get().userIdOf("new@mail-box.example.com"));
        assertTrue(StubServer.get().signsIn("new@mail-box.example.com", "secret1"));
        assertTrue(MainViewModel.getInstance().getLoginViewModel().getIsLoggedIn());
        // This assertion expects the kept token to be the stored address, a colon, then the
        // password.
        assertEquals("new@mail-box.example.com:secret1", storedToken());
        assertNull(dialog(activity, LoginFragment.class));
    }
}
