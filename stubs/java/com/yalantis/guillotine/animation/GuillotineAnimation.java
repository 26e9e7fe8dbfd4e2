// Replacement for com.yalantis.guillotine.animation.GuillotineAnimation (Yalantis Guillotine menu,
// not served on Maven Central), written from MainActivity's use: the menu view swings down from
// the top like a blade, turning around its close button, and swings back up on close; the action
// bar view gives a small knock when the menu has closed. Listener calls: onGuillotineOpening /
// onGuillotineClosing when a move starts, onGuillotineOpened / onGuillotineClosed when it ends.
package com.yalantis.guillotine.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.yalantis.guillotine.interfaces.GuillotineListener;

public class GuillotineAnimation {
    private static final float CLOSED_ROTATION = -90f;
    private static final long DURATION = 625;

    private final View guillotineView;
    private final View closingView;
    private final View actionBarView;
    private final GuillotineListener listener;
    private ObjectAnimator running;
    private boolean opened;

    private GuillotineAnimation(GuillotineBuilder builder) {
        guillotineView = builder.guillotineView;
        closingView = builder.closingView;
        actionBarView = builder.actionBarView;
        listener = builder.listener;
        if (builder.openingView != null) {
            builder.openingView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    open();
                }
            });
        }
        if (closingView != null) {
            closingView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    close();
                }
            });
        }
        opened = !builder.closedOnStart;
        guillotineView.setRotation(opened ? 0f : CLOSED_ROTATION);
        guillotineView.setVisibility(opened ? View.VISIBLE : View.INVISIBLE);
    }

    /** Opens the menu; does nothing while it is open or opening. */
    public void open() {
        if (opened)
            return;
        opened = true;
        guillotineView.setVisibility(View.VISIBLE);
        if (listener != null)
            listener.onGuillotineOpening();
        swing(0f, new DecelerateInterpolator(), new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onGuillotineOpened();
            }
        });
    }

    /** Closes the menu; does nothing while it is closed or closing. */
    public void close() {
        if (!opened)
            return;
        opened = false;
        if (listener != null)
            listener.onGuillotineClosing();
        swing(CLOSED_ROTATION, new AccelerateInterpolator(), new Runnable() {
            @Override
            public void run() {
                guillotineView.setVisibility(View.INVISIBLE);
                knockActionBar();
                if (listener != null)
                    listener.onGuillotineClosed();
            }
        });
    }

    private void swing(float toRotation, android.animation.TimeInterpolator interpolator, final Runnable onEnd) {
        if (running != null)
            running.cancel();
        // The blade turns around the centre of its close button (the hamburger at its top left).
        if (closingView != null && closingView.getWidth() > 0) {
            guillotineView.setPivotX(closingView.getLeft() + closingView.getWidth() / 2f);
            guillotineView.setPivotY(closingView.getTop() + closingView.getHeight() / 2f);
        } else {
            guillotineView.setPivotX(0f);
            guillotineView.setPivotY(0f);
        }
        final ObjectAnimator animator = ObjectAnimator.ofFloat(guillotineView, "rotation", guillotineView.getRotation(), toRotation);
        float remaining = Math.abs(toRotation - guillotineView.getRotation()) / Math.abs(CLOSED_ROTATION);
        animator.setDuration((long) (DURATION * remaining));
        animator.setInterpolator(interpolator);
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (running == animator)
                    running = null;
                if (!cancelled)
                    onEnd.run();
            }
        });
        running = animator;
        animator.start();
    }

    private void knockActionBar() {
        if (actionBarView == null)
            return;
        actionBarView.setPivotX(0f);
        actionBarView.setPivotY(0f);
        ObjectAnimator knock = ObjectAnimator.ofFloat(actionBarView, "rotation", 0f, 4f, 0f);
        knock.setDuration(300);
        knock.start();
    }

    /**
     * Has no setStartDelay, unlike the real Guillotine builder.
     */
    public static class GuillotineBuilder {
        private final View guillotineView;
        private final View closingView;
        private final View openingView;
        private View actionBarView;
        private GuillotineListener listener;
        private boolean closedOnStart;

        public GuillotineBuilder(View guillotineView, View guillotineCloseButton, ImageView guillotineOpenButton) {
            this.guillotineView = guillotineView;
            this.closingView = guillotineCloseButton;
            this.openingView = guillotineOpenButton;
        }

        public GuillotineBuilder setActionBarViewForAnimation(View view) {
            actionBarView = view;
            return this;
        }

        public GuillotineBuilder setClosedOnStart(boolean closedOnStart) {
            this.closedOnStart = closedOnStart;
            return this;
        }

        public GuillotineBuilder setGuillotineListener(GuillotineListener listener) {
            this.listener = listener;
            return this;
        }

        public GuillotineAnimation build() {
            return new GuillotineAnimation(this);
        }
    }
}
