// Stands in for the SignalR Java client's microsoft.aspnet.signalr.client.Action: a callback with a value.
package microsoft.aspnet.signalr.client;

public interface Action<E> {
    void run(E obj) throws Exception;
}
