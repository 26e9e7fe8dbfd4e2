/*
 * Checks the tool's rules. A wrong quiz answer closes the tool without recording the language. A
 * suggestion is promoted only when its vote counts allow it. A language whose project has no
 * stores shows an error toast. URIHelper takes the id from the end of a resource path.
 */
package net.wellevo.matchup.translate;

import android.widget.Spinner;

import net.wellevo.matchup.translate.common.URIHelper;
import net.wellevo.matchup.translate.models.TermDTO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class TranslateRulesTest extends TranslateTestBase {

    @Test
    public void wrongQuizAnswerClosesTheTool() {
        open();
        // answer(false) picks the item after the right one, wrapping around from the third item to
        // the first.
        answer(quiz(), false);
        assertTrue(activity.isFinishing());
        assertFalse(prefs().getPassedTestLanguages().contains("he"));
    }

    /** The top suggestion becomes the translation at 5 votes or more and at least twice the runner-up's. */
    @Test
    public void topSuggestionIsPromotedAtFiveVotesAndTwiceTheRunnerUp() throws Exception {
        passed("he");
        open();
        suggestions(card("Send message")).getChildAt(0).findViewById(R.id.thumbsupImage).performClick(); // 5 against 2
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Once the suggestion is promoted, unit 10 reaches state 200 and holds the
                // suggestion's text as target_f.
                return unit(10).state == 200;
            }
        }, 5000));
        assertEquals("שלח הודעה", unit(10).target_f);
        suggestions(card("Block")).getChildAt(0).findViewById(R.id.thumbsupImage).performClick(); // 5 against 3
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Waiting for the new voter to appear in the comment shows that the vote was
                // stored, even though no promotion follows.
                return unit(9).translator_comment.contains("\"voter-4\",\"NON_REGISTERED\"]");
            }
        }, 5000));
        TermDTO block = unit(9);
        // 5 votes against 3 fails the twice-the-runner-up rule, because 5 is less than 6. So unit
        // 9 stays at state 0 with an empty target.
        assertEquals(0, block.state);
        assertEquals("", block.target_f);
    }

    @Test
    public void languageWithoutStoresTellsOfAnError() {
        passed("he");
        open();
        card("Send message");
        Spinner spinner = (Spinner) activity.findViewById(R.id.languagesSpinner);
        assertEquals("French", String.valueOf(spinner.getItemAtPosition(1))); // its project has no stores
        // Choosing French makes the tool load its project; because the project has no stores, the
        // tool reports the error in a toast.
        spinner.setSelection(1);
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "An error occurred, please try again later".equals(ShadowToast.getTextOfLatestToast());
            }
        }, 5000));
    }

    @Test
    public void idIsTheLastBitOfAResourceUri() {
        assertEquals("12", URIHelper.getLastBitFromUrl("/api/v1/units/12/"));
        assertEquals("3", URIHelper.getLastBitFromUrl("http://127.0.0.1:8085/translate/api/v1/stores/3"));
        // A value with no slash comes back whole, and null gives null. The first case shows that a
        // trailing slash is ignored.
        assertEquals("7", URIHelper.getLastBitFromUrl("7"));
        assertNull(URIHelper.getLastBitFromUrl(null));
    }
}
