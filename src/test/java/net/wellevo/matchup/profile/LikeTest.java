/*
 * Likes and unlikes the first photo of NOA's profile in the large view, checking the server's
 * Like/Check and the count under the photo. Between the two taps it opens the list of likers from
 * that count. likesDialog finds that list among the activity's fragments.
 */
package net.wellevo.matchup.profile;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;

import net.wellevo.matchup.activities.MainActivity;
import net.wellevo.matchup.caching.ImageViewModelResolver;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.fragments.ImageLikesDialogFragment;
import net.wellevo.matchup.nearby.NearbyTestBase;
import net.wellevo.matchup.viewmodels.MainViewModel;
import net.wellevo.matchup.viewmodels.UserViewModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;

/** Like and unlike a photo shown large, and who liked it. */
@RunWith(RobolectricTestRunner.class)
public class LikeTest extends NearbyTestBase {

    @Test
    public void likesAPhotoShowsWhoLikedItAndUnlikes() throws Exception {
        signIn("liker@example.com", "Liker");
        final MainActivity activity = start();
        final View root = activity.getWindow().getDecorView();
        tap(cell(activity, NOA));
        // NOA's grid shows two photos once the profile has loaded; the first one is then opened.
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return gridOf(root, R.id.userImagesGridView).getChildCount() == 2;
            }
        }, 10000));
        tap(gridOf(root, R.id.userImagesGridView).getChildAt(0));
        // The active view model must be a UserViewModel here. Its single-image model names the
        // photo now open, which the Like/Check identifier needs.
        final String image = ((UserViewModel) MainViewModel.getInstance().getActiveViewModel()).getSingleImageViewModel().getSelectedImage();
        final String identifier = "{\"UserId\":\"" + NOA + "\",\"ImageId\":\"" + image + "\"}";
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The like is tapped only after the image bytes have arrived and the count reads
                // 0, so the later 1 comes from this tap.
                return ImageViewModelResolver.getInstance().getImageViewModel(NOA, image).getImage() != null && "0".equals(text(root, R.id.matchup_like_text));
            }
        }, 10000));

        tap(shown(root, R.id.matchup_like_image));
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return "true".equals(api("Like/Check", "liker@example.com", identifier)) && "1".equals(text(root, R.id.matchup_like_text));
            }
        }, 10000));

        // the count opens who liked it
        tap(shown(root, R.id.matchup_like_text));
        final DialogFragment likes = likesDialog(activity);
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Liker is the signed-in display name.
                return names(likes.getView()).contains("Liker");
            }
        }, 10000));
        likes.dismiss();
        idleFor(500);

        // A second tap on the same button removes the like: the server answers false and the count
        // goes back to 0.
        tap(shown(root, R.id.matchup_like_image));
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return "false".equals(api("Like/Check", "liker@example.com", identifier)) && "0".equals(text(root, R.id.matchup_like_text));
            }
        }, 10000));
    }

    static DialogFragment likesDialog(MainActivity activity) {
        // Returns the first ImageLikesDialogFragment found. With none, it throws an
        // AssertionError, which fails the test with a message instead of a later
        // NullPointerException.
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof ImageLikesDialogFragment)
                return (DialogFragment) f;
        throw new AssertionError("no likes dialog");
    }
}
