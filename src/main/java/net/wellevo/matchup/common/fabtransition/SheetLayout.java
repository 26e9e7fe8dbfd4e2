/*
 * expandFab and contractFab set the expanded flag at once and call the listener's start hook.
 * reveal then animates revealRadius. While revealRadius is not negative, draw clips the sheet to a
 * circle centred on the button. onRevealEnd clears the clip and sets the final visibility from the
 * expanded flag at that moment. setFab should be called before the first expand. Without a button,
 * the circle grows from the bottom middle of the sheet and starts at radius 0.
 */
package net.wellevo.matchup.common.fabtransition;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * A sheet that grows out of a floating action button: expanding hides the button and reveals the
 * sheet in a circle widening from the button's centre; contracting shrinks the circle back into
 * the button and shows it again. The sheet starts contracted (invisible).
 */
public class SheetLayout extends FrameLayout {

    public interface FabAnimationListener {
        void onExpandFabAnimationStart();

        void onExpandFabAnimationEnd();

        void onContractFabAnimationStart();

        void onContractFabAnimationEnd();
    }

    private static final long ANIMATION_MILLIS = 350;

    /**
     * Reused on every frame so drawing allocates no new path.
     */
    private final Path clipPath = new Path();
    private ImageView fab;
    private FabAnimationListener listener;
    private boolean expanded;
    private ValueAnimator revealAnimator;
    private float revealX;
    private float revealY;
    /**
     * Negative means no reveal is running, and draw paints the sheet unclipped.
     */
    private float revealRadius = -1;

    public SheetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(INVISIBLE);
    }

    public void setFab(ImageView fab) {
        this.fab = fab;
    }

    public void setFabAnimationEndListener(FabAnimationListener listener) {
        this.listener = listener;
    }

    public boolean isFabExpanded() {
        return expanded;
    }

    public void expandFab() {
        if (expanded)
            return;
        // The flag flips before the animation. A contract during an expansion therefore reverses
        // it, and onRevealEnd reads the newest direction.
        expanded = true;
        if (listener != null)
            listener.onExpandFabAnimationStart();
        if (fab != null)
            fab.setVisibility(INVISIBLE);
        setVisibility(VISIBLE);
        reveal(true);
    }

    public void contractFab() {
        if (!expanded)
            return;
        expanded = false;
        if (listener != null)
            listener.onContractFabAnimationStart();
        reveal(false);
    }

    private float fabRadius() {
        // Half the button's smaller side, so the circle starts or ends exactly over the button.
        return fab == null ? 0 : Math.min(fab.getWidth(), fab.getHeight()) / 2f;
    }

    private float maxRadius() {
        // The distance from the centre to the farthest corner, so the final circle covers the
        // whole sheet. For a 400 by 600 sheet centred at (200, 560), this is hypot(200, 560),
        // about 594.6.
        return (float) Math.hypot(Math.max(revealX, getWidth() - revealX), Math.max(revealY, getHeight() - revealY));
    }

    /** Animates the circle, centred on the button, between its size and the sheet's. */
    private void reveal(boolean opening) {
        if (revealAnimator != null)
            revealAnimator.cancel();
        revealX = getWidth() / 2f;
        revealY = getHeight();
        if (fab != null) {
            int[] fabLocation = new int[2];
            int[] location = new int[2];
            fab.getLocationInWindow(fabLocation);
            getLocationInWindow(location);
            // Both window positions are subtracted to turn the button's centre into this layout's
            // coordinates.
            revealX = fabLocation[0] - location[0] + fab.getWidth() / 2f;
            revealY = fabLocation[1] - location[1] + fab.getHeight() / 2f;
        }
        if (getWidth() == 0 || getHeight() == 0) {
            // A layout with no size yet cannot animate, so the reveal ends at once with the same
            // final state.
            onRevealEnd();
            return;
        }
        revealAnimator = opening ? ValueAnimator.ofFloat(fabRadius(), maxRadius()) : ValueAnimator.ofFloat(maxRadius(), fabRadius());
        revealAnimator.setDuration(ANIMATION_MILLIS);
        revealAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame stores the new radius and redraws; draw clips to it.
                revealRadius = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        revealAnimator.addListener(new AnimatorListenerAdapter() {
            // Android calls onAnimationEnd after onAnimationCancel too. This flag keeps a replaced
            // animation from ending the state.
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled)
                    onRevealEnd();
            }
        });
        revealAnimator.start();
    }

    private void onRevealEnd() {
        revealAnimator = null;
        // Going back to -1 turns clipping off, so the expanded sheet draws in full.
        revealRadius = -1;
        invalidate();
        if (expanded) {
            if (listener != null)
                listener.onExpandFabAnimationEnd();
        } else {
            // Only the contraction hides the sheet and shows the button again, after the circle
            // has shrunk.
            setVisibility(INVISIBLE);
            if (fab != null)
                fab.setVisibility(VISIBLE);
            if (listener != null)
                listener.onContractFabAnimationEnd();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // No reveal is running, so there is nothing to clip.
        if (revealRadius < 0) {
            super.draw(canvas);
            return;
        }
        // save and restore limit the clip to this draw call.
        canvas.save();
        clipPath.reset();
        clipPath.addCircle(revealX, revealY, revealRadius, Path.Direction.CW);
        canvas.clipPath(clipPath);
        super.draw(canvas);
        canvas.restore();
    }
}
