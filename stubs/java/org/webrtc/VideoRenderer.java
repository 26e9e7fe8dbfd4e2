// Stand-in for org.webrtc.VideoRenderer of the WebRTC library (libjingle): hands a track's frames to a
// renderer. Frames here are blank (size only): rendering is a device part.
package org.webrtc;

public class VideoRenderer {
    public interface Callbacks {
        void renderFrame(I420Frame frame);

        boolean canApplyRotation();
    }

    /**
     * The library's frame also carries the Y, U and V planes and their strides.
     */
    public static class I420Frame {
        public final int width;
        public final int height;

        public I420Frame(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    final Callbacks callbacks;

    public VideoRenderer(Callbacks callbacks) {
        this.callbacks = callbacks;
    }
}
