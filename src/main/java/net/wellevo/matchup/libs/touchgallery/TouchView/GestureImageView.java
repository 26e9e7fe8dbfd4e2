/*
 * Image view that shrinks to 90% scale while pressed and returns to full size on release or
 * cancel, but only while touchable is on. Every touch event is also passed to an optional gesture
 * detector before normal dispatch; the detector is built from the listener given to
 * setGestureListener.
 */
package net.wellevo.matchup.libs.touchgallery.TouchView;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

import net.wellevo.matchup.common.R;

public class GestureImageView extends ImageView {
	/**
	 * Defaults to true through the Touch_touchable attribute. The one-argument constructor reads
	 * no attributes, so there it stays false until setTouchable is called.
	 */
	private boolean touchable;
	private GestureDetector gestureDetector;
	private  GestureDetector.OnGestureListener _gestureListener;

	public GestureImageView(Context context) {
		super(context);
	}

	public GestureImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.Touch);
		touchable = a.getBoolean(R.styleable.Touch_touchable, true);
		a.recycle();
	}
	public GestureImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.Touch);
		touchable = a.getBoolean(R.styleable.Touch_touchable, true);
		a.recycle();
	}
	public GestureDetector.OnGestureListener get_gestureListener() {
		return _gestureListener;
	}

	public boolean getTouchable() {
		return touchable;
	}

	public void setTouchable(boolean touchable){
		this.touchable=touchable;
	}

	public void setGestureListener(GestureDetector.OnGestureListener gestureListener) {
		this._gestureListener = gestureListener;
		// Each call builds a fresh detector that replaces any earlier one.
		gestureDetector=new GestureDetector(getContext(),gestureListener);
	}


	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if(touchable){
			if (event.getAction() == MotionEvent.ACTION_DOWN){
		    setScaleX(0.9f);setScaleY(0.9f);}
			// The exact 0.9 check restores only the scale this view set on down and leaves any
			// other scale alone.
			if (event.getAction() == MotionEvent.ACTION_UP && getScaleX() == 0.9f){ setScaleX(1.0f);setScaleY(1.0f);}
			if (event.getAction() == MotionEvent.ACTION_CANCEL   && getScaleX() == 0.9f){ setScaleX(1.0f);setScaleY(1.0f);}}
		if(gestureDetector!=null)
			gestureDetector.onTouchEvent(event);
		return super.dispatchTouchEvent(event);
	}
}
