// Replaces the Matchup API server (Config.getHostAddress() + "api/..."): every call the app makes (see
// shared notes api.md), worked on the in-memory Store. Bodies and results are JSON in the app's conventions.
package net.wellevo.matchup.stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jackson.JsonNode;

import net.wellevo.matchup.stubserver.StubServer.ApiError;
import net.wellevo.matchup.stubserver.Store.Gossip;
import net.wellevo.matchup.stubserver.Store.Image;
import net.wellevo.matchup.stubserver.Store.Message;
import net.wellevo.matchup.stubserver.Store.User;

import static net.wellevo.matchup.stubserver.StubServer.bool;
import static net.wellevo.matchup.stubserver.StubServer.field;
import static net.wellevo.matchup.stubserver.StubServer.map;
import static net.wellevo.matchup.stubserver.StubServer.text;

class Api {

    /** Locales offered for translation by the nearest of these places (lat, lon). */
    private static final Object[][] LOCALES = {
            {"en", 51.51, -0.13}, {"en", 40.71, -74.0}, {"en", -33.87, 151.21}, {"fr", 48.86, 2.35}, {"de", 52.52, 13.40},
            {"es", 40.42, -3.70}, {"it", 41.90, 12.50}, {"pt", 38.72, -9.14}, {"pt-BR", -23.55, -46.63}, {"nl", 52.37, 4.90},
            {"he", 31.78, 35.22}, {"ru", 55.76, 37.62}, {"pl", 52.23, 21.01}, {"tr", 39.93, 32.86}, {"ja", 35.68, 139.69},
            {"es-MX", 19.43, -99.13}};

    private final StubServer server;
    private final Store store;
    private Map<String, String> sourceStrings;

    Api(StubServer server) {
        this.server = server;
        this.store = server.store;
    }

    Object handle(HttpExchange ex, String path, JsonNode body) throws Exception {
        synchronized (store) {
            return call(ex, path, body);
        }
    }

