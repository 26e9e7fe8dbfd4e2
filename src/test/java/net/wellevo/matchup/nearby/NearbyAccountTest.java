/*
 * Checks the grid for a signed-in account without photos. It waits until the server's user record
 * holds the device's point and the own cell is first. Scrolling to the end must load 41 cells, the
 * 40 seeded users plus the account itself. Cell 30 must be sharp and cells 31 and 40 blurred.
 * Tapping the online filter must store Online and narrow the results to 18, with NOA in and YAEL
 * out. A second tap must store Offline and bring YAEL back.
 */
package net.wellevo.matchup.nearby;

import net.wellevo.matchup.activities.MainActivity;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.controls.AmazingGridView;
import net.wellevo.matchup.services.ServiceProvider;
import net.wellevo.matchup.viewmodels.MainViewModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A signed-in user without photos: the location reaches the server, the own cell comes first, users past 30 are blurred;
 *  the Online/Offline filter. */
@RunWith(RobolectricTestRunner.class)
public class NearbyAccountTest extends NearbyTestBase {

    @Test
    public void locationIsSentUsersPast30AreBlurredAndFilterShowsOnlineOnes() throws Exception {
        final String me = signIn("walker@example.com", "Walker");
        final MainActivity activity = start();
        final AmazingGridView grid = grid(activity);
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Both conditions are polled together because the location upload and the grid's
                // reload happen on their own timing; the point is matched as the exact text with
                // six decimals.
                return api("Users/User", "walker@example.com", "\"" + me + "\"").contains("POINT(34.781800 32.085300)")
                        && cell(activity, me) == grid.getChildAt(0);
            }
        }, 20000));

        // scrolling down loads the rest; the cells past position 30 are blurred
        grid.setSelection(grid.getAdapter().getCount() - 1);
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The count rises from one page to all 41 only once the next page has been loaded.
                return grid.getAdapter().getCount() == 41;
            }
        }, 10000));
        // Selecting position 40 brings the last rows into view, which cell needs, since it returns
        // null for a user whose row is not shown.
        grid.setSelection(40);
        idleFor(1000);
        // Blurring must start right after the first 30 positions: 30 is sharp, while 31 and the
        // last, 40, are blurred.
        assertFalse(cell(activity, "5eed000000000000000030").getViewModel().isBlurred());
        assertTrue(cell(activity, "5eed000000000000000031").getViewModel().isBlurred());
        assertTrue(cell(activity, "5eed000000000000000040").getViewModel().isBlurred());

        // the online filter (open here: no billing service means Matchup Extra) shows only who is online, then all again
        tap(activity.findViewById(R.id.nearbyOnlineButton));
        assertEquals("Online", ServiceProvider.getInstance().getSharedPreferencesService().getNearbyFilter());
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                List<String> results = MainViewModel.getInstance().getnearbyFilterViewModel().getResults();
                // The view model's results and the adapter's count must both be 18, so the grid
                // has been redrawn from the filtered list, not only filtered in the model.
                return results.size() == 18 && results.contains(NOA) && !results.contains(YAEL) && grid.getAdapter().getCount() == 18;
            }
        }, 10000));
        tap(activity.findViewById(R.id.nearbyOnlineButton));
        assertEquals("Offline", ServiceProvider.getInstance().getSharedPreferencesService().getNearbyFilter());
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return MainViewModel.getInstance().getnearbyFilterViewModel().getResults().contains(YAEL);
            }
        }, 10000));
    }
}
