// Stand-in for org.webrtc.VideoTrack of the WebRTC library (libjingle): a camera track or a partner's
// video. No pixels flow on this machine: while the track is live, each renderer gets one blank frame of
// the track's size, which is what tells the app that video has arrived.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack extends MediaStreamTrack {
    private final List<VideoRenderer> renderers = new CopyOnWriteArrayList<VideoRenderer>();
    private volatile int width;
    private volatile int height;

    VideoTrack(String id) {
        super(id);
    }

    public void addRenderer(VideoRenderer renderer) {
        renderers.add(renderer);
        if (width > 0) {
            renderer.callbacks.renderFrame(new VideoRenderer.I420Frame(width, height));
        }
    }

    /** The track goes live with frames of this size (0 stops it). */
    void live(int width, int height) {
        this.width = width;
        this.height = height;
        if (width > 0) {
            for (VideoRenderer renderer : renderers) {
                renderer.callbacks.renderFrame(new VideoRenderer.I420Frame(width, height));
            }
        }
    }

    @Override
    public void dispose() {
        live(0, 0);
        renderers.clear();
    }
}