    private Object call(HttpExchange ex, String path, JsonNode body) throws Exception {
        User me;
        User other;
        Image img;
        Gossip g;
        switch (path) {
            // ---- accounts and profiles ----
            case "MatchupAccount/Login":
            case "FacebookAccount/Login": {
                Store.Account a = store.account(ex);
                if (a.username.startsWith("facebook:") != path.startsWith("Facebook"))
                    throw new ApiError(401, "Authorization", "WrongProvider");
                User u = store.users.get(a.userId);
                return u == null ? null : store.basic(u, u.id);
            }
            case "Account/Get": {
                me = store.user(ex);
                Map<String, Object> m = store.publicUser(me, me.id);
                Image main = me.mainImageId == null ? null : store.images.get(me.mainImageId);
                m.put("AmountOfFollowing", me.following.size());
                m.put("IsWaitingForApproval", main != null && !main.isPrivate && "None".equals(main.approvalState));
                // The app reads this thumbnail as the approved one, so it comes only once the photo is approved.
                if (main != null && !"Approved".equals(main.approvalState))
                    m.put("Thumbnail", null);
                return m;
            }
            case "Account/Create": {
                Store.Account a = store.account(ex);
                if (store.users.containsKey(a.userId))
                    throw new ApiError(500, "User", "FieldAlreadyExists");
                me = new User();
                me.id = a.userId;
                me.shortcut = Long.toString(++store.seq, 36);
                me.lastOnline = System.currentTimeMillis();
                profile(me, body, true);
                store.users.put(me.id, me);
                return null;
            }
            case "Account/Update":
                profile(store.user(ex), body, false);
                return null;
            case "Account/UpdateUserState": {
                me = store.user(ex);
                double[] p = StubServer.point(text(body));
                if (p == null)
                    throw new ApiError(500, "Location", "Invalid");
                me.location = p;
                return null;
            }
            case "Account/Delete":
                store.removeUser(store.user(ex));
                return null;
            case "Users/User": {
                me = store.user(ex);
                other = store.userById(text(body));
                return map("Personal", map("IsFollowing", me.following.contains(other.id), "IsFollower", other.following.contains(me.id)),
                        "Public", store.publicUser(other, me.id));
            }
            case "Users/GetSlim": {
                other = store.users.get(text(body));
                return other == null ? null : store.filter(other, viewerId(ex));
            }
            case "Users/Search": {
                me = store.user(ex);
                String prefix = String.valueOf(field(body, "Prefix")).toLowerCase();
                List<String> ids = new ArrayList<String>();
                for (User u : profiles())
                    if (u != me && u.nickname != null && u.nickname.toLowerCase().startsWith(prefix) && !store.blockedEitherWay(me, u))
                        ids.add(u.id);
                return server.page(ids, field(body, "ContinuationToken"));
            }
            case "Nearby/GetV3":
                return nearby(body);

            // ---- images ----
            case "Images/Get":
            case "Images/GetPrivate": {
                me = store.user(ex);
                String owner = field(body, "UserId");
                List<Object> list = new ArrayList<Object>();
                for (Image i : store.imagesOf(owner)) {
                    boolean show = path.endsWith("Private") ? i.isPrivate && store.maySee(i, me.id)
                            : me.id.equals(owner) || !"Rejected".equals(i.approvalState);
                    if (show)
                        list.add(store.imageDetails(i));
                }
                return server.page(list, field(body, "ContinuationToken"));
            }
            case "Images/GetDetails":
                store.user(ex);
                return store.imageDetails(store.image(field(body, "UserId"), field(body, "ImageId")));
            case "AccountImages/Add":
                return addImage(store.user(ex), body);
            case "AccountImages/SetMain":
                me = store.user(ex);
                me.mainImageId = store.image(me.id, text(body)).id;
                return null;
            case "AccountImages/Delete": {
                me = store.user(ex);
                img = store.image(me.id, text(body));
                store.images.remove(img.id);
                for (java.util.Set<String> s : me.grants.values())
                    s.remove(img.id);
                if (img.id.equals(me.mainImageId)) {
                    List<Image> left = store.imagesOf(me.id);
                    me.mainImageId = left.isEmpty() ? null : left.get(0).id;
                }
                return null;
            }
            case "AccountImages/ChangePrivacy": {
                me = store.user(ex);
                img = store.image(me.id, field(body, "ImageId"));
                img.isPrivate = Boolean.TRUE.equals(bool(body, "IsPrivate"));
                if (img.isPrivate)
                    img.feedDate = 0;
                return null;
            }
            case "ImagePermissions/Check":
                me = store.user(ex);
                return store.maySee(store.image(field(body, "UserId"), field(body, "ImageId")), me.id);
            case "ImagePermissions/Add": {
                me = store.user(ex);
                other = store.userById(field(body, "ToUserId"));
                java.util.Set<String> granted = me.grants.get(other.id);
                if (granted == null)
                    me.grants.put(other.id, granted = new LinkedHashSet<String>());
                for (JsonNode id : body.path("ImageIds"))
                    granted.add(store.image(me.id, id.asText()).id);
                return null;
            }
            case "Settings/RemoveAllUserImagePermissions":
                store.user(ex).grants.clear();
                return null;

            // ---- likes ----
            case "Like/Add": {
                me = store.user(ex);
                img = seenImage(me, body);
                if (img.likers.add(me.id) && !img.userId.equals(me.id))
                    store.interaction("Like", me.id, img.userId, img.id, null);
                return null;
            }
            case "Like/Remove":
                me = store.user(ex);
                seenImage(me, body).likers.remove(me.id);
                return null;
            case "Like/Check":
                me = store.user(ex);
                return seenImage(me, body).likers.contains(me.id);
            case "Like/Get":
                me = store.user(ex);
                return server.page(new ArrayList<String>(seenImage(me, body).likers), field(body, "ContinuationToken"));

            // ---- follow ----
            case "Follow/Add": {
                me = store.user(ex);
                other = store.userById(text(body));
                if (other == me)
                    throw new ApiError(500, "UserId", "Invalid");
                if (me.following.add(other.id)) {
                    other.followers.add(me.id);
                    store.interaction("Follow", me.id, other.id, null, null);
                }
                return null;
            }
            case "Follow/Remove":
                me = store.user(ex);
                other = store.userById(text(body));
                me.following.remove(other.id);
                other.followers.remove(me.id);
                return null;
            case "Follow/Check":
                return store.user(ex).following.contains(text(body));
            case "Follow/CheckFollower": {
                me = store.user(ex);
                other = store.users.get(text(body));
                return other != null && other.following.contains(me.id);
            }
            case "Follow/Followers":
            case "Follow/Following": {
                store.user(ex);
                other = store.userById(field(body, "UserId"));
                return server.page(new ArrayList<String>(path.endsWith("Followers") ? other.followers : other.following),
                        field(body, "ContinuationToken"));
            }
            case "Follow/GetFollowingByLastOnline": {
                me = store.user(ex);
                List<User> list = new ArrayList<User>();
                for (String id : me.following)
                    list.add(store.users.get(id));
                Collections.sort(list, new Comparator<User>() {
                    public int compare(User a, User b) {
                        return Long.compare(b.lastOnline, a.lastOnline);
                    }
                });
                List<Object> out = new ArrayList<Object>();
                for (User u : list)
                    out.add(map("IsOnline", store.isOnline(u), "LastOnline", StubServer.date(u.lastOnline), "UserId", u.id));
                return server.page(out, text(body));
            }

            // ---- block ----
            case "Block/Block":
                me = store.user(ex);
                other = store.userById(text(body));
                me.blocked.add(other.id);
                me.following.remove(other.id);
                other.followers.remove(me.id);
                other.following.remove(me.id);
                me.followers.remove(other.id);
                return null;
            case "Block/UnBlock":
                store.user(ex).blocked.remove(text(body));
                return null;
            case "Block/GetBlockList":
                return server.page(new ArrayList<String>(store.user(ex).blocked), text(body));

            // ---- messaging ----
            case "Messaging/Text": {
                me = store.user(ex);
                other = reachable(me, field(body, "To"));
                String t = field(body, "Text");
                if (t == null)
                    throw new ApiError(500, "Text", "Required");
                return store.interaction("Text", me.id, other.id, t, field(body, "Tag")).id;
            }
            case "Messaging/Images": {
                me = store.user(ex);
                other = reachable(me, field(body, "To"));
                List<String> ids = new ArrayList<String>();
                for (JsonNode id : body.path("Images"))
                    ids.add(store.image(me.id, id.asText()).id);
                if (ids.isEmpty())
                    throw new ApiError(500, "Images", "Required");
                return store.interaction("ImagesIds", me.id, other.id, ids, field(body, "Tag")).id;
            }
            case "Messaging/Typing": {
                me = store.user(ex);
                other = reachable(me, text(body));
                Message m = new Message();
                m.type = "Typing";
                m.from = me.id;
                m.to = other.id;
                m.date = System.currentTimeMillis();
                server.hubs.pushInteraction(m);
                return null;
            }
            case "Interactions/GetByLastIdV3":
                return interactions(store.user(ex), field(body, "Id"), field(body, "ContinuationToken"));
            case "Video/Call": {
                me = store.user(ex);
                other = reachable(me, field(body, "To"));
                JsonNode data = body.path("Data");
                store.interaction("VideoCall", me.id, other.id,
                        map("Status", field(data, "Status"), "RequestId", field(data, "RequestId")), field(body, "Tag"));
                return null;
            }

            // ---- gossip ----
            case "Gossip/Get": {
                me = store.user(ex);
                other = store.userById(text(body));
                List<Object> items = new ArrayList<Object>();
                List<Object> icons = new ArrayList<Object>();
                java.util.Set<String> iconIds = new LinkedHashSet<String>();
                for (Gossip x : store.gossips.values())
                    if (x.target.equals(other.id)) {
                        items.add(0, store.gossip(x, me.id, false));
                        if (iconIds.add(x.iconId))
                            icons.add(map("IconId", x.iconId, "Icon", Base64.getEncoder().encodeToString(store.icons.get(x.iconId))));
                    }
                return map("Gossips", map("Results", items, "ContinuationToken", null, "HasMoreResults", false), "Icons", icons);
            }
            case "Gossip/Add": {
                me = store.user(ex);
                other = reachable(me, field(body, "UserId"));
                String t = field(body, "Text");
                if (t == null || t.trim().isEmpty())
                    throw new ApiError(500, "Text", "Required");
                g = new Gossip();
                g.id = "g" + (++store.seq);
                g.target = other.id;
                g.text = t;
                g.date = System.currentTimeMillis();
                g.iconId = store.iconFor(me.id, other.id);
                store.gossips.put(g.id, g);
                store.interaction("Gossip", null, other.id, g.id, null);
                return store.gossip(g, me.id, true);
            }
            case "Gossip/Blur":
                me = store.user(ex);
                g = gossip(body);
                if (!g.target.equals(me.id))
                    throw new ApiError(500, "GossipId", "Forbidden");
                g.blurred = true;
                return null;
            case "Gossip/Like":
                me = store.user(ex);
                gossip(body).likers.add(me.id);
                return null;
            case "Gossip/Unlike":
                me = store.user(ex);
                gossip(body).likers.remove(me.id);
                return null;
            case "Gossip/Likes":
                me = store.user(ex);
                return gossip(body).likers.contains(me.id);
            case "Gossip/Icon": {
                byte[] icon = store.icons.get(text(body));
                if (icon == null)
                    throw new ApiError(500, "IconId", "NotFound");
                return new StubServer.Raw(icon, "image/png");
            }

            // ---- feeds ----
            case "Feed/AllV2":
                return feed(store.user(ex), text(body));
            case "FeedData/GetImage": {
                me = store.user(ex);
                img = seenImage(me, body);
                other = store.users.get(img.userId);
                return map("BasicUserDTO", store.filter(other, me.id), "ImageSlimDTO", store.imageDetails(img),
                        "IsFollowedByMe", me.following.contains(other.id), "IsLikedByMe", img.likers.contains(me.id));
            }
            case "FeedData/GetGossip": {
                me = store.user(ex);
                g = gossip(body);
                other = store.users.get(g.target);
                return map("BasicUserDTO", store.filter(other, me.id), "GossipDetailsDTO", store.gossip(g, me.id, true),
                        "IsFollowedByMe", me.following.contains(other.id), "AmountOfGossips", store.amountOfGossips(other),
                        "IsLikedByMe", g.likers.contains(me.id));
            }

            // ---- notifications, reports, share, translation ----
            case "Notifications/Register": {
                me = store.user(ex);
                String reg = field(body, "DevicePlatform") + ":" + field(body, "DeviceToken");
                me.devices.add(reg);
                return reg;
            }
            case "Notifications/Unregister":
                store.user(ex).devices.remove(field(body, "DevicePlatform") + ":" + field(body, "DeviceToken"));
                return null;
            case "Report/Report":
            case "Report/Feedback":
            case "Report/Error": {
                String from = path.endsWith("Error") ? viewerId(ex) : store.user(ex).id;
                Map<String, Object> r = map("Kind", path.substring(7), "From", from, "Date", StubServer.date(System.currentTimeMillis()));
                for (String f : new String[]{"UserId", "ImageId", "Reason", "Extra", "Content", "Subject"})
                    if (field(body, f) != null)
                        r.put(f, field(body, f));
                store.reports.add(r);
                return null;
            }
            case "Share/Url": {
                String s = text(body);
                for (User u : profiles())
                    if (u.id.equals(s) || (u.shortcut != null && u.shortcut.equals(s)))
                        return new StubServer.Raw(("userId=" + u.id).getBytes(StandardCharsets.UTF_8), "text/plain; charset=utf-8");
                throw new ApiError(500, "Url", "NotFound");
            }
            case "Translation/Get":
                return translation(text(body));
            case "Translation/Suggest": {
                store.user(ex);
                String locale = field(body, "Locale"), key = field(body, "Key"), t = field(body, "Translation");
                if (locale == null || key == null || t == null)
                    throw new ApiError(500, "Translation", "Required");
                store.translations.put(locale + "|" + key, t);
                return null;
            }
            default:
                if (path.startsWith("Administration/"))
                    return administration(store.user(ex), path.substring("Administration/".length()), body);
                throw new ApiError(404, "Path", "NotFound");
        }
    }

