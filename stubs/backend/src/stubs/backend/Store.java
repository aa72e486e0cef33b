// Stand-in for the app's REST backend: not the real service rebuilt, a small working replacement.
// This part keeps the users, their sessions (bearer tokens that expire), their settings, PINs and
// default track choices, and the plays that the playlist requests record.
//
// Users (a bare name gets "@" + LOGIN_DOMAIN appended, so "demo" and "demo@ott.example" are one):
//   demo@ott.example  / demo1234   package "basic": every channel but the premium one (108)
//   full@ott.example  / full1234   packages "basic" and "premium": every channel
//   nosub@ott.example / nosub1234  no package: every channel has access 0 (subscription needed)
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

final class Store {
    // Subcodes of the error body {subcode, description}.
    static final int WRONG_CREDENTIALS = 200001;
    static final int INVALID_EMAIL = 200002;
    static final int PASSWORDS_DIFFER = 200003;
    static final int PARALLEL_SESSIONS = 200004;
    static final int BAD_REQUEST = 200005;
    static final int NOT_FOUND = 200006;
    static final int NO_SUBSCRIPTION = 200007;
    static final int WRONG_OLD_PASSWORD = 200019;
    static final int INVALID_TOKEN = 200020;
    static final int TOKEN_EXPIRED = 200021;

    static final String LOGIN_DOMAIN = "ott.example";
    static final String DEFAULT_PIN = "0000";
    /** A user's oldest session is replaced when a login would exceed this many. */
    static final int MAX_SESSIONS = 3;
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final Pattern PIN = Pattern.compile("\\d{4}");

    /** An error reply: HTTP status plus the error body. */
    static final class ApiError extends RuntimeException {
        final int status;
        final int subcode;

        ApiError(int status, int subcode, String description) {
            super(description);
            this.status = status;
            this.subcode = subcode;
        }
    }

    static final class User {
        final String email;
        String password;
        final Set<String> packages;
        String pin = DEFAULT_PIN;
        JsonObject deviceSettings = new JsonObject();
        final JsonObject defaults = new JsonObject();

        User(String email, String password, String... packages) {
            this.email = email;
            this.password = password;
            this.packages = new HashSet<>(Arrays.asList(packages));
            deviceSettings.addProperty("languageCode", "eng");
            deviceSettings.addProperty("unlock_channel_period", 300000L);
            deviceSettings.addProperty("is_clock_always_on", false);
            deviceSettings.add("channelPreffs", new JsonObject());
            deviceSettings.add("DeviceSettingsItemList", new JsonArray());
            defaults.addProperty("audio", "und");
            defaults.addProperty("video_quality", "und");
            defaults.addProperty("subtitles", "und");
        }
    }

    static final class Session {
        final String token;
        final User user;
        long expiresAt;
        boolean replaced;

        Session(String token, User user, long expiresAt) {
            this.token = token;
            this.user = user;
            this.expiresAt = expiresAt;
        }
    }

    /** One play: a playlist request for a programme. */
    static final class Play {
        final User user;
        final String channelId;
        final long programmeStart;
        final long at;

        Play(User user, String channelId, long programmeStart, long at) {
            this.user = user;
            this.channelId = channelId;
            this.programmeStart = programmeStart;
            this.at = at;
        }
    }

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    private final List<Play> plays = new ArrayList<>();
    private final Map<User, String> lastPlaylist = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private long tokenLifetimeSeconds = 24 * 3600;

    Store() {
        add(new User("demo@" + LOGIN_DOMAIN, "demo1234", "basic"));
        add(new User("full@" + LOGIN_DOMAIN, "full1234", "basic", "premium"));
        add(new User("nosub@" + LOGIN_DOMAIN, "nosub1234"));
    }

    private void add(User user) {
        users.put(user.email, user);
    }

    static ApiError badRequest(String description) {
        return new ApiError(400, BAD_REQUEST, description);
    }

