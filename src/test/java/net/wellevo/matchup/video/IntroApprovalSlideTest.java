/*
 * Names an administrator through the matchup.admins property, signs a new user in and uploads a
 * photo through ImageCommandHandler, keeping the image id from the callback. The video intro then
 * has five slides, with the approval slide second. After the clock moves on, the administrator
 * approves the image through the API. The test waits for the approved-thumbnail flag and expects
 * the intro to drop to four slides.
 */
package net.wellevo.matchup.video;

import android.support.v4.app.Fragment;

import net.wellevo.matchup.commands.ImageCommandHandler;
import net.wellevo.matchup.common.video.IntroActivity;
import net.wellevo.matchup.common.video.intro.ImageApprovalSlide;
import net.wellevo.matchup.http.apache.AsyncCallback;
import net.wellevo.matchup.images.ImagesTestBase;
import net.wellevo.matchup.models.UserImageDTO;
import net.wellevo.matchup.services.ServiceProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A user without a photo uploads one: the video intro shows the approval slide until the photo is approved and the account loaded again. */
@RunWith(RobolectricTestRunner.class)
public class IntroApprovalSlideTest extends VideoTestBase {

    @Test
    public void theApprovalSlideShowsUntilThePhotoIsApproved() throws Exception {
        // Names the account that later calls the approval API; it is set before that account is
        // created.
        System.setProperty("matchup.admins", "admin@x.com");
        newUser("admin@x.com", "Admin");
        newUsers();
        home = startSignedIn(annEmail).get();
        UserImageDTO photo = new UserImageDTO();
        photo.Image = photo.Thumbnail = ImagesTestBase.png(0xff336699);
        final String[] imageId = new String[1];
        // Only the success callback is used. If the upload fails, imageId stays null and the wait
        // below fails after 5 s.
        ImageCommandHandler.AddImage(photo, null, null, new AsyncCallback<String>() {
            @Override
            public void onSuccess(Object context, String result) {
                imageId[0] = result;
            }
        });
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return imageId[0] != null;
            }
        }, 5000));
        idleFor(1000);
        home.findViewById(net.wellevo.matchup.R.id.live_video_image).performClick();
        IntroActivity intro = startNext(home);
        List<Fragment> slides = intro.getSlides();
        assertEquals(5, slides.size());
        // Index 1 is the slide after the welcome slide; here it is the approval slide, because the
        // photo is uploaded but not yet approved.
        assertTrue(slides.get(1) instanceof ImageApprovalSlide);
        intro.finish();
        close(intro);

        // approved later than the app's 10 s threshold for loading the account again on the approval notice
        idleFor(10000);
        // The image id is sent as a JSON string, hence the added quotes.
        api("admin@x.com", "api/Administration/ApproveUserImage", "\"" + imageId[0] + "\"");
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ServiceProvider.getInstance().getSharedPreferencesService().getHasApprovedThumbnail();
            }
        }, 30000));
        home.findViewById(net.wellevo.matchup.R.id.live_video_image).performClick();
        intro = startNext(home);
        assertEquals(4, intro.getSlides().size());  // welcome, two slides, terms: no upload or approval slide
    }
}
