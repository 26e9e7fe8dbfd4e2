package net.wellevo.matchup.helpers;

import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;

/**
 * Single use short duration animation for moving from point A to point B.
	Due to limitations of android animation, the new positions of items will
	need to be set manually.
 */
public class TranslateAnimationHelper {
	private TranslateAnimationHelper() { }
	
	/**
	 * speed is the duration in milliseconds. Coordinates are absolute pixel offsets from the
	 * view's laid-out position. The listener is optional.
	 */
	public static Animation fromAtoB(
			float fromX, float fromY,
			float toX, float toY,
			Animation.AnimationListener l, 
			int speed, Interpolator interpolator) {
		
		Animation fromAtoB = new TranslateAnimation(
				Animation.ABSOLUTE, fromX,
				Animation.ABSOLUTE, toX, 
				Animation.ABSOLUTE, fromY, 
				Animation.ABSOLUTE, toY);
		
		fromAtoB.setDuration(speed);
		fromAtoB.setInterpolator(interpolator);
		if (l != null)
			fromAtoB.setAnimationListener(l);
		return fromAtoB;
	}
}
