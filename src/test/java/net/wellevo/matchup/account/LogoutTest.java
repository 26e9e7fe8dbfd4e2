/*
 * Boots Dan signed in, taps Profile settings and then Logout in the menu, and checks both the
 * device and the view models. Afterwards the create-account form must show, with no user id, no
 * token, the logged-out flag set and the menu collapsed.
 */
package net.wellevo.matchup.account;

import net.wellevo.matchup.activities.MainActivity;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.fragments.LoginFragment;
import net.wellevo.matchup.viewmodels.MainViewModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/** Log out from the profile settings: the session is gone from the device and the sign-up form shows. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest extends AccountTestBase {

    @Test
    public void logsOut() throws Exception {
        String id = register("dan@example.com", "secret1", "Dan");
        signedInBefore("dan@example.com", "secret1", id);
        MainActivity activity = start();
        openSettings(activity, activity.getString(R.string.profile_settings), activity.getString(R.string.logout));

        // The form appears on its own after logout, with no tap on the menu.
        shows(activity, LoginFragment.class);
        assertEquals("NON_REGISTERED", userId());
        assertNull(storedToken());
        assertFalse(MainViewModel.getInstance().getLoginViewModel().getIsLoggedIn());
        assertFalse("the menu closes", MainViewModel.getInstance().getBookmarkViewModel().getIsBookmarkExpanded());
    }
}
