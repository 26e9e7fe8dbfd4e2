package net.wellevo.matchup.controls.listview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * List for an AmazingAdapter: the adapter becomes its scroll listener, a loading view is shown
 * while a requested page is on its way, and an optional pinned header shows the section of the
 * first visible row.
 */
public class AmazingListView extends ListView implements AmazingAdapter.HasMorePagesListener {

    private AmazingAdapter adapter;
    private ListAdapter listAdapter;
    private View loadingView;
    private View pinnedHeader;
    private boolean pinnedHeaderVisible;

    public AmazingListView(Context context) {
        super(context);
    }

    public AmazingListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AmazingListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** A view of the layout that is shown while the next page loads. */
    public void setLoadingView(View loadingView) {
        this.loadingView = loadingView;
        showLoading(adapter != null && adapter.isPageRequestPending());
    }

    /** A header drawn over the top of the list; the adapter fills it in configurePinnedHeader. */
    public void setPinnedHeaderView(View view) {
        pinnedHeader = view;
        if (pinnedHeader != null)
            setFadingEdgeLength(0);
        requestLayout();
    }

    @Override
    public void setAdapter(ListAdapter listAdapter) {
        if (adapter != null) {
            adapter.setHasMorePagesListener(null);
            setOnScrollListener(null);
        }
        this.listAdapter = listAdapter;
        adapter = listAdapter instanceof AmazingAdapter ? (AmazingAdapter) listAdapter : null;
        if (adapter != null) {
            adapter.setHasMorePagesListener(this);
            setOnScrollListener(adapter);
        }
        super.setAdapter(listAdapter);
        showLoading(adapter != null && adapter.isPageRequestPending());
    }

    /** The adapter as it was given (never the header wrapper), so callers can notify it. */
    @Override
    public BaseAdapter getAdapter() {
        return (BaseAdapter) listAdapter;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (adapter != null)
            adapter.isMeasuring = true;
        try {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } finally {
            if (adapter != null)
                adapter.isMeasuring = false;
        }
        if (pinnedHeader != null)
            pinnedHeader.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (pinnedHeader != null) {
            pinnedHeader.layout(0, 0, pinnedHeader.getMeasuredWidth(), pinnedHeader.getMeasuredHeight());
            configureHeaderView(getFirstVisiblePosition());
        }
    }

    /** Places the pinned header for the given first visible position. */
    public void configureHeaderView(int position) {
        if (pinnedHeader == null || adapter == null)
            return;
        int state = adapter.getPinnedHeaderState(position);
        pinnedHeaderVisible = state != AmazingAdapter.PINNED_HEADER_GONE;
        if (!pinnedHeaderVisible)
            return;
        int headerHeight = pinnedHeader.getHeight();
        int y = 0;
        int alpha = 255;
        View firstView = getChildAt(0);
        if (state == AmazingAdapter.PINNED_HEADER_PUSHED_UP && firstView != null && firstView.getBottom() < headerHeight) {
            y = firstView.getBottom() - headerHeight;
            alpha = headerHeight == 0 ? 255 : 255 * (headerHeight + y) / headerHeight;
        }
        adapter.configurePinnedHeader(pinnedHeader, position, alpha);
        if (pinnedHeader.getTop() != y)
            pinnedHeader.layout(0, y, pinnedHeader.getMeasuredWidth(), y + pinnedHeader.getMeasuredHeight());
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (pinnedHeader != null && pinnedHeaderVisible) {
            canvas.save();
            canvas.translate(0, pinnedHeader.getTop());
            pinnedHeader.draw(canvas);
            canvas.restore();
        }
    }

    private void showLoading(boolean show) {
        if (loadingView != null)
            loadingView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void noMorePages() {
        showLoading(false);
    }

    @Override
    public void mayHaveMorePages() {
        showLoading(false);
    }

    @Override
    public void pageRequested() {
        showLoading(true);
    }
}
