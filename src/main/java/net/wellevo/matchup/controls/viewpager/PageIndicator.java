/*
 * Declares the contract for a widget that tracks a ViewPager's pages, receives its page-change
 * callbacks and can pass them on to another listener.
 */
package net.wellevo.matchup.controls.viewpager;

import android.support.v4.view.ViewPager;

public interface PageIndicator extends ViewPager.OnPageChangeListener {

    void setViewPager(ViewPager view);

    void setViewPager(ViewPager view, int initialPosition);

    void setCurrentItem(int item);

    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

    void notifyDataSetChanged();
}
