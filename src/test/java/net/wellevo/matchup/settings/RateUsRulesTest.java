/*
 * Brings up the rate-us prompt through an install age, ten minutes of clock and a trip to the
 * background and back. It then clicks stars in a set order and checks which follow-up shows after
 * each. It ends by opening the feedback form and checking the stored rating.
 */
package net.wellevo.matchup.settings;

import android.view.View;
import android.view.ViewGroup;

import net.wellevo.matchup.activities.MainActivity;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.fragments.RateUsDialogFragment;
import net.wellevo.matchup.images.ImagesTestBase;
import net.wellevo.matchup.viewmodels.MainViewModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** The rate-us prompt: 1-2 stars offer feedback, 3-4 sharing, 5 the store; feedback opens the feedback form. */
@RunWith(RobolectricTestRunner.class)
public class RateUsRulesTest extends ImagesTestBase {

    @Test
    public void followUpDependsOnTheStars() throws Exception {
        // The prompt's pointing finger bounces for as long as the app is in front: frames come only as the
        // looper's time goes on, not by themselves, or running the looper would never end.
        ShadowChoreographer.setPaused(true);
        signIn("rules@x.com", "secret1", "Rules");
        installedDaysAgo(4);
        ActivityController<MainActivity> app = startController();
        serialWorkDone();
        // The clock jumps ten minutes while the app is open, before it goes to the background.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        app.pause().stop();
        run(500);
        app.restart().start().resume();
        run(2000);
        View dialog = fragment(app.get().getSupportFragmentManager(), RateUsDialogFragment.class).getView();

        // Each row holds the stars, then the expected visibility of the feedback button, the
        // sharing bar and the store text. The last row goes back down from 4 to 2 to show that
        // sharing hides again.
        int[][] expected = {{1, View.VISIBLE, View.GONE, View.GONE}, {2, View.VISIBLE, View.GONE, View.GONE},
                {3, View.GONE, View.VISIBLE, View.GONE}, {4, View.GONE, View.VISIBLE, View.GONE}, {2, View.VISIBLE, View.GONE, View.GONE}};
        // Star n is child n - 1 of the rating bar, so 3 clicks the third child.
        for (int[] e : expected) {
            ((ViewGroup) dialog.findViewById(R.id.ratingBar)).getChildAt(e[0] - 1).performClick();
            assertEquals("feedback after " + e[0], e[1], dialog.findViewById(R.id.feedbackButton).getVisibility());
            assertEquals("sharing after " + e[0], e[2], dialog.findViewById(R.id.sharingBar).getVisibility());
            assertEquals("store after " + e[0], e[3], dialog.findViewById(R.id.transferredToStoreText).getVisibility());
        }
        dialog.findViewById(R.id.feedbackButton).performClick();
        run(500);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.subject));
        // The rating kept is the last one clicked, 2.
        assertEquals(2, MainViewModel.getInstance().getPreferencesViewModel().getUserRating());
    }
}
