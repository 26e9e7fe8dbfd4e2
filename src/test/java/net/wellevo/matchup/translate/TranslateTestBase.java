/*
 * Shared setup and helpers for the translation tool tests. Before each test it starts the server,
 * resets the translate data, and empties both the passed-quiz set and the handled-unit set, so no
 * state carries over between tests. Tests open the tool with open(), which keeps the screen in the
 * static activity field that card(), currentSource() and the tests read. quiz() and card() wait
 * for the tool's asynchronous loads, and unit() reads the server's current copy of a unit.
 */
package net.wellevo.matchup.translate;

import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import net.wellevo.matchup.AppTestBase;
import net.wellevo.matchup.services.ServiceProvider;
import net.wellevo.matchup.services.SharedPreferencesService;
import net.wellevo.matchup.stubserver.translate.TranslateServer;
import net.wellevo.matchup.translate.models.TermDTO;
import net.wellevo.matchup.translate.services.PootleService;
import net.wellevo.matchup.translate.services.RetrofitClient;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The translation tool on a Hebrew device ("iw", as Android names it), against the stub server's
 * translate data (Hebrew store: units 7 Favorites, 8 Share with friends, 9 Block, 10 Send message
 * untranslated). Each test starts from the data file and from fresh app services.
 */
@Config(qualifiers = "iw")
public abstract class TranslateTestBase extends AppTestBase {

    /**
     * Static, so it outlives a single test; open() uses the previous value to unhook that screen
     * from the shared model.
     */
    static MainActivity activity;

    @Before
    public void freshState() throws Exception {
        startServer();
        TranslateServer.reset();
        // Called with no arguments, both helpers store empty sets.
        passed();
        done();
    }

    /** The languages whose quiz this device passed. */
    static void passed(String... languages) {
        // Replaces the whole set, so a second call keeps only the languages passed last.
        prefs().setPassedTestLanguages(new HashSet<String>(Arrays.asList(languages)));
    }

    /** The units handled on this device. */
    static void done(String... units) {
        prefs().setTranslatedStrings(new HashSet<String>(Arrays.asList(units)));
    }

    static SharedPreferencesService prefs() {
        return ServiceProvider.getInstance().getSharedPreferencesService();
    }

    /** Opens the tool; the screen opened before (in this or an earlier test) no longer hears the shared model. */
    static MainActivity open() {
        if (activity != null)
            net.wellevo.matchup.translate.viewmodels.MainViewModel.getInstance().removePropertyChangeListener(activity);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return activity;
    }

    static AlertDialog quiz() {
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The quiz counts as open only when the latest dialog is an AlertDialog and is
                // showing.
                return ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing();
            }
        }, 10000));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Picks the right item of the quiz (items are Fire, Help, Stop in that order) or a wrong one. */
    static void answer(AlertDialog quiz, boolean right) {
        String title = ((TextView) quiz.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
        // The title names the answer: Fire gives index 0, Help gives 1, and anything else gives 2.
        int correct = title.contains("Fire") ? 0 : title.contains("Help") ? 1 : 2;
        // A wrong answer is the next index mod 3, so a right index of 2 becomes a wrong index of
        // 0.
        shadowOf(quiz.getListView()).performItemClick(right ? correct : (correct + 1) % 3);
        // Lets the click be handled before the caller checks whether the tool closed.
        idleFor(300);
    }

    /** The card of the stack showing this source text, once its unit and suggestions are in. */
    static View card(final String source) {
        // A one-element array lets the anonymous Callable hand its match back out.
        final View[] found = new View[1];
        assertTrue("no card " + source, waitFor(new Callable<Boolean>() {
            public Boolean call() {
                ViewGroup stack = (ViewGroup) activity.findViewById(R.id.stack);
                // Every child of the stack is checked with no early exit, so if several cards
                // match, the last one wins.
                for (int i = 0; i < stack.getChildCount(); i++) {
                    View card = stack.getChildAt(i);
                    if (source.equals(((EditText) card.findViewById(R.id.fromEditText)).getText().toString()))
                        found[0] = card;
                }
                // The search repeats on every poll until a card with this source text exists.
                return found[0] != null;
            }
        }, 10000));
        return found[0];
    }

    static ViewGroup suggestions(View card) {
        return (ViewGroup) card.findViewById(R.id.suggestions);
    }

    /** The unit as the server has it now, read through the tool's own client. */
    static TermDTO unit(int id) throws Exception {
        // execute() makes a synchronous call, so the test thread waits for the reply; body() is
        // the parsed unit.
        return RetrofitClient.getInstance().create(PootleService.class).getTermUnit(String.valueOf(id)).execute().body();
    }

    static String currentSource() {
        return net.wellevo.matchup.translate.viewmodels.MainViewModel.getInstance().getSelectedLanguage().getCurrentTerm().getSource();
    }
}
