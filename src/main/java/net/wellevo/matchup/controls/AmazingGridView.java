/*
 * Connects a grid to an AmazingAdapter in both directions. setAdapter registers the grid as the
 * adapter's page listener and the adapter as the grid's scroll listener, and the adapter's page
 * callbacks then show or hide an optional loading view. While the grid measures, the adapter's
 * isMeasuring flag is raised so its getView does not request pages for rows built only for
 * measuring.
 */
package net.wellevo.matchup.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;

import net.wellevo.matchup.common.scrollbar.CustomScrollableGridView;
import net.wellevo.matchup.controls.listview.AmazingAdapter;

/**
 * Grid for an AmazingAdapter: the adapter becomes its scroll listener and pages as the last cell
 * shows; a loading view of the layout is shown while a requested page is on its way.
 */
public class AmazingGridView extends CustomScrollableGridView implements AmazingAdapter.HasMorePagesListener {

    private AmazingAdapter adapter;
    private View loadingView;

    public AmazingGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLoadingView(View loadingView) {
        this.loadingView = loadingView;
        showLoading(adapter != null && adapter.isPageRequestPending());
    }

    @Override
    public void setAdapter(ListAdapter listAdapter) {
        // Detaches from the previous adapter first, so that adapter no longer calls back into this
        // grid or gets its scroll events.
        if (adapter != null) {
            adapter.setHasMorePagesListener(null);
            setOnScrollListener(null);
        }
        // Any other adapter type is still shown by the grid but gets no paging hooks, and the
        // loading view stays hidden.
        adapter = listAdapter instanceof AmazingAdapter ? (AmazingAdapter) listAdapter : null;
        if (adapter != null) {
            adapter.setHasMorePagesListener(this);
            setOnScrollListener(adapter);
        }
        super.setAdapter(listAdapter);
        // Brings the loading view in line with a request that may already be pending on the new
        // adapter.
        showLoading(adapter != null && adapter.isPageRequestPending());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (adapter != null)
            adapter.isMeasuring = true;
        try {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } finally {
            // Lowered in finally even if measuring throws; left raised, getView would never
            // request another page.
            if (adapter != null)
                adapter.isMeasuring = false;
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
