/*
 * Shared helpers for the chat tests, built on AppTestBase. Every account is created on the stub
 * server with one fixed password, and the partner acts through api. startAppAs fakes an earlier
 * sign-in and then starts the app under test. The UI helpers drive the running MainActivity: they
 * open the conversations sheet, read the bubble texts, and type and send. Each step ends with a
 * run pause so that background work and animations settle. until polls a condition for effects
 * that arrive asynchronously, such as pushes or server round trips.
 */
package net.wellevo.matchup.chat;

import android.content.Intent;
import android.util.Base64;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import net.wellevo.matchup.AppTestBase;
import net.wellevo.matchup.activities.MainActivity;
import net.wellevo.matchup.common.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;

/**
 * Two users on the stub server: the app's user, whose credentials the app kept from an earlier sign-in, and a
 * partner who acts through the server's API. Sounds play as on a device (any data source is a short clip).
 */
public abstract class ChatTestBase extends AppTestBase {

    /**
     * Every account shares this one password, so api can build the "email:password" credentials
     * from the e-mail alone.
     */
    static final String PASSWORD = "secret1";

    /** A POST to the stub server's API as the user with that e-mail; returns the body. */
    static String api(String email, String path, String json) throws Exception {
        // The "api/" prefix is added here, so callers pass paths such as "Messaging/Text".
        return post("api/" + path, email + ":" + PASSWORD, json);
    }

    /** An account with a profile near the device; returns the user id. */
    static String user(String email, String nickname) throws Exception {
        String id = register(email, PASSWORD, nickname);
        // The body is a JSON string holding a WKT point, with longitude before latitude as WKT
        // orders them. It is the same spot where startAs later places the device.
        api(email, "Account/UpdateUserState", "\"POINT(" + LONGITUDE + " " + LATITUDE + ")\"");
        return id;
    }

    /** A GCM push as the server sends it: the notification's type, title and text, and the interaction as Base64 JSON. */
    static Intent push(String type, String from, String title, String content, String interactionJson) {
        // The interaction is encoded as Base64 without line breaks, so the extra is one unbroken
        // string.
        return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("type", type).putExtra("userId", from)
                .putExtra("title", title).putExtra("content", content)
                .putExtra("interaction", Base64.encodeToString(interactionJson.getBytes(), Base64.NO_WRAP));
    }

    /** The interaction JSON (UserMessageRepresentationDTO) of a text the server stored under that id. */
    static String text(String id, String from, String to, String text) {
        // The date uses day-month-year with a 24-hour clock in UTC. This is the same pattern as
        // the Birthdate that ImagesTestBase sends.
        java.text.SimpleDateFormat utc = new java.text.SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        utc.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        // Values are pasted in unescaped, so the text must contain no quotes or backslashes. Id
        // and Tag both get the given id.
        return "{\"Id\":\"" + id + "\",\"Type\":\"Text\",\"DateTime\":\"" + utc.format(new java.util.Date()) + "\",\"From\":\"" + from + "\",\"To\":\""
                + to + "\",\"Content\":\"" + text + "\",\"WasReceived\":false,\"Tag\":\"" + id + "\"}";
    }

    /** The JSON of the newest interaction of that type in the user's inbox on the server. */
    static String lastInteraction(String email, String type) throws Exception {
        // A null Id asks for the whole inbox. The loop keeps overwriting found, so the last
        // matching entry in Results wins. The method returns null when nothing matches, or when
        // Results is absent, because path then yields an empty node.
        String found = null;
        for (org.codehaus.jackson.JsonNode m : new org.codehaus.jackson.map.ObjectMapper()
                .readTree(api(email, "Interactions/GetByLastIdV3", "{\"Id\":null}")).path("Results"))
            if (type.equals(m.path("Type").asText()))
                found = m.toString();
        return found;
    }

