/*
 * Shows a list whose adapter, when it is an AmazingAdapter, drives a loading view for paging.
 * setAdapter unhooks the previous AmazingAdapter, then registers the new one as the scroll
 * listener and makes the list its paging listener. From then on pageRequested shows the loading
 * view, and noMorePages or mayHaveMorePages hide it. Visibility is also synced from
 * isPageRequestPending whenever the adapter or the loading view changes. While super.onMeasure
 * runs, the adapter's isMeasuring flag is raised.
 */
package net.wellevo.matchup.controls.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * List for an AmazingAdapter: the adapter becomes its scroll listener, and a loading view is shown
 * while a requested page is on its way.
 */
public class AmazingListView extends ListView implements AmazingAdapter.HasMorePagesListener {

    /**
     * Null whenever the current list adapter is not an AmazingAdapter; listAdapter keeps whatever
     * was passed either way.
     */
    private AmazingAdapter adapter;
    private ListAdapter listAdapter;
    private View loadingView;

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
        // Syncs at once, so a view set while a page request is already pending appears without
        // waiting for the next callback.
        showLoading(adapter != null && adapter.isPageRequestPending());
    }

    @Override
    public void setAdapter(ListAdapter listAdapter) {
        if (adapter != null) {
            // Unhooks first so the old adapter no longer reports paging to this list or receives
            // its scroll events.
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
        // After the switch the loading view follows the new adapter; with a plain adapter it is
        // hidden.
        showLoading(adapter != null && adapter.isPageRequestPending());
    }

    /** The adapter as it was given (never the header wrapper), so callers can notify it. */
    @Override
    public BaseAdapter getAdapter() {
        // The cast requires the adapter passed to setAdapter to be a BaseAdapter or null.
        return (BaseAdapter) listAdapter;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (adapter != null)
            adapter.isMeasuring = true;
        // The finally clears the flag even if measuring throws, so it never stays raised.
        try {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } finally {
            if (adapter != null)
                adapter.isMeasuring = false;
        }
    }

    private void showLoading(boolean show) {
        // Without a loading view the paging callbacks have no visible effect.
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
