/*
 * Checks the nearby grid for a guest. The first page holds 30 users, and scrolling to its last
 * cell loads the rest, 40 in all, after which there are no more. A newcomer registered at the
 * device's point must appear first after a pull to refresh. A tap on a user and a tap on the
 * online filter must both open the login fragment, and neither may change the active view or the
 * stored filter.
 */
package net.wellevo.matchup.nearby;

import net.wellevo.matchup.activities.MainActivity;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.controls.AmazingGridView;
import net.wellevo.matchup.fragments.LoginFragment;
import net.wellevo.matchup.services.ServiceProvider;
import net.wellevo.matchup.viewmodels.MainViewModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The nearby grid of a guest: more users load on scrolling, a pull refreshes it, and profiles and the filter ask to sign in. */
@RunWith(RobolectricTestRunner.class)
public class NearbyGuestTest extends NearbyTestBase {

    @Test
    public void guestPagesRefreshesAndIsAskedToSignIn() throws Exception {
        final MainActivity activity = start();
        final AmazingGridView grid = grid(activity);
        assertEquals(30, grid.getAdapter().getCount());

        // scrolling to the last cell loads the next page: all 40 seeded users
        grid.setSelection(29);
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return grid.getAdapter().getCount() == 40;
            }
        }, 10000));
        // All 40 seeded users are loaded, so no further page is expected.
        assertFalse(MainViewModel.getInstance().getnearbyFilterViewModel().getHasMoreResults());

        // someone new appears right at the device; a pull from the top of the grid shows them first
        final String newcomer = register("newcomer@example.com", "secret1", "Newcomer");
        // The newcomer's state is set to the device's own point, so after a refresh they are the
        // nearest user.
        api("Account/UpdateUserState", "newcomer@example.com", "\"POINT(34.7818 32.0853)\"");
        pull(activity);
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return cell(activity, newcomer) == grid.getChildAt(0);
            }
        }, 10000));

        // a tap on a user and the online filter ask a guest to sign in; the grid and the filter stay as they were
        tap(cell(activity, NOA));
        LoginFragment login = (LoginFragment) activity.getSupportFragmentManager().findFragmentByTag(LoginFragment.class.getCanonicalName());
        assertNotNull(login);
        // The active view model is still the nearby filter, so the tap opened no profile.
        assertTrue(MainViewModel.getInstance().getActiveViewModel() == MainViewModel.getInstance().getnearbyFilterViewModel());
        login.dismiss();
        // The login fragment is dismissed and given time to go before the next tap, so the next
        // check sees a new login fragment.
        idleFor(500);
        tap(activity.findViewById(R.id.nearbyOnlineButton));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(LoginFragment.class.getCanonicalName()));
        // The filter stays Offline because the guest was sent to sign in instead.
        assertEquals("Offline", ServiceProvider.getInstance().getSharedPreferencesService().getNearbyFilter());
    }
}
