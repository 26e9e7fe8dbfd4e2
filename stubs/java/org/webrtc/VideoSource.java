// Stand-in for org.webrtc.VideoSource of the WebRTC library (libjingle): a camera capturing at the size
// the constraints ask (device part; its tracks carry blank frames of that size).
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoSource {
    final int width;
    final int height;
    final List<VideoTrack> tracks = new CopyOnWriteArrayList<VideoTrack>();
    private volatile boolean running = true;

    /**
     * The capturer is ignored; in the library the source takes its frames from it.
     */
    VideoSource(VideoCapturer capturer, int width, int height) {
        this.width = width;
        this.height = height;
    }

    void addTrack(VideoTrack track) {
        tracks.add(track);
        track.live(running ? width : 0, height);
    }

    public void stop() {
        running = false;
        for (VideoTrack track : tracks) {
            track.live(0, 0);
        }
    }

    public void restart() {
        running = true;
        for (VideoTrack track : tracks) {
            track.live(width, height);
        }
    }

    public void dispose() {
        stop();
        tracks.clear();
    }
}
