/*
 * Builds LayoutTransition objects for container views. getLayoutTransition gives a plain fade to
 * children that are added or removed and turns off the bounds animation of their siblings.
 * getFeedLayoutTransition slides, rotates and fades added and removed items; it turns off the
 * sibling animation only for additions and keeps the default one for removals. Each call returns a
 * new transition, and the animators are created with a null target because LayoutTransition
 * applies them to each affected child.
 */
package net.wellevo.matchup.fragments;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.view.View;

import net.wellevo.matchup.helpers.MarginAnimator;

public class TransitionHelper {

   /**
    * duration is in milliseconds and applies only to the appear and disappear fades; sibling
    * changes have no animator.
    */
   public static LayoutTransition getLayoutTransition(int duration) {

      LayoutTransition lt = new LayoutTransition();

      // Adding
      Animator mAppearingAnimator= ObjectAnimator.ofFloat(null, "alpha", 0, 1);
      mAppearingAnimator.setDuration(duration);
      mAppearingAnimator.setStartDelay(0);
      lt.setAnimator(LayoutTransition.APPEARING, mAppearingAnimator);

      // Animation is just Fade-In/Fade-Out
      // Deletion
      Animator mDisappearingAnimator= ObjectAnimator.ofFloat(null, "alpha", 1, 0);
      mDisappearingAnimator.setDuration(duration);
      mDisappearingAnimator.setStartDelay(0);

      lt.setAnimator(LayoutTransition.DISAPPEARING, mDisappearingAnimator);

      // We do not want any animation on changes
      lt.setAnimator(LayoutTransition.CHANGE_APPEARING, null);
      lt.setAnimator(LayoutTransition.CHANGE_DISAPPEARING, null);

      // No starting delay
      lt.setStartDelay(LayoutTransition.APPEARING, 0);
      lt.setStartDelay(LayoutTransition.DISAPPEARING, 0);

      return lt;
   }

   public static LayoutTransition getFeedLayoutTransition(int duration) {

      LayoutTransition lt = new LayoutTransition();

      // Adding
      ObjectAnimator translateObjectAnimator = ObjectAnimator.ofFloat(null,
              View.TRANSLATION_X,
              MarginAnimator.dipsToPixels(48), 0);

      ObjectAnimator scaleObjectAnimator = ObjectAnimator.ofFloat(null, View.ROTATION, -180, 0);

      ObjectAnimator alphaObjectAnimator= ObjectAnimator.ofFloat(null, View.ALPHA, 0.6f, 1);

      AnimatorSet mAppearingAnimator = new AnimatorSet();

      mAppearingAnimator.setDuration(duration);
      mAppearingAnimator.playTogether(translateObjectAnimator, scaleObjectAnimator, alphaObjectAnimator);

      lt.setAnimator(LayoutTransition.CHANGE_APPEARING, null);
      lt.setAnimator(LayoutTransition.APPEARING, mAppearingAnimator);

      // Deletion

      translateObjectAnimator = ObjectAnimator.ofFloat(null,
              View.TRANSLATION_X,
              0, MarginAnimator.dipsToPixels(48));

      scaleObjectAnimator = ObjectAnimator.ofFloat(null, View.ROTATION, 0, 180);

      alphaObjectAnimator= ObjectAnimator.ofFloat(null, View.ALPHA, 1, 0.2f);

      AnimatorSet mDisappearingAnimator= new AnimatorSet();
      mDisappearingAnimator.setDuration(duration);
      mDisappearingAnimator.playTogether(translateObjectAnimator, scaleObjectAnimator, alphaObjectAnimator);

      // Sets duration for every transition type, including the default CHANGE_DISAPPEARING
      // animator kept for siblings that shift.
      lt.setDuration(duration);
      lt.setAnimator(LayoutTransition.DISAPPEARING, mDisappearingAnimator);
      // Siblings that shift on removal keep the default bounds animation.

      // No starting delay
      lt.setStartDelay(LayoutTransition.APPEARING, 0);
      lt.setStartDelay(LayoutTransition.DISAPPEARING, 0);

      return lt;
   }
}