    /** The app starts signed in as that user, as an earlier sign-in left it (session, credentials, user id). */
    static MainActivity startAppAs(String email, String userId) {
        return startAs(email, userId).get();
    }

    /**
     * Order matters here. The media info, the location and the stored sign-in must all be in place
     * before the activity is built, because setup runs create, start and resume at once.
     */
    static ActivityController<MainActivity> startAs(String email, String userId) {
        // Every data source gets an empty MediaInfo, so the shadow player accepts any sound the
        // app loads.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo();
            }
        });
        setDeviceLocation(LATITUDE, LONGITUDE);
        signedInBefore(email, PASSWORD, userId);
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        // Three seconds of run give the start-up work time to finish before the activity is handed
        // back.
        run(3000);
        return activity;
    }

    /** Runs the app until the condition holds; fails after 45 s. */
    static void until(String what, Callable<Boolean> condition) {
        // The deadline is 45 s of wall-clock time. Each round checks the condition first and only
        // then runs the app for 100 ms, so a condition that is already true returns without
        // running anything.
        for (long end = System.currentTimeMillis() + 45000; System.currentTimeMillis() < end; ) {
            try {
                // An exception thrown by the condition counts as "not yet". This lets the
                // condition touch views or data that don't exist yet.
                if (Boolean.TRUE.equals(condition.call()))
                    return;
            } catch (Exception e) {
                // not yet
            }
            run(100);
        }
        throw new AssertionError("timed out waiting until " + what);
    }

    /** A finger's tap at the view's centre, then the double-tap timeout passes. */
    static void tap(View v) {
        // The centre is taken in window coordinates and the events go to the root view. They
        // therefore pass through the parent views the way a real touch does.
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event comes 50 ms after the down event, so it is a short press rather than a long
        // one. The 500 ms run afterwards lets the double-tap timeout pass, so the tap is delivered
        // as a single tap.
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        run(500);
    }

    /** Opens the conversations sheet and taps the first conversation row: the partner's chat opens. */
    static void openFirstConversation(MainActivity activity) {
        // The fab inside the conversations layout opens the sheet. The 1 s run lets the sheet open
        // and fill before a row is tapped.
        activity.findViewById(R.id.conversationsFabLayout).findViewById(R.id.fab).performClick();
        run(1000);
        // findViewById returns the first matching image under the list, which belongs to the first
        // conversation row.
        tap(activity.findViewById(R.id.singleExpandableListView).findViewById(R.id.conversationitem_imageView));
        run(1500);
        // The test fails at once if the chat's input field is not on screen after the tap.
        assertTrue(activity.findViewById(R.id.chatEditText).isShown());
    }

    /** The texts of the chat's bubbles, top to bottom. */
    static java.util.List<String> chatTexts(MainActivity activity) {
        java.util.List<String> texts = new java.util.ArrayList<String>();
        android.view.ViewGroup list = (android.view.ViewGroup) activity.findViewById(R.id.chatListView);
        // Only rows that the list currently holds as children are read. Rows whose content view
        // does not start with a TextView are skipped, so only text bubbles are collected.
        for (int i = 0; i < list.getChildCount(); i++) {
            View content = list.getChildAt(i).findViewById(R.id.content);
            if (content instanceof android.view.ViewGroup && ((android.view.ViewGroup) content).getChildAt(0) instanceof android.widget.TextView)
                texts.add(((android.widget.TextView) ((android.view.ViewGroup) content).getChildAt(0)).getText().toString());
        }
        return texts;
    }

    /** Types into the chat's field and taps the send button that then shows. */
    static void typeAndSend(MainActivity activity, String text) {
        EditText field = (EditText) activity.findViewById(R.id.chatEditText);
        // Setting the text is what makes the send button show, and the short run lets it appear
        // before the click.
        field.setText(text);
        run(300);
        View bar = activity.findViewById(R.id.sendImageViewLayout);
        ((android.view.ViewGroup) bar).getChildAt(0).performClick();
        run(500);
    }
}
