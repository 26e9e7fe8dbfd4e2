/*
 * Holds one SignalR connection to the VideoHubV2 hub and turns server events into app actions. It
 * relays WebRTC messages, answers incoming calls, records strikes, and handles being thrown out or
 * timing out. Init must run before any other member, because it creates the connection and proxy
 * that every invoke and getter dereferences. Each request gets auth headers when it is prepared.
 * After any close, the connection is restarted five seconds later until Finalize clears that
 * handler. The outgoing calls return the hub invoke future without waiting on it.
 */
package net.wellevo.matchup.common.video.services;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.rholder.retry.Attempt;
import com.github.rholder.retry.RetryException;
import com.github.rholder.retry.Retryer;
import com.github.rholder.retry.RetryerBuilder;
import com.github.rholder.retry.StopStrategy;
import com.github.rholder.retry.WaitStrategies;
import com.google.common.base.Preconditions;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import microsoft.aspnet.signalr.client.Action;
import microsoft.aspnet.signalr.client.Platform;
import microsoft.aspnet.signalr.client.SignalRFuture;
import microsoft.aspnet.signalr.client.http.Request;
import microsoft.aspnet.signalr.client.http.android.AndroidPlatformComponent;
import microsoft.aspnet.signalr.client.hubs.HubConnection;
import microsoft.aspnet.signalr.client.hubs.HubProxy;
import microsoft.aspnet.signalr.client.hubs.SubscriptionHandler;
import microsoft.aspnet.signalr.client.hubs.SubscriptionHandler1;

import net.wellevo.matchup.activities.ActivityBase;
import net.wellevo.matchup.common.Func;
import net.wellevo.matchup.common.video.MainActivity;
import net.wellevo.matchup.common.video.R;
import net.wellevo.matchup.common.video.VideoComponent;
import net.wellevo.matchup.common.video.data.VideoCallDTO;
import net.wellevo.matchup.common.video.webrtc.WebRtcClient;
import net.wellevo.matchup.config.Config;
import net.wellevo.matchup.data.UserTokenInfo;
import net.wellevo.matchup.data.VideoReportDTO;
import net.wellevo.matchup.data.VideoUserSettingsDTO;
import net.wellevo.matchup.helpers.ImageHelper;
import net.wellevo.matchup.models.UserSettingsDTO;
import net.wellevo.matchup.services.ServiceProvider;
import net.wellevo.matchup.viewmodels.ContextProvider;
import net.wellevo.matchup.viewmodels.MainViewModel;

public class VideoPubSubService {

    /**
     * Sends the report to the hub's ReportV2 method, and throws NullPointerException if Init has
     * not yet set _hub.
     */
    public SignalRFuture<Void> Report(VideoReportDTO reportDTO) {
        return _hub.invoke("ReportV2", reportDTO);
    }

    /**
     * Assigned only in Init, so both fields stay null before it runs.
     */
    private HubConnection _connection;
    private HubProxy _hub;

    /**
     * Private so that the holder's instance is the only one.
     */
    private VideoPubSubService() { }

    /**
     * The holder class is initialized on the first call, so the JVM creates the instance lazily
     * and exactly once.
     */
    public static VideoPubSubService getInstance() {
        return InstanceHolder.instance;
    }

