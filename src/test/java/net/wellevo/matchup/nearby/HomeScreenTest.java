/*
 * Checks the first screen a guest sees after a cold start. The grid must hold one page of 30
 * users, with NOA first and YAEL among the shown cells. The first cell's image must be a bitmap
 * whose pixel at (2,2) has the expected value of the seeded thumbnail. The title bar buttons and
 * the conversations button must be shown.
 */
package net.wellevo.matchup.nearby;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import net.wellevo.matchup.activities.MainActivity;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.common.UserView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The start: the app started as the Launcher does shows a guest the home screen with the users near the device. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeScreenTest extends NearbyTestBase {

    @Test
    public void guestSeesHomeScreenWithTheUsersNearTheDevice() throws Exception {
        MainActivity activity = start();

        // the first page of the nearest users, nearest first, each cell with the thumbnail the server holds
        assertEquals(30, grid(activity).getAdapter().getCount());
        UserView first = (UserView) grid(activity).getChildAt(0);
        assertEquals(NOA, first.getViewModel().getUserId());
        assertEquals("Noa", first.getViewModel().getNickname());
        assertNotNull(cell(activity, YAEL));
        Drawable thumbnail = ((ImageView) first.findViewById(R.id.userimageview)).getDrawable();
        // Only a BitmapDrawable gives access to its pixels, so the type is checked before the
        // cast.
        assertTrue(thumbnail instanceof BitmapDrawable);
        Bitmap bitmap = ((BitmapDrawable) thumbnail).getBitmap();
        // NATIVE graphics mode makes Robolectric decode real pixels; a point two pixels in from
        // the corner is read and compared.
        assertEquals(0xffd86161, bitmap.getPixel(2, 2));

        // title bar: menu, title, online filter and live video buttons; the conversations button
        for (int id : new int[]{R.id.drawerToggle, R.id.matchupTitleImage, R.id.nearbyOnlineButton, R.id.live_video_image, R.id.conversationsFabLayout})
            assertTrue(activity.getResources().getResourceEntryName(id), activity.findViewById(id).isShown());
        assertTrue(activity.findViewById(R.id.conversationsFabLayout).findViewById(R.id.fab).isShown());
    }
}
