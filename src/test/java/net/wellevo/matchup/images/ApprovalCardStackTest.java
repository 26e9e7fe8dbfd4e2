package net.wellevo.matchup.images;

import android.content.Intent;
import android.view.View;

import net.wellevo.matchup.activities.ImageApprovalCardStackActivity;
import net.wellevo.matchup.activities.MainActivity;
import net.wellevo.matchup.common.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** An image approver's approval button opens the card stack; V approves the top card, X rejects the next (one suggestion decides here). */
@RunWith(RobolectricTestRunner.class)
public class ApprovalCardStackTest extends ImagesTestBase {

    @Test
    public void approverApprovesAndRejectsCards() throws Exception {
        System.setProperty("matchup.approvers", "approver@x.com");
        System.setProperty("matchup.approvalThreshold", "1");
        String userId = signIn("approver@x.com", "secret1", "Approver");
        // A returning approver who has been through the demo cards.
        RuntimeEnvironment.getApplication().getSharedPreferences("Account_" + userId, 0).edit().putString("DemoApprovalCards", "{\"Images\":[]}").commit();
        register("owner@x.com", "secret2", "Owner");
        String first = upload("owner@x.com:secret2", 0xffaa0000, false);
        String second = upload("owner@x.com:secret2", 0xff00aa00, false);
        MainActivity a = start();
        run(1000);
        View button = a.findViewById(R.id.imageApprovalFabLayout);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals("2", ((android.widget.TextView) button.findViewById(R.id.notificationTextView)).getText().toString());

        button.findViewById(R.id.fab).performClick();
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(ImageApprovalCardStackActivity.class.getName(), intent.getComponent().getClassName());
        ImageApprovalCardStackActivity cards = Robolectric.buildActivity(ImageApprovalCardStackActivity.class, intent).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();
        run(3000);
        cards.findViewById(R.id.button_v).performClick();
        run(1000);
        cards.findViewById(R.id.button_x).performClick();
        run(1500);

        assertEquals("Approved", state("owner@x.com:secret2", first));
        assertEquals("Rejected", state("owner@x.com:secret2", second));
    }

    static String state(String credentials, String imageId) throws Exception {
        return api("Images/GetDetails", credentials, "{\"ImageId\":\"" + imageId + "\"}").get("ApprovalState").getTextValue();
    }
}
