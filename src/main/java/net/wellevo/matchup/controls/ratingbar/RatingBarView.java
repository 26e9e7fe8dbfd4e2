/*
 * Lays out five equal-width ImageView stars built in the constructor. setStar repaints them from a
 * clamped count, and each star's click handler calls setStar with its own score before reporting
 * it.
 */
package net.wellevo.matchup.controls.ratingbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * A row of five stars. Tapping a star fills it and the ones before it and reports the score
 * (1 to 5) to the listener, together with the view's tag.
 */
public class RatingBarView extends LinearLayout {

    public interface OnRatingListener {
        void onRating(Object bindObject, int ratingScore);
    }

    private static final int STAR_COUNT = 5;

    private OnRatingListener onRatingListener;
    /**
     * Last clamped value passed to setStar; the view itself only writes it.
     */
    private int starCount;

    public RatingBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        for (int i = 0; i < STAR_COUNT; i++) {
            // One-based, so the first star reports 1 and the last reports 5.
            final int score = i + 1;
            ImageView star = new ImageView(context);
            star.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setStar(score);
                    if (onRatingListener != null)
                        onRatingListener.onRating(getTag(), score);
                }
            });
            // Zero width with weight 1 gives each star an equal fifth of the row.
            addView(star, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
        // Starts with every star empty.
        setStar(0);
    }

    public void setOnRatingListener(OnRatingListener listener) {
        onRatingListener = listener;
    }

    /** Fills the first count stars (0 to 5). */
    public void setStar(int count) {
        // Out-of-range counts are clamped: 7 fills all five, and -2 fills none.
        starCount = Math.max(0, Math.min(STAR_COUNT, count));
        // Relies on the children being exactly the five stars added in the constructor, in order.
        for (int i = 0; i < STAR_COUNT; i++) {
            ((ImageView) getChildAt(i)).setImageResource(i < starCount
                    ? android.R.drawable.btn_star_big_on : android.R.drawable.btn_star_big_off);
        }
    }
}