    public void Init() {
        Platform.loadPlatformComponent(new AndroidPlatformComponent());

        String hostAddress = Config.getHostAddress();

        // The user and request ids are captured once here, so later view model changes reach the
        // headers only after Init runs again.
        final String userId = MainViewModel.getInstance().getVideoViewModel().getUserId();
        final String requestId = MainViewModel.getInstance().getVideoViewModel().getRequestId();

        _connection = new HubConnection(hostAddress) {
            @Override
            public void prepareRequest(Request request) {
                // The token is read from shared preferences each time a request is prepared, so a
                // newer stored token is used without rebuilding the connection.
                if (request != null) {
                    UserTokenInfo token = MainViewModel.getInstance().getLoginViewModel().getAccessTokenFromSharedPreferences();

                    // Without a token, no headers are added at all, not even the target user and
                    // request ids.
                    if (token != null && token.Token != null) {
                        request.addHeader("AuthorizationScheme", token.Scheme);
                        request.addHeader("AuthorizationToken", token.Token);

                        // In chat roulette mode, only the authorization headers are sent.
                        if (!MainViewModel.getInstance().getVideoViewModel().isChatRoulette()) {
                            request.addHeader("TargetUserId", userId);
                            request.addHeader("RequestId", requestId);
                        }
                    }
                }
            }
        };

        _hub = _connection.createHubProxy("VideoHubV2");

        WebRtcClient client = VideoComponent.getInstance().getClient();
        // Hub "message" payloads are deserialized as WebRtcMessage and passed directly to the
        // WebRTC client's handler.
        _hub.on("message", client.messageHandler.onMessage, WebRtcClient.WebRtcMessage.class);

        _hub.on("Answer", new SubscriptionHandler1<VideoCallDTO>() {
            @Override
            public void run(final VideoCallDTO callDTO) {
                // Answers only while MainActivity is the current activity and has no session, and
                // returns null in every case.
                Callable<Void> callback = new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        ActivityBase activity = ContextProvider.getActivityContext();

                        // Any other current activity, or a session already in progress, leaves the
                        // call unanswered.
                        if (activity instanceof MainActivity && !((MainActivity)activity).isInSession()) {
                            VideoComponent.getInstance().answer(callDTO.Id);
                        }

                        return null;
                    }
                };

                // Configured with a fixed 10 second wait and a stop strategy that ends after two
                // attempts or when the condition below returns true.
                Retryer<Void> retryer = RetryerBuilder.<Void>newBuilder()
                        .withWaitStrategy(WaitStrategies.fixedWait(10 * 1000, TimeUnit.MILLISECONDS))
                        .withStopStrategy(new VideoStopStrategy(2, new Func<Boolean>() {
                            @Override
                            public Boolean get() {
                                // Returns true (stop) when a session is in progress, and also when
                                // the current activity is not MainActivity, where no call can be
                                // answered.
                                ActivityBase activity = ContextProvider.getActivityContext();
                                if (activity instanceof MainActivity) {
                                    return ((MainActivity) activity).isInSession();
                                }

                                return true;
                            }
                        }))
                        .build();

                // Failures are only printed here; nothing is rethrown into the hub handler.
                try {
                    retryer.call(callback);
                } catch (RetryException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
            }
        }, VideoCallDTO.class);