    // ---- helpers ----

    private String viewerId(HttpExchange ex) {
        if (ex.getRequestHeaders().getFirst("Authorization") == null)
            return null;
        Store.Account a = store.account(ex);
        return a.userId;
    }

    /** Profiles of real users (not the system notice senders). */
    private List<User> profiles() {
        List<User> list = new ArrayList<User>();
        for (User u : store.users.values())
            if (!u.id.equals(Store.APPROVAL_NOTICE_USER) && !u.id.equals(Store.PERMISSION_NOTICE_USER))
                list.add(u);
        return list;
    }

    private void profile(User u, JsonNode body, boolean create) {
        String nick = field(body, "Nickname");
        if (create && (nick == null || nick.trim().isEmpty()))
            throw new ApiError(500, "Nickname", "Required");
        if (nick != null)
            u.nickname = nick;
        if (field(body, "Birthdate") != null)
            u.birthdate = field(body, "Birthdate");
        if (field(body, "Description") != null || create)
            u.description = field(body, "Description");
    }

    private User reachable(User me, String userId) {
        User other = store.userById(userId);
        if (store.blockedEitherWay(me, other))
            throw new ApiError(500, "To", "Blocked");
        return other;
    }

    private Image seenImage(User me, JsonNode body) {
        String userId = field(body, "UserId"), imageId = field(body, "ImageId");
        // The app names a user's main photo by the user's id when it has no image id to hand (LikeCommandHandler).
        if (imageId != null && imageId.equals(userId) && store.users.containsKey(userId))
            imageId = store.users.get(userId).mainImageId;
        Image i = store.image(userId, imageId);
        if (!store.maySee(i, me.id))
            throw new ApiError(500, "ImageId", "Forbidden");
        return i;
    }

