/*
 * Animation listener that hides one view when its animation ends, using INVISIBLE so the view
 * keeps its layout space; the start and repeat callbacks do nothing.
 */
package net.wellevo.matchup.helpers;

import android.view.View;
import android.view.animation.Animation;

public class VisibilityGoneAnimationListener implements Animation.AnimationListener
{
    private final View _view;

    public VisibilityGoneAnimationListener(View view)
    {
        _view = view;
    }

    @Override
    public void onAnimationStart(Animation animation)
    {

    }

    @Override
    public void onAnimationEnd(Animation animation)
    {
        _view.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onAnimationRepeat(Animation animation)
    {

    }
}
