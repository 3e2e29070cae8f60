/*
 * Stand-in for the com.dalvomex SDK's installations and push servers, in memory: installations
 * (create, update, fetch) at /installations and /2.0/installations; the push server at /gopush/
 * (server/get answers the comet node's address, msg/get the messages kept for a client key after
 * an id, push?k=KEY takes a message for that key); and the comet node, a socket server on a free
 * local port. The node takes the subscribe command "*3 $3 sub $n KEY $n HEARTBEAT" (each part a
 * CRLF line) from the client key of a saved installation, md5(appId + installationId), answering
 * "+h", or "-p" to a malformed command and "-a" to an unknown key; it answers each heartbeat "h"
 * with "+h" and, from the first heartbeat on, writes each message pushed to the key as "$len"
 * and the message's JSON {"id", "msg"}, each a CRLF line. Message ids are the send time in ns.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class PushApi {

    /** Installations by object id; each keeps the app id it was created under in "appId". */
    private static final Map<String, JsonObject> installations = new HashMap<>();
    /** Messages by client key, oldest first. */
    private static final Map<String, List<JsonObject>> messages = new HashMap<>();
    /** The comet connection of each client key that has sent its first heartbeat. */
    private static final Map<String, Socket> subscribers = new HashMap<>();
    private static final Map<String, Integer> heartbeats = new HashMap<>();
    private static long lastMessageId;
    private static ServerSocket cometNode;

    private PushApi() {
    }

    public static void register(HttpServer server) throws IOException {
        server.createContext("/installations", PushApi::installation);
        server.createContext("/2.0/installations", PushApi::installation);
        server.createContext("/gopush/", PushApi::gopush);
        cometNode = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        daemon(PushApi::acceptComet);
    }

    private static void installation(HttpExchange exchange) throws IOException {
        String text = Backend.readText(exchange);
        JsonObject body = text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
        String[] path = exchange.getRequestURI().getPath().split("installations/?");
        String id = path.length > 1 ? path[1] : null;
        String now = Instant.now().toString();
        JsonObject answer = new JsonObject();
        synchronized (PushApi.class) {
            if (id == null) {
                // A device's installation id names one installation: creating it again updates it.
                String appId = exchange.getRequestHeaders().getFirst("X-ML-AppId");
                JsonObject created = installations.values().stream().filter(i -> i.get("appId").getAsString().equals(appId)
                        && i.get("installationId").equals(body.get("installationId"))).findFirst().orElse(new JsonObject());
                id = created.has("objectId") ? created.get("objectId").getAsString() : UUID.randomUUID().toString();
                created.addProperty("appId", appId);
                created.addProperty("objectId", id);
                if (!created.has("createdAt")) created.addProperty("createdAt", now);
                installations.put(id, created);
                answer.addProperty("objectId", id);
                answer.addProperty("createdAt", now);
            }
            JsonObject installation = installations.get(id);
            if (installation == null) {
                Backend.sendJson(exchange, 404, "{\"errorCode\":101,\"errorMessage\":\"Installation not found.\"}");
                return;
            }
            if ("GET".equals(exchange.getRequestMethod())) {
                answer = installation.deepCopy();
                answer.remove("appId");
            } else {
                body.entrySet().forEach(field -> installation.add(field.getKey(), field.getValue()));
                installation.addProperty("updatedAt", now);
                answer.addProperty("updatedAt", now);
            }
        }
        Backend.sendJson(exchange, 200, answer.toString());
    }

    private static void gopush(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/gopush/".length());
        Map<String, String> params = Backend.query(exchange);
        String key = params.get("k");
        JsonObject data = new JsonObject();
        if ("server/get".equals(path)) {
            JsonArray server = new JsonArray();
            server.add("localhost:" + cometNode.getLocalPort());
            data.add("server", server);
        } else if ("msg/get".equals(path)) {
            long after = Long.parseLong(params.get("m"));
            JsonArray list = new JsonArray();
            synchronized (PushApi.class) {
                messages.getOrDefault(key, new ArrayList<>()).stream()
                        .filter(message -> message.get("id").getAsLong() > after).forEach(list::add);
            }
            data.add("msgs", list);
        } else if ("push".equals(path)) {
            data.addProperty("id", push(key, Backend.readText(exchange)));
        } else {
            Backend.sendJson(exchange, 404, "{\"ret\":65535,\"msg\":\"No such route.\"}");
            return;
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("ret", 0);
        answer.addProperty("msg", "ok");
        answer.add("data", data);
        Backend.sendJson(exchange, 200, answer.toString());
    }

    /** Keeps the message for the key and writes it to the key's connection, if one is live; answers its id. */
    public static synchronized long push(String key, String text) {
        Instant now = Instant.now();
        lastMessageId = Math.max(lastMessageId + 1, now.getEpochSecond() * 1_000_000_000L + now.getNano());
        JsonObject message = new JsonObject();
        message.addProperty("id", lastMessageId);
        message.addProperty("msg", text);
        messages.computeIfAbsent(key, k -> new ArrayList<>()).add(message);
        Socket socket = subscribers.get(key);
        if (socket != null) {
            try {
                write(socket, "$" + message.toString().length() + "\r\n" + message + "\r\n");
            } catch (IOException e) {
                subscribers.remove(key);
            }
        }
        return lastMessageId;
    }

    /** How many heartbeats the comet node has had from the key. */
    public static synchronized int heartbeats(String key) {
        return heartbeats.getOrDefault(key, 0);
    }

    /** Drops the key's comet connection at once, as a node going down does. */
    public static synchronized void drop(String key) throws IOException {
        Socket socket = subscribers.remove(key);
        if (socket != null) {
            socket.setSoLinger(true, 0);
            socket.close();
        }
    }

    private static void acceptComet() {
        try {
            while (true) {
                Socket socket = cometNode.accept();
                daemon(() -> serveComet(socket));
            }
        } catch (IOException e) {
            // The node is closed.
        }
    }

    private static void serveComet(Socket socket) {
        String key = null;
        try (Socket connection = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
            String[] command = new String[7];
            for (int i = 0; i < command.length; i++) command[i] = in.readLine();
            boolean wellFormed = "*3".equals(command[0]) && "$3".equals(command[1]) && "sub".equals(command[2])
                    && command[4] != null && ("$" + command[4].length()).equals(command[3])
                    && command[6] != null && command[6].matches("\\d+") && ("$" + command[6].length()).equals(command[5]);
            if (!wellFormed || !isClientKey(command[4])) {
                write(connection, wellFormed ? "-a\r\n" : "-p\r\n");
                return;
            }
            key = command[4];
            write(connection, "+h\r\n");
            for (int c; (c = in.read()) != -1; ) {
                if (c != 'h') continue;
                synchronized (PushApi.class) {
                    if (connection.isClosed()) break; // dropped while this heartbeat came in
                    heartbeats.merge(key, 1, Integer::sum);
                    subscribers.put(key, connection);
                    write(connection, "+h\r\n");
                }
            }
        } catch (IOException e) {
            // The client went away.
        } finally {
            synchronized (PushApi.class) {
                if (key != null) subscribers.remove(key, socket);
            }
        }
    }

    private static synchronized boolean isClientKey(String key) {
        return installations.values().stream().anyMatch(installation ->
                FilesApi.md5((installation.get("appId").getAsString() + installation.get("installationId").getAsString())
                        .getBytes(StandardCharsets.UTF_8)).equals(key));
    }

    private static void write(Socket socket, String text) throws IOException {
        OutputStream out = socket.getOutputStream();
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private static void daemon(Runnable runnable) {
        Thread thread = new Thread(runnable, "comet node");
        thread.setDaemon(true);
        thread.start();
    }
}
