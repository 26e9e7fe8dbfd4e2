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
        android.content.pm.ActivityInfo info = new android.content.pm.ActivityInfo();
        info.packageName = "com.whatsapp"; info.name = "com.whatsapp.ContactPicker";
        android.content.IntentFilter filter = new android.content.IntentFilter(android.content.Intent.ACTION_SEND);
        filter.addDataType("text/plain");
        org.robolectric.Shadows.shadowOf(a.getPackageManager()).addActivityIfNotPresent(new android.content.ComponentName(info.packageName, info.name));
        org.robolectric.Shadows.shadowOf(a.getPackageManager()).addIntentFilterForActivity(new android.content.ComponentName(info.packageName, info.name), filter);
        tap(cell(a, NOA));
        idleFor(2000);
        net.wellevo.matchup.profile.FollowTest.menuButton(a, R.id.usercommand_share).performClick();
        for (int k = 0; k < 10; k++) {
            idleFor(1000);
            android.content.Intent in = org.robolectric.Shadows.shadowOf(a).getNextStartedActivity();
            if (in != null) { System.out.println("PROBE started " + in + " extras=" + in.getExtras() + " inner=" + in.getParcelableExtra(android.content.Intent.EXTRA_INTENT)); android.content.Intent inner = in.getParcelableExtra(android.content.Intent.EXTRA_INTENT); if (inner != null) System.out.println("PROBE text=" + inner.getStringExtra(android.content.Intent.EXTRA_TEXT)); }
        }
        net.wellevo.matchup.profile.FollowTest.menuButton(a, R.id.usercommand_report).performClick();
        idleFor(1000);
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        System.out.println("PROBE dialog=" + d);
        ((android.widget.EditText) d.findViewById(R.id.content)).setText("Rude");
        d.findViewById(R.id.okButton).performClick();
        idleFor(2000);
        System.out.println("PROBE reports=" + net.wellevo.matchup.stubserver.StubServer.get().getReports());
        a.onBackPressed(); idleFor(1000);
        tap(a.findViewById(R.id.drawerToggle));
        idleFor(2000);
        dump(a.getWindow().getDecorView(), "");
    }
}
