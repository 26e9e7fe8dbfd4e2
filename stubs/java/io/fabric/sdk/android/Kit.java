// Stand-in for Fabric's io.fabric.sdk.android.Kit (Fabric SDK, not served on Maven Central):
// the base type of the kits handed to Fabric.with. Plain stand-in.
package io.fabric.sdk.android;

/**
 * Empty here; the real Kit declares abstract getVersion and getIdentifier, which each kit
 * implements.
 */
public abstract class Kit {
}
