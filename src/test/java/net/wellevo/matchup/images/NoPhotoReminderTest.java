/*
 * Checks the home screen reminder for an account with no public photo, and the upload made from
 * it. The account's only upload is private, so it starts with no public image. After start the
 * test scrolls to the end of the grid until the reminder is visible. It then taps the reminder's
 * photo button, answers the picker request with a 200 by 300 picture file and crops it. It waits
 * for the reminder to hide and expects the server to count one public image.
 */
package net.wellevo.matchup.images;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;

import net.wellevo.matchup.activities.MainActivity;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.common.pulltorefresh.PullToRefreshGridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A user without a public photo is reminded on the home screen; the reminder's photo button uploads one and the reminder goes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NoPhotoReminderTest extends ImagesTestBase {

    @Test
    public void remindsUntilAPublicPhotoIsAdded() throws Exception {
        signIn("nophoto@x.com", "secret1", "None");
        upload("nophoto@x.com:secret1", 0xff445566, true);
        MainActivity a = start();
        // past the first page of users, the reminder shows near the end of the grid
        final View reminder = a.findViewById(R.id.accountNoPhotosMessage);
        final GridView grid = (GridView) ((PullToRefreshGridView) a.findViewById(R.id.filterGridView)).getRefreshableView();
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The selection moves to the last item on every poll because the grid's count
                // grows as further pages load, and the reminder only appears near the end.
                grid.setSelection(grid.getCount() - 1);
                return reminder.getVisibility() == View.VISIBLE;
            }
        }, 20000));

        reminder.findViewById(R.id.accountNoPhotosImageView).performClick();
        run(500);
        // Robolectric records the activity started for a result instead of running it; the test
        // takes that intent and feeds back RESULT_OK with the file's URI, as a picker returning a
        // picture would.
        ShadowActivity.IntentForResult chooser = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture(a, 200, 300))));
        // Drives the crop step that follows the chosen picture.
        crop(a);

        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return reminder.getVisibility() == View.GONE;
            }
        }, 20000));
        // One public image shows the new upload was public, unlike the private one made before
        // start.
        assertEquals(1, api("Account/Get", "nophoto@x.com:secret1", "").get("AmountOfPublicImages").getIntValue());
    }
}
