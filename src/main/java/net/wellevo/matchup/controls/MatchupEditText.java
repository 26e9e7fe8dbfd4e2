/*
 * Lets a screen close the soft keyboard by handing its touches to checkDimissKeyboard. A finger
 * going down outside the field's on-screen bounds hides the keyboard and clears the field's focus.
 */
package net.wellevo.matchup.controls;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Edit text that closes the soft keyboard and gives up focus when the user taps outside it.
 */
public class MatchupEditText extends EditText {

    public MatchupEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Given a touch that reached the activity, hides the keyboard when the touch went down
     * outside this field. Returns whether it did.
     */
    public boolean checkDimissKeyboard(MotionEvent event) {
        // Only the down of a gesture counts, so moves and ups of a gesture that began outside do
        // nothing more.
        if (event.getActionMasked() != MotionEvent.ACTION_DOWN)
            return false;
        int[] location = new int[2];
        getLocationOnScreen(location);
        // Bounds are built in screen coordinates to match the raw touch position, which does not
        // depend on the view that received the event.
        Rect bounds = new Rect(location[0], location[1], location[0] + getWidth(), location[1] + getHeight());
        if (bounds.contains((int) event.getRawX(), (int) event.getRawY()))
            return false;
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
        clearFocus();
        return true;
    }
}
