/*
 * Taps Sign in with Facebook on the create-account form and checks that the activity it starts is
 * the SDK's LoginActivity. It answers that activity with RESULT_OK and no data, then expects the
 * failure message, the form still showing, no token and no user.
 */
package net.wellevo.matchup.account;

import android.app.Activity;

import net.wellevo.matchup.activities.MainActivity;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.fragments.LoginFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign in with Facebook: the SDK's login screen opens; with no Facebook here it fails, and the app says so. */
@RunWith(RobolectricTestRunner.class)
public class FacebookSignInTest extends AccountTestBase {

    @Test
    public void handlesFailedFacebookLogin() throws Exception {
        MainActivity activity = start();
        openLogin(activity).findViewById(R.id.matchup_loginWithFacebook).performClick();
        idleFor(500);
        // The login screen is started for result from MainActivity, so its intent is taken from
        // that activity's shadow.
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.facebook.LoginActivity", login.intent.getComponent().getClassName());

        // OK with null data gives the SDK no login result, so this path ends in the failure
        // message.
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, null);
        assertTrue(message(activity, R.string.facebook_login_failed));
        shows(activity, LoginFragment.class);
        assertNull(storedToken());
        assertEquals("NON_REGISTERED", userId());
    }
}
