package net.wellevo.matchup.chat;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.wellevo.matchup.AppTestBase;
import net.wellevo.matchup.activities.MainActivity;
import net.wellevo.matchup.services.ServiceProvider;
import net.wellevo.matchup.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ChatProbeTest extends AppTestBase {

    static String api(String user, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + StubServer.get().getPort() + "/api/" + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        c.setRequestProperty("Authorization", "Basic " + user + ":secret1");
        OutputStream os = c.getOutputStream();
        os.write((body == null ? "" : body).getBytes("UTF-8"));
        os.close();
        int code = c.getResponseCode();
        InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        Scanner sc = new Scanner(in == null ? new java.io.ByteArrayInputStream(new byte[0]) : in, "UTF-8").useDelimiter("\\A");
        String s = sc.hasNext() ? sc.next() : "";
        if (code >= 400) throw new IllegalStateException(code + " " + s);
        return s;
    }

    static String user(String email, String nick) throws Exception {
        String id = StubServer.get().addAccount(email, "secret1");
        api(email, "Account/Create", "{\"Nickname\":\"" + nick + "\"}");
        api(email, "Account/UpdateUserState", "\"POINT(34.7818 32.0853)\"");
        return id;
    }

    @Test
    public void probe() throws Exception {
        startServer();
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(new org.robolectric.shadows.ShadowMediaPlayer.MediaInfoProvider() {
            public org.robolectric.shadows.ShadowMediaPlayer.MediaInfo get(org.robolectric.shadows.util.DataSource d) {
                return new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo();
            }
        });
        setDeviceLocation(LATITUDE, LONGITUDE);
        final String a = user("a@x.com", "Alice");
        final String b = user("b@x.com", "Bob");
        RuntimeEnvironment.getApplication().getSharedPreferences("UserInfo", 0).edit()
                .putString("MatchupUsername", "a@x.com").putString("MatchupPassword", "secret1")
                .putString("LoginProvider", "Matchup").commit();
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("PROBE logged " + waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return a.equals(ServiceProvider.getInstance().getUserId());
            }
        }, 10000));
        idleFor(2000);
        System.out.println("PROBE sent " + api("b@x.com", "Messaging/Text", "{\"To\":\"" + a + "\",\"Tag\":\"t1\",\"Text\":\"Hi Alice\"}"));
        idleFor(3000);
        final net.wellevo.matchup.viewmodels.ConversationsInteractionViewModel cv = net.wellevo.matchup.viewmodels.MainViewModel.getInstance().getBookmarkViewModel().getConversationsInteractionViewModel();
        System.out.println("PROBE convs " + cv.getResults().size() + " unread " + cv.getTotalAmountOfUnreadInteractions());
        act.findViewById(net.wellevo.matchup.common.R.id.conversationsFabLayout).findViewById(net.wellevo.matchup.common.R.id.fab).performClick();
        run(2000);
        android.widget.AbsListView list = (android.widget.AbsListView) act.findViewById(net.wellevo.matchup.common.R.id.singleExpandableListView);
        System.out.println("PROBE list " + list.getChildCount() + " shown=" + list.isShown());
        tap(list.getChildAt(0).findViewById(net.wellevo.matchup.common.R.id.conversationitem_imageView));
        run(3000);
        dump(act.getWindow().getDecorView(), "");
        System.out.println("PROBE frags " + act.getSupportFragmentManager().getFragments());
    }

    static void tap(View v) {
        int[] loc = new int[2];
        v.getLocationInWindow(loc);
        float x = loc[0] + v.getWidth() / 2f, y = loc[1] + v.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        View root = v.getRootView();
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        org.robolectric.shadows.ShadowLooper.idleMainLooper(400, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    static void run(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
        }
    }

    static void dump(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println("PROBE " + indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                dump(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
