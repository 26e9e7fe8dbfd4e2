// Stands in for the SignalR Java client's microsoft.aspnet.signalr.client.hubs.SubscriptionHandler: a handler
// for a hub event without arguments.
package microsoft.aspnet.signalr.client.hubs;

public interface SubscriptionHandler {
    void run();
}
