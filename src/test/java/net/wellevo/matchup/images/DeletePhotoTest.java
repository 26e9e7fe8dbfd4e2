/*
 * Deletes a photo through the photo commands dialog. Two photos are uploaded and the own photos
 * grid is opened. The first cell, the later upload, is opened, its commands are shown through the
 * dots icon, delete is tapped and the confirmation is accepted. Afterwards the server and the
 * account's images view model must hold only the earlier photo.
 */
package net.wellevo.matchup.images;

import android.widget.AbsListView;

import net.wellevo.matchup.activities.MainActivity;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.common.pulltorefresh.PullToRefreshGridView;
import net.wellevo.matchup.fragments.ImageCommandsDialogFragment;
import net.wellevo.matchup.viewmodels.MainViewModel;

import org.codehaus.jackson.JsonNode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

/** Own profile, photos, a photo, its commands: "delete" (confirmed) removes it from the server and from the own photos. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeletePhotoTest extends ImagesTestBase {

    @Test
    public void deletesTheChosenPhoto() throws Exception {
        String credentials = "delete@x.com:secret1";
        String userId = signIn("delete@x.com", "secret1", "Del");
        String kept = upload(credentials, 0xffff0000, false);
        String deleted = upload(credentials, 0xff00ff00, false);
        MainActivity a = start();
        openOwnProfile(a);
        a.findViewById(R.id.photosLayout).performClick();
        run(1500);

        // The pull-to-refresh wrapper holds the actual grid. Its adapter items are image ids, and
        // the second upload is expected at position 0.
        AbsListView grid = ((PullToRefreshGridView) a.findViewById(R.id.userImagesGridView)).getRefreshableView();
        assertEquals(deleted, grid.getAdapter().getItem(0));
        // performItemClick calls the item listener directly, as a tap on the first cell would.
        grid.performItemClick(grid.getChildAt(0), 0, grid.getAdapter().getItemId(0));
        run(1500);
        a.findViewById(R.id.vert_dots_icon).performClick();
        run(500);
        fragment(a.getSupportFragmentManager(), ImageCommandsDialogFragment.class).getView().findViewById(R.id.imagecommand_delete).performClick();
        run(500);
        // The delete goes ahead only after this confirmation is accepted.
        ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();
        run(1500);

        JsonNode images = api("Images/Get", credentials, "{\"UserId\":\"" + userId + "\"}").get("Results");
        assertEquals(1, images.size());
        assertEquals(kept, images.get(0).get("ImageId").getTextValue());
        assertEquals(Arrays.asList(kept), MainViewModel.getInstance().getAccountViewModel().getImagesViewModel().getResults());
    }
}
