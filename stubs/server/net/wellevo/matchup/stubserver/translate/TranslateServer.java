// Replaces the Pootle translation server that the translate tool talks to (translate/services/PootleService
// through RetrofitClient, base URL Config.getTranslateAddress()): GET api/v1/languages/,
// api/v1/translation-projects/{id}/, api/v1/units/?store={id}&state={n}, api/v1/units/{id}/ and
// PATCH api/v1/units/{id}/, with the JSON shapes of translate/models. In memory, on 127.0.0.1.
// Data: translate-data.json beside this class (file named by -Dmatchup.translate.data, else the class path,
// else the source tree). Accepted Basic credentials: -Dmatchup.translate.user / -Dmatchup.translate.password
// (default anonymous / anonymous, what RetrofitClient sends). Runs inside another server: mount(server, "/translate/").
package net.wellevo.matchup.stubserver.translate;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TranslateServer implements HttpHandler {

    static final String SOURCE_FILE = "stubs/server/net/wellevo/matchup/stubserver/translate/translate-data.json";
    static final String API = "/api/v1/";
    static final Pattern PROJECT = Pattern.compile("api/v1/translation-projects/(\\d+)/?");
    static final Pattern UNITS = Pattern.compile("api/v1/units/?");
    static final Pattern UNIT = Pattern.compile("api/v1/units/(\\d+)/?");

    /** Pootle unit states, as TermViewModel reads them. */
    static final int UNTRANSLATED = 0;

    static class Language {
        String code, fullname;
        List<Integer> translation_projects;
    }

    static class Project {
        int id;
        List<Integer> stores;
    }

    static class Unit {
        int id, store, state;
        String source_f, target_f, translator_comment;
        /** Only in the data file: the suggestions the comment starts with ({"suggestions":[...]}). */
        JsonElement suggestions;
    }

    static class Data {
        List<Language> languages;
        List<Project> projects;
        List<Unit> units;
    }

    private static final Gson GSON = new Gson();
    private static Data data;

    private final String authorization;

    public TranslateServer() {
        String user = System.getProperty("matchup.translate.user", "anonymous");
        String password = System.getProperty("matchup.translate.password", "anonymous");
        authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    /** Registers the API on another server under contextPath (e.g. "/translate/"); loads the data once. */
    public static void mount(HttpServer server, String contextPath) {
        synchronized (TranslateServer.class) {
            if (data == null) {
                reset();
            }
        }
        server.createContext(contextPath, new TranslateServer());
    }

    /** Reloads the data file, dropping every change made since. */
    public static synchronized void reset() {
        try {
            String file = System.getProperty("matchup.translate.data");
            InputStream in = file == null ? TranslateServer.class.getResourceAsStream("translate-data.json") : null;
            if (in == null) {
                in = new FileInputStream(file != null ? file : SOURCE_FILE);
            }
            try {
                data = GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Data.class);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new IllegalStateException("translate-data.json could not be read", e);
        }
        for (Unit unit : data.units) {
            if (unit.translator_comment == null && unit.suggestions != null) {
                JsonObject comment = new JsonObject();
                comment.add("suggestions", unit.suggestions);
                unit.translator_comment = GSON.toJson(comment);
            }
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"Pootle\"");
                send(exchange, 401, error("Authentication required"));
                return;
            }
            String context = exchange.getHttpContext().getPath();
            String path = exchange.getRequestURI().getPath().substring(context.length());
            if (path.startsWith("/")) {
                path = path.substring(1);
            }
            String method = exchange.getRequestMethod();
            Matcher m;
            synchronized (TranslateServer.class) {
                if (path.matches("api/v1/languages/?")) {
                    allow(method, "GET");
                    send(exchange, 200, list(languages()));
                } else if ((m = PROJECT.matcher(path)).matches()) {
                    allow(method, "GET");
                    Project project = project(Integer.parseInt(m.group(1)));
                    send(exchange, project == null ? 404 : 200, project == null ? error("No such project") : project(project));
                } else if (UNITS.matcher(path).matches()) {
                    allow(method, "GET");
                    send(exchange, 200, list(units(query(exchange))));
                } else if ((m = UNIT.matcher(path)).matches()) {
                    Unit unit = unit(Integer.parseInt(m.group(1)));
                    if (unit == null) {
                        send(exchange, 404, error("No such unit"));
                    } else if (method.equals("PATCH")) {
                        update(unit, JsonParser.parseString(body(exchange)).getAsJsonObject());
                        send(exchange, 202, null);
                    } else {
                        allow(method, "GET");
                        send(exchange, 200, unit(unit));
                    }
                } else {
                    send(exchange, 404, error("No such resource"));
                }
            }
        } catch (MethodNotAllowed e) {
            send(exchange, 405, error("Method not allowed"));
        } catch (RuntimeException e) {
            send(exchange, 400, error(String.valueOf(e.getMessage())));
        } finally {
            exchange.close();
        }
    }

    private static List<Object> languages() {
        List<Object> result = new ArrayList<Object>();
        for (int i = 0; i < data.languages.size(); i++) {
            Language language = data.languages.get(i);
            List<String> projects = new ArrayList<String>();
            for (Integer id : language.translation_projects) {
                projects.add(API + "translation-projects/" + id + "/");
            }
            Map<String, Object> json = new LinkedHashMap<String, Object>();
            json.put("code", language.code);
            json.put("fullname", language.fullname);
            json.put("resource_uri", API + "languages/" + (i + 1) + "/");
            json.put("translation_projects", projects);
            result.add(json);
        }
        return result;
    }

    private static Project project(int id) {
        for (Project project : data.projects) {
            if (project.id == id) {
                return project;
            }
        }
        return null;
    }

    private static Map<String, Object> project(Project project) {
        List<String> stores = new ArrayList<String>();
        for (Integer id : project.stores) {
            stores.add(API + "stores/" + id + "/");
        }
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        json.put("resource_uri", API + "translation-projects/" + project.id + "/");
        json.put("stores", stores);
        return json;
    }

    /** The units of ?store={id}, of ?state={n} if given, in the data file's order. */
    private static List<Object> units(Map<String, String> query) {
        List<Object> result = new ArrayList<Object>();
        for (Unit unit : data.units) {
            if ((query.get("store") == null || query.get("store").equals(String.valueOf(unit.store)))
                    && (query.get("state") == null || Integer.parseInt(query.get("state")) == unit.state)) {
                result.add(unit(unit));
            }
        }
        return result;
    }

    private static Unit unit(int id) {
        for (Unit unit : data.units) {
            if (unit.id == id) {
                return unit;
            }
        }
        return null;
    }

    private static Map<String, Object> unit(Unit unit) {
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        json.put("resource_uri", API + "units/" + unit.id + "/");
        json.put("store", API + "stores/" + unit.store + "/");
        json.put("source_f", unit.source_f);
        json.put("target_f", unit.target_f == null ? "" : unit.target_f);
        json.put("state", unit.state);
        json.put("translator_comment", unit.translator_comment == null ? "" : unit.translator_comment);
        return json;
    }

    /** PATCH: only the fields present in the body change (the app leaves out target_f when it is null). */
    private static void update(Unit unit, JsonObject body) {
        if (body.has("translator_comment")) {
            unit.translator_comment = body.get("translator_comment").isJsonNull() ? "" : body.get("translator_comment").getAsString();
        }
        if (body.has("target_f")) {
            unit.target_f = body.get("target_f").isJsonNull() ? "" : body.get("target_f").getAsString();
        }
        if (body.has("state")) {
            unit.state = body.get("state").isJsonNull() ? UNTRANSLATED : body.get("state").getAsInt();
        }
    }

    private static Map<String, Object> list(List<Object> objects) {
        Map<String, Object> meta = new LinkedHashMap<String, Object>();
        meta.put("total_count", objects.size());
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        json.put("meta", meta);
        json.put("objects", objects);
        return json;
    }

    private static Map<String, Object> error(String message) {
        return Collections.<String, Object>singletonMap("error", message);
    }

    private static class MethodNotAllowed extends RuntimeException {
    }

    private static void allow(String method, String allowed) {
        if (!method.equals(allowed)) {
            throw new MethodNotAllowed();
        }
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    try {
                        query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                    } catch (IOException e) {
                        throw new IllegalArgumentException(e);
                    }
                }
            }
        }
        return query;
    }

    private static String body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, Object json) throws IOException {
        if (json == null) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        byte[] bytes = GSON.toJson(json).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
