// Stand-in for the app's servers (test code): one HTTP server on 127.0.0.1 that serves
//  - the proxy API at /public/api.php?param=... (type 1: an IP-lookup key, 2: a forecast,
//    4: geocoding), answering with standard Base64 of the UTF-8 JSON;
//  - the IP lookup at /me?auth=KEY (a key the proxy issued);
//  - the news feed at /v1/articles?...&apiKey=YOUR_API_KEY, and its images at /images/NAME.png
//    (a solid colour each, made on request).
// Places come from places.csv and news from news.json in the data directory (stubs/server).
// Run alone: java -cp target/test-classes weatherstub.StubServer [port [dataDir]]
package weatherstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public final class StubServer {
    /** The news key the app sends (NewsActivity). */
    public static final String NEWS_API_KEY = "YOUR_API_KEY";

    private final HttpServer server;
    private final Gazetteer gazetteer;
    private final String articles;
    private final Set<String> issuedKeys = ConcurrentHashMap.newKeySet();
    private final SecureRandom random = new SecureRandom();

    /** Port 0 takes a free port; the data files are read from stubs/server. */
    public StubServer(int port) throws IOException {
        this(port, Paths.get("stubs", "server"));
    }

    public StubServer(int port, Path dataDir) throws IOException {
        gazetteer = new Gazetteer(dataDir.resolve("places.csv"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // The articles' images are this server's own: "/images/..." in news.json gets its address.
        articles = new String(Files.readAllBytes(dataDir.resolve("news.json")), StandardCharsets.UTF_8).trim()
                .replace("\"/images/", "\"" + baseUrl() + "/images/");
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "stub-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this::handle);
    }

    public StubServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** e.g. "http://127.0.0.1:8080" */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        StubServer stub = args.length > 1 ? new StubServer(port, Paths.get(args[1])) : new StubServer(port);
        System.out.println(stub.start().baseUrl());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parameters(exchange.getRequestURI().getRawQuery(), true);
            if (path.equals("/public/api.php")) {
                proxy(exchange, query);
            } else if (path.equals("/me")) {
                ipLookup(exchange, query);
            } else if (path.equals("/v1/articles")) {
                news(exchange, query);
            } else if (path.startsWith("/images/") && path.endsWith(".png")) {
                image(exchange, path);
            } else {
                sendError(exchange, 404, "not found: " + path);
            }
        } catch (RuntimeException e) {
            sendError(exchange, 500, String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    /** Decodes param (URL-safe Base64 of "version=1&type=N&app_id=...&request=URL") and answers by type. */
    private void proxy(HttpExchange exchange, Map<String, String> query) throws IOException {
        String param = query.get("param");
        String decoded;
        try {
            decoded = new String(Base64.getUrlDecoder().decode(param == null ? "" : param), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            sendError(exchange, 400, "param is not URL-safe Base64");
            return;
        }
        int at = decoded.indexOf("&request=");
        if (at < 0) {
            sendError(exchange, 400, "param lacks a request");
            return;
        }
        // The request is the rest of the string, with its own '?' and '&'.
        String request = decoded.substring(at + "&request=".length());
        String type = parameters(decoded.substring(0, at), false).get("type");
        String answer;
        if ("1".equals(type)) {
            answer = issueKey();
        } else if ("2".equals(type)) {
            answer = forecast(request);
        } else if ("4".equals(type)) {
            answer = geocode(request);
        } else {
            sendError(exchange, 400, "unknown type: " + type);
            return;
        }
        if (answer == null) {
            sendError(exchange, 400, "cannot read the request: " + request);
            return;
        }
        send(exchange, 200, "text/plain; charset=utf-8",
                Base64.getEncoder().encodeToString(answer.getBytes(StandardCharsets.UTF_8)));
    }

    /** Type 1: a new random key for the IP lookup; the answer is the key itself. */
    private String issueKey() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder key = new StringBuilder();
        for (byte b : bytes) {
            key.append(String.format("%02x", b));
        }
        issuedKeys.add(key.toString());
        return key.toString();
    }

    /** Type 2: request ".../forecast/KEY/LAT,LNG". */
    private String forecast(String request) {
        String last = request.substring(request.lastIndexOf('/') + 1);
        int q = last.indexOf('?');
        String[] latLng = (q < 0 ? last : last.substring(0, q)).split(",");
        try {
            return latLng.length == 2
                    ? Forecast.json(latLng[0].trim(), latLng[1].trim(), System.currentTimeMillis() / 1000, gazetteer)
                    : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Type 4: request ".../geocode/json?address=NAME&key=..." or "...?latlng=LAT,LNG&key=...". */
    private String geocode(String request) {
        int q = request.indexOf('?');
        Map<String, String> args = parameters(q < 0 ? "" : request.substring(q + 1), true);
        if (args.containsKey("latlng")) {
            String[] latLng = args.get("latlng").split(",");
            try {
                Gazetteer.Place place = gazetteer.nearest(Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1]));
                return addressJson(place);
            } catch (RuntimeException e) {
                return null;
            }
        } else if (args.containsKey("address")) {
            List<Object> locations = new ArrayList<>();
            for (Gazetteer.Place place : gazetteer.search(args.get("address"))) {
                // CityLocation: text, location.coordinates.{latitude,longitude}
                locations.add(Json.obj(
                        "text", place.address(),
                        "location", Json.obj("coordinates",
                                Json.obj("latitude", place.latitude, "longitude", place.longitude))));
            }
            return Json.obj("locations", Json.arr(locations)).text;
        }
        return null;
    }

    /** DailyContainer of one DailyResponse: title = the address, items = its parts (DailyItem). */
    private static String addressJson(Gazetteer.Place place) {
        List<Object> items = new ArrayList<>();
        items.add(item(place.name, place.name, "locality"));
        items.add(item(place.region, place.region, "administrative_area_level_1"));
        items.add(item(place.country, place.code, "country"));
        return Json.obj("days", Json.arr(List.of(
                Json.obj("title", place.address(), "items", Json.arr(items))))).text;
    }

    private static Json.Raw item(String longName, String shortName, String type) {
        return Json.obj("date", longName, "summary", shortName, "tags", Json.arr(List.of(type, "political")));
    }

    /** The place of the caller's address as Place (code, name, latitude, longitude). */
    private void ipLookup(HttpExchange exchange, Map<String, String> query) throws IOException {
        String key = query.get("auth");
        if (key == null || !issuedKeys.contains(key)) {
            sendError(exchange, 401, "invalid auth key");
            return;
        }
        // The server listens on loopback only, so every caller is this machine: the first place.
        if (!exchange.getRemoteAddress().getAddress().isLoopbackAddress()) {
            sendError(exchange, 404, "no place known for " + exchange.getRemoteAddress().getAddress());
            return;
        }
        Gazetteer.Place place = gazetteer.first();
        send(exchange, 200, "application/json; charset=utf-8", Json.obj(
                "code", place.code, "name", place.name,
                "latitude", place.latitude, "longitude", place.longitude).text);
    }

    private void news(HttpExchange exchange, Map<String, String> query) throws IOException {
        if (!NEWS_API_KEY.equals(query.get("apiKey"))) {
            send(exchange, 401, "application/json; charset=utf-8", Json.obj(
                    "status", "error", "code", "apiKeyInvalid",
                    "message", "Your API key is invalid or incorrect.").text);
            return;
        }
        send(exchange, 200, "application/json; charset=utf-8",
                Json.obj("status", "ok", "articles", Json.raw(articles)).text);
    }

    /** A PNG of one solid colour, taken from the image's name. */
    private static void image(HttpExchange exchange, String path) throws IOException {
        BufferedImage image = new BufferedImage(64, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(path.hashCode() & 0xFFFFFF));
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(exchange, 200, "image/png", png.toByteArray());
    }

    /** "a=1&b=2" to a map; values URL-decoded when decode is set. */
    private static Map<String, String> parameters(String query, boolean decode) {
        Map<String, String> map = new HashMap<>();
        if (query == null || query.isEmpty()) {
            return map;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(name, decode ? URLDecoder.decode(value, StandardCharsets.UTF_8) : value);
        }
        return map;
    }

    private static void sendError(HttpExchange exchange, int status, String message) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", Json.obj("error", message).text);
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        send(exchange, status, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
