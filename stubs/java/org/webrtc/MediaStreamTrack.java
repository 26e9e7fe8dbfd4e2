// Stand-in for org.webrtc.MediaStreamTrack of the WebRTC library (libjingle): a camera or microphone
// track. Camera and microphone are device parts that can't load on a JVM; no media flows here.
package org.webrtc;

public class MediaStreamTrack {
    private final String id;
    private volatile boolean enabled = true;

    MediaStreamTrack(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public boolean enabled() {
        return enabled;
    }

    /**
     * Always true here; the library returns the native track's result.
     */
    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }

    public void dispose() {
    }
}
