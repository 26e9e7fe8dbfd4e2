// Replaces the identity server (Config.getIdsrvHostAddress() + "api/Identity/...", and api/Identity/Create and
// Delete on the API host): a plain sign-in stand-in that really keeps accounts with salted password hashes,
// draws and checks captchas, checks the client credentials, and resets passwords (the reset token of a
// forgotten password is printed instead of mailed).
package net.wellevo.matchup.stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.codehaus.jackson.JsonNode;

import net.wellevo.matchup.stubserver.StubServer.ApiError;

import static net.wellevo.matchup.stubserver.StubServer.field;
import static net.wellevo.matchup.stubserver.StubServer.map;
import static net.wellevo.matchup.stubserver.StubServer.text;

class Identity {

    /** 3x5 bitmaps of the digits 0-9, rows top to bottom, 3 bits a row. */
    private static final int[] DIGITS = {075557, 026227, 071747, 071717, 055711, 074717, 074757, 071222, 075757, 075717};
    private static final long CAPTCHA_MILLIS = 10 * 60 * 1000;

    private final StubServer server;
    private final Store store;
    /** cypher -> {code, expiry}. */
    private final Map<String, Object[]> captchas = new HashMap<String, Object[]>();

    Identity(StubServer server) {
        this.server = server;
        this.store = server.store;
    }

    Object handle(HttpExchange ex, String action, JsonNode body) {
        synchronized (store) {
            checkClient(ex);
            switch (action) {
                case "GetCaptchaImage":
                    return captcha();
                case "Create": {
                    String username = field(body, "Username"), password = field(body, "Password");
                    JsonNode c = body == null ? null : body.get("Captcha");
                    Object[] expected = captchas.remove(String.valueOf(field(c, "CaptchaCypher")));
                    String code = field(c, "Code");
                    if (expected == null || (Long) expected[1] < System.currentTimeMillis() || code == null
                            || !code.trim().equalsIgnoreCase((String) expected[0]))
                        throw new ApiError(500, "Captcha", "InvalidVerification");
                    if (username == null || !username.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
                        throw new ApiError(500, "Username", "Invalid");
                    if (password == null || password.length() < 6)
                        throw new ApiError(500, "Password", "Invalid");
                    if (store.accounts.containsKey(username.toLowerCase()))
                        throw new ApiError(500, "Username", "FieldAlreadyExists");
                    store.createAccount(username, password);
                    return null;
                }
                case "Login":
                    checked(field(body, "Email"), field(body, "Password"), 400);
                    return null;
                case "ForgotPassword": {
                    Store.Account a = store.accounts.get(String.valueOf(text(body)).toLowerCase());
                    if (a != null && a.hash != null) {
                        a.resetToken = store.newId(12);
                        System.out.println("Matchup stub identity: password reset token for " + a.username + ": " + a.resetToken);
                    }
                    return null;
                }
                case "ResetPassword": {
                    Store.Account a = checked(field(body, "Username"), field(body, "Password"), 500);
                    String next = field(body, "NewPassword");
                    if (next == null || next.length() < 6)
                        throw new ApiError(500, "NewPassword", "Invalid");
                    store.setPassword(a, next);
                    a.resetToken = null;
                    return null;
                }
                case "Delete": {
                    Store.Account a = checked(field(body, "Username"), field(body, "Password"), 500);
                    store.accounts.remove(a.username.toLowerCase());
                    Store.User u = store.users.get(a.userId);
                    if (u != null)
                        store.removeUser(u);
                    return null;
                }
                default:
                    throw new ApiError(404, "Path", "NotFound");
            }
        }
    }

    String code(String cypher) {
        synchronized (store) {
            Object[] c = captchas.get(cypher);
            return c == null ? null : (String) c[0];
        }
    }

    /** The password may also be the reset token of a forgotten password. */
    private Store.Account checked(String username, String password, int failCode) {
        Store.Account a = username == null ? null : store.accounts.get(username.toLowerCase());
        if (a == null || !(store.checkPassword(a, password) || (a.resetToken != null && a.resetToken.equals(password))))
            throw new ApiError(failCode, "Password", "InvalidCredentials");
        return a;
    }

    /** "Authorization: Matchup <secret>" or "<client id> <secret>". */
    private void checkClient(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        int sp = h == null ? -1 : h.indexOf(' ');
        String id = sp < 0 ? null : h.substring(0, sp), secret = sp < 0 ? null : h.substring(sp + 1).trim();
        if (id == null || !(id.equals("Matchup") || id.equals(server.settings.clientId)) || !server.settings.clientSecret.equals(secret))
            throw new ApiError(401, "Client", "Unauthorized");
    }

    private Object captcha() {
        long now = System.currentTimeMillis();
        for (Iterator<Object[]> it = captchas.values().iterator(); it.hasNext(); )
            if ((Long) it.next()[1] < now)
                it.remove();
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 5; i++)
            code.append(store.random.nextInt(10));
        String cypher = store.newId(32);
        captchas.put(cypher, new Object[]{code.toString(), now + CAPTCHA_MILLIS});

        int w = 160, h = 60, scale = 6;
        int[] px = new int[w * h];
        for (int i = 0; i < px.length; i++)
            px[i] = 0xffeeeeee - (store.random.nextInt(24) * 0x010101);
        for (int d = 0; d < code.length(); d++) {
            int bits = DIGITS[code.charAt(d) - '0'];
            int x0 = 12 + d * 28 + store.random.nextInt(5), y0 = 10 + store.random.nextInt(12);
            int color = 0xff000000 | (store.random.nextInt(120) << 16) | (store.random.nextInt(120) << 8) | store.random.nextInt(120);
            for (int r = 0; r < 5; r++)
                for (int c = 0; c < 3; c++)
                    if ((bits >> ((4 - r) * 3 + (2 - c)) & 1) != 0)
                        for (int y = 0; y < scale; y++)
                            for (int x = 0; x < scale; x++)
                                px[(y0 + r * scale + y) * w + x0 + c * scale + x] = color;
        }
        for (int line = 0; line < 4; line++) {
            int y = store.random.nextInt(h), dy = store.random.nextInt(3) - 1;
            for (int x = 0; x < w; x++, y = Math.max(0, Math.min(h - 1, y + (x % 7 == 0 ? dy : 0))))
                px[y * w + x] = 0xff555555;
        }
        return map("CaptchaCypher", cypher, "CaptchaImage", Base64.getEncoder().encodeToString(StubServer.png(px, w, h)));
    }
}
