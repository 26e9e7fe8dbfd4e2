/*
 * Runs the camera path for adding a photo. A camera activity is registered for the image-capture
 * intent, so the app's chooser includes it. The test writes a JPEG shot to the output Uri that the
 * app placed on that camera intent, returns success, and saves the crop screen. The server must
 * then hold one image and count one public image, and the account view model must be the active
 * one again.
 */
package net.wellevo.matchup.images;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;

import net.wellevo.matchup.activities.MainActivity;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.viewmodels.MainViewModel;

import org.codehaus.jackson.JsonNode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.OutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/** Own profile, camera button: the chooser offers the device's camera, whose shot (written where the app asked), cropped, becomes a photo. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AddPhotoFromCameraTest extends ImagesTestBase {

    @Test
    public void addsACameraShotCroppedAsAPhoto() throws Exception {
        String userId = signIn("camera@x.com", "secret1", "Cam");
        MainActivity a = start();
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        // Without a resolver entry for ACTION_IMAGE_CAPTURE the package manager finds no camera,
        // and the chooser would list none.
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        openOwnProfile(a);
        a.findViewById(R.id.cameraButton).performClick();
        run(500);

        ShadowActivity.IntentForResult chooser = shadowOf(a).getNextStartedActivityForResult();
        // The camera intents sit in the chooser's initial intents. Exactly one is expected: the
        // registered camera.
        Parcelable[] cameras = chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(1, cameras.length);
        Uri output = ((Intent) cameras[0]).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap shot = Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888);
        shot.eraseColor(0xff884422);
        // The shot is written to the Uri the app asked for, as a camera app would do, because the
        // result carries no data.
        OutputStream out = a.getContentResolver().openOutputStream(output);
        shot.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // The result goes back for the chooser intent with a null data intent, so the app has to
        // read the picture from its own output Uri.
        shadowOf(a).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        crop(a);

        JsonNode images = api("Images/Get", "camera@x.com:secret1", "{\"UserId\":\"" + userId + "\"}").get("Results");
        assertEquals(1, images.size());
        assertEquals(1, api("Account/Get", "camera@x.com:secret1", "").get("AmountOfPublicImages").getIntValue());
        // assertSame checks identity: after the crop, the account view model must be the active
        // one.
        assertSame(MainViewModel.getInstance().getAccountViewModel(), MainViewModel.getInstance().getActiveViewModel());
    }
}