    private Gossip gossip(JsonNode body) {
        Gossip g = store.gossips.get(field(body, "GossipId"));
        String target = field(body, "UserId");
        if (g == null || (target != null && !g.target.equals(target)))
            throw new ApiError(500, "GossipId", "NotFound");
        return g;
    }

    private Object addImage(User me, JsonNode body) {
        Image i = new Image();
        try {
            i.image = Base64.getMimeDecoder().decode(field(body, "Image"));
            i.thumbnail = Base64.getMimeDecoder().decode(field(body, "Thumbnail"));
        } catch (RuntimeException e) {
            throw new ApiError(500, "Image", "Invalid");
        }
        if (i.image.length == 0 || i.thumbnail.length == 0)
            throw new ApiError(500, "Image", "Invalid");
        i.id = store.newId(20);
        i.seq = ++store.seq;
        i.userId = me.id;
        i.date = System.currentTimeMillis();
        i.isPrivate = Boolean.TRUE.equals(bool(body, "IsPrivate"));
        i.approvalState = server.settings.autoApprove ? "Approved" : "None";
        if (server.settings.autoApprove && !i.isPrivate)
            i.feedDate = i.date;
        store.images.put(i.id, i);
        if (Boolean.TRUE.equals(bool(body, "IsMainImage")) || me.mainImageId == null)
            me.mainImageId = i.id;
        return i.id;
    }

