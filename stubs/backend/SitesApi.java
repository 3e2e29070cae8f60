/*
 * Stand-in for the app's web site (the domain lookup in AppApi names http://<host>/sites/<appId>):
 * serves the pages of the app's custom modules (/sites/<appId>/ext/<module>). Each page greets the
 * user that the app's identify parameters name and calls the app through its android_bridge.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

final class SitesApi {

    private static final Map<String, String> TITLES = Map.of("support", "客服", "member", "会员中心");

    private SitesApi() {
    }

    static void register(HttpServer server) {
        server.createContext("/sites/", SitesApi::page);
    }

    private static void page(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        String title = path.length == 5 && "ext".equals(path[3]) ? TITLES.get(path[4]) : null;
        if (title == null) {
            Backend.sendJson(exchange, 404, "{\"error\":\"no such page\"}");
            return;
        }
        String user = Backend.query(exchange).getOrDefault("dalvomex_userid", "游客");
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>"
                + "<h3>" + title + "</h3><p>" + user.replace("<", "&lt;") + "</p><pre id=\"log\"></pre>"
                + "<button onclick=\"android_bridge.getLocation()\">位置</button>"
                + "<button onclick=\"android_bridge.scanForResult()\">扫码</button>"
                + "<script>function show(t){document.getElementById('log').textContent+=t+'\\n'}"
                + "function myCoordinate(lng,lat){show(lng+','+lat)}function backRefresh(id,token){location.reload()}"
                + "function getEquipmentInfo(code){show(code)}function getCurrentTime(t){show(t)}"
                + "function getRecord(data,duration){show(duration)}</script></body></html>";
        Backend.send(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }
}
