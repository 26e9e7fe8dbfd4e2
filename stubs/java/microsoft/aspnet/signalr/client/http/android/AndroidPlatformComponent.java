// Stands in for the SignalR Java client's microsoft.aspnet.signalr.client.http.android.AndroidPlatformComponent,
// the Android platform component passed to Platform.loadPlatformComponent.
package microsoft.aspnet.signalr.client.http.android;

/**
 * Empty, and implements no PlatformComponent interface, unlike the real class, which supplies the
 * client's HTTP connections.
 */
public class AndroidPlatformComponent {
}
