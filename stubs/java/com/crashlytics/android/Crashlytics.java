// Stand-in for com.crashlytics.android.Crashlytics (Crashlytics kit of the Fabric SDK, not served
// on Maven Central): a kit that reports no crashes anywhere. Plain stand-in.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/**
 * The body is empty: none of the real kit's static calls, such as logException or
 * setUserIdentifier, exist here.
 */
public class Crashlytics extends Kit {
}
