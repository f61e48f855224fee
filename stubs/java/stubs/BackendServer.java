/*
 * Stand-in for the tracking backend server, which can't be had here: login with session tokens,
 * password reset, configuration, app rights and tracking events, served from backend-data.json
 * under /api/v1 on 127.0.0.1. Every "${QUALIAC_URL}" in the configuration values becomes the base
 * URL of the running Qualiac stand-in.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BackendServer extends StubHttpServer {

    public static final String QUALIAC_URL_PLACEHOLDER = "${QUALIAC_URL}";

    private static final SecureRandom RANDOM = new SecureRandom();

    /** Users from the data file by username. */
    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    /** Configuration entries in data file order, placeholder replaced. */
    private final JsonArray config = new JsonArray();
    /** Issued session token -> username. */
    private final Map<String, String> sessions = new HashMap<>();
    private final List<JsonObject> trackingEvents = new ArrayList<>();
    private final List<String> passwordResets = new ArrayList<>();

    public BackendServer(File dataFile, String qualiacBaseUrl) {
        super("/api/v1");
        JsonObject data = readDataFile(dataFile);
        for (JsonElement user : data.getAsJsonArray("users")) {
            users.put(user.getAsJsonObject().get("username").getAsString(), user.getAsJsonObject());
        }
        for (JsonElement entry : data.getAsJsonArray("config")) {
            JsonObject item = new JsonObject();
            item.addProperty("key", entry.getAsJsonObject().get("key").getAsString());
            item.addProperty("value", entry.getAsJsonObject().get("value").getAsString()
                    .replace(QUALIAC_URL_PLACEHOLDER, qualiacBaseUrl));
            config.add(item);
        }
    }

    /** Accepted tracking events in arrival order (copies). */
    public synchronized List<JsonObject> trackingEvents() {
        List<JsonObject> copies = new ArrayList<>();
        for (JsonObject event : trackingEvents) {
            copies.add(event.deepCopy());
        }
        return copies;
    }

    /** Usernames of accepted password resets in arrival order. */
    public synchronized List<String> passwordResets() {
        return new ArrayList<>(passwordResets);
    }

    @Override
    protected Reply handle(Request request) throws HttpError {
        List<String> s = request.segments;
        if (s.size() == 1 && s.get(0).equals("login")) {
            requireMethod(request, "POST");
            return login(request.jsonBody());
        }
        if (s.size() == 3 && s.get(0).equals("users") && s.get(2).equals("password-reset")) {
            requireMethod(request, "POST");
            return passwordReset(s.get(1));
        }
        if (s.size() == 1 && s.get(0).equals("config")) {
            requireMethod(request, "GET");
            requireSession(request);
            return Reply.json(200, config.deepCopy());
        }
        if (s.size() == 3 && s.get(0).equals("users") && s.get(2).equals("app-rights")) {
            requireMethod(request, "GET");
            requireSession(request);
            return appRights(s.get(1));
        }
        if (s.size() == 1 && s.get(0).equals("tracking-events")) {
            requireMethod(request, "POST");
            requireSession(request);
            trackingEvents.add(request.jsonBody());
            return Reply.json(201, new JsonObject());
        }
        throw new HttpError(404, "no such resource: /" + request.path);
    }

    private Reply login(JsonObject body) throws HttpError {
        String username = text(body, "username");
        JsonObject user = username == null ? null : users.get(username);
        if (user == null || !user.get("password").getAsString().equals(text(body, "password"))) {
            throw new HttpError(401, "wrong username or password");
        }
        byte[] random = new byte[24];
        RANDOM.nextBytes(random);
        String token = hex(random);
        sessions.put(token, username);

        JsonObject answer = new JsonObject();
        answer.addProperty("sessionToken", token);
        answer.addProperty("email", user.get("email").getAsString());
        answer.addProperty("name", user.get("name").getAsString());
        return Reply.json(200, answer);
    }

    private Reply passwordReset(String username) throws HttpError {
        if (!users.containsKey(username)) {
            throw new HttpError(404, "unknown user: " + username);
        }
        passwordResets.add(username);
        return Reply.noContent();
    }

    private Reply appRights(String username) throws HttpError {
        JsonObject user = users.get(username);
        if (user == null) {
            throw new HttpError(404, "unknown user: " + username);
        }
        JsonArray rights = new JsonArray();
        for (JsonElement right : user.getAsJsonArray("appRights")) {
            JsonObject item = new JsonObject();
            item.addProperty("name", right.getAsString());
            rights.add(item);
        }
        return Reply.json(200, rights);
    }

    private void requireSession(Request request) throws HttpError {
        String header = request.authorization;
        String prefix = "Bearer ";
        if (header == null || !header.startsWith(prefix)
                || !sessions.containsKey(header.substring(prefix.length()).trim())) {
            throw new HttpError(401, "missing or unknown session token");
        }
    }
}
