/*
 * Lets zoomed images pan before the pager turns the page. ViewPager asks canScroll before starting
 * its own drag. Returning true when the current image can still move leaves the gesture to that
 * image.
 */
package net.wellevo.matchup.activities.controls;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import net.wellevo.matchup.libs.touchgallery.TouchView.TouchImageView;

/**
 * Pager of full-screen images. mCurrentView is the image of the shown page (its adapter sets
 * it); while that image can still pan in the swipe's direction, the swipe pans it instead of
 * turning the page.
 */
public class ClickableGalleryViewPager extends ViewPager {

    /**
     * Public and set from outside. While it is null, paging works exactly as in ViewPager.
     */
    public TouchImageView mCurrentView;

    public ClickableGalleryViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        // dx is the finger's movement, so -dx is the content direction. For example, a finger
        // moving right (dx > 0) asks whether the image can still pan toward its left edge. The
        // check ignores v, x and y and always looks at the current image.
        if (mCurrentView != null && mCurrentView.canScrollHorizontally(-dx))
            return true;
        return super.canScroll(v, checkV, dx, x, y);
    }
}
