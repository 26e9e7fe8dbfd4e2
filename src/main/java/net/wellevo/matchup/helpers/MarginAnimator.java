/*
 * Builds a 250 ms animation that slides a view diagonally by a distance in dips. When it ends, the
 * view's real margins move by the same amount, so the view stays where the animation left it. The
 * caller must start the returned animation.
 */
package net.wellevo.matchup.helpers;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import net.wellevo.matchup.viewmodels.ContextProvider;

public class MarginAnimator {
    public static TranslateAnimation newMarginAnimation(final View view, final int diffMargin) {
        // A diffMargin of 10 dips at density 2 becomes 20 px in x and y. At the end, the right
        // margin drops by 20 px and the top margin rises by 20 px.
        final TranslateAnimation animation = new TranslateAnimation(0, dipsToPixels(diffMargin), 0, dipsToPixels(diffMargin));

        animation.setDuration(250);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) { }

            @Override
            public void onAnimationRepeat(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.clearAnimation();

                setMargin(view, diffMargin);
            }
        });

        return animation;
    }

    private static void setMargin(final View view, final int bottomMarginInDips)
    {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        layoutParams.rightMargin -= dipsToPixels(bottomMarginInDips);
        layoutParams.topMargin += dipsToPixels(bottomMarginInDips);
        view.requestLayout();
    }

    /**
     * The result is truncated, so 3 dips at density 1.5 give 4 px. Without an application context,
     * dips are returned unconverted.
     */
    public static int dipsToPixels(int dips) {
        Context nativeContext = ContextProvider.getApplicationContext();
        if (nativeContext != null) {
            return (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, dips, nativeContext.getResources().getDisplayMetrics());
        }

        return dips;
    }
}
