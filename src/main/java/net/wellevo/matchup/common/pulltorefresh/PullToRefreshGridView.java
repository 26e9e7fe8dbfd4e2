/*
 * Wraps a grid in the pull-to-refresh base, which gets its inner grid from createRefreshableView;
 * the position listener is handed straight on to that grid.
 */
package net.wellevo.matchup.common.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;

import net.wellevo.matchup.common.scrollbar.CustomScrollableGridView;
import net.wellevo.matchup.controls.AmazingGridView;

/**
 * Pull to refresh around an AmazingGridView, which takes the layout's grid attributes.
 */
public class PullToRefreshGridView extends PullToRefreshAdapterViewBase<AmazingGridView> {

    public PullToRefreshGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected AmazingGridView createRefreshableView(Context context, AttributeSet attrs) {
        // The layout's attributes are passed on unchanged, so grid settings written in the layout
        // reach the inner grid.
        return new AmazingGridView(context, attrs);
    }

    /** Passed to the grid, which reports the first visible position to fill its scroll bar panel. */
    public void setOnPositionChangedListener(CustomScrollableGridView.OnPositionChangedListener listener) {
        getRefreshableView().setOnPositionChangedListener(listener);
    }
}
