// Stands in for the SignalR Java client's microsoft.aspnet.signalr.client.hubs.HubProxy: invokes hub methods
// and holds the handlers of hub events (names matched ignoring case, arguments mapped with Jackson 1).
package microsoft.aspnet.signalr.client.hubs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import microsoft.aspnet.signalr.client.SignalRFuture;

import org.codehaus.jackson.JsonNode;

public class HubProxy {

    private final HubConnection connection;
    private final String hubName;
    /** event name (lower case) -> handlers: SubscriptionHandler, or {SubscriptionHandler1, Class}. */
    private final Map<String, List<Object[]>> handlers = new HashMap<String, List<Object[]>>();

    HubProxy(HubConnection connection, String hubName) {
        this.connection = connection;
        this.hubName = hubName;
    }

    String getHubName() {
        return hubName;
    }

    public SignalRFuture<Void> invoke(String method, Object... args) {
        return connection.send(hubName, method, args);
    }

    public <E1> void on(String eventName, SubscriptionHandler1<E1> handler, Class<E1> parameterType) {
        add(eventName, new Object[]{handler, parameterType});
    }

    public void on(String eventName, SubscriptionHandler handler) {
        add(eventName, new Object[]{handler, null});
    }

    private synchronized void add(String eventName, Object[] entry) {
        String key = eventName.toLowerCase();
        List<Object[]> list = handlers.get(key);
        if (list == null)
            handlers.put(key, list = new ArrayList<Object[]>());
        list.add(entry);
    }

    /** Runs the handlers of one pushed event; called on the connection's dispatch thread. */
    @SuppressWarnings("unchecked")
    void dispatch(String eventName, JsonNode args) {
        List<Object[]> list;
        synchronized (this) {
            List<Object[]> found = handlers.get(eventName.toLowerCase());
            if (found == null)
                return;
            list = new ArrayList<Object[]>(found);
        }
        JsonNode first = args != null && args.size() > 0 ? args.get(0) : null;
        for (Object[] entry : list) {
            try {
                if (entry[1] == null) {
                    ((SubscriptionHandler) entry[0]).run();
                } else {
                    // The argument is mapped with Jackson here, while the SignalR Java client maps
                    // event arguments with Gson, so a type whose Jackson and Gson mappings differ
                    // can arrive with different field values.
                    Object value = first == null || first.isNull() ? null : HubConnection.MAPPER.readValue(first, (Class<Object>) entry[1]);
                    ((SubscriptionHandler1<Object>) entry[0]).run(value);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
