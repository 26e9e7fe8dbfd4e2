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
import net.wellevo.matchup.dragdrop.MessageDropView;
import net.wellevo.matchup.dragdrop.MessageOptionDropView;
import net.wellevo.matchup.dragdrop.ShareDropView;
import net.wellevo.matchup.dragdrop.ShowProfileDropView;
import net.wellevo.matchup.nearby.NearbyTestBase;
import net.wellevo.matchup.common.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A double tap on a user in the grid opens the tray of actions; dropping on each does its job. */
@RunWith(RobolectricTestRunner.class)
public class DragDropTest extends NearbyTestBase {

    static final String MAYA = "5eed000000000000000004", SHIRA = "5eed000000000000000005", ADI = "5eed000000000000000006";

    @Test
    public void dropsFollowLikeMessageShareShowProfileAndBlock() throws Exception {
        signIn("dragger@example.com", "Dragger");
        final MainActivity activity = start();
        ComponentName messenger = new ComponentName("com.whatsapp", "com.whatsapp.ContactPicker");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(messenger);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("text/plain");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(messenger, filter);

        for (int k = 0; k < 3; k++) { long r0 = System.currentTimeMillis(), c0 = SystemClock.uptimeMillis(); idleFor(1000); System.out.println("PROBE drift real=" + (System.currentTimeMillis() - r0) + " clock=" + (SystemClock.uptimeMillis() - c0)); }
        for (int k = 0; k < 3; k++) { long r0 = System.currentTimeMillis(), c0 = SystemClock.uptimeMillis(); waitFor(new Callable<Boolean>() { public Boolean call() { return false; } }, 1000); System.out.println("PROBE driftw real=" + (System.currentTimeMillis() - r0) + " clock=" + (SystemClock.uptimeMillis() - c0)); }
        drop(activity, NOA, FollowDropView.class);
        waitForServer("Follow/Check", "\"" + NOA + "\"", "true");

        // from the grid, the like goes to the user's main photo
        drop(activity, YAEL, LikeDropView.class);
        waitForServer("Images/Get", "{\"UserId\":\"" + YAEL + "\"}", "\"AmountOfLikes\":1");

        drop(activity, MAYA, ShareDropView.class);
        assertTrue(ReportShareTest.sharedText(activity).startsWith("Chat with Maya in Matchup"));

        dropWatch(activity, ADI, BlockDropView.class);
        waitForServer("Block/GetBlockList", "null", ADI);
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return cell(activity, ADI) == null;
            }
        }, 10000));

        drop(activity, TAMAR, ShowProfileDropView.class);
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text(activity.getWindow().getDecorView(), R.id.usernameText).startsWith("Tamar");
            }
        }, 10000));
        activity.onBackPressed();
        idleFor(1000);

        // the message drop opens the common messages; dropping on one sends it
        drop(activity, SHIRA, MessageDropView.class);
        drop(activity, null, MessageOptionDropView.class);
        waitForServer("Interactions/GetByLastIdV3", "{}", "\"Type\":\"Text\",\"DateTime\"");
        assertTrue(api("Interactions/GetByLastIdV3", "dragger@example.com", "{}").contains("\"To\":\"" + SHIRA + "\",\"From\""));
    }

    /** A double tap on the user's cell (unless null: the tray is open), then a finger put on the drop view, moved there and lifted. */
    static void drop(final MainActivity activity, String userId, final Class<?> target) {
        if (userId != null) {
            View cell = cell(activity, userId);
            for (int i = 0; i < 2; i++) {
                touch(cell, MotionEvent.ACTION_DOWN, 0);
                touch(cell, MotionEvent.ACTION_UP, 0);
                idleFor(50);
            }
        }
        final View[] view = new View[1];
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                ViewGroup tray = DragDropViewHandler.getInstance().getMainView();
                for (int i = 0; i < tray.getChildCount(); i++)
                    if (tray.getChildAt(i).getClass() == target && tray.getChildAt(i).isEnabled())
                        view[0] = ((ViewGroup) tray.getChildAt(i)).getChildAt(0);
                return DragDropViewHandler.getInstance().isTouchable() && view[0] != null;
            }
        }, 10000) || fail(target));
        idleFor(1000);
        int[] xy = new int[2];
        view[0].getLocationInWindow(xy);
        float x = xy[0] + Math.min(view[0].getWidth(), view[0].getHeight()) / 2f, y = xy[1] + view[0].getHeight() / 2f;
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            long now = SystemClock.uptimeMillis();
            MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
            activity.dispatchTouchEvent(e);
            e.recycle();
            idleFor(1000);
        }
    }

    static boolean fail(Class<?> target) { DragDropViewHandler h = DragDropViewHandler.getInstance(); StringBuilder sb = new StringBuilder(); for (int i = 0; i < h.getMainView().getChildCount(); i++) sb.append(h.getMainView().getChildAt(i).getClass().getSimpleName()).append(h.getMainView().getChildAt(i).isEnabled()).append(' ');
        System.out.println("PROBE fail " + target + " touchable=" + h.isTouchable() + " finishing=" + h.isFinishing() + " kids=" + sb + " active=" + net.wellevo.matchup.viewmodels.MainViewModel.getInstance().getActiveViewModel()); return false; }
    static Object field(Object o, String name) { try { java.lang.reflect.Field f = o.getClass().getDeclaredField(name); f.setAccessible(true); return f.get(o); } catch (Exception e) { return e; } }
    static void dropWatch(MainActivity activity, String userId, Class<?> target) {
        Thread t = new Thread() { public void run() { Object last = null, lastCur = null; long end = System.currentTimeMillis() + 8000; while (System.currentTimeMillis() < end) { DragDropViewHandler h = DragDropViewHandler.getInstance(); Object r = field(h, "mReturnToTrayAnimationTimer"), c = field(h, "mCurrentTimeTask");
            if (r != last || c != lastCur) { System.out.println("PROBE watch real=" + System.currentTimeMillis() % 100000 + " clock=" + SystemClock.uptimeMillis() + " ret=" + r + " cur=" + c + " root=" + (h.getRootLayoutParams() == null ? null : h.getRootLayoutParams().x)); last = r; lastCur = c; } try { Thread.sleep(2); } catch (Exception e) {} } } };
        t.start();
        drop(activity, userId, target);
        idleFor(4000);
    }

    static void waitForServer(final String path, final String body, final String expected) {
        assertTrue(path, waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return api(path, "dragger@example.com", body).contains(expected);
            }
        }, 10000));
    }
}
