/*
 * Supplies shared fixtures for the video tests. A scenario starts with newUsers, bobCalls,
 * annMeetsBob or annCallsBobFromChat, which fill the ann and bob fields and the home and video
 * screens that the other helpers then read. Activities are started from the intents the app asked
 * for and recorded in a static map, so close can later run their remaining lifecycle. Peer
 * connects to the video hub as the other user and answers the app's signalling itself, and hangUp
 * tears down the single video component after every test.
 */
package net.wellevo.matchup.video;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import microsoft.aspnet.signalr.client.hubs.HubConnection;
import microsoft.aspnet.signalr.client.hubs.HubProxy;
import microsoft.aspnet.signalr.client.hubs.SubscriptionHandler;
import microsoft.aspnet.signalr.client.hubs.SubscriptionHandler1;
import microsoft.aspnet.signalr.client.http.Request;

import net.wellevo.matchup.AppTestBase;
import net.wellevo.matchup.activities.MainActivity;
import net.wellevo.matchup.caching.UserViewModelResolver;
import net.wellevo.matchup.common.video.VideoComponent;
import net.wellevo.matchup.common.video.data.VideoCallDTO;
import net.wellevo.matchup.common.video.webrtc.WebRtcClient.WebRtcMessage;
import net.wellevo.matchup.data.VideoReportDTO;
import net.wellevo.matchup.services.ServiceProvider;
import net.wellevo.matchup.stubserver.StubServer;
import net.wellevo.matchup.viewmodels.MainViewModel;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoCapturer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the video tests share: users made on the stub server, the app signed in as one of them with camera and
 * microphone granted, and the other side of a call: a user's VideoHubV2 client that speaks WebRtcClient's
 * messages over the SignalR client replacement with the org.webrtc stand-in's peer connection.
 */
public abstract class VideoTestBase extends AppTestBase {

    /**
     * Every test user shares this password; api sends it as email:password, and so does Peer's
     * AuthorizationToken header.
     */
    static final String PASSWORD = "secret1";

    /** An identity account with a profile; returns the user id. */
    static String newUser(String email, String nickname) throws Exception {
        return register(email, PASSWORD, nickname);
    }

    /** POSTs as that user to the stub server; returns the response body (throws on an error status). */
    static String api(String email, String path, String json) throws Exception {
        return post(path, email + ":" + PASSWORD, json);
    }

    /**
     * The app signed in as this user (the credentials the Matchup sign-in stores; the app logs in with them on
     * start), with location, camera, microphone and storage granted; returns the started home screen.
     */
    static ActivityController<MainActivity> startSignedIn(String email) {
        // The device location is set before MainActivity is built, so it is already in place when
        // the app starts.
        setDeviceLocation(LATITUDE, LONGITUDE);
        // commit writes synchronously, so the stored credentials exist before MainActivity is
        // built and signs in with them.
        RuntimeEnvironment.getApplication().getSharedPreferences("UserInfo", 0).edit()
                .putString("MatchupUsername", email).putString("MatchupPassword", PASSWORD)
                .putString("LoginProvider", "Matchup").commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // setup() runs create, start, postCreate, resume and visible, so the home screen is fully
        // up.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        // Idle time and serialWorkDone let the start-up and sign-in work finish before the
        // controller is returned.
        idleFor(3000);
        serialWorkDone();
        return home;
    }

    /** The statuses of the video calls with that request id in this user's interactions on the server, in order. */
    static List<String> callStatuses(String email, String requestId) throws Exception {
        List<String> statuses = new ArrayList<String>();
        // Keeps only VideoCall interactions whose Content.RequestId matches, collecting
        // Content.Status in the order the server lists them. path() never returns null, so an
        // entry missing a field simply does not match and nothing throws.
        for (JsonNode m : new ObjectMapper().readTree(api(email, "api/Interactions/GetByLastIdV3", "{}")).path("Results"))
            if ("VideoCall".equals(m.path("Type").asText()) && requestId.equals(m.path("Content").path("RequestId").asText()))
                statuses.add(m.path("Content").path("Status").asText());
        return statuses;
    }

