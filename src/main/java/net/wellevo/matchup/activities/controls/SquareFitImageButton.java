/*
 * An image view with touch handling switched off in every constructor, whose measure pass makes it
 * square on the larger of its two measured sides.
 */
package net.wellevo.matchup.activities.controls;

import android.content.Context;
import android.util.AttributeSet;

import net.wellevo.matchup.libs.touchgallery.TouchView.GestureImageView;

public class SquareFitImageButton extends GestureImageView {

	public static float radius = 12;

	public SquareFitImageButton(Context context) {
		super(context);
		setTouchable(false);
	}

	public SquareFitImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTouchable(false);
	}

	public SquareFitImageButton(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		setTouchable(false);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int h = this.getMeasuredHeight();
		int w = this.getMeasuredWidth();
		// For example, a 300x200 measurement becomes 300x300, which can exceed what the parent's
		// measure spec allowed.
		this.setMeasuredDimension(Math.max(h,w), Math.max(h,w)); // Snap to the larger side
	}
}
