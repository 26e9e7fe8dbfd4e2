/*
 * Covers adding a photo from the gallery through the account commands dialog. The chooser must
 * wrap a GET_CONTENT intent, and the result hands back a file Uri to a 300x200 PNG before the crop
 * screen is saved. The server then has to hold one public image whose thumbnail, fetched from the
 * stub server's storage path, is 200 by 200. The image id must also appear in the account's images
 * view model.
 */
package net.wellevo.matchup.images;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;

import net.wellevo.matchup.activities.MainActivity;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.fragments.AccountCommandsDialogFragment;
import net.wellevo.matchup.stubserver.StubServer;
import net.wellevo.matchup.viewmodels.MainViewModel;

import org.codehaus.jackson.JsonNode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.InputStream;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Own profile, account commands, add photo: a gallery picture, cropped, becomes the user's public photo. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AddPhotoFromGalleryTest extends ImagesTestBase {

    @Test
    public void addsAGalleryPictureCroppedAsAPublicPhoto() throws Exception {
        final String userId = signIn("gallery@x.com", "secret1", "Gal");
        MainActivity a = start();
        openOwnProfile(a);
        a.findViewById(R.id.userCommandsButton).performClick();
        run(500);
        fragment(a.getSupportFragmentManager(), AccountCommandsDialogFragment.class).getView().findViewById(R.id.accountcommand_addphoto).performClick();
        run(500);

        ShadowActivity.IntentForResult chooser = shadowOf(a).getNextStartedActivityForResult();
        // The chooser carries the actual request as its EXTRA_INTENT, and that request must be
        // GET_CONTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // The data intent holds a file Uri to a freshly written 300x200 PNG in the cache
        // directory.
        shadowOf(a).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture(a, 300, 200))));
        crop(a);

        JsonNode images = api("Images/Get", "gallery@x.com:secret1", "{\"UserId\":\"" + userId + "\"}").get("Results");
        assertEquals(1, images.size());
        assertFalse(images.get(0).get("IsPrivate").getBooleanValue());
        String imageId = images.get(0).get("ImageId").getTextValue();
        InputStream thumbnail = new URL("http://127.0.0.1:" + StubServer.get().getPort() + "/storage/" + userId + "/thumbnails/" + imageId).openStream();
        BitmapFactory.Options size = new BitmapFactory.Options();
        // Only the bounds are decoded, not the pixels. The thumbnail is expected to be square at
        // 200 px even though the picture was 300 by 200.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(thumbnail, null, size);
        thumbnail.close();
        assertEquals(200, size.outWidth);
        assertEquals(200, size.outHeight);
        assertTrue(MainViewModel.getInstance().getAccountViewModel().getImagesViewModel().getResults().contains(imageId));
    }
}
