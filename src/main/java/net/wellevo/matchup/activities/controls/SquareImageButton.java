/*
 * An image view with touch handling switched off in every constructor, whose measure pass makes
 * its height equal to its measured width, whatever the content's aspect ratio.
 */
package net.wellevo.matchup.activities.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import net.wellevo.matchup.libs.touchgallery.TouchView.GestureImageView;

public class SquareImageButton extends GestureImageView {

	public static float radius = 12;
    int squareDim = 1000000000;

	public SquareImageButton(Context context) {
		super(context);
		setTouchable(false);
	}

	public SquareImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTouchable(false);
	}

	public SquareImageButton(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		setTouchable(false);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int w = this.getMeasuredWidth();
		// For example, 480 wide by 200 tall becomes 480x480; the height spec has no effect on the
		// final size.
		this.setMeasuredDimension(w, w); // Snap to width
	}

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
}
