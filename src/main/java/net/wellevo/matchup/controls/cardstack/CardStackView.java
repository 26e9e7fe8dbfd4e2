/*
 * Keeps up to three adapter views as a stack, with the card for currentPosition on top and drawn
 * last. A touch is intercepted once it moves past the touch slop, and the top card then follows
 * the finger while listeners get its progress. On a release past 30% of the width or height, or
 * through performAction, every listener must allow the choice before the card flies off and fades.
 * currentPosition then advances and the stack is rebuilt; otherwise the card springs back.
 */
package net.wellevo.matchup.controls.cardstack;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A stack of cards from an adapter; the top card is the one at getCurrentPosition. The top card
 * can be dragged; let go far enough, it leaves the stack in that direction (a choice), otherwise
 * it comes back. Directions: 1 left, 2 right, 3 up, 4 down. performAction makes the same choice
 * without a drag. Listeners follow the drag and may refuse a choice.
 */
public class CardStackView extends RelativeLayout {

    public interface CardStackListener {
        /** progressX and progressY run from -1 to 1 (one card width or height). */
        void onUpdateProgress(int action, float progressX, float progressY, View beingDragged);

        void onCancelled(View beingDragged);

        void onChoiceMade(int action, View beingDragged);

        boolean canMakeChoice(int action, View beingDragged);
    }

    public interface OnChangeListener {
        void onChanged();
    }

    public static final int ACTION_LEFT = 1;
    public static final int ACTION_RIGHT = 2;
    public static final int ACTION_UP = 3;
    public static final int ACTION_DOWN = 4;

    private static final int VISIBLE_CARDS = 3;
    private static final float CHOICE_THRESHOLD = 0.3f;
    private static final long ANIMATION_MILLIS = 250;

    /**
     * Called in the order they were added; every listener hears every drag, cancel and choice.
     */
    private final List<CardStackListener> listeners = new ArrayList<CardStackListener>();
    private final List<View> cards = new ArrayList<View>();
    private final int touchSlop;
    private BaseAdapter adapter;
    private OnChangeListener onChangeListener;
    private int currentPosition;
    /**
     * Adapter position of cards.get(0) when the stack was last filled; fillStack uses it to match
     * old views to positions for reuse.
     */
    private int firstCardPosition;
    /**
     * Set once a move passes the touch slop; it makes the layout take the gesture from its
     * children and blocks performAction until release.
     */
    private boolean isDragging;
    /**
     * True while the top card flies off; touches and performAction are ignored until the animation
     * ends.
     */
    private boolean isAnimating;
    private float downX;
    private float downY;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            // An empty adapter, or one now shorter than the current position, starts the stack
            // over at position 0.
            if (adapter.getCount() == 0 || currentPosition > adapter.getCount())
                currentPosition = 0;
            fillStack();
            if (onChangeListener != null)
                onChangeListener.onChanged();
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    public CardStackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAdapter(BaseAdapter adapter) {
        if (this.adapter != null)
            this.adapter.unregisterDataSetObserver(observer);
        this.adapter = adapter;
        currentPosition = 0;
        if (adapter != null)
            adapter.registerDataSetObserver(observer);
        fillStack();
    }

