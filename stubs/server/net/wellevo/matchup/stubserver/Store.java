// Replaces the Matchup servers' storage: the in-memory data of the stub server (identity accounts, user
// profiles, images and their bytes, follows, likes, blocks, permissions, interactions, gossip, reports),
// the resolution of the Authorization header to a user, and the DTOs built from that data.
package net.wellevo.matchup.stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class Store {

    /** Senders of system notices; the app refreshes the account / the admin settings on interactions from them. */
    static final String APPROVAL_NOTICE_USER = "00e43637cdcf84b9a932ec";
    static final String PERMISSION_NOTICE_USER = "006a9a376812037373398f";

    static class Account {
        String username;
        byte[] salt;
        byte[] hash;
        String userId;
        String resetToken;
    }

    static class User {
        String id;
        String nickname, birthdate, description, shortcut;
        double[] location;
        long lastOnline;
        String mainImageId;
        Set<String> following = new LinkedHashSet<String>(), followers = new LinkedHashSet<String>();
        Set<String> blocked = new LinkedHashSet<String>();
        /** grantee user id -> private image ids of this user the grantee may see. */
        Map<String, Set<String>> grants = new HashMap<String, Set<String>>();
        Set<String> devices = new LinkedHashSet<String>();
        boolean approver;
        long strikes, banUntil;
    }

    static class Image {
        String id, userId, approvalState;
        long seq, date, feedDate;
        boolean isPrivate;
        byte[] image, thumbnail;
        Set<String> likers = new LinkedHashSet<String>();
        /** suggester user id -> true for approve, false for reject. */
        Map<String, Boolean> suggestions = new LinkedHashMap<String, Boolean>();
    }

    static class Message {
        String id, type, from, to, tag;
        Object content;
        long date;
        boolean wasReceived;
    }

    static class Gossip {
        String id, target, text, iconId;
        long date;
        boolean blurred;
        Set<String> likers = new LinkedHashSet<String>();
    }

    final StubServer server;
    final SecureRandom random = new SecureRandom();
    final Map<String, Account> accounts = new HashMap<String, Account>();
    final Map<String, User> users = new LinkedHashMap<String, User>();
    final Map<String, Image> images = new LinkedHashMap<String, Image>();
    final List<Message> messages = new ArrayList<Message>();
    final Map<String, Gossip> gossips = new LinkedHashMap<String, Gossip>();
    final Map<String, String> iconIds = new HashMap<String, String>();
    final Map<String, byte[]> icons = new HashMap<String, byte[]>();
    final List<Map<String, Object>> reports = new ArrayList<Map<String, Object>>();
    final Map<String, String> translations = new LinkedHashMap<String, String>();
    long seq;

    Store(StubServer server) {
        this.server = server;
        for (String id : new String[]{APPROVAL_NOTICE_USER, PERMISSION_NOTICE_USER}) {
            User u = new User();
            u.id = id;
            u.nickname = "Matchup";
            users.put(id, u);
        }
    }

    String newId(int hexChars) {
        StringBuilder sb = new StringBuilder();
        while (sb.length() < hexChars)
            sb.append(Integer.toHexString(random.nextInt(16)));
        return sb.toString();
    }

    // ---- identity accounts ----

    Account createAccount(String username, String password) {
        Account a = new Account();
        a.username = username;
        a.userId = newId(22);
        setPassword(a, password);
        accounts.put(username.toLowerCase(), a);
        return a;
    }

    void setPassword(Account a, String password) {
        a.salt = new byte[16];
        random.nextBytes(a.salt);
        a.hash = hash(a.salt, password);
    }

    boolean checkPassword(Account a, String password) {
        return a != null && a.hash != null && password != null && MessageDigest.isEqual(a.hash, hash(a.salt, password));
    }

    private static byte[] hash(byte[] salt, String password) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(salt);
            return md.digest(password.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The account an Authorization value names: "Basic email:password" or "OAuth <facebook token>". */
    Account resolve(String scheme, String token) {
        if (scheme == null || token == null)
            return null;
        if ("Basic".equalsIgnoreCase(scheme)) {
            int i = token.indexOf(':');
            if (i < 0)
                return null;
            Account a = accounts.get(token.substring(0, i).toLowerCase());
            String password = token.substring(i + 1);
            // As on the identity host, the reset token of a forgotten password stands for the password until it is changed.
            return checkPassword(a, password) || (a != null && a.resetToken != null && a.resetToken.equals(password)) ? a : null;
        }
        if ("OAuth".equalsIgnoreCase(scheme)) {
            // Facebook sign-in stand-in: each access token is its own account, made on first use.
            String key = "facebook:" + token;
            Account a = accounts.get(key);
            if (a == null) {
                a = new Account();
                a.username = key;
                a.userId = newId(22);
                accounts.put(key, a);
            }
            return a;
        }
        return null;
    }

    /** The signed-in account of a request with user authorization; 401 without valid credentials. */
    Account account(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        int sp = h == null ? -1 : h.indexOf(' ');
        Account a = sp < 0 ? null : resolve(h.substring(0, sp), h.substring(sp + 1).trim());
        if (a == null)
            throw new StubServer.ApiError(401, "Authorization", "Unauthorized");
        User u = users.get(a.userId);
        if (u != null)
            u.lastOnline = System.currentTimeMillis();
        return a;
    }

    /** The signed-in user's profile; 500 NotRegistered while the account has no profile. */
    User user(HttpExchange ex) {
        User u = users.get(account(ex).userId);
        if (u == null)
            throw new StubServer.ApiError(500, "User", "NotRegistered");
        return u;
    }

    User userById(String id) {
        User u = id == null ? null : users.get(id);
        if (u == null)
            throw new StubServer.ApiError(500, "UserId", "NotFound");
        return u;
    }

    Image image(String userId, String imageId) {
        Image i = imageId == null ? null : images.get(imageId);
        if (i == null || (userId != null && !i.userId.equals(userId)))
            throw new StubServer.ApiError(500, "ImageId", "NotFound");
        return i;
    }

    Account accountOf(String userId) {
        for (Account a : accounts.values())
            if (a.userId.equals(userId))
                return a;
        return null;
    }

    // ---- rules ----

    String permission(User u) {
        Account a = accountOf(u.id);
        if (listed(server.settings.admins, u, a))
            return "Admin";
        if (u.approver || listed(server.settings.approvers, u, a))
            return "ImageApprover";
        return "None";
    }

    private static boolean listed(String list, User u, Account a) {
        for (String s : list.split(",")) {
            s = s.trim();
            if (!s.isEmpty() && (s.equals(u.id) || (a != null && s.equalsIgnoreCase(a.username))))
                return true;
        }
        return false;
    }

    boolean isOnline(User u) {
        return server.hubs.isConnected(u.id) || System.currentTimeMillis() - u.lastOnline <= server.settings.onlineHours * 3600000L;
    }

    boolean isApproved(User u) {
        Image main = u.mainImageId == null ? null : images.get(u.mainImageId);
        return main != null && !main.isPrivate && "Approved".equals(main.approvalState);
    }

    /** May viewer see the image: own, public, or a private one the owner granted to the viewer. */
    boolean maySee(Image i, String viewerId) {
        if (!i.isPrivate || i.userId.equals(viewerId))
            return true;
        Set<String> g = users.get(i.userId).grants.get(viewerId);
        return g != null && g.contains(i.id);
    }

    boolean blockedEitherWay(User a, User b) {
        return a.blocked.contains(b.id) || b.blocked.contains(a.id);
    }

    int amountOfGossips(User u) {
        int n = 0;
        for (Gossip g : gossips.values())
            if (g.target.equals(u.id))
                n++;
        return n;
    }

    List<Image> imagesOf(String userId) {
        List<Image> list = new ArrayList<Image>();
        for (Image i : images.values())
            if (i.userId.equals(userId))
                list.add(0, i);
        return list;
    }

    void removeUser(User u) {
        users.remove(u.id);
        for (Image i : imagesOf(u.id))
            images.remove(i.id);
        for (User o : users.values()) {
            o.following.remove(u.id);
            o.followers.remove(u.id);
            o.grants.remove(u.id);
        }
        for (Image i : images.values()) {
            i.likers.remove(u.id);
            i.suggestions.remove(u.id);
        }
        for (Gossip g : new ArrayList<Gossip>(gossips.values())) {
            g.likers.remove(u.id);
            if (g.target.equals(u.id))
                gossips.remove(g.id);
        }
    }

    // ---- interactions ----

    /** Stores an interaction (UserMessageRepresentationDTO) and pushes it to both users' MessagingHub connections. */
    Message interaction(String type, String from, String to, Object content, String tag) {
        Message m = new Message();
        m.id = String.format("%015d", ++seq);
        m.type = type;
        m.from = from;
        m.to = to;
        m.content = content;
        m.tag = tag;
        m.date = System.currentTimeMillis();
        messages.add(m);
        server.hubs.pushInteraction(m);
        return m;
    }

    /** The receiver got a Text/ImagesIds message: mark it and send the sender a MessageReceived confirmation. */
    void delivered(Message m) {
        if (!m.wasReceived && ("Text".equals(m.type) || "ImagesIds".equals(m.type))) {
            m.wasReceived = true;
            interaction("MessageReceived", m.to, m.from, m.id, m.tag);
        }
    }

    Map<String, Object> dto(Message m) {
        return StubServer.map("Id", m.id, "Type", m.type, "DateTime", StubServer.date(m.date), "To", m.to,
                "From", m.from, "Content", m.content, "WasReceived", m.wasReceived, "Tag", m.tag);
    }

    // ---- DTOs ----

    /** Base64 of the main image's thumbnail; "" when it is private to this viewer; null without one. */
    String thumbnail(User u, String viewerId) {
        Image main = u.mainImageId == null ? null : images.get(u.mainImageId);
        if (main == null)
            return null;
        if (!maySee(main, viewerId))
            return "";
        return Base64.getEncoder().encodeToString(main.thumbnail);
    }

    Map<String, Object> basic(User u, String viewerId) {
        return StubServer.map("IsApproved", isApproved(u), "Nickname", u.nickname, "Thumbnail", thumbnail(u, viewerId), "UserId", u.id);
    }

    Map<String, Object> filter(User u, String viewerId) {
        Map<String, Object> m = basic(u, viewerId);
        m.put("IsOnline", isOnline(u));
        m.put("LastOnline", StubServer.date(u.lastOnline));
        m.put("Location", StubServer.wkt(u.location));
        m.put("AmountOfGossips", amountOfGossips(u));
        return m;
    }

    Map<String, Object> publicUser(User u, String viewerId) {
        int publicImages = 0;
        for (Image i : imagesOf(u.id))
            if (!i.isPrivate)
                publicImages++;
        return StubServer.map("UserId", u.id, "Description", u.description, "Nickname", u.nickname,
                "Location", StubServer.wkt(u.location), "Birthdate", u.birthdate, "LastOnline", StubServer.date(u.lastOnline),
                "AmountOfFollowers", u.followers.size(), "AmountOfPublicImages", publicImages,
                "AmountOfGossips", amountOfGossips(u), "IsOnline", isOnline(u), "IsApproved", isApproved(u),
                "Thumbnail", thumbnail(u, viewerId));
    }

    Map<String, Object> imageDetails(Image i) {
        return StubServer.map("ImageId", i.id, "DateTime", StubServer.date(i.date), "AmountOfLikes", i.likers.size(),
                "IsPrivate", i.isPrivate, "ApprovalState", i.approvalState);
    }

    Map<String, Object> gossip(Gossip g, String viewerId, boolean withIcon) {
        Map<String, Object> m = StubServer.map("GossipId", g.id, "Date", StubServer.date(g.date), "Text", g.text,
                "AmountOfLikes", g.likers.size(), "IsLikedByMe", g.likers.contains(viewerId), "IconId", g.iconId,
                "IsBlurred", g.blurred);
        if (withIcon)
            m.put("Icon", Base64.getEncoder().encodeToString(icons.get(g.iconId)));
        return m;
    }

    /** The anonymous icon an author shows on one target's gossip wall: a coloured disc with a ring. */
    String iconFor(String authorId, String targetId) {
        String key = authorId + "/" + targetId;
        String id = iconIds.get(key);
        if (id == null) {
            id = newId(16);
            iconIds.put(key, id);
            int size = 64, c1 = 0xff000000 | random.nextInt(0xffffff), c2 = 0xff000000 | random.nextInt(0xffffff);
            int[] px = new int[size * size];
            for (int y = 0; y < size; y++)
                for (int x = 0; x < size; x++) {
                    double d = Math.hypot(x - 31.5, y - 31.5);
                    px[y * size + x] = d > 31 ? 0 : d > 24 ? c2 : c1;
                }
            icons.put(id, StubServer.png(px, size, size));
        }
        return id;
    }

    static List<String> ids(List<User> list) {
        List<String> out = new ArrayList<String>();
        for (User u : list)
            out.add(u.id);
        return out;
    }
}
