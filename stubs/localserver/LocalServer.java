/* Stand-in for the outside servers the app calls (static map images, Strava, VeloHero,
 * Rennrad-/MTB-News, Twitter, the Esri and Google elevation services, OSRM routing, the map
 * download index and its map files): one small HTTP server on 127.0.0.1 that answers from what it
 * is sent. The app reaches it through the preference PREFS_SERVER_BASE. */
package localserver;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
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

/**
 * Each connection is served on its own thread, so every collection the handlers write is a
 * synchronized wrapper and issue() is synchronized; callers read requests, uploads and issued from
 * outside while connections run, and fill accounts and apiKeys to decide which logins and uploads
 * pass.
 */
public class LocalServer {

    /**
     * a request as it arrived; the target is taken as it is sent, as real servers do, also with
     * characters a strict URI parser refuses (the elevation service's JSON in the query)
     */
    public static class Request {
        public final String method;
        public final String path;
        /**
         * Keys and values are already URL-decoded by parse, and a request without '?' gets an
         * empty map, so handlers can call get on any request.
         */
        public final Map<String, String> query;
        /**
         * Keys go through canonical(), so a lookup such as "Content-Length" matches however the
         * client cased the name.
         */
        public final Map<String, String> headers = new LinkedHashMap<>();
        public final byte[] body;

