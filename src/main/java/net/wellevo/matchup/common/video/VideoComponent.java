/*
 * Owns the single WebRTC client for video chat and relays the client's events to the attached
 * VideoComponentView. init creates the client once, using the screen size, then starts the camera
 * and the pub/sub service. onPause, onResume and onDestroy forward lifecycle calls, and onDestroy
 * drops the client so a later init builds a new one. Stream callbacks store the local and remote
 * streams so the mute preferences can be applied to their audio tracks, and the peer messages
 * "init" and "throw" answer and end a call. setView must have been called before stream or status
 * callbacks arrive, because they call into the view directly.
 */
package net.wellevo.matchup.common.video;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import net.wellevo.matchup.R;
import net.wellevo.matchup.activities.ActivityBase;
import net.wellevo.matchup.common.video.MainActivity;
import net.wellevo.matchup.common.video.services.VideoPubSubService;
import net.wellevo.matchup.common.video.webrtc.PeerConnectionParameters;
import net.wellevo.matchup.common.video.webrtc.WebRtcClient;
import net.wellevo.matchup.services.ServiceProvider;
import net.wellevo.matchup.viewmodels.ContextProvider;
import net.wellevo.matchup.viewmodels.MainViewModel;

import org.json.JSONException;
import org.webrtc.AudioTrack;
import org.webrtc.MediaStream;
import org.webrtc.VideoRendererGui;

/**
 * Facade for all video-chat related operations and data, responsible for setting up the peer connection and related UI.
 */
public class VideoComponent implements WebRtcClient.RtcListener {
    private static final String VIDEO_CODEC_VP9 = "VP9";
    private static final String AUDIO_CODEC_OPUS = "opus";

    /**
     * Null until init and again after onDestroy. disconnect, answer, switchVideo and isCallActive
     * use it directly, so they need init to have run first.
     */
    private WebRtcClient client;
    private VideoComponentView view;
    /**
     * Kept so mute preferences can be reapplied to their audio tracks. The remote stream is
     * cleared when the peer's stream is removed.
     */
    private MediaStream mLocalStream;
    private MediaStream mRemoteStream;

    /**
     * Holder idiom: the instance is created when getInstance first touches this class, and JVM
     * class initialization makes that creation happen once.
     */
    private static class InstanceHolder {
        public static VideoComponent instance = new VideoComponent();
    }

    public static VideoComponent getInstance() {
        return InstanceHolder.instance;
    }

    public void onDestroy() {
        if (client != null) {
            try {
                client.onDestroy();
                // Waits at most two seconds for logout. A timeout or failure throws, which skips
                // Finalize, and the exception is only printed.
                VideoPubSubService.getInstance().Logout().get(2000, TimeUnit.MILLISECONDS);
                VideoPubSubService.getInstance().Finalize();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Cleared even on failure so init can later create a fresh client.
                client = null;
            }
        }
    }

    public VideoComponentView getView() {
        return view;
    }

    public void setView(VideoComponentView view) {
        this.view = view;
    }

    public WebRtcClient getClient() {
        return client;
    }

