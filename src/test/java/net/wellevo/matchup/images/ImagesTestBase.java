/*
 * Shared setup and UI helpers for the image tests, built on AppTestBase. signIn creates the
 * account and profile on the stub server and fakes an earlier sign-in. start then builds
 * MainActivity with the location and permissions in place. Other helpers find views by the view
 * model they are bound to, find fragments through nested managers, tap, pick settings sections and
 * complete the crop screen. api, png and upload talk to the stub server directly, so tests can set
 * up server state before the app starts and check it afterwards.
 */
package net.wellevo.matchup.images;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.support.v7.widget.RecyclerView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import net.wellevo.matchup.AppTestBase;
import net.wellevo.matchup.activities.MainActivity;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.libs.simplecropimage.CropImage;
import net.wellevo.matchup.settings.adapters.SettingsRecyclerAdapter;
import net.wellevo.matchup.viewmodels.MainViewModel;
import net.wellevo.matchup.common.BindableViewBase;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Base64;

import static org.robolectric.Shadows.shadowOf;

/** A user registered on the stub server whose session the app kept from an earlier sign-in. */
public abstract class ImagesTestBase extends AppTestBase {

    /** Registers email/password with a profile on the stub server and stores the app's session; returns the user id. */
    public static String signIn(String email, String password, String nickname) throws Exception {
        // startServer hands back the server, and the id returned by addAccount is the user id this
        // method returns.
        String userId = startServer().addAccount(email, password);
        // Account/Create adds the profile, with a fixed birthdate in day-month-year form.
        api("Account/Create", email + ":" + password, "{\"Nickname\":\"" + nickname + "\",\"Birthdate\":\"01-01-1990 00:00:00\"}");
        // The stored session makes the app start already signed in as this user.
        signedInBefore(email, password, userId);
        return userId;
    }

    /** Starts the app at its launcher activity, the device located and camera/storage access granted; runs until the home screen settles. */
    public static MainActivity start() {
        return startController().get();
    }

    public static ActivityController<MainActivity> startController() {
        setDeviceLocation(LATITUDE, LONGITUDE);
        // Permissions are granted up front, so the camera, audio and storage paths run without
        // asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // setup runs create, start and resume at once. run(3000) then gives the start-up work time
        // to finish.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        run(3000);
        return controller;
    }

    /** The app was installed on the device the given number of days ago. */
    public static void installedDaysAgo(int days) {
        Context app = RuntimeEnvironment.getApplication();
        // The days are widened to long before multiplying, so large counts don't overflow an int.
        // For example, 3 days is 3 * 24 * 3600 * 1000 = 259,200,000 ms.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime =
                System.currentTimeMillis() - days * 24L * 3600 * 1000;
    }

    /** Taps the signed-in user's own cell on the nearby grid, which opens the own profile. */
    public static void openOwnProfile(MainActivity a) {
        // The own cell is the shown view bound to the account view model. viewOf returns null when
        // no such view is shown.
        tap(viewOf(a.findViewById(R.id.nearbyFragment), MainViewModel.getInstance().getAccountViewModel()));
        run(1500);
    }

    /** Taps the row of the given section on the open settings menu. */
    public static void clickSection(MainActivity a, Object section) {
        // The settings list lives in the framework fragment manager, not the support one, under
        // the guillotine_content container.
        RecyclerView list = (RecyclerView) a.getFragmentManager().findFragmentById(R.id.guillotine_content).getView().findViewById(R.id.recycler);
        SettingsRecyclerAdapter adapter = (SettingsRecyclerAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++)
            if (adapter.getItem(i) == section) {
                // Scrolling first makes the row's view holder exist, because
                // findViewHolderForAdapterPosition returns only rows that are laid out.
                list.scrollToPosition(i);
                run(200);
                list.findViewHolderForAdapterPosition(i).itemView.performClick();
                run(1000);
                return;
            }
        // Reached when no adapter item is that instance.
        throw new AssertionError("no such settings section shown: " + section);
    }

    /** A photo file such as a gallery holds: a w x h PNG. */
    public static File picture(Context context, int w, int h) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        // The uptime in the file name keeps the files from successive calls apart in the cache
        // directory.
        File file = new File(context.getCacheDir(), "picture" + SystemClock.uptimeMillis() + ".png");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    /** The user saves the crop screen the app opened; its result goes back to the app. */
    public static void crop(Activity a) {
        // The crop screen is the next activity the app started for a result, and it is built from
        // that intent.
        ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
        Activity crop = Robolectric.buildActivity(CropImage.class, request.intent).setup().get();
        crop.findViewById(R.id.save).performClick();
        // The crop's own result code and intent are delivered back for the original request
        // intent, the way the system would deliver them.
        shadowOf(a).receiveResult(request.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        run(2000);
    }

    /** A finger's tap on the view: down and up at its centre, then the double-tap timeout passes. */
    public static void tap(View v) {
        long now = SystemClock.uptimeMillis();
        // Coordinates are local to the view and the events go to the view itself, unlike the chat
        // helper, which dispatches through the root view.
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f, 0));
        run(500);
    }

    /** The shown view (under root) bound to the given view model, or null. */
    public static BindableViewBase<?> viewOf(View root, Object viewModel) {
        // The search is depth-first, children in order, and the first shown match wins. A matching
        // view that is hidden is passed over, but its children are still searched.
        if (root instanceof BindableViewBase && ((BindableViewBase<?>) root).getViewModel() == viewModel && root.isShown())
            return (BindableViewBase<?>) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                BindableViewBase<?> v = viewOf(((ViewGroup) root).getChildAt(i), viewModel);
                if (v != null)
                    return v;
            }
        return null;
    }

    /** The added fragment of the given type, searched through child fragment managers too; null when none. */
    public static <T extends Fragment> T fragment(FragmentManager manager, Class<T> type) {
        for (Fragment f : manager.getFragments()) {
            if (type.isInstance(f))
                return type.cast(f);
            // Fragments without a host are not searched further, because asking a detached
            // fragment for its child manager throws.
            T child = f.getHost() == null ? null : fragment(f.getChildFragmentManager(), type);
            if (child != null)
                return child;
        }
        return null;
    }

    /** Posts a JSON body to the stub server's api/ path as "email:password"; the answer as JSON (null when empty), or an error. */
    public static JsonNode api(String path, String credentials, String json) throws Exception {
        String body = post("api/" + path, credentials, json);
        // An empty body gives null, so callers of calls that answer nothing must expect null.
        return body.isEmpty() ? null : new ObjectMapper().readTree(body);
    }

    /** A plain-coloured 64x64 PNG in base64, as the app sends photos and the server returns thumbnails. */
    public static String png(int color) {
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        // This is java.util.Base64, not android.util.Base64, and its basic encoder adds no line
        // breaks.
        return Base64.getEncoder().encodeToString(png.toByteArray());
    }

    /** Uploads a photo (png(color)) for the user through the stub server; returns its id. */
    public static String upload(String credentials, int color, boolean isPrivate) throws Exception {
        // The image and the thumbnail are the same 64x64 PNG. The answer is a JSON string holding
        // the new image id, which getTextValue unwraps.
        return api("AccountImages/Add", credentials, "{\"Image\":\"" + png(color) + "\",\"Thumbnail\":\"" + png(color)
                + "\",\"IsPrivate\":" + isPrivate + "}").getTextValue();
    }
}
