// Stand-in for org.webrtc.PeerConnection of the WebRTC library (libjingle), whose native media engine
// can't load on a JVM. It runs the signalling side for real: it writes SDP offers/answers for its local
// streams, gathers one host ICE candidate per media section from a UDP port it holds open on this
// machine's loopback, reads the partner's streams from the remote SDP, and counts as connected once both
// descriptions and a remote candidate are in; then the partner's video tracks go live (blank frames).
// No media flows. Results arrive on the factory's signalling thread, as in the library.
package org.webrtc;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class PeerConnection {
    /**
     * The library's enum also has COMPLETED; this stub never goes past CONNECTED.
     */
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, FAILED, DISCONNECTED, CLOSED }

    /** A STUN/TURN server; none is used on this machine (host candidates only). */
    public static class IceServer {
    }

    public interface Observer {
        void onIceCandidate(IceCandidate candidate);

        void onIceConnectionChange(IceConnectionState newState);

        void onAddStream(MediaStream stream);
    }

    private final PeerConnectionFactory factory;
    private final Observer observer;
    private final List<MediaStream> localStreams = new ArrayList<MediaStream>();
    private final long sessionId = Math.abs(new Random().nextLong());
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private MediaStream remoteStream;
    private int remoteCandidates;
    private DatagramSocket socket;
    private volatile IceConnectionState state = IceConnectionState.NEW;

    PeerConnection(PeerConnectionFactory factory, Observer observer) {
        this.factory = factory;
        this.observer = observer;
    }

    /**
     * Queued on the signalling thread and always true here, while the library adds the stream at
     * once and returns the native result.
     */
    public boolean addStream(final MediaStream stream) {
        factory.post(new Runnable() {
            @Override
            public void run() {
                localStreams.add(stream);
            }
        });
        return true;
    }

    /**
     * Constraints are ignored here; in the library, options such as OfferToReceiveVideo shape the
     * offer's media sections.
     */
    public void createOffer(final SdpObserver sdpObserver, MediaConstraints constraints) {
        factory.post(new Runnable() {
            @Override
            public void run() {
                sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, describe()));
            }
        });
    }

    public void createAnswer(final SdpObserver sdpObserver, MediaConstraints constraints) {
        factory.post(new Runnable() {
            @Override
            public void run() {
                if (remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER) {
                    sdpObserver.onCreateFailure("No remote offer to answer");
                } else {
                    sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, describe()));
                }
            }
        });
    }

    public void setLocalDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        factory.post(new Runnable() {
            @Override
            public void run() {
                localDescription = sdp;
                sdpObserver.onSetSuccess();
                gatherCandidates();
                checkConnection();
            }
        });
    }

    public void setRemoteDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        factory.post(new Runnable() {
            @Override
            public void run() {
                remoteDescription = sdp;
                sdpObserver.onSetSuccess();
                if (remoteStream == null) {
                    remoteStream = readStream(sdp.description);
                    if (remoteStream != null) {
                        observer.onAddStream(remoteStream);
                    }
                }
                checkConnection();
            }
        });
    }

    public boolean addIceCandidate(final IceCandidate candidate) {
        factory.post(new Runnable() {
            @Override
            public void run() {
                if (candidate.sdp != null && candidate.sdp.startsWith("candidate:")) {
                    remoteCandidates++;
                    checkConnection();
                }
            }
        });
        return true;
    }

    public void close() {
        factory.post(new Runnable() {
            @Override
            public void run() {
                state = IceConnectionState.CLOSED;
                if (socket != null) {
                    socket.close();
                }
                if (remoteStream != null) {
                    remoteStream.dispose();
                }
            }
        });
    }

    /**
     * Only close() runs here; the library's dispose also disposes the local streams and frees the
     * native connection.
     */
    public void dispose() {
        close();
    }

    /**
     * Unlike the library's SDP, this has no ICE credentials or DTLS fingerprint, only rtpmap and
     * msid lines per track.
     */
    private String describe() {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- ").append(sessionId)
                .append(" 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        for (MediaStream stream : localStreams) {
            for (AudioTrack track : stream.audioTracks) {
                sdp.append("m=audio 9 UDP/TLS/RTP/SAVPF 103 111\r\nc=IN IP4 0.0.0.0\r\na=mid:audio\r\n")
                        .append("a=rtpmap:103 ISAC/16000\r\na=rtpmap:111 opus/48000/2\r\n")
                        .append("a=msid:").append(stream.label()).append(' ').append(track.id()).append("\r\n");
            }
            for (VideoTrack track : stream.videoTracks) {
                sdp.append("m=video 9 UDP/TLS/RTP/SAVPF 100 101\r\nc=IN IP4 0.0.0.0\r\na=mid:video\r\n")
                        .append("a=rtpmap:100 VP8/90000\r\na=rtpmap:101 VP9/90000\r\n")
                        .append("a=msid:").append(stream.label()).append(' ').append(track.id()).append("\r\n");
            }
        }
        return sdp.toString();
    }

    /** The partner's stream, from the msid lines of each media section. */
    private static MediaStream readStream(String description) {
        MediaStream stream = null;
        String kind = null;
        for (String line : description.split("\r\n")) {
            if (line.startsWith("m=")) {
                kind = line.substring(2, line.indexOf(' '));
            } else if (line.startsWith("a=msid:") && line.indexOf(' ') > 0) {
                String[] msid = line.substring("a=msid:".length()).split(" ");
                if (stream == null) {
                    stream = new MediaStream(msid[0]);
                }
                if ("audio".equals(kind)) {
                    stream.addTrack(new AudioTrack(msid[1]));
                } else if ("video".equals(kind)) {
                    stream.addTrack(new VideoTrack(msid[1]));
                }
            }
        }
        return stream;
    }

    /**
     * One loopback host candidate per media section; the library gathers from each network
     * interface and from the configured STUN/TURN servers.
     */
    private void gatherCandidates() {
        if (socket != null || state == IceConnectionState.CLOSED) {
            return;
        }
        try {
            socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        } catch (SocketException e) {
            setState(IceConnectionState.FAILED);
            return;
        }
        int index = 0;
        for (String line : localDescription.description.split("\r\n")) {
            if (line.startsWith("a=mid:")) {
                observer.onIceCandidate(new IceCandidate(line.substring("a=mid:".length()), index++,
                        "candidate:1 1 udp 2122260223 " + socket.getLocalAddress().getHostAddress() + " "
                                + socket.getLocalPort() + " typ host generation 0"));
            }
        }
    }

    private void checkConnection() {
        if (localDescription == null || remoteDescription == null
                || (state != IceConnectionState.NEW && state != IceConnectionState.CHECKING)) {
            return;
        }
        // One remote candidate is enough to count as connected here; the library first runs
        // connectivity checks on the candidate pairs.
        if (remoteCandidates == 0) {
            setState(IceConnectionState.CHECKING);
        } else {
            setState(IceConnectionState.CONNECTED);
            if (remoteStream != null) {
                for (VideoTrack track : remoteStream.videoTracks) {
                    track.live(640, 480);
                }
            }
        }
    }

    private void setState(IceConnectionState newState) {
        if (state != newState && state != IceConnectionState.CLOSED) {
            state = newState;
            observer.onIceConnectionChange(newState);
        }
    }
}
