/*
 * Animates a flip of the image about its vertical axis in two halves. The view turns edge-on from
 * 0 to 90 degrees, its activated state is switched, and it turns back in from -90 to 0 degrees so
 * the new side faces the viewer. The listener hears clicks and the start and end of each flip.
 * isFlipped records the requested side at once, before the animation has run.
 */
package net.wellevo.matchup.controls;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image view that flips over around its vertical axis. Half way through, the view turns
 * "activated" (flipped) or back, so a drawable with an activated state shows the other side.
 */
public class FlipImageView extends ImageView {

    public interface OnFlipListener {
        void onClick(FlipImageView view);

        void onFlipStart(FlipImageView view);

        void onFlipEnd(FlipImageView view);
    }

    private static final long FLIP_DURATION_MILLIS = 400;

    private boolean isFlipped;
    private OnFlipListener listener;
    private AnimatorSet flipAnimation;

    public FlipImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnFlipListener(OnFlipListener listener) {
        this.listener = listener;
    }

    /** Flips to the given side with the animation; nothing happens if already there. */
    public void setFlipped(final boolean flipped) {
        if (flipped == isFlipped)
            return;
        isFlipped = flipped;
        // A flip still running is jumped to its end, so its activated state is applied before the
        // new flip starts.
        if (flipAnimation != null)
            flipAnimation.end();

        ObjectAnimator firstHalf = ObjectAnimator.ofFloat(this, "rotationY", 0f, 90f);
        firstHalf.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Switched while the view is edge-on at 90 degrees, so the change of drawable is
                // not seen.
                setActivated(flipped);
            }
        });
        // Starting at -90 rather than 90 keeps the view turning the same way instead of swinging
        // back.
        ObjectAnimator secondHalf = ObjectAnimator.ofFloat(this, "rotationY", -90f, 0f);
        flipAnimation = new AnimatorSet();
        flipAnimation.playSequentially(firstHalf, secondHalf);
        // The set's duration applies to each child, so each half takes 200 ms and the whole flip
        // 400 ms.
        flipAnimation.setDuration(FLIP_DURATION_MILLIS / 2);
        flipAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (listener != null)
                    listener.onFlipStart(FlipImageView.this);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                flipAnimation = null;
                if (listener != null)
                    listener.onFlipEnd(FlipImageView.this);
            }
        });
        flipAnimation.start();
    }

    @Override
    public boolean performClick() {
        if (listener != null)
            listener.onClick(this);
        // The listener is told before the view's own click handling runs.
        return super.performClick();
    }
}
