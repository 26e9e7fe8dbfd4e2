/*
 * Replaces GooglePlayServicesUtil's availability check in Robolectric runs, so code that asks
 * whether Play services can be used goes on as if it can.
 */
package net.wellevo.matchup;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Plain stand-in for the host's part: Google Play services installed on the device, which the Robolectric device
 * lacks. Only the availability check answers SUCCESS; the Play Store stays absent. Declared for every run in
 * robolectric.properties.
 */
@Implements(GooglePlayServicesUtil.class)
public class PlayServicesPresent {

    /**
     * Ignores the context and answers SUCCESS on every call.
     */
    @Implementation
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
