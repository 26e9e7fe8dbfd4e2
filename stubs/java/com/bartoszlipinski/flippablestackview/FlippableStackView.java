// Replacement for com.bartoszlipinski.flippablestackview.FlippableStackView (not served on Maven
// Central), written from translate/MainActivity's use: a ViewPager that shows its pages as a
// stack (StackPageTransformer); with a VERTICAL stack, swipes up and down flip the pages.
package com.bartoszlipinski.flippablestackview;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class FlippableStackView extends ViewPager {
    private StackPageTransformer.Orientation orientation = StackPageTransformer.Orientation.HORIZONTAL;

    public FlippableStackView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initStack(int numberOfStacked, StackPageTransformer.Orientation orientation, float currentPageScale,
                          float topStackedScale, float overlapFactor, StackPageTransformer.Gravity gravity) {
        this.orientation = orientation;
        // Reverse drawing order: a later page is drawn first, under the pages before it.
        setPageTransformer(true, new StackPageTransformer(numberOfStacked, orientation, currentPageScale,
                topStackedScale, overlapFactor, gravity));
        setOffscreenPageLimit(numberOfStacked + 1);
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (orientation != StackPageTransformer.Orientation.VERTICAL)
            return super.onInterceptTouchEvent(ev);
        boolean intercepted = super.onInterceptTouchEvent(swapXY(ev));
        swapXY(ev);
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (orientation != StackPageTransformer.Orientation.VERTICAL)
            return super.onTouchEvent(ev);
        return super.onTouchEvent(swapXY(ev));
    }

    /** Hands a vertical move to the horizontal pager as a horizontal one (and back, if called twice). */
    private MotionEvent swapXY(MotionEvent ev) {
        float width = getWidth();
        float height = getHeight();
        if (width > 0 && height > 0)
            ev.setLocation(ev.getY() / height * width, ev.getX() / width * height);
        return ev;
    }
}
