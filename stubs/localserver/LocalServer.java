/* Stand-in for the outside servers the app calls (static map images, ...): one small HTTP server
 * on 127.0.0.1 that answers from what it is sent. The app reaches it through the preference
 * PREFS_SERVER_BASE. */
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.mapsforge.core.model.LatLong;

import app.route.PolylineCodec;

public class LocalServer {

    /** a request as it arrived */
    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final Map<String, List<String>> headers;
        public final byte[] body;

        Request(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            query = parse(exchange.getRequestURI().getRawQuery());
            headers = exchange.getRequestHeaders();
            body = readAll(exchange.getRequestBody());
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    public final HttpServer server;
    public final File folder;
    public final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());

    /** @param folder where uploads are kept and map files are served from */
    public LocalServer(File folder) throws IOException {
        this.folder = folder;
        folder.mkdirs();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    void handle(HttpExchange exchange) throws IOException {
        final Request request = new Request(exchange);
        requests.add(request);
        try {
            if (request.path.endsWith("/staticmap.php")) {
                reply(exchange, 200, "image/png", staticMap(request));
            } else {
                reply(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            reply(exchange, 400, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** a picture of the path it is sent, scaled into the size it is asked for */
    byte[] staticMap(Request request) throws IOException {
        final String[] size = request.query.get("size").split("x");
        final int w = Integer.parseInt(size[0]), h = Integer.parseInt(size[1]);
        final List<LatLong> path = PolylineCodec.decode(request.query.get("path"), false);
        double minLat = 90, maxLat = -90, minLon = 180, maxLon = -180;
        for (LatLong p : path) {
            minLat = Math.min(minLat, p.latitude);
            maxLat = Math.max(maxLat, p.latitude);
            minLon = Math.min(minLon, p.longitude);
            maxLon = Math.max(maxLon, p.longitude);
        }
        final double spanLat = Math.max(maxLat - minLat, 1E-6), spanLon = Math.max(maxLon - minLon, 1E-6);
        final BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        final Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xF8F8F8));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.BLUE);
        g.setStroke(new BasicStroke(3));
        for (int i = 1; i < path.size(); i++) {
            g.drawLine(x(path.get(i - 1), minLon, spanLon, w), y(path.get(i - 1), minLat, spanLat, h),
                    x(path.get(i), minLon, spanLon, w), y(path.get(i), minLat, spanLat, h));
        }
        g.dispose();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static int x(LatLong p, double minLon, double spanLon, int w) {
        return (int) (5 + (p.longitude - minLon) / spanLon * (w - 10));
    }

    static int y(LatLong p, double minLat, double spanLat, int h) {
        return (int) (h - 5 - (p.latitude - minLat) / spanLat * (h - 10));
    }

    static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static Map<String, String> parse(String query) {
        final Map<String, String> result = new LinkedHashMap<>();
        if (query == null) {
            return result;
        }
        for (String pair : query.split("&")) {
            final int eq = pair.indexOf('=');
            try {
                result.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (IOException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return result;
    }

    static byte[] readAll(InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
