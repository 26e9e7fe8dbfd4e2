// Replacement for com.bartoszlipinski.flippablestackview.StackPageTransformer (FlippableStackView,
// not served on Maven Central), written from translate/MainActivity's use. Lays the pages of a
// ViewPager on top of each other: the current page is scaled to currentPageScale, the next
// numberOfStacked pages lie behind it, each a step smaller down to topStackedScale and peeking out
// on the start side (top, or left) by overlapFactor of the free margin; the page being flipped
// away slides out towards the start. Gravity places the whole stack along the axis.
package com.bartoszlipinski.flippablestackview;

import android.support.v4.view.ViewPager;
import android.view.View;

public class StackPageTransformer implements ViewPager.PageTransformer {

    public enum Orientation {
        VERTICAL, HORIZONTAL
    }

    public enum Gravity {
        TOP, CENTER, BOTTOM
    }

    private final int numberOfStacked;
    private final Orientation orientation;
    private final float currentPageScale;
    private final float topStackedScale;
    private final float overlapFactor;
    private final Gravity gravity;

    public StackPageTransformer(int numberOfStacked, Orientation orientation, float currentPageScale,
                                float topStackedScale, float overlapFactor, Gravity gravity) {
        if (numberOfStacked < 1)
            throw new IllegalArgumentException("numberOfStacked must be at least 1");
        if (topStackedScale > currentPageScale)
            throw new IllegalArgumentException("topStackedScale must not exceed currentPageScale");
        this.numberOfStacked = numberOfStacked;
        this.orientation = orientation;
        this.currentPageScale = currentPageScale;
        this.topStackedScale = topStackedScale;
        this.overlapFactor = overlapFactor;
        this.gravity = gravity;
    }

    @Override
    public void transformPage(View page, float position) {
        boolean vertical = orientation == Orientation.VERTICAL;
        float width = page.getWidth();
        float dim = vertical ? page.getHeight() : width;
        float margin = dim * (1 - currentPageScale) / 2;
        float span = margin * overlapFactor;
        float base = gravity == Gravity.TOP ? span - margin : gravity == Gravity.BOTTOM ? margin : span / 2;

        float scale;
        float shift;
        float alpha = 1f;
        if (position <= -1f || position > numberOfStacked) {
            scale = topStackedScale;
            shift = 0f;
            alpha = 0f;
        } else if (position <= 0f) {
            // Flipping away: slides out towards the start by its own size.
            scale = currentPageScale;
            shift = base + position * dim;
        } else {
            float step = (currentPageScale - topStackedScale) / numberOfStacked;
            scale = currentPageScale - position * step;
            // Align its start edge with the current page's, then let it peek out.
            shift = base - dim * (currentPageScale - scale) / 2 - position / numberOfStacked * span;
        }
        page.setAlpha(alpha);
        page.setScaleX(scale);
        page.setScaleY(scale);
        // ViewPager lays the pages side by side: undo that for all but a horizontal flip-away.
        float undo = -position * width;
        if (vertical) {
            page.setTranslationX(undo);
            page.setTranslationY(shift);
        } else {
            page.setTranslationX(position <= 0f && position > -1f ? base : undo + shift);
            page.setTranslationY(0f);
        }
    }
}
