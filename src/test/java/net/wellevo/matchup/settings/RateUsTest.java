/*
 * Simulates a first launch with the install dated four days back and checks that no rating prompt
 * appears yet. It then moves the clock ten minutes on, sends the app to the background and brings
 * it back, and expects the prompt to be showing. Clicking the fifth star must start a view intent
 * for the store page and store a rating of 5 in the shared preferences service.
 */
package net.wellevo.matchup.settings;

import android.content.Intent;
import android.view.ViewGroup;

import net.wellevo.matchup.activities.MainActivity;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.fragments.RateUsDialogFragment;
import net.wellevo.matchup.images.ImagesTestBase;
import net.wellevo.matchup.services.ServiceProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** After days installed and ten minutes of use, coming back to the app asks for a rating; five stars lead to the store. */
@RunWith(RobolectricTestRunner.class)
public class RateUsTest extends ImagesTestBase {

    @Test
    public void promptedWhenDueAndFiveStarsOpenTheStore() throws Exception {
        // The prompt's pointing finger bounces for as long as the app is in front: frames come only as the
        // looper's time goes on, not by themselves, or running the looper would never end.
        ShadowChoreographer.setPaused(true);
        signIn("rate@x.com", "secret1", "Rater");
        installedDaysAgo(4);
        ActivityController<MainActivity> app = startController();
        serialWorkDone();
        // Only the installed days are met at this point, so the dialog fragment must still be
        // absent.
        assertNull(fragment(app.get().getSupportFragmentManager(), RateUsDialogFragment.class));
        // Moves Robolectric's system clock forward so that the ten minutes of use fall before the
        // app leaves the front.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        app.pause().stop();
        run(500);
        // The prompt is expected after returning through restart, start and resume, and the 2000
        // ms run lets it appear.
        app.restart().start().resume();
        run(2000);

        RateUsDialogFragment prompt = fragment(app.get().getSupportFragmentManager(), RateUsDialogFragment.class);
        ((ViewGroup) prompt.getView().findViewById(R.id.ratingBar)).getChildAt(4).performClick();
        run(3500);
        Intent store = shadowOf(app.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=net.wellevo.matchup", store.getDataString());
        assertEquals(5, ServiceProvider.getInstance().getSharedPreferencesService().getUserRating());
    }
}