        _hub.on("StrikeV2", new SubscriptionHandler1<VideoReportDTO>() {
            @Override
            public void run(final VideoReportDTO videoReportDTO) {
                // Strikes are counted in the stored user settings, and a missing video settings
                // object is created so the increment has something to act on.
                UserSettingsDTO settings = ServiceProvider.getInstance().getSharedPreferencesService().getUserSettings();

                if (settings.UserVideoSettings == null) {
                    settings.UserVideoSettings = new VideoUserSettingsDTO();
                }

                settings.UserVideoSettings.AmountOfStrikes++;

                // A count of 2 becomes 3 here, and 3 > 2, so the third strike reinitializes the
                // administration service and invokes Logout. The settings are still saved and the
                // dialog still shown afterwards.
                if (settings.UserVideoSettings.AmountOfStrikes > 2) {
                    ServiceProvider.getInstance().getAdministrationService().Init();
                    Logout();
                }

                ServiceProvider.getInstance().getSharedPreferencesService().setUserSettings(settings);

                // The dialog is posted through runOnUi because Android views must be created and
                // shown on the main thread.
                ContextProvider.getActivityContext().runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        Context context = ContextProvider.getApplicationContext();
                        LayoutInflater inflater = LayoutInflater.from(context);
                        View container = inflater.inflate(R.layout.layout_video_report, null);

                        ImageView imageView = (ImageView)container.findViewById(R.id.image);
                        // The strike report's screenshot becomes the dialog image.
                        Bitmap bitmap = ImageHelper.GetImageAsBitmap(null, videoReportDTO.Screenshot, Boolean.valueOf(false));
                        imageView.setImageBitmap(bitmap);

                        TextView textView = (TextView)container.findViewById(R.id.text);
                        textView.setText(context.getString(R.string.you_got_a_strike));

                        // The builder uses the activity context, which a dialog window requires.
                        // The application context above serves only for inflating and strings.
                        AlertDialog.Builder builder = new AlertDialog.Builder(ContextProvider.getActivityContext(), R.style.AppCompatDialog)
                                .setTitle(context.getString(R.string.inappropriate_behavior))
                                .setView(container)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    // The OK and cancel handlers do nothing beyond the dialog's
                                    // own dismissal.
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {

                                    }

                                })
                                .setIcon(R.drawable.menu_report);


                        builder.show();
                    }
                });
            }
        }, VideoReportDTO.class);

        _hub.on("Thrown", new SubscriptionHandler() {
            @Override
            public void run() {
                // Delegated to the video component with no session or activity check.
                VideoComponent.getInstance().thrown();
            }
        });

        _hub.on("Timeout", new SubscriptionHandler() {
            @Override
            public void run() {
                // Only MainActivity can hold a session, so any other activity counts as not in one.
                ActivityBase activity = ContextProvider.getActivityContext();

                // A timeout during an active session is ignored. Otherwise the client disconnects
                // and tells the hub it is available again.
                if (!(activity instanceof MainActivity) || !((MainActivity) activity).isInSession()) {
                    VideoComponent.getInstance().disconnect();
                    MarkAvailable(true);
                }
            }
        });

        // Once started, the SignalR connection id is handed to the WebRTC client through its onId
        // handler.
        _connection.start().done(new Action<Void>() {
            @Override
            public void run(Void aVoid) throws Exception {
                client.messageHandler.onId.run(_connection.getConnectionId());
            }
        });

        _connection.closed(new Runnable() {
            @Override
            public void run() {
                // Each close creates a new single-thread executor and schedules a restart five
                // seconds later. The returned future is not awaited.
                Executors.newSingleThreadScheduledExecutor().schedule(new Callable<SignalRFuture>() {
                    @Override
                    public SignalRFuture call() throws Exception {
                        return _connection.start();
                    }
                }, 5 * 1000, TimeUnit.MILLISECONDS);
            }
        });
    }

    /**
     * The closed handler is cleared before stopping so that the stop does not schedule the
     * automatic restart. Any exception from stopping is swallowed.
     */
    public void Finalize() {
        try {
            if (_connection != null) {
                _connection.closed(null);
                _connection.stop();
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Tells the hub whether this client can take calls; the Timeout handler calls this with true.
     */
    public SignalRFuture<Void> MarkAvailable(Boolean isAvailable) {
       return _hub.invoke("MarkAvailable", isAvailable);
    }

    public SignalRFuture<Void> Approve() {
        return _hub.invoke("Approve");
    }

    /**
     * Besides any outside callers, the StrikeV2 handler invokes this on the third strike.
     */
    public SignalRFuture<Void> Logout() {
        return _hub.invoke("Logout");
    }

    public HubProxy getHub() {
        return _hub;
    }

    /**
     * Returns null until the connection has connected, which onConnected uses to decide whether to
     * wait.
     */
    public String getConnectionId() {
        return _connection.getConnectionId();
    }

    /**
     * With an id already present, the action runs immediately. Otherwise it runs on the next
     * connected event, and the handler then clears itself so it fires only once.
     */
    public void onConnected(final net.wellevo.matchup.common.Action<String> action) {
        if (_connection.getConnectionId() == null) {
            _connection.connected(new Runnable() {
                @Override
                public void run() {
                    action.perform(_connection.getConnectionId());
                    _connection.connected(null);
                }
            });
        } else {
            action.perform(_connection.getConnectionId());
        }
    }

    private static class InstanceHolder {
        public static VideoPubSubService instance = new VideoPubSubService();
    }

    /**
     * Stop rule for the Answer retryer: stop on reaching maxAttemptNumber attempts, or as soon as
     * the condition returns true.
     */
    private class VideoStopStrategy implements StopStrategy {

        //stop after N attempts
        private final int maxAttemptNumber;
        /**
         * Evaluated on every shouldStop call, so it reflects the activity state at that moment.
         */
        private Func<Boolean> condition;

        /**
         * @param maxAttemptNumber the number of attempts before giving up
         * @throws IllegalArgumentException if {@code maxAttemptNumber < 1}
         */
        public VideoStopStrategy(int maxAttemptNumber, Func<Boolean> condition) {
            this.condition = condition;

            Preconditions.checkArgument(maxAttemptNumber >= 1, "maxAttemptNumber must be >= 1 but is %d", maxAttemptNumber);
            this.maxAttemptNumber = maxAttemptNumber;
        }

        @Override
        public boolean shouldStop(Attempt failedAttempt) {
             // With maxAttemptNumber 2, attempt 1 stops only if the condition is true, while
             // attempt 2 stops regardless.
             return failedAttempt.getAttemptNumber() >= maxAttemptNumber || condition.get();
        }
    }
}
