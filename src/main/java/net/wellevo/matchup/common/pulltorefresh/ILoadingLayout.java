package net.wellevo.matchup.common.pulltorefresh;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * Text and icon setters for a pull-to-refresh loading header.
 */
public interface ILoadingLayout {

	/**
	 * @param pullLabel
	 *            - Label to display when the Pull Event has occurred
	 */
	void setPullLabel(final CharSequence pullLabel);

	/**
	 * @param refreshingLabel
	 *            - Label to display when refreshing
	 */
	void setRefreshingLabel(final CharSequence refreshingLabel);

	/**
	 * @param releaseLabel
	 *            - Label to display when the Release Event has occurred
	 */
	void setReleaseLabel(final CharSequence releaseLabel);

    /**
	 * An optional typeface to apply to the text label views (if available).
	 */
	void setTextTypeface(final Typeface tf);
    /**
     * Text shown for the time of the last refresh.
     */
    void setLastUpdatedLabel(final CharSequence label);
    /**
     * Replaces the icon shown while pulling or refreshing.
     */
    void setLoadingDrawable(final Drawable drawable);
}
