// Stand-in for org.webrtc.VideoCapturer(Android) of the WebRTC library (libjingle): the device camera,
// which can't load on a JVM. This machine offers a back and a front camera that capture nothing.
package org.webrtc;

import java.util.Arrays;
import java.util.List;

public class VideoCapturer {
    private static final List<String> DEVICES = Arrays.asList(
            "Camera 0, Facing back, Orientation 90", "Camera 1, Facing front, Orientation 270");
    private volatile int device;

    private VideoCapturer(int device) {
        this.device = device;
    }

    public static String getNameOfFrontFacingDevice() {
        return DEVICES.get(1);
    }

    /** Null when no camera has this name. */
    public static VideoCapturer create(String deviceName) {
        int device = DEVICES.indexOf(deviceName);
        return device < 0 ? null : new VideoCapturer(device);
    }

    /** Moves to the other camera; the callback, if any, runs when done. */
    public boolean switchCamera(Runnable switchDone) {
        // Switches at once on the caller's thread; the library switches and runs the callback on
        // its camera thread.
        device = 1 - device;
        if (switchDone != null) {
            switchDone.run();
        }
        return true;
    }

    public String getDeviceName() {
        return DEVICES.get(device);
    }
}