    private Object nearby(JsonNode body) {
        final double[] here = StubServer.point(field(body, "Location"));
        boolean onlineOnly = "Online".equals(field(body, "Filter"));
        List<User> list = new ArrayList<User>();
        for (User u : profiles())
            if (!onlineOnly || store.isOnline(u))
                list.add(u);
        Collections.sort(list, new Comparator<User>() {
            public int compare(User a, User b) {
                if (here != null && (a.location != null || b.location != null)) {
                    if (a.location == null || b.location == null)
                        return a.location == null ? 1 : -1;
                    int c = Double.compare(StubServer.distance(here, a.location), StubServer.distance(here, b.location));
                    if (c != 0)
                        return c;
                }
                return Long.compare(b.lastOnline, a.lastOnline);
            }
        });
        return map("Results", server.page(Store.ids(list), field(body, "ContinuationToken")),
                "Location", here == null ? field(body, "Location") : StubServer.wkt(here), "Accuracy", here == null ? "Low" : "High");
    }

    private Object interactions(User me, String lastId, String token) {
        List<Message> mine = new ArrayList<Message>();
        for (Message m : store.messages) {
            boolean involved = me.id.equals(m.to) || (me.id.equals(m.from) && !"MessageReceived".equals(m.type));
            if (involved && (lastId == null || m.id.compareTo(lastId) > 0))
                mine.add(m);
        }
        Map<String, Object> page = server.page(mine, token);
        List<Object> out = new ArrayList<Object>();
        for (Object o : (List<?>) page.get("Results")) {
            Message m = (Message) o;
            if (me.id.equals(m.to))
                store.delivered(m);
            out.add(store.dto(m));
        }
        page.put("Results", out);
        return page;
    }

