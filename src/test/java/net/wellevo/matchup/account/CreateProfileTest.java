/*
 * Boots the app for an account that has no profile yet and fills in the edit-profile form that
 * start brings up by itself. The birth date goes through the date picker dialog. The photo goes
 * through the app's activities for result: the chooser is answered with a file written here, then
 * CropImage is built from the app's own intent and run to its result. The fields are compared only
 * after the saved profile carries a thumbnail, and then the account view model must report the
 * same id and nickname.
 */
package net.wellevo.matchup.account;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;

import net.wellevo.matchup.activities.MainActivity;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.fragments.EditProfileFragment;
import net.wellevo.matchup.libs.simplecropimage.CropImage;
import net.wellevo.matchup.stubserver.StubServer;
import net.wellevo.matchup.viewmodels.MainViewModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Create profile: an account without one is asked for it at start; nickname, birth date from the date picker,
 * description and a main photo picked from the gallery and cropped are stored and shown as the user's.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CreateProfileTest extends AccountTestBase {

    @Test
    public void createsProfileWithBirthDateAndPhoto() throws Exception {
        System.setProperty("matchup.autoApprove", "true");  // the app shows the account's photo once it is approved
        // An account with no profile, so the edit-profile form shows at start without opening the
        // menu.
        final String id = startServer().addAccount("dan@example.com", "secret1");
        // Null sits where the other tests pass the user id.
        signedInBefore("dan@example.com", "secret1", null);
        MainActivity activity = start();
        View form = shows(activity, EditProfileFragment.class);
        type(form, R.id.nicknameText, "Dan");
        type(form, R.id.saySomethingText, "Coffee by the sea");

        // Focus on the birthday field is what brings up the picker; the short idle lets the dialog
        // show.
        form.findViewById(R.id.birthdayText).requestFocus();
        idleFor(300);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at 0, so 4 is May: 17 May 1990, which is stored as 17-05-1990
        // 00:00:00.
        picker.updateDate(1990, 4, 17);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();

        // Granted up front so the photo tap goes straight to the chooser.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        form.findViewById(R.id.uploadPhotoImageView).performClick();
        idleFor(300);
        ShadowActivity screen = shadowOf(activity);
        // The first activity the tap starts for result is the chooser, which is answered below.
        Intent chooser = screen.getNextStartedActivityForResult().intent;
        File photo = new File(activity.getCacheDir(), "photo.png");
        // A 300x400 blue PNG in the cache dir serves as the picked image; its file Uri goes back
        // as the result data.
        Bitmap bitmap = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        FileOutputStream out = new FileOutputStream(photo);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        screen.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        idleFor(300);
        // Handling the pick starts the crop screen, and its intent is the one CropImage is built
        // with.
        Intent cropping = screen.getNextStartedActivityForResult().intent;
        CropImage crop = Robolectric.buildActivity(CropImage.class, cropping).setup().get();
        crop.findViewById(R.id.save).performClick();
        // Passes back whatever result code and data CropImage set on save, as the system would.
        screen.receiveResult(cropping, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        // The longer idle lets the cropped image reach the form before Create is tapped.
        idleFor(1000);

        form.findViewById(R.id.createButton).performClick();
        // Polls until the profile exists and has a thumbnail; only then are its fields read.
        assertTrue(until(new Callable<Boolean>() {
            public Boolean call() {
                Map<String, Object> p = StubServer.get().profile(id);
                return p != null && p.get("Thumbnail") != null;
            }
        }));
        Map<String, Object> profile = StubServer.get().profile(id);
        assertEquals("Dan", profile.get("Nickname"));
        assertEquals("17-05-1990 00:00:00", profile.get("Birthdate"));
        assertEquals("Coffee by the sea", profile.get("Description"));
        // Waits for the app to take on the account's id and load its thumbnail.
        assertTrue(until(new Callable<Boolean>() {
            public Boolean call() {
                return id.equals(userId()) && MainViewModel.getInstance().getAccountViewModel().getThumbnail() != null;
            }
        }));
        assertEquals("Dan", MainViewModel.getInstance().getAccountViewModel().getNickname());
        assertNull(dialog(activity, EditProfileFragment.class));
    }
}