    /** Opens the user's profile on the home screen (its chat page), as a tap on the user does. */
    static void openProfile(final MainActivity home, final String userId) {
        // The active view model is changed on the UI thread because it drives the home screen's
        // views; the 2 s idle lets the chat page build.
        home.runOnUiThread(new Runnable() {
            public void run() {
                MainViewModel.getInstance().setActiveViewModel(UserViewModelResolver.getInstance().getUserViewModel(userId));
            }
        });
        idleFor(2000);
    }

    /** The visible view under root whose content description is that text. */
    static View byDescription(View root, String text) {
        ArrayList<View> found = new ArrayList<View>();
        // The content-description search can also return hidden views, so the loop takes the first
        // one that is shown; if none is shown, the test fails.
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        for (View v : found)
            if (v.isShown())
                return v;
        throw new AssertionError("no view described " + text);
    }

    /** The app is in session with the peer: both ends connected and the video screen shows the partner. */
    static boolean inSession(final net.wellevo.matchup.common.video.MainActivity video, final Peer peer, long ms) {
        // Both ends must agree: the Peer's ICE state is CONNECTED and the video screen reports a
        // session. waitFor polls this until ms runs out.
        return waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return peer.connected() && video.isInSession();
            }
        }, ms);
    }

    /** Ends the video session a test left open (the app's video part is one per process). */
    @After
    public void hangUp() {
        VideoComponent.getInstance().onDestroy();
    }

    /**
     * Static, so it keeps counting across the tests of a class; each newUsers call gets a new
     * number, and no email is ever registered twice.
     */
    private static int scenarios;
    /**
     * bob is set from registration, while ann is set only after Ann's app signs in, from the app's
     * own session.
     */
    String ann, bob, annEmail, bobEmail;
    MainActivity home;
    net.wellevo.matchup.common.video.MainActivity video;

    /** New users Ann and Bob (other ones for each scenario of a test class). */
    void newUsers() throws Exception {
        scenarios++;
        annEmail = "ann" + scenarios + "@x.com";
        bobEmail = "bob" + scenarios + "@x.com";
        newUser(annEmail, "Ann");
        // Only Bob's id is kept; the scenario helpers read Ann's id from the signed-in app
        // instead.
        bob = newUser(bobEmail, "Bob");
    }

    /** Ann's app is up (in front, or left in the background) and Bob calls her with request id R. */
    void bobCalls(boolean appInBackground) throws Exception {
        newUsers();
        ActivityController<MainActivity> controller = startSignedIn(annEmail);
        home = controller.get();
        ann = ServiceProvider.getInstance().getUserId();
        if (appInBackground) {
            // Pausing and then stopping the controller sends the app to the background before the
            // call is placed.
            controller.pause().stop();
            idleFor(1000);
        }
        // Bob places the call through the REST API, with tag and request id both set to R;
        // connectsWithBob and callHas later check for that id.
        api(bobEmail, "api/Video/Call", "{\"To\":\"" + ann + "\",\"Tag\":\"R\",\"Data\":{\"Status\":\"Requested\",\"RequestId\":\"R\"}}");
        idleFor(1000);
    }

    /** Ann (the app's user, past the intro) opens the random video chat; Bob joins it and they connect. */
    Peer annMeetsBob() throws Exception {
        newUsers();
        home = startSignedIn(annEmail).get();
        ann = ServiceProvider.getInstance().getUserId();
        ServiceProvider.getInstance().getSharedPreferencesService().setIntroFinished(true);
        home.findViewById(net.wellevo.matchup.R.id.live_video_image).performClick();
        // Bob connects only after Ann's video screen is up, and with no target he takes the
        // roulette path, so the hub can pair the two.
        video = startNext(home);
        Peer b = new Peer(bobEmail, bob, null, null).start();
        assertTrue(inSession(video, b, 10000));
        return b;
    }

    /** Ann calls Bob with the video button of her chat with him; returns the video screen's intent it starts. */
    Intent annCallsBobFromChat() throws Exception {
        newUsers();
        home = startSignedIn(annEmail).get();
        ann = ServiceProvider.getInstance().getUserId();
        openProfile(home, bob);
        byDescription(home.findViewById(net.wellevo.matchup.common.video.R.id.sendImageViewLayout),
                home.getString(net.wellevo.matchup.common.video.R.string.video_call)).performClick();
        // The chat button starts the video screen asynchronously, so the test polls for the
        // started intent. peek leaves the intent in place for a later startNext.
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(home).peekNextStartedActivity() != null;
            }
        }, 5000));
        return shadowOf(home).peekNextStartedActivity();
    }

    /** A private field of the app's object (what the camera and microphone stand-ins hold). */
    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField finds only fields declared on the object's own class, not inherited
        // ones; a wrong name throws NoSuchFieldException.
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** The video screen the answer opened connects with Bob once he joins the call. */
    void connectsWithBob(Activity answeredFrom) throws Exception {
        // The intent is peeked, not taken, so startNext below still finds it.
        Intent intent = shadowOf(answeredFrom).peekNextStartedActivity();
        assertEquals(bob, intent.getStringExtra("userId"));
        assertEquals("R", intent.getStringExtra("requestId"));
        video = startNext(answeredFrom);
        // This Peer targets Ann with request id R, the direct-call path, so it joins the call Bob
        // placed in bobCalls rather than a random pairing.
        assertTrue(inSession(video, new Peer(bobEmail, bob, ann, "R").start(), 10000));
    }

    /** Delivers Bob's call as the push service would (the interaction the server stored); returns the notification. */
    Notification pushedNotification() throws Exception {
        // Takes the first interaction the server returns for Ann, which is Bob's call in a
        // scenario where it is her only one. That interaction is sent as the Base64 payload of the
        // push.
        String interaction = new ObjectMapper().readTree(api(annEmail, "api/Interactions/GetByLastIdV3", "{}"))
                .path("Results").get(0).toString();
        // The broadcast is limited to the app's package and carries type videocall plus the
        // encoded interaction, as a push delivery would.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .setPackage(home.getPackageName()).putExtra("type", "videocall").putExtra("userId", bob)
                .putExtra("title", "Bob").putExtra("content", "Video call")
                .putExtra("interaction", Base64.encodeToString(interaction.getBytes("UTF-8"), Base64.DEFAULT)));
        idleFor(1000);
        return videoNotification();
    }

    Notification videoNotification() {
        // Gives null when no notification with this id is showing, which the decline test asserts
        // after firing the action.
        return shadowOf((NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2);
    }

    /** Runs the activity a notification action opens. */
    static Activity fire(Notification.Action action) {
        // The PendingIntent is not sent; the intent saved in it is started directly, the same way
        // start handles any intent.
        return start(shadowOf(action.actionIntent).getSavedIntent());
    }

    /** The row of Bob's call in Ann's chat with him. */
    View callRow() {
        // Opens Bob's chat first; the test fails unless the call text shows the incoming-call
        // string. The row is that text's parent view.
        openProfile(home, bob);
        TextView text = (TextView) home.findViewById(net.wellevo.matchup.common.video.R.id.videoText);
        assertEquals(home.getString(net.wellevo.matchup.common.video.R.string.incoming_video_call), text.getText().toString());
        return (View) text.getParent();
    }

    /** The call has the given statuses in that user's interactions on the server, in order, within 5 s. */
    static boolean callHas(final String email, final String requestId, final String... statuses) {
        // Polls the server for up to 5 s because status changes arrive asynchronously. The list
        // must match exactly, so Requested alone never matches Requested, Rejected.
        return waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return callStatuses(email, requestId).equals(Arrays.asList(statuses));
            }
        }, 5000);
    }

    /**
     * Maps each started activity to its controller so close can drive its lifecycle; the shown
     * code never removes entries.
     */
    private static final Map<Activity, ActivityController<?>> started = new HashMap<Activity, ActivityController<?>>();

    /** Starts the activity the given one asked for last (as Android would). */
    static <T extends Activity> T startNext(Activity from) {
        // getNextStartedActivity consumes the intent and gives null if none was asked for, in
        // which case start fails on the null intent.
        return start(shadowOf(from).getNextStartedActivity());
    }

    @SuppressWarnings("unchecked")
    private static <T extends Activity> T start(Intent intent) {
        try {
            // The activity class is loaded from the intent's component name, so only explicit
            // intents work. Passing the intent lets the activity see its extras.
            ActivityController<T> c = Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup();
            started.put(c.get(), c);
            return c.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** An activity that finished goes away, as Android does with it. */
    static void close(Activity activity) {
        // Only an activity that has called finish may be closed; its controller then runs pause,
        // stop and destroy, as Android would.
        assertTrue(activity.isFinishing());
        started.get(activity).pause().stop().destroy();
        idleFor(500);
    }

    /** The other user's side of a video call: a VideoHubV2 connection and one peer connection. */
    static class Peer implements SdpObserver, PeerConnection.Observer {
        final String userId;
        final HubConnection connection;
        final HubProxy hub;
        /**
         * Copy-on-write lists, because hub handlers add to them from the connection's threads
         * while the test thread polls them. received keeps every signalling message, even for a
         * silent peer, so got() can check types.
         */
        final List<WebRtcMessage> received = new CopyOnWriteArrayList<WebRtcMessage>();
        /**
         * Names of the payload-free hub events plus Answer, in the order they arrived.
         */
        final List<String> events = new CopyOnWriteArrayList<String>();
        final List<VideoReportDTO> strikes = new CopyOnWriteArrayList<VideoReportDTO>();
        private final PeerConnectionFactory factory = new PeerConnectionFactory();
        private final MediaStream local = factory.createLocalMediaStream("peer");
        /**
         * Volatile because handlers and WebRTC callbacks write these fields while the test thread
         * reads them. pc is null until open() and again after hangUp.
         */
        volatile PeerConnection pc;
        volatile String partner;
        volatile PeerConnection.IceConnectionState state;
        /** A silent peer is paired but never answers the signalling. */
        volatile boolean silent;

        /** Roulette when target is null, else the direct call with that user and request id. */
        Peer(final String email, String userId, final String target, final String requestId) {
            this.userId = userId;
            // The local tracks are added once here and attached to every peer connection that
            // open() creates.
            local.addTrack(factory.createVideoTrack("peerv0", factory.createVideoSource(
                    VideoCapturer.create(VideoCapturer.getNameOfFrontFacingDevice()), new MediaConstraints())));
            local.addTrack(factory.createAudioTrack("peera0", factory.createAudioSource(new MediaConstraints())));
            // Connects to the stub server on the loopback address. prepareRequest adds the auth
            // headers to every request, plus TargetUserId and RequestId for a direct call.
            connection = new HubConnection("http://127.0.0.1:" + StubServer.get().getPort() + "/") {
                @Override
                public void prepareRequest(Request request) {
                    request.addHeader("AuthorizationScheme", "Basic");
                    request.addHeader("AuthorizationToken", email + ":" + PASSWORD);
                    if (target != null) {
                        request.addHeader("TargetUserId", target);
                        request.addHeader("RequestId", requestId);
                    }
                }
            };
            hub = connection.createHubProxy("VideoHubV2");
            // The hub sends Answer when this peer has been paired; a normal peer then sends init
            // to the call's Id to start the handshake.
            hub.on("Answer", new SubscriptionHandler1<VideoCallDTO>() {
                public void run(VideoCallDTO call) {
                    events.add("Answer");
                    if (!silent)
                        send(call.Id, "init", new WebRtcMessage());
                }
            }, VideoCallDTO.class);
            hub.on("message", new SubscriptionHandler1<WebRtcMessage>() {
                public void run(WebRtcMessage m) {
                    received.add(m);
                    // A silent peer records the message but never acts on it.
                    if (!silent)
                        onMessage(m);
                }
            }, WebRtcMessage.class);
            hub.on("StrikeV2", new SubscriptionHandler1<VideoReportDTO>() {
                public void run(VideoReportDTO r) {
                    strikes.add(r);
                }
            }, VideoReportDTO.class);
            // These events carry no payload and are only recorded, in the order they arrive.
            for (final String event : new String[]{"Thrown", "Timeout"})
                hub.on(event, new SubscriptionHandler() {
                    public void run() {
                        events.add(event);
                    }
                });
        }

        Peer start() throws Exception {
            // Blocks until the hub connection is up, so the peer is registered before the test
            // carries on.
            connection.start().get();
            return this;
        }

        boolean connected() {
            return state == PeerConnection.IceConnectionState.CONNECTED;
        }

        /**
         * True once any received message has that type, for example throw when the app ended the
         * pairing.
         */
        boolean got(String type) {
            for (WebRtcMessage m : received)
                if (type.equals(m.Type))
                    return true;
            return false;
        }

        void send(String to, String type, WebRtcMessage m) {
            m.From = connection.getConnectionId();
            m.To = to;
            m.UserId = userId;
            m.Type = type;
            // Not awaited: the invoke does not block the callback that sends it.
            hub.invoke("SendMessage", m);
        }

        /** WebRtcClient's rules: on "init" the lower connection id makes the offer, the other answers "init". */
        private synchronized void onMessage(WebRtcMessage m) {
            // A repeated init after a connection exists is ignored. The lower connection id opens
            // the connection and offers. With ids a and b, b answers init with init, and a, on
            // receiving it, opens and offers.
            if ("init".equals(m.Type) && pc == null) {
                if (connection.getConnectionId().compareTo(m.From) < 0)
                    open(m.From).createOffer(this, new MediaConstraints());
                else
                    send(m.From, "init", new WebRtcMessage());
            } else if ("offer".equals(m.Type)) {
                (pc == null ? open(m.From) : pc).setRemoteDescription(this, new SessionDescription(SessionDescription.Type.OFFER, m.Sdp));
                // pc is set by now, either from before or by open() just above. The answer itself
                // is sent from onCreateSuccess.
                pc.createAnswer(this, new MediaConstraints());
            } else if ("answer".equals(m.Type) && pc != null) {
                pc.setRemoteDescription(this, new SessionDescription(SessionDescription.Type.ANSWER, m.Sdp));
            } else if ("candidate".equals(m.Type) && pc != null) {
                // Answers and candidates that arrive before a connection exists are dropped.
                pc.addIceCandidate(new IceCandidate(m.SdpMid, m.SdpMLineIndex, m.Candidate));
            } else if ("throw".equals(m.Type)) {
                // A throw from the app closes this side's connection and clears its state, so
                // connected() turns false.
                hangUp();
            }
        }

        private PeerConnection open(String id) {
            // Records whom the offer, answer and candidate messages are sent to.
            partner = id;
            // Created with an empty ICE server list; this Peer is passed as the observer, so its
            // callbacks drive the signalling.
            pc = factory.createPeerConnection(new LinkedList<PeerConnection.IceServer>(), new MediaConstraints(), this);
            pc.addStream(local);
            return pc;
        }

        synchronized void hangUp() {
            // Synchronized with onMessage, so a throw cannot interleave with opening a connection.
            // Clearing state makes connected() false.
            if (pc != null)
                pc.close();
            pc = null;
            state = null;
        }

        public void onCreateSuccess(SessionDescription sdp) {
            WebRtcMessage m = new WebRtcMessage();
            m.Sdp = sdp.description;
            // canonicalForm gives the lower-case type name, offer or answer, which matches the
            // message types onMessage and the app handle.
            send(partner, sdp.type.canonicalForm(), m);
            // pc is read once into a local because hangUp may null it from another thread between
            // the check and the call.
            PeerConnection p = pc;
            if (p != null)
                p.setLocalDescription(this, sdp);
        }

        public void onSetSuccess() {
        }

        public void onCreateFailure(String error) {
        }

        public void onSetFailure(String error) {
        }

        public void onIceCandidate(IceCandidate candidate) {
            WebRtcMessage m = new WebRtcMessage();
            m.SdpMid = candidate.sdpMid;
            m.SdpMLineIndex = candidate.sdpMLineIndex;
            m.Candidate = candidate.sdp;
            // Each local candidate goes to the current partner as a candidate message, which the
            // other side adds to its connection.
            send(partner, "candidate", m);
        }

        /** Connected: the partner's video is up, which the app tells the hub with "Approve". */
        public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
            state = newState;
            if (newState == PeerConnection.IceConnectionState.CONNECTED)
                hub.invoke("Approve");
        }

        public void onAddStream(MediaStream stream) {
        }
    }
}
