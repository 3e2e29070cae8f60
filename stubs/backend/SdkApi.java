/*
 * Stand-in for the hosted backend of the com.dalvomex SDK: its REST API under /2.0 (objects and
 * queries, batch, users and sessions, password reset and email verification, cloud config,
 * mails, cloud functions, campaigns, crash reports), kept in memory. An error answers
 * {"errorCode": n, "errorMessage": "..."}. Mails are not sent: they are kept in `mails`.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.URI;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public final class SdkApi {

    /** Objects by class name, then by object id; the users are the class _User. */
    private static final Map<String, Map<String, JsonObject>> classes = new HashMap<>();
    /** Session token to user id. */
    private static final Map<String, String> sessions = new HashMap<>();
    /** Email to the code mailed for its verification. */
    private static final Map<String, String> emailCodes = new HashMap<>();

    /** The app's cloud config, key to value. */
    public static final Map<String, JsonElement> configs = new LinkedHashMap<>();
    public static final List<JsonObject> campaigns = new ArrayList<>();
    /** The mails the backend would have sent: {"template", "to": [...], "code"?, "from"?}. */
    public static final List<JsonObject> mails = new ArrayList<>();
    public static final List<JsonObject> crashReports = new ArrayList<>();

    private SdkApi() {
    }

    public static void register(HttpServer server) {
        server.createContext("/2.0/", SdkApi::handle);
    }

    static final class ApiError extends RuntimeException {
        final int status;
        final int code;

        ApiError(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonElement answer;
        try {
            String text = Backend.readText(exchange);
            JsonObject body = text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
            URI uri = exchange.getRequestURI();
            synchronized (SdkApi.class) {
                answer = route(exchange.getRequestMethod(), uri.getPath().substring("/2.0/".length()),
                        Backend.query(exchange), body, exchange.getRequestHeaders().getFirst("X-ML-Session-Token"));
            }
        } catch (RuntimeException e) {
            ApiError error = e instanceof ApiError ? (ApiError) e : new ApiError(400, 107, String.valueOf(e.getMessage()));
            status = error.status;
            answer = error(error);
        }
        Backend.sendJson(exchange, status, answer.toString());
    }

    private static JsonElement route(String method, String path, Map<String, String> params, JsonObject body,
            String session) {
        String[] parts = path.split("/");
        switch (parts[0]) {
            case "classes":
                if (parts.length == 2) {
                    return "POST".equals(method) ? create(parts[1], body) : find(parts[1], params);
                }
                return objectRoute(method, parts[1], parts[2], body, session);
            case "batch":
                return batch(body, session);
            case "users":
                if (parts.length == 1) return signUp(body);
                switch (parts[1]) {
                    case "me":
                        return publicUser(userOf(session));
                    case "checkPassword":
                        JsonObject user = findUser("username", body.get("username"));
                        return answer("success", new JsonPrimitive(user != null && user.get("password").equals(body.get("password"))));
                    case "validate":
                        return answer("success", new JsonPrimitive(findUser("username", body.get("username")) == null));
                    default:
                        return objectRoute(method, "_User", parts[1], body, session);
                }
            case "login":
                return logIn(params);
            case "requestPasswordReset":
                return mailCode(body, "passwordReset");
            case "requestEmailVerify":
                return mailCode(body, "emailVerify");
            case "verifyEmail":
                return verifyEmail(body);
            case "cconfigs":
                return cloudConfig(body);
            case "mails":
                mails.add(body);
                return answer("success", new JsonPrimitive(true));
            case "functions":
                return function(parts[1], body);
            case "campaigns":
                JsonArray list = new JsonArray();
                campaigns.forEach(list::add);
                return list;
            case "crashReports":
                JsonArray reports = body.getAsJsonArray("reports");
                reports.forEach(report -> crashReports.add(report.getAsJsonObject()));
                return answer("number", new JsonPrimitive(reports.size()));
            default:
                throw new ApiError(404, 404, "No such route: " + path);
        }
    }

    private static Map<String, JsonObject> table(String className) {
        return classes.computeIfAbsent(className, name -> new LinkedHashMap<>());
    }

    private static JsonObject create(String className, JsonObject body) {
        JsonObject object = body.deepCopy();
        String id = UUID.randomUUID().toString();
        String now = Instant.now().toString();
        object.addProperty("objectId", id);
        object.addProperty("createdAt", now);
        object.addProperty("updatedAt", now);
        table(className).put(id, object);
        JsonObject answer = answer("objectId", new JsonPrimitive(id));
        answer.addProperty("createdAt", now);
        return answer;
    }

    /** GET reads, PUT merges the fields sent, DELETE removes; a user changes only with its session. */
    private static JsonElement objectRoute(String method, String className, String id, JsonObject body,
            String session) {
        boolean isUser = "_User".equals(className);
        if (isUser && !"GET".equals(method) && !id.equals(sessions.get(session))) {
            throw new ApiError(401, 206, "This user's session is needed.");
        }
        Map<String, JsonObject> objects = table(className);
        JsonObject object = objects.get(id);
        switch (method) {
            case "GET":
                if (object == null) throw new ApiError(404, 101, "Object not found.");
                return isUser ? publicUser(object) : object;
            case "PUT":
                if (object == null) return answer("number", new JsonPrimitive(0));
                body.entrySet().forEach(field -> object.add(field.getKey(), field.getValue()));
                object.addProperty("updatedAt", Instant.now().toString());
                JsonObject answer = answer("number", new JsonPrimitive(1));
                answer.add("updatedAt", object.get("updatedAt"));
                return answer;
            default:
                return answer("number", new JsonPrimitive(objects.remove(id) == null ? 0 : 1));
        }
    }

    /** {"results": [...]} of the objects that match "where"; "keys" keeps only those fields. */
    private static JsonObject find(String className, Map<String, String> params) {
        JsonObject where = params.containsKey("where") ? JsonParser.parseString(params.get("where")).getAsJsonObject()
                : new JsonObject();
        JsonArray results = new JsonArray();
        for (JsonObject object : table(className).values()) {
            if (!matches(object, where)) continue;
            JsonObject result = "_User".equals(className) ? publicUser(object) : object.deepCopy();
            if (params.containsKey("keys")) {
                List<String> keys = List.of(params.get("keys").split(","));
                result.keySet().removeIf(key -> !keys.contains(key) && !key.equals("objectId"));
            }
            results.add(result);
        }
        return answer("results", results);
    }

    /** Equality, or {"$gt": v} on numbers and strings. */
    private static boolean matches(JsonObject object, JsonObject where) {
        for (Map.Entry<String, JsonElement> condition : where.entrySet()) {
            JsonElement value = object.get(condition.getKey());
            JsonElement wanted = condition.getValue();
            if (wanted.isJsonObject() && wanted.getAsJsonObject().has("$gt")) {
                if (value == null || compare(value, wanted.getAsJsonObject().get("$gt")) <= 0) return false;
            } else if (!wanted.equals(value)) {
                return false;
            }
        }
        return true;
    }

    private static int compare(JsonElement a, JsonElement b) {
        if (a.isJsonPrimitive() && a.getAsJsonPrimitive().isNumber()) {
            return Double.compare(a.getAsDouble(), b.getAsDouble());
        }
        return a.getAsString().compareTo(b.getAsString());
    }

    /** Runs each {"method", "path", "body"}; answers one {"success": ...} or {"error": ...} each. */
    private static JsonArray batch(JsonObject body, String session) {
        JsonArray answers = new JsonArray();
        for (JsonElement element : body.getAsJsonArray("requests")) {
            JsonObject request = element.getAsJsonObject();
            JsonObject requestBody = request.get("body") != null && request.get("body").isJsonObject()
                    ? request.getAsJsonObject("body") : new JsonObject();
            try {
                answers.add(answer("success", route(request.get("method").getAsString(),
                        request.get("path").getAsString().substring(1), new HashMap<>(), requestBody, session)));
            } catch (ApiError e) {
                answers.add(answer("error", error(e)));
            }
        }
        return answers;
    }

    /** A new user by username and password, or a log-in (and, first, a sign-up) by auth data. */
    private static JsonObject signUp(JsonObject body) {
        body.remove("installationIds");
        JsonObject user;
        if (body.has("username")) {
            if (findUser("username", body.get("username")) != null) {
                throw new ApiError(400, 202, "Username already taken.");
            }
            user = table("_User").get(create("_User", body).get("objectId").getAsString());
        } else if (body.has("authData")) {
            user = userWithAuthData(body.getAsJsonObject("authData"));
            if (user == null) {
                user = table("_User").get(create("_User", body).get("objectId").getAsString());
            }
        } else {
            throw new ApiError(400, 200, "A username or auth data is needed.");
        }
        return withSession(user);
    }

    private static JsonObject logIn(Map<String, String> params) {
        JsonObject user = findUser("username", new JsonPrimitive(String.valueOf(params.get("username"))));
        if (user == null || !user.get("password").getAsString().equals(params.get("password"))) {
            throw new ApiError(400, 210, "The username or password is wrong.");
        }
        return withSession(user);
    }

    private static JsonObject findUser(String field, JsonElement value) {
        for (JsonObject user : table("_User").values()) {
            if (value != null && value.equals(user.get(field))) return user;
        }
        return null;
    }

    private static JsonObject userWithAuthData(JsonObject authData) {
        for (JsonObject user : table("_User").values()) {
            JsonObject linked = user.getAsJsonObject("authData");
            for (String provider : authData.keySet()) {
                if (linked != null && linked.has(provider)
                        && linked.getAsJsonObject(provider).get("id").equals(authData.getAsJsonObject(provider).get("id"))) {
                    return user;
                }
            }
        }
        return null;
    }

    private static JsonObject userOf(String session) {
        String id = session == null ? null : sessions.get(session);
        JsonObject user = id == null ? null : table("_User").get(id);
        if (user == null) throw new ApiError(401, 206, "Invalid session token.");
        return user;
    }

    private static JsonObject withSession(JsonObject user) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, user.get("objectId").getAsString());
        JsonObject answer = publicUser(user);
        answer.addProperty("sessionToken", token);
        return answer;
    }

    private static JsonObject publicUser(JsonObject user) {
        JsonObject copy = user.deepCopy();
        copy.remove("password");
        return copy;
    }

    /** Mails a code to a user's email (for a password reset or an email verification). */
    private static JsonObject mailCode(JsonObject body, String template) {
        JsonElement email = body.get("email");
        if (findUser("email", email) == null) throw new ApiError(400, 205, "No user has this email.");
        String code = String.format("%06d", new Random().nextInt(1000000));
        if ("emailVerify".equals(template)) emailCodes.put(email.getAsString(), code);
        JsonObject mail = answer("template", new JsonPrimitive(template));
        JsonArray to = new JsonArray();
        to.add(email);
        mail.add("to", to);
        mail.addProperty("code", code);
        mails.add(mail);
        return new JsonObject();
    }

    /** {"number": 1} when the code is the one mailed for the email, and the user is then verified. */
    private static JsonObject verifyEmail(JsonObject body) {
        String email = body.get("email").getAsString();
        boolean right = body.get("code").getAsString().equals(emailCodes.get(email));
        if (right) {
            emailCodes.remove(email);
            findUser("email", body.get("email")).addProperty("emailVerified", true);
        }
        return answer("number", new JsonPrimitive(right ? 1 : 0));
    }

    /** [{"key", "value"}] of the keys asked for, or of all keys. */
    private static JsonArray cloudConfig(JsonObject body) {
        JsonArray keys = body.getAsJsonArray("keys");
        JsonArray entries = new JsonArray();
        configs.forEach((key, value) -> {
            if (keys == null || keys.contains(new JsonPrimitive(key))) {
                JsonObject entry = answer("key", new JsonPrimitive(key));
                entry.add("value", value);
                entries.add(entry);
            }
        });
        return entries;
    }

    /** The cloud functions: "hello" greets params.name, "sum" adds params.values. */
    private static JsonObject function(String name, JsonObject params) {
        switch (name) {
            case "hello":
                return answer("result", new JsonPrimitive("Hello, " + params.get("name").getAsString()));
            case "sum":
                double sum = 0;
                for (JsonElement value : params.getAsJsonArray("values")) sum += value.getAsDouble();
                return answer("result", new JsonPrimitive(sum));
            default:
                throw new ApiError(404, 141, "No such function: " + name);
        }
    }

    static JsonObject answer(String key, JsonElement value) {
        JsonObject answer = new JsonObject();
        answer.add(key, value);
        return answer;
    }

    static JsonObject error(ApiError error) {
        JsonObject json = answer("errorCode", new JsonPrimitive(error.code));
        json.addProperty("errorMessage", error.getMessage());
        return json;
    }
}
