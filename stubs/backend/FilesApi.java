/*
 * Stand-in for the file storage of the com.dalvomex SDK's hosted backend, in memory: public files
 * under /2.0/files/<name> (PUT stores the bytes and answers name and url, GET serves them back)
 * and the private files under /2.0/privateFiles/, a tree of paths (fileop PUT with hash, GET and
 * DELETE; createFolder, metaData, move, copy, batchMove, batchCopy, batchDelete, statistics).
 * Metadata is {"path", "fileType": 1 file or 2 folder, "hash", "size", "contentType", "contents"}.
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
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public final class FilesApi {

    /** A stored file's content type and bytes; a private folder has no bytes. */
    public static final class Entry {
        public final String contentType;
        public final byte[] data;

        Entry(String contentType, byte[] data) {
            this.contentType = contentType;
            this.data = data;
        }
    }

    /** Public files by name. */
    public static final Map<String, Entry> files = new ConcurrentHashMap<>();
    /** Private files and folders by path, "docs/a.txt" (no '/' at either end); the root "" is implied. */
    public static final Map<String, Entry> privateFiles = new TreeMap<>();

    private FilesApi() {
    }

    public static void register(HttpServer server) {
        server.createContext("/2.0/files/", FilesApi::publicFile);
        server.createContext("/2.0/privateFiles/", FilesApi::privateFile);
    }

    private static void publicFile(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/2.0/files/".length());
        Entry file = files.get(name);
        if ("PUT".equals(exchange.getRequestMethod())) {
            files.put(name, new Entry(exchange.getRequestHeaders().getFirst("Content-Type"), Backend.readBody(exchange)));
            JsonObject answer = SdkApi.answer("name", new JsonPrimitive(name));
            answer.addProperty("url", "http://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI().getRawPath());
            Backend.sendJson(exchange, 200, answer.toString());
        } else if (file != null) {
            Backend.send(exchange, 200, file.contentType, file.data);
        } else {
            Backend.sendJson(exchange, 404, SdkApi.error(notFound(name)).toString());
        }
    }

    private static void privateFile(HttpExchange exchange) throws IOException {
        String route = exchange.getRequestURI().getPath().substring("/2.0/privateFiles/".length());
        int slash = route.indexOf('/');
        String op = slash < 0 ? route : route.substring(0, slash);
        String path = slash < 0 ? "" : normalize(route.substring(slash + 1));
        try {
            synchronized (privateFiles) {
                if ("fileop".equals(op) && "GET".equals(exchange.getRequestMethod())) {
                    Entry file = entry(path);
                    Backend.send(exchange, 200, file.contentType, file.data);
                } else {
                    Backend.sendJson(exchange, 200, route(exchange, op, path).toString());
                }
            }
        } catch (RuntimeException e) {
            SdkApi.ApiError error = e instanceof SdkApi.ApiError ? (SdkApi.ApiError) e
                    : new SdkApi.ApiError(400, 107, String.valueOf(e.getMessage()));
            Backend.sendJson(exchange, error.status, SdkApi.error(error).toString());
        }
    }

    private static JsonElement route(HttpExchange exchange, String op, String path) throws IOException {
        Map<String, String> params = Backend.query(exchange);
        boolean overwrite = "true".equals(params.get("overwrite"));
        byte[] body = Backend.readBody(exchange);
        switch (op) {
            case "fileop":
                if ("DELETE".equals(exchange.getRequestMethod())) {
                    return SdkApi.answer("number", new JsonPrimitive(delete(path)));
                }
                if (!md5(body).equals(params.get("hash"))) {
                    throw new SdkApi.ApiError(400, 142, "The hash does not match the content.");
                }
                return put(path, new Entry(exchange.getRequestHeaders().getFirst("Content-Type"), body), overwrite);
            case "createFolder":
                return put(path, new Entry(null, null), false);
            case "metaData":
                return metaData(path, "true".equals(params.get("list")), Integer.parseInt(params.get("limit")),
                        Integer.parseInt(params.get("skip")));
            case "move":
            case "copy":
                return transfer(normalize(params.get("from_path")), normalize(params.get("to_path")), overwrite, "move".equals(op));
            case "batchMove":
            case "batchCopy":
                JsonArray pairs = paths(body);
                for (JsonElement pair : pairs) {
                    JsonObject fromTo = pair.getAsJsonObject();
                    transfer(normalize(fromTo.get("from").getAsString()), normalize(fromTo.get("to").getAsString()), false,
                            "batchMove".equals(op));
                }
                return SdkApi.answer("number", new JsonPrimitive(pairs.size()));
            case "batchDelete":
                int deleted = 0;
                for (JsonElement each : paths(body)) {
                    deleted += delete(normalize(each.getAsString()));
                }
                return SdkApi.answer("number", new JsonPrimitive(deleted));
            case "statistics":
                int fileNum = 0;
                long fileCap = 0;
                for (Entry file : privateFiles.values()) {
                    if (file.data == null) continue;
                    fileNum++;
                    fileCap += file.data.length;
                }
                JsonObject usage = SdkApi.answer("fileNum", new JsonPrimitive(fileNum));
                usage.addProperty("fileCap", fileCap);
                return usage;
            default:
                throw new SdkApi.ApiError(404, 404, "No such route: " + op);
        }
    }

    private static JsonArray paths(byte[] body) {
        return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonArray("paths");
    }

    private static String normalize(String path) {
        return path.replaceAll("^/+|/+$", "");
    }

    private static SdkApi.ApiError notFound(String path) {
        return new SdkApi.ApiError(404, 101, "No such file: " + path);
    }

    private static Entry entry(String path) {
        Entry entry = path.isEmpty() ? new Entry(null, null) : privateFiles.get(path);
        if (entry == null) throw notFound(path);
        return entry;
    }

    /** The path and everything under it. */
    private static List<String> tree(String path) {
        List<String> paths = new ArrayList<>();
        for (String each : privateFiles.keySet()) {
            if (each.equals(path) || each.startsWith(path + "/")) paths.add(each);
        }
        return paths;
    }

    private static int delete(String path) {
        List<String> paths = tree(path);
        if (paths.isEmpty()) throw notFound(path);
        paths.forEach(privateFiles::remove);
        return paths.size();
    }

    /** Stores a file or folder (and the folders above it); one that is there stays unless overwritten. */
    private static JsonObject put(String path, Entry entry, boolean overwrite) {
        if (privateFiles.containsKey(path)) {
            if (!overwrite) throw new SdkApi.ApiError(400, 137, "Already exists: " + path);
            delete(path);
        }
        for (int slash = path.indexOf('/'); slash > 0; slash = path.indexOf('/', slash + 1)) {
            privateFiles.putIfAbsent(path.substring(0, slash), new Entry(null, null));
        }
        privateFiles.put(path, entry);
        return metaData(path, false, 0, 0);
    }

    private static JsonObject transfer(String from, String to, boolean overwrite, boolean move) {
        Map<String, Entry> moved = new TreeMap<>();
        for (String each : tree(from)) {
            moved.put(to + each.substring(from.length()), privateFiles.get(each));
        }
        if (moved.isEmpty()) throw notFound(from);
        put(to, moved.remove(to), overwrite);
        if (move) delete(from);
        privateFiles.putAll(moved);
        return metaData(to, false, 0, 0);
    }

    private static JsonObject metaData(String path, boolean list, int limit, int skip) {
        Entry entry = entry(path);
        JsonObject meta = SdkApi.answer("path", new JsonPrimitive(path));
        meta.addProperty("fileType", entry.data == null ? 2 : 1);
        if (entry.data != null) {
            meta.addProperty("hash", md5(entry.data));
            meta.addProperty("size", entry.data.length);
            meta.addProperty("contentType", entry.contentType);
        }
        if (list) {
            JsonArray contents = new JsonArray();
            String prefix = path.isEmpty() ? "" : path + "/";
            privateFiles.keySet().stream()
                    .filter(each -> each.startsWith(prefix) && each.indexOf('/', prefix.length()) < 0)
                    .skip(skip).limit(limit).forEach(each -> contents.add(metaData(each, false, 0, 0)));
            meta.add("contents", contents);
        }
        return meta;
    }

    static String md5(byte[] data) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