    private Object feed(User me, String token) {
        List<Object[]> items = new ArrayList<Object[]>();
        for (Image i : store.images.values()) {
            User owner = store.users.get(i.userId);
            if (i.feedDate > 0 && !i.isPrivate && "Approved".equals(i.approvalState) && !store.blockedEitherWay(me, owner))
                items.add(new Object[]{i.feedDate, map("Id", i.id, "UserId", i.userId, "Type", "Image")});
        }
        for (Gossip g : store.gossips.values())
            if (!g.blurred && !store.blockedEitherWay(me, store.users.get(g.target)))
                items.add(new Object[]{g.date, map("Id", g.id, "UserId", g.target, "Type", "Gossip")});
        Collections.sort(items, new Comparator<Object[]>() {
            public int compare(Object[] a, Object[] b) {
                return Long.compare((Long) b[0], (Long) a[0]);
            }
        });
        List<Object> out = new ArrayList<Object>();
        for (Object[] i : items)
            out.add(i[1]);
        return server.page(out, token);
    }

    private Object translation(String location) throws Exception {
        double[] p = StubServer.point(location);
        if (p == null)
            return null;
        Object[] best = null;
        for (Object[] l : LOCALES)
            if (best == null || StubServer.distance(p, new double[]{(Double) l[1], (Double) l[2]})
                    < StubServer.distance(p, new double[]{(Double) best[1], (Double) best[2]}))
                best = l;
        String locale = (String) best[0];
        if (locale.equals("en"))
            return null;
        for (Map.Entry<String, String> e : sourceStrings().entrySet())
            if (!store.translations.containsKey(locale + "|" + e.getKey()))
                return map("Locale", locale, "Key", e.getKey(), "Translation", null, "Source", e.getValue());
        return null;
    }

