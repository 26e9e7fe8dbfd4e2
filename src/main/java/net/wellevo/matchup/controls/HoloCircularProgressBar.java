/*
 * Draws a circular progress indicator sized to the smaller side of the padded area and centred in
 * it. onDraw paints the full ring in the background colour, then the progress arc clockwise from
 * the top over 360 times progress degrees. It then adds a short marker across the top of the ring
 * and a dot at the arc's end. The setters only store values and invalidate.
 */
package net.wellevo.matchup.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * Circular progress bar: a ring track with an arc from the top, clockwise, for the progress
 * (0 to 1), an optional thumb dot at the arc's end and an optional marker line at the start of the ring.
 */
public class HoloCircularProgressBar extends View {

    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF circleBounds = new RectF();
    private final float strokeWidth;

    private float progress;
    private boolean thumbEnabled = true;
    private boolean markerEnabled = true;

    public HoloCircularProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HoloCircularProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The stroke is 4 dp converted to pixels, fixed for the life of the view.
        strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setStrokeWidth(strokeWidth);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
        thumbPaint.setStyle(Paint.Style.FILL);
        setProgressColor(0xFF33B5E5);
        setProgressBackgroundColor(0xFFCCCCCC);
    }

    /** Progress from 0 to 1; values outside are clamped. */
    public void setProgress(float progress) {
        this.progress = Math.max(0f, Math.min(1f, progress));
        invalidate();
    }

    public void setProgressColor(int color) {
        progressPaint.setColor(color);
        // The thumb always shares the progress colour.
        thumbPaint.setColor(color);
        invalidate();
    }

    public void setProgressBackgroundColor(int color) {
        backgroundPaint.setColor(color);
        invalidate();
    }

    public void setThumbEnabled(boolean enabled) {
        thumbEnabled = enabled;
        invalidate();
    }

    public void setMarkerEnabled(boolean enabled) {
        markerEnabled = enabled;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
        if (size <= 0)
            return;
        // The radius is shrunk by the thumb's radius, or by half the stroke without a thumb, so
        // nothing drawn on the ring is clipped at the edge. Example: with a 4 px stroke and the
        // thumb on, a 100 px square gives thumbRadius 6 and radius 44.
        float thumbRadius = thumbEnabled ? strokeWidth * 1.5f : strokeWidth / 2;
        float radius = size / 2 - thumbRadius;
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        circleBounds.set(cx - radius, cy - radius, cx + radius, cy + radius);

        canvas.drawArc(circleBounds, 0, 360, false, backgroundPaint);
        // In Canvas, angle 0 points right and angles grow clockwise, so -90 is the top; progress
        // 0.25 sweeps 90 degrees to the 3 o'clock point.
        canvas.drawArc(circleBounds, -90, 360 * progress, false, progressPaint);

        if (markerEnabled) {
            // The marker crosses the ring at the top, reaching 1.5 strokes to each side of it.
            canvas.drawLine(cx, cy - radius - strokeWidth * 1.5f, cx, cy - radius + strokeWidth * 1.5f, progressPaint);
        }
        if (thumbEnabled) {
            // Same angle as the arc's end: with progress 0.5 the angle is 90 degrees and the thumb
            // sits at (cx, cy + radius), the bottom.
            double angle = Math.toRadians(360 * progress - 90);
            canvas.drawCircle(cx + (float) (radius * Math.cos(angle)), cy + (float) (radius * Math.sin(angle)), thumbRadius, thumbPaint);
        }
    }
}
