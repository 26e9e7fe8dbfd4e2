/*
 * Runs one video call over WebRTC. start builds the local stream, onId stores this client's id,
 * and handleMessage drives each partner's connection from signalling messages. Each Peer observes
 * its own connection, so created descriptions and ICE candidates go back out through send, and
 * state changes reach the VideoComponent listener. Peers sit in a concurrent map keyed by
 * connection id, each holding one endpoint slot. Adding and removing them is synchronized on the
 * client, and destroyed shuts off further messages and peers.
 */
package net.wellevo.matchup.common.video.webrtc;

import android.text.TextUtils;
import android.util.Log;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.microedition.khronos.egl.EGLContext;

import microsoft.aspnet.signalr.client.hubs.SubscriptionHandler1;

import net.wellevo.matchup.activities.ActivityBase;
import net.wellevo.matchup.common.video.VideoComponent;
import net.wellevo.matchup.common.video.services.VideoPubSubService;
import net.wellevo.matchup.services.ServiceProvider;
import net.wellevo.matchup.viewmodels.MainViewModel;

import org.json.JSONException;
import org.webrtc.AudioSource;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;

/**
 * Owns the local camera/microphone stream and the peer connection with the partner, and runs the
 * signalling with the partner through VideoHubV2 (VideoPubSubService): sent with the hub method
 * "SendMessage", which relays it to the addressee as a "message" event, received by
 * messageHandler.onMessage. Peers are known by their hub connection ids; the client's own id is its
 * connection id (messageHandler.onId). The hub pairs the partners and sends one of them "Answer".
 *
 * Messages: "init" asks for a call (the side with the lower id makes the offer, the other side answers
 * "init" with "init"), "offer"/"answer" carry the SDP, "candidate" an ICE candidate, "throw" ends the
 * session from the partner's side.
 */
public class WebRtcClient {
    private static final String TAG = WebRtcClient.class.getSimpleName();
    /** A video call is one to one. */
    private static final int MAX_PEER = 1;

    public interface RtcListener {
        void onCallReady(String callId);

        void onStatusChanged(String newStatus);

        void onLocalStream(MediaStream localStream);

        void onAddRemoteStream(MediaStream remoteStream, int endPoint);

        void onRemoveRemoteStream(int endPoint);
    }

    /** One signalling message (argument of "SendMessage", payload of the "message" event). */
    public static class WebRtcMessage {
        /** Hub connection ids of sender and addressee. */
        public String From;
        public String To;
        /** App user id of the sender. */
        public String UserId;
        /** init, offer, answer, candidate or throw. */
        public String Type;
        /** SDP of an offer or answer. */
        public String Sdp;
        /** ICE candidate. */
        public String SdpMid;
        public int SdpMLineIndex;
        public String Candidate;
    }

    /** Hub subscriptions: signalling messages, and the connection id once the hub connection is up. */
    public class MessageHandler {
        public final SubscriptionHandler1<WebRtcMessage> onMessage = new SubscriptionHandler1<WebRtcMessage>() {
            @Override
            public void run(WebRtcMessage message) {
                handleMessage(message);
            }
        };

        /** Connected to the hub, which pairs the user from now on: ready for calls. */
        public final SubscriptionHandler1<String> onId = new SubscriptionHandler1<String>() {
            @Override
            public void run(String id) {
                // Stored before onCallReady, so that messages sent from the listener already carry
                // this id as From.
                myId = id;
                mListener.onCallReady(id);
            }
        };
    }

    public class Peer implements SdpObserver, PeerConnection.Observer {
        /**
         * The partner's hub connection id: the map key and the addressee of every message this
         * peer sends.
         */
        public final String id;
        private final int endPoint;
        private final PeerConnection pc;

        private Peer(String id, int endPoint) {
            this.id = id;
            this.endPoint = endPoint;
            // Created with no ICE servers and the shared constraints. localMS must already exist,
            // so start has to run before any peer is added.
            pc = factory.createPeerConnection(new LinkedList<PeerConnection.IceServer>(), pcConstraints, this);
            pc.addStream(localMS);
        }

