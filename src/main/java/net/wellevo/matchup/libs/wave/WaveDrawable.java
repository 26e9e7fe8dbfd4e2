/*
 * Drives one repeating ValueAnimator from 0 to 1 whose value, kept in progress, is the only
 * changing state draw reads besides the alpha. Each frame draws WAVES circles at phases spread
 * evenly from progress, so over one DURATION cycle every wave grows from the centre to the full
 * radius. Nothing animates until startAnimation is called; setVisible then pauses and resumes it.
 */
package net.wellevo.matchup.libs.wave;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

/**
 * Circles in one colour that grow from the centre of the bounds up to the given radius while
 * fading out, a new wave starting every third of the animation, like a radar ping.
 */
public class WaveDrawable extends Drawable {
    private static final int WAVES = 3;
    private static final long DURATION = 2000;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int color;
    private final int radius;
    private int alpha = 255;
    private float progress;
    /**
     * Shapes progress over a cycle, and so all waves together.
     */
    private Interpolator waveInterpolator = new LinearInterpolator();
    private ValueAnimator animator;

    public WaveDrawable(int color, int radius) {
        this.color = color;
        this.radius = radius;
        paint.setStyle(Paint.Style.FILL);
    }

    public void setWaveInterpolator(Interpolator interpolator) {
        waveInterpolator = interpolator;
        if (animator != null)
            animator.setInterpolator(interpolator);
    }

    public void startAnimation() {
        // Restarting replaces the old animator, so only one ever updates progress.
        if (animator != null)
            animator.cancel();
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(DURATION);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.setInterpolator(waveInterpolator);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (Float) animation.getAnimatedValue();
                invalidateSelf();
            }
        });
        animator.start();
    }

    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        boolean changed = super.setVisible(visible, restart);
        // Only an animator made by startAnimation is paused or resumed; cancel stops at the
        // current progress, and start runs the cycle from 0 again.
        if (animator != null) {
            if (!visible)
                animator.cancel();
            else if (!animator.isStarted())
                animator.start();
        }
        return changed;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float cx = bounds.exactCenterX();
        float cy = bounds.exactCenterY();
        for (int i = 0; i < WAVES; i++) {
            // Wave i runs i thirds ahead and wraps: at progress 0.5 the phases are 0.5, 0.83 and
            // 0.17.
            float phase = (progress + (float) i / WAVES) % 1f;
            // Fades linearly with phase and is scaled by the drawable alpha: colour alpha 255,
            // drawable alpha 255 and phase 0.5 give 127.
            int waveAlpha = (int) (Color.alpha(color) * (1f - phase) * alpha / 255f);
            // setColor also resets the alpha, so the colour is set again before each wave's own
            // alpha.
            paint.setColor(color);
            paint.setAlpha(waveAlpha);
            canvas.drawCircle(cx, cy, radius * phase, paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
