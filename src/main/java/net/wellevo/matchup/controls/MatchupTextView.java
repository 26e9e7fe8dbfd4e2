/*
 * Lets a text view that is not touchable consume only touches that land on a ClickableSpan.
 * Returning false for the rest leaves them to the parent.
 */
package net.wellevo.matchup.controls;

import android.content.Context;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Text view that, unless touchable, reacts only to touches on links in its text and leaves every
 * other touch to its parent (so a row holding it still gets its clicks). Touchable, it handles
 * touches as any text view does.
 */
public class MatchupTextView extends TextView {

    private boolean touchable;

    public MatchupTextView(Context context) {
        super(context);
    }

    public MatchupTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTouchable(boolean touchable) {
        this.touchable = touchable;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (touchable || isOnLink(event))
            return super.onTouchEvent(event);
        // Not consuming the down event means the rest of that gesture never reaches this view.
        return false;
    }

    private boolean isOnLink(MotionEvent event) {
        Layout layout = getLayout();
        if (!(getText() instanceof Spanned) || layout == null)
            return false;
        // Maps the touch into layout coordinates by removing padding and adding the scroll offset.
        int x = (int) event.getX() - getTotalPaddingLeft() + getScrollX();
        int y = (int) event.getY() - getTotalPaddingTop() + getScrollY();
        int line = layout.getLineForVertical(y);
        // A touch beside the text, past a line's left or right end, is no link, even though
        // getOffsetForHorizontal would snap to the nearest character.
        if (x < layout.getLineLeft(line) || x > layout.getLineRight(line))
            return false;
        int offset = layout.getOffsetForHorizontal(line, x);
        // A zero-length range finds the clickable spans that cover or touch this offset.
        return ((Spanned) getText()).getSpans(offset, offset, ClickableSpan.class).length > 0;
    }
}
