/*
 * Boots with Dan's account and session already on the device and checks that the app uses them
 * without any form. Right after start the app must be logged in and send the device location to
 * his profile. The menu must open instead of the create-account form, and the user id must be his.
 */
package net.wellevo.matchup.account;

import net.wellevo.matchup.activities.MainActivity;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.fragments.LoginFragment;
import net.wellevo.matchup.stubserver.StubServer;
import net.wellevo.matchup.viewmodels.MainViewModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** A signed-in user stays signed in on the next start: the kept session reaches the server as that user. */
@RunWith(RobolectricTestRunner.class)
public class NextStartTest extends AccountTestBase {

    @Test
    public void staysSignedInOnNextStart() throws Exception {
        final String id = register("dan@example.com", "secret1", "Dan");
        signedInBefore("dan@example.com", "secret1", id);
        MainActivity activity = start();

        assertTrue(MainViewModel.getInstance().getLoginViewModel().getIsLoggedIn());
        // The device location set in start() ends up on Dan's profile, which shows that requests
        // go out as him.
        assertTrue("the device's place reaches the user's profile", until(new Callable<Boolean>() {
            public Boolean call() {
                return StubServer.get().profile(id).get("Location") != null;
            }
        }));
        // While no one is signed in, this tap opens the create-account form; here it must open the
        // menu.
        activity.findViewById(R.id.drawerToggle).performClick();
        idleFor(500);
        assertTrue("the menu opens", MainViewModel.getInstance().getBookmarkViewModel().getIsBookmarkExpanded());
        assertNull(dialog(activity, LoginFragment.class));
        assertEquals(id, userId());
    }
}