    public BaseAdapter getAdapter() {
        return adapter;
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    public void addCardStackListener(CardStackListener listener) {
        listeners.add(listener);
    }

    public void setOnChangedListener(OnChangeListener listener) {
        onChangeListener = listener;
    }

    private View getTopCard() {
        return cards.isEmpty() ? null : cards.get(0);
    }

    /** Shows the cards from the current position on, the current one on top; views are reused. */
    private void fillStack() {
        // The previous stack's views are kept so that a position still shown is handed back to the
        // adapter as its convertView.
        List<View> old = new ArrayList<View>(cards);
        int oldFirst = firstCardPosition;
        cards.clear();
        removeAllViews();
        firstCardPosition = currentPosition;
        // Near the end fewer than three cards remain; at or past the count this is zero or less
        // and the stack is left empty.
        int count = adapter == null ? 0 : Math.min(VISIBLE_CARDS, adapter.getCount() - currentPosition);
        for (int i = 0; i < count; i++) {
            int position = currentPosition + i;
            // Example: after one choice oldFirst is 4 and currentPosition is 5. Position 5 reuses
            // old view 1 and position 6 old view 2, while position 7 gets none.
            int oldIndex = position - oldFirst;
            View convertView = oldIndex >= 0 && oldIndex < old.size() ? old.get(oldIndex) : null;
            View card = adapter.getView(position, convertView, this);
            // A null view, or one the adapter returned twice, is left out, since a view can be
            // added to the layout only once.
            if (card != null && !cards.contains(card))
                cards.add(card);
        }
        // Added from the bottom of the stack up, so the top card is the last child and is drawn
        // over the rest.
        for (int i = cards.size() - 1; i >= 0; i--) {
            View card = cards.get(i);
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            params.addRule(CENTER_IN_PARENT);
            addView(card, params);
            // Cards further down sit a little smaller, so the stack shows.
            float scale = 1f - 0.05f * i;
            card.setScaleX(scale);
            card.setScaleY(scale);
            // Every card is reset, since a reused view may still carry the offset, rotation and
            // fade of an earlier drag or fly-off.
            card.setTranslationX(0);
            card.setTranslationY(0);
            card.setRotation(0);
            card.setAlpha(1f);
        }
    }

    /** Makes a choice on the top card as if it had been dragged away in that direction. */
    public void performAction(int action) {
        View top = getTopCard();
        if (top == null || isAnimating || isDragging)
            return;
        // The direction as a full unit of progress, such as x 0 and y -1 for ACTION_UP, so
        // listeners see a complete drag before the choice.
        float x = action == ACTION_LEFT ? -1 : action == ACTION_RIGHT ? 1 : 0;
        float y = action == ACTION_UP ? -1 : action == ACTION_DOWN ? 1 : 0;
        for (CardStackListener listener : listeners)
            listener.onUpdateProgress(action, x, y, top);
        chooseOrCancel(action, top);
    }

    /**
     * The larger component wins and ties go horizontal: dx -50 with dy 30 gives ACTION_LEFT, and
     * dx 20 with dy -40 gives ACTION_UP.
     */
    private int actionFor(float dx, float dy) {
        if (Math.abs(dx) >= Math.abs(dy))
            return dx < 0 ? ACTION_LEFT : ACTION_RIGHT;
        return dy < 0 ? ACTION_UP : ACTION_DOWN;
    }

    private void chooseOrCancel(final int action, final View top) {
        boolean allowed = true;
        // &= does not short-circuit, so every listener is asked even after one refuses; a single
        // refusal returns the card.
        for (CardStackListener listener : listeners)
            allowed &= listener.canMakeChoice(action, top);
        if (!allowed) {
            returnCard(top);
            return;
        }
        // The card travels 1.5 times the view's size in the chosen direction so it ends off
        // screen, and keeps its drag offset on the other axis.
        float toX = action == ACTION_LEFT ? -getWidth() * 1.5f : action == ACTION_RIGHT ? getWidth() * 1.5f : top.getTranslationX();
        float toY = action == ACTION_UP ? -getHeight() * 1.5f : action == ACTION_DOWN ? getHeight() * 1.5f : top.getTranslationY();
        isAnimating = true;
        top.animate().translationX(toX).translationY(toY).alpha(0f).setDuration(ANIMATION_MILLIS)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Clears the listener from the view's shared animator, so a later
                        // animation of this card does not rerun the choice.
                        top.animate().setListener(null);
                        isAnimating = false;
                        // The position moves on before listeners are told and before the rebuild,
                        // so onChoiceMade sees the new position while the chosen card is still a
                        // child.
                        currentPosition++;
                        for (CardStackListener listener : listeners)
                            listener.onChoiceMade(action, top);
                        fillStack();
                    }
                }).start();
    }

    private void returnCard(View top) {
        for (CardStackListener listener : listeners)
            listener.onCancelled(top);
        top.animate().translationX(0).translationY(0).rotation(0).setDuration(ANIMATION_MILLIS).setListener(null).start();
    }

    /**
     * Child views get taps until the finger has moved farther than the touch slop from the down
     * point; returning true then takes the rest of the gesture for onTouchEvent.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                isDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (getTopCard() != null && !isAnimating
                        && Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop)
                    isDragging = true;
                break;
        }
        return isDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        View top = getTopCard();
        if (top == null || isAnimating)
            return false;
        float dx = event.getX() - downX;
        float dy = event.getY() - downY;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                isDragging = true;
                top.setTranslationX(dx);
                top.setTranslationY(dy);
                // Tilts 15 degrees per card width dragged; Math.max avoids dividing by a zero
                // width before layout.
                top.setRotation(15f * dx / Math.max(1, getWidth()));
                float progressX = Math.max(-1f, Math.min(1f, dx / Math.max(1, getWidth())));
                float progressY = Math.max(-1f, Math.min(1f, dy / Math.max(1, getHeight())));
                int action = actionFor(dx, dy);
                for (CardStackListener listener : listeners)
                    listener.onUpdateProgress(action, progressX, progressY, top);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!isDragging)
                    return false;
                isDragging = false;
                // Example: on a 400 px wide view, a release 130 px to the left with little
                // vertical movement passes the 120 px threshold and chooses ACTION_LEFT, while 100
                // px returns the card.
                boolean farEnough = Math.abs(dx) > getWidth() * CHOICE_THRESHOLD || Math.abs(dy) > getHeight() * CHOICE_THRESHOLD;
                // A cancelled gesture always returns the card, however far it went.
                if (event.getActionMasked() == MotionEvent.ACTION_UP && farEnough)
                    chooseOrCancel(actionFor(dx, dy), top);
                else
                    returnCard(top);
                return true;
        }
        return false;
    }
}
