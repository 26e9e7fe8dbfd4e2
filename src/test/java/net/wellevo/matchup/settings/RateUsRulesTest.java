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
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** Rate us from help and support: 1-2 stars offer feedback, 3-4 sharing, 5 the store; feedback opens the feedback form. */
@RunWith(RobolectricTestRunner.class)
public class RateUsRulesTest extends ImagesTestBase {

    @Test
    public void followUpDependsOnTheStars() throws Exception {
        signIn("rules@x.com", "secret1", "Rules");
        MainActivity a = start();
        a.findViewById(R.id.drawerToggle).performClick();
        run(1000);
        clickSection(a, MainViewModel.getInstance().getPreferencesViewModel().getSettingsViewModel().getHelpSupportSectionViewModel());
        a.getFragmentManager().findFragmentById(R.id.guillotine_content).getView().findViewById(R.id.rateUsSettingsMenu).performClick();
        run(500);
        View dialog = fragment(a.getSupportFragmentManager(), RateUsDialogFragment.class).getView();

        int[][] expected = {{1, View.VISIBLE, View.GONE, View.GONE}, {2, View.VISIBLE, View.GONE, View.GONE},
                {3, View.GONE, View.VISIBLE, View.GONE}, {4, View.GONE, View.VISIBLE, View.GONE}, {2, View.VISIBLE, View.GONE, View.GONE}};
        for (int[] e : expected) {
            ((ViewGroup) dialog.findViewById(R.id.ratingBar)).getChildAt(e[0] - 1).performClick();
            run(100);
            assertEquals("feedback after " + e[0], e[1], dialog.findViewById(R.id.feedbackButton).getVisibility());
            assertEquals("sharing after " + e[0], e[2], dialog.findViewById(R.id.sharingBar).getVisibility());
            assertEquals("store after " + e[0], e[3], dialog.findViewById(R.id.transferredToStoreText).getVisibility());
        }
        dialog.findViewById(R.id.feedbackButton).performClick();
        run(500);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.subject));
        assertEquals(2, MainViewModel.getInstance().getPreferencesViewModel().getUserRating());
    }
}
