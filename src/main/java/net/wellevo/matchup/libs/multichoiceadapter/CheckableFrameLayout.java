/*
 * Frame layout implementing Checkable. setChecked and toggle update the flag, swap the foreground
 * overlay and refresh the drawable state, which onCreateDrawableState then extends with
 * state_checked.
 */
package net.wellevo.matchup.libs.multichoiceadapter;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.widget.Checkable;
import android.widget.FrameLayout;

/**
 * FrameLayout that can be checked: a checked layout gets the checked drawable state and a
 * translucent overlay.
 */
public class CheckableFrameLayout extends FrameLayout implements Checkable {
    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};
    private static final int CHECKED_OVERLAY_COLOR = 0x6633b5e5;
    private boolean checked;

    public CheckableFrameLayout(Context context) {
        super(context);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        // Acts only on a change, so repeated calls neither create a new overlay nor refresh the
        // state.
        if (this.checked != checked) {
            this.checked = checked;
            setForeground(checked ? new ColorDrawable(CHECKED_OVERLAY_COLOR) : null);
            refreshDrawableState();
        }
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Reserves one extra slot, since mergeDrawableStates writes into the array and needs room
        // for state_checked.
        int[] state = super.onCreateDrawableState(extraSpace + 1);
        if (checked)
            mergeDrawableStates(state, CHECKED_STATE_SET);
        return state;
    }
}
