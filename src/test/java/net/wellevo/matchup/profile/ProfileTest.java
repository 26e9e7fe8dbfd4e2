/*
 * Opens NOA's profile from the nearby grid and checks its details, one photo shown large and the
 * followers page. It then backs out to the grid and opens the signed-in user's own profile. The
 * own following count rests on one follow added through the API before the activity starts.
 */
package net.wellevo.matchup.profile;

import android.view.View;

import net.wellevo.matchup.activities.MainActivity;
import net.wellevo.matchup.caching.ImageViewModelResolver;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.nearby.NearbyTestBase;
import net.wellevo.matchup.viewmodels.MainViewModel;
import net.wellevo.matchup.viewmodels.SingleImageViewModel;
import net.wellevo.matchup.viewmodels.UserViewModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** A user's profile from the nearby grid (details, photos, one photo large, followers) and the own profile (following). */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends NearbyTestBase {

    @Test
    public void showsAUsersProfileAndTheOwnOne() throws Exception {
        // signIn returns the new user's id, which is used later to find the own cell in the grid.
        final String me = signIn("viewer@example.com", "Viewer");
        // This runs before start, so the own profile already shows a following count of 1 and a
        // following page with one name.
        api("Follow/Add", "viewer@example.com", "\"" + TAMAR + "\"");
        final MainActivity activity = start();
        final View root = activity.getWindow().getDecorView();

        tap(cell(activity, NOA));
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text(root, R.id.usernameText).startsWith("Noa, ") && gridOf(root, R.id.userImagesGridView).getChildCount() == 2;
            }
        }, 10000));
        assertEquals("Coffee by the sea.", text(root, R.id.descriptionText));
        assertEquals("2", text(root, R.id.photosAmountText));
        assertEquals("3", text(root, R.id.followersAmountText));
        assertEquals("Online", text(root, R.id.onlineText));

        // a photo opens large, its bytes from the server's storage
        tap(gridOf(root, R.id.userImagesGridView).getChildAt(0));
        // The cast relies on the user profile being the active view model right after the photo
        // tap.
        final SingleImageViewModel single = ((UserViewModel) MainViewModel.getInstance().getActiveViewModel()).getSingleImageViewModel();
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shown(root, R.id.galleryViewPager) != null
                        && ImageViewModelResolver.getInstance().getImageViewModel(NOA, single.getSelectedImage()).getImage() != null;
            }
        }, 10000));
        // Goes back from the large photo to the profile, where the followers layout is tapped.
        activity.onBackPressed();
        idleFor(500);

        // the followers page
        tap(shown(root, R.id.followersLayout));
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // This is exact list equality, so both the names and their order on the page must
                // match.
                return names(root).equals(Arrays.asList("Yael", "Tamar", "Maya"));
            }
        }, 10000));

        // back on the grid, the own cell opens the own profile: no chat, a camera, the following page
        while (MainViewModel.getInstance().getActiveViewModel() != MainViewModel.getInstance().getnearbyFilterViewModel()) {
            // One back press at a time until the nearby filter model is active again, however many
            // pages are open.
            activity.onBackPressed();
            idleFor(500);
        }
        tap(cell(activity, me));
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The own name is compared exactly, unlike the other user's, which is only checked
                // as the start of the text before a comma.
                return text(root, R.id.usernameText).equals("Viewer") && "1".equals(text(root, R.id.followingAmountText));
            }
        }, 10000));
        assertNull(shown(root, R.id.chatLayout));
        assertNotNull(shown(root, R.id.cameraButton));
        tap(shown(root, R.id.followingAccountLayout));
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return names(root).equals(Arrays.asList("Tamar"));
            }
        }, 10000));
    }
}
