/*
 * Checks blocking from a profile's menu and unblocking from the block list. The test opens NOA's
 * profile and uses its block command. It waits until the server's block list holds NOA, the grid
 * is active again and NOA has left both its cells and its results; the block notice must then name
 * Noa. The notice's link opens the block list, where Noa is unblocked until the server's list
 * drops NOA. After the dialog closes, a pull must bring NOA back into the grid.
 */
package net.wellevo.matchup.profile;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;

import net.wellevo.matchup.activities.MainActivity;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.fragments.BlockListDialogFragment;
import net.wellevo.matchup.nearby.NearbyTestBase;
import net.wellevo.matchup.viewmodels.MainViewModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Block from a profile's menu: the profile closes and the user leaves the grid; unblocked from the block list, they come back
 *  with the grid's next load. */
@RunWith(RobolectricTestRunner.class)
public class BlockTest extends NearbyTestBase {

    @Test
    public void blocksAUserAndUnblocksFromTheBlockList() throws Exception {
        signIn("blocker@example.com", "Blocker");
        final MainActivity activity = start();
        final View root = activity.getWindow().getDecorView();
        // The tap opens NOA's profile, and the wait lasts until the shown user name begins with
        // Noa.
        tap(cell(activity, NOA));
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text(root, R.id.usernameText).startsWith("Noa");
            }
        }, 10000));

        FollowTest.menuButton(activity, R.id.usercommand_block).performClick();
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // The block list is fetched with a null body; the profile must have closed, and
                // NOA must be gone from both the shown cells and the filter's results.
                return api("Block/GetBlockList", "blocker@example.com", "null").contains(NOA)
                        && MainViewModel.getInstance().getActiveViewModel() == MainViewModel.getInstance().getnearbyFilterViewModel()
                        && cell(activity, NOA) == null && !MainViewModel.getInstance().getnearbyFilterViewModel().getResults().contains(NOA);
            }
        }, 10000));
        // The notice begins with the blocked user's nickname followed by a space.
        assertTrue(text(root, R.id.blockText).startsWith("Noa "));

        // the notice's link opens the block list, where Noa is unblocked
        shown(root, R.id.blockListButton).performClick();
        // Gives the block list dialog time to be added before it is searched for.
        idleFor(1000);
        final DialogFragment list = blockList(activity);
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return names(list.getView()).contains("Noa");
            }
        }, 10000));
        // The first shown blockingImage is Noa's, since Noa is the only user this account blocked.
        shown(list.getView(), R.id.blockingImage).performClick();
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return !api("Block/GetBlockList", "blocker@example.com", "null").contains(NOA);
            }
        }, 10000));
        list.dismiss();
        // the grid shows Noa again from its next load
        pull(activity);
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return cell(activity, NOA) != null;
            }
        }, 10000));
    }

    /**
     * Returns the first BlockListDialogFragment among the activity's fragments; with none, it
     * throws an AssertionError so the test fails with a clear message instead of a
     * NullPointerException.
     */
    static DialogFragment blockList(MainActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof BlockListDialogFragment)
                return (DialogFragment) f;
        throw new AssertionError("no block list");
    }
}
