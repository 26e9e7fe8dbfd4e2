/*
 * Animator listener that sets one view INVISIBLE, keeping its layout space, when the animator
 * ends. Animator.cancel also calls onAnimationEnd after onAnimationCancel, so a cancelled
 * animation hides the view too.
 */
package net.wellevo.matchup.helpers;

import android.animation.Animator;
import android.view.View;

public class VisibilityGoneAnimatorListener implements Animator.AnimatorListener
{
    private final View _view;

    public VisibilityGoneAnimatorListener(View view)
    {
        _view = view;
    }


    @Override
    public void onAnimationStart(Animator animator)
    {

    }

    @Override
    public void onAnimationEnd(Animator animator)
    {
        _view.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onAnimationCancel(Animator animator)
    {

    }

    @Override
    public void onAnimationRepeat(Animator animator)
    {

    }
}
