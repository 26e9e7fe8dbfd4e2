// Replaces the server's SignalR hubs MessagingHub and VideoHubV2, spoken to by the client replacement in
// stubs/java/microsoft/aspnet/signalr/client over a small HTTP long-poll protocol of its own, on the same port:
//
//   POST signalr/connect               body {"Hubs":["MessagingHub"]}          -> {"ConnectionId":"..."}
//   POST signalr/poll?id=<connection>  waits up to matchup.pollSeconds         -> [{"Hub":..,"Method":..,"Args":[..]}, ...]
//                                      (404 once the connection is unknown: the client treats it as closed)
//   POST signalr/invoke?id=<connection> body {"Hub":..,"Method":..,"Args":[..]} -> {"Result":null} (500 {Field,Status} on error)
//   POST signalr/disconnect?id=<connection>
// Every request carries the headers the app adds in HubConnection.prepareRequest: AuthorizationScheme and
// AuthorizationToken (resolved to a user like the API's Authorization header: "Basic" email:password or
// "OAuth" facebook token), and for a direct video call TargetUserId and RequestId. A connection that has not
// polled for 2 * pollSeconds + 30 s is dropped.
//
// MessagingHub: no server methods. Event "Interaction"(UserMessageRepresentationDTO) for every interaction the
// API stores or relays: to the receiver (To) and, for content (Text, ImagesIds, Like, Follow, VideoCall), as an
// echo to the sender (From). Handing a Text/ImagesIds message to the receiver marks it received and sends the
// sender a "MessageReceived" interaction (Content = the message id).
//
// VideoHubV2 (for VideoPubSubService and WebRtcClient):
//   methods  MarkAvailable(Boolean)  true: leave the current pairing and wait for a new peer; false: stop waiting
//            Approve()               the pairing is live (remote video arrived); stops its timeout
//            Logout()                leave; the partner gets "Thrown"
//            ReportV2(VideoReportDTO {UserId, Screenshot})  a strike for UserId (null: the current or last partner);
//                                    that user gets "StrikeV2"; with the third strike they are not paired for
//                                    matchup.videoBanHours (Administration/GetUserSettings shows Expiry, strikes)
//            SendMessage(message)    relays a signalling message (a JSON object with "To" = the peer's connection
//                                    id) to that peer as event "message", with "From" set to the sender's
//                                    connection id; a message whose "Type" is "throw" also ends the pairing
//   events   "Answer"(VideoCallDTO {Id = the peer's connection id})  sent to one side of a new pair, which then
//                                    sends the peer its "init" message
//            "message"(the relayed object), "StrikeV2"(VideoReportDTO {UserId = reporter, Screenshot}),
//            "Thrown"() the partner left / logged out / dropped, "Timeout"() the pair was not approved within
//                                    matchup.videoPairTimeoutSeconds (both sides get it and are unpaired), or a
//                                    roulette partner left before the pair was approved
//   Pairing: without TargetUserId a connection is available from connect on and is paired at random with
//   another available signed-in user (not the same user, not blocked either way, not banned; the last partner
//   only when no one else waits). With TargetUserId T and RequestId R it is paired with user T's connection
//   that targets this user with the same R.
package net.wellevo.matchup.stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ObjectNode;

import net.wellevo.matchup.stubserver.StubServer.ApiError;

import static net.wellevo.matchup.stubserver.StubServer.map;

class Hubs {

    static final String MESSAGING = "MessagingHub", VIDEO = "VideoHubV2";

    static class Event {
        final Map<String, Object> json;
        final Store.Message message;

        Event(String hub, String method, Store.Message message, Object... args) {
            List<Object> list = new ArrayList<Object>();
            for (Object a : args)
                list.add(a);
            this.json = map("Hub", hub, "Method", method, "Args", list);
            this.message = message;
        }
    }

    static class Conn {
        String id, userId, target, requestId;
        final Set<String> hubs = new LinkedHashSet<String>();
        final LinkedBlockingQueue<Event> queue = new LinkedBlockingQueue<Event>();
        volatile long lastSeen = System.currentTimeMillis();
        volatile boolean polling;
        // VideoHubV2 state, guarded by the store lock
        boolean available, approved;
        Conn partner;
        String lastPartner, lastPartnerUser;
        long pairedAt;
    }

    private final StubServer server;
    private final Store store;
    final Map<String, Conn> conns = new ConcurrentHashMap<String, Conn>();

    Hubs(StubServer server) {
        this.server = server;
        this.store = server.store;
    }

