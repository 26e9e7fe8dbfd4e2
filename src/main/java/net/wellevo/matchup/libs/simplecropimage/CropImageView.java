/*
 * Keeps two rectangles in view coordinates: imageRect, where the fitted bitmap is drawn, and
 * cropRect, the frame. layoutImage recomputes both whenever the bitmap or the view size changes.
 * Touch events then change only cropRect, through move or resize, and onDraw shades imageRect
 * around it. getCropRect is the way out, mapping the frame through the inverse of the image matrix
 * into bitmap pixels.
 */
package net.wellevo.matchup.libs.simplecropimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Shows a bitmap fitted to the view with a crop frame over it. Dragging inside the frame moves
 * it, dragging near an edge or corner resizes it; the frame stays inside the image and keeps the
 * aspect ratio when one is set. Outside the frame the image is dimmed.
 */
public class CropImageView extends ImageView {
    /**
     * Smallest frame side while resizing, in dp, unless the fitted image is smaller still.
     */
    private static final float MIN_SIZE_DP = 48;
    /**
     * How near, in dp, a touch must be to a side to grab it.
     */
    private static final float EDGE_DP = 24;

    /**
     * Maps bitmap pixels to view coordinates, fitting and centring the bitmap.
     */
    private final Matrix imageMatrix = new Matrix();
    private final RectF imageRect = new RectF();
    private final RectF cropRect = new RectF();
    private final Paint dimPaint = new Paint();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap bitmap;
    private int aspectX;
    private int aspectY;
    /**
     * Which sides the current drag resizes, or whether it moves the whole frame; set on
     * ACTION_DOWN and cleared when the gesture ends.
     */
    private boolean left, top, right, bottom, moving;
    private float lastX, lastY;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setScaleType(ScaleType.MATRIX);
        // Its alpha is later replaced by the dimAlpha passed to setBitmap.
        dimPaint.setColor(Color.argb(136, 0, 0, 0));
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(0xffff8a00);
        // The frame stroke is 2 dp wide, scaled by the screen density.
        framePaint.setStrokeWidth(dp(2));
    }

    /**
     * @param aspectX with aspectY, the width:height ratio of the frame; 0 for a free frame
     * @param dimAlpha alpha (0-255) of the shade outside the frame
     */
    public void setBitmap(Bitmap bitmap, int aspectX, int aspectY, int dimAlpha) {
        this.bitmap = bitmap;
        this.aspectX = aspectX;
        this.aspectY = aspectY;
        dimPaint.setAlpha(dimAlpha);
        setImageBitmap(bitmap);
        // Resets the frame; while the view is not laid out yet, the work waits for onSizeChanged.
        layoutImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutImage();
    }

    private void layoutImage() {
        // Before the first layout the view is 0 by 0, so nothing can be fitted yet.
        if (bitmap == null || getWidth() == 0 || getHeight() == 0)
            return;
        imageMatrix.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        setImageMatrix(imageMatrix);
        imageRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        // imageRect is now the bitmap's rectangle on screen, letterboxed inside the view.
        imageMatrix.mapRect(imageRect);

        // The starting frame covers 80% of the image, centred.
        float width = imageRect.width() * 0.8f;
        float height = imageRect.height() * 0.8f;
        // With a ratio the 80% box shrinks along one side only: an 800 by 480 box with a 1:1 ratio
        // is wider than 1, so its width becomes 480, giving 480 by 480.
        if (aspectX > 0 && aspectY > 0) {
            if (width / height > (float) aspectX / aspectY)
                width = height * aspectX / aspectY;
            else
                height = width * aspectY / aspectX;
        }
        // Centring the frame on imageRect keeps it inside the image from the start.
        cropRect.set(imageRect.centerX() - width / 2, imageRect.centerY() - height / 2,
                imageRect.centerX() + width / 2, imageRect.centerY() + height / 2);
        invalidate();
    }

    /**
     * The frame in the bitmap's pixels.
     */
    public Rect getCropRect() {
        Matrix inverse = new Matrix();
        imageMatrix.invert(inverse);
        RectF mapped = new RectF(cropRect);
        inverse.mapRect(mapped);
        // With the bitmap drawn at half size from view x 0, a frame from 100 to 300 maps to pixels
        // 200 to 600; rounding can push an edge a pixel past the bitmap, which the intersect below
        // trims.
        Rect rect = new Rect(Math.round(mapped.left), Math.round(mapped.top), Math.round(mapped.right), Math.round(mapped.bottom));
        // intersect both clips the rect and reports whether any overlap is left; with none the
        // rect is emptied, which CropImage treats as the whole image.
        if (bitmap != null && !rect.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight()))
            rect.setEmpty();
        return rect;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null || cropRect.isEmpty())
            return;
        // Four strips, full-width bands above and below the frame, then the pieces left and right
        // of it, so no pixel is shaded twice.
        canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, cropRect.top, dimPaint);
        canvas.drawRect(imageRect.left, cropRect.bottom, imageRect.right, imageRect.bottom, dimPaint);
        canvas.drawRect(imageRect.left, cropRect.top, cropRect.left, cropRect.bottom, dimPaint);
        canvas.drawRect(cropRect.right, cropRect.top, imageRect.right, cropRect.bottom, dimPaint);
        canvas.drawRect(cropRect, framePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null)
            return false;
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A side is hit when the touch is within edge of it and inside the frame's span on
                // the other axis, widened by edge; near a corner two flags are set and both sides
                // resize. With 24 dp at density 2, a touch 40 px from the left side still grabs
                // it.
                float edge = dp(EDGE_DP);
                boolean inX = x > cropRect.left - edge && x < cropRect.right + edge;
                boolean inY = y > cropRect.top - edge && y < cropRect.bottom + edge;
                left = inY && Math.abs(x - cropRect.left) < edge;
                right = inY && Math.abs(x - cropRect.right) < edge;
                top = inX && Math.abs(y - cropRect.top) < edge;
                bottom = inX && Math.abs(y - cropRect.bottom) < edge;
                // Grabbing a side wins over moving, so a touch just inside a side resizes rather
                // than drags.
                moving = !(left || right || top || bottom) && cropRect.contains(x, y);
                lastX = x;
                lastY = y;
                // A touch away from the frame is not consumed, so the view gets no more events of
                // that gesture.
                return moving || left || right || top || bottom;
            case MotionEvent.ACTION_MOVE:
                // Deltas are taken from the previous event, not the down point, so each step is
                // clamped against the current frame.
                float dx = x - lastX;
                float dy = y - lastY;
                lastX = x;
                lastY = y;
                if (moving)
                    move(dx, dy);
                else
                    resize(dx, dy);
                invalidate();
                return true;
            default:
                // Up, cancel and any other action end the drag.
                moving = left = right = top = bottom = false;
                return true;
        }
    }

    private void move(float dx, float dy) {
        // Clamps the shift to the room left on each side: with the frame's left 10 px right of the
        // image's, a shift of -30 becomes -10, so the frame stops at the image edge and keeps its
        // size.
        dx = Math.max(imageRect.left - cropRect.left, Math.min(dx, imageRect.right - cropRect.right));
        dy = Math.max(imageRect.top - cropRect.top, Math.min(dy, imageRect.bottom - cropRect.bottom));
        cropRect.offset(dx, dy);
    }

    private void resize(float dx, float dy) {
        RectF r = new RectF(cropRect);
        // Never larger than the image, so the limits below cannot contradict each other.
        float min = Math.min(dp(MIN_SIZE_DP), Math.min(imageRect.width(), imageRect.height()));
        // Each dragged side stays inside the image and at least min away from its opposite side.
        if (left) r.left = Math.max(imageRect.left, Math.min(r.left + dx, r.right - min));
        if (right) r.right = Math.min(imageRect.right, Math.max(r.right + dx, r.left + min));
        if (top) r.top = Math.max(imageRect.top, Math.min(r.top + dy, r.bottom - min));
        if (bottom) r.bottom = Math.min(imageRect.bottom, Math.max(r.bottom + dy, r.top + min));
        if (aspectX > 0 && aspectY > 0) {
            // The dragged side decides the size; the other side follows the ratio, anchored at
            // the opposite edge, and the change is dropped when it would leave the image.
            float ratio = (float) aspectX / aspectY;
            if (left || right) {
                float height = r.width() / ratio;
                // When the bottom is dragged, or neither top nor bottom, the top stays put and the
                // bottom follows; only a top drag moves the top.
                if (bottom || !top) r.bottom = r.top + height; else r.top = r.bottom - height;
            } else {
                float width = r.height() * ratio;
                if (right || !left) r.right = r.left + width; else r.left = r.right - width;
            }
            // Half a pixel of slack lets float rounding pass; any larger overflow rejects the
            // whole step, leaving the frame as it was.
            if (r.left < imageRect.left - 0.5f || r.top < imageRect.top - 0.5f
                    || r.right > imageRect.right + 0.5f || r.bottom > imageRect.bottom + 0.5f)
                return;
        }
        cropRect.set(r);
    }

    private float dp(float value) {
        // Converts dp to pixels with the display density.
        return value * getResources().getDisplayMetrics().density;
    }
}
