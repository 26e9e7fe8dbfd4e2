/*
 * Shared helpers for the nearby and profile tests. They start the app against the stub server at a
 * fixed device location and sign in through a stored session. They also call the server API as an
 * account, find grid cells and shown views, and synthesise touches. In the tests signIn always
 * comes before start, so the stored session is in place when MainActivity is built.
 */
package net.wellevo.matchup.nearby;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import net.wellevo.matchup.AppTestBase;
import net.wellevo.matchup.activities.MainActivity;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.common.UserView;
import net.wellevo.matchup.common.pulltorefresh.PullToRefreshGridView;
import net.wellevo.matchup.controls.AmazingGridView;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;

/** The app started as the Launcher does, by a guest or by a user whose session the app kept; its grid and taps. */
public abstract class NearbyTestBase extends AppTestBase {

    /** The seeded users nearest the device (stubs/server/.../seed.json). */
    public static final String NOA = "5eed000000000000000001", YAEL = "5eed000000000000000002", TAMAR = "5eed000000000000000003";

    /** Starts the server, puts the device at LATITUDE/LONGITUDE and starts MainActivity; waits for the grid to show users. */
    public static MainActivity start() throws Exception {
        // The server starts first so that the activity's first requests find it running.
        startServer();
        setDeviceLocation(LATITUDE, LONGITUDE);
        // setup() takes the activity through create, start and resume, so its views exist when the
        // poll begins.
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue("the nearby grid shows users", waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // A UserView as the first child means the first page of users arrived and was laid
                // out; the poll waits up to 20 seconds.
                return grid(activity).getChildAt(0) instanceof UserView;
            }
        }, 20000));
        // The extra idle time lets layout and image work still queued after the first cell to run
        // before the caller checks the grid.
        idleFor(500);
        return activity;
    }

    /** An account with a profile on the stub server, signed in earlier (the app's stored session); returns its id. */
    public static String signIn(String email, String nickname) throws Exception {
        // The password is always secret1, the one api() sends for every account.
        String userId = register(email, "secret1", nickname);
        signedInBefore(email, "secret1", userId);
        return userId;
    }

    /** The stub server's answer to a POST of api/path by the given account (password secret1). */
    public static String api(String path, String email, String json) throws Exception {
        // The credentials are always the email with secret1, so this works only for accounts
        // registered with that password.
        return post("api/" + path, email + ":secret1", json);
    }

    public static AmazingGridView grid(MainActivity activity) {
        return (AmazingGridView) ((PullToRefreshGridView) activity.findViewById(R.id.filterGridView)).getRefreshableView();
    }

    /** The shown grid cell of the user, or null. */
    public static UserView cell(MainActivity activity, String userId) {
        AmazingGridView grid = grid(activity);
        // Only attached children are searched, so a user whose row is off screen gives null.
        for (int i = 0; i < grid.getChildCount(); i++) {
            View v = grid.getChildAt(i);
            // A cell without a view model has no user yet and is skipped rather than dereferenced.
            if (v instanceof UserView && ((UserView) v).getViewModel() != null && userId.equals(((UserView) v).getViewModel().getUserId()))
                return (UserView) v;
        }
        return null;
    }

    /** A finger's tap on the view's centre; then the double-tap time passes. */
    public static void tap(View v) {
        touch(v, MotionEvent.ACTION_DOWN, 0);
        touch(v, MotionEvent.ACTION_UP, 0);
        // The 600 ms idle exceeds Android's double-tap timeout, so two taps in a row are not taken
        // as one double tap.
        idleFor(600);
    }

    /** A finger held on the view until the long-press time passed. */
    public static void longPress(View v) {
        touch(v, MotionEvent.ACTION_DOWN, 0);
        // No UP event is sent, so the finger stays down after the long press.
        idleFor(1000);
    }

    /** A finger's pull down from the top of the nearby grid, which refreshes it. */
    public static void pull(MainActivity activity) {
        // The grid is first scrolled to its top, where the pull must start, and given time to
        // settle.
        grid(activity).setSelection(0);
        idleFor(500);
        View pull = activity.findViewById(R.id.filterGridView);
        // touch adds dy to the view's centre, so this offset puts the first touch 10 px below the
        // top edge: for a height of 800, top is -390 and the touch lands at 400 - 390 = 10.
        float top = -pull.getHeight() / 2f + 10;
        touch(pull, MotionEvent.ACTION_DOWN, top);
        // Fifteen moves of 40 px each end 600 px below the start, where the finger is lifted.
        for (int dy = 40; dy <= 600; dy += 40)
            touch(pull, MotionEvent.ACTION_MOVE, top + dy);
        touch(pull, MotionEvent.ACTION_UP, top + 600);
    }

    public static void touch(View v, int action, float dy) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now and the meta state is 0; x is always the view's
        // horizontal centre.
        MotionEvent e = MotionEvent.obtain(now, now, action, v.getWidth() / 2f, v.getHeight() / 2f + dy, 0);
        v.dispatchTouchEvent(e);
        // The event goes back to the pool once it has been dispatched.
        e.recycle();
    }

    /** The first shown view (under root) with the given id whose parent chain is visible, or null. */
    public static View shown(View root, int id) {
        // isShown also requires every ancestor to be visible; the search is depth first in child
        // order, so the first match in that order wins.
        if (root.getId() == id && root.isShown())
            return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = shown(((ViewGroup) root).getChildAt(i), id);
                if (v != null)
                    return v;
            }
        return null;
    }

    /** The text of the first shown TextView with the id, "" when none is shown. */
    public static String text(View root, int id) {
        View v = shown(root, id);
        // The cast assumes the id belongs to a TextView.
        return v == null ? "" : ((TextView) v).getText().toString();
    }

    /** The grid of the shown pull-to-refresh grid view with the id (an empty one when none is shown). */
    public static GridView gridOf(View root, int id) {
        View v = shown(root, id);
        // An empty new GridView instead of null lets callers read its count without a null check.
        return v == null ? new GridView(root.getContext()) : (GridView) ((PullToRefreshGridView) v).getRefreshableView();
    }

    /** The nicknames of the user cells shown under root (the followers and following pages). */
    public static List<String> names(View root) {
        List<String> names = new ArrayList<String>();
        // Children are walked depth first, so the names keep the order of the views.
        if (root.getId() == R.id.useritem_textView && root.isShown())
            names.add(((TextView) root).getText().toString());
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                names.addAll(names(((ViewGroup) root).getChildAt(i)));
        return names;
    }
}
