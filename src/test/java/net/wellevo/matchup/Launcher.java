/*
 * Boots the app under Robolectric in one test method and records its first screen. launch()
 * prepares the server and device location, drives MainActivity through its lifecycle and lets the
 * main looper run. It then draws the window's decor view into a bitmap and hands the same root to
 * write(). write() walks the view tree depth first and prints one line per visible view, indenting
 * two spaces per level. Both outputs go to target/launch and replace those of an earlier run.
 */
package net.wellevo.matchup;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.wellevo.matchup.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

/**
 * Starts the app as Android would, with Robolectric as the host: the stub server first, then the Application
 * named in the manifest and the launcher activity; runs the main looper, and writes what the window shows to
 * target/launch/ (home.png and the view tree in home.txt). Run by README's start command:
 * mvn -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void launch() throws Exception {
        AppTestBase.startServer();
        AppTestBase.setDeviceLocation(AppTestBase.LATITUDE, AppTestBase.LONGITUDE);
        // setup() takes the activity through create, start, resume and visible, so the window
        // exists before the looper idles.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The idle time comes from the system property launch.ms: -Dlaunch.ms=3000 waits 3000 ms,
        // and without the property it waits 8000 ms.
        AppTestBase.idleFor(Long.getLong("launch.ms", 8000));

        File out = new File("target/launch");
        out.mkdirs();
        View root = activity.getWindow().getDecorView();
        // A window that never got laid out measures 0x0, and createBitmap refuses a zero side, so
        // each side is at least one pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        FileOutputStream png = new FileOutputStream(new File(out, "home.png"));
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        png.close();
        PrintWriter tree = new PrintWriter(new File(out, "home.txt"), "UTF-8");
        write(tree, root, "");
        tree.close();
        System.out.println("Launcher: the home screen is in " + out.getAbsolutePath() + " (home.png, home.txt)");
    }

    private static void write(PrintWriter tree, View view, String indent) {
        // INVISIBLE and GONE views return before printing, so their children are left out too.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Views without an id print no #name; the others print their resource entry name, not the
        // number.
        String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        // For example, a TextView with id title showing Hi, one level deep, at 0,24 and 100 wide
        // by 40 high, prints as '  TextView #title "Hi" [0,24 100x40]'; left and top are relative
        // to the parent.
        tree.println(indent + view.getClass().getSimpleName() + id + text
                + " [" + view.getLeft() + "," + view.getTop() + " " + view.getWidth() + "x" + view.getHeight() + "]");
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                write(tree, group.getChildAt(i), indent + "  ");
            }
        }
    }
}
