/*
 * Base for pager adapters whose pages are `BindableViewBase` views, with each page object being
 * that view's view model. Destroying a page disposes the page object if it is `IDisposable`, then
 * removes every child view bound to it.
 */
package net.wellevo.matchup.common;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import net.wellevo.matchup.interfaces.IDisposable;

public abstract class PagerAdapterBase extends PagerAdapter {
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Disposal runs before the views are detached.
        if (object instanceof IDisposable) ((IDisposable) object).dispose();
        // Walks backwards so that removing a child does not shift the indices still to be checked.
        for (int i = container.getChildCount() - 1; i >= 0; i--) {
            if (isViewFromObject(container.getChildAt(i), object)) container.removeViewAt(i);
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // Matches by identity: the page object must be the very same view-model instance the view
        // holds, not an equal one.
        return view instanceof BindableViewBase && ((BindableViewBase) view).getViewModel() == o;
    }
}
