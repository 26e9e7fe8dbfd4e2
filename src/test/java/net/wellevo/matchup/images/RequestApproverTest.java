/*
 * Checks when the app asks an account to become an image approver. The two system properties make
 * approver requests granted and uploads approved, so the one upload counts as an approved photo.
 * The install time is set 8 days back. The first start, once its serial work is done, must show no
 * prompt. After a stop and a restart of the same activity the prompt appears, and its OK must
 * leave the server permission at ImageApprover.
 */
package net.wellevo.matchup.images;

import net.wellevo.matchup.activities.MainActivity;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.fragments.RequestApproveImagesDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** A user with an approved photo, installed over a week ago, is not asked on the first start (permission still unknown) but on coming back is asked to become an image approver; OK sends the request (granted here). */
@RunWith(RobolectricTestRunner.class)
public class RequestApproverTest extends ImagesTestBase {

    @Test
    public void askedOnReturnAndRequests() throws Exception {
        System.setProperty("matchup.grantApproverRequests", "true");
        System.setProperty("matchup.autoApprove", "true");
        signIn("helper@x.com", "secret1", "Helper");
        upload("helper@x.com:secret1", 0xff336699, false);
        installedDaysAgo(8);
        ActivityController<MainActivity> app = startController();
        // The absence check waits for this so that it covers the whole first start, not just its
        // beginning.
        serialWorkDone();
        assertNull(fragment(app.get().getSupportFragmentManager(), RequestApproveImagesDialogFragment.class));
        // Pause and stop, then restart, start and resume, follow the lifecycle of leaving the app
        // and coming back, and coming back is the case that must show the prompt.
        app.pause().stop();
        run(500);
        app.restart().start().resume();
        run(2000);
        RequestApproveImagesDialogFragment prompt = fragment(app.get().getSupportFragmentManager(), RequestApproveImagesDialogFragment.class);
        prompt.getView().findViewById(R.id.okButton).performClick();
        run(1500);
        // The server reports the permission as text, so a granted request reads ImageApprover.
        assertEquals("ImageApprover", api("Administration/GetUserSettings", "helper@x.com:secret1", "").get("Permission").getTextValue());
    }
}
