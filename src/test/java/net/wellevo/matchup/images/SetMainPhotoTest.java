/*
 * Checks set as main from a photo's command menu. With autoApprove set, two photos are uploaded,
 * and the first becomes the account's thumbnail, compared with png of the same value given to its
 * upload. The UI then opens the own profile and its photos grid and taps the first cell, which is
 * the second upload. Next it opens the dots menu, picks the set main command and confirms. The
 * server's thumbnail must then equal png of the second upload's value.
 */
package net.wellevo.matchup.images;

import android.widget.AbsListView;

import net.wellevo.matchup.activities.MainActivity;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.common.pulltorefresh.PullToRefreshGridView;
import net.wellevo.matchup.fragments.ImageCommandsDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;

/** Own profile, photos, a photo, its commands: "set as main" (confirmed) makes it the main photo on the server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SetMainPhotoTest extends ImagesTestBase {

    @Test
    public void setsTheChosenPhotoAsMain() throws Exception {
        System.setProperty("matchup.autoApprove", "true");
        String credentials = "main@x.com:secret1";
        signIn("main@x.com", "secret1", "Main");
        upload(credentials, 0xffff0000, false);
        String second = upload(credentials, 0xff00ff00, false);
        // Before any change the first upload is the main photo, so the final assertion shows a
        // real switch and not a default.
        assertEquals(png(0xffff0000), api("Account/Get", credentials, "").get("Thumbnail").getTextValue());
        MainActivity a = start();
        openOwnProfile(a);
        a.findViewById(R.id.photosLayout).performClick();
        run(1500);

        AbsListView grid = ((PullToRefreshGridView) a.findViewById(R.id.userImagesGridView)).getRefreshableView();
        // The grid lists the newer upload at position 0, so the click on child 0 picks the second
        // photo.
        assertEquals(second, grid.getAdapter().getItem(0));
        // performItemClick takes the cell view, its position and its id, all taken from the shown
        // child and the adapter.
        grid.performItemClick(grid.getChildAt(0), 0, grid.getAdapter().getItemId(0));
        run(1500);
        a.findViewById(R.id.vert_dots_icon).performClick();
        run(500);
        fragment(a.getSupportFragmentManager(), ImageCommandsDialogFragment.class).getView().findViewById(R.id.imagecommand_setmain).performClick();
        run(500);
        ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();
        // Waits for the set main request to finish before the server is asked.
        run(1500);

        assertEquals(png(0xff00ff00), api("Account/Get", credentials, "").get("Thumbnail").getTextValue());
    }
}
