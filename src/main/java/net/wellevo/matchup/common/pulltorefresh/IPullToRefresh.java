package net.wellevo.matchup.common.pulltorefresh;

import android.view.View;

/**
 * A view that wraps a scrollable view and lets the user pull it down to ask for a refresh.
 */
public interface IPullToRefresh<T extends View> {

    /** The wrapped view that scrolls the content. */
    T getRefreshableView();

    /** Called when the user pulls far enough and lets go. */
    void setOnRefreshListener(PullToRefreshBase.OnRefreshListener<T> listener);

    /** Shows the refreshing header without telling the listener. */
    void setRefreshing();

    /** Shows the refreshing header when true; hides it as onRefreshComplete does when false. */
    void setRefreshing(boolean refreshing);

    /** Ends the refresh and hides the header. */
    void onRefreshComplete();
}
