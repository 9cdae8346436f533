// Stand-in for the account and sync server the app talks to through RetrofitHelper and
// SyncRestInterface (the real server can't be had here). A small in-memory HTTP server on loopback
// that answers every endpoint of SyncRestInterface from its own state: accounts, devices and their
// keys, settings, trials, store purchases (recorded, never checked: subscriptions stay unpaid),
// teams, crypto salts, synced objects and the history the app uploads with them (set
// "history_set"). Start it with SyncServerStub.start()
// and point the app's "sync_server_url" preference at getBaseUrl().
package com.server.auditor.ssh.client.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public final class SyncServerStub {

    private static final String HISTORY_SET = "history_set";
    private static final long TRIAL_MS = 14L * 24 * 60 * 60 * 1000;

    private final HttpServer server;
    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Device> devices = new HashMap<>();
    private long lastId;
    private long lastStamp;
    private int minimalVersion;

    public static SyncServerStub start() throws IOException {
        return new SyncServerStub();
    }

    private SyncServerStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getBaseUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Apps sending a lower X-App-Version get 490 from then on (0 accepts every version).
     */
    public synchronized void setMinimalVersion(int version) {
        minimalVersion = version;
    }

    /**
     * What the team's admin does on the server: puts the account in a team (null takes it out).
     */
    public synchronized void setTeam(String username, String teamName, String owner) {
        Account account = accounts.get(key(username));
        account.teamName = teamName;
        account.teamOwner = owner;
    }

    /**
     * What the server's admin page shows: whether the device with this API key last said it is active.
     */
    public synchronized boolean isDeviceActive(String apiKey) {
        JsonElement active = devices.get(apiKey).info.get("active");
        return active != null && active.getAsBoolean();
    }

    private static final class Account {
        final long id;
        final long createdAt;
        String username;
        String password;
        long trialCreatedAt;
        long trialValidUntil;
        boolean emailVerified;
        String teamName;
        String teamOwner;
        String purchaseToken;
        String purchaseSku;
        JsonObject settings = new JsonObject();
        final Map<String, Map<Long, JsonObject>> sets = new LinkedHashMap<>();
        final Map<String, Long> stamps = new HashMap<>();
        final Map<String, Map<Long, Long>> deleted = new LinkedHashMap<>();

        Account(long id, String username, String password, long createdAt) {
            this.id = id;
            this.username = username;
            this.password = password;
            this.createdAt = createdAt;
        }
    }

    private static final class Device {
        final long id;
        final Account account;
        String key;
        JsonObject info = new JsonObject();

        Device(long id, Account account, String key) {
            this.id = id;
            this.account = account;
            this.key = key;
        }
    }

    /**
     * An answer that ends the request: an error, or a plain success without a body.
     */
    private static final class Answer extends RuntimeException {
        final int code;
        final JsonElement body;

        Answer(int code, JsonElement body) {
            super(null, null, false, false);
            this.code = code;
            this.body = body;
        }
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        JsonElement body;
        try {
            body = route(exchange);
        } catch (Answer answer) {
            code = answer.code;
            body = answer.body;
        }
        byte[] bytes = body == null ? null : gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes == null ? -1 : bytes.length);
        if (bytes != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    private JsonElement route(HttpExchange exchange) throws IOException {
        String call = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        JsonObject body = readBody(exchange);

        int version = toInt(exchange.getRequestHeaders().getFirst("X-App-Version"), 0);
        if (version < minimalVersion) {
            JsonObject outdated = new JsonObject();
            outdated.addProperty("minimal_version", minimalVersion);
            outdated.addProperty("message", "This version of the app is no longer supported. Please update it.");
            throw new Answer(490, outdated);
        }

        switch (call) {
            case "POST /api/v1/account/register/":
                return register(body, false);
            case "POST /api/v1/account/register/trial/":
                return register(body, true);
            case "GET /api/v1/account/check-username/":
                String username = query.get("username");
                if (!isEmail(username)) {
                    throw new Answer(400, errors("username", "Enter a valid email address."));
                }
                return property("result", accounts.containsKey(key(username)));
            case "POST /api/v1/account/login/":
                return apiKey(newDevice(checkPassword(body), null));
            case "POST /api/v2/device/auth/":
                return authResponse(newDevice(checkPassword(body), string(body, "push_token")));
            case "POST /api/v1/account/team-member/":
                return property("is_team_member", checkPassword(body).teamName != null);
            case "POST /api/v1/account/reset-password/":
                if (!accounts.containsKey(key(string(body, "username")))) {
                    throw new Answer(400, errors("username", "No account with this email address."));
                }
                throw new Answer(204, null);
            default:
                break;
        }

        Device device = authorize(exchange.getRequestHeaders().getFirst("Authorization"));
        Account account = device.account;
        switch (call) {
            case "POST /api/v2/device/register/":
                devices.remove(device.key);
                throw new Answer(201, authResponse(newDevice(account, string(body, "push_token"))));
            case "POST /api/v1/account/logout/":
                devices.remove(device.key);
                throw new Answer(204, null);
            case "GET /api/v1/account/profile/":
                JsonObject profile = new JsonObject();
                profile.addProperty("user_id", account.id);
                profile.addProperty("plan_type", isTrialActive(account) ? "Trial" : "Free");
                profile.addProperty("pro_mode", false);
                profile.addProperty("email_verified", account.emailVerified);
                profile.addProperty("has_team", account.teamName != null);
                profile.addProperty("two_factor_auth", false);
                return profile;
            case "GET /api/v1/account/trial/":
                JsonObject trial = property("is_active", isTrialActive(account));
                trial.addProperty("created_at", account.trialCreatedAt == 0 ? null : format(account.trialCreatedAt));
                trial.addProperty("valid_until", account.trialValidUntil == 0 ? null : format(account.trialValidUntil));
                return trial;
            case "GET /api/v1/account/subscription/":
                JsonObject subscription = property("valid_until", (String) null);
                subscription.addProperty("server_time", format(System.currentTimeMillis()));
                subscription.addProperty("updated_at", format(account.createdAt));
                return subscription;
            case "POST /api/v1/account/subscription/":
                // The store's token can't be checked here: the purchase is only recorded.
                if (isBlank(string(body, "purchase_token")) || isBlank(string(body, "sku"))) {
                    throw new Answer(400, errors("purchase_token", "A purchase token and SKU are required."));
                }
                account.purchaseToken = string(body, "purchase_token");
                account.purchaseSku = string(body, "sku");
                throw new Answer(201, null);
            case "GET /api/v1/account/team/":
                if (account.teamName == null) {
                    throw new Answer(404, property("detail", "Not a team member."));
                }
                JsonObject team = property("name", account.teamName);
                team.addProperty("owner", account.teamOwner);
                return team;
            case "POST /api/v1/account/crypto/regenerate/":
                JsonObject crypto = property("salt", randomBase64());
                crypto.addProperty("hmac_salt", randomBase64());
                return crypto;
            case "POST /api/v1/account/change-password/":
                if (!account.password.equals(string(body, "old_password"))) {
                    throw new Answer(400, errors("old_password", "Wrong password."));
                }
                if (isBlank(string(body, "new_password"))) {
                    throw new Answer(400, errors("new_password", "This field may not be blank."));
                }
                account.password = string(body, "new_password");
                devices.remove(device.key);
                device.key = randomKey();
                devices.put(device.key, device);
                return apiKey(device);
            case "POST /api/v1/account/change-email/":
                String email = string(body, "email");
                if (!account.password.equals(string(body, "password"))) {
                    throw new Answer(400, errors("password", "Wrong password."));
                }
                if (!isEmail(email)) {
                    throw new Answer(400, errors("email", "Enter a valid email address."));
                }
                if (accounts.containsKey(key(email))) {
                    throw new Answer(400, errors("email", "A user with that email already exists."));
                }
                accounts.remove(key(account.username));
                account.username = email;
                account.emailVerified = false;
                accounts.put(key(email), account);
                throw new Answer(204, null);
            case "GET /api/v1/account/verify-email/":
                if (account.emailVerified) {
                    throw new Answer(400, property("detail", "The email address is already verified."));
                }
                throw new Answer(204, null);
            case "GET /api/v1/settings/":
                return account.settings;
            case "PUT /api/v1/settings/":
                account.settings = body;
                throw new Answer(204, null);
            case "PUT /api/v1/device/":
                device.info = body;
                throw new Answer(204, null);
            case "POST /api/v1/bulk/":
                checkSyncAllowed(account);
                return bulkUpload(account, device, body);
            case "GET /api/v1/bulk/":
                checkSyncAllowed(account);
                return changes(account, parseSince(query.get("last_synced")), new HashMap<String, Long>());
            case "GET /api/v1/history/":
                checkSyncAllowed(account);
                return historyPage(account, toInt(query.get("limit"), 20), toInt(query.get("offset"), 0));
            default:
                throw new Answer(404, property("detail", "Not found."));
        }
    }

    private JsonElement register(JsonObject body, boolean trial) {
        String username = string(body, "username");
        String password = string(body, "password1");
        JsonObject errors = new JsonObject();
        if (!isEmail(username)) {
            errors = errors("username", "Enter a valid email address.");
        } else if (accounts.containsKey(key(username))) {
            errors = errors("username", "A user with that username already exists.");
        }
        if (isBlank(password)) {
            errors.add("password", errors("password", "This field may not be blank.").get("password"));
        } else if (!password.equals(string(body, "password2"))) {
            errors.add("password", errors("password", "The two password fields didn't match.").get("password"));
        }
        if (errors.size() > 0) {
            throw new Answer(400, errors);
        }
        Account account = new Account(++lastId, username, password, System.currentTimeMillis());
        if (trial) {
            account.trialCreatedAt = account.createdAt;
            account.trialValidUntil = account.createdAt + TRIAL_MS;
        }
        accounts.put(key(username), account);
        throw new Answer(201, null);
    }

    private Account checkPassword(JsonObject body) {
        Account account = accounts.get(key(string(body, "username")));
        if (account == null || !account.password.equals(string(body, "password"))) {
            throw new Answer(400, property("detail", "Unable to log in with provided credentials."));
        }
        return account;
    }

    private Device newDevice(Account account, String pushToken) {
        Device device = new Device(++lastId, account, randomKey());
        device.info.addProperty("push_token", pushToken);
        devices.put(device.key, device);
        return device;
    }

    /**
     * Takes "Token key" or the old "ApiKey username:key".
     */
    private Device authorize(String header) {
        Device device = null;
        if (header != null && header.startsWith("Token ")) {
            device = devices.get(header.substring(6));
        } else if (header != null && header.startsWith("ApiKey ") && header.indexOf(':') > 0) {
            device = devices.get(header.substring(header.indexOf(':') + 1));
            if (device != null && !header.substring(7, header.indexOf(':')).equals(device.account.username)) {
                device = null;
            }
        }
        if (device == null) {
            throw new Answer(401, property("detail", "Invalid token."));
        }
        return device;
    }

    private void checkSyncAllowed(Account account) {
        if (!isTrialActive(account)) {
            throw new Answer(403, property("detail", "Sync is not available on this plan."));
        }
    }

    private boolean isTrialActive(Account account) {
        return System.currentTimeMillis() < account.trialValidUntil;
    }

    /**
     * Stores an upload as a whole or rejects it for its first bad object: an update of an object
     * the server doesn't have, or a "set/local_id" reference to no object of this upload.
     */
    private JsonElement bulkUpload(Account account, Device device, JsonObject body) {
        JsonObject sets = object(body, "sets");
        Map<String, Long> newIds = new HashMap<>();
        for (String set : sets.keySet()) {
            for (JsonElement element : sets.getAsJsonArray(set)) {
                JsonObject item = element.getAsJsonObject();
                if (number(item, "id") == null) {
                    newIds.put(set + "/" + number(item, "local_id"), ++lastId);
                }
            }
        }
        for (String set : sets.keySet()) {
            for (JsonElement element : sets.getAsJsonArray(set)) {
                JsonObject item = element.getAsJsonObject();
                Long id = number(item, "id");
                if (id != null && !stored(account, set).containsKey(id)) {
                    throw reject(set, item, "The object no longer exists on the server.");
                }
                for (Map.Entry<String, JsonElement> field : item.entrySet()) {
                    if (isReference(field.getValue()) && !newIds.containsKey(field.getValue().getAsString())) {
                        throw reject(set, item, "Refers to an object that is not on the server: "
                                + field.getValue().getAsString());
                    }
                }
            }
        }

        long stamp = tick();
        Map<String, Long> localIds = new HashMap<>();
        for (String set : sets.keySet()) {
            for (JsonElement element : sets.getAsJsonArray(set)) {
                JsonObject item = element.getAsJsonObject().deepCopy();
                Long localId = number(item, "local_id");
                Long id = number(item, "id") != null ? number(item, "id") : newIds.get(set + "/" + localId);
                item.remove("local_id");
                item.addProperty("id", id);
                for (Map.Entry<String, JsonElement> field : item.entrySet()) {
                    if (isReference(field.getValue())) {
                        field.setValue(new JsonPrimitive(newIds.get(field.getValue().getAsString())));
                    }
                }
                if (HISTORY_SET.equals(set)) {
                    item.add("device", property("id", device.id));
                }
                stored(account, set).put(id, item);
                account.stamps.put(set + "/" + id, stamp);
                localIds.put(set + "/" + id, localId);
            }
        }
        JsonObject deleteSets = object(body, "delete_sets");
        for (String set : deleteSets.keySet()) {
            for (JsonElement id : deleteSets.getAsJsonArray(set)) {
                if (stored(account, set).remove(id.getAsLong()) != null) {
                    account.stamps.remove(set + "/" + id.getAsLong());
                    account.deleted.computeIfAbsent(set, name -> new LinkedHashMap<>()).put(id.getAsLong(), stamp);
                }
            }
        }
        return changes(account, parseSince(string(body, "last_synced")), localIds);
    }

    /**
     * Every object changed and every id deleted after the given time (objects of this upload
     * always, with their local ids), and the server time to ask from next.
     */
    private JsonObject changes(Account account, long since, Map<String, Long> localIds) {
        JsonObject sets = new JsonObject();
        for (Map.Entry<String, Map<Long, JsonObject>> set : account.sets.entrySet()) {
            JsonArray items = new JsonArray();
            for (Map.Entry<Long, JsonObject> item : set.getValue().entrySet()) {
                String ref = set.getKey() + "/" + item.getKey();
                if (account.stamps.get(ref) > since || localIds.containsKey(ref)) {
                    JsonObject copy = item.getValue().deepCopy();
                    if (localIds.containsKey(ref)) {
                        copy.addProperty("local_id", localIds.get(ref));
                    }
                    items.add(copy);
                }
            }
            if (items.size() > 0) {
                sets.add(set.getKey(), items);
            }
        }
        JsonObject deleteSets = new JsonObject();
        for (Map.Entry<String, Map<Long, Long>> set : account.deleted.entrySet()) {
            JsonArray ids = new JsonArray();
            for (Map.Entry<Long, Long> id : set.getValue().entrySet()) {
                // A download of everything has nothing to delete.
                if (since != Long.MIN_VALUE && id.getValue() > since) {
                    ids.add(id.getKey());
                }
            }
            if (ids.size() > 0) {
                deleteSets.add(set.getKey(), ids);
            }
        }
        JsonObject result = property("now", format(tick()));
        result.add("sets", sets);
        result.add("delete_sets", deleteSets);
        return result;
    }

    /**
     * The uploaded history, newest first.
     */
    private JsonObject historyPage(Account account, int limit, int offset) {
        if (limit <= 0 || offset < 0) {
            throw new Answer(400, property("detail", "Invalid limit or offset."));
        }
        List<JsonObject> history = new ArrayList<>(stored(account, HISTORY_SET).values());
        Collections.reverse(history);
        int total = history.size();
        JsonArray objects = new JsonArray();
        for (JsonObject item : history.subList(Math.min(offset, total), Math.min(offset + limit, total))) {
            objects.add(item);
        }
        JsonObject meta = property("limit", limit);
        meta.addProperty("offset", offset);
        meta.addProperty("total_count", total);
        meta.addProperty("next", offset + limit < total
                ? "/api/v1/history/?limit=" + limit + "&offset=" + (offset + limit) : null);
        JsonObject page = new JsonObject();
        page.add("meta", meta);
        page.add("objects", objects);
        return page;
    }

    private static Map<Long, JsonObject> stored(Account account, String set) {
        return account.sets.computeIfAbsent(set, name -> new LinkedHashMap<>());
    }

    private static boolean isReference(JsonElement value) {
        return value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()
                && value.getAsString().matches("[a-z_]+_set/-?\\d+");
    }

    private static Answer reject(String set, JsonObject item, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("object_type", set);
        error.addProperty("local_id", number(item, "local_id"));
        error.addProperty("remote_id", number(item, "id"));
        error.addProperty("error_message", message);
        return new Answer(400, error);
    }

    private JsonObject authResponse(Device device) {
        JsonObject response = new JsonObject();
        response.add("api_key", apiKey(device));
        return response;
    }

    private static JsonObject apiKey(Device device) {
        JsonObject key = property("username", device.account.username);
        key.addProperty("key", device.key);
        return key;
    }

    /**
     * A server time; the app stores it and reads it with its DateUtils.
     */
    private static String format(long time) {
        return dateFormat().format(new Date(time));
    }

    private static SimpleDateFormat dateFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    private static long parseSince(String since) {
        if (isBlank(since)) {
            return Long.MIN_VALUE;
        }
        try {
            return dateFormat().parse(since.replace('T', ' ')).getTime();
        } catch (ParseException e) {
            throw new Answer(400, errors("last_synced", "Invalid date."));
        }
    }

    /**
     * Strictly increasing, so nothing changed later can share a time with an answer's "now".
     */
    private long tick() {
        lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1);
        return lastStamp;
    }

    private String randomKey() {
        return new BigInteger(160, random).toString(16);
    }

    private String randomBase64() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return Base64.getEncoder().encodeToString(bytes);
    }

    private static JsonObject readBody(HttpExchange exchange) throws IOException {
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            JsonElement body = text.isEmpty() ? null : JsonParser.parseString(text);
            return body != null && body.isJsonObject() ? body.getAsJsonObject() : new JsonObject();
        } catch (JsonParseException e) {
            throw new Answer(400, property("detail", "Malformed JSON."));
        }
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> values = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int split = pair.indexOf('=');
                if (split > 0) {
                    values.put(URLDecoder.decode(pair.substring(0, split), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(split + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }

    private static int toInt(String value, int fallback) {
        try {
            return value == null ? fallback : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new Answer(400, property("detail", "Not a number: " + value));
        }
    }

    private static String string(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static JsonObject object(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : new JsonObject();
    }

    private static Long number(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsLong();
    }

    private static JsonObject property(String name, Object value) {
        JsonObject object = new JsonObject();
        if (value instanceof Boolean) {
            object.addProperty(name, (Boolean) value);
        } else if (value instanceof Number) {
            object.addProperty(name, (Number) value);
        } else {
            object.addProperty(name, (String) value);
        }
        return object;
    }

    private static JsonObject errors(String field, String message) {
        JsonArray messages = new JsonArray();
        messages.add(message);
        JsonObject errors = new JsonObject();
        errors.add(field, messages);
        return errors;
    }

    private static boolean isEmail(String value) {
        return value != null && value.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static String key(String username) {
        return username == null ? "" : username.trim().toLowerCase(Locale.ROOT);
    }
}
