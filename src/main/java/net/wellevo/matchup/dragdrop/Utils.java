/*
 * Holds one helper that converts dp to pixels from a Resources object's display metrics.
 */
package net.wellevo.matchup.dragdrop;

import android.content.res.Resources;
import android.util.TypedValue;

public class Utils
{
    /**
     * Converts density-independent pixels to pixels for the screen, e.g. 40dp is 120px at
     * density 3.
     */
    public static int dpToPixels(int dp, Resources resources)
    {
        // Rounds to the nearest pixel: 1dp at density 1.5 gives 2px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics()));
    }
}
