/*
 * Draws a panel next to the vertical scroll bar thumb while the grid scrolls, and hides it a
 * second after scrolling stops. The grid keeps its own scroll listener installed and forwards
 * every call to the one set from outside. When the first visible item changes, the position
 * listener fills the panel, and the panel is remeasured and moved to follow the thumb. The panel
 * is never added as a child: it is measured, laid out and drawn by hand in dispatchDraw at
 * panelLeft and panelTop.
 */
package net.wellevo.matchup.common.scrollbar;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;

/**
 * Grid with a scroll bar panel: a small view (given by layout, or by the "scrollBarPanel" layout
 * attribute) drawn beside the scroll bar thumb while the grid scrolls. When the first visible
 * position changes, the listener fills the panel for it.
 */
public class CustomScrollableGridView extends GridView {

    public interface OnPositionChangedListener {
        void onPositionChanged(CustomScrollableGridView gridView, int position, View scrollBarPanel);
    }

    private static final long PANEL_HIDE_DELAY_MILLIS = 1000;

    private View scrollBarPanel;
    private int panelLeft;
    private int panelTop;
    private boolean panelShown;
    /**
     * -1 matches no position, so the first scroll after a new panel always fires the position
     * listener.
     */
    private int lastPosition = -1;
    private OnPositionChangedListener positionChangedListener;
    private OnScrollListener outerScrollListener;

    /**
     * Hiding only clears the flag and redraws; the panel keeps its content and place for the next
     * scroll.
     */
    private final Runnable hidePanel = new Runnable() {
        @Override
        public void run() {
            panelShown = false;
            invalidate();
        }
    };

    private final OnScrollListener scrollListener = new OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (outerScrollListener != null)
                outerScrollListener.onScrollStateChanged(view, scrollState);
            // A pending hide is cancelled first, so a scroll that starts within the delay keeps
            // the panel up, and only the last idle schedules a hide.
            removeCallbacks(hidePanel);
            if (scrollState == SCROLL_STATE_IDLE)
                postDelayed(hidePanel, PANEL_HIDE_DELAY_MILLIS);
            else
                panelShown = true;
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (outerScrollListener != null)
                outerScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            if (scrollBarPanel != null && visibleItemCount > 0) {
                if (firstVisibleItem != lastPosition) {
                    lastPosition = firstVisibleItem;
                    if (positionChangedListener != null)
                        positionChangedListener.onPositionChanged(CustomScrollableGridView.this, firstVisibleItem, scrollBarPanel);
                    // Remeasured only when the position changes, since the listener may have
                    // changed the panel's content and so its size.
                    measurePanel();
                }
                placePanel();
            }
        }
    };

    public CustomScrollableGridView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.gridViewStyle);
    }

    public CustomScrollableGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Calls super directly because the override below only stores the outer listener; this
        // inner listener must stay installed or the panel never shows.
        super.setOnScrollListener(scrollListener);
        if (attrs != null) {
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                // The attribute is matched by its plain name, so any namespace prefix matches. A
                // value that is not a resource reference gives 0 and is ignored.
                if ("scrollBarPanel".equals(attrs.getAttributeName(i))) {
                    int layoutId = attrs.getAttributeResourceValue(i, 0);
                    if (layoutId != 0)
                        setScrollBarPanel(layoutId);
                }
            }
        }
    }

    public void setScrollBarPanel(int layoutId) {
        setScrollBarPanel(LayoutInflater.from(getContext()).inflate(layoutId, this, false));
    }

    public void setScrollBarPanel(View panel) {
        scrollBarPanel = panel;
        // A new panel is empty, so the next scroll must report the position again; the layout
        // request measures and places it.
        lastPosition = -1;
        requestLayout();
    }

    public View getScrollBarPanel() {
        return scrollBarPanel;
    }

    public void setOnPositionChangedListener(OnPositionChangedListener listener) {
        positionChangedListener = listener;
    }

    /** Keeps the given listener; the grid watches scrolling itself and passes every call on. */
    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        outerScrollListener = listener;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (scrollBarPanel != null) {
            measurePanel();
            placePanel();
        }
    }

    private void measurePanel() {
        // Before the first layout getWidth is 0, so the measured size is used instead; the panel
        // may take at most the grid's size.
        int width = getWidth() > 0 ? getWidth() : getMeasuredWidth();
        int height = getHeight() > 0 ? getHeight() : getMeasuredHeight();
        scrollBarPanel.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        // Laid out at the origin; its place on screen comes from the canvas translation in
        // dispatchDraw.
        scrollBarPanel.layout(0, 0, scrollBarPanel.getMeasuredWidth(), scrollBarPanel.getMeasuredHeight());
    }

    /** Centres the panel on the scroll bar thumb, on the side the scroll bar is drawn. */
    private void placePanel() {
        int range = computeVerticalScrollRange();
        int panelHeight = scrollBarPanel.getMeasuredHeight();
        int top = 0;
        if (range > 0) {
            // Scales the thumb from scroll units to pixels. With height 800, range 4000, offset
            // 1000 and extent 800, the thumb starts at 200 and is 160 high, so a panel 40 high
            // gets top 260.
            int thumbTop = getHeight() * computeVerticalScrollOffset() / range;
            int thumbHeight = getHeight() * computeVerticalScrollExtent() / range;
            top = thumbTop + thumbHeight / 2 - panelHeight / 2;
        }
        // Clamped so the panel stays inside the grid; a panel taller than the grid gets top 0 from
        // the max.
        panelTop = Math.max(0, Math.min(top, getHeight() - panelHeight));
        int scrollBarWidth = getVerticalScrollbarWidth();
        panelLeft = getVerticalScrollbarPosition() == SCROLLBAR_POSITION_LEFT
                ? scrollBarWidth
                : getWidth() - scrollBarWidth - scrollBarPanel.getMeasuredWidth();
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Drawn after the children so it lies on top; setting the panel's own visibility also
        // hides it.
        if (scrollBarPanel != null && panelShown && scrollBarPanel.getVisibility() == View.VISIBLE) {
            canvas.save();
            canvas.translate(panelLeft, panelTop);
            scrollBarPanel.draw(canvas);
            canvas.restore();
        }
    }
}