    private static String string(JsonObject json, String key) {
        JsonElement value = json == null ? null : json.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    // ---- sessions ----

    synchronized Session login(JsonObject body) {
        String email = string(body, "email");
        String password = string(body, "password");
        if (email == null || email.trim().isEmpty() || password == null || password.isEmpty()) {
            throw badRequest("E-mail and password are required.");
        }
        if (!"client_credentials".equals(string(body, "grant_type"))) {
            throw badRequest("Unsupported grant_type.");
        }
        String name = email.trim().toLowerCase();
        if (!name.contains("@")) {
            name = name + "@" + LOGIN_DOMAIN;
        }
        if (!EMAIL.matcher(name).matches()) {
            throw new ApiError(400, INVALID_EMAIL, "The e-mail address is not valid.");
        }
        User user = users.get(name);
        if (user == null || !user.password.equals(password)) {
            throw new ApiError(400, WRONG_CREDENTIALS, "Wrong e-mail or password.");
        }
        long now = System.currentTimeMillis();
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        Session session = new Session(token.toString(), user, now + tokenLifetimeSeconds * 1000);
        sessions.put(session.token, session);
        // Too many live sessions: the oldest ones are replaced (their token then gets 200004).
        List<Session> live = new ArrayList<>();
        for (Session s : sessions.values()) {
            if (s.user == user && !s.replaced && s.expiresAt > now) {
                live.add(s);
            }
        }
        for (int i = 0; i < live.size() - MAX_SESSIONS; i++) {
            live.get(i).replaced = true;
        }
        return session;
    }

    int tokenLifetimeSeconds() {
        return (int) tokenLifetimeSeconds;
    }

    /** Checks an "Authorization: Bearer <token>" header value; every authenticated request calls it. */
    synchronized Session authenticate(String authorization) {
        String token = null;
        if (authorization != null && authorization.regionMatches(true, 0, "Bearer ", 0, 7)) {
            token = authorization.substring(7).trim();
        }
        Session session = token == null ? null : sessions.get(token);
        if (session == null) {
            throw new ApiError(400, INVALID_TOKEN, "Invalid token.");
        }
        if (session.replaced) {
            throw new ApiError(400, PARALLEL_SESSIONS, "Too many parallel sessions: this one was ended by a newer login.");
        }
        if (System.currentTimeMillis() >= session.expiresAt) {
            throw new ApiError(400, TOKEN_EXPIRED, "The token has expired.");
        }
        return session;
    }

    synchronized void logout(Session session) {
        sessions.remove(session.token);
    }

    synchronized void setTokenLifetimeSeconds(long seconds) {
        tokenLifetimeSeconds = seconds;
    }

    /** Lets every current token run out now. */
    synchronized void expireTokens() {
        long now = System.currentTimeMillis();
        for (Session s : sessions.values()) {
            s.expiresAt = Math.min(s.expiresAt, now);
        }
    }

    // ---- account and settings ----

    synchronized void changePassword(User user, JsonObject body) {
        String old = string(body, "oldpass");
        String password = string(body, "password");
        String repeat = string(body, "repeatPassword");
        if (old == null || password == null || repeat == null) {
            throw badRequest("oldpass, password and repeatPassword are required.");
        }
        if (!old.equals(user.password)) {
            throw new ApiError(400, WRONG_OLD_PASSWORD, "The old password is wrong.");
        }
        if (!password.equals(repeat)) {
            throw new ApiError(400, PASSWORDS_DIFFER, "The passwords differ.");
        }
        if (password.isEmpty()) {
            throw badRequest("The new password is empty.");
        }
        user.password = password;
    }

    synchronized JsonObject deviceSettings(User user) {
        return user.deviceSettings.deepCopy();
    }

    synchronized void saveDeviceSettings(User user, JsonObject body) {
        if (body == null) {
            throw badRequest("Settings expected.");
        }
        JsonObject copy = body.deepCopy();
        copy.remove("server_time");
        user.deviceSettings = copy;
    }

    /** The channel's lock as the user's saved settings have it, else the data file's default. */
    synchronized boolean isLocked(User user, String channelId, boolean byDefault) {
        JsonElement prefs = user.deviceSettings.get("channelPreffs");
        if (prefs != null && prefs.isJsonObject()) {
            JsonElement channel = prefs.getAsJsonObject().get(channelId);
            if (channel != null && channel.isJsonObject() && channel.getAsJsonObject().has("locked")) {
                return channel.getAsJsonObject().get("locked").getAsBoolean();
            }
        }
        return byDefault;
    }

    synchronized String pin(User user) {
        return user.pin;
    }

    synchronized void savePin(User user, JsonObject body) {
        String pin = string(body, "lockedPIN");
        if (pin == null || !PIN.matcher(pin).matches()) {
            throw badRequest("lockedPIN must be four digits.");
        }
        user.pin = pin;
    }

    synchronized JsonObject defaults(User user) {
        return user.defaults.deepCopy();
    }

    synchronized void saveDefaults(User user, JsonObject body) {
        if (body == null) {
            throw badRequest("audio, video_quality and subtitles expected.");
        }
        for (String key : new String[]{"audio", "video_quality", "subtitles"}) {
            String value = string(body, key);
            if (value != null) {
                user.defaults.addProperty(key, value);
            }
        }
    }

    // ---- plays ----

    /**
     * Records a play unless it is the same playlist the user asked for last (a player reloading
     * a live playlist is one play).
     */
    synchronized void recordPlay(User user, String playlistKey, String channelId, long programmeStart) {
        if (playlistKey.equals(lastPlaylist.get(user))) {
            return;
        }
        lastPlaylist.put(user, playlistKey);
        plays.add(new Play(user, channelId, programmeStart, System.currentTimeMillis()));
    }

    /** Plays counted per programme ("channelId|start"), most played first, then most recent. */
    synchronized List<String> mostPlayed(int limit) {
        Map<String, long[]> counts = new LinkedHashMap<>();
        for (Play play : plays) {
            long[] c = counts.computeIfAbsent(play.channelId + "|" + play.programmeStart, k -> new long[2]);
            c[0]++;
            c[1] = Math.max(c[1], play.at);
        }
        List<String> keys = new ArrayList<>(counts.keySet());
        keys.sort((a, b) -> counts.get(a)[0] != counts.get(b)[0]
                ? Long.compare(counts.get(b)[0], counts.get(a)[0])
                : Long.compare(counts.get(b)[1], counts.get(a)[1]));
        return keys.subList(0, Math.min(limit, keys.size()));
    }

    /** The user's played programmes ("channelId|start"), last played first, each once. */
    synchronized List<String> lastPlayed(User user, int limit) {
        List<String> keys = new ArrayList<>();
        for (int i = plays.size() - 1; i >= 0 && keys.size() < limit; i--) {
            Play play = plays.get(i);
            String key = play.channelId + "|" + play.programmeStart;
            if (play.user == user && !keys.contains(key)) {
                keys.add(key);
            }
        }
        return keys;
    }
}
