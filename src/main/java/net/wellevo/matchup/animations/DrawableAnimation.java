/*
 * Swaps a view's image or background for a new drawable and attaches a 500 ms fade-in to it. The
 * resource-ID overload finds the view in the current activity's window and then chooses the
 * ImageView or background path.
 */
package net.wellevo.matchup.animations;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import net.wellevo.matchup.viewmodels.ContextProvider;

/**
 * Animated drawing/background
 */
public class DrawableAnimation {

	public static void animate( int viewId, int fromImageResId, int toIntResId ) {
		// If no view has this id, view is null, the instanceof check fails, and animateBackground
		// throws on the null view.
		View view = ContextProvider.getActivityContext().getWindow().getDecorView().findViewById( viewId );

		if( view instanceof ImageView ) {
			// The array is {to, from} and the index is 0, so only toIntResId is shown, e.g.
			// animate(id, A, B) displays B.
			animate( (ImageView)view, new int[] { toIntResId, fromImageResId }, 0, false );
		}
		else {
			animateBackground( view,  new int[] { toIntResId, fromImageResId }, 0, false );
		}
	}

	/**
	 * Fades in the image at the given index on the ImageView.
	 */
	public static void animate( final ImageView imageView, final int images[], final int imageIndex, final boolean forever ) {

		final int FADE_DURATION = 500; // milliseconds

		// The view is hidden before its image is replaced and the fade is attached.
		imageView.setVisibility( View.INVISIBLE );
		imageView.setImageResource( images[imageIndex] );
		// Alpha goes from 0 to 1 over 500 ms and slows down towards the end.
		Animation fadeIn = new AlphaAnimation( 0, 1 );
		fadeIn.setInterpolator( new DecelerateInterpolator() );
		fadeIn.setDuration( FADE_DURATION );

		// Passing false lets each child animation keep its own interpolator.
		AnimationSet animation = new AnimationSet( false );
		animation.addAnimation( fadeIn );
		imageView.setAnimation( animation );
		// Fill-after keeps the final alpha of 1 once the animation ends.
		animation.setFillEnabled( true );
		animation.setFillAfter( true );
	}

	/**
	 * Same steps as the ImageView version, except that the drawable replaces the view's
	 * background.
	 */
	public static void animateBackground( final View view, final int images[], final int imageIndex, final boolean forever ) {
		final int FADE_DURATION = 500; // milliseconds

		view.setVisibility( View.INVISIBLE );
		view.setBackgroundResource( images[imageIndex] );
		Animation fadeIn = new AlphaAnimation( 0, 1 );
		fadeIn.setInterpolator( new DecelerateInterpolator() );
		fadeIn.setDuration( FADE_DURATION );

		AnimationSet animation = new AnimationSet( false );
		animation.addAnimation( fadeIn );
		view.setAnimation( animation );
		animation.setFillEnabled( true );
		animation.setFillAfter( true );
	}
}
