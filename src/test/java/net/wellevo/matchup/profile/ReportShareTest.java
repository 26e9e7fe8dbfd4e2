/*
 * Shares NOA's profile, reports NOA, and from the side menu shares the app and sends feedback
 * after a one-star rating. Shares are read from the chooser the activity starts. Reports and
 * feedback are read from the stub server's list in arrival order, so report(1) and report(2) rely
 * on nothing else being sent between them. row finds settings entries by their shown text.
 */
package net.wellevo.matchup.profile;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import net.wellevo.matchup.activities.MainActivity;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.fragments.RateUsDialogFragment;
import net.wellevo.matchup.nearby.NearbyTestBase;
import net.wellevo.matchup.stubserver.StubServer;
import net.wellevo.matchup.viewmodels.MainViewModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Share a profile and the app (the fallback link, Branch can't answer here), report a user, and feedback after a low rating. */
@RunWith(RobolectricTestRunner.class)
public class ReportShareTest extends NearbyTestBase {

    @Test
    public void sharesReportsAndSendsFeedback() throws Exception {
        final String me = signIn("reporter@example.com", "Reporter");
        final MainActivity activity = start();
        final View root = activity.getWindow().getDecorView();
        // the phone has a messenger that takes shared text
        ComponentName messenger = new ComponentName("com.whatsapp", "com.whatsapp.ContactPicker");
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        packages.addActivityIfNotPresent(messenger);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("text/plain");
        packages.addIntentFilterForActivity(messenger, filter);

        tap(cell(activity, NOA));
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text(root, R.id.usernameText).startsWith("Noa");
            }
        }, 10000));
        // menuButton from FollowTest opens NOA's profile menu; the share text must match exactly.
        FollowTest.menuButton(activity, R.id.usercommand_share).performClick();
        assertEquals("Chat with Noa in Matchup - Gay Social Network. Click the link below to download the app: http://smarturl.it/matchup",
                sharedText(activity));

        FollowTest.menuButton(activity, R.id.usercommand_report).performClick();
        idleFor(500);
        // The report form is the latest dialog the shadow has seen. Subject index 5 is the one
        // sent as the reason Other, as checked below.
        Dialog report = ShadowDialog.getLatestDialog();
        ((Spinner) report.findViewById(R.id.subject)).setSelection(5);
        ((EditText) report.findViewById(R.id.content)).setText("Rude messages");
        report.findViewById(R.id.okButton).performClick();
        // This is the first report in the server's list; its From must be the id that signIn
        // returned.
        Map<String, Object> sent = report(1);
        assertEquals("Report", sent.get("Kind"));
        assertEquals(me, sent.get("From"));
        assertEquals(NOA, sent.get("UserId"));
        assertEquals("Other", sent.get("Reason"));
        assertEquals("Rude messages", sent.get("Content"));

        // from the menu: share the app, then rate it one star and send feedback
        while (MainViewModel.getInstance().getActiveViewModel() != MainViewModel.getInstance().getnearbyFilterViewModel()) {
            activity.onBackPressed();
            idleFor(500);
        }
        // Back on the grid, the drawer toggle opens the side menu, whose rows are found by text.
        tap(activity.findViewById(R.id.drawerToggle));
        tap(row(root, "Share with friends"));
        assertEquals("Meet guys near you on Matchup. Click the link below to download the app: http://smarturl.it/matchup", sharedText(activity));
        tap(row(root, "Help and support"));
        // A second of idle lets the help page appear before its rate-us entry is looked up.
        idleFor(1000);
        tap(shown(root, R.id.rateUsSettingsMenu));
        RateUsDialogFragment rate = null;
        // The last RateUsDialogFragment among the fragments is kept.
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof RateUsDialogFragment)
                rate = (RateUsDialogFragment) f;
        // If none was found, rate stays null and fails here. The first child of its rating bar is
        // one star, which offers feedback.
        assertNotNull(rate);
        ((ViewGroup) rate.getView().findViewById(R.id.ratingBar)).getChildAt(0).performClick();
        idleFor(500);
        rate.getView().findViewById(R.id.feedbackButton).performClick();
        idleFor(500);
        Dialog feedback = ShadowDialog.getLatestDialog();
        ((EditText) feedback.findViewById(R.id.subject)).setText("Photos");
        ((EditText) feedback.findViewById(R.id.content)).setText("They load slowly");
        feedback.findViewById(R.id.okButton).performClick();
        // The feedback is the second entry, after the report.
        sent = report(2);
        assertEquals("Feedback", sent.get("Kind"));
        assertEquals("Photos", sent.get("Subject"));
        assertEquals("They load slowly", sent.get("Content"));
    }

    /** The text of the share the app started last (a chooser of the messenger's send). */
    static String sharedText(final MainActivity activity) {
        // The one-element array lets the Callable pass the intent out.
        final Intent[] chooser = new Intent[1];
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // getNextStartedActivity takes one started activity off the shadow's queue, so
                // consecutive calls read shares in the order they were started.
                chooser[0] = shadowOf(activity).getNextStartedActivity();
                return chooser[0] != null;
            }
        }, 10000));
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        // The chooser wraps the real send intent in EXTRA_INTENT, and that intent's EXTRA_TEXT is
        // the shared message.
        return ((Intent) chooser[0].getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The n-th report the stub server received, once it came. */
    static Map<String, Object> report(final int n) {
        // n counts from 1. The wait ends once at least n reports have arrived, then index n - 1 is
        // read, so report(2) returns the second.
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return StubServer.get().getReports().size() >= n;
            }
        }, 10000));
        return StubServer.get().getReports().get(n - 1);
    }

    /** The settings row (under root) showing the text. */
    static View row(View root, String text) {
        // A shown TextView with exactly this text yields its parent, the tappable row; hidden
        // copies of the text are passed over.
        if (root instanceof TextView && root.isShown() && text.equals(((TextView) root).getText().toString()))
            return (View) root.getParent();
        // Searches depth-first in child order and returns the first match, or null when nothing
        // under root matches.
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = row(((ViewGroup) root).getChildAt(i), text);
                if (v != null)
                    return v;
            }
        return null;
    }
}
