/*
 * Builds the shown image matrix from two parts: baseMatrix fits the drawable into the padded view
 * and is rebuilt when the drawable, scale type or size changes, and suppMatrix holds the user's
 * zoom and pan on top of it. Every change to suppMatrix goes through applyMatrix, which first
 * pulls the image back within bounds, then installs base followed by supp as the image matrix and
 * reports a changed zoom. Touches go to a scale detector, to a pan detector only while no pinch
 * runs, and always to the optional user detector.
 */
package net.wellevo.matchup.libs.touchgallery.TouchView;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Image view for a gallery page: with scale type MATRIX the image is fitted to the view and can
 * be zoomed by pinching (up to MAX_SCALE) and panned while zoomed. A pager holding it asks
 * canScrollHorizontally, so it only turns the page once the image is panned to its edge.
 * The matrix listener gets a message whose obj is the zoom as a Float (1 = fitted) each time the
 * zoom changes. Taps go to the gesture listener set with setGestureListener.
 */
public class TouchImageView extends ImageView {
    private static final float MAX_SCALE = 4f;

    private final Matrix baseMatrix = new Matrix();
    /**
     * Zoom and pan relative to the fitted image; reset means fitted.
     */
    private final Matrix suppMatrix = new Matrix();
    /**
     * Scratch matrix shared by getDisplayRect and applyMatrix.
     */
    private final Matrix drawMatrix = new Matrix();
    /**
     * Scratch buffer for getScale.
     */
    private final float[] values = new float[9];
    private ScaleGestureDetector scaleDetector;
    private GestureDetector panDetector;
    private GestureDetector userDetector;
    private Handler.Callback onMatrixChangedListener;
    /**
     * Starts at 1, so the fitted state is not reported until the zoom has changed from it.
     */
    private float lastNotifiedScale = 1f;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = getScale();
                // At zoom 3.5 a factor of 1.5 is cut to 4 / 3.5, about 1.14, ending at exactly 4;
                // at zoom 1 any shrinking factor is raised to 1.
                float factor = detector.getScaleFactor();
                // Keeps the zoom within 1..MAX_SCALE.
                factor = Math.max(1f / scale, Math.min(factor, MAX_SCALE / scale));
                // Scaling about the pinch focus keeps the point under the fingers in place.
                suppMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
        // A double tap is the gesture listener's (it starts a drag), not a quick zoom.
        if (Build.VERSION.SDK_INT >= 19)
            scaleDetector.setQuickScaleEnabled(false);
        panDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // At fitted zoom a drag is not panning, so the scroll is left unhandled.
                if (getScale() <= 1f)
                    return false;
                // distanceX and distanceY are the previous position minus the current one, hence
                // the negation to move with the finger.
                suppMatrix.postTranslate(-distanceX, -distanceY);
                applyMatrix();
                return true;
            }
        });
    }

    public void setGestureListener(GestureDetector.OnGestureListener gestureListener) {
        // Passing null drops the user's detector.
        userDetector = gestureListener == null ? null : new GestureDetector(getContext(), gestureListener);
    }

    public void setOnMatrixChangedListener(Handler.Callback listener) {
        onMatrixChangedListener = listener;
    }

    /** Back to the fitted image. */
    public void resetScale() {
        // applyMatrix then recentres the fitted image and, if the zoom was not 1, reports 1.
        suppMatrix.reset();
        applyMatrix();
    }

    public float getScale() {
        suppMatrix.getValues(values);
        // Valid as the zoom because suppMatrix only ever gets uniform scales and translations, so
        // its X scale equals its Y scale.
        return values[Matrix.MSCALE_X];
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Also called from ImageView's constructor, before the fields are set.
        if (suppMatrix != null) {
            // A new image always starts fitted.
            suppMatrix.reset();
            updateBaseMatrix();
        }
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        super.setScaleType(scaleType);
        // Switching to or from MATRIX changes isZoomable, so the fit is recomputed.
        if (suppMatrix != null)
            updateBaseMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The fit depends on the view size, so it is rebuilt on every size change.
        updateBaseMatrix();
    }

    private boolean isZoomable() {
        // A drawable with no intrinsic size reports -1 or 0 and cannot be fitted, so zoom and pan
        // stay off for it.
        return getScaleType() == ScaleType.MATRIX && getDrawable() != null
                && getDrawable().getIntrinsicWidth() > 0 && getDrawable().getIntrinsicHeight() > 0;
    }

    private void updateBaseMatrix() {
        // Left as identity when the image cannot be fitted yet, such as before the first layout.
        baseMatrix.reset();
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        if (isZoomable() && viewWidth > 0 && viewHeight > 0) {
            RectF source = new RectF(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
            RectF target = new RectF(0, 0, viewWidth, viewHeight);
            baseMatrix.setRectToRect(source, target, Matrix.ScaleToFit.CENTER);
        }
        // Re-applies supp over the new base, so a zoom survives a resize but is clamped again.
        applyMatrix();
    }

    /** Keeps the zoomed image covering the view, or centred where it is smaller than the view. */
    private void checkBounds() {
        RectF rect = getDisplayRect();
        if (rect == null)
            return;
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        float dx = 0, dy = 0;
        // With a view 1000 wide, an image 2000 wide whose left is at 100 shifts by -100, while one
        // 800 wide is moved so its left lands at 100.
        if (rect.width() <= viewWidth)
            dx = (viewWidth - rect.width()) / 2 - rect.left;
        else if (rect.left > 0)
            dx = -rect.left;
        else if (rect.right < viewWidth)
            dx = viewWidth - rect.right;
        if (rect.height() <= viewHeight)
            dy = (viewHeight - rect.height()) / 2 - rect.top;
        else if (rect.top > 0)
            dy = -rect.top;
        else if (rect.bottom < viewHeight)
            dy = viewHeight - rect.bottom;
        // The correction goes into suppMatrix, the only matrix the user changes.
        suppMatrix.postTranslate(dx, dy);
    }

    private RectF getDisplayRect() {
        if (!isZoomable())
            return null;
        // Same order as the image matrix: base first, then supp.
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(suppMatrix);
        RectF rect = new RectF(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
        drawMatrix.mapRect(rect);
        return rect;
    }

    private void applyMatrix() {
        if (!isZoomable())
            return;
        // checkBounds runs first and reuses drawMatrix, so drawMatrix is rebuilt afterwards from
        // the corrected suppMatrix.
        checkBounds();
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(suppMatrix);
        setImageMatrix(drawMatrix);

        float scale = getScale();
        if (scale != lastNotifiedScale) {
            lastNotifiedScale = scale;
            if (onMatrixChangedListener != null) {
                // The listener is called directly on this thread; the message is never sent
                // through a Handler.
                Message message = Message.obtain();
                message.obj = Float.valueOf(scale);
                onMatrixChangedListener.handleMessage(message);
            }
        }
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        RectF rect = getDisplayRect();
        // At fitted zoom the view refuses, so a pager holding it turns the page on a horizontal
        // swipe.
        if (rect == null || getScale() <= 1f)
            return false;
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        // A positive direction asks about content to the right; one pixel of slack ignores
        // rounding at the edge.
        return direction > 0 ? rect.right > viewWidth + 1 : rect.left < -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isZoomable()) {
            // The scale detector sees every event so it can track pointers going down and up.
            scaleDetector.onTouchEvent(event);
            if (!scaleDetector.isInProgress())
                panDetector.onTouchEvent(event);
            // A pinch must not be taken over by the parent pager; panning relies on
            // canScrollHorizontally instead.
            if (event.getPointerCount() > 1 && getParent() != null)
                getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (userDetector != null)
            userDetector.onTouchEvent(event);
        // Always consuming the event keeps the rest of the gesture coming here, even for an image
        // that cannot zoom.
        return true;
    }
}
