/*
 * Keeps a SignalR connection to the configured host and feeds "Interaction" messages from
 * MessagingHub into MessagingCommandHandler with origin PubSub. The constructor builds the
 * connection and subscription, Init starts it, and Finalize stops it. ServiceProvider calls the
 * constructor and Init back to back. Each request the client prepares picks up the stored access
 * token as headers.
 */
package net.wellevo.matchup.services;

import microsoft.aspnet.signalr.client.Platform;
import microsoft.aspnet.signalr.client.http.Request;
import microsoft.aspnet.signalr.client.http.android.AndroidPlatformComponent;
import microsoft.aspnet.signalr.client.hubs.HubConnection;
import microsoft.aspnet.signalr.client.hubs.HubProxy;
import microsoft.aspnet.signalr.client.hubs.SubscriptionHandler1;

import net.wellevo.matchup.commands.MessagingCommandHandler;
import net.wellevo.matchup.common.Action;
import net.wellevo.matchup.config.Config;
import net.wellevo.matchup.data.MessagingOrigin;
import net.wellevo.matchup.data.UserTokenInfo;
import net.wellevo.matchup.models.UserMessageRepresentationDTO;
import net.wellevo.matchup.viewmodels.MainViewModel;

public class PubSubService  extends ServiceBase {

    private HubConnection _connection;
    private HubProxy _hub;

    public PubSubService() {
        InitConnection();
    }

    @Override
    public void Init() {

        _connection.start();
    }

    private void InitConnection() {

        // The Android platform component is registered before the HubConnection is built.
        Platform.loadPlatformComponent(new AndroidPlatformComponent());

        String host = Config.getHostAddress();

        _connection = new HubConnection(host) {
            @Override
            public void prepareRequest(Request request) {

                if (request != null) {

                    // The token is read from shared preferences on every request, so a new login
                    // is used without rebuilding the connection; with no token the headers are
                    // left out.
                    UserTokenInfo token = MainViewModel.getInstance().getLoginViewModel().getAccessTokenFromSharedPreferences();

                    if (token != null && token.Token != null) {
                        request.addHeader("AuthorizationScheme", token.Scheme);
                        request.addHeader("AuthorizationToken", token.Token);
                    }
                }
            }
        };

        _hub = _connection.createHubProxy("MessagingHub");

        _hub.on("Interaction", new SubscriptionHandler1<UserMessageRepresentationDTO>() {
            @Override
            public void run(UserMessageRepresentationDTO userMessage) {

                // Null payloads are skipped and handler exceptions only printed, so one bad
                // message doesn't end the subscription.
                if (userMessage != null) {

                    try {
                        MessagingCommandHandler.UpdateNewMessageReceived(userMessage, MessagingOrigin.PubSub);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }, UserMessageRepresentationDTO.class);
    }

    @Override
    public void Finalize() {

        if (_connection != null) {
            try {
                // A failure while stopping is printed rather than thrown, so
                // ServiceProvider.Finalize goes on to the other services.
                _connection.stop();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public String getConnectionId() {

        return _connection == null ? null : _connection.getConnectionId();
    }

    public void onConnected(final Action<String> action) {

        // With no connection id yet, the action waits for the connected event, and the callback
        // then clears itself so it fires only once. Once connected, the action runs at once on the
        // caller's thread.
        if (_connection.getConnectionId() == null) {
            _connection.connected(new Runnable() {
                @Override
                public void run() {
                    action.perform(_connection.getConnectionId());
                    _connection.connected(null);
                }
            });
        }
        else {
            action.perform(_connection.getConnectionId());
        }
    }
}
