/*
 * Covers the intro's slide count and which steps it locks. The first test clears the picture state
 * of a new user and opens the intro from the home screen's video button. It moves to the terms
 * slide, checks the terms text and that swiping forward is blocked, then clicks agree. That
 * finishes the intro, records it as finished and opens the video screen, and later taps go
 * straight to the video screen. The second test builds the intro directly, first with a picture
 * waiting for approval and then with an approved picture, and checks which steps can be swiped
 * past.
 */
package net.wellevo.matchup.video;

import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;

import com.github.paolorotolo.appintro.AppIntroViewPager;

import net.wellevo.matchup.common.video.IntroActivity;
import net.wellevo.matchup.common.video.R;
import net.wellevo.matchup.common.video.intro.ImageApprovalSlide;
import net.wellevo.matchup.common.video.intro.TermsOfServiceSlide;
import net.wellevo.matchup.services.ServiceProvider;
import net.wellevo.matchup.services.SharedPreferencesService;
import net.wellevo.matchup.viewmodels.MainViewModel;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The video intro shown on first use: its slides, and agreeing to the terms. */
@RunWith(RobolectricTestRunner.class)
public class IntroTest extends VideoTestBase {

    /**
     * Returns the first fragment of the given type held by the intro's fragment manager, and fails
     * the test if there is none. Callers first move the pager to the slide's page and idle, so
     * that the slide is there to find.
     */
    private static <T extends Fragment> T slide(IntroActivity intro, Class<T> type) {
        for (Fragment f : intro.getSupportFragmentManager().getFragments())
            if (type.isInstance(f))
                return type.cast(f);
        throw new AssertionError("no " + type.getSimpleName());
    }

    @Test
    public void firstUseShowsTheIntroThenTheVideoScreen() throws Exception {
        newUsers();
        home = startSignedIn(annEmail).get();
        SharedPreferencesService prefs = ServiceProvider.getInstance().getSharedPreferencesService();
        prefs.setFirstUploadedImageTime(0);  // no picture yet
        prefs.setHasApprovedThumbnail(false);
        home.findViewById(net.wellevo.matchup.R.id.live_video_image).performClick();
        IntroActivity intro = startNext(home);
        AppIntroViewPager pager = intro.getPager();
        assertEquals(5, pager.getAdapter().getCount());  // welcome, upload a picture, two slides, terms
        // Index 4 is the fifth page, the terms.
        pager.setCurrentItem(4);
        idleFor(300);
        View terms = slide(intro, TermsOfServiceSlide.class).getView();
        // The WebView receives the terms string as data, so the last loaded data is compared with
        // that string.
        assertEquals(intro.getString(R.string.video_terms_of_service), shadowOf((WebView) terms.findViewById(R.id.text)).getLastLoadData().data);
        // Swiping forward stays off on the terms page until the user agrees.
        assertFalse(pager.isNextPagingEnabled());

        ArrayList<View> agree = new ArrayList<View>();
        // The agree control is found by its shown text.
        terms.findViewsWithText(agree, intro.getString(R.string.video_agree), View.FIND_VIEWS_WITH_TEXT);
        agree.get(0).performClick();
        assertTrue(prefs.getIntroFinished());
        assertTrue(intro.isFinishing());
        String videoScreen = net.wellevo.matchup.common.video.MainActivity.class.getName();
        assertEquals(videoScreen, shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        // later visits go straight to the video screen
        home.findViewById(net.wellevo.matchup.R.id.live_video_image).performClick();
        assertEquals(videoScreen, shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theIntroWaitsForAnApprovedPictureAndLocksItsSteps() {
        SharedPreferencesService prefs = ServiceProvider.getInstance().getSharedPreferencesService();
        // a picture uploaded half an hour ago, not approved yet: the approval countdown, no swiping past it
        prefs.setHasApprovedThumbnail(false);
        // 30 * 60000 ms puts the upload thirty minutes before now.
        prefs.setFirstUploadedImageTime(System.currentTimeMillis() - 30 * 60000);
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        intro.getPager().setCurrentItem(1);
        idleFor(300);
        assertEquals(View.VISIBLE, slide(intro, ImageApprovalSlide.class).getView().findViewById(R.id.countDownTimeView).getVisibility());
        // Swiping past the approval slide is locked while the picture waits for approval.
        assertFalse(intro.getPager().isNextPagingEnabled());

        // an approved picture: no picture slide (the terms are fourth), and the video mark goes
        prefs.setHasApprovedThumbnail(true);
        MainViewModel.getInstance().getPreferencesViewModel().setHasVideoMark(true);
        intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        assertEquals(4, intro.getPager().getAdapter().getCount());
        // Building the intro with an approved picture clears the video mark that was set just
        // before.
        assertFalse(prefs.getHasVideoMark());
        intro.getPager().setCurrentItem(2);
        idleFor(300);
        // Page 2 is a plain slide and allows swiping on; page 3, the last of the four, is the
        // terms page and does not.
        assertTrue(intro.getPager().isNextPagingEnabled());
        intro.getPager().setCurrentItem(3);
        idleFor(300);
        assertFalse(intro.getPager().isNextPagingEnabled());
    }
}
