// Stands in for the SignalR Java client's microsoft.aspnet.signalr.client.Platform (not served on Maven
// Central under this package). Loading the platform component does nothing: the replacement HubConnection
// talks plain HTTP (java.net) to the stub server's hubs.
package microsoft.aspnet.signalr.client;

import microsoft.aspnet.signalr.client.http.android.AndroidPlatformComponent;

public class Platform {

    public static void loadPlatformComponent(AndroidPlatformComponent platformComponent) {
    }
}
