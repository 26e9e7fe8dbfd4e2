// Stand-in for io.fabric.sdk.android.Fabric (Fabric SDK, not served on Maven Central): with(...)
// only remembers the kits it was given; nothing is reported anywhere. Plain stand-in.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Fabric {
    private static Fabric instance;
    private final List<Kit> kits = new ArrayList<Kit>();

    /**
     * The context is ignored, unlike the real method, which starts each kit with it.
     */
    public static synchronized Fabric with(Context context, Kit... kits) {
        if (instance == null)
            instance = new Fabric();
        for (Kit kit : kits)
            if (!instance.kits.contains(kit))
                instance.kits.add(kit);
        return instance;
    }
}
