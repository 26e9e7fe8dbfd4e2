/*
 * Covers the translation tool's normal work on the device set up by the base class. The tests
 * check the language chosen from the device, that a passed quiz is remembered, which units enter
 * the stack, voting for and adding suggestions, and skipping. Tests that change server data read
 * the unit back through unit() and also wait for the stack to move on to the next source text.
 * That way the checks run only after the tool has handled the reply.
 */
package net.wellevo.matchup.translate;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import net.wellevo.matchup.translate.viewmodels.MainViewModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class TranslateJobsTest extends TranslateTestBase {

    @Test
    public void languageOfTheDeviceIsChosen() {
        open();
        assertTrue(quiz().isShowing());
        Spinner spinner = (Spinner) activity.findViewById(R.id.languagesSpinner);
        assertEquals("Hebrew", String.valueOf(spinner.getSelectedItem()));
        assertEquals(5, spinner.getAdapter().getCount()); // Italian has no translation project
        // The device reports "iw", yet the chosen language carries the code "he", which is also
        // the code kept in the passed-quiz set.
        assertEquals("he", MainViewModel.getInstance().getSelectedLanguage().getLanguageCode());
    }

    @Test
    public void passedQuizIsRemembered() {
        open();
        answer(quiz(), true);
        assertFalse(activity.isFinishing());
        assertTrue(prefs().getPassedTestLanguages().contains("he"));
        // Clearing the recorded dialogs means the null check below sees only what the second
        // opening shows.
        ShadowDialog.reset();
        open();
        card("Send message");
        // With "he" now in the passed set, reopening the tool shows no quiz at all.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void stackHoldsUntranslatedUnitsNotDoneOnThisDevice() {
        passed("he");
        // Unit 10 is marked as handled on this device, so the stack starts at unit 9 and holds
        // three cards: 9, 8 and 7.
        done("10");
        open();
        card("Block");
        assertEquals(3, ((android.support.v4.view.ViewPager) activity.findViewById(R.id.stack)).getAdapter().getCount());
        assertEquals("Block", currentSource());
    }

    @Test
    public void voteForSuggestion() throws Exception {
        passed("he");
        open();
        // A thumbs-up on the second suggestion of unit 10. This device votes as NON_REGISTERED,
        // added after the two voters already listed.
        suggestions(card("Send message")).getChildAt(1).findViewById(R.id.thumbsupImage).performClick();
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Votes are kept as JSON inside the unit's translator_comment, so the check
                // matches on its text.
                return unit(10).translator_comment.contains("\"voters\":[\"voter-5\",\"voter-6\",\"NON_REGISTERED\"]")
                        && "Block".equals(currentSource());
            }
        }, 5000));
        assertEquals("Block", currentSource());
        // Voting counts as handling the unit, so its id is recorded on this device.
        assertTrue(prefs().getTranslatedStrings().contains("10"));
    }

    @Test
    public void addSuggestion() throws Exception {
        passed("he");
        open();
        View card = card("Send message");
        EditText text = (EditText) card.findViewById(R.id.newEditText);
        text.requestFocus();
        text.setText("תשלח הודעה");
        text.clearFocus();
        card.findViewById(R.id.fabCorrect).performClick();
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // A new suggestion is appended under the NON_REGISTERED user with an empty voters
                // list.
                return unit(10).translator_comment.contains("{\"text\":\"תשלח הודעה\",\"user\":\"NON_REGISTERED\",\"voters\":[]}")
                        && "Block".equals(currentSource());
            }
        }, 5000));
        assertEquals("Block", currentSource());
    }

    @Test
    public void skipGoesDownToTheFirstCard() throws Exception {
        passed("he");
        open();
        for (String source : new String[]{"Send message", "Block", "Share with friends"}) {
            // Skips cards 10, 9 and 8 in turn, with 200 ms between them, which leaves unit 7 on
            // top.
            card(source).findViewById(R.id.fabNext).performClick();
            idleFor(200);
        }
        assertEquals("Favorites", currentSource());
        assertTrue(prefs().getTranslatedStrings().containsAll(java.util.Arrays.asList("10", "9", "8")));
        // Skipping records the ids on the device but leaves unit 10 untranslated on the server,
        // with state 0.
        assertEquals(0, unit(10).state);
    }
}
