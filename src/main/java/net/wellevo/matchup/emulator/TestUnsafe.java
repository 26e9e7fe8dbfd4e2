package net.wellevo.matchup.emulator;

import java.util.ArrayList;
import java.util.List;

public class TestUnsafe {
    private static List<byte[]> bytesArrayList = new ArrayList<>();

    // Allocates memory until the process runs out of it
    public static void simulate() {
        // Each pass keeps a 100000-byte array reachable from the static list, so nothing is freed
        // and the loop only ends when allocation throws OutOfMemoryError.
        while (true) {
            bytesArrayList.add(new byte[100000]);
        }
    }
}
