/*
 * Filters touch events before ViewPager sees them. The x at ACTION_DOWN is remembered, and each
 * ACTION_MOVE is refused when it heads in a direction that is switched off.
 */
package net.wellevo.matchup.common.video.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose swipes can be switched off per direction: swiping right moves to the next page
 * (finger moving left), swiping left to the previous one. setCurrentItem works either way.
 */
public class ControllableViewPager extends ViewPager {
    private boolean canSwipeLeft = true;
    private boolean canSwipeRight = true;
    private float downX;

    public ControllableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean getCanSwipeRight() {
        return canSwipeRight;
    }

    public void setCanSwipeRight(boolean canSwipeRight) {
        this.canSwipeRight = canSwipeRight;
    }

    public void setCanSwipeLeft(boolean canSwipeLeft) {
        this.canSwipeLeft = canSwipeLeft;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // A refused event is neither intercepted nor handled, so a drag in a blocked direction
        // never starts.
        return allowed(event) && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return allowed(event) && super.onTouchEvent(event);
    }

    private boolean allowed(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            float dx = event.getX() - downX;
            // dx is measured from the down point, not from the last move. With down at 300 and
            // right swipes off, a move to 280 gives dx -20 and is refused.
            return !(dx < 0 && !canSwipeRight) && !(dx > 0 && !canSwipeLeft);
        }
        return true;
    }
}
