/*
 * Reads the device's screen size class from the system resources.
 */
package net.wellevo.matchup.common;

import android.content.res.Configuration;
import android.content.res.Resources;

public class DeviceUtils {
    /**
     * True when the screen is large or extra large (a tablet), read from the system configuration.
     */
    public static boolean isTablet() {
        // The mask keeps only the size bits. The size constants rise from small to xlarge, so >=
        // LARGE accepts large and xlarge. An undefined size counts as not a tablet.
        int size = Resources.getSystem().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
