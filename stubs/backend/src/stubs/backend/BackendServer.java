// Stand-in for the app's REST backend: not the real service rebuilt, a small working replacement
// that does the same work on its own data (Store: users and sessions; Guide: channels and the
// programme guide; Media: playlists, segments and images). It also serves the config document the
// app fetches first and the HockeySDK 5.1.0 update service.
//
// Routes (http://127.0.0.1:PORT):
//   GET  /config                       the config document; its baseUrl is this server's /api/
//   GET  /api/2/apps/<appId>?format=json|apk   HockeySDK update check: version list / the package
//   GET  /logos/<any>.png              channel logos (placeholder PNG)
//   /api/...                           the IApi endpoints, playlists/<id>/playlist.m3u8 (the
//                                      multivariant list) and its renditions <WxH>.m3u8,
//                                      audio_<lang>.m3u8, subs_<lang>.m3u8, playlists/<id>/<start>.ts,
//                                      <start>-audio.ts and .vtt, tumblrs/<id>/<time>, latest.json
// Users and passwords: see Store.
//
// In-process: BackendServer server = BackendServer.start(0); ... server.stop();
// On its own:  java -cp <classes>:<gson.jar> stubs.backend.BackendServer 8080
package stubs.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BackendServer {
    /** The HockeyApp app id the config hands out (32 hex digits, as the SDK requires). */
    public static final String HOCKEY_APP_ID = "5f0c3a2b9d8e47a1b6c4e2f1a3d5b7c9";
    public static final String DEV_PIN = "820105";

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final List<String> RESOLUTIONS = Arrays.asList("auto", "1920x1080", "1280x720", "720x576");
    private static final List<String> AUDIO_LANGUAGES = Arrays.asList("und", "eng", "deu", "fra");
    private static final List<String> SUBTITLE_LANGUAGES = Arrays.asList("und", "eng", "deu", "zxx");
    private static final int LIST_LIMIT = 20;
    private static final int SEARCH_LIMIT = 100;
    private static final int FILTER_LIMIT = 50;

    private final HttpServer http;
    private final ExecutorService executor;
    private final Store store = new Store();
    private final Guide guide = Guide.load();
    private final long startedSeconds = System.currentTimeMillis() / 1000;
    private final List<String> served = new ArrayList<>();

    private BackendServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stub-backend");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
    }

    /** Starts the server on 127.0.0.1; port 0 picks a free port. */
    public static BackendServer start(int port) throws IOException {
        BackendServer server = new BackendServer(port);
        server.http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    private String root() {
        return "http://127.0.0.1:" + port() + "/";
    }

    /** Base URL of the REST API, as the config hands it out. */
    public String baseUrl() {
        return root() + "api/";
    }

    /** URL of the config document. */
    public String configUrl() {
        return root() + "config";
    }

    /** Base URL of the HockeySDK update service (the SDK appends "api/2/apps/<appId>"). */
    public String updateUrl() {
        return root();
    }

    /** Lets every current token run out, so the next request gets subcode 200021. */
    public void expireTokens() {
        store.expireTokens();
    }

    /** Lifetime of the tokens handed out by later logins. */
    public void setTokenLifetimeSeconds(long seconds) {
        store.setTokenLifetimeSeconds(seconds);
    }

    /** The requests served so far, oldest first, as "METHOD /path?query". */
    public List<String> served() {
        synchronized (served) {
            return new ArrayList<>(served);
        }
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stand-in backend: config " + server.configUrl() + ", API " + server.baseUrl());
    }

    // ---- HTTP plumbing ----

    private void handle(HttpExchange ex) throws IOException {
        synchronized (served) {
            served.add(ex.getRequestMethod() + " " + ex.getRequestURI());
        }
        try {
            String path = ex.getRequestURI().getPath();
            String host = ex.getRequestHeaders().getFirst("Host");
            String root = host == null ? root() : "http://" + host + "/";
            if (path.equals("/config")) {
                sendJson(ex, 200, config(root));
            } else if (path.startsWith("/api/2/apps/")) {
                updates(ex, path.substring("/api/2/apps/".length()), root);
            } else if (path.startsWith("/logos/") && path.endsWith(".png")) {
                send(ex, 200, "image/png", Media.png());
            } else if (path.startsWith("/api/")) {
                api(ex, path.substring("/api/".length()), root);
            } else {
                throw notFound();
            }
        } catch (Store.ApiError e) {
            sendError(ex, e.status, e.subcode, e.getMessage());
        } catch (JsonParseException | IllegalStateException | UnsupportedOperationException | NumberFormatException e) {
            sendError(ex, 400, Store.BAD_REQUEST, "Bad request: " + e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            sendError(ex, 500, 0, "Internal error: " + e);
        } finally {
            ex.close();
        }
    }

    private static Store.ApiError notFound() {
        return new Store.ApiError(404, Store.NOT_FOUND, "Not found.");
    }

    private static void sendError(HttpExchange ex, int status, int subcode, String description) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("subcode", subcode);
        body.addProperty("description", description);
        sendJson(ex, status, body);
    }

    private static void sendJson(HttpExchange ex, int status, JsonElement json) throws IOException {
        send(ex, status, "application/json; charset=utf-8", GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            ex.getResponseBody().write(body);
        }
    }

    /** An empty 200 reply, which the app's Call<Void> endpoints need exactly. */
    private static void sendOk(HttpExchange ex) throws IOException {
        ex.sendResponseHeaders(200, -1);
    }

    private static JsonObject body(HttpExchange ex) throws IOException {
        JsonElement json = GSON.fromJson(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8), JsonElement.class);
        if (json == null || !json.isJsonObject()) {
            throw Store.badRequest("A JSON object is expected.");
        }
        return json.getAsJsonObject();
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> params = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static Long longOrNull(String value) {
        try {
            return value == null ? null : Long.valueOf(value);
        } catch (NumberFormatException e) {
            return null; // e.g. "null" when the app had no begin time
        }
    }

    private static JsonObject data(JsonElement data) {
        JsonObject envelope = new JsonObject();
        envelope.add("data", data);
        return envelope;
    }

    private static JsonObject stringList(List<String> values) {
        JsonArray array = new JsonArray();
        values.forEach(array::add);
        JsonObject response = data(array);
        response.addProperty("status", 200);
        return response;
    }

    private static JsonObject epgs(List<Guide.Programme> programmes) {
        JsonArray array = new JsonArray();
        for (Guide.Programme p : programmes) {
            array.add(p.toJson());
        }
        return data(array);
    }

    private static long nowSeconds() {
        return System.currentTimeMillis() / 1000;
    }

    // ---- config and update service ----

    private JsonObject config(String root) {
        JsonObject config = new JsonObject();
        config.addProperty("apiVersion", "1");
        config.addProperty("hockeyAppId", HOCKEY_APP_ID);
        config.addProperty("loginDomain", Store.LOGIN_DOMAIN);
        config.addProperty("baseUrl", root + "api/");
        config.addProperty("devPIN", DEV_PIN);
        config.addProperty("server_time", System.currentTimeMillis());
        JsonObject response = data(config);
        response.addProperty("status", 200);
        return response;
    }

    /** The app's releases, newest first, in the shape HockeySDK 5.1.0 reads. */
    private JsonArray versions(String root) {
        JsonArray versions = new JsonArray();
        versions.add(version(root, 2, "1.1", startedSeconds - Guide.DAY, "<p>Faster start and a clearer guide.</p>"));
        versions.add(version(root, 1, "1.0", startedSeconds - 30 * Guide.DAY, "<p>First release.</p>"));
        return versions;
    }

    private JsonObject version(String root, int code, String name, long timestamp, String notes) {
        JsonObject version = new JsonObject();
        version.addProperty("id", String.valueOf(code));
        version.addProperty("version", code);
        version.addProperty("shortversion", name);
        version.addProperty("title", "OTT Player");
        version.addProperty("timestamp", timestamp);
        version.addProperty("appsize", apk().length);
        version.addProperty("notes", notes);
        version.addProperty("mandatory", false);
        version.addProperty("minimum_os_version", "4.1");
        version.addProperty("external", false);
        version.addProperty("download_url", root + "api/2/apps/" + HOCKEY_APP_ID + "?format=apk");
        return version;
    }

    /** The placeholder package the update links to; nothing installs it here. */
    private static byte[] apk() {
        return "stand-in package of OTT Player 1.1".getBytes(StandardCharsets.UTF_8);
    }

    private void updates(HttpExchange ex, String appId, String root) throws IOException {
        if (!appId.equalsIgnoreCase(HOCKEY_APP_ID)) {
            throw notFound();
        }
        if ("apk".equals(query(ex).get("format"))) {
            send(ex, 200, "application/vnd.android.package-archive", apk());
        } else {
            sendJson(ex, 200, versions(root));
        }
    }

    // ---- the REST API ----

    private void api(HttpExchange ex, String route, String root) throws IOException {
        String method = ex.getRequestMethod();
        String[] parts = route.split("/");
        boolean get = method.equals("GET");
        boolean post = method.equals("POST");

        // Without a token
        if (route.equals("users/login") && post) {
            Store.Session session = store.login(body(ex));
            JsonObject login = new JsonObject();
            login.addProperty("access_token", session.token);
            login.addProperty("token_type", "Bearer");
            login.addProperty("expires_in", store.tokenLifetimeSeconds());
            sendJson(ex, 200, data(login));
            return;
        }
        if (route.equals("latest.json") && get) {
            JsonObject newest = versions(root).get(0).getAsJsonObject();
            JsonObject latest = new JsonObject();
            latest.addProperty("downloadUrl", newest.get("download_url").getAsString());
            latest.addProperty("version", newest.get("shortversion").getAsString());
            latest.addProperty("code", newest.get("version").getAsInt());
            sendJson(ex, 200, latest);
            return;
        }
        if (parts.length == 3 && parts[0].equals("playlists") && parts[2].endsWith(".ts") && get) {
            channelOrThrow(parts[1]);
            String start = parts[2].substring(0, parts[2].length() - 3);
            boolean audio = start.endsWith(Media.AUDIO_SEGMENT);
            Long.parseLong(audio ? start.substring(0, start.length() - Media.AUDIO_SEGMENT.length()) : start);
            send(ex, 200, "video/mp2t", Media.segment(audio));
            return;
        }
        if (parts.length == 3 && parts[0].equals("playlists") && parts[2].endsWith(".vtt") && get) {
            channelOrThrow(parts[1]);
            Long.parseLong(parts[2].substring(0, parts[2].length() - 4));
            send(ex, 200, "text/vtt", Media.subtitleSegment());
            return;
        }
        if (parts.length == 3 && parts[0].equals("tumblrs") && get) {
            channelOrThrow(parts[1]);
            if (Long.parseLong(parts[2]) > nowSeconds() + 60) {
                throw notFound(); // no picture of the future
            }
            send(ex, 200, "image/png", Media.png());
            return;
        }

        // Everything else needs a valid token
        Store.Session session = store.authenticate(ex.getRequestHeaders().getFirst("Authorization"));
        Store.User user = session.user;
        long now = nowSeconds();
        long today = Guide.today(now);

        if (route.equals("users/logout") && post) {
            store.logout(session);
            sendOk(ex);
        } else if (route.equals("users/check") && get) {
            sendOk(ex);
        } else if (route.equals("users/me/changepassword") && post) {
            store.changePassword(user, body(ex));
            sendOk(ex);
        } else if (route.equals("users/me") && get) {
            sendJson(ex, 200, data(store.defaults(user)));
        } else if (route.equals("users/me") && post) {
            store.saveDefaults(user, body(ex));
            sendOk(ex);
        } else if (route.equals("users/me/device_settings") && get) {
            JsonObject settings = store.deviceSettings(user);
            settings.addProperty("server_time", System.currentTimeMillis());
            sendJson(ex, 200, data(settings));
        } else if (route.equals("users/me/device_settings") && post) {
            store.saveDeviceSettings(user, body(ex));
            sendOk(ex);
        } else if (route.equals("users/me/channelSettings") && get) {
            JsonObject pins = new JsonObject();
            pins.addProperty("lockedPIN", store.pin(user));
            pins.addProperty("defaultPIN", Store.DEFAULT_PIN);
            sendJson(ex, 200, data(pins));
        } else if (route.equals("users/me/channelSettings") && post) {
            store.savePin(user, body(ex));
            sendOk(ex);
        } else if (route.equals("users/me/lastContent") && get) {
            sendJson(ex, 200, epgs(programmes(store.lastPlayed(user, LIST_LIMIT))));
        } else if (route.equals("metrics/top") && get) {
            sendJson(ex, 200, epgs(programmes(store.mostPlayed(LIST_LIMIT))));
        } else if (route.equals("channels") && get) {
            sendJson(ex, 200, data(channels(user, root, now)));
        } else if (route.equals("channels/categories") && get) {
            sendJson(ex, 200, data(guide.channelCategories.deepCopy()));
        } else if (route.equals("epgs/categories") && get) {
            sendJson(ex, 200, data(guide.epgCategories.deepCopy()));
        } else if (route.equals("epgs/day") && post) {
            sendJson(ex, 200, epgs(dayEpgs(body(ex), today)));
        } else if (route.equals("search") && get) {
            sendJson(ex, 200, epgs(search(user, query(ex).get("query"), now)));
        } else if (parts.length == 5 && parts[0].equals("epgs") && parts[1].equals("categories")
                && parts[3].equals("subcategories") && get) {
            sendJson(ex, 200, epgs(filter(user, parts[2], parts[4], now)));
        } else if (parts.length == 2 && parts[0].equals("epgs") && get) {
            channelOrThrow(parts[1]);
            boolean all = Boolean.parseBoolean(query(ex).get("all"));
            List<Guide.Programme> list = new ArrayList<>();
            for (Guide.Programme p : guide.days(parts[1], today - Guide.CATCHUP_SECONDS / Guide.DAY, today + 2)) {
                if (p.valid() > now && (all || p.stop > now)) {
                    list.add(p);
                }
            }
            sendJson(ex, 200, epgs(list));
        } else if (route.equals("config/resolutions") && get) {
            sendJson(ex, 200, stringList(RESOLUTIONS));
        } else if (route.equals("config/audiolangs") && get) {
            sendJson(ex, 200, stringList(AUDIO_LANGUAGES));
        } else if (route.equals("config/sublangs") && get) {
            sendJson(ex, 200, stringList(SUBTITLE_LANGUAGES));
        } else if (parts.length == 3 && parts[0].equals("playlists") && parts[2].equals("playlist.m3u8") && get) {
            playlist(ex, user, parts[1], now);
        } else if (parts.length == 3 && parts[0].equals("playlists") && parts[2].endsWith(".m3u8") && get) {
            rendition(ex, user, parts[1], parts[2].substring(0, parts[2].length() - 5), now);
        } else {
            throw notFound();
        }
    }

    private JsonObject channelOrThrow(String id) {
        JsonObject channel = guide.channel(id);
        if (channel == null) {
            throw notFound();
        }
        return channel;
    }

    private static boolean hasAccess(Store.User user, JsonObject channel) {
        return user.packages.contains(channel.get("package").getAsString());
    }

    /** The Channel JSON of the app (backend/rest/model/Channel.kt), keyed by id, as this user sees it. */
    private JsonObject channels(Store.User user, String root, long now) {
        JsonObject result = new JsonObject();
        for (JsonObject c : guide.channels) {
            String id = c.get("id").getAsString();
            JsonObject channel = new JsonObject();
            channel.addProperty("id", id);
            channel.addProperty("name", c.get("name").getAsString());
            channel.addProperty("category", c.get("category").getAsLong());
            channel.add("tags", c.get("tags").deepCopy());
            channel.addProperty("position", c.get("position").getAsInt());
            channel.addProperty("age", c.get("age").getAsInt());
            channel.addProperty("audio", c.get("audio").getAsString());
            channel.addProperty("subtitles", c.get("subtitles").getAsString());
            channel.addProperty("resolution", c.get("resolution").getAsString());
            channel.addProperty("access", hasAccess(user, c) ? 1 : 0);
            channel.addProperty("locked", store.isLocked(user, id, c.get("locked").getAsBoolean()));
            channel.addProperty("lockedPIN", store.pin(user));
            channel.addProperty("tumblrurl", root + "api/tumblrs/" + id + "/");
            channel.addProperty("logos", root + "logos/png/350w/left-white/" + id + ".png");
            JsonObject images = new JsonObject();
            images.addProperty("baseURL", root + "logos/");
            images.addProperty("png350White", "png/350w/white/" + id + ".png");
            images.addProperty("png350LeftWhite", "png/350w/left-white/" + id + ".png");
            images.addProperty("png700White", "png/700w/white/" + id + ".png");
            channel.add("images", images);
            Guide.Programme current = guide.at(id, now);
            if (current != null) {
                channel.add("currentepg", current.toJson());
            }
            result.add(id, channel);
        }
        return result;
    }

    /** epgs/day: for each {id, offset}, the programmes of GMT day (today + offset). */
    private List<Guide.Programme> dayEpgs(JsonObject body, long today) {
        JsonElement channels = body.get("channels");
        if (channels == null || !channels.isJsonArray()) {
            throw Store.badRequest("channels expected.");
        }
        List<Guide.Programme> result = new ArrayList<>();
        for (JsonElement element : channels.getAsJsonArray()) {
            JsonObject entry = element.getAsJsonObject();
            if (!entry.has("id") || !entry.has("offset")) {
                throw Store.badRequest("Each channel needs id and offset.");
            }
            result.addAll(guide.day(entry.get("id").getAsString(), today + entry.get("offset").getAsInt()));
        }
        return result;
    }

    /** Programmes of the channels the user may watch, from the catch-up window to two days ahead. */
    private List<Guide.Programme> window(Store.User user, long now) {
        long today = Guide.today(now);
        List<Guide.Programme> result = new ArrayList<>();
        for (JsonObject channel : guide.channels) {
            if (hasAccess(user, channel)) {
                for (Guide.Programme p : guide.days(channel.get("id").getAsString(),
                        today - Guide.CATCHUP_SECONDS / Guide.DAY, today + 2)) {
                    if (p.valid() > now) {
                        result.add(p);
                    }
                }
            }
        }
        return result;
    }

    private List<Guide.Programme> search(Store.User user, String query, long now) {
        List<Guide.Programme> result = new ArrayList<>();
        String needle = query == null ? "" : query.trim().toLowerCase();
        if (needle.isEmpty()) {
            return result;
        }
        for (Guide.Programme p : window(user, now)) {
            if (p.title().toLowerCase().contains(needle)) {
                result.add(p);
            }
        }
        result.sort(Comparator.comparingLong(p -> p.start));
        return result.subList(0, Math.min(SEARCH_LIMIT, result.size()));
    }

    /** The archive of one subcategory: programmes that have started, newest first. */
    private List<Guide.Programme> filter(Store.User user, String categoryId, String subcategoryId, long now) {
        JsonElement category = guide.epgCategories.get(categoryId);
        if (category == null) {
            throw notFound();
        }
        boolean known = false;
        for (JsonElement sub : category.getAsJsonObject().getAsJsonArray("subcategories")) {
            known |= sub.getAsJsonObject().get("id").getAsString().equals(subcategoryId);
        }
        if (!known) {
            throw notFound();
        }
        String name = category.getAsJsonObject().get("name").getAsString();
        List<Guide.Programme> result = new ArrayList<>();
        for (Guide.Programme p : window(user, now)) {
            if (p.start <= now && p.category().equals(name) && p.hasSubcategory(subcategoryId)) {
                result.add(p);
            }
        }
        result.sort(Comparator.comparingLong((Guide.Programme p) -> p.start).reversed());
        return result.subList(0, Math.min(FILTER_LIMIT, result.size()));
    }

    /** "channelId|start" keys back to programmes. */
    private List<Guide.Programme> programmes(List<String> keys) {
        List<Guide.Programme> result = new ArrayList<>();
        for (String key : keys) {
            String[] parts = key.split("\\|");
            Guide.Programme p = guide.at(parts[0], Long.parseLong(parts[1]));
            if (p != null) {
                result.add(p);
            }
        }
        return result;
    }

    private void playlist(HttpExchange ex, Store.User user, String channelId, long now) throws IOException {
        JsonObject channel = channelOrThrow(channelId);
        if (!hasAccess(user, channel)) {
            throw new Store.ApiError(403, Store.NO_SUBSCRIPTION, "No subscription for this channel.");
        }
        Map<String, String> params = query(ex);
        Long begin = longOrNull(params.get("begin"));
        Long end = longOrNull(params.get("end"));
        Guide.Programme programme = guide.at(channelId, begin == null || begin > now ? now : begin);
        if (programme != null) {
            store.recordPlay(user, channelId + "|" + begin + "|" + end, channelId, programme.start);
        }
        send(ex, 200, "application/vnd.apple.mpegurl", Media.multivariant(ex.getRequestURI().getRawQuery(),
                RESOLUTIONS, AUDIO_LANGUAGES, SUBTITLE_LANGUAGES).getBytes(StandardCharsets.UTF_8));
    }

    /** One rendition of the multivariant list: a video resolution, an audio or a subtitle language. */
    private void rendition(HttpExchange ex, Store.User user, String channelId, String name, long now) throws IOException {
        JsonObject channel = channelOrThrow(channelId);
        if (!hasAccess(user, channel)) {
            throw new Store.ApiError(403, Store.NO_SUBSCRIPTION, "No subscription for this channel.");
        }
        String language = name.substring(name.indexOf('_') + 1);
        if (!(RESOLUTIONS.contains(name) || name.startsWith("audio_") && AUDIO_LANGUAGES.contains(language)
                || name.startsWith("subs_") && SUBTITLE_LANGUAGES.contains(language))) {
            throw notFound();
        }
        Map<String, String> params = query(ex);
        send(ex, 200, "application/vnd.apple.mpegurl", Media.playlist(longOrNull(params.get("begin")),
                longOrNull(params.get("end")), now, name.startsWith("subs_") ? ".vtt"
                : name.startsWith("audio_") ? Media.AUDIO_SEGMENT + ".ts" : ".ts")
                .getBytes(StandardCharsets.UTF_8));
    }
}