    /** The app's English strings (res/values/strings.xml, path from the matchup.stringsXml setting). */
    private Map<String, String> sourceStrings() throws Exception {
        if (sourceStrings == null) {
            sourceStrings = new java.util.LinkedHashMap<String, String>();
            File f = new File(server.settings.stringsXml);
            if (f.isFile()) {
                Matcher m = Pattern.compile("<string\\s+name=\"([^\"]+)\"[^>]*>(.*?)</string>", Pattern.DOTALL)
                        .matcher(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
                while (m.find())
                    sourceStrings.put(m.group(1), m.group(2));
            }
        }
        return sourceStrings;
    }

    // ---- administration ----

    private Object administration(User me, String action, JsonNode body) {
        String permission = store.permission(me);
        boolean admin = "Admin".equals(permission), approver = admin || "ImageApprover".equals(permission);
        switch (action) {
            case "GetUserSettings": {
                long now = System.currentTimeMillis();
                if (me.banUntil > 0 && now >= me.banUntil) {
                    me.banUntil = 0;
                    me.strikes = 0;
                }
                return map("Permission", permission, "UserOnlineSettings", map("OnlineHours", server.settings.onlineHours),
                        "UserVideoSettings", map("Expiry", Math.max(0, me.banUntil - now), "AmountOfStrikes", me.strikes));
            }
            case "RequestImageApprover":
                if (server.settings.grantApproverRequests && !me.approver) {
                    me.approver = true;
                    store.interaction("Text", Store.PERMISSION_NOTICE_USER, me.id, "You are now an image approver.", null);
                }
                return null;
            case "GetUserImagesWaitingForApproval": {
                require(admin);
                List<Object> list = new ArrayList<Object>();
                for (Image i : waiting())
                    list.add(approvalItem(i));
                return server.page(list, text(body));
            }
            case "GetUserImagesWaitingForApprovalSuggestion": {
                require(approver);
                Image after = store.images.get(text(body));
                List<Object> list = new ArrayList<Object>();
                String last = null;
                boolean more = false;
                for (Image i : waiting())
                    if (!i.userId.equals(me.id) && !i.suggestions.containsKey(me.id) && (after == null || i.seq > after.seq)) {
                        if (list.size() == server.settings.pageSize) {
                            more = true;
                            break;
                        }
                        list.add(approvalItem(i));
                        last = i.id;
                    }
                return map("Results", list, "ContinuationToken", more ? last : null, "HasMoreResults", more);
            }
            case "ChangeApprovalStateBatch":
                require(admin);
                for (JsonNode r : body.path("Requests"))
                    decide(store.image(null, field(r, "Id")), field(r, "ApprovalState"));
                return null;
            case "SuggestApprovalForImage":
            case "SuggestRejectionForImage": {
                require(approver);
                Image i = store.image(null, text(body));
                i.suggestions.put(me.id, action.startsWith("SuggestApproval"));
                int[] w = weights(i);
                int threshold = server.settings.approvalThreshold;
                if (w[0] >= threshold && w[0] > w[1])
                    decide(i, "Approved");
                else if (w[1] >= threshold && w[1] > w[0])
                    decide(i, "Rejected");
                return null;
            }
            case "ApproveUserImage":
            case "RejectUserImage":
                require(admin);
                decide(store.image(null, text(body)), action.startsWith("Approve") ? "Approved" : "Rejected");
                return null;
            case "AddImageToRecentFeed": {
                require(admin);
                Image i = store.image(null, text(body));
                if (i.isPrivate || !"Approved".equals(i.approvalState))
                    throw new ApiError(500, "ImageId", "NotApproved");
                i.feedDate = System.currentTimeMillis();
                return null;
            }
            default:
                throw new ApiError(404, "Path", "NotFound");
        }
    }

    private static void require(boolean allowed) {
        if (!allowed)
            throw new ApiError(500, "Permission", "Forbidden");
    }

    private List<Image> waiting() {
        List<Image> list = new ArrayList<Image>();
        for (Image i : store.images.values())
            if (!i.isPrivate && "None".equals(i.approvalState))
                list.add(i);
        return list;
    }

    /** {approve weight, reject weight}: an admin's suggestion weighs 2, an approver's 1. */
    private int[] weights(Image i) {
        int[] w = new int[2];
        for (Map.Entry<String, Boolean> e : i.suggestions.entrySet()) {
            User u = store.users.get(e.getKey());
            int weight = u != null && "Admin".equals(store.permission(u)) ? 2 : 1;
            w[e.getValue() ? 0 : 1] += weight;
        }
        return w;
    }

    private Map<String, Object> approvalItem(Image i) {
        int approvals = 0, rejections = 0;
        for (Boolean b : i.suggestions.values()) {
            if (b)
                approvals++;
            else
                rejections++;
        }
        int[] w = weights(i);
        String suggested = w[0] > w[1] ? "Approved" : w[1] > w[0] ? "Rejected" : "None";
        return map("Id", i.id, "UserId", i.userId, "ImageId", i.id, "ApprovalState", i.approvalState,
                "SuggestedApprovalStatus", suggested, "SuggestedApprovalsCount", approvals, "SuggestedRejectionsCount", rejections,
                "WeightedApprovalCount", w[0], "WeightedApprovalPercentage", w[0] + w[1] == 0 ? 0.0 : w[0] * 100.0 / (w[0] + w[1]));
    }

    /** Sets an image's approval state; approved public images enter the feed; the owner gets a notice. */
    private void decide(Image i, String state) {
        if (!"Approved".equals(state) && !"Rejected".equals(state) && !"None".equals(state))
            throw new ApiError(500, "ApprovalState", "Invalid");
        if (state.equals(i.approvalState))
            return;
        i.approvalState = state;
        i.feedDate = "Approved".equals(state) && !i.isPrivate ? System.currentTimeMillis() : 0;
        if (!"None".equals(state))
            store.interaction("Text", Store.APPROVAL_NOTICE_USER, i.userId,
                    "Approved".equals(state) ? "Your photo was approved." : "Your photo was not approved.", null);
    }
}
