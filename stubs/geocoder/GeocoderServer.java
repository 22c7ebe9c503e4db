// Stand-in for an ArcGIS GeocodeServer, the service EsriGeocoder calls at the map configuration's
// esriGeoUrl: the service description ({base}?f=json), reverseGeocode (nearest place to a point) and
// findAddressCandidates (places whose address holds every word of the text). It works from the small
// table of places below and listens on 127.0.0.1 only.
// Run: java stubs/geocoder/GeocoderServer.java [port]   (prints the URL to put in esriGeoUrl)
package geocoder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GeocoderServer {

    static final String BASE = "/arcgis/rest/services/World/GeocodeServer";
    /** The single-line address parameter this service advertises; queries must use it. */
    static final String SINGLE_LINE = "SingleLine";
    /** reverseGeocode finds no address farther than this from the point, as the real service does. */
    static final double MAX_METERS = 50000;

    /** street, city, region, postal code, latitude, longitude */
    static final Object[][] PLACES = {
        {"380 New York St", "Redlands", "CA", "92373", 34.0564, -117.1956},
        {"100 Main St", "Redlands", "CA", "92373", 34.0556, -117.1825},
        {"100 Main St", "Riverside", "CA", "92501", 33.9819, -117.3755},
        {"100 Main St", "Springfield", "IL", "62701", 39.8017, -89.6436},
        {"1600 Pennsylvania Ave NW", "Washington", "DC", "20500", 38.8977, -77.0365},
        {"20 W 34th St", "New York", "NY", "10001", 40.7484, -73.9857},
    };

    private final HttpServer server;

    private GeocoderServer(HttpServer server) {
        this.server = server;
    }

    /** Starts the service on 127.0.0.1 at the given port (0 = any free port). */
    public static GeocoderServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(BASE, GeocoderServer::handle);
        server.start();
        return new GeocoderServer(server);
    }

    /** The URL to give as esriGeoUrl. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + BASE;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        GeocoderServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Esri geocoding stand-in at " + s.baseUrl());
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String body;
        // A request without f=json gets an error here, whereas the ArcGIS REST API takes a missing
        // f as html and answers with an HTML page.
        if (!"json".equals(q.get("f")))
            body = error(400, "Invalid format");
        else if (path.equals(BASE) || path.equals(BASE + "/"))
            body = "{\"currentVersion\":10.8,\"singleLineAddressField\":{\"name\":\"" + SINGLE_LINE
                    + "\",\"type\":\"esriFieldTypeString\",\"alias\":\"Single Line Input\",\"required\":false,\"length\":200}}";
        else if (path.equals(BASE + "/reverseGeocode"))
            body = reverse(q.get("location"));
        else if (path.equals(BASE + "/findAddressCandidates"))
            body = candidates(q.get(SINGLE_LINE), q.get("maxLocations"));
        else
            body = error(404, "Requested operation does not exist");
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    /** location is either {"x":lon,"y":lat,...} or "lon,lat". */
    private static String reverse(String location) {
        if (location == null)
            return error(400, "Unable to complete operation.");
        Matcher mx = Pattern.compile("\"x\"\\s*:\\s*(-?[0-9.]+)").matcher(location);
        Matcher my = Pattern.compile("\"y\"\\s*:\\s*(-?[0-9.]+)").matcher(location);
        double x, y;
        try {
            if (mx.find() && my.find()) {
                x = Double.parseDouble(mx.group(1));
                y = Double.parseDouble(my.group(1));
            } else {
                String[] xy = location.split(",");
                x = Double.parseDouble(xy[0].trim());
                y = Double.parseDouble(xy[1].trim());
            }
        } catch (RuntimeException e) {
            return error(400, "Unable to complete operation.");
        }
        Object[] best = null;
        double bestMeters = Double.MAX_VALUE;
        for (Object[] p : PLACES) {
            double m = meters(y, x, (Double) p[4], (Double) p[5]);
            if (m < bestMeters) {
                bestMeters = m;
                best = p;
            }
        }
        if (best == null || bestMeters > MAX_METERS)
            return error(400, "Unable to complete operation.", "Unable to find address for the specified location.");
        return "{\"address\":{\"Match_addr\":" + str(fullAddress(best)) + ",\"Address\":" + str((String) best[0])
                + ",\"City\":" + str((String) best[1]) + ",\"Region\":" + str((String) best[2])
                + ",\"Postal\":" + str((String) best[3]) + "},\"location\":" + point(best) + "}";
    }

    private static String candidates(String text, String max) {
        // The spatial reference is always 4326 here, and any outSR argument is ignored, unlike the
        // ArcGIS service, which returns locations in the requested outSR.
        StringBuilder sb = new StringBuilder("{\"spatialReference\":{\"wkid\":4326,\"latestWkid\":4326},\"candidates\":[");
        int limit = max == null ? 50 : Integer.parseInt(max);
        String[] words = text == null ? new String[0] : text.toLowerCase(Locale.US).split("[\\s,]+");
        int n = 0;
        for (Object[] p : PLACES) {
            String address = fullAddress(p);
            boolean all = words.length > 0;
            for (String w : words)
                all &= w.isEmpty() || (" " + address.toLowerCase(Locale.US).replace(",", "") + " ").contains(" " + w + " ");
            if (!all || n >= limit)
                continue;
            if (n++ > 0)
                sb.append(',');
            // Every candidate gets a score of 100 and empty attributes whatever outFields asks
            // for, whereas the ArcGIS service scores each match and fills in the attributes that
            // outFields names.
            sb.append("{\"address\":").append(str(address)).append(",\"location\":").append(point(p))
                    .append(",\"score\":100,\"attributes\":{}}");
        }
        return sb.append("]}").toString();
    }

    private static String fullAddress(Object[] p) {
        return p[0] + ", " + p[1] + ", " + p[2] + ", " + p[3];
    }

    private static String point(Object[] p) {
        return String.format(Locale.US, "{\"x\":%s,\"y\":%s}", p[5], p[4]);
    }

    private static String error(int code, String message, String... details) {
        StringBuilder d = new StringBuilder();
        for (String s : details)
            d.append(d.length() > 0 ? "," : "").append(str(s));
        return "{\"error\":{\"code\":" + code + ",\"message\":" + str(message) + ",\"details\":[" + d + "]}}";
    }

    private static double meters(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    private static String str(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null)
            return m;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }
}
