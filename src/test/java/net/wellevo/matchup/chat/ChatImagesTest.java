/*
 * Uploads a private image for Alice through the API and confirms Bob may not see it yet. Alice
 * then picks the image from the chat attachments. The attachments grid is found by walking two
 * levels of child fragments under the chat holder. The result is checked on the server:
 * ImagePermissions/Check turns from false to true, and Bob's interactions hold an ImagesIds entry
 * whose Content lists the image id.
 */
package net.wellevo.matchup.chat;

import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.AbsListView;

import net.wellevo.matchup.activities.MainActivity;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.common.pulltorefresh.PullToRefreshGridView;
import net.wellevo.matchup.fragments.ChatAttachmentsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Alice sends Bob one of her private photos from the chat's attachments: Bob is granted the photo
 * (api/ImagePermissions/Add) and gets an images message naming it.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatImagesTest extends ChatTestBase {

    /**
     * A base64 payload sent as both Image and Thumbnail; ChatPushRulesTest reuses it for its own
     * upload.
     */
    static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII=";

    @Test
    public void sendPrivatePhoto() throws Exception {
        final String alice = user("alice.images@x.com", "Alice");
        user("bob.images@x.com", "Bob");
        // The API answers with the new image id as a JSON string, so its quotes are stripped
        // before the id is used.
        final String image = api("alice.images@x.com", "AccountImages/Add", "{\"IsPrivate\":true,\"IsMainImage\":false,\"Image\":\"" + PNG
                + "\",\"Thumbnail\":\"" + PNG + "\"}").replace("\"", "");
        // The same check body is sent before and after, so the only thing that can differ is Bob's
        // permission.
        final String check = "{\"UserId\":\"" + alice + "\",\"ImageId\":\"" + image + "\"}";
        assertEquals("false", api("bob.images@x.com", "ImagePermissions/Check", check));

        // The app starts only after the upload, so the private image already exists when the
        // attachments load.
        final MainActivity app = startAppAs("alice.images@x.com", alice);
        api("bob.images@x.com", "Messaging/Text", "{\"To\":\"" + alice + "\",\"Tag\":\"bob1\",\"Text\":\"Show me\"}");
        run(2000);
        openFirstConversation(app);

        ((ViewGroup) app.findViewById(R.id.sendImageViewLayout)).getChildAt(3).performClick();
        final Fragment chat = app.getSupportFragmentManager().findFragmentById(R.id.userProfileFragmentHolder);
        // A one-element array lets the Callable hand the grid it found back to the test, since a
        // captured local must be final.
        final AbsListView[] grid = new AbsListView[1];
        until("the attachments show her private photo", new Callable<Boolean>() {
            public Boolean call() {
                // The fragments may not exist yet on early polls, so the whole search is repeated
                // on each poll until a grid with exactly one item appears.
                for (Fragment f : chat.getChildFragmentManager().getFragments())
                    for (Fragment g : f.getChildFragmentManager().getFragments())
                        if (g instanceof ChatAttachmentsFragment && g.getView() != null)
                            grid[0] = ((PullToRefreshGridView) g.getView().findViewById(R.id.privateImagesGridView)).getRefreshableView();
                return grid[0] != null && grid[0].getChildCount() == 1;
            }
        });
        // The grid's only child is the private photo; tapping it sends it to Bob.
        tap(grid[0].getChildAt(0));

        // Polls Bob's interactions for an ImagesIds entry, then asserts the permission and the
        // exact image id once that entry exists.
        until("Bob may see the photo and has the message", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return api("bob.images@x.com", "Interactions/GetByLastIdV3", "{\"Id\":null}").contains("\"Type\":\"ImagesIds\"");
            }
        });
        assertEquals("true", api("bob.images@x.com", "ImagePermissions/Check", check));
        assertTrue(api("bob.images@x.com", "Interactions/GetByLastIdV3", "{\"Id\":null}").contains("\"Content\":[\"" + image + "\"]"));
    }
}
