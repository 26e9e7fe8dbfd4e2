/*
 * Runs an approver's first session in the card stack. System properties make the signed-in user an
 * approver and set the approval threshold to 1. Another user uploads two photos that wait for
 * approval. The approval fab opens ImageApprovalCardStackActivity, which is built from the started
 * intent. After the dialog is dismissed, every demo card must come to the top in the stored order
 * and be answered according to its name. One real card is then swiped right and the next is
 * rejected with X, and the server must report Approved and Rejected.
 */
package net.wellevo.matchup.images;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import net.wellevo.matchup.activities.ImageApprovalCardStackActivity;
import net.wellevo.matchup.activities.MainActivity;
import net.wellevo.matchup.common.ApprovalImageCardView;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.services.ServiceProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A new image approver's approval button opens the card stack: first the demo cards, each with its picture from the
 * image storage, answered right; then a swipe to the right approves the first real card and X rejects the next (one
 * suggestion decides here).
 */
@RunWith(RobolectricTestRunner.class)
public class ApprovalCardStackTest extends ImagesTestBase {

    @Test
    public void newApproverAnswersTheDemoCardsThenApprovesAndRejects() throws Exception {
        // Both properties are set before signIn, which is the call that starts the stub server.
        System.setProperty("matchup.approvers", "approver@x.com");
        System.setProperty("matchup.approvalThreshold", "1");
        signIn("approver@x.com", "secret1", "Approver");
        register("owner@x.com", "secret2", "Owner");
        // Two photos from another account, both with the private flag false, give the approver
        // real cards after the demo ones.
        String first = upload("owner@x.com:secret2", 0xffaa0000, false);
        String second = upload("owner@x.com:secret2", 0xff00aa00, false);
        MainActivity a = start();
        run(1000);
        View button = a.findViewById(R.id.imageApprovalFabLayout);
        assertEquals(View.VISIBLE, button.getVisibility());
        // the two waiting photos and the 58 demo cards, counted up to 50
        assertEquals("50", ((android.widget.TextView) button.findViewById(R.id.notificationTextView)).getText().toString());

        button.findViewById(R.id.fab).performClick();
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(ImageApprovalCardStackActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric records started activities without launching them, so the card stack is
        // built from the intent that MainActivity started.
        ImageApprovalCardStackActivity cards = Robolectric.buildActivity(ImageApprovalCardStackActivity.class, intent).setup().get();
        // The latest dialog is dismissed with its OK button before the cards are used.
        ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();
        run(3000);
        ViewGroup stack = (ViewGroup) cards.findViewById(R.id.mCardStack);
        String[] demo = ServiceProvider.getInstance().getSharedPreferencesService().getDemoApprovalCards().Images;
        assertEquals(58, demo.length);
        for (String name : demo) {
            // The top card is the last child of the stack.
            final ApprovalImageCardView top = (ApprovalImageCardView) stack.getChildAt(stack.getChildCount() - 1);
            assertEquals(name, top.getViewModel().getApprovalId());
            // each picture loads in the background, in its own time on a busy machine
            assertTrue(name, waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return top.getViewModel().getImageViewModel().getImage() != null;
                }
            }, 30000));
            // Names ending in "approved" are answered with the V button and all others with X.
            cards.findViewById(name.endsWith("approved") ? R.id.button_v : R.id.button_x).performClick();
            run(500);
        }
        // Answering every demo card empties the stored demo list.
        assertEquals(0, ServiceProvider.getInstance().getSharedPreferencesService().getDemoApprovalCards().Images.length);

        long now = SystemClock.uptimeMillis();
        float x = stack.getWidth() / 2f, y = stack.getHeight() / 2f;
        // The drag is a down event, three moves of 20% of the stack's width each 50 ms apart, and
        // an up event 60% of the width right of centre at 200 ms. For a 1080 px wide stack the
        // finger ends 648 px to the right.
        stack.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 3; step++)
            stack.dispatchTouchEvent(MotionEvent.obtain(now, now + 50 * step, MotionEvent.ACTION_MOVE, x + stack.getWidth() * 0.2f * step, y, 0));
        stack.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, x + stack.getWidth() * 0.6f, y, 0));
        run(1000);
        // X then rejects the card that came up after the swiped one.
        cards.findViewById(R.id.button_x).performClick();
        run(1500);

        // The assertions expect the swiped card to be the first upload and the rejected one the
        // second. With the threshold at 1, the single suggestion decides each image.
        assertEquals("Approved", state("owner@x.com:secret2", first));
        assertEquals("Rejected", state("owner@x.com:secret2", second));
    }

    static String state(String credentials, String imageId) throws Exception {
        // Reads ApprovalState from the image's details, fetched with the given credentials.
        // ApprovalFeedTest reuses this method.
        return api("Images/GetDetails", credentials, "{\"ImageId\":\"" + imageId + "\"}").get("ApprovalState").getTextValue();
    }
}
