package net.wellevo.matchup.profile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.wellevo.matchup.activities.MainActivity;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.nearby.NearbyTestBase;
import net.wellevo.matchup.viewmodels.MainViewModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProbeT13Test extends NearbyTestBase {
    static void dump(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println("TREE " + indent + view.getClass().getSimpleName() + id + text + " [" + view.getLeft() + "," + view.getTop() + " " + view.getWidth() + "x" + view.getHeight() + "]");
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) dump(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
    static void png(MainActivity a, String name) throws Exception {
        View root = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        FileOutputStream o = new FileOutputStream("/tmp/t13/" + name + ".png");
        b.compress(Bitmap.CompressFormat.PNG, 100, o);
        o.close();
    }
    @Test
    public void probe() throws Exception {
        String me = signIn("prober@example.com", "Prober");
        MainActivity a = start();
        idleFor(2000);
        View c = cell(a, NOA);
        touch(c, android.view.MotionEvent.ACTION_DOWN, 0); touch(c, android.view.MotionEvent.ACTION_UP, 0);
        idleFor(50);
        touch(c, android.view.MotionEvent.ACTION_DOWN, 0); touch(c, android.view.MotionEvent.ACTION_UP, 0);
        idleFor(1500);
        ViewGroup mv = net.wellevo.matchup.dragdrop.DragDropViewHandler.getInstance().getMainView();
        System.out.println("PROBE touchable=" + net.wellevo.matchup.dragdrop.DragDropViewHandler.getInstance().isTouchable() + " mv=" + mv);
        View follow = null;
        for (int k = 0; mv != null && k < mv.getChildCount(); k++) {
            View ch = mv.getChildAt(k);
            int[] xy = new int[2];
            View inner = ch instanceof ViewGroup && ((ViewGroup) ch).getChildCount() > 0 ? ((ViewGroup) ch).getChildAt(0) : ch;
            inner.getLocationInWindow(xy);
            System.out.println("PROBE drop " + ch.getClass().getSimpleName() + " at " + xy[0] + "," + xy[1] + " " + inner.getWidth() + "x" + inner.getHeight() + " enabled=" + ch.isEnabled());
            if (ch instanceof net.wellevo.matchup.dragdrop.FollowDropView) follow = inner;
        }
        png(a, "tray");
        int[] xy = new int[2];
        follow.getLocationInWindow(xy);
        long now = android.os.SystemClock.uptimeMillis();
        a.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, xy[0] + follow.getWidth() / 2f, xy[1] + follow.getHeight() / 2f, 0));
        idleFor(1500);
        a.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 100, android.view.MotionEvent.ACTION_UP, xy[0] + follow.getWidth() / 2f, xy[1] + follow.getHeight() / 2f, 0));
        idleFor(2000);
        System.out.println("PROBE follows=" + api("Follow/Check", "prober@example.com", "\"" + NOA + "\"") + " touchable=" + net.wellevo.matchup.dragdrop.DragDropViewHandler.getInstance().isTouchable());
        png(a, "afterdrop");
    }
}