        /** Our offer or answer: the preferred codecs go first, then it is set and sent. */
        @Override
        public void onCreateSuccess(SessionDescription sdp) {
            // Audio is always reordered, video only in video calls. The edited text is what is
            // both sent and set as the local description, so both ends agree on it.
            String description = preferCodec(sdp.description, params.audioCodec, true);
            if (params.videoCallEnabled) {
                description = preferCodec(description, params.videoCodec, false);
            }
            final WebRtcMessage payload = new WebRtcMessage();
            payload.Sdp = description;
            // The type's canonical form, offer or answer, becomes the message Type that
            // handleMessage switches on at the other end.
            send(id, sdp.type.canonicalForm(), payload);
            pc.setLocalDescription(this, new SessionDescription(sdp.type, description));
        }

        @Override
        public void onSetSuccess() {
        }

        @Override
        public void onCreateFailure(String error) {
            // Failures are only logged: nothing is sent and the peer stays in the map.
            Log.e(TAG, "create description: " + error);
        }

        @Override
        public void onIceCandidate(IceCandidate candidate) {
            // Each local candidate is sent as soon as it is gathered; the receiver adds it only if
            // it already has a peer for this sender.
            final WebRtcMessage payload = new WebRtcMessage();
            payload.SdpMid = candidate.sdpMid;
            payload.SdpMLineIndex = candidate.sdpMLineIndex;
            payload.Candidate = candidate.sdp;
            send(id, "candidate", payload);
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
            if (newState == PeerConnection.IceConnectionState.CONNECTED) {
                mListener.onStatusChanged("Connected");
            } else if (newState == PeerConnection.IceConnectionState.DISCONNECTED
                    || newState == PeerConnection.IceConnectionState.FAILED) {
                // Removal frees the endpoint slot, so a later init or offer can start a new call.
                removePeer(id);
                mListener.onStatusChanged("Disconnected");
            }
        }

        @Override
        public void onAddStream(MediaStream mediaStream) {
            // The endpoint tells the listener which slot the stream belongs to, matching the later
            // onRemoveRemoteStream.
            mListener.onAddRemoteStream(mediaStream, endPoint);
        }
    }

    public final MessageHandler messageHandler = new MessageHandler();

    private final VideoComponent mListener;
    private final PeerConnectionParameters params;
    private final PeerConnectionFactory factory;
    private final MediaConstraints pcConstraints = new MediaConstraints();
    /**
     * A concurrent map, so getPeers callers and handleMessage can read it while peers change;
     * changes that also touch endPoints are made under the client's lock.
     */
    private final Map<String, Peer> peers = new ConcurrentHashMap<String, Peer>();
    private final boolean[] endPoints = new boolean[MAX_PEER];
    private volatile String myId;
    /**
     * Set in onDestroy; after that handleMessage ignores everything and addPeer refuses.
     */
    private volatile boolean destroyed;
    private MediaStream localMS;
    private VideoCapturer videoCapturer;
    private VideoSource videoSource;

    public WebRtcClient(VideoComponent listener, ActivityBase activity, PeerConnectionParameters params, EGLContext eglContext) {
        mListener = listener;
        this.params = params;
        // The Android globals are set up before the factory is built, because the factory depends
        // on them.
        PeerConnectionFactory.initializeAndroidGlobals(activity.getApplicationContext(), true,
                params.videoCallEnabled, params.videoCodecHwAcceleration, eglContext);
        factory = new PeerConnectionFactory();
        // These constraints go into every connection and every createOffer and createAnswer.
        pcConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        pcConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", String.valueOf(params.videoCallEnabled)));
        pcConstraints.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", String.valueOf(!params.loopback)));
        pcConstraints.optional.add(new MediaConstraints.KeyValuePair("googCpuOveruseDetection", String.valueOf(params.cpuOveruseDetection)));
    }

