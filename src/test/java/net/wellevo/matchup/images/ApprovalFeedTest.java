/*
 * Checks an admin deciding images that approvers have suggested. System properties make one user
 * an admin and another an approver. The owner uploads two photos, and the approver suggests
 * approval for one and rejection for the other. The admin opens the drawer and taps the image
 * approval section, and the feed activity is built from the started intent. Tapping the approved
 * item flips it and shows the send fab. Sending must leave both images Rejected on the server.
 */
package net.wellevo.matchup.images;

import android.content.Intent;
import android.view.View;

import net.wellevo.matchup.activities.ImageApprovalActivity;
import net.wellevo.matchup.activities.MainActivity;
import net.wellevo.matchup.caching.FeedViewModelResolver;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.viewmodels.ImageApprovalFeedViewModel;
import net.wellevo.matchup.viewmodels.MainViewModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** An admin's settings show "Image Approval": the feed lists images with the approvers' suggestions; the admin flips one and sends the batch. */
@RunWith(RobolectricTestRunner.class)
public class ApprovalFeedTest extends ImagesTestBase {

    @Test
    public void adminDecidesTheSuggestedImages() throws Exception {
        System.setProperty("matchup.admins", "admin@x.com");
        System.setProperty("matchup.approvers", "approver@x.com");
        signIn("admin@x.com", "secret1", "Admin");
        for (String user : new String[]{"owner", "approver"})
            register(user + "@x.com", "secret2", user);
        // The owner's id is needed to look up the feed item, which the resolver finds by owner id,
        // image id and type.
        String ownerId = api("Account/Get", "owner@x.com:secret2", "").get("UserId").getTextValue();
        String flipped = upload("owner@x.com:secret2", 0xffaa0000, false);
        String kept = upload("owner@x.com:secret2", 0xff00aa00, false);
        api("Administration/SuggestApprovalForImage", "approver@x.com:secret2", "\"" + flipped + "\"");
        api("Administration/SuggestRejectionForImage", "approver@x.com:secret2", "\"" + kept + "\"");

        MainActivity a = start();
        a.findViewById(R.id.drawerToggle).performClick();
        run(1000);
        clickSection(a, MainViewModel.getInstance().getPreferencesViewModel().getSettingsViewModel().getAdminImageApprovalSectionViewModel());
        Intent intent = shadowOf(a).getNextStartedActivity();
        ImageApprovalActivity feed = Robolectric.buildActivity(ImageApprovalActivity.class, intent).setup().get();
        run(3000);

        // Before the tap, the item carries the approver's suggestion, Approved.
        ImageApprovalFeedViewModel item = (ImageApprovalFeedViewModel) FeedViewModelResolver.getInstance().getFeedViewModel(ownerId, flipped, "ImageApproval");
        assertEquals(ImageApprovalFeedViewModel.ApprovalState.Approved, item.getApprovalState());
        // Tapping the item's image flips it. The send fab must then be visible.
        viewOf(feed.findViewById(R.id.feedGridView), item).findViewById(R.id.feedImageView).performClick();
        View send = feed.findViewById(R.id.fab);
        assertEquals(View.VISIBLE, send.getVisibility());
        send.performClick();
        run(1500);

        assertEquals("Rejected", ApprovalCardStackTest.state("owner@x.com:secret2", flipped));
        assertEquals("Rejected", ApprovalCardStackTest.state("owner@x.com:secret2", kept));
    }
}
