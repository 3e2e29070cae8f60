/*
 * Stand-in for the message center's servers, in memory: the app API's malls, message infos and
 * customer services (the app_api_url setting), and the IM server (the im_api_url setting) with the
 * messages between clients. Data is given as the other sides would: POST /app/malls {"name",
 * "cuServiceIds": [...]}, /app/messageInfos {"userId", "title", "content"}, /app/customerServices
 * {"name"} (each answers the object with its objectId) and /im/messages {"from", "to", "content":
 * {"media", "body"}} (answers the message with its time "ts").
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

final class MessageCenterApi {

    private static final String[] COLLECTIONS = {"malls", "messageInfos", "customerServices"};
    private static final Map<String, List<JsonObject>> collections = new ConcurrentHashMap<>();
    private static final List<JsonObject> messages = new CopyOnWriteArrayList<>();
    private static final AtomicLong clock = new AtomicLong();

    private MessageCenterApi() {
    }

    static void register(HttpServer server) {
        for (String name : COLLECTIONS) {
            collections.put(name, new CopyOnWriteArrayList<>());
            server.createContext("/app/" + name, exchange -> collection(exchange, name));
        }
        server.createContext("/app/malls/byService", MessageCenterApi::mallsByService);
        server.createContext("/im/messages", MessageCenterApi::addMessage);
        server.createContext("/im/strangers", MessageCenterApi::strangers);
    }

    /** Milliseconds now, strictly later than every earlier stamp. */
    private static long now() {
        return clock.updateAndGet(last -> Math.max(last + 1, System.currentTimeMillis()));
    }

    /**
     * POST adds an object, newest first. GET answers {"results": [...]}: skip and limit page
     * them, keyword must be in the name, and every other parameter must equal the field it names.
     */
    private static void collection(HttpExchange exchange, String name) throws IOException {
        List<JsonObject> objects = collections.get(name);
        if ("POST".equals(exchange.getRequestMethod())) {
            JsonObject object = JsonParser.parseString(Backend.readText(exchange)).getAsJsonObject();
            object.addProperty("objectId", UUID.randomUUID().toString());
            object.addProperty("createdAt", now());
            objects.add(0, object);
            Backend.sendJson(exchange, 201, object.toString());
            return;
        }
        Map<String, String> query = Backend.query(exchange);
        int skip = Integer.parseInt(query.getOrDefault("skip", "0"));
        int limit = Integer.parseInt(query.getOrDefault("limit", "100"));
        String keyword = query.getOrDefault("keyword", "");
        query.keySet().removeAll(Arrays.asList("skip", "limit", "keyword"));
        JsonArray results = new JsonArray();
        objects.stream()
                .filter(object -> keyword.isEmpty() || object.has("name") && object.get("name").getAsString().contains(keyword))
                .filter(object -> query.entrySet().stream().allMatch(entry ->
                        object.has(entry.getKey()) && object.get(entry.getKey()).getAsString().equals(entry.getValue())))
                .skip(skip).limit(limit).forEach(results::add);
        JsonObject page = new JsonObject();
        page.add("results", results);
        Backend.sendJson(exchange, 200, page.toString());
    }

    /** The malls with any of the comma-separated serviceIds among their cuServiceIds. */
    private static void mallsByService(HttpExchange exchange) throws IOException {
        List<String> ids = Arrays.asList(Backend.query(exchange).getOrDefault("serviceIds", "").split(","));
        JsonArray malls = new JsonArray();
        for (JsonObject mall : collections.get("malls")) {
            for (JsonElement id : mall.getAsJsonArray("cuServiceIds")) {
                if (ids.contains(id.getAsString())) {
                    malls.add(mall);
                    break;
                }
            }
        }
        Backend.sendJson(exchange, 200, malls.toString());
    }

    private static void addMessage(HttpExchange exchange) throws IOException {
        JsonObject message = JsonParser.parseString(Backend.readText(exchange)).getAsJsonObject();
        if (!message.has("from") || !message.has("to") || !message.has("content")) {
            Backend.sendJson(exchange, 400, "{\"error\":\"from, to and content are required\"}");
            return;
        }
        synchronized (messages) {
            message.addProperty("ts", now());
            messages.add(message);
        }
        Backend.sendJson(exchange, 201, message.toString());
    }

    /** Each peer the client has exchanged messages with, and the latest of those messages. */
    private static void strangers(HttpExchange exchange) throws IOException {
        String clientId = Backend.query(exchange).get("clientId");
        if (clientId == null) {
            Backend.sendJson(exchange, 400, "{\"error\":\"clientId is required\"}");
            return;
        }
        Map<String, JsonObject> latest = new LinkedHashMap<>();
        for (JsonObject message : messages) {
            String from = message.get("from").getAsString();
            String to = message.get("to").getAsString();
            if (clientId.equals(to)) latest.put(from, message);
            else if (clientId.equals(from)) latest.put(to, message);
        }
        JsonArray strangers = new JsonArray();
        latest.forEach((id, message) -> {
            JsonObject stranger = new JsonObject();
            stranger.addProperty("id", id);
            stranger.add("messageHistory", message);
            strangers.add(stranger);
        });
        Backend.sendJson(exchange, 200, strangers.toString());
    }
}
