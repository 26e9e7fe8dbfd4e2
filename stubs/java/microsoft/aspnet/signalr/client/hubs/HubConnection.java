// Stands in for the SignalR Java client's microsoft.aspnet.signalr.client.hubs.HubConnection. It speaks the
// stub server's own long-poll protocol (stubs/server/.../stubserver/Hubs.java) under <url>signalr/:
// connect (with the names of the proxies created before start), poll?id=, invoke?id=, disconnect?id=.
// prepareRequest(Request) is called for every request so the app can add its headers. Events run in order
// on one background thread. When the server is unreachable for 30 s, or no longer knows the connection, the
// connection closes and the closed() handler runs; stop() closes it without running that handler.
package microsoft.aspnet.signalr.client.hubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import microsoft.aspnet.signalr.client.SignalRFuture;
import microsoft.aspnet.signalr.client.http.Request;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

public class HubConnection {

    /**
     * Serialization uses this Jackson mapper, which ignores unknown JSON fields. The real client
     * serializes with Gson, set through setGson, which this class does not have.
     */
    static final ObjectMapper MAPPER = new ObjectMapper();

    static {
        MAPPER.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    private static final ThreadFactory DAEMONS = new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "signalr-client");
            t.setDaemon(true);
            return t;
        }
    };

    private final String url;
    private final Map<String, HubProxy> proxies = new LinkedHashMap<String, HubProxy>();
    private final ExecutorService dispatcher = Executors.newSingleThreadExecutor(DAEMONS);
    private final ExecutorService sender = Executors.newSingleThreadExecutor(DAEMONS);
    private volatile String connectionId;
    /**
     * Only connected and closed handlers exist here. The real connection also has error, received,
     * reconnecting, reconnected and stateChanged.
     */
    private volatile Runnable onConnected, onClosed;
    private SignalRFuture<Void> startFuture;
    private boolean started;
    private int generation;

    public HubConnection(String url) {
        this.url = url.endsWith("/") ? url : url + "/";
    }

    /** Called for each request before it is sent; the app overrides it to add its headers. */
    public void prepareRequest(Request request) {
    }

    public void connected(Runnable handler) {
        onConnected = handler;
    }

    public void closed(Runnable handler) {
        onClosed = handler;
    }

    public String getConnectionId() {
        return connectionId;
    }

    /**
     * The real client throws once the connection has started, but here proxies can be added at any
     * time. Proxies added after start() are not listed in the connect request.
     */
    public HubProxy createHubProxy(String hubName) {
        synchronized (proxies) {
            HubProxy proxy = proxies.get(hubName.toLowerCase());
            if (proxy == null)
                proxies.put(hubName.toLowerCase(), proxy = new HubProxy(this, hubName));
            return proxy;
        }
    }

    public synchronized SignalRFuture<Void> start() {
        if (started)
            return startFuture;
        started = true;
        final int gen = ++generation;
        final SignalRFuture<Void> future = startFuture = new SignalRFuture<Void>();
        Thread t = DAEMONS.newThread(new Runnable() {
            public void run() {
                String id;
                try {
                    List<String> names = new ArrayList<String>();
                    synchronized (proxies) {
                        for (HubProxy p : proxies.values())
                            names.add(p.getHubName());
                    }
                    Map<String, Object> body = new LinkedHashMap<String, Object>();
                    body.put("Hubs", names);
                    Object[] res = post("connect", MAPPER.writeValueAsString(body), 30000);
                    if ((Integer) res[0] != 200)
                        throw new IOException("connect failed: " + res[0] + " " + res[1]);
                    id = MAPPER.readTree((String) res[1]).get("ConnectionId").asText();
                } catch (Exception e) {
                    synchronized (HubConnection.this) {
                        if (gen == generation)
                            started = false;
                    }
                    future.triggerError(e);
                    return;
                }
                synchronized (HubConnection.this) {
                    if (gen != generation) {
                        future.triggerError(new IllegalStateException("The connection was stopped"));
                        return;
                    }
                    connectionId = id;
                }
                Runnable c = onConnected;
                if (c != null)
                    c.run();
                future.setResult(null);
                poll(gen, id);
            }
        });
        t.start();
        return future;
    }

    public void stop() {
        final String id;
        synchronized (this) {
            if (!started)
                return;
            started = false;
            generation++;
            id = connectionId;
            connectionId = null;
        }
        if (id != null)
            sender.execute(new Runnable() {
                public void run() {
                    try {
                        post("disconnect?id=" + id, "", 10000);
                    } catch (IOException e) {
                        // the server drops idle connections on its own
                    }
                }
            });
    }

    private void poll(int gen, String id) {
        long failingSince = 0;
        while (isCurrent(gen)) {
            try {
                Object[] res = post("poll?id=" + id, "", 90000);
                int code = (Integer) res[0];
                if (code == 404)
                    break;
                if (code != 200)
                    throw new IOException("poll failed: " + code);
                failingSince = 0;
                for (final JsonNode event : MAPPER.readTree((String) res[1])) {
                    final HubProxy proxy;
                    synchronized (proxies) {
                        proxy = proxies.get(event.path("Hub").asText().toLowerCase());
                    }
                    if (proxy != null)
                        dispatcher.execute(new Runnable() {
                            public void run() {
                                proxy.dispatch(event.path("Method").asText(), event.get("Args"));
                            }
                        });
                }
            } catch (IOException e) {
                long now = System.currentTimeMillis();
                if (failingSince == 0)
                    failingSince = now;
                if (now - failingSince > 30000)
                    break;
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException ie) {
                    break;
                }
            }
        }
        synchronized (this) {
            if (gen != generation)
                return;
            started = false;
            generation++;
            connectionId = null;
        }
        Runnable c = onClosed;
        if (c != null)
            c.run();
    }

    private synchronized boolean isCurrent(int gen) {
        return started && gen == generation;
    }

    /** Sends a hub method call; the future completes when the server has run it. */
    SignalRFuture<Void> send(String hub, String method, Object[] args) {
        final SignalRFuture<Void> future = new SignalRFuture<Void>();
        final String id = connectionId;
        if (id == null) {
            future.triggerError(new IllegalStateException("The connection is not active"));
            return future;
        }
        final String body;
        try {
            Map<String, Object> m = new LinkedHashMap<String, Object>();
            m.put("Hub", hub);
            m.put("Method", method);
            List<Object> list = new ArrayList<Object>();
            if (args != null)
                for (Object a : args)
                    list.add(a);
            m.put("Args", list);
            body = MAPPER.writeValueAsString(m);
        } catch (IOException e) {
            future.triggerError(e);
            return future;
        }
        sender.execute(new Runnable() {
            public void run() {
                try {
                    Object[] res = post("invoke?id=" + id, body, 30000);
                    if ((Integer) res[0] == 200)
                        future.setResult(null);
                    else
                        future.triggerError(new IOException("invoke failed: " + res[0] + " " + res[1]));
                } catch (IOException e) {
                    future.triggerError(e);
                }
            }
        });
        return future;
    }

    /** POSTs to <url>signalr/<path>; returns {status code, body text}. */
    private Object[] post(String path, String content, int readTimeout) throws IOException {
        Request request = new Request("POST", url + "signalr/" + path, content);
        prepareRequest(request);
        HttpURLConnection c = (HttpURLConnection) new URL(request.getUrl()).openConnection();
        try {
            c.setRequestMethod(request.getVerb());
            c.setConnectTimeout(15000);
            c.setReadTimeout(readTimeout);
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            for (Map.Entry<String, String> h : request.getHeaders().entrySet())
                c.setRequestProperty(h.getKey(), h.getValue());
            OutputStream os = c.getOutputStream();
            os.write(request.getContent() == null ? new byte[0] : request.getContent().getBytes("UTF-8"));
            os.close();
            int code = c.getResponseCode();
            InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0)
                    bos.write(buf, 0, n);
                in.close();
            }
            return new Object[]{code, bos.toString("UTF-8")};
        } finally {
            c.disconnect();
        }
    }
}
