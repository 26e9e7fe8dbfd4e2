// Seed data of the stub server, loaded at start: the users near the device's location that the launcher and
// the tests use (seed.json beside this class; -Dmatchup.seed names another file, "none" loads nothing). Each
// user's photos are approved public images drawn here as plain coloured placeholders.
package net.wellevo.matchup.stubserver;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.codehaus.jackson.JsonNode;

import static net.wellevo.matchup.stubserver.StubServer.field;

class Seed {

    static final String SOURCE_FILE = "stubs/server/net/wellevo/matchup/stubserver/seed.json";

    static void load(Store store) {
        String file = System.getProperty("matchup.seed");
        if ("none".equals(file))
            return;
        JsonNode root;
        try {
            InputStream in = file == null ? Seed.class.getResourceAsStream("seed.json") : null;
            if (in == null)
                in = new FileInputStream(file != null ? file : SOURCE_FILE);
            try {
                root = StubServer.MAPPER.readTree(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new IllegalStateException("seed.json could not be read", e);
        }
        long now = System.currentTimeMillis();
        for (JsonNode n : root.path("Users")) {
            Store.User u = new Store.User();
            u.id = field(n, "Id");
            u.nickname = field(n, "Nickname");
            u.birthdate = field(n, "Birthdate");
            u.description = field(n, "Description");
            u.location = StubServer.point(field(n, "Location"));
            u.lastOnline = now - n.path("HoursAgo").asLong() * 3600000L;
            u.shortcut = Long.toString(++store.seq, 36);
            for (JsonNode colour : n.path("Images")) {
                Store.Image i = new Store.Image();
                i.id = store.newId(20);
                i.seq = ++store.seq;
                i.userId = u.id;
                i.date = now;
                i.approvalState = "Approved";
                int rgb = Integer.parseInt(colour.asText(), 16);
                i.image = picture(rgb, 480);
                i.thumbnail = picture(rgb, 120);
                store.images.put(i.id, i);
                if (u.mainImageId == null)
                    u.mainImageId = i.id;
            }
            store.users.put(u.id, u);
        }
        for (JsonNode n : root.path("Users"))
            for (JsonNode followed : n.path("Following")) {
                store.users.get(field(n, "Id")).following.add(followed.asText());
                store.users.get(followed.asText()).followers.add(field(n, "Id"));
            }
    }

    /** A placeholder photo: a lighter head and shoulders on the colour. */
    static byte[] picture(int rgb, int size) {
        int light = 0xff000000 | ((rgb & 0xfefefe) >> 1) + 0x7f7f7f;
        int[] px = new int[size * size];
        for (int y = 0; y < size; y++)
            for (int x = 0; x < size; x++) {
                double dx = x - size / 2.0, head = Math.hypot(dx, y - size * 0.4), body = Math.hypot(dx / 1.6, y - size * 1.05);
                px[y * size + x] = head < size * 0.18 || body < size * 0.3 ? light : 0xff000000 | rgb;
            }
        return StubServer.png(px, size, size);
    }
}
