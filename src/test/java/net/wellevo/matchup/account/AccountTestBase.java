/*
 * Gives the account tests one way to boot the app and drive it as a user would. The open helpers
 * chain on each other: openSignIn goes through openLogin, and openAccountSettings registers Dan
 * and signs him in before calling start(). Dialogs are located by their fragment tag, and text is
 * matched as an exact string over the whole view tree. Every wait polls through waitFor with a 10
 * second limit, and taps idle the looper afterwards so that the next step sees their effects.
 */
package net.wellevo.matchup.account;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import net.wellevo.matchup.AppTestBase;
import net.wellevo.matchup.activities.MainActivity;
import net.wellevo.matchup.activities.MatchupAccountFragment;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.fragments.LoginFragment;
import net.wellevo.matchup.services.ServiceProvider;
import net.wellevo.matchup.viewmodels.MainViewModel;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * The account tests' part of the host: accounts on the stub server, what an earlier sign-in left on the device,
 * the app started as the launcher starts it, and reading and using its screens.
 */
public abstract class AccountTestBase extends AppTestBase {

    /**
     * The server and the device location are set before the activity is built, so calls made
     * during startup find them; the one second idle lets work posted at startup run.
     */
    public static MainActivity start() throws Exception {
        startServer();
        setDeviceLocation(LATITUDE, LONGITUDE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleFor(1000);
        return activity;
    }

    public static String userId() {
        return ServiceProvider.getInstance().getUserId();
    }

    public static String storedToken() {
        // Null when no token is kept on the device, which the tests assert after sign-out and
        // after refusals.
        return MainViewModel.getInstance().getLoginViewModel().getAccessTokenFromSharedPreferences().Token;
    }

    /** The create-account form, shown by the menu button while no one is signed in. */
    public static View openLogin(MainActivity activity) {
        activity.findViewById(R.id.drawerToggle).performClick();
        return shows(activity, LoginFragment.class);
    }

    /** The sign-in form, reached from the create-account form's "already have an account". */
    public static View openSignIn(MainActivity activity) {
        openLogin(activity).findViewById(R.id.matchup_loginWithMatchup).performClick();
        return shows(activity, MatchupAccountFragment.class);
    }

    /** Opens the menu and taps the rows with these texts; returns the menu's content. */
    public static View openSettings(MainActivity activity, String... rows) {
        activity.findViewById(R.id.drawerToggle).performClick();
        // Lets the menu finish opening before its rows are searched.
        idleFor(1000);
        // Rows are tapped in the given order, so a row that appears only after the previous tap
        // can follow it, as with profile settings and then account settings.
        View menu = activity.findViewById(R.id.guillotine_content);
        for (String row : rows)
            click(menu, row);
        return menu;
    }

    /** Dan, signed in before, on his account settings page. */
    public static MainActivity openAccountSettings() throws Exception {
        String id = register("dan@example.com", "secret1", "Dan");
        // The account exists and the device holds its session before start(), so the app boots
        // signed in.
        signedInBefore("dan@example.com", "secret1", id);
        MainActivity activity = start();
        openSettings(activity, activity.getString(R.string.profile_settings), activity.getString(R.string.settings_account_settings));
        return activity;
    }

    public static Fragment dialog(MainActivity activity, Class<?> type) {
        // A fragment counts only if it was added with its class's canonical name as tag; otherwise
        // the result is null.
        return activity.getSupportFragmentManager().findFragmentByTag(type.getCanonicalName());
    }

    /** Waits until a dialog fragment of the type shows; returns its view. */
    public static View shows(final MainActivity activity, final Class<?> type) {
        // Waits until the fragment is resumed and has a view, so fields read right afterwards are
        // inflated.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Fragment f = dialog(activity, type);
                return f != null && f.isResumed() && f.getView() != null;
            }
        }, 10000);
        Fragment f = dialog(activity, type);
        // Checked again after the wait, so a timeout fails here with the type's name instead of
        // later with a null view.
        if (f == null || f.getView() == null)
            throw new AssertionError(type.getSimpleName() + " is not shown");
        return f.getView();
    }

    /** Taps the row or button that shows the text (its nearest clickable view). */
    public static void click(View root, String text) {
        View v = find(root, text);
        // Climbs from the matched text to its first clickable ancestor; for example, a label
        // inside a clickable row taps the row.
        while (v != null && !v.isClickable())
            v = (View) v.getParent();
        if (v == null)
            throw new AssertionError("nothing to tap shows \"" + text + "\"");
        v.performClick();
        // Half a second of idle lets the click's posted work run before the caller looks.
        idleFor(500);
    }

    private static View find(View v, String text) {
        // Compares the whole text exactly, case included, depth first in child order; the first
        // match wins, and hidden views are not skipped.
        if (v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText())))
            return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null)
                    return f;
            }
        return null;
    }

    public static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    public static boolean until(Callable<Boolean> condition) {
        // Returns waitFor's answer instead of failing, so each caller decides with assertTrue.
        return waitFor(condition, 10000);
    }

    /** Waits for the app's message strip (crouton) to show the string, letting earlier messages pass. */
    public static boolean message(MainActivity activity, int string) {
        return message(activity, activity.getString(string));
    }

    public static boolean message(final MainActivity activity, final String text) {
        return until(new Callable<Boolean>() {
            public Boolean call() {
                View decor = activity.getWindow().getDecorView();
                View shown = find(decor, text);
                // Only a match in the crouton's own text view counts, so the same text elsewhere
                // on screen does not end the wait.
                if (shown != null && shown.getId() == R.id.croutonText)
                    return true;
                // Another crouton is showing: moving the main looper clock one second ahead lets
                // it leave, so the queued message can appear.
                if (decor.findViewById(R.id.croutonText) != null)
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                return false;
            }
        });
    }
}
