/*
 * Wraps another adapter and adds a one-time entry animation to rows. getView lets the wrapped
 * adapter build or rebind the row. Then, if the position is beyond every position already
 * animated, it starts the subclass's animator with a delay that staggers rows requested close
 * together. Observers, data and section calls all go to the wrapped adapter, so data changes reach
 * the list as if the wrapper were not there.
 */
package net.wellevo.matchup.common.listviewanimations;

import android.database.DataSetObserver;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

import com.nineoldandroids.animation.Animator;

import java.util.WeakHashMap;

import net.wellevo.matchup.controls.listview.AmazingAdapter;

/**
 * Wraps an adapter and plays one animation on each row the first time its position is shown.
 * Rows shown together start one after another, getAnimationDelayMillis apart. Everything else is
 * the wrapped adapter's: its data, its observers and its sections.
 */
public abstract class SingleAnimationAdapter extends AmazingAdapter {

    private final BaseAdapter decoratedBaseAdapter;
    /**
     * Keyed weakly by row view, so discarded views don't stay in memory. When a view is recycled,
     * its unfinished animator is looked up here and ended.
     */
    private final WeakHashMap<View, Animator> runningAnimators = new WeakHashMap<View, Animator>();
    /**
     * Starts at -1 so row 0 animates. It only ever rises, so scrolling back up, or a data change,
     * never animates rows at or above it again.
     */
    private int lastAnimatedPosition = -1;
    /**
     * Uptime at which the next row's animation may start. Each animated row pushes it one
     * getAnimationDelayMillis further.
     */
    private long nextAnimationStartMillis;

    public SingleAnimationAdapter(BaseAdapter baseAdapter) {
        decoratedBaseAdapter = baseAdapter;
    }

    public BaseAdapter getDecoratedBaseAdapter() {
        return decoratedBaseAdapter;
    }

    protected abstract long getAnimationDelayMillis();

    protected abstract long getAnimationDurationMillis();

    protected abstract Animator getAnimator(ViewGroup parent, View view);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView != null) {
            Animator running = runningAnimators.remove(convertView);
            if (running != null)
                running.end();
        }
        if (decoratedBaseAdapter instanceof AmazingAdapter)
            ((AmazingAdapter) decoratedBaseAdapter).isMeasuring = isMeasuring;

        View view = decoratedBaseAdapter.getView(position, convertView, parent);

        // Measuring calls neither animate nor advance lastAnimatedPosition.
        if (!isMeasuring && position > lastAnimatedPosition) {
            lastAnimatedPosition = position;
            long now = SystemClock.uptimeMillis();
            long delay = Math.max(0, nextAnimationStartMillis - now);
            // With a 100 ms delay, three rows requested at uptime 1000 start at 1000, 1100 and
            // 1200. A row requested at 1500 starts at once, because the max clamps the delay to 0.
            nextAnimationStartMillis = now + delay + getAnimationDelayMillis();

            Animator animator = getAnimator(parent, view);
            animator.setStartDelay(delay);
            animator.setDuration(getAnimationDurationMillis());
            animator.start();
            // Remembered so getView can end the animator if the view is recycled while it still
            // runs.
            runningAnimators.put(view, animator);
        }
        return view;
    }

    @Override
    public int getCount() {
        return decoratedBaseAdapter.getCount();
    }

    @Override
    public Object getItem(int position) {
        return decoratedBaseAdapter.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return decoratedBaseAdapter.getItemId(position);
    }

    @Override
    public boolean hasStableIds() {
        return decoratedBaseAdapter.hasStableIds();
    }

    @Override
    public int getViewTypeCount() {
        return decoratedBaseAdapter.getViewTypeCount();
    }

    @Override
    public int getItemViewType(int position) {
        return decoratedBaseAdapter.getItemViewType(position);
    }

    @Override
    public boolean isEnabled(int position) {
        return decoratedBaseAdapter.isEnabled(position);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return decoratedBaseAdapter.areAllItemsEnabled();
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        // Observers go straight to the wrapped adapter, so its own notifyDataSetChanged reaches
        // the list.
        decoratedBaseAdapter.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        decoratedBaseAdapter.unregisterDataSetObserver(observer);
    }

    @Override
    public void notifyDataSetChanged() {
        // Notifies the observers registered above, the same ones the wrapped adapter holds.
        decoratedBaseAdapter.notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetInvalidated() {
        decoratedBaseAdapter.notifyDataSetInvalidated();
    }

    @Override
    public int getPositionForSection(int section) {
        // A wrapped adapter that is not a SectionIndexer gives section and position 0 and no
        // sections.
        return decoratedBaseAdapter instanceof SectionIndexer ? ((SectionIndexer) decoratedBaseAdapter).getPositionForSection(section) : 0;
    }

    @Override
    public int getSectionForPosition(int position) {
        return decoratedBaseAdapter instanceof SectionIndexer ? ((SectionIndexer) decoratedBaseAdapter).getSectionForPosition(position) : 0;
    }

    @Override
    public Object[] getSections() {
        return decoratedBaseAdapter instanceof SectionIndexer ? ((SectionIndexer) decoratedBaseAdapter).getSections() : null;
    }
}