    void startTimers() {
        ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "matchup-stub-hubs");
                t.setDaemon(true);
                return t;
            }
        });
        timer.scheduleWithFixedDelay(new Runnable() {
            public void run() {
                try {
                    sweep();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 1, 1, TimeUnit.SECONDS);
    }

    boolean isConnected(String userId) {
        for (Conn c : conns.values())
            if (userId.equals(c.userId))
                return true;
        return false;
    }

    Object handle(HttpExchange ex, String op, byte[] body) throws Exception {
        String query = ex.getRequestURI().getQuery();
        String id = query != null && query.startsWith("id=") ? query.substring(3) : null;
        if (op.equals("connect"))
            return connect(ex, StubServer.parse(body));
        Conn c = id == null ? null : conns.get(id);
        if (c == null)
            throw new ApiError(404, "ConnectionId", "NotFound");
        c.lastSeen = System.currentTimeMillis();
        if (c.userId == null)
            synchronized (store) {
                // signed in after connecting: the connection takes the user its headers now name
                Store.Account a = store.resolve(ex.getRequestHeaders().getFirst("AuthorizationScheme"),
                        ex.getRequestHeaders().getFirst("AuthorizationToken"));
                if (a != null) {
                    c.userId = a.userId;
                    if (c.hubs.contains(VIDEO))
                        join(c);
                }
            }
        switch (op) {
            case "poll":
                return poll(c);
            case "invoke": {
                JsonNode b = StubServer.parse(body);
                synchronized (store) {
                    invoke(c, StubServer.field(b, "Hub"), String.valueOf(StubServer.field(b, "Method")), b == null ? null : b.get("Args"));
                }
                return map("Result", null);
            }
            case "disconnect":
                remove(c);
                return null;
            default:
                throw new ApiError(404, "Path", "NotFound");
        }
    }

    private Object connect(HttpExchange ex, JsonNode body) {
        Conn c = new Conn();
        synchronized (store) {
            c.id = store.newId(24);
            Store.Account a = store.resolve(ex.getRequestHeaders().getFirst("AuthorizationScheme"),
                    ex.getRequestHeaders().getFirst("AuthorizationToken"));
            c.userId = a == null ? null : a.userId;
            c.target = ex.getRequestHeaders().getFirst("TargetUserId");
            c.requestId = ex.getRequestHeaders().getFirst("RequestId");
            if (body != null)
                for (JsonNode h : body.path("Hubs"))
                    c.hubs.add(h.asText());
            conns.put(c.id, c);
            if (c.hubs.contains(VIDEO))
                join(c);
        }
        return map("ConnectionId", c.id);
    }

    private Object poll(Conn c) throws InterruptedException {
        List<Event> events = new ArrayList<Event>();
        c.polling = true;
        try {
            Event first = c.queue.poll(server.settings.pollSeconds, TimeUnit.SECONDS);
            if (first != null) {
                events.add(first);
                c.queue.drainTo(events);
            }
        } finally {
            c.polling = false;
            c.lastSeen = System.currentTimeMillis();
        }
        List<Object> out = new ArrayList<Object>();
        synchronized (store) {
            for (Event e : events) {
                if (e.message != null && e.message.to != null && e.message.to.equals(c.userId))
                    store.delivered(e.message);
                out.add(e.json);
            }
        }
        return out;
    }

    private void remove(Conn c) {
        conns.remove(c.id);
        synchronized (store) {
            if (c.hubs.contains(VIDEO)) {
                unpair(c, "Thrown");
                c.available = false;
            }
        }
    }

    private void send(Conn c, String hub, String method, Store.Message m, Object... args) {
        c.queue.add(new Event(hub, method, m, args));
    }

    // ---- MessagingHub ----

    /** Called by the store (under its lock) for each interaction; Typing and MessageReceived are not echoed. */
    void pushInteraction(Store.Message m) {
        boolean echo = m.from != null && !m.from.equals(m.to) && !"Typing".equals(m.type) && !"MessageReceived".equals(m.type);
        Map<String, Object> dto = store.dto(m);
        for (Conn c : conns.values())
            if (c.hubs.contains(MESSAGING) && c.userId != null && (c.userId.equals(m.to) || (echo && c.userId.equals(m.from))))
                send(c, MESSAGING, "Interaction", m.id == null ? null : m, dto);
    }

    // ---- VideoHubV2 ----

    private void invoke(Conn c, String hub, String method, JsonNode args) {
        // In this stub, a hub that was not joined or a method that is not handled makes the whole
        // HTTP request fail with status 500. ASP.NET SignalR instead returns a failed hub
        // invocation as a normal hub response that carries the error message.
        if (hub == null || !c.hubs.contains(hub))
            throw new ApiError(500, "Hub", "NotJoined");
        if (!VIDEO.equals(hub))
            throw new ApiError(500, "Method", "NotFound");
        JsonNode arg = args != null && args.size() > 0 ? args.get(0) : null;
        if (method.equalsIgnoreCase("MarkAvailable")) {
            if (arg != null && arg.asBoolean()) {
                unpair(c, null);
                c.available = true;
                join(c);
            } else {
                c.available = false;
            }
        } else if (method.equalsIgnoreCase("Approve")) {
            c.approved = true;
        } else if (method.equalsIgnoreCase("Logout")) {
            unpair(c, "Thrown");
            c.available = false;
        } else if (method.equalsIgnoreCase("ReportV2")) {
            report(c, arg);
        } else if (method.equalsIgnoreCase("SendMessage")) {
            if (arg == null || !arg.isObject())
                throw new ApiError(500, "Message", "Required");
            Conn to = conns.get(String.valueOf(StubServer.field(arg, "To")));
            if (to == null || !to.hubs.contains(VIDEO))
                throw new ApiError(500, "To", "NotFound");
            ((ObjectNode) arg).put("From", c.id);
            if ("throw".equalsIgnoreCase(StubServer.field(arg, "Type")) && c.partner == to)
                unpair(c, null);
            send(to, VIDEO, "message", null, arg);
        } else {
            throw new ApiError(500, "Method", "NotFound");
        }
    }

    /** Makes a connection wait for a peer: its direct-call counterpart, or any roulette peer. */
    private void join(Conn c) {
        if (c.userId == null || c.partner != null)
            return;
        if (c.target != null) {
            for (Conn d : conns.values())
                if (d != c && d.partner == null && d.hubs.contains(VIDEO) && c.target.equals(d.userId)
                        && c.userId.equals(d.target) && c.requestId != null && c.requestId.equals(d.requestId)) {
                    pair(c, d);
                    return;
                }
            return;
        }
        c.available = true;
        if (banned(c.userId))
            return;
        List<Conn> fresh = new ArrayList<Conn>(), again = new ArrayList<Conn>();
        for (Conn d : conns.values())
            if (d != c && d.available && d.partner == null && d.target == null && d.userId != null && !d.userId.equals(c.userId)
                    && d.hubs.contains(VIDEO) && !banned(d.userId)
                    && !store.blockedEitherWay(store.users.get(c.userId), store.users.get(d.userId)))
                (d.id.equals(c.lastPartner) ? again : fresh).add(d);
        List<Conn> pick = fresh.isEmpty() ? again : fresh;
        if (!pick.isEmpty())
            pair(c, pick.get(store.random.nextInt(pick.size())));
    }

    private boolean banned(String userId) {
        Store.User u = store.users.get(userId);
        if (u == null)
            return true;
        if (u.banUntil > 0 && System.currentTimeMillis() >= u.banUntil) {
            u.banUntil = 0;
            u.strikes = 0;
        }
        return u.banUntil > 0;
    }

    /** a gets the "Answer" with b's connection id and starts the signalling. */
    private void pair(Conn a, Conn b) {
        a.partner = b;
        b.partner = a;
        a.available = b.available = false;
        a.approved = b.approved = false;
        a.pairedAt = b.pairedAt = System.currentTimeMillis();
        a.lastPartnerUser = b.userId;
        b.lastPartnerUser = a.userId;
        send(a, VIDEO, "Answer", null, map("Id", b.id));
    }

    private void unpair(Conn c, String eventToPartner) {
        Conn p = c.partner;
        if (p == null)
            return;
        c.partner = null;
        p.partner = null;
        c.lastPartner = p.id;
        p.lastPartner = c.id;
        // a roulette partner who leaves before the video is up: the other side waits for the next one
        if (eventToPartner != null)
            send(p, VIDEO, p.target == null && !(c.approved && p.approved) ? "Timeout" : eventToPartner, null);
    }

    private void report(Conn c, JsonNode dto) {
        String reported = StubServer.field(dto, "UserId");
        if (reported == null)
            reported = c.partner != null ? c.partner.userId : c.lastPartnerUser;
        Store.User u = store.userById(reported);
        String screenshot = StubServer.field(dto, "Screenshot");
        u.strikes++;
        if (u.strikes > 2 && u.banUntil == 0)
            u.banUntil = System.currentTimeMillis() + server.settings.videoBanHours * 3600000L;
        store.reports.add(map("Kind", "Video", "From", c.userId, "UserId", u.id, "Date", StubServer.date(System.currentTimeMillis())));
        Map<String, Object> strike = map("UserId", c.userId, "Screenshot", screenshot);
        for (Conn d : conns.values())
            if (u.id.equals(d.userId) && d.hubs.contains(VIDEO))
                send(d, VIDEO, "StrikeV2", null, strike);
    }

    /** Drops connections that stopped polling and times out pairs that were not approved. */
    private void sweep() {
        long now = System.currentTimeMillis();
        long idle = (2L * server.settings.pollSeconds + 30) * 1000;
        for (Conn c : conns.values())
            if (!c.polling && now - c.lastSeen > idle)
                remove(c);
        synchronized (store) {
            Map<Conn, Boolean> done = new HashMap<Conn, Boolean>();
            for (Conn c : conns.values()) {
                Conn p = c.partner;
                if (p != null && !done.containsKey(c) && !(c.approved && p.approved)
                        && now - c.pairedAt > server.settings.videoPairTimeoutSeconds * 1000L) {
                    done.put(p, true);
                    unpair(c, null);
                    send(c, VIDEO, "Timeout", null);
                    send(p, VIDEO, "Timeout", null);
                }
            }
        }
    }
}
