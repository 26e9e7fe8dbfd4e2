// Stands in for the SignalR Java client's microsoft.aspnet.signalr.client.Platform (not served on Maven
// Central under this package). Keeps the platform component the app loads; the replacement HubConnection
// talks plain HTTP (java.net) to the stub server's hubs, so the component needs no behaviour of its own.
package microsoft.aspnet.signalr.client;

import microsoft.aspnet.signalr.client.http.android.AndroidPlatformComponent;

public class Platform {

    private static AndroidPlatformComponent component;

    public static void loadPlatformComponent(AndroidPlatformComponent platformComponent) {
        component = platformComponent;
    }
}
