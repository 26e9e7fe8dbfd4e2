/*
 * Registers an account and then signs in through the form twice. The first try uses the wrong
 * password and must show the invalid message while the user stays NON_REGISTERED. The second uses
 * the right one and is polled until userId equals the id that register returned. After that the
 * account dialog must be gone and the token stored as email:password, and the drawer toggle must
 * open the bookmark menu rather than the login dialog.
 */
package net.wellevo.matchup.account;

import android.view.View;

import net.wellevo.matchup.activities.MainActivity;
import net.wellevo.matchup.activities.MatchupAccountFragment;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.fragments.LoginFragment;
import net.wellevo.matchup.viewmodels.MainViewModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Sign in with email and password: a wrong password is refused, the right one signs the user in. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest extends AccountTestBase {

    @Test
    public void signsInWithEmailAndPassword() throws Exception {
        // Declared final so the anonymous Callable below can compare userId against it.
        final String id = register("dan@example.com", "secret1", "Dan");
        MainActivity activity = start();
        View form = openSignIn(activity);
        type(form, R.id.emailEditText, "dan@example.com");
        type(form, R.id.passwordText, "secret2");
        form.findViewById(R.id.loginButton).performClick();
        assertTrue(message(activity, R.string.username_or_password_invalid));
        assertEquals("NON_REGISTERED", userId());

        // The email typed earlier stays in the field, so only the password changes for the second
        // attempt.
        type(form, R.id.passwordText, "secret1");
        form.findViewById(R.id.loginButton).performClick();
        assertTrue(until(new Callable<Boolean>() {
            public Boolean call() {
                return id.equals(userId());
            }
        }));
        idleFor(500);
        assertNull(dialog(activity, MatchupAccountFragment.class));
        assertEquals("dan@example.com:secret1", storedToken());
        // With a signed-in user the toggle must expand the bookmark menu; the null LoginFragment
        // check shows it didn't ask for sign-in again.
        activity.findViewById(R.id.drawerToggle).performClick();
        idleFor(500);
        assertTrue("the menu opens", MainViewModel.getInstance().getBookmarkViewModel().getIsBookmarkExpanded());
        assertNull(dialog(activity, LoginFragment.class));
    }
}
