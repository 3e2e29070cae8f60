/*
 * Stand-in for the app's own API (the app's app_api_url setting points here): the domain lookup
 * and the pick-up code check, in memory. Codes are given with POST /app/pickUpCodes {"code": ...}
 * (as the order side would) and each checks off once.
 */
package backend;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class AppApi {

    private static final Set<String> pickUpCodes = ConcurrentHashMap.newKeySet();

    private AppApi() {
    }

    static void register(HttpServer server) {
        server.createContext("/app/domain", AppApi::domain);
        server.createContext("/app/pickUpCodes", AppApi::addPickUpCode);
        server.createContext("/app/pickUpCodes/verify", AppApi::verifyPickUpCode);
    }

    /** The app's web domain: its own path on this server, named by the app id. */
    private static void domain(HttpExchange exchange) throws IOException {
        String appId = Backend.query(exchange).get("appId");
        if (appId == null || appId.isEmpty()) {
            Backend.sendJson(exchange, 400, "{\"error\":\"appId is required\"}");
            return;
        }
        JsonObject domain = new JsonObject();
        domain.addProperty("cName", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/sites/" + appId);
        Backend.sendJson(exchange, 200, domain.toString());
    }

    private static void addPickUpCode(HttpExchange exchange) throws IOException {
        String code = readCode(exchange);
        if (code == null) {
            Backend.sendJson(exchange, 400, "{\"error\":\"code is required\"}");
            return;
        }
        pickUpCodes.add(code);
        Backend.sendJson(exchange, 201, "{}");
    }

    private static void verifyPickUpCode(HttpExchange exchange) throws IOException {
        String code = readCode(exchange);
        if (code == null || !pickUpCodes.remove(code)) {
            JsonObject error = new JsonObject();
            error.addProperty("error", "Unknown pick-up code: " + code);
            Backend.sendJson(exchange, 404, error.toString());
            return;
        }
        JsonObject verified = new JsonObject();
        verified.addProperty("code", code);
        verified.addProperty("verified", true);
        Backend.sendJson(exchange, 200, verified.toString());
    }

    private static String readCode(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) return null;
        JsonObject body = JsonParser.parseString(Backend.readText(exchange)).getAsJsonObject();
        return body.has("code") ? body.get("code").getAsString() : null;
    }
}
