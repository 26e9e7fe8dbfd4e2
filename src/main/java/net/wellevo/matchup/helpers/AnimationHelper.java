/*
 * Builds view animations, starts each one on the given view straight away and returns it. The
 * hand-built ones last 300 ms with an accelerating interpolator: translations move the view by
 * fractions of its own width or height, and scales grow or shrink by three times about its centre.
 * All of them except zoomInAnimation pass through SetProperties, which turns on fill-after so the
 * view keeps its end position or size once the animation finishes. The fade methods and
 * inFromBottomAnimation load their animations from resources, so their timing is set there.
 */
package net.wellevo.matchup.helpers;

import android.content.Context;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import net.wellevo.matchup.common.R;

public class AnimationHelper{
	
	  /**
	   * Slides in horizontally from one own width to the right. For example, a view 200 px wide
	   * starts drawn 200 px right of its place and ends at offset 0.
	   */
	  public static Animation inFromRightAnimation(View view)
	  {

	    Animation inFromRight = new TranslateAnimation(
	    Animation.RELATIVE_TO_SELF,  +1.0f, Animation.RELATIVE_TO_SELF,  0.0f,
	    Animation.RELATIVE_TO_SELF,  0.0f, Animation.RELATIVE_TO_SELF,   0.0f
	    );
	    inFromRight.setDuration(300);
	    inFromRight.setInterpolator(new AccelerateInterpolator());
	    SetProperties(inFromRight, view, View.VISIBLE);
	    
	    view.startAnimation(inFromRight);
		return inFromRight;
	  }
	  
	  /**
	   * Slides from the view's place to one own width to the left; fill-after keeps it drawn there
	   * after the animation ends.
	   */
	  public static Animation outToLeftAnimation(View view)
	  {
	    Animation outtoLeft = new TranslateAnimation(
	    Animation.RELATIVE_TO_SELF,  0.0f, Animation.RELATIVE_TO_SELF,  -1.0f,
	    Animation.RELATIVE_TO_SELF,   0.0f, Animation.RELATIVE_TO_SELF,   0.0f
	    );
	    outtoLeft.setDuration(300);
	    outtoLeft.setInterpolator(new AccelerateInterpolator());
	    SetProperties(outtoLeft, view, View.INVISIBLE);

	    view.startAnimation(outtoLeft);
		return outtoLeft;
	  }
	  
	  /**
	   * Mirror of inFromRightAnimation, starting one own width to the left.
	   */
	  public static Animation inFromLeftAnimation(View view)
	  {
	    Animation inFromLeft = new TranslateAnimation(
	    Animation.RELATIVE_TO_SELF,  -1.0f, Animation.RELATIVE_TO_SELF,  0.0f,
	    Animation.RELATIVE_TO_SELF,  0.0f, Animation.RELATIVE_TO_SELF,   0.0f
	    );
	    inFromLeft.setDuration(300);
	    inFromLeft.setInterpolator(new AccelerateInterpolator());
	    SetProperties(inFromLeft, view, View.VISIBLE);

	    view.startAnimation(inFromLeft);
		return inFromLeft;
	  }
	  
	  /**
	   * Mirror of outToLeftAnimation, ending one own width to the right.
	   */
	  public static Animation outToRightAnimation(View view)
	  {
	    Animation outtoRight = new TranslateAnimation(
	    Animation.RELATIVE_TO_SELF,  0.0f, Animation.RELATIVE_TO_SELF,  +1.0f,
	    Animation.RELATIVE_TO_SELF,   0.0f, Animation.RELATIVE_TO_SELF,   0.0f
	    );
	    outtoRight.setDuration(300);
	    outtoRight.setInterpolator(new AccelerateInterpolator());
	    SetProperties(outtoRight, view, View.INVISIBLE);

	    view.startAnimation(outtoRight);
		return outtoRight;
	  }
	  
	  /**
	   * Shrinks from three times the view's size to its normal size, pivoting at the view's centre
	   * (0.5 of its own width and height).
	   */
	  public static Animation zoomOutAnimation(View view)
	  {
	    Animation zoomInAnim = new ScaleAnimation(
	    		(float)3.0, 
	    		(float)1.0, 
	    		(float)3.0, 
	    		(float)1.0, 
	    		Animation.RELATIVE_TO_SELF, (float)0.5, 
	            Animation.RELATIVE_TO_SELF, (float)0.5);
	    
	    zoomInAnim.setDuration(300);
	    zoomInAnim.setInterpolator(new AccelerateInterpolator());
	    SetProperties(zoomInAnim, view, View.VISIBLE);

	    view.startAnimation(zoomInAnim);
	    return zoomInAnim;
	  }
	  
	  /**
	   * Grows from normal size to three times it about the centre. Without fill-after the view is
	   * drawn at normal size again once the animation finishes.
	   */
	  public static Animation zoomInAnimation(View view)
	  {
	    Animation zoomInAnim = new ScaleAnimation(
	    		(float)1.0, 
	    		(float)3.0, 
	    		(float)1.0, 
	    		(float)3.0, 
	    		Animation.RELATIVE_TO_SELF, (float)0.5, 
	            Animation.RELATIVE_TO_SELF, (float)0.5);

	    zoomInAnim.setDuration(300);
	    zoomInAnim.setInterpolator(new AccelerateInterpolator());

	    view.startAnimation(zoomInAnim);
	    return zoomInAnim;
	  }
	  
