/*
 * Joins two arrays into a new one whose runtime component type is that of the first.
 */
package net.wellevo.matchup.common;

import java.util.Arrays;

public class ArrayUtils {
    /**
     * A new array holding the items of first followed by those of second, typed like first.
     */
    public static <T> T[] concatenate(T[] first, T[] second) {
        // copyOf keeps first's component type and fills the extra slots with null; the next line
        // overwrites them.
        T[] result = Arrays.copyOf(first, first.length + second.length);
        // Items of second that don't fit first's component type make arraycopy throw
        // ArrayStoreException.
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }
}
