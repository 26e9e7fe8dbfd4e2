/*
 * Decorates a list adapter so that each row slides up into place, supplying the delay, duration
 * and animator to its SingleAnimationAdapter base. The remaining overrides forward the
 * AmazingAdapter calls (paging, section headers, pinned headers, scrolling) to the wrapped
 * adapter. That wrapped adapter must therefore be an AmazingAdapter, or each forwarding call
 * throws ClassCastException.
 */
package net.wellevo.matchup.common.listviewanimations;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;

import net.wellevo.matchup.controls.listview.AmazingAdapter;

public class SwingBottomInAnimationAdapter extends SingleAnimationAdapter {

	private final long mAnimationDelayMillis;
	private final long mAnimationDurationMillis;

	public SwingBottomInAnimationAdapter(BaseAdapter baseAdapter) {
		// Defaults to a 100 ms delay and a 300 ms animation.
		this(baseAdapter, 100L, 300L);
	}

	public SwingBottomInAnimationAdapter(BaseAdapter baseAdapter, long animationDelayMillis) {
		// Only the delay is chosen by the caller; the duration stays at the 300 ms default.
		this(baseAdapter, animationDelayMillis, 300L);
	}

	public SwingBottomInAnimationAdapter(BaseAdapter baseAdapter, long animationDelayMillis,
										 long animationDurationMillis) {
		super(baseAdapter);
		mAnimationDelayMillis = animationDelayMillis;
		mAnimationDurationMillis = animationDurationMillis;
	}

	@Override
	protected long getAnimationDelayMillis() {
		return mAnimationDelayMillis;
	}

	@Override
	protected long getAnimationDurationMillis() {
		return mAnimationDurationMillis;
	}

	@Override
	protected Animator getAnimator(ViewGroup parent, View view) {
		// Animates translationY from 500 to 0, so the view starts 500 pixels below its laid-out
		// position and ends exactly where the layout placed it.
		return ObjectAnimator.ofFloat(view, "translationY", 500, 0);
	}

    // Amazing Stuff as pass through:
    @Override
    public void onNextPageRequested(int page) {
        ((AmazingAdapter)getDecoratedBaseAdapter()).onNextPageRequested(page);
    }

    @Override
    public void setHasMorePagesListener(AmazingAdapter.HasMorePagesListener hasMorePagesListener) {
        ((AmazingAdapter)getDecoratedBaseAdapter()).setHasMorePagesListener(hasMorePagesListener);
    }

    @Override
    public void bindSectionHeader(View header, int position, boolean mayBeGone) {
        ((AmazingAdapter)getDecoratedBaseAdapter()).bindSectionHeader(header, position, mayBeGone);
    }

    @Override
    public View getAmazingView(int position, View convertView, ViewGroup parent) {
        return ((AmazingAdapter)getDecoratedBaseAdapter()).getAmazingView(position, convertView, parent);
    }

    @Override
    public void configurePinnedHeader(View header, int position, int alpha) {
        ((AmazingAdapter)getDecoratedBaseAdapter()).configurePinnedHeader(header, position, alpha);
    }

    @Override
    public void onScroll(final AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The base class handles the scroll first, then the wrapped adapter receives the same
        // values, so both see every scroll event.
        super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        ((AmazingAdapter)getDecoratedBaseAdapter()).onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
    }
}