    /**
     * Opens the front camera and the microphone into the local stream named name and hands it to the
     * listener. Throws when there is no front camera.
     */
    public void start(String name) {
        // A null name falls back to "local". The label also prefixes the track ids, so "local"
        // gives "localv0" and "locala0".
        localMS = factory.createLocalMediaStream(name != null ? name : "local");
        if (params.videoCallEnabled) {
            final MediaConstraints videoConstraints = new MediaConstraints();
            videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair("maxWidth", Integer.toString(params.videoWidth)));
            videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair("maxHeight", Integer.toString(params.videoHeight)));
            videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair("maxFrameRate", Integer.toString(params.videoFps)));
            videoCapturer = VideoCapturer.create(VideoCapturer.getNameOfFrontFacingDevice());
            // Thrown after localMS was created, so the stream is left without tracks and
            // onLocalStream is never called.
            if (videoCapturer == null) {
                throw new IllegalStateException("No front camera");
            }
            videoSource = factory.createVideoSource(videoCapturer, videoConstraints);
            localMS.addTrack(factory.createVideoTrack(localMS.label() + "v0", videoSource));
        }
        final AudioSource audioSource = factory.createAudioSource(new MediaConstraints());
        localMS.addTrack(factory.createAudioTrack(localMS.label() + "a0", audioSource));
        mListener.onLocalStream(localMS);
    }

    /**
     * Sends a message of the given type to the peer with that connection id, from this client and its
     * user. Throws JSONException when there is no addressee.
     */
    public void sendMessage(String to, String type, WebRtcMessage payload) throws JSONException {
        if (to == null) {
            throw new JSONException("No addressee for " + type);
        }
        // myId is null until onId has run, and handleMessage drops messages that have no From.
        payload.From = myId;
        payload.To = to;
        payload.UserId = ServiceProvider.getInstance().getUserId();
        payload.Type = type;
        VideoPubSubService.getInstance().getHub().invoke("SendMessage", payload);
    }

    public Map<String, Peer> getPeers() {
        return peers;
    }

    /** Closes the connection with that peer and tells the listener its stream is gone. */
    public void removePeer(String id) {
        final Peer peer;
        // Removing the peer and freeing its slot is one step against addPeer's slot search, and
        // only one of two racing callers gets the peer. Closing and the callback run outside the
        // lock.
        synchronized (this) {
            peer = peers.remove(id);
            if (peer == null) {
                return;
            }
            endPoints[peer.endPoint] = false;
        }
        peer.pc.close();
        mListener.onRemoveRemoteStream(peer.endPoint);
    }

    public void switchCamera() {
        if (videoCapturer != null) {
            videoCapturer.switchCamera(null);
        }
    }

    /** The camera stops while the screen is away. */
    public void onPause() {
        if (videoSource != null) {
            videoSource.stop();
        }
    }

    public void onResume() {
        if (videoSource != null) {
            videoSource.restart();
        }
    }

    /** Closes every connection without telling the listener, then releases camera, microphone and engine. */
    public void onDestroy() {
        synchronized (this) {
            destroyed = true;
            // Connections are disposed here, where removePeer closes them.
            for (Peer peer : peers.values()) {
                peer.pc.dispose();
            }
            peers.clear();
            // destroyed is set inside the same lock, so a concurrent addPeer either finishes
            // before the clear or sees destroyed and returns null.
            Arrays.fill(endPoints, false);
        }
        if (videoSource != null) {
            videoSource.dispose();
        }
        if (localMS != null) {
            localMS.dispose();
        }
        // The factory goes last, after every connection and source made from it.
        factory.dispose();
    }

    private void handleMessage(WebRtcMessage message) {
        // Drops messages after onDestroy, malformed ones, and ones addressed to another
        // connection; a message is still taken when To or myId is unknown.
        if (destroyed || message == null || message.From == null || message.Type == null
                || (message.To != null && myId != null && !message.To.equals(myId))) {
            return;
        }
        final String from = message.From;
        Peer peer = peers.get(from);
        // An init from a known peer is ignored, so a repeated init does not start a second offer.
        if ("init".equals(message.Type)) {
            if (peer == null) {
                // Only the side whose id sorts lower offers. With myId "a" and from "b", compareTo
                // is negative, so this side adds the peer and offers. With myId "b" it answers
                // init and waits for "a" to offer. Without an id yet, this side offers.
                if (myId == null || myId.compareTo(from) < 0) {
                    peer = addPeer(from, message.UserId);
                    if (peer != null) {
                        peer.pc.createOffer(peer, pcConstraints);
                    }
                } else {
                    send(from, "init", new WebRtcMessage());
                }
            }
        } else if ("offer".equals(message.Type)) {
            // The answering side first learns of the partner here, so the peer is made now; when
            // busy, addPeer gives null and the offer is dropped.
            if (peer == null) {
                peer = addPeer(from, message.UserId);
            }
            if (peer != null) {
                peer.pc.setRemoteDescription(peer, new SessionDescription(SessionDescription.Type.OFFER, message.Sdp));
                peer.pc.createAnswer(peer, pcConstraints);
            }
        } else if ("answer".equals(message.Type)) {
            if (peer != null) {
                peer.pc.setRemoteDescription(peer, new SessionDescription(SessionDescription.Type.ANSWER, message.Sdp));
            }
        } else if ("candidate".equals(message.Type)) {
            if (peer != null) {
                peer.pc.addIceCandidate(new IceCandidate(message.SdpMid, message.SdpMLineIndex, message.Candidate));
            }
        } else if ("throw".equals(message.Type)) {
            // The listener hears thrown only when the sender was a current partner.
            if (peer != null) {
                removePeer(from);
                mListener.thrown();
            }
        }
    }

    /**
     * A connection with a new partner, or null while a call is on. In chat roulette the partner's user
     * becomes the video screen's user (name, picture, report and block).
     */
    private Peer addPeer(String id, String userId) {
        final Peer peer;
        synchronized (this) {
            int endPoint = 0;
            // Finds the first free slot; with MAX_PEER at 1 that is slot 0 or none.
            while (endPoint < MAX_PEER && endPoints[endPoint]) {
                endPoint++;
            }
            // Checked under the lock, so a peer is never added after onDestroy has cleared the
            // map.
            if (destroyed || endPoint == MAX_PEER) {
                Log.w(TAG, "busy, no call with " + id);
                return null;
            }
            endPoints[endPoint] = true;
            peer = new Peer(id, endPoint);
            peers.put(id, peer);
        }
        // Done outside the lock. userId comes from the partner's message and may be null, in which
        // case the video screen's user is left alone.
        if (userId != null && MainViewModel.getInstance().getVideoViewModel().isChatRoulette()) {
            MainViewModel.getInstance().getVideoViewModel().setUserId(userId);
        }
        return peer;
    }

    private void send(String to, String type, WebRtcMessage payload) {
        try {
            sendMessage(to, type, payload);
        } catch (JSONException e) {
            Log.e(TAG, "send " + type, e);
        }
    }

    /** Puts the codec's payload type first on the audio or video line of the SDP, so both sides use it. */
    private static String preferCodec(String sdp, String codec, boolean audio) {
        // For codec "ISAC" the search string is " isac/". With "m=audio 9 RTP/SAVPF 111 103" and
        // "a=rtpmap:103 ISAC/16000", the payload type is "103" and the line becomes "m=audio 9
        // RTP/SAVPF 103 111".
        final String[] lines = sdp.split("\r\n");
        final String rtpmap = " " + codec.toLowerCase(Locale.US) + "/";
        int mLine = -1;
        String payloadType = null;
        // Stops at the first matching rtpmap, or at the next m= line after the wanted section, so
        // only that section's rtpmap lines are read.
        for (int i = 0; i < lines.length && payloadType == null; i++) {
            if (lines[i].startsWith("m=")) {
                if (mLine >= 0) {
                    break;
                }
                if (lines[i].startsWith(audio ? "m=audio " : "m=video ")) {
                    mLine = i;
                }
            } else if (mLine >= 0 && lines[i].startsWith("a=rtpmap:") && lines[i].toLowerCase(Locale.US).contains(rtpmap)) {
                // The payload type is the text between "a=rtpmap:" and the first space.
                payloadType = lines[i].substring("a=rtpmap:".length(), lines[i].indexOf(' '));
            }
        }
        if (payloadType == null) {
            // When the section or the codec is missing, the SDP is returned unchanged.
            return sdp;
        }
        // m=<media> <port> <proto> <payload types...>
        final String[] parts = lines[mLine].split(" ");
        final StringBuilder line = new StringBuilder(parts[0]).append(' ').append(parts[1]).append(' ')
                .append(parts[2]).append(' ').append(payloadType);
        for (int i = 3; i < parts.length; i++) {
            // The chosen type is skipped here, so it appears once and first.
            if (!parts[i].equals(payloadType)) {
                line.append(' ').append(parts[i]);
            }
        }
        lines[mLine] = line.toString();
        // split drops the trailing empty string, so the final CRLF is added back; all other lines
        // keep their order.
        return TextUtils.join("\r\n", lines) + "\r\n";
    }
}
