/*
 * Checks that many thumbnail requests for images the storage no longer holds do not use up image
 * loading, so a real photo still loads afterwards. The test asks the resolver for 60 thumbnails
 * with invented ids, gone0 to gone59, and then for the owner's uploaded photo. It polls for up to
 * 20 seconds until that photo's thumbnail is set.
 */
package net.wellevo.matchup.images;

import net.wellevo.matchup.caching.ImageViewModelResolver;
import net.wellevo.matchup.viewmodels.ImageViewModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;

/** Photos gone from the image storage (answers of 404) give their connections back: after more than the pool's 50, a photo still loads. */
@RunWith(RobolectricTestRunner.class)
public class MissingImagesTest extends ImagesTestBase {

    @Test
    public void photosLoadAfterManyMissingOnes() throws Exception {
        signIn("viewer@x.com", "secret1", "Viewer");
        String ownerId = register("owner@x.com", "secret2", "Owner");
        start();
        String photo = upload("owner@x.com:secret2", 0xff336699, false);
        // 60 requests exceed the pool of 50, so if each missing image kept its connection, the
        // real request after them would never finish and the poll would time out.
        for (int i = 0; i < 60; i++)
            ImageViewModelResolver.getInstance().getImageViewModel(ownerId, "gone" + i).InitThumbnail();
        final ImageViewModel image = ImageViewModelResolver.getInstance().getImageViewModel(ownerId, photo);
        image.InitThumbnail();
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return image.getThumbnail() != null;
            }
        }, 20000));
    }
}