	  /**
	   * Slides down into place from one own height above.
	   */
	  public static Animation inFromTopAnimation(View view)
	  {

	    Animation inFromTopLeft = new TranslateAnimation(
	    Animation.RELATIVE_TO_SELF,  0.0f, Animation.RELATIVE_TO_SELF,  0.0f,
	    Animation.RELATIVE_TO_SELF,  -1.0f, Animation.RELATIVE_TO_SELF,   0.0f
	    );
	    inFromTopLeft.setDuration(300);
	    inFromTopLeft.setInterpolator(new AccelerateInterpolator());
	    SetProperties(inFromTopLeft, view, View.VISIBLE);

	    view.startAnimation(inFromTopLeft);
		return inFromTopLeft;
	  }
	  
	  /**
	   * Slides up from the view's place to one own height above, and stays there through
	   * fill-after.
	   */
	  public static Animation outToTopAnimation(View view)
	  {
	    Animation outtoTopRight = new TranslateAnimation(
	    Animation.RELATIVE_TO_SELF,  0.0f, Animation.RELATIVE_TO_SELF,  0.0f,
	    Animation.RELATIVE_TO_SELF,   0.0f, Animation.RELATIVE_TO_SELF,   -1.0f
	    );
	    outtoTopRight.setDuration(300);
	    outtoTopRight.setInterpolator(new AccelerateInterpolator());
	    SetProperties(outtoTopRight, view, View.INVISIBLE);

	    view.startAnimation(outtoTopRight);
		return outtoTopRight;
	  }
	  
	  /**
	   * Fill-enabled plus fill-after keep the last frame's transform applied after the animation
	   * ends.
	   */
	  private static void SetProperties(Animation animation, View view, int visibility){
		    animation.setFillEnabled(true);
		    animation.setFillAfter(true);
	  }
	  
	  /**
	   * Takes its motion and duration from the fragment_in_animation resource, and no fill setting
	   * is added here.
	   */
	  public static Animation inFromBottomAnimation(View view)
	  {
		  Animation inFromBottomRight = AnimationUtils.loadAnimation(view.getContext(), R.anim.fragment_in_animation);
		    
		  view.startAnimation(inFromBottomRight);
		  return inFromBottomRight;
	  }
	  
	  public static Animation outToBottomAnimation(View view)
	  {	
	    // A factor of 1f moves the view down by its full height.
	    return outToBottomAnimation(view, 1f);
	  }
	  
	  /**
	   * val is a multiple of the view's own height. For example, 0.5 on a view 400 px tall ends
	   * 200 px below its place.
	   */
	  public static Animation outToBottomAnimation(View view, float val)
	  {	
	    Animation outtoBottomLeft = new TranslateAnimation(
	    Animation.RELATIVE_TO_SELF,  0.0f, Animation.RELATIVE_TO_SELF,  0.0f,
	    Animation.RELATIVE_TO_SELF,   0.0f, Animation.RELATIVE_TO_SELF,   val
	    );
	    outtoBottomLeft.setDuration(300);
	    outtoBottomLeft.setInterpolator(new AccelerateInterpolator());
	    SetProperties(outtoBottomLeft, view, View.INVISIBLE);

	    view.startAnimation(outtoBottomLeft);
		return outtoBottomLeft;
	  }
	  
	  /**
	   * Uses the platform fade_in with a 250 ms start offset. Resetting it and clearing any
	   * animation already on the view makes the fade start fresh.
	   */
	  public static Animation AnimateFadeInWithStartDelay(View view)
	  {
		  Context context = view.getContext();
		  Animation fadeInAnimationWithDelay = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
		  fadeInAnimationWithDelay.setStartOffset(250);
		  
		  fadeInAnimationWithDelay.reset();
		  view.clearAnimation();
		  view.startAnimation(fadeInAnimationWithDelay);
		  
		  return fadeInAnimationWithDelay;
	  }
	  
	  /**
	   * Same as AnimateFadeInWithStartDelay but with no start offset.
	   */
	  public static Animation AnimateFadeIn(View view)
	  {
		  Context context = view.getContext();
		  Animation fadeInAnimationWithDelay = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
		  
		  fadeInAnimationWithDelay.reset();
		  view.clearAnimation();
		  view.startAnimation(fadeInAnimationWithDelay);
		  
		  return fadeInAnimationWithDelay;
	  }
	  
	  /**
	   * Plays the platform fade_out after clearing the view's current animation. No fill is set
	   * here, so the result after the fade depends on the resource.
	   */
	  public static Animation AnimateFadeOut(View view)
	  {
		  Context context = view.getContext();
		  Animation fadeOutAnimation = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);

		  fadeOutAnimation.reset();
		  view.clearAnimation();
		  view.startAnimation(fadeOutAnimation);

		  return fadeOutAnimation;
	  }
	  
}
