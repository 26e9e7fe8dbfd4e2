/*
 * Adds paging and section headers to BaseAdapter. getView builds the row through getAmazingView,
 * may ask for the page after the last one requested when the last row is built, and marks rows
 * that start a section. A request moves through nextPageRequested (pending) to
 * notifyMayHaveMorePages or notifyNoMorePages. Each step is passed to the HasMorePagesListener so
 * a view can show or hide loading.
 */
package net.wellevo.matchup.controls.listview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

/**
 * Adapter for paged lists and grids with section headers. Subclasses build rows in getAmazingView;
 * getView asks for the next page (onNextPageRequested) when the last row is shown while more pages
 * may exist and no request is pending. Pages are counted from 1; page holds the last requested.
 */
public abstract class AmazingAdapter extends BaseAdapter implements SectionIndexer, AbsListView.OnScrollListener {

    /** Told whether further pages may come, and when one has been asked for. */
    public interface HasMorePagesListener {
        void noMorePages();

        void mayHaveMorePages();

        void pageRequested();
    }

    /** True while more pages may exist; notifyNoMorePages clears it. */
    protected boolean automaticNextPageLoading = false;
    /** Set by the Amazing views while they measure, so rows need not be built for real. */
    public boolean isMeasuring = false;

    /**
     * Starts at 1 and goes up by one with each nextPageRequested.
     */
    private int page = 1;
    /**
     * Blocks further automatic requests from getView until a notify call or resetPage clears it.
     */
    private boolean pageRequestPending = false;
    private boolean isManual = false;
    private HasMorePagesListener hasMorePagesListener;

    public void setHasMorePagesListener(HasMorePagesListener hasMorePagesListener) {
        this.hasMorePagesListener = hasMorePagesListener;
    }

    /** Manual adapters never ask for pages by themselves; their owner calls onNextPageRequested. */
    public void setIsManual(boolean isManual) {
        this.isManual = isManual;
    }

    public boolean isPageRequestPending() {
        return pageRequestPending;
    }

    public int getPage() {
        return page;
    }

    /** Back to the first page, with no request pending. */
    public void resetPage() {
        // automaticNextPageLoading keeps its value, so whether paging resumes depends on it or on
        // the next notify call.
        page = 1;
        pageRequestPending = false;
    }

    /** Records that the next page was asked for; no other request is made until the answer. */
    public void nextPageRequested() {
        // Example: with page 1, getView asks for page 2; when the implementation calls this, page
        // becomes 2 and the request is pending.
        page++;
        pageRequestPending = true;
        if (hasMorePagesListener != null)
            hasMorePagesListener.pageRequested();
    }

    public void notifyNoMorePages() {
        // Both notify calls clear the pending flag; only this one also turns automatic paging off.
        automaticNextPageLoading = false;
        pageRequestPending = false;
        if (hasMorePagesListener != null)
            hasMorePagesListener.noMorePages();
    }

    public void notifyMayHaveMorePages() {
        automaticNextPageLoading = true;
        pageRequestPending = false;
        if (hasMorePagesListener != null)
            hasMorePagesListener.mayHaveMorePages();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = getAmazingView(position, convertView, parent);

        // A request goes out only for the last row, with paging on, nothing pending, no measuring
        // and a non-manual adapter. The implementation, not this call, advances page, through
        // nextPageRequested.
        if (!isMeasuring && !isManual && automaticNextPageLoading && !pageRequestPending && position == getCount() - 1)
            onNextPageRequested(page + 1);

        int section = getSectionForPosition(position);
        // A row shows its header only when it is the first position of its section.
        bindSectionHeader(view, position, getPositionForSection(section) == position);
        return view;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /** Asks for the given 1-based page; implementations call nextPageRequested. */
    public abstract void onNextPageRequested(int page);

    /** Shows or hides the section header part of a row. */
    public abstract void bindSectionHeader(View view, int position, boolean displaySectionHeader);

    public abstract View getAmazingView(int position, View convertView, ViewGroup parent);

    /** Fills the pinned header for the section of position; alpha is 0..255. */
    public abstract void configurePinnedHeader(View header, int position, int alpha);
}
