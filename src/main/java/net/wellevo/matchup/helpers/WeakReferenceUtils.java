/*
 * Returns a weak reference's target, giving null both for a null reference and for a cleared one.
 */
package net.wellevo.matchup.helpers;

import java.lang.ref.WeakReference;

public class WeakReferenceUtils {
    public static <T> T getReferenceValue(WeakReference<T> weakReference)
    {
        return weakReference == null ? null : weakReference.get();
    }
}
