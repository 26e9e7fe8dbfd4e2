/*
 * Sets a pull-to-refresh grid's column count from the screen width.
 */
package net.wellevo.matchup.helpers;

import net.wellevo.matchup.common.pulltorefresh.PullToRefreshGridView;
import net.wellevo.matchup.viewmodels.ContextProvider;

public class GridViewHelper
{
    public static void adaptItemSize(PullToRefreshGridView mPullRefreshGridView, int minimumItemWidth)
    {
        int colWidthPixels = minimumItemWidth;

        //calculate amount of columns
        final int s = ContextProvider.getApplicationContext().getResources().getDisplayMetrics().widthPixels;

        // Integer division of the screen width in pixels by the minimum item width in pixels,
        // raised to at least three; for example, 1080 pixels over 300 gives 3.
        int numCols = s / MarginAnimator.dipsToPixels(colWidthPixels);
        numCols = Math.max(3, numCols); //set at least 3 columns

        mPullRefreshGridView.getRefreshableView().setNumColumns(numCols);
    }
}
