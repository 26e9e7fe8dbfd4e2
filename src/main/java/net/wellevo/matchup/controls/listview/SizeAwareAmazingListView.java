/*
 * Extends AmazingListView so that an optional outside listener learns of every size change just
 * before the base list handles it. Every constructor also turns off smooth scrollbar sizing
 * through init.
 */
package net.wellevo.matchup.controls.listview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * An AmazingListView which reports its size changes to an outside listener
 *
 */
public class SizeAwareAmazingListView extends AmazingListView {
    // === MEMBERS === //
    private SizeAwareAmazingListView.SizeChangedListener sizeChangedListener;
    // === CONSTRUCTORS === //
    public SizeAwareAmazingListView(Context context) {
        super(context);
        init();
    }

    public SizeAwareAmazingListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SizeAwareAmazingListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }


    public SizeChangedListener getSizeChangedListener() {
        return sizeChangedListener;
    }

    public void setSizeChangedListener(SizeChangedListener sizeChangedListener) {
        this.sizeChangedListener = sizeChangedListener;
    }

    //region constructor helper
    private void init() {
        setSmoothScrollbarEnabled(false);
    }
    //endregion

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        // With no listener set, the callback is skipped. Otherwise the listener sees the new and
        // old sizes before the base class reacts to them.
        if (sizeChangedListener != null)
           sizeChangedListener.onSizeChanged(w, h, oldw, oldh);

        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Receives the new width and height followed by the old ones, in pixels, exactly as passed to
     * onSizeChanged.
     */
    public interface SizeChangedListener {
        void onSizeChanged(int w, int h, int oldw, int oldh);
    }
}
