/*
 * Simulates the action tray with raw touch events and checks what each drop does, mostly by
 * polling the stub API. drop is the shared gesture: it waits for any earlier drag to end,
 * double-taps a grid cell to open the tray, then presses, moves and lifts on the enabled drop view
 * of the wanted class. waitForServer turns one API call into a bounded poll. DragDropMessageTest
 * reuses both helpers, so their timing matters there too.
 */
package net.wellevo.matchup.profile;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import net.wellevo.matchup.activities.MainActivity;
import net.wellevo.matchup.dragdrop.BlockDropView;
import net.wellevo.matchup.dragdrop.DragDropViewHandler;
import net.wellevo.matchup.dragdrop.FollowDropView;
import net.wellevo.matchup.dragdrop.LikeDropView;
import net.wellevo.matchup.dragdrop.ShareDropView;
import net.wellevo.matchup.dragdrop.ShowProfileDropView;
import net.wellevo.matchup.nearby.NearbyTestBase;
import net.wellevo.matchup.common.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A double tap on a user in the grid opens the tray of actions; dropping on each does its job. */
@RunWith(RobolectricTestRunner.class)
public class DragDropTest extends NearbyTestBase {

    static final String MAYA = "5eed000000000000000004", ADI = "5eed000000000000000006";

    @Test
    public void dropsFollowLikeShareShowProfileAndBlock() throws Exception {
        // frames wait for the clock, which runs with this machine's, as the drag's timers do: else each frame
        // moves the clock on at once and the drag's half-second guard stops its return before it arrives
        ShadowChoreographer.setPaused(true);
        signIn("dragger@example.com", "Dragger");
        final MainActivity activity = start();
        // A messenger activity that accepts plain-text ACTION_SEND is registered so that the share
        // drop starts a chooser, which ReportShareTest.sharedText can read.
        ComponentName messenger = new ComponentName("com.whatsapp", "com.whatsapp.ContactPicker");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(messenger);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("text/plain");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(messenger, filter);

        drop(activity, NOA, FollowDropView.class);
        // The Follow/Check body is the user id as a quoted JSON string, and the reply must contain
        // true.
        waitForServer("Follow/Check", "\"" + NOA + "\"", "true");

        // from the grid, the like goes to the user's main photo
        drop(activity, YAEL, LikeDropView.class);
        waitForServer("Images/Get", "{\"UserId\":\"" + YAEL + "\"}", "\"AmountOfLikes\":1");

        drop(activity, MAYA, ShareDropView.class);
        assertTrue(ReportShareTest.sharedText(activity).startsWith("Chat with Maya in Matchup"));

        drop(activity, TAMAR, ShowProfileDropView.class);
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text(activity.getWindow().getDecorView(), R.id.usernameText).startsWith("Tamar");
            }
        }, 10000));
        activity.onBackPressed();
        idleFor(1000);

        // Block comes last; afterwards cell returns null for ADI, which shows that the blocked
        // user has left the grid.
        drop(activity, ADI, BlockDropView.class);
        waitForServer("Block/GetBlockList", "null", ADI);
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return cell(activity, ADI) == null;
            }
        }, 10000));
    }

    /** Once the last drag has finished, a double tap on the user's cell (unless null: the tray is open), then a finger put on the drop view, moved there and lifted. */
    static void drop(final MainActivity activity, String userId, final Class<?> target) {
        if (userId != null) {
            // a double tap while the last drag still finishes is ignored
            assertTrue(waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return !DragDropViewHandler.getInstance().isTouchable();
                }
            }, 10000));
            View cell = cell(activity, userId);
            // Two down-up pairs, 50 ms apart, make the double tap that opens the tray.
            for (int i = 0; i < 2; i++) {
                touch(cell, MotionEvent.ACTION_DOWN, 0);
                touch(cell, MotionEvent.ACTION_UP, 0);
                idleFor(50);
            }
        }
        // The one-element array lets the anonymous Callable hand the found view back, since the
        // locals it captures must stay final.
        final View[] view = new View[1];
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                ViewGroup tray = DragDropViewHandler.getInstance().getMainView();
                // Only the exact class matches and disabled targets are skipped. The touch goes to
                // the drop view's first child, and if several views match, the last one wins.
                for (int i = 0; i < tray.getChildCount(); i++)
                    if (tray.getChildAt(i).getClass() == target && tray.getChildAt(i).isEnabled())
                        view[0] = ((ViewGroup) tray.getChildAt(i)).getChildAt(0);
                return DragDropViewHandler.getInstance().isTouchable() && view[0] != null;
            }
        }, 10000));
        idleFor(1000);
        int[] xy = new int[2];
        view[0].getLocationInWindow(xy);
        // x sits half the smaller side in from the left edge and y at the vertical middle: a 200
        // by 80 view at window position 10, 300 is touched at 50, 340.
        float x = xy[0] + Math.min(view[0].getWidth(), view[0].getHeight()) / 2f, y = xy[1] + view[0].getHeight() / 2f;
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // Each event's down time and event time are the current uptime. All three events hit
            // one point, so the drop lands where the finger went down.
            long now = SystemClock.uptimeMillis();
            MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
            activity.dispatchTouchEvent(e);
            e.recycle();
            idleFor(1000);
        }
    }

    static void waitForServer(final String path, final String body, final String expected) {
        // The path is the assertion message, so a timeout names the endpoint that never returned
        // the expected text; the call always runs as the dragger account.
        assertTrue(path, waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return api(path, "dragger@example.com", body).contains(expected);
            }
        }, 10000));
    }
}
