/*
 * Stand-in for the locator server at http://locator.example/Webapps/..., which commands the devices
 * and cannot be had. A small JDK-only HTTP server for the endpoints the application calls; its
 * answers are computed from what the devices send, from the data it is started with (world.txt:
 * the account, known access points and cells, places) and from the commands an operator queues.
 * The application reaches it through -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
 * Licence (API) keys are always refused.
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class LocatorServer implements HttpHandler {
    private final HttpServer http;
    private String user;
    private String password;
    private long release;
    private final Map<String, double[]> networks = new HashMap<>();
    private final Map<String, double[]> places = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, LinkedList<String>> commands = new HashMap<>();
    private final Map<String, Integer> heldPolls = new HashMap<>();
    private final Map<String, Map<String, String>> reports = new HashMap<>();
    private final Map<String, String[]> buddies = new HashMap<>();
    private final List<String> uploads = new ArrayList<>();
    private final Map<String, Integer> hits = new HashMap<>();

    public static void main(String[] args) throws IOException {
        LocatorServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8642,
                args.length > 1 ? args[1] : "stubs/server/world.txt");
        String base = "http://127.0.0.1:" + server.getPort();
        System.out.println("Locator server stand-in on port " + server.getPort() + " (use -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + server.getPort() + ")");
        System.out.println("  queue a command: " + base + "/queue?device_id=ID&command=getLocation");
        System.out.println("  last report:     " + base + "/report?device_id=ID");
    }

    public static LocatorServer start(int port, String worldFile) throws IOException {
        return new LocatorServer(port, Files.readAllLines(Paths.get(worldFile)));
    }

    private LocatorServer(int port, List<String> world) throws IOException {
        for (String line : world) {
            String[] f = line.split(",");
            if (f[0].equals("account")) {
                user = f[1];
                password = f[2];
            } else if (f[0].equals("release")) {
                release = Long.parseLong(f[1]);
            } else if (f[0].equals("ap") || f[0].equals("cell")) {
                int n = f.length;
                String key = f[0].equals("ap") ? "0," + f[1] : "1," + String.join(",", f[1], f[2], f[3], f[4]);
                networks.put(key, new double[] {Double.parseDouble(f[n - 2]), Double.parseDouble(f[n - 1])});
            } else if (f[0].equals("place")) {
                places.put(f[1], new double[] {Double.parseDouble(f[2]), Double.parseDouble(f[3])});
            }
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        http.createContext("/", this);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Queues a command for the device's next (or current) long poll. */
    public synchronized void queue(String deviceId, String command) {
        commands.computeIfAbsent(deviceId, d -> new LinkedList<>()).add(command);
        notifyAll();
    }

    /** The parameters of the device's last NavimoteLocate report, or null. */
    public synchronized Map<String, String> report(String deviceId) {
        return reports.get(deviceId);
    }

    /** How many long polls of the device are held now. */
    public synchronized int heldPolls(String deviceId) {
        return heldPolls.getOrDefault(deviceId, 0);
    }

    /** The devices that hold a long poll now. */
    public synchronized List<String> pollingDevices() {
        List<String> devices = new ArrayList<>();
        heldPolls.forEach((device, polls) -> {
            if (polls > 0) {
                devices.add(device);
            }
        });
        return devices;
    }

    public synchronized String token(String deviceId) {
        return tokens.get(deviceId);
    }

    public synchronized List<String> uploads() {
        return new ArrayList<>(uploads);
    }

    /** How many requests the page (the last part of the path) has had. */
    public synchronized int hits(String page) {
        return hits.getOrDefault(page, 0);
    }

    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        synchronized (this) {
            hits.merge(path.substring(path.lastIndexOf('/') + 1), 1, Integer::sum);
        }
        Map<String, String> p = params(exchange);
        String answer;
        if (path.endsWith("/Navimote/LongPoll.aspx")) {
            answer = longPoll(p);
        } else if (path.endsWith("/Navimote/NavimoteLocate.aspx")) {
            synchronized (this) {
                reports.put(p.get("device_id"), p);
            }
            answer = "OK";
        } else if (path.endsWith("/MergeService/MergeService.asmx")) {
            answer = soap(p);
        } else if (path.endsWith("/MergeService/LocateMe.aspx")) {
            answer = locate(p);
        } else if (path.endsWith("/MergeService/Upload.aspx")) {
            answer = upload(p);
        } else if (path.endsWith("/MergeService/Buddies.aspx")) {
            answer = buddies(p);
        } else if (path.equals("/queue")) {
            queue(p.get("device_id"), p.get("command"));
            answer = "queued " + p.get("command") + " for " + p.get("device_id");
        } else if (path.equals("/report")) {
            answer = String.valueOf(report(p.get("device_id")));
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        System.out.println(exchange.getRequestMethod() + " " + path + " " + p + " -> " + answer);
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> p = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        if (body.startsWith("<")) {
            Matcher m = Pattern.compile("<soap:Body><(\\w+)[^>]*>(.*)</\\1>").matcher(body);
            if (m.find()) {
                p.put("operation", m.group(1));
                Matcher param = Pattern.compile("<(\\w+)>([^<]*)</\\1>").matcher(m.group(2));
                while (param.find()) {
                    p.put(param.group(1), param.group(2).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&"));
                }
            }
            body = "";
        }
        for (String part : ((query == null ? "" : query) + "&" + body).split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                p.put(URLDecoder.decode(part.substring(0, eq), "UTF-8"), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
            }
        }
        return p;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private synchronized String longPoll(Map<String, String> p) {
        String device = p.get("device_id");
        if ("register".equals(p.get("action"))) {
            String token = p.getOrDefault("token", "");
            if (token.isEmpty()) {
                return "ERROR: no token given";
            }
            tokens.put(device, token);
            return "OK: token " + token + " registered";
        }
        if ("eraseTokens".equals(p.get("action"))) {
            tokens.remove(device);
            return "OK: tokens erased";
        }
        long end = System.currentTimeMillis() + 1000L * Long.parseLong(p.getOrDefault("to", "0"));
        LinkedList<String> queue = commands.computeIfAbsent(device, d -> new LinkedList<>());
        heldPolls.merge(device, 1, Integer::sum);
        System.out.println("device " + device + " holds a long poll for " + p.get("to") + " s");
        try {
            while (queue.isEmpty() && System.currentTimeMillis() < end) {
                wait(Math.max(1, end - System.currentTimeMillis()));
            }
        } catch (InterruptedException e) {
            return "";
        } finally {
            heldPolls.merge(device, -1, Integer::sum);
        }
        return queue.isEmpty() ? "" : queue.removeFirst();
    }

    private String soap(Map<String, String> p) {
        String operation = p.get("operation");
        String result = "";
        if ("CheckNewVersion".equals(operation)) {
            result = "" + (Long.parseLong(p.getOrDefault("clientDate", "0")) < release);
        } else if ("ReverseGeocode".equals(operation)) {
            result = "Near " + nearestPlace(Double.parseDouble(p.get("lat")), Double.parseDouble(p.get("lon")));
        } else if ("GetMccMnc".equals(operation)) {
            String suffix = "," + p.get("lac") + "," + p.get("cellid");
            for (String key : networks.keySet()) {
                if (key.startsWith("1,") && key.endsWith(suffix)) {
                    String[] f = key.split(",");
                    result = f[1] + "," + f[2];
                }
            }
        }
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><"
                + operation + "Response xmlns=\"http://tempuri.org/\"><" + operation + "Result>" + result.replace("&", "&amp;").replace("<", "&lt;")
                + "</" + operation + "Result></" + operation + "Response></soap:Body></soap:Envelope>";
    }

    /** null when the account is accepted, otherwise the refusal. */
    private String refusal(String userName, String pass, String key) {
        if (userName != null) {
            return userName.equals(user) && password.equals(pass) ? null : "Invalid login";
        }
        return key != null ? "Invalid API key" : "Invalid login";
    }

    private String locate(Map<String, String> p) {
        String refused = refusal(p.get("user"), p.get("password"), p.get("license_key"));
        if (refused != null) {
            return plist("Message", refused, "MessagePriority", "1");
        }
        double lat = 0, lon = 0, weights = 0;
        boolean wifi = false;
        for (String scan : p.getOrDefault("scans", "").split(";")) {
            int comma = scan.lastIndexOf(',');
            double[] known = comma < 0 ? null : networks.get(scan.substring(0, comma));
            if (known != null) {
                double weight = Math.max(1, 100 + Integer.parseInt(scan.substring(comma + 1)));
                lat += known[0] * weight * weight;
                lon += known[1] * weight * weight;
                weights += weight * weight;
                wifi |= scan.startsWith("0,");
            }
        }
        if (weights == 0) {
            return plist("Message", "No known networks", "MessagePriority", "1");
        }
        lat /= weights;
        lon /= weights;
        List<String> fields = new ArrayList<>(Arrays.asList("Latitude", "" + lat, "Longitude", "" + lon, "Precision", wifi ? "50" : "1000", "Type", wifi ? "wifi" : "phone"));
        if ("streetaddress".equals(p.get("optfield"))) {
            fields.addAll(Arrays.asList("StreetAddress", nearestPlace(lat, lon)));
        }
        return plist(fields.toArray(new String[0]));
    }

    private String upload(Map<String, String> p) {
        String refused = refusal(p.get("username"), p.get("password"), p.get("licensekey"));
        if (refused != null) {
            return refused;
        }
        synchronized (this) {
            uploads.add(p.get("data"));
        }
        return "Upload complete";
    }

    private synchronized String buddies(Map<String, String> p) {
        String sender = p.getOrDefault("user", "anonymous");
        if (p.containsKey("lat")) {
            buddies.put(sender, new String[] {p.get("lat"), p.get("lon"), new SimpleDateFormat("HH:mm yyyy/MM/dd").format(new Date())});
        }
        StringBuilder kml = new StringBuilder("<kml><Document><Folder>");
        for (Map.Entry<String, String[]> buddy : buddies.entrySet()) {
            if (!buddy.getKey().equals(sender)) {
                String[] b = buddy.getValue();
                kml.append("<Placemark><name>").append(buddy.getKey()).append(' ').append(b[2]).append("</name><Point><coordinates>")
                        .append(b[1]).append(',').append(b[0]).append(",0</coordinates></Point></Placemark>");
            }
        }
        return kml.append("</Folder></Document></kml>").toString();
    }

    private String nearestPlace(double lat, double lon) {
        String nearest = "";
        double best = Double.MAX_VALUE;
        for (Map.Entry<String, double[]> place : places.entrySet()) {
            double dLat = Math.toRadians(place.getValue()[0] - lat);
            double dLon = Math.toRadians(place.getValue()[1] - lon);
            double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                    + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(place.getValue()[0])) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
            if (a < best) {
                best = a;
                nearest = place.getKey();
            }
        }
        return nearest;
    }

    private static String plist(String... keysAndValues) {
        StringBuilder dict = new StringBuilder();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            dict.append("<key>").append(keysAndValues[i]).append("</key><string>").append(keysAndValues[i + 1]).append("</string>");
        }
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><plist version=\"1.0\"><dict>" + dict + "</dict></plist>";
    }
}