        Request(InputStream in) throws IOException {
            // The request line is only split on spaces and the target cut at its first '?': "GET
            // /a?b=c HTTP/1.1" gives method GET, path "/a" and query b=c.
            final String[] line = readLine(in).split(" ");
            method = line[0];
            final int q = line[1].indexOf('?');
            path = q < 0 ? line[1] : line[1].substring(0, q);
            query = parse(q < 0 ? null : line[1].substring(q + 1));
            // readLine drops the CR, so the blank line that ends the head reads as "" and stops
            // the loop.
            for (String header; !(header = readLine(in)).isEmpty(); ) {
                final int colon = header.indexOf(':');
                headers.put(canonical(header.substring(0, colon)), header.substring(colon + 1).trim());
            }
            // A Content-Length header wins over chunked transfer when both are sent.
            final String length = headers.get("Content-Length");
            if (length != null) {
                body = new byte[Integer.parseInt(length)];
                // The loop is needed because one read may return fewer bytes than asked for.
                for (int read = 0; read < body.length; ) {
                    read += in.read(body, read, body.length - read);
                }
            } else if (headers.containsKey("Transfer-Encoding")) {
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                // Each chunk starts with a hex size line, e.g. "1a" for 26 bytes; the update part
                // reads the CRLF after each chunk, and a size of 0 ends the loop.
                for (int size; (size = Integer.parseInt(readLine(in).trim(), 16)) > 0; readLine(in)) {
                    for (int i = 0; i < size; i++) {
                        out.write(in.read());
                    }
                }
                // Consumes the empty line that follows the zero-size chunk.
                readLine(in);
                body = out.toByteArray();
            } else {
                // With neither header, as for a GET, the body is empty rather than null.
                body = new byte[0];
            }
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    /** an upload as the server kept it: the service, the form's fields and the file */
    public static class Upload {
        public final String service;
        public final Map<String, String> fields;
        /**
         * The file's content for uploads, or the status text for Twitter; it is also what Strava
         * duplicates are compared by.
         */
        public final String text;

        Upload(String service, Map<String, String> fields, String text) {
            this.service = service;
            this.fields = fields;
            this.text = text;
        }
    }

    public final ServerSocket server;
    public final File folder;
    public final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
    public final List<Upload> uploads = Collections.synchronizedList(new ArrayList<Upload>());
    /** VeloHero's accounts, user name to password */
    public final Map<String, String> accounts = Collections.synchronizedMap(new LinkedHashMap<String, String>());
    /** the API keys of Rennrad-/MTB-News users, with their bike ids */
    public final Map<String, List<Integer>> apiKeys = Collections.synchronizedMap(new LinkedHashMap<String, List<Integer>>());
    /** codes, tokens and sessions the server handed out */
    public final List<String> issued = Collections.synchronizedList(new ArrayList<String>());
    /**
     * The one counter for all kinds of issued value, only changed inside the synchronized issue().
     */
    int counter;

    /** @param folder where uploads are kept and map files are served from */
    public LocalServer(File folder) throws IOException {
        this.folder = folder;
        folder.mkdirs();
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        final Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    // Once stop() closes the socket, accept throws and the while check ends the
                    // loop.
                    final Socket socket = server.accept();
                    // A thread per connection keeps one slow client from holding up the others.
                    new Thread(() -> serve(socket)).start();
                } catch (IOException e) {
                    // closed
                }
            }
        }, "LocalServer");
        // A daemon thread lets the JVM exit even if stop() is never called.
        accept.setDaemon(true);
        accept.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getLocalPort();
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException e) {
            // closed already
        }
    }

    void serve(Socket socket) {
        // try-with-resources closes the socket after one exchange, matching the Connection: close
        // header that reply sends.
        try (Socket s = socket) {
            handle(new Exchange(s));
        } catch (IOException e) {
            // the client went away
        }
    }

    /** one request and its reply on a connection that closes after it */
    static class Exchange {
        final Socket socket;
        /**
         * Response headers: a handler may add its own, such as Location, before reply adds type,
         * length and Connection.
         */
        final Map<String, String> headers = new LinkedHashMap<>();

        Exchange(Socket socket) {
            this.socket = socket;
        }
    }

    void handle(Exchange exchange) throws IOException {
        final Request request = new Request(exchange.socket.getInputStream());
        // The request is recorded before dispatch, so it is kept even when its handler fails.
        requests.add(request);
        try {
            final String p = request.path;
            // Branch order matters: "/maps/api/elevation/json" starts with "/maps/", but the file
            // check below fails unless such a file exists, so it falls through to its own branch
            // further down.
            if (p.endsWith("/staticmap.php")) {
                reply(exchange, 200, "image/png", staticMap(request));
            } else if (p.startsWith("/route/v1/")) {
                // a straight route between the points, and its length in metres
                final List<LatLong> points = new ArrayList<>();
                // The last path segment holds "lon,lat" pairs split by ';', e.g.
                // "13.4,52.5;13.5,52.5" gives two points, swapped into LatLong's latitude-first
                // order.
                for (String point : p.substring(p.lastIndexOf('/') + 1).split(";")) {
                    final String[] lonLat = point.split(",");
                    points.add(new LatLong(Double.parseDouble(lonLat[1]), Double.parseDouble(lonLat[0])));
                }
                // a point every 50 m along the straight lines
                final List<LatLong> line = new ArrayList<>();
                double metres = 0;
                for (int i = 1; i < points.size(); i++) {
                    final LatLong from = points.get(i - 1), to = points.get(i);
                    final double length = from.sphericalDistance(to);
                    metres += length;
                    // A 120 m leg gets ceil(2.4) = 3 steps, points at 0, 40 and 80 m; the leg's
                    // end is added by the next leg or after the loop, and a zero-length leg adds
                    // none.
                    for (int step = 0, steps = (int) Math.ceil(length / 50); step < steps; step++) {
                        line.add(new LatLong(from.latitude + (to.latitude - from.latitude) * step / steps,
                                from.longitude + (to.longitude - from.longitude) * step / steps));
                    }
                }
                // The final point is added once; with a single point the line is just that point
                // and the distance 0.
                line.add(points.get(points.size() - 1));
                // A backslash inside the encoded polyline would break the JSON string, hence the
                // escaping; the distance is rounded to 0.1 m, so 1234.567 becomes 1234.6.
                json(exchange, 200, "{\"code\":\"Ok\",\"routes\":[{\"geometry\":\"" + PolylineCodec.encode(line).replace("\\", "\\\\")
                        + "\",\"distance\":" + Math.round(metres * 10) / 10.0 + "}]}");
            } else if (p.equals("/wordpress/")) {
                reply(exchange, 200, "text/html; charset=utf-8", mapIndex().getBytes(StandardCharsets.UTF_8));
            } else if (p.startsWith("/maps/") && new File(folder, p.substring(6)).isFile()) {
                reply(exchange, 200, "application/octet-stream", java.nio.file.Files.readAllBytes(new File(folder, p.substring(6)).toPath()));
            } else if (p.equals("/oauth/authorize")) {
                // the sign-in page: the user agrees, the browser is sent back with a code
                exchange.headers.put("Location", request.query.get("redirect_uri") + "?state="
                        + request.query.get("state") + "&code=" + issue("code"));
                reply(exchange, 302, "text/plain", new byte[0]);
            } else if (p.equals("/sharing/rest/oauth2/token")) {
                // the token lasts as many minutes as asked for; the answer counts seconds
                json(exchange, 200, "{\"access_token\":\"" + issue("esri") + "\",\"expires_in\":"
                        + Long.parseLong(request.query.get("expiration")) * 60 + "}");
            } else if (p.endsWith("/ImageServer/identify")) {
                // Any value this server issued counts as a token here, whatever kind it was issued
                // as; a bad token still gets status 200, with the error in the body.
                final boolean ok = issued.contains(request.query.get("token"));
                final org.json.JSONObject point = new org.json.JSONObject(request.query.get("geometry"));
                json(exchange, 200, ok ? "{\"value\":" + height(point.getDouble("y"), point.getDouble("x")) + "}"
                        : "{\"error\":{\"code\":498,\"message\":\"Invalid token\"}}");
            } else if (p.endsWith("/GPServer/Profile/execute")) {
                // Only the first path of the first feature is used, each vertex being [lon, lat].
                final org.json.JSONArray line = new org.json.JSONObject(request.query.get("InputLineFeatures")).getJSONArray("features")
                        .getJSONObject(0).getJSONObject("geometry").getJSONArray("paths").getJSONArray(0);
                final StringBuilder points = new StringBuilder();
                for (int i = 0; i < line.length(); i++) {
                    final double lon = line.getJSONArray(i).getDouble(0), lat = line.getJSONArray(i).getDouble(1);
                    // Each vertex comes back as [lon, lat, height] in the order it was sent.
                    points.append(i > 0 ? "," : "").append("[").append(lon).append(",").append(lat).append(",").append(height(lat, lon)).append("]");
                }
                json(exchange, 200, "{\"results\":[{\"value\":{\"features\":[{\"geometry\":{\"paths\":[[" + points + "]]}}]}}]}");
            } else if (p.equals("/maps/api/elevation/json")) {
                final StringBuilder results = new StringBuilder();
                for (LatLong point : PolylineCodec.decode(request.query.get("locations").substring(4), false)) {
                    results.append(results.length() > 0 ? "," : "").append("{\"elevation\":").append(height(point.latitude, point.longitude)).append("}");
                }
                json(exchange, 200, "{\"status\":\"OK\",\"results\":[" + results + "]}");
            } else if (p.equals("/oauth/token")) {
                // A refresh grant redeems its refresh_token, any other grant type the code.
                final String grant = "refresh_token".equals(request.query.get("grant_type")) ? request.query.get("refresh_token")
                        : request.query.get("code");
                // redeem removes the value, so a second exchange of the same code or refresh token
                // gets 400.
                final boolean ok = redeem(grant);
                json(exchange, ok ? 200 : 400, ok ? "{\"access_token\":\"" + issue("token")
                        + "\",\"refresh_token\":\"" + issue("refresh") + "\"}" : "{\"message\":\"Bad Request\"}");
            } else if (p.equals("/api/v3/uploads")) {
                stravaUpload(exchange, request);
            } else if (p.equals("/sso")) {
                // An unknown user gives null here and so a 403.
                final String pass = accounts.get(request.query.get("user"));
                final boolean ok = pass != null && pass.equals(request.query.get("pass"));
                json(exchange, ok ? 200 : 403, ok ? "{\"session\":\"" + issue("sso") + "\"}" : "{\"error\":\"login failed\"}");
            } else if (p.equals("/upload/file")) {
                // The session must be a value issued by this server; no check ties it to the user
                // who signed in.
                final boolean ok = issued.contains(request.query.get("sso"));
                if (ok) {
                    keep("velohero", request);
                }
                // The id is the size of the shared list after the add, so ids count uploads of all
                // services together, starting at 1.
                json(exchange, ok ? 200 : 403, ok ? "{\"id\":" + uploads.size() + "}" : "{\"error\":\"not logged in\"}");
            } else if (p.equals("/api/units")) {
                final Map<String, String> fields = new LinkedHashMap<>();
                // Unlike Strava and VeloHero, these fields come only from the form, not from the
                // query.
                final String gpx = multipart(request, fields);
                final List<Integer> bikes = apiKeys.get(fields.get("api_key"));
                // bike_id is only parsed when the key is known; a missing or non-numeric id then
                // throws, which ends in a 400.
                final boolean ok = bikes != null && bikes.contains(Integer.valueOf(fields.get("bike_id")));
                if (ok) {
                    uploads.add(new Upload("rennrad", fields, gpx));
                }
                json(exchange, ok ? 201 : 403, ok ? "{\"id\":" + uploads.size() + "}" : "{\"error\":\"invalid api key or bike\"}");
            } else if (p.equals("/oauth2/token")) {
                // No credentials are checked: every request gets a new bearer token.
                json(exchange, 200, "{\"token_type\":\"bearer\",\"access_token\":\"" + issue("twitter") + "\"}");
            } else if (p.equals("/1.1/statuses/update.json")) {
                // The status arrives form-encoded in the body, not in the query.
                final String status = parse(request.bodyText()).get("status");
                // The 280 limit counts Java chars, so a character outside the BMP counts as two.
                final boolean ok = issued.contains(bearer(request)) && status != null && status.length() <= 280;
                if (ok) {
                    uploads.add(new Upload("twitter", Collections.singletonMap("status", status), status));
                }
                // Double quotes become apostrophes so they don't end the JSON string of the echo.
                json(exchange, ok ? 200 : 403, ok ? "{\"text\":\"" + status.replace("\"", "'") + "\"}" : "{\"errors\":[{\"message\":\"status refused\"}]}");
            } else {
                reply(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException | org.json.JSONException e) {
            // String.valueOf turns an exception without a message into the text "null".
            reply(exchange, 400, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * the height of a place: real terrain can't be had here, so it is computed by a fixed formula,
     * 30 m + 10000 m per degree of latitude north of 52.5 + 5000 m per degree of longitude east of
     * 13.4
     */
    public static double height(double lat, double lon) {
        // For lat 52.51, lon 13.41: 30 + 10000 * 0.01 + 5000 * 0.01 = 180.0; rounding to
        // hundredths hides floating-point noise.
        return Math.round((30 + 10000 * (lat - 52.5) + 5000 * (lon - 13.4)) * 100) / 100.0;
    }

    synchronized String issue(String kind) {
        // With one counter for all kinds, issue("code") then issue("esri") give "code-1" and
        // "esri-2".
        final String value = kind + "-" + (++counter);
        issued.add(value);
        return value;
    }

    /** a code or refresh token is good once */
    boolean redeem(String value) {
        // Only values starting with "code-" or "refresh-" can be redeemed, and remove returns
        // false for one already used.
        return value != null && (value.startsWith("code-") || value.startsWith("refresh-")) && issued.remove(value);
    }

    static String bearer(Request request) {
        final String auth = request.headers.get("Authorization");
        // A header without the "Bearer " prefix is returned as it stands, and passes only if that
        // exact value was issued.
        return auth == null ? null : auth.replace("Bearer ", "");
    }

    /** keeps the file of a multipart upload; the same file twice is refused as a duplicate */
    void stravaUpload(Exchange exchange, Request request) throws IOException {
        // Any issued value passes, not only access tokens.
        if (!issued.contains(bearer(request))) {
            json(exchange, 401, "{\"message\":\"Authorization Error\"}");
            return;
        }
        // Query parameters go in first; form fields of the same name then replace them.
        final Map<String, String> fields = new LinkedHashMap<>(request.query);
        final String gpx = multipart(request, fields);
        // The duplicate check compares file content with every earlier Strava upload; a duplicate
        // gets 409 and is not kept.
        for (Upload u : uploads) {
            if (u.service.equals("strava") && u.text.equals(gpx)) {
                json(exchange, 409, "{\"error\":\"duplicate of an earlier upload\"}");
                return;
            }
        }
        uploads.add(new Upload("strava", fields, gpx));
        json(exchange, 201, "{\"id\":" + uploads.size() + ",\"status\":\"Your activity is still being processed.\",\"error\":null}");
    }

    void keep(String service, Request request) {
        final Map<String, String> fields = new LinkedHashMap<>(request.query);
        // The map is passed to the constructor before multipart fills it, but it is the same
        // object, so the upload still sees the form fields.
        uploads.add(new Upload(service, fields, multipart(request, fields)));
    }

    /**
     * reads a multipart/form-data body: its text fields into fields, the content of the part
     * named "file" as the result
     */
    static String multipart(Request request, Map<String, String> fields) {
        final String type = request.headers.get("Content-Type");
        // "multipart/form-data; boundary=abc" gives "--abc", the form the boundary takes in the
        // body.
        final String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        final String body = new String(request.body, StandardCharsets.ISO_8859_1);
        String file = null;
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            // The empty text before the first boundary and the closing "--" after the last have no
            // blank line, so they are skipped.
            final int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            final String head = part.substring(0, split);
            // Parts whose head has no name attribute are skipped.
            final java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            if (!name.find()) {
                continue;
            }
            String value = part.substring(split + 4);
            // The last two chars dropped are the CRLF that comes before the next boundary.
            value = new String(value.substring(0, value.length() - 2).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            if (name.group(1).equals("file")) {
                file = value;
            } else {
                fields.put(name.group(1), value);
            }
        }
        // Null when no part is named "file".
        return file;
    }

    static void json(Exchange exchange, int code, String body) throws IOException {
        reply(exchange, code, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    /** the map download page: a table row for each .map file in the folder, its link and size */
    String mapIndex() {
        final StringBuilder rows = new StringBuilder();
        final File[] maps = folder.listFiles((dir, name) -> name.endsWith(".map"));
        // Sorted by path, so rows come in file-name order whatever order listFiles gives.
        java.util.Arrays.sort(maps);
        for (File map : maps) {
            final String name = map.getName().substring(0, map.getName().length() - 4);
            // "berlin.map" becomes the link text "Berlin"; a file of 3145728 bytes shows "3.00
            // MB", and Locale.US keeps the decimal point a dot.
            rows.append(String.format(java.util.Locale.US, "<tr><td><a href=\"%s/maps/%s\">%s</a></td><td>%.2f MB</td></tr>\n",
                    baseUrl(), map.getName(), Character.toUpperCase(name.charAt(0)) + name.substring(1), map.length() / 1048576.0));
        }
        return "<html><body><div class=\"entry-content\"><table><tbody>\n" + rows + "</tbody></table></div></body></html>";
    }

    /** a picture of the path it is sent, scaled into the size it is asked for */
    byte[] staticMap(Request request) throws IOException {
        final String[] size = request.query.get("size").split("x");
        final int w = Integer.parseInt(size[0]), h = Integer.parseInt(size[1]);
        final List<LatLong> path = PolylineCodec.decode(request.query.get("path"), false);
        // The box starts inverted, so the first point sets all four bounds.
        double minLat = 90, maxLat = -90, minLon = 180, maxLon = -180;
        for (LatLong p : path) {
            minLat = Math.min(minLat, p.latitude);
            maxLat = Math.max(maxLat, p.latitude);
            minLon = Math.min(minLon, p.longitude);
            maxLon = Math.max(maxLon, p.longitude);
        }
        // The 1E-6 floor avoids dividing by zero for one point or a path running due north-south
        // or east-west.
        final double spanLat = Math.max(maxLat - minLat, 1E-6), spanLon = Math.max(maxLon - minLon, 1E-6);
        final BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        final Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xF8F8F8));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.BLUE);
        g.setStroke(new BasicStroke(3));
        // A path of one point draws no line, leaving only the background.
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
        // A 5 px margin on each side: for w 640 the westmost point lands at x 5 and the eastmost
        // at 635.
        return (int) (5 + (p.longitude - minLon) / spanLon * (w - 10));
    }

    static int y(LatLong p, double minLat, double spanLat, int h) {
        // Image y grows downward, so the northmost point lands at 5 and the southmost at h - 5.
        return (int) (h - 5 - (p.latitude - minLat) / spanLat * (h - 10));
    }

    static void reply(Exchange exchange, int code, String type, byte[] body) throws IOException {
        // The reason phrase depends only on the range: 201 reads "OK", 302 "Found", any 4xx
        // "Error".
        final StringBuilder head = new StringBuilder("HTTP/1.1 " + code + " " + (code < 300 ? "OK" : code < 400 ? "Found" : "Error") + "\r\n");
        // Handler headers such as Location stay first in the map's order; these three replace any
        // earlier value of the same name.
        exchange.headers.put("Content-Type", type);
        exchange.headers.put("Content-Length", String.valueOf(body.length));
        exchange.headers.put("Connection", "close");
        for (Map.Entry<String, String> h : exchange.headers.entrySet()) {
            head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
        }
        final OutputStream out = exchange.socket.getOutputStream();
        out.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    static String readLine(InputStream in) throws IOException {
        final StringBuilder line = new StringBuilder();
        // Reading byte by byte takes nothing beyond the line, so the body after the head is left
        // in the stream for Request to read; each byte becomes one char, as in ISO-8859-1.
        for (int c; (c = in.read()) != -1 && c != '\n'; ) {
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    /** header names as HTTP/1.1 writes them, e.g. content-length becomes Content-Length */
    static String canonical(String name) {
        final StringBuilder out = new StringBuilder();
        // "AUTHORIZATION" is lower-cased first, then each dash-separated part capitalised, giving
        // "Authorization".
        for (String part : name.toLowerCase(java.util.Locale.US).split("-")) {
            out.append(out.length() > 0 ? "-" : "").append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return out.toString();
    }

    /**
     * Keys and values are URL-decoded as UTF-8, so "a+b%21" becomes "a b!"; a pair without '='
     * gets the value "", and a repeated key keeps its last value.
     */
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
                // UTF-8 is always supported, so this wraps a checked exception that should not
                // occur.
                throw new IllegalArgumentException(e);
            }
        }
        return result;
    }
}