    public void disconnect() {
        try {
            // Iterates a copy of the peer ids rather than the live key set while removePeer runs.
            // An error leaves the loop early, but the view is still told to drop the remote
            // stream.
            final ArrayList<String> callerIds = new ArrayList<>(client.getPeers().keySet());
            for (final String callerId : callerIds) {
                client.removePeer(callerId);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        getView().onRemoveRemoteStream();
    }

    public void throwPeer() {
        if (client != null) {
            ArrayList<WebRtcClient.Peer> peers = new ArrayList<>(client.getPeers().values());
            for (WebRtcClient.Peer peer : peers) {
                try {
                    final WebRtcClient.WebRtcMessage payload = new WebRtcClient.WebRtcMessage();
                    // Each peer gets an empty "throw" message before the local side disconnects. A
                    // JSON failure for one peer does not stop the others.
                    client.sendMessage(peer.id, "throw", payload);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            disconnect();
        }
    }

    public void thrown() {
        // Posted to the view so the activity work runs on the UI thread. In roulette mode the
        // pager swipes instead of the activity finishing.
        getView().post(new Runnable() {
            @Override
            public void run() {
                ActivityBase activity = ContextProvider.getActivityContext();
                if (activity instanceof MainActivity) {
                    if (!MainViewModel.getInstance().getVideoViewModel().isChatRoulette()) {
                        activity.finish();
                    } else {
                        ((MainActivity) activity).swipe();
                    }
                }
            }
        });
    }

    public void switchVideo() {
        // Camera switching runs on a background thread so the UI thread is not blocked; errors are
        // printed and ignored.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    client.switchCamera();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return null;
            }
        }.execute();
    }

    public void updateMicrophoneMute() {
        if (mLocalStream != null) {
            for (AudioTrack at : mLocalStream.audioTracks) {
                // A track is enabled when the preference says not muted, so a muted value of true
                // disables the microphone track. Nothing happens until a local stream has arrived.
                at.setEnabled(!ServiceProvider.getInstance().getSharedPreferencesService().getVideoMicrophoneMuted());
            }
        }
    }

    public void updateAudioMute() {
        if (mRemoteStream != null) {
            for (AudioTrack at : mRemoteStream.audioTracks) {
                // Same rule for the remote stream's tracks, using the audio-muted preference.
                at.setEnabled(!ServiceProvider.getInstance().getSharedPreferencesService().getVideoAudioMuted());
            }
        }
    }

    public boolean isCallActive() {
        return client.getPeers().size() > 0;
    }

    public void init() {
        if (client == null) {
            final Point size = new Point();
            // The window size becomes the requested video width and height in the connection
            // parameters.
            ContextProvider.getActivityContext().getWindowManager().getDefaultDisplay().getSize(size);
            final PeerConnectionParameters params = new PeerConnectionParameters(
                    true, false, size.x, size.y, 30, 1, VIDEO_CODEC_VP9, true, 1, AUDIO_CODEC_OPUS, true);

            client = new WebRtcClient(this, ContextProvider.getActivityContext(), params, VideoRendererGui.getEGLContext());
            startCamera();
        }
    }

    private void startCamera() {
        try {
            startCam();
            // The pub/sub service is initialized only after the client starts. If either step
            // throws, a dialog is shown on the UI thread, and both OK and cancel finish the
            // activity.
            VideoPubSubService.getInstance().Init();
        } catch (Exception e) {
            e.printStackTrace();
            ContextProvider.getActivityContext().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final Activity activity = ContextProvider.getActivityContext();
                    final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
                            activity,
                            R.style.AppCompatDialog);
                    dialogBuilder.setTitle(activity.getString(R.string.camera_error)).
                            setMessage(activity.getString(R.string.cannot_connect_to_camera)).
                            setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface paramDialogInterface,
                                                    int paramInt) {
                                    activity.finish();
                                }
                            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface arg0) {
                            activity.finish();
                        }
                    }).setIcon(android.R.drawable.ic_dialog_alert).show();
                }
            });
        }
    }

    public void onPause() {
        if (client != null) {
            try {
                client.onPause();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public void onResume() {
        if (client != null) {
            try {
                client.onResume();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Sets up call audio for hands-free use: volume keys adjust the voice-call stream, the audio
     * mode switches to communication, and both the voice stream and the microphone are unmuted at
     * the system level.
     */
    @Override
    public void onCallReady(String id) {
        // set the output to the speakers
        final AudioManager audioManager = ((AudioManager) ContextProvider.getApplicationContext().getSystemService(Context.AUDIO_SERVICE));
        audioManager.setSpeakerphoneOn(true);
        ContextProvider.getActivityContext().setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setStreamMute(AudioManager.STREAM_VOICE_CALL, false);
        audioManager.setMicrophoneMute(false);
    }

    /**
     * Replies to a caller with an empty "init" message; JSON errors are printed and swallowed.
     */
    public void answer(String callerId) {
        try {
            final WebRtcClient.WebRtcMessage payload = new WebRtcClient.WebRtcMessage();
            client.sendMessage(callerId, "init", payload);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    public void startCam() throws JSONException {
        // The device's ANDROID_ID serves as the room id, so each device starts under its own fixed
        // id.
        final String room_ID = Settings.Secure.getString(ContextProvider.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        client.start(room_ID);
    }

    @Override
    public void onStatusChanged(final String newStatus) {
        ContextProvider.getActivityContext().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ContextProvider.getActivityContext(), newStatus, Toast.LENGTH_SHORT).show();
                // The status text is toasted as is. A "Disconnected" status, in any letter case,
                // also resets the view to local-only.
                if ("Disconnected".equalsIgnoreCase(newStatus)) {
                    getView().onRemoveRemoteStream();
                }

            }
        });
    }

    @Override
    public void onLocalStream(MediaStream mediaStream) {
        mLocalStream = mediaStream;
        getView().onLocalStream(mediaStream);
        // Applied as soon as the stream exists so the saved microphone preference takes effect.
        updateMicrophoneMute();
    }

    @Override
    public void onAddRemoteStream(MediaStream mediaStream, int endPoint) {
        mRemoteStream = mediaStream;
        getView().onAddRemoteStream(mediaStream, endPoint);
        updateAudioMute();
    }

    @Override
    public void onRemoveRemoteStream(int endPoint) {
        // Cleared so later updateAudioMute calls do nothing until a new remote stream arrives.
        mRemoteStream = null;
        getView().onRemoveRemoteStream();
    }
}
