/*
 * Infers the soft keyboard from height changes during measure. A drop in the offered height of
 * more than 100 dp at the same width reports "shown", and a rise by as much reports "hidden".
 * keyboardShown keeps the last state, so each change is reported once, and the reports are posted
 * to run after the measure pass.
 */
package net.wellevo.matchup.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.FrameLayout;

/**
 * Frame layout that tells its listener when the soft keyboard shows or hides, seen as its height
 * shrinking or growing by more than a keyboard's minimum height at an unchanged width.
 */
public class TouchDetectorFrameLayout extends FrameLayout {

    public interface Listener {
        void onSoftKeyboardShown(boolean isShowing);
    }

    private static final int MIN_KEYBOARD_HEIGHT_DP = 100;

    private Listener listener;
    private boolean keyboardShown;

    public TouchDetectorFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int oldHeight = getHeight();
        int newHeight = MeasureSpec.getSize(heightMeasureSpec);
        float threshold = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MIN_KEYBOARD_HEIGHT_DP, getResources().getDisplayMetrics());
        // Skipped on the first measure, when the height is still 0, and whenever the width
        // changes, so only a height change at a fixed width is read as the keyboard. Example: at
        // density 2 the threshold is 200 px, so a drop from 1800 to 1100 px counts as shown.
        if (oldHeight > 0 && getWidth() == MeasureSpec.getSize(widthMeasureSpec)) {
            if (!keyboardShown && oldHeight - newHeight > threshold)
                setKeyboardShown(true);
            else if (keyboardShown && newHeight - oldHeight > threshold)
                setKeyboardShown(false);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /** The listener is told after this pass, so it can change the layout freely. */
    private void setKeyboardShown(final boolean shown) {
        keyboardShown = shown;
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onSoftKeyboardShown(shown);
            }
        });
    }
}
