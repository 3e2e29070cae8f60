/*
 * Stand-in for the image server the app's banner images come from, in memory: POST /images/<name>
 * stores an image, GET /images/<name> gives it back, and GET /images/<name>?imageView2/2/w/<W>/h/<H>
 * (either side may be left out) gives it scaled down, keeping its proportions, to fit W x H pixels.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

final class ImageApi {

    private static final Pattern SIZE = Pattern.compile("imageView2/2(?:/w/(\\d+))?(?:/h/(\\d+))?");
    private static final Map<String, byte[]> images = new ConcurrentHashMap<>();

    private ImageApi() {
    }

    static void register(HttpServer server) {
        server.createContext("/images/", ImageApi::handle);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/images/".length());
        if ("POST".equals(exchange.getRequestMethod())) {
            byte[] body = Backend.readBody(exchange);
            if (ImageIO.read(new ByteArrayInputStream(body)) == null) {
                Backend.sendJson(exchange, 400, "{\"error\":\"not an image\"}");
                return;
            }
            images.put(name, body);
            Backend.sendJson(exchange, 201, "{}");
            return;
        }
        byte[] image = images.get(name);
        if (image == null) {
            Backend.sendJson(exchange, 404, "{\"error\":\"no image " + name + "\"}");
            return;
        }
        String query = exchange.getRequestURI().getQuery();
        Matcher size = SIZE.matcher(query == null ? "" : query);
        Backend.send(exchange, 200, "image/png", size.find() ? scaled(image, size.group(1), size.group(2)) : image);
    }

    private static byte[] scaled(byte[] image, String width, String height) throws IOException {
        BufferedImage source = ImageIO.read(new ByteArrayInputStream(image));
        double scale = 1;
        if (width != null) scale = Math.min(scale, Double.parseDouble(width) / source.getWidth());
        if (height != null) scale = Math.min(scale, Double.parseDouble(height) / source.getHeight());
        int w = Math.max(1, (int) Math.round(source.getWidth() * scale));
        int h = Math.max(1, (int) Math.round(source.getHeight() * scale));
        BufferedImage target = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = target.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        graphics.drawImage(source, 0, 0, w, h, null);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(target, "png", out);
        return out.toByteArray();
    }
}
