/*
 * The constructor stacks the header above the refreshable view and uses negative top padding to
 * push the header out of view. onInterceptTouchEvent watches moves while the child scrolls. Once
 * the content is at its start and a clear downward drag begins, it takes the gesture. onTouchEvent
 * then pulls the layout by scrolling it, and on release either starts a refresh, calling the
 * listener, or springs back. Code ends a refresh with onRefreshComplete. While refreshing, all
 * touches pass through untouched.
 */
package net.wellevo.matchup.common.pulltorefresh;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A vertical layout holding a header and the refreshable view. The header sits above the top
 * edge; when the refreshable view is at its start, pulling down reveals it, and letting go past
 * the header's height starts a refresh and calls the OnRefreshListener.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout implements IPullToRefresh<T> {

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    private enum State { RESET, PULL_TO_REFRESH, RELEASE_TO_REFRESH, REFRESHING }

    /**
     * The content moves half as far as the finger; a 240 px drag pulls 120 px.
     */
    private static final float FRICTION = 2f;
    private static final int HEADER_HEIGHT_DP = 60;
    private static final long SCROLL_DURATION_MILLIS = 200;

    private final T refreshableView;
    private final HeaderLayout header;
    /**
     * In pixels. At a display density of 2, 60 dp is 120 px.
     */
    private final int headerHeight;
    /**
     * The platform's minimum movement before a touch counts as a drag.
     */
    private final int touchSlop;

    private State state = State.RESET;
    private OnRefreshListener<T> onRefreshListener;
    private ValueAnimator scrollAnimator;
    private boolean isBeingDragged;
    private float initialX;
    /**
     * Shared by both touch handlers. Whichever sees the start of the gesture sets the point that
     * the pull distance is measured from.
     */
    private float initialY;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        headerHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, HEADER_HEIGHT_DP, getResources().getDisplayMetrics());

        header = new HeaderLayout(context);
        // Added first, so the header sits above the refreshable view.
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, headerHeight));

        // The inner view takes the layout's attributes (columns, spacing, padding...) but not its
        // id, so that the two never share saved state.
        refreshableView = createRefreshableView(context, attrs);
        refreshableView.setId(View.NO_ID);
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // The header lies in the negative top padding, above the visible area.
        setPadding(0, -headerHeight, 0, 0);
        // Sets the header's first label before any touch.
        header.showState(State.RESET);
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** True when the refreshable view shows its very start, so a pull down may begin. */
    protected abstract boolean isReadyForPull();

    @Override
    public final T getRefreshableView() {
        return refreshableView;
    }

    @Override
    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        onRefreshListener = listener;
    }

    public boolean isRefreshing() {
        return state == State.REFRESHING;
    }

    @Override
    public void setRefreshing() {
        setRefreshing(true);
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        // false ends a refresh. true starts one only if none is running, and never calls the
        // listener.
        if (!refreshing) {
            onRefreshComplete();
        } else if (!isRefreshing()) {
            setState(State.REFRESHING);
            // A negative scroll moves the content down by the header height, bringing the hidden
            // header into view.
            smoothScrollTo(-headerHeight);
        }
    }

    @Override
    public void onRefreshComplete() {
        // Does nothing when no refresh is running.
        if (isRefreshing()) {
            setState(State.RESET);
            smoothScrollTo(0);
        }
    }

    private void setState(State newState) {
        state = newState;
        header.showState(newState);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // No new pull can start while a refresh is running; touches go to the child as usual.
        if (!isEnabled() || isRefreshing())
            return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                initialX = event.getX();
                initialY = event.getY();
                isBeingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!isReadyForPull()) {
                    // The pull is measured from where the content reached its start.
                    initialX = event.getX();
                    initialY = event.getY();
                } else {
                    float dy = event.getY() - initialY;
                    // The drag must go down by more than the slop and more than it goes sideways.
                    // With a slop of 16, dy 20 and dx 5 is a pull, but dy 20 and dx 30 is not.
                    // Upward and horizontal moves stay with the child.
                    if (dy > touchSlop && dy > Math.abs(event.getX() - initialX))
                        isBeingDragged = true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                isBeingDragged = false;
                break;
        }
        // Returning true takes the rest of the gesture: the child gets a cancel and further events
        // go to onTouchEvent.
        return isBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || isRefreshing())
            return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Claiming the down event is what makes the following moves arrive here.
                if (!isReadyForPull())
                    return false;
                initialX = event.getX();
                initialY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                // Reached when nothing inside took the touch (an empty view).
                float dy = event.getY() - initialY;
                if (!isBeingDragged && dy > touchSlop && dy > Math.abs(event.getX() - initialX))
                    isBeingDragged = true;
                if (isBeingDragged) {
                    // Pull distance is measured from the saved start point. A finger 300 px below
                    // it pulls 150 px.
                    pullTo(Math.round((event.getY() - initialY) / FRICTION));
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (isBeingDragged) {
                    isBeingDragged = false;
                    // Only a real lift past the threshold refreshes; a cancelled gesture always
                    // springs back.
                    if (state == State.RELEASE_TO_REFRESH && event.getActionMasked() == MotionEvent.ACTION_UP) {
                        setState(State.REFRESHING);
                        // Stops at the header height, so the header stays shown while refreshing.
                        smoothScrollTo(-headerHeight);
                        // The state is already REFRESHING when the listener runs, so isRefreshing
                        // is true inside it.
                        if (onRefreshListener != null)
                            onRefreshListener.onRefresh(this);
                    } else {
                        setState(State.RESET);
                        smoothScrollTo(0);
                    }
                    return true;
                }
                break;
        }
        return false;
    }

    private void pullTo(int distance) {
        // Moving back above the start clamps to 0; the layout is never scrolled upward.
        distance = Math.max(0, distance);
        // Stops any running spring-back so it does not fight the finger.
        if (scrollAnimator != null)
            scrollAnimator.cancel();
        scrollTo(0, -distance);
        // With a 120 px header, a 250 px drag pulls 125 px and shows release; a 200 px drag pulls
        // 100 px and shows pull.
        State newState = distance >= headerHeight ? State.RELEASE_TO_REFRESH : State.PULL_TO_REFRESH;
        // The header is updated only when the state changes, not on every move.
        if (newState != state)
            setState(newState);
    }

    private void smoothScrollTo(int y) {
        if (scrollAnimator != null)
            scrollAnimator.cancel();
        // Animates from wherever the layout is now, so a partial pull springs back smoothly.
        scrollAnimator = ValueAnimator.ofInt(getScrollY(), y);
        scrollAnimator.setDuration(SCROLL_DURATION_MILLIS);
        scrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                scrollTo(0, (Integer) animation.getAnimatedValue());
            }
        });
        scrollAnimator.start();
    }

    /** The header: a spinner beside the state label. */
    private static class HeaderLayout extends LinearLayout {
        private final ProgressBar progress;
        private final TextView label;
        private CharSequence pullLabel = "Pull to refresh";
        private CharSequence releaseLabel = "Release to refresh";
        private CharSequence refreshingLabel = "Loading...";

        HeaderLayout(Context context) {
            super(context);
            setGravity(Gravity.CENTER);
            progress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
            LinearLayout texts = new LinearLayout(context);
            texts.setOrientation(VERTICAL);
            // The padding is in pixels, not dp.
            texts.setPadding(16, 0, 0, 0);
            label = new TextView(context);
            texts.addView(label);
            addView(progress);
            addView(texts);
        }

        void showState(State state) {
            boolean refreshing = state == State.REFRESHING;
            progress.setVisibility(refreshing ? VISIBLE : GONE);
            // REFRESHING shows the loading text and RELEASE_TO_REFRESH the release text. RESET and
            // PULL_TO_REFRESH both show the pull text.
            label.setText(refreshing ? refreshingLabel : state == State.RELEASE_TO_REFRESH ? releaseLabel : pullLabel);
        }
    }
}
