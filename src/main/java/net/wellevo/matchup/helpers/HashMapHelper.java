/*
 * Ranks a map's keys by their integer values: it copies the entries into a list, sorts the list
 * with a comparator and reads the keys out in order.
 */
package net.wellevo.matchup.helpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HashMapHelper
{
    /**
     * The keys ordered by their values, smallest first (the largest is last); equal values are
     * ordered by key. The list is new and may be changed by the caller.
     */
    public static List<String> sortByValues(final HashMap<String, Integer> map)
    {
        List<Map.Entry<String, Integer>> entries = new ArrayList<Map.Entry<String, Integer>>(map.entrySet());
        Collections.sort(entries, new Comparator<Map.Entry<String, Integer>>()
        {
            @Override
            public int compare(Map.Entry<String, Integer> a, Map.Entry<String, Integer> b)
            {
                // Null values rank as 0, so {a=null, b=-1, c=2} gives [b, a, c].
                int va = a.getValue() == null ? 0 : a.getValue();
                int vb = b.getValue() == null ? 0 : b.getValue();
                if (va != vb)
                {
                    // Compares instead of subtracting, since va - vb can overflow for values far
                    // apart.
                    return va < vb ? -1 : 1;
                }
                return a.getKey().compareTo(b.getKey());
            }
        });

        List<String> keys = new ArrayList<String>(entries.size());
        for (Map.Entry<String, Integer> entry : entries)
        {
            keys.add(entry.getKey());
        }
        return keys;
    }
}
