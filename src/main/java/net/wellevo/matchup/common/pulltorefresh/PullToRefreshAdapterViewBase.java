/*
 * Makes PullToRefreshBase work with AbsListView subclasses. It supplies the readiness test that
 * the base class asks on every move, and it forwards setAdapter to the inner view.
 */
package net.wellevo.matchup.common.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.ListAdapter;

/**
 * Pull to refresh around a list or grid: a pull may start when the first item is fully shown
 * (or the view is empty).
 */
public abstract class PullToRefreshAdapterViewBase<T extends AbsListView> extends PullToRefreshBase<T> {

    public PullToRefreshAdapterViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Sets the adapter of the refreshable view. */
    public void setAdapter(ListAdapter adapter) {
        getRefreshableView().setAdapter(adapter);
    }

    @Override
    protected boolean isReadyForPull() {
        T view = getRefreshableView();
        Adapter adapter = view.getAdapter();
        // With no adapter or no items there is nothing to scroll, so a pull may always start.
        if (adapter == null || adapter.isEmpty())
            return true;
        // The list is scrolled past its first item.
        if (view.getFirstVisiblePosition() > 0)
            return false;
        View first = view.getChildAt(0);
        // Ready when the first row's top is at or below the top padding, that is, not scrolled
        // even partly out. With 8 px of padding, a top of 8 is ready and a top of -3 is not. No
        // child yet counts as ready.
        return first == null || first.getTop() >= view.getPaddingTop();
    }
}
