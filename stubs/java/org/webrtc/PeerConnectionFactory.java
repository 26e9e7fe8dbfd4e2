// Stand-in for org.webrtc.PeerConnectionFactory of the WebRTC library (libjingle), whose native engine,
// camera and microphone can't load on a JVM. It makes the stand-in peer connections, streams, tracks and
// sources, and runs their work on one signalling thread.
package org.webrtc;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;

public class PeerConnectionFactory {
    private final ExecutorService signalingThread = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "webrtc-signaling");
            thread.setDaemon(true);
            return thread;
        }
    });

    /** Nothing native to set up on this machine. */
    public static boolean initializeAndroidGlobals(Object context, boolean initializeAudio, boolean initializeVideo,
                                                   boolean videoCodecHwAcceleration, Object renderEGLContext) {
        // Ignores its other arguments; true for any non-null context.
        return context != null;
    }

    public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers, MediaConstraints constraints,
                                               PeerConnection.Observer observer) {
        // ICE servers and constraints are ignored here; the library uses them for STUN/TURN
        // candidates and connection options.
        return new PeerConnection(this, observer);
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream(label);
    }

    /** Captures at the constraints' maxWidth x maxHeight (640 x 480 when not given). */
    public VideoSource createVideoSource(VideoCapturer capturer, MediaConstraints constraints) {
        int width = 640;
        int height = 480;
        // Only mandatory maxWidth and maxHeight are read here; the library also honours minimums,
        // frame rate and optional entries.
        for (MediaConstraints.KeyValuePair pair : constraints.mandatory) {
            if ("maxWidth".equals(pair.getKey())) {
                width = Integer.parseInt(pair.getValue());
            } else if ("maxHeight".equals(pair.getKey())) {
                height = Integer.parseInt(pair.getValue());
            }
        }
        return new VideoSource(capturer, width, height);
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        VideoTrack track = new VideoTrack(id);
        source.addTrack(track);
        return track;
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource();
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(id);
    }

    public void dispose() {
        signalingThread.shutdown();
    }

    void post(Runnable task) {
        try {
            signalingThread.execute(task);
        } catch (RejectedExecutionException e) {
            // disposed: late work is dropped
        }
    }
}
