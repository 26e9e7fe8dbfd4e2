/*
 * Draws a single rectangle that tracks a ViewPager. Once bound through setViewPager, the indicator
 * listens for the pager's page changes. onPageScrolled stores the page and offset and redraws, and
 * every event is forwarded to the listener set through setOnPageChangeListener. Fading runs
 * through one Runnable posted on this view: it starts after the pager has been idle for
 * FADE_DELAY_MILLIS and lowers the paint's alpha each frame. Scrolling cancels the fade and
 * restores full opacity.
 */
package net.wellevo.matchup.controls.viewpager;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import net.wellevo.matchup.common.R;

/**
 * A line under the pages of a ViewPager that follows its scrolling: one page wide over the
 * current page or, aggregative, from the first page up to the current one. When fading, the line
 * fades out a moment after the pager stops.
 */
public class UnderlinePageIndicator extends View implements PageIndicator {

    private static final long FADE_DELAY_MILLIS = 300;
    private static final long FADE_FRAME_MILLIS = 30;
    /**
     * From 255, thirteen steps of 20 reach 0, so a fade lasts about 390 ms after the 300 ms delay.
     */
    private static final int FADE_STEP = 20;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;
    private int currentPage;
    private float positionOffset;
    private int scrollState = ViewPager.SCROLL_STATE_IDLE;
    private boolean fades = true;
    private boolean isAggregative;

    private final Runnable fadeRunnable = new Runnable() {
        @Override
        public void run() {
            // Lets a fade that is already posted stop once fading is turned off.
            if (!fades)
                return;
            // Clamped at 0; the last step takes 15 to 0 and ends the reposting.
            paint.setAlpha(Math.max(paint.getAlpha() - FADE_STEP, 0));
            invalidate();
            if (paint.getAlpha() > 0)
                postDelayed(this, FADE_FRAME_MILLIS);
        }
    };

    public UnderlinePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(getResources().getColor(R.color.matchuptheme_color));
    }

    public void setFades(boolean fades) {
        this.fades = fades;
        // Cancels any pending fade and shows the line fully. Fading then restarts only while the
        // pager is idle, since scrolling keeps the line opaque anyway.
        removeCallbacks(fadeRunnable);
        paint.setAlpha(255);
        if (fades && scrollState == ViewPager.SCROLL_STATE_IDLE)
            postDelayed(fadeRunnable, FADE_DELAY_MILLIS);
        invalidate();
    }

    /** When true the line runs from the first page to the current one. */
    public void setIsAggregative(boolean isAggregative) {
        this.isAggregative = isAggregative;
        invalidate();
    }

    @Override
    public void setViewPager(ViewPager view) {
        if (viewPager == view)
            return;
        // view must not be null. The old pager stops sending events here.
        if (viewPager != null)
            viewPager.removeOnPageChangeListener(this);
        viewPager = view;
        viewPager.addOnPageChangeListener(this);
        // Starts drawn at the pager's own page with no offset; setFades then restarts the fade
        // cycle for the new pager.
        currentPage = viewPager.getCurrentItem();
        positionOffset = 0;
        setFades(fades);
    }

    @Override
    public void setViewPager(ViewPager view, int initialPosition) {
        setViewPager(view);
        setCurrentItem(initialPosition);
    }

    @Override
    public void setCurrentItem(int item) {
        // Calling this before setViewPager is an error.
        if (viewPager == null)
            throw new IllegalStateException("ViewPager has not been bound.");
        viewPager.setCurrentItem(item);
        currentPage = item;
        invalidate();
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void notifyDataSetChanged() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (viewPager == null || viewPager.getAdapter() == null)
            return;
        int count = viewPager.getAdapter().getCount();
        // currentPage can be past the count after the adapter shrinks, so nothing is drawn until
        // the pager reports again.
        if (count == 0 || currentPage >= count)
            return;
        float pageWidth = (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) count;
        // Example: 300px wide without padding and 3 pages gives a pageWidth of 100. At page 1 with
        // offset 0.5, right is 250, and left is 150, or 0 when aggregative.
        float right = getPaddingLeft() + pageWidth * (currentPage + positionOffset + 1);
        float left = isAggregative ? getPaddingLeft() : right - pageWidth;
        canvas.drawRect(left, getPaddingTop(), right, getHeight() - getPaddingBottom(), paint);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        currentPage = position;
        this.positionOffset = positionOffset;
        // Scrolling keeps the line opaque and cancels a pending fade; the fade restarts when the
        // state returns to idle.
        if (fades) {
            removeCallbacks(fadeRunnable);
            paint.setAlpha(255);
        }
        invalidate();
        if (listener != null)
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position) {
        // During a scroll onPageScrolled already moves the line, so a selection only moves it
        // directly when the pager is idle.
        if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
            currentPage = position;
            positionOffset = 0;
            invalidate();
            if (fades) {
                removeCallbacks(fadeRunnable);
                paint.setAlpha(255);
                postDelayed(fadeRunnable, FADE_DELAY_MILLIS);
            }
        }
        if (listener != null)
            listener.onPageSelected(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        scrollState = state;
        // Only the idle state schedules a fade; dragging and settling leave the line visible.
        if (state == ViewPager.SCROLL_STATE_IDLE && fades)
            postDelayed(fadeRunnable, FADE_DELAY_MILLIS);
        if (listener != null)
            listener.onPageScrollStateChanged(state);
    }
}
