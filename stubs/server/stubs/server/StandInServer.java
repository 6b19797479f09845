// Stands in for the app's backend server (api, ws2, staging, static and cdn .busapp.example)
// and the hosts of the stations' exit photos and maps (exit-images.example, transit-maps.example,
// plain http), which cannot be had here. A small HTTPS server on 127.0.0.1:443 and an http one on
// port 80 (the build's hosts file points those names here) that answers every call the app makes
// from the app's own sample data set (the assets: bus database, stations.json, autoupdate
// files), computing each answer from the request and the clock. Tests reach it through the public
// static hooks below.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.Clock;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.IntUnaryOperator;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {

    private static final ZoneId ZONE = ZoneId.of("Asia/Singapore");
    private static final String CDN_BASE = "https://cdn.busapp.example/";
    private static final String STATIC_BASE = "https://static.busapp.example/public/";
    private static final DateTimeFormatter WS_TIME =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'.0Z'").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter STAMP =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter NOTE_TIME =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter HTTP_TIME =
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);
    private static final String[] ROUTE_TIME_KEYS = {"first_wd", "last_wd", "first_sat", "last_sat", "first_sun", "last_sun"};
    private static final String[] ROUTE_TIME_COLS = {"first_bus_weekday", "last_bus_weekday", "first_bus_sat",
            "last_bus_sat", "first_bus_sun", "last_bus_sun"};
    private static final String[] FREQ_KEYS = {"freq_am_pk", "freq_am_off", "freq_pm_pk", "freq_pm_off"};
    private static final double NEARBY_METRES = 1000, WALK_TO_STATION_METRES = 2500, WALK_TO_STOP_METRES = 1500;

    private static final List<String> requests = new ArrayList<>();
    private static HttpsServer server;
    private static HttpServer plainServer;  // http, for the exit photos' and maps' hosts
    private static ExecutorService executor;
    private static volatile Clock clock = Clock.systemUTC();
    private static volatile boolean pinCheckFails;
    private static volatile String slowText, emptyReplyPath;
    private static volatile long slowMillis;

    // The data set, guarded by the class lock; loaded from the assets on first use, dropped by stop().
    private static boolean loaded;
    private static File assets;
    private static String prefix1Host;
    private static byte[] certificate;
    private static final Map<String, Stop> stops = new LinkedHashMap<>();
    private static final Map<String, Service> services = new LinkedHashMap<>();
    private static final List<RouteRow> routes = new ArrayList<>();
    private static final List<Station> stations = new ArrayList<>();
    private static final Map<String, Instant> offered = new TreeMap<>();    // "autoupdate/<key>" -> last change
    private static final Map<String, byte[]> published = new HashMap<>();  // newer contents than the assets
    private static final List<Change> changes = new ArrayList<>();
    private static final List<JsonObject> notifications = new ArrayList<>();
    private static final Map<String, String> pushTokens = new LinkedHashMap<>();
    private static final Map<String, String> liftOutages = new TreeMap<>();  // station code -> details
    private static final Map<String, Instant> cdnTokens = new HashMap<>();
    private static final List<String> disrupted = new ArrayList<>();
    private static String disruptionMessage;
    private static Instant lastStamp = Instant.EPOCH;

    private static final class Stop {
        String id, description = "", road = "";
        double lat, lng;
    }
    private static final class Service { String num, type = "", wab = "0", hideShow = "0"; String[] freq = new String[4]; }
    private static final class RouteRow {
        String num, stopId, type = "", distance = "0"; int dir, seq; boolean showTimings;
        String[] times = new String[6];
    }
    private static final class Station { String name; String[] codes; double lat, lng; JsonArray direction, trainTimes, exits; }
    private record Change(Instant at, String section, JsonObject item) { }
    private record Reply(int status, String type, byte[] body, Instant lastModified) {
        Reply(int status, String type, byte[] body) {
            this(status, type, body, null);
        }
    }

    private StandInServer() {
    }

    // ------------------------------------------------------------------ public hooks for tests

    /** Starts the server on 127.0.0.1:443 (idempotent). */
    public static synchronized void start() {
        if (server != null) return;
        try {
            ensureLoaded();
            String storePath = System.getProperty("standin.keystore", "target/standin.p12");
            char[] pass = System.getProperty("standin.storepass", "standin").toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(storePath)) {
                ks.load(in, pass);
            }
            certificate = ks.getCertificate("standin").getEncoded();
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pass);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, new SecureRandom());
            HttpsServer s = HttpsServer.create(new InetSocketAddress(System.getProperty("standin.address", "127.0.0.1"),
                    Integer.getInteger("standin.port", 443)), 50);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            executor = Executors.newFixedThreadPool(6, r -> {
                Thread t = new Thread(r, "stand-in server");
                t.setDaemon(true);
                return t;
            });
            s.setExecutor(executor);
            s.createContext("/", StandInServer::handle);
            s.start();
            server = s;
            HttpServer plain = HttpServer.create(new InetSocketAddress(System.getProperty("standin.address", "127.0.0.1"),
                    Integer.getInteger("standin.httpPort", 80)), 50);
            plain.setExecutor(executor);
            plain.createContext("/", StandInServer::handle);
            plain.start();
            plainServer = plain;
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server did not start", e);
        }
    }

    /** Stops the server and forgets its state; the next start() reloads the sample data. */
    public static void stop() {
        HttpsServer s;
        HttpServer plain;
        ExecutorService e;
        synchronized (StandInServer.class) {
            s = server;
            plain = plainServer;
            e = executor;
            server = null;
            plainServer = null;
            loaded = false;
            pinCheckFails = false;
            slowText = null;
            emptyReplyPath = null;
            clock = Clock.systemUTC();
        }
        if (s != null) {
            s.stop(0);  // outside the lock: running exchanges may need it to finish
            if (plain != null) plain.stop(0);
            e.shutdownNow();
        }
    }

    /** "METHOD https://host/path?query [form body]" of every request received, oldest first. */
    public static synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    public static synchronized void clearRequests() {
        requests.clear();
    }

    /** When true, the pin check's https://api.busapp.example/ answers 503, so the check fails. */
    public static void setPinCheckFails(boolean fails) {
        pinCheckFails = fails;
    }

    /** Requests whose path and query contain the text (null: none) are answered ms later, as over a slow network. */
    public static void setSlow(String text, long ms) {
        slowMillis = ms;
        slowText = text;
    }

    /** The API path (e.g. "/api/journey"; null: none) answers an empty object, without its "results". */
    public static void setEmptyReply(String apiPath) {
        emptyReplyPath = apiPath;
    }

    /** The clock arrivals, crowds, stamps and timetables are computed from (default: system clock). */
    public static void setClock(Clock c) {
        clock = c;
    }

    /**
     * Changes the bus data and records the change for api/info_updates. section: "bus_stops"
     * (key bus_stop_id; description, road, lat, lng), "bus_services" (key bus_service_num;
     * bus_type, wab, hide_show, freq_am_pk, freq_am_off, freq_pm_pk, freq_pm_off) or "bus_routes"
     * (keys bus_service_num, bus_dir, route_seq; bus_stop_id, stop_distance, first_wd, last_wd,
     * first_sat, last_sat, first_sun, last_sun, bus_type, show_bus_stop_timings); action "update"
     * or "delete". Fields not given keep their current value. Returns the change's timestamp.
     */
    public static synchronized String addChange(String section, String action, Map<String, ?> fields) {
        if (!action.equals("update") && !action.equals("delete")) throw new IllegalArgumentException(action);
        ensureLoaded();
        Map<String, String> f = new HashMap<>();
        fields.forEach((k, v) -> f.put(k, String.valueOf(v)));
        JsonObject item;
        switch (section) {
            case "bus_stops": item = changeStop(action, f); break;
            case "bus_services": item = changeService(action, f); break;
            case "bus_routes": item = changeRoute(action, f); break;
            default: throw new IllegalArgumentException(section);
        }
        item.addProperty("id", String.valueOf(changes.size() + 1));
        item.addProperty("action", action);
        Change c = new Change(nextStamp(), section, item);
        changes.add(c);
        return STAMP.format(c.at());
    }

    /** Adds a notification to api/notification (newest first); photo "" for none. */
    public static synchronized void addNotification(String message, String severity, boolean active, String photo) {
        ensureLoaded();
        notifications.add(0, obj("timestamp", NOTE_TIME.format(clock.instant()), "message", message,
                "severity", severity, "active", active, "photos", photo == null ? "" : photo));
    }

    /** Push tokens registered through api/push_token: token -> app. */
    public static synchronized Map<String, String> pushTokens() {
        return new LinkedHashMap<>(pushTokens);
    }

    /** Sets the lift outage text of one station code (e.g. "CC2"); null or "" clears it. */
    public static synchronized void setLiftOutage(String code, String details) {
        ensureLoaded();
        if (details == null || details.isEmpty()) liftOutages.remove(code);
        else liftOutages.put(code, details);
    }

    /** Declares a train disruption at the named stations (message null: no disruption). */
    public static synchronized void setDisruption(String message, String... stationNames) {
        ensureLoaded();
        disruptionMessage = message;
        disrupted.clear();
        if (message != null) Collections.addAll(disrupted, stationNames);
    }

    /**
     * Publishes a newer version of a CDN file, e.g. "autoupdate/data/network_config.json" or
     * "autoupdate_data/stations.json": its metadata time becomes now. A new stations.json is also
     * the server's own station data from then on.
     */
    public static synchronized void publish(String path, byte[] content) {
        ensureLoaded();
        published.put(path, content.clone());
        offered.put(path, clock.instant().truncatedTo(ChronoUnit.SECONDS));
        if (path.equals("autoupdate_data/stations.json")) loadStations(new String(content, StandardCharsets.UTF_8));
    }

    // ------------------------------------------------------------------ HTTP plumbing

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "").toLowerCase(Locale.ROOT);
            URI uri = ex.getRequestURI();
            // "//api/..." (a prefix ending in "/" plus "/api/...") parses as an authority: put it back.
            String raw = (uri.getScheme() == null && uri.getRawAuthority() != null ? "//" + uri.getRawAuthority() : "")
                    + uri.getRawPath();
            String path = URLDecoder.decode(raw.replace("+", "%2B"), StandardCharsets.UTF_8).replaceAll("/{2,}", "/");
            byte[] in = ex.getRequestBody().readAllBytes();
            String body = new String(in, StandardCharsets.UTF_8);
            String slow = slowText;
            if (slow != null && (raw + "?" + uri.getRawQuery()).contains(slow)) Thread.sleep(slowMillis);
            Reply reply;
            synchronized (StandInServer.class) {
                requests.add(ex.getRequestMethod() + (ex instanceof HttpsExchange ? " https://" : " http://") + host + raw
                        + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()) + (body.isEmpty() ? "" : " " + body));
                ensureLoaded();
                reply = route(ex.getRequestMethod(), host, path, form(uri.getRawQuery()), form(body));
            }
            ex.getResponseHeaders().set("Content-Type", reply.type());
            if (reply.lastModified() != null) {
                ex.getResponseHeaders().set("Last-Modified", HTTP_TIME.format(reply.lastModified()));
            }
            ex.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply.body());
            }
        } catch (Exception e) {
            byte[] b = error(500, "Server error: " + e).body();
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(500, b.length);
            ex.getResponseBody().write(b);
        } finally {
            ex.close();
        }
    }

    private static Reply route(String method, String host, String path, Map<String, String> q, Map<String, String> form)
            throws IOException {
        if (host.startsWith("static.")) return staticFile(path);
        if (host.startsWith("exit-images.")) return exitPhoto(path);
        if (host.startsWith("transit-maps.")) return stationMap(path);
        if (host.startsWith("cdn.")) return cdnFile(path, q);
        String p = path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        boolean get = method.equals("GET"), post = method.equals("POST");
        if (!get && !post) return error(405, "Method not allowed.");
        if (post != (p.equals("/api/journey") || p.equals("/api/push_token"))) return error(405, "Method not allowed.");
        if (p.equals(emptyReplyPath)) return json(new JsonObject());
        switch (p) {
            case "/": return pinCheckFails ? error(503, "Service unavailable.") : json(new JsonObject());
            case "/api/cdn_token": return cdnToken();
            case "/api/bus_arrival_time": return busArrivals(q.get("bus_stop_id"), q.get("bus_num"), host.equals(prefix1Host));
            case "/api/read_bus_stop_timings": return busStopTimetable(q);
            case "/api/info_updates": return infoUpdates(q.get("last_update"));
            case "/api/get_nearby": return nearby(q.get("lat"), q.get("lng"));
            case "/api/train_arrival_time_by_id": return trainArrivals(q.get("station"));
            case "/api/station_crowd_status": return crowdStatus(q);
            case "/api/lift_status": return liftStatus(q);
            case "/api/train_disruption_v2": return disruption();
            case "/api/get_alternative_transport_info": return alternativeTransport(q.get("station"));
            case "/api/notification": return results(array(notifications));
            case "/api/journey": return journey(form);
            case "/api/push_token": return pushToken(form);
            default: return error(404, "Not found.");
        }
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i < 0) continue;
            m.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static Reply json(JsonElement e) {
        return new Reply(200, "application/json", e.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply error(int status, String detail) {
        return new Reply(status, "application/json", obj("detail", detail).toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply results(JsonElement e) {
        return json(obj("results", e));
    }

    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            String k = (String) kv[i];
            Object v = kv[i + 1];
            if (v instanceof JsonElement) o.add(k, (JsonElement) v);
            else if (v instanceof Number) o.addProperty(k, (Number) v);
            else if (v instanceof Boolean) o.addProperty(k, (Boolean) v);
            else o.addProperty(k, String.valueOf(v));
        }
        return o;
    }

    private static JsonArray array(List<?> items) {
        JsonArray a = new JsonArray();
        for (Object o : items) {
            if (o instanceof JsonElement) a.add((JsonElement) o);
            else a.add(String.valueOf(o));
        }
        return a;
    }

    // ------------------------------------------------------------------ data set

    private static void ensureLoaded() {
        if (loaded) return;
        try {
            assets = new File(System.getProperty("standin.assets", "src/main/assets"));
            Properties props = new Properties();
            try (InputStream in = new FileInputStream(new File(assets, "app.properties"))) {
                props.load(in);
            }
            prefix1Host = URI.create(props.getProperty("wshelper.server-prefix")).getHost();
            for (Map<?, ?> m : List.of(stops, services, offered, published, pushTokens, liftOutages, cdnTokens)) m.clear();
            for (List<?> l : List.of(routes, changes, notifications, disrupted, requests)) l.clear();
            disruptionMessage = null;
            loadBusData(new File(assets, "SMRTConnect_2024_1_01_x.sqlite"));
            loadStations(Files.readString(new File(assets, "autoupdate_data/stations.json").toPath()));
            JsonObject meta = JsonParser.parseString(Files.readString(new File(assets, "autoupdate/metadata.json").toPath())).getAsJsonObject();
            for (String key : meta.keySet()) {
                offered.put("autoupdate/" + key, Instant.parse(meta.getAsJsonObject(key).get("last_modified").getAsString()));
            }
            meta = JsonParser.parseString(Files.readString(new File(assets, "autoupdate_data/metadata.json").toPath())).getAsJsonObject();
            for (String key : meta.keySet()) offered.put("autoupdate_data/" + key, Instant.parse(meta.get(key).getAsString()));
            // A little state of the network as it stands on a normal day.
            liftOutages.put("CC2", "Lift at Exit B (street level - concourse) is out of service for maintenance.\n"
                    + "Please use the lift at Exit A.");
            Instant now = clock.instant();
            notifications.add(obj("timestamp", NOTE_TIME.format(now.minusSeconds(3600)), "message",
                    "Lift maintenance at Riverside station: please use the lift at Exit A.", "severity", "info",
                    "active", true, "photos", ""));
            notifications.add(obj("timestamp", NOTE_TIME.format(now.minusSeconds(86400)), "message",
                    "Train services on the North-South line have resumed.", "severity", "warning", "active", false,
                    "photos", ""));
            loaded = true;
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server could not read the sample data", e);
        }
    }

    private static void loadBusData(File db) throws Exception {
        org.sqlite.SQLiteConfig config = new org.sqlite.SQLiteConfig();
        config.setReadOnly(true);
        try (Connection c = new org.sqlite.JDBC().connect("jdbc:sqlite:" + db.getPath(), config.toProperties());
             Statement st = c.createStatement()) {
            try (ResultSet rs = st.executeQuery("SELECT bus_stop_id, description, road, lat, lng FROM bus_stops ORDER BY rowid")) {
                while (rs.next()) {
                    Stop s = new Stop();
                    s.id = rs.getString(1);
                    s.description = rs.getString(2);
                    s.road = rs.getString(3);
                    s.lat = rs.getDouble(4);
                    s.lng = rs.getDouble(5);
                    stops.put(s.id, s);
                }
            }
            try (ResultSet rs = st.executeQuery("SELECT bus_service_num, bus_type, wab, hide_show FROM bus_services ORDER BY rowid")) {
                while (rs.next()) {
                    Service s = new Service();
                    s.num = rs.getString(1);
                    s.type = rs.getString(2);
                    s.wab = String.valueOf(rs.getString(3));
                    s.hideShow = String.valueOf(rs.getString(4));
                    // The DB keeps no frequencies; the server's own: minutes as "min-max".
                    int i = services.size();
                    s.freq = new String[]{(5 + i % 3) + "-" + (8 + i % 3), (9 + i % 4) + "-" + (13 + i % 4),
                            (6 + i % 3) + "-" + (9 + i % 3), (11 + i % 4) + "-" + (15 + i % 4)};
                    services.put(s.num, s);
                }
            }
            try (ResultSet rs = st.executeQuery("SELECT bus_service_num, bus_direction, route_seq, bus_stop_id, bus_type, "
                    + String.join(", ", ROUTE_TIME_COLS) + ", STOP_DISTANCE, show_bus_stop_timings FROM bus_routes "
                    + "ORDER BY bus_service_num, bus_direction, route_seq")) {
                while (rs.next()) {
                    RouteRow r = new RouteRow();
                    r.num = rs.getString(1);
                    r.dir = rs.getInt(2);
                    r.seq = rs.getInt(3);
                    r.stopId = rs.getString(4);
                    r.type = rs.getString(5);
                    for (int i = 0; i < 6; i++) r.times[i] = String.valueOf(rs.getString(6 + i));
                    r.distance = String.valueOf(rs.getString(12));
                    r.showTimings = rs.getInt(13) != 0;
                    routes.add(r);
                }
            }
        }
    }

    private static void loadStations(String json) {
        stations.clear();
        for (JsonElement e : JsonParser.parseString(json).getAsJsonArray()) {
            JsonObject o = e.getAsJsonObject();
            Station s = new Station();
            s.name = o.get("name").getAsString();
            s.codes = o.get("code").getAsString().replace(" ", "").split(",");
            s.lat = o.get("lat").getAsDouble();
            s.lng = o.get("lng").getAsDouble();
            s.direction = o.has("direction") ? o.getAsJsonArray("direction") : new JsonArray();
            s.trainTimes = o.has("train_times") ? o.getAsJsonArray("train_times") : new JsonArray();
            s.exits = o.has("exit") ? o.getAsJsonArray("exit") : new JsonArray();
            stations.add(s);
        }
    }

    private static Station station(String name) {
        if (name == null) return null;
        for (Station s : stations) if (s.name.equalsIgnoreCase(name.trim())) return s;
        return null;
    }

    private static String line(String code) {
        return code.replaceAll("[0-9].*$", "");
    }

    private static int codeNumber(String code) {
        String digits = code.replaceAll("^[A-Za-z]+", "").replaceAll("[^0-9].*$", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    private static String codeOn(Station s, String line) {
        for (String c : s.codes) if (line(c).equals(line)) return c;
        return s.codes[0];
    }

    private static List<RouteRow> routeOf(String num, int dir) {
        List<RouteRow> r = new ArrayList<>();
        for (RouteRow row : routes) if (row.num.equals(num) && row.dir == dir) r.add(row);
        r.sort(Comparator.comparingInt(x -> x.seq));
        return r;
    }

    private static String stopName(String id) {
        Stop s = stops.get(id);
        return s == null ? id : s.description;
    }

    // ------------------------------------------------------------------ time and distance

    private static ZonedDateTime now() {
        return ZonedDateTime.now(clock.withZone(ZONE));
    }

    /** 0 weekday, 1 Saturday, 2 Sunday. */
    private static int dayType(ZonedDateTime t) {
        return t.getDayOfWeek() == DayOfWeek.SATURDAY ? 1 : t.getDayOfWeek() == DayOfWeek.SUNDAY ? 2 : 0;
    }

    private static int minuteOfDay(ZonedDateTime t) {
        return t.getHour() * 60 + t.getMinute();
    }

    /** "0530", "05:30" -> minutes of the day; -1 when not a time. */
    private static int minutes(String hhmm) {
        String d = hhmm == null ? "" : hhmm.replace(":", "").trim();
        if (!d.matches("\\d{3,4}")) return -1;
        int v = Integer.parseInt(d);
        return (v / 100) * 60 + v % 100;
    }

    private static boolean peak(int day, int minute) {
        int m = minute % 1440;
        return day == 0 && (m >= 390 && m < 510 || m >= 1020 && m < 1140);
    }

    /** Bus headway in minutes at a time of day, from the service's "min-max" frequencies. */
    private static int busHeadway(Service s, int day, int minute) {
        int m = minute % 1440;
        int period = day != 0 ? (m < 1020 ? 1 : 3) : m >= 390 && m < 510 ? 0 : m < 1020 ? 1 : m < 1140 ? 2 : 3;
        String f = s == null || s.freq[period] == null ? "10-12" : s.freq[period];
        int sum = 0, n = 0;
        for (String part : f.split("-")) {
            if (part.trim().matches("\\d+")) {
                sum += Integer.parseInt(part.trim());
                n++;
            }
        }
        return n == 0 ? 10 : Math.max(1, Math.round((float) sum / n));
    }

    private static int trainHeadway(int day, int minute) {
        int m = minute % 1440;
        return peak(day, m) ? 3 : m >= 1260 || m < 420 ? 7 : 5;
    }

    /**
     * Minutes from now of the next n services of a timetable that runs from first to last
     * (minutes of the day; last may be past midnight), shifted by offset, every headway(t)
     * minutes. Services more than two hours away are not announced.
     */
    private static List<Integer> upcoming(int first, int last, int offset, IntUnaryOperator headway, int n) {
        List<Integer> out = new ArrayList<>();
        if (first < 0 || last < 0) return out;
        if (last < first) last += 1440;
        ZonedDateTime t = now();
        int now = minuteOfDay(t);
        if (now < first + offset && now + 1440 <= last + offset) now += 1440;
        for (int m = first; m <= last && out.size() < n; m += headway.applyAsInt(m)) {
            int wait = m + offset - now;
            if (wait >= 0 && wait <= 120) out.add(wait);
        }
        return out;
    }

    private static String arrival(List<Integer> waits, int i) {
        if (waits.size() <= i) return "N/A";
        return waits.get(i) == 0 ? "Arr" : String.valueOf(waits.get(i));
    }

    /** Metres between two points (equirectangular; fine at these distances). */
    private static double metres(double lat1, double lng1, double lat2, double lng2) {
        double x = Math.toRadians(lng2 - lng1) * Math.cos(Math.toRadians((lat1 + lat2) / 2));
        return Math.hypot(x, Math.toRadians(lat2 - lat1)) * 6371000;
    }

    private static double number(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (RuntimeException e) {
            return Double.NaN;
        }
    }

    // ------------------------------------------------------------------ bus answers

    /** Services at a stop (or the one asked for): the row of the route through the stop that comes soonest. */
    private static Reply busArrivals(String stopId, String busNum, boolean routeListForm) {
        if (stopId == null) return error(400, "bus_stop_id is required.");
        Map<String, RouteRow> best = new TreeMap<>(Comparator.comparingInt(StandInServer::serviceNumber)
                .thenComparing(Comparator.naturalOrder()));
        Map<String, List<Integer>> waits = new HashMap<>();
        for (RouteRow r : routes) {
            if (!r.stopId.equals(stopId) || busNum != null && !r.num.equals(busNum)) continue;
            List<Integer> w = busWaits(r, 3);
            List<Integer> old = waits.get(r.num);
            if (old == null || !w.isEmpty() && (old.isEmpty() || w.get(0) < old.get(0))) {
                best.put(r.num, r);
                waits.put(r.num, w);
            }
        }
        if (routeListForm) {
            RouteRow r = best.isEmpty() ? null : best.values().iterator().next();
            List<Integer> w = r == null ? List.of() : waits.get(r.num);
            JsonObject o = new JsonObject();
            String[] names = {"next_bus", "subseq_bus", "subseq_bus3"};
            for (int i = 0; i < 3; i++) {
                o.addProperty(names[i], arrival(w, i));
                o.addProperty(names[i] + "_load", w.size() > i ? String.valueOf(busLoad(r, i)) : "");
                o.addProperty(names[i] + "_accessibility", accessibility(r, w, i));
            }
            return results(o);
        }
        JsonArray a = new JsonArray();
        for (RouteRow r : best.values()) {
            List<Integer> w = waits.get(r.num);
            List<RouteRow> route = routeOf(r.num, r.dir);
            a.add(obj("service_num", r.num, "operator", services.containsKey(r.num) ? services.get(r.num).type : r.type,
                    "terminatingStop", stopName(route.get(route.size() - 1).stopId),
                    "next_bus", arrival(w, 0), "subseq_bus", arrival(w, 1),
                    "next_bus_load", w.size() > 0 ? loadText(busLoad(r, 0)) : "",
                    "subseq_bus_load", w.size() > 1 ? loadText(busLoad(r, 1)) : "",
                    "next_bus_accessibility", accessibility(r, w, 0), "subseq_bus_accessibility", accessibility(r, w, 1)));
        }
        return results(a);
    }

    private static int serviceNumber(String num) {
        String digits = num.replaceAll("\\D", "");
        return digits.isEmpty() || digits.length() > 6 ? Integer.MAX_VALUE : Integer.parseInt(digits);
    }

    /** Buses reach a stop distance/20 km/h after leaving the terminus, within the stop's first/last times. */
    private static List<Integer> busWaits(RouteRow r, int n) {
        int day = dayType(now());
        double km = number(r.distance);
        int travel = Double.isNaN(km) ? 0 : (int) Math.round(km * 3);
        Service s = services.get(r.num);
        return upcoming(minutes(r.times[2 * day]), minutes(r.times[2 * day + 1]), travel, m -> busHeadway(s, day, m), n);
    }

    /** 1 seats, 2 standing, 3 limited standing: fuller at peak and mid-route; the next bus behind is emptier. */
    private static int busLoad(RouteRow r, int nth) {
        ZonedDateTime t = now();
        List<RouteRow> route = routeOf(r.num, r.dir);
        double pos = route.isEmpty() ? 0 : (double) r.seq / route.get(route.size() - 1).seq;
        int level = 1 + (peak(dayType(t), minuteOfDay(t)) ? 1 : 0) + (pos > 0.25 && pos < 0.8 ? 1 : 0) - nth;
        return Math.max(1, Math.min(3, level));
    }

    private static String loadText(int level) {
        return level == 1 ? "Seats Available" : level == 2 ? "Standing Available" : "Limited Standing";
    }

    private static String accessibility(RouteRow r, List<Integer> waits, int i) {
        if (r == null || waits.size() <= i) return "False";
        Service s = services.get(r.num);
        return s != null && s.wab.equals("1") ? "true" : "false";
    }

    private static Reply busStopTimetable(Map<String, String> q) {
        String num = q.getOrDefault("bus_no", ""), stop = q.getOrDefault("bus_stop_id", "");
        int dir = (int) number(q.getOrDefault("direction", "1"));
        RouteRow row = null;
        for (RouteRow r : routes) if (r.num.equals(num) && r.stopId.equals(stop) && (r.dir == dir || row == null)) row = r;
        StringBuilder h = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" "
                + "content=\"width=device-width\"></head><body style=\"font-family:sans-serif\">");
        if (row == null) {
            h.append("<p>No timetable for service ").append(esc(num)).append(" at stop ").append(esc(stop)).append(".</p>");
        } else {
            Service s = services.get(num);
            double km = number(row.distance);
            int travel = Double.isNaN(km) ? 0 : (int) Math.round(km * 3);
            h.append("<h3>Service ").append(esc(num)).append(" at ").append(esc(stopName(stop))).append(" (").append(esc(stop))
                    .append(")</h3><table border=\"1\" cellpadding=\"4\"><tr><th></th><th>First bus</th><th>Last bus</th></tr>");
            String[] days = {"Weekdays", "Saturdays", "Sundays & Public Holidays"};
            for (int d = 0; d < 3; d++) {
                h.append("<tr><td>").append(days[d]).append("</td><td>").append(esc(row.times[2 * d])).append("</td><td>")
                        .append(esc(row.times[2 * d + 1])).append("</td></tr>");
            }
            int day = dayType(now());
            int first = minutes(row.times[2 * day]), last = minutes(row.times[2 * day + 1]);
            if (last < first) last += 1440;
            h.append("</table><h4>Today</h4><p>");
            for (int m = first; first >= 0 && last >= 0 && m <= last; m += busHeadway(s, day, m)) {
                int t = (m + travel) % 1440;
                h.append(String.format(Locale.US, "%02d:%02d ", t / 60, t % 60));
            }
            h.append("</p>");
        }
        return new Reply(200, "text/html; charset=utf-8", h.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String esc(String s) {
        return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // ------------------------------------------------------------------ nearby, trains, crowds, lifts

    private static Reply nearby(String latText, String lngText) {
        double lat = number(String.valueOf(latText)), lng = number(String.valueOf(lngText));
        if (Double.isNaN(lat) || Double.isNaN(lng)) return error(400, "lat and lng are required.");
        List<Object[]> found = new ArrayList<>();
        for (Stop s : stops.values()) {
            double d = metres(lat, lng, s.lat, s.lng);
            if (d <= NEARBY_METRES) {
                found.add(new Object[]{d, obj("type", "BUS", "bus_stop_id", s.id, "description", s.description,
                        "road", s.road, "lat", String.valueOf(s.lat), "lng", String.valueOf(s.lng), "distance", Math.round(d))});
            }
        }
        for (Station s : stations) {
            double d = metres(lat, lng, s.lat, s.lng);
            if (d <= NEARBY_METRES) {
                int status = disrupted.stream().anyMatch(n -> n.equalsIgnoreCase(s.name)) ? 4 : 1;
                found.add(new Object[]{d, obj("type", "MRT", "mrt", s.name, "code", String.join(",", s.codes),
                        "lat", String.valueOf(s.lat), "lng", String.valueOf(s.lng), "status", String.valueOf(status),
                        "distance", Math.round(d))});
            }
        }
        found.sort(Comparator.comparingDouble(o -> (Double) o[0]));
        JsonArray a = new JsonArray();
        for (Object[] o : found) a.add((JsonObject) o[1]);
        return results(a);
    }

    /** One row per platform of the station: trains every few minutes between its first and last train. */
    private static Reply trainArrivals(String name) {
        Station s = station(name);
        JsonArray a = new JsonArray();
        if (s != null) {
            int day = dayType(now());
            for (JsonElement e : s.direction) {
                JsonObject d = e.getAsJsonObject();
                String platform = d.get("platform").isJsonNull() ? "null" : d.get("platform").getAsString();
                String to = d.get("to").getAsString();
                String code = platform.contains("_") ? platform.substring(0, platform.indexOf('_')) : s.codes[0];
                int first = 330, last = 1439;
                for (JsonElement te : s.trainTimes) {
                    JsonObject tt = te.getAsJsonObject();
                    if (!tt.has("description") || !tt.get("description").getAsString().contains(to)) continue;
                    for (Map.Entry<String, JsonElement> f : tt.getAsJsonObject("first_trains").entrySet()) {
                        String k = f.getKey().toLowerCase(Locale.ROOT);
                        if (day == 0 && k.startsWith("week") || day == 1 && k.startsWith("sat") || day == 2 && k.startsWith("sun")) {
                            first = minutes(f.getValue().getAsString());
                        }
                    }
                    last = minutes(tt.get("last_trains").getAsString());
                }
                List<Integer> w = upcoming(first, last, 0, m -> trainHeadway(day, m), 2);
                a.add(obj("code", code, "mrt", s.name, "platform_ID", platform,
                        "next_train_arr", arrival(w, 0), "subseq_train_arr", w.size() > 1 ? arrival(w, 1) : w.isEmpty() ? "N/A" : "",
                        "next_train_destination", w.isEmpty() ? "" : to, "subseq_train_destination", w.size() > 1 ? to : ""));
            }
        }
        return results(a);
    }

    /** 1 low, 2 moderate, 3 high: busier at peak and at interchanges, quiet at night. */
    private static int crowd(Station s) {
        ZonedDateTime t = now();
        int m = minuteOfDay(t);
        if (m < 360 || m >= 1380) return 1;
        return Math.min(3, (peak(dayType(t), m) ? 2 : 1) + (s.codes.length > 1 ? 1 : 0));
    }

    private static Reply crowdStatus(Map<String, String> q) {
        JsonArray a = new JsonArray();
        for (Station s : stations) {
            if (q.containsKey("station") && !s.name.equalsIgnoreCase(q.get("station").trim())) continue;
            for (String c : s.codes) {
                if (q.containsKey("code") && !c.equalsIgnoreCase(q.get("code").trim())) continue;
                if (q.containsKey("line") && !line(c).equalsIgnoreCase(q.get("line").trim())) continue;
                a.add(obj("code", c, "name", s.name, "status", String.valueOf(crowd(s))));
            }
        }
        return results(a);
    }

    private static JsonObject liftRow(Station s, String code) {
        String details = liftOutages.getOrDefault(code, "");
        return obj("code", code, "name", s.name, "line", line(code), "details", details,
                "title", details.isEmpty() ? "" : "Lift outage at " + s.name + " (" + code + ")");
    }

    /**
     * All stations, one line, or the stations asked for ("Name" or "Name-XX", comma-separated).
     * One station asked: its row, details "" when its lifts work. Several (the route planner's
     * list): only those with an outage.
     */
    private static Reply liftStatus(Map<String, String> q) {
        JsonArray a = new JsonArray();
        if ("station".equals(q.get("query"))) {
            String[] keys = q.getOrDefault("station", "").split(",");
            for (String key : keys) {
                String k = key.trim(), prefix = null;
                if (k.matches(".*-[A-Za-z]{2}")) {
                    prefix = k.substring(k.length() - 2).toUpperCase(Locale.ROOT);
                    k = k.substring(0, k.length() - 3);
                }
                Station s = station(k);
                if (s == null) continue;
                String code = prefix != null ? codeOn(s, prefix) : s.codes[0];
                if (prefix == null) for (String c : s.codes) if (liftOutages.containsKey(c)) code = c;
                JsonObject row = liftRow(s, code);
                if (keys.length == 1 || !row.get("details").getAsString().isEmpty()) a.add(row);
            }
        } else {
            String wanted = "line".equals(q.get("query")) ? q.getOrDefault("line", "").trim() : null;
            for (Station s : stations) {
                for (String c : s.codes) if (wanted == null || line(c).equalsIgnoreCase(wanted)) a.add(liftRow(s, c));
            }
        }
        return results(a);
    }

    private static Reply disruption() {
        JsonArray a = new JsonArray();
        if (disruptionMessage != null) {
            JsonArray list = new JsonArray();
            for (String name : disrupted) {
                Station s = station(name);
                if (s == null) continue;
                List<String> lines = new ArrayList<>(), values = new ArrayList<>();
                for (String c : s.codes) {
                    lines.add(line(c));
                    values.add("No train service");
                }
                list.add(obj("mrt", s.name, "value", String.join(",", values), "lat", String.valueOf(s.lat),
                        "lng", String.valueOf(s.lng), "line", String.join(",", lines)));
            }
            a.add(obj("message", disruptionMessage, "affected_mrt_list", list));
        }
        return results(a);
    }

    private static Reply alternativeTransport(String name) {
        Station s = station(name);
        JsonArray a = new JsonArray();
        if (s != null) {
            a.add(obj("mrt", s.name, "lat", String.valueOf(s.lat), "lng", String.valueOf(s.lng),
                    "pdf_url", STATIC_BASE + "alt/" + slug(s.name) + ".pdf"));
        }
        return results(a);
    }

    private static String slug(String name) {
        return name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "_");
    }

    // ------------------------------------------------------------------ journey planner

    /** Up to one train and one bus journey between the two points, ordered by time or fare. */
    private static Reply journey(Map<String, String> f) {
        double[] from = {number(f.getOrDefault("startlat", "")), number(f.getOrDefault("startlng", ""))};
        double[] to = {number(f.getOrDefault("endlat", "")), number(f.getOrDefault("endlng", ""))};
        if (Double.isNaN(from[0] + from[1] + to[0] + to[1])) return error(400, "startlat, startlng, endlat and endlng are required.");
        String mode = f.getOrDefault("mode", "transit");
        List<JsonObject> options = new ArrayList<>();
        if (!mode.equals("bus")) {
            JsonObject o = trainJourney(from, to);
            if (o != null) options.add(o);
        }
        if (!mode.equals("subway")) {
            JsonObject o = busJourney(from, to);
            if (o != null) options.add(o);
        }
        String key = "cheapest".equals(f.get("routeopt")) ? "fare" : "total_time";
        options.sort(Comparator.comparingDouble(o -> o.get(key).getAsDouble()));
        return results(array(options));
    }

    private static JsonArray shape(List<double[]> points) {
        JsonArray a = new JsonArray();
        for (double[] p : points) a.add(p[0] + "," + p[1]);
        return a;
    }

    private static int walkMinutes(double[] a, double[] b) {
        return Math.max(1, (int) Math.ceil(metres(a[0], a[1], b[0], b[1]) * 1.25 / 80));
    }

    private static JsonObject walk(double[] a, double[] b, String type, String from, String destType, String dest, String destName) {
        return obj("service_type", "walk", "type", type, "from", from, "exit_station", "",
                "distance", (int) Math.round(metres(a[0], a[1], b[0], b[1]) * 1.25), "time", walkMinutes(a, b),
                "destination", dest, "destination_type", destType, "destination_stop_name", destName,
                "shape", shape(List.of(a, b)));
    }

    private static JsonObject journeyOf(List<JsonObject> steps, double km, boolean train) {
        int total = 0;
        JsonArray a = new JsonArray();
        for (JsonObject s : steps) {
            s.addProperty("step", a.size() + 1);
            total += s.get("time").getAsInt() + (s.has("wait") ? s.get("wait").getAsInt() : 0);
            a.add(s);
        }
        double fare = Math.min(2.37, 0.99 + (train ? 0.1 : 0.09) * km);
        return obj("total_time", total, "fare", String.format(Locale.US, "%.2f", fare), "steps", a);
    }

    private static List<Integer> near(double[] p, double metres) {
        List<Integer> out = new ArrayList<>();
        int nearest = -1;
        for (int i = 0; i < stations.size(); i++) {
            Station s = stations.get(i);
            if (metres(p[0], p[1], s.lat, s.lng) <= metres) out.add(i);
            if (nearest < 0 || metres(p[0], p[1], s.lat, s.lng)
                    < metres(p[0], p[1], stations.get(nearest).lat, stations.get(nearest).lng)) nearest = i;
        }
        if (out.isEmpty() && nearest >= 0) out.add(nearest);
        return out;
    }

    private static double[] at(Station s) {
        return new double[]{s.lat, s.lng};
    }

    private static int hopMinutes(Station a, Station b) {
        return 1 + (int) Math.ceil(metres(a.lat, a.lng, b.lat, b.lng) / 1000 * 1.2);
    }

    /** Stations of one line in code order. */
    private static List<Integer> lineStations(String line) {
        List<Integer> l = new ArrayList<>();
        for (int i = 0; i < stations.size(); i++) for (String c : stations.get(i).codes) if (line(c).equals(line)) l.add(i);
        l.sort(Comparator.comparingInt(i -> codeNumber(codeOn(stations.get(i), line))));
        return l;
    }

    /** Shortest ride (Dijkstra over station+line, 4 min per change) as nodes "index|line", or null. */
    private static List<String> railPath(int from, int to) {
        Map<String, Integer> dist = new HashMap<>();
        Map<String, String> prev = new HashMap<>();
        PriorityQueue<String> queue = new PriorityQueue<>(Comparator.comparingInt(dist::get));
        for (String c : stations.get(from).codes) {
            dist.put(from + "|" + line(c), 0);
            queue.add(from + "|" + line(c));
        }
        while (!queue.isEmpty()) {
            String node = queue.poll();
            int i = Integer.parseInt(node.substring(0, node.indexOf('|')));
            String l = node.substring(node.indexOf('|') + 1);
            if (i == to) {
                List<String> path = new ArrayList<>();
                for (String n = node; n != null; n = prev.get(n)) path.add(0, n);
                return path;
            }
            Map<String, Integer> next = new HashMap<>();
            List<Integer> onLine = lineStations(l);
            int k = onLine.indexOf(i);
            if (k > 0) next.put(onLine.get(k - 1) + "|" + l, hopMinutes(stations.get(i), stations.get(onLine.get(k - 1))));
            if (k < onLine.size() - 1) next.put(onLine.get(k + 1) + "|" + l, hopMinutes(stations.get(i), stations.get(onLine.get(k + 1))));
            for (String c : stations.get(i).codes) if (!line(c).equals(l)) next.put(i + "|" + line(c), 4);
            for (Map.Entry<String, Integer> e : next.entrySet()) {
                int d = dist.get(node) + e.getValue();
                if (d < dist.getOrDefault(e.getKey(), Integer.MAX_VALUE)) {
                    queue.remove(e.getKey());
                    dist.put(e.getKey(), d);
                    prev.put(e.getKey(), node);
                    queue.add(e.getKey());
                }
            }
        }
        return null;
    }

    private static JsonObject trainJourney(double[] from, double[] to) {
        ZonedDateTime t = now();
        int wait = (trainHeadway(dayType(t), minuteOfDay(t)) + 1) / 2;
        JsonObject best = null;
        for (int b : near(from, WALK_TO_STATION_METRES)) {
            for (int e : near(to, WALK_TO_STATION_METRES)) {
                List<String> path = b == e ? null : railPath(b, e);
                if (path == null) continue;
                List<JsonObject> steps = new ArrayList<>();
                Station board = stations.get(b), alight = stations.get(e);
                String firstLine = path.get(0).substring(path.get(0).indexOf('|') + 1);
                steps.add(walk(from, at(board), "start", "Start", "MRT", codeOn(board, firstLine), board.name));
                double km = 0;
                for (int i = 0; i < path.size(); ) {
                    String l = path.get(i).substring(path.get(i).indexOf('|') + 1);
                    List<Integer> seg = new ArrayList<>();
                    while (i < path.size() && path.get(i).endsWith("|" + l)) seg.add(Integer.parseInt(path.get(i++).split("\\|")[0]));
                    if (seg.size() < 2) continue;
                    Station s0 = stations.get(seg.get(0)), s1 = stations.get(seg.get(seg.size() - 1));
                    List<Integer> onLine = lineStations(l);
                    Station towards = stations.get(onLine.indexOf(seg.get(1)) > onLine.indexOf(seg.get(0))
                            ? onLine.get(onLine.size() - 1) : onLine.get(0));
                    List<String> names = new ArrayList<>();
                    List<double[]> points = new ArrayList<>();
                    int ride = 0;
                    double legKm = 0;
                    for (int k = 0; k < seg.size(); k++) {
                        Station s = stations.get(seg.get(k));
                        points.add(at(s));
                        if (k > 0) {
                            Station p = stations.get(seg.get(k - 1));
                            names.add(s.name);
                            ride += hopMinutes(p, s);
                            legKm += metres(p.lat, p.lng, s.lat, s.lng) / 1000;
                        }
                    }
                    km += legKm;
                    steps.add(obj("service_type", "MRT", "type", "transit", "service_id", l, "board_id", codeOn(s0, l),
                            "board_name", s0.name, "alight_id", codeOn(s1, l), "alight_name", s1.name, "towards", towards.name,
                            "direction", towards.name, "route", array(names), "number_of_stop", String.valueOf(names.size()),
                            "wait", wait, "time", ride, "distance", String.format(Locale.US, "%.1f", legKm), "shape", shape(points)));
                }
                steps.add(walk(at(alight), to, "end", alight.name, "", "", ""));
                JsonObject j = journeyOf(steps, km, true);
                if (best == null || j.get("total_time").getAsInt() < best.get("total_time").getAsInt()) best = j;
            }
        }
        return best;
    }

    /** The quickest direct bus: board near the start, alight near the end, further along the same route. */
    private static JsonObject busJourney(double[] from, double[] to) {
        ZonedDateTime t = now();
        JsonObject best = null;
        for (Service svc : services.values()) {
            for (int dir = 1; dir <= 2; dir++) {
                List<RouteRow> route = routeOf(svc.num, dir);
                for (int i = 0; i < route.size(); i++) {
                    Stop a = stops.get(route.get(i).stopId);
                    if (a == null || metres(from[0], from[1], a.lat, a.lng) > WALK_TO_STOP_METRES) continue;
                    for (int j = i + 1; j < route.size(); j++) {
                        Stop b = stops.get(route.get(j).stopId);
                        if (b == null || metres(to[0], to[1], b.lat, b.lng) > WALK_TO_STOP_METRES) continue;
                        List<String> names = new ArrayList<>();
                        List<double[]> points = new ArrayList<>();
                        double km = 0;
                        for (int k = i; k <= j; k++) {
                            Stop s = stops.get(route.get(k).stopId);
                            if (s == null) continue;
                            if (!points.isEmpty()) {
                                double[] p = points.get(points.size() - 1);
                                km += metres(p[0], p[1], s.lat, s.lng) / 1000;
                            }
                            points.add(new double[]{s.lat, s.lng});
                            if (k > i) names.add(s.description + "," + s.id + "," + s.road);
                        }
                        double routeKm = number(route.get(j).distance) - number(route.get(i).distance);
                        if (routeKm > 0) km = routeKm;
                        int ride = Math.max(1, (int) Math.round(km * 3));
                        int wait = (busHeadway(svc, dayType(t), minuteOfDay(t)) + 1) / 2;
                        List<JsonObject> steps = new ArrayList<>();
                        steps.add(walk(from, new double[]{a.lat, a.lng}, "start", "Start", "Bus", a.id, a.description));
                        steps.add(obj("service_type", "Bus", "type", "transit", "service_id", svc.num, "board_id", a.id,
                                "board_name", a.description, "alight_id", b.id, "alight_name", b.description,
                                "towards", stopName(route.get(route.size() - 1).stopId), "direction", String.valueOf(dir),
                                "bus_route", array(names), "number_of_stop", String.valueOf(j - i),
                                "wait", wait, "time", ride, "distance", String.format(Locale.US, "%.1f", km), "shape", shape(points)));
                        steps.add(walk(new double[]{b.lat, b.lng}, to, "end", b.description, "", "", ""));
                        JsonObject o = journeyOf(steps, km, false);
                        if (best == null || o.get("total_time").getAsInt() < best.get("total_time").getAsInt()) best = o;
                    }
                }
            }
        }
        return best;
    }

    // ------------------------------------------------------------------ data changes, tokens, files

    private static Instant nextStamp() {
        Instant now = clock.instant().truncatedTo(ChronoUnit.MILLIS);
        lastStamp = now.isAfter(lastStamp) ? now : lastStamp.plusMillis(1);
        return lastStamp;
    }

    /** Changes after last_update (all when it is not a time); the latest stamp goes back as timestamp. */
    private static Reply infoUpdates(String lastUpdate) {
        Instant since;
        try {
            since = Instant.parse(String.valueOf(lastUpdate));
        } catch (RuntimeException e) {
            since = Instant.EPOCH;
        }
        JsonObject r = obj("bus_routes", new JsonArray(), "bus_services", new JsonArray(), "bus_stops", new JsonArray());
        Instant latest = since.equals(Instant.EPOCH) ? nextStamp() : since;
        for (Change c : changes) {
            if (!c.at().isAfter(since)) continue;
            r.getAsJsonArray(c.section()).add(c.item());
            if (c.at().isAfter(latest)) latest = c.at();
        }
        r.addProperty("timestamp", STAMP.format(latest));
        return results(r);
    }

    private static String field(Map<String, String> f, String key, String current) {
        return f.containsKey(key) ? f.get(key) : current;
    }

    private static JsonObject changeStop(String action, Map<String, String> f) {
        String id = field(f, "bus_stop_id", null);
        if (id == null) throw new IllegalArgumentException("bus_stop_id is required");
        Stop s = stops.containsKey(id) ? stops.get(id) : new Stop();
        s.id = id;
        s.description = field(f, "description", s.description);
        s.road = field(f, "road", s.road);
        s.lat = number(field(f, "lat", String.valueOf(s.lat)));
        s.lng = number(field(f, "lng", String.valueOf(s.lng)));
        if (action.equals("delete")) stops.remove(id);
        else stops.put(id, s);
        return obj("bus_stop_id", s.id, "description", s.description, "road", s.road,
                "lat", String.valueOf(s.lat), "lng", String.valueOf(s.lng));
    }

    private static JsonObject changeService(String action, Map<String, String> f) {
        String num = field(f, "bus_service_num", null);
        if (num == null) throw new IllegalArgumentException("bus_service_num is required");
        Service s = services.containsKey(num) ? services.get(num) : new Service();
        s.num = num;
        s.type = field(f, "bus_type", s.type);
        s.wab = field(f, "wab", s.wab);
        s.hideShow = field(f, "hide_show", s.hideShow);
        for (int i = 0; i < 4; i++) s.freq[i] = field(f, FREQ_KEYS[i], s.freq[i] == null ? "10-12" : s.freq[i]);
        if (action.equals("delete")) services.remove(num);
        else services.put(num, s);
        String dir = field(f, "bus_dir", "1");
        List<RouteRow> route = routeOf(num, (int) number(dir));
        JsonObject o = obj("bus_service_num", num, "bus_dir", dir,
                "stop_start", route.isEmpty() ? "" : route.get(0).stopId,
                "stop_end", route.isEmpty() ? "" : route.get(route.size() - 1).stopId,
                "bus_type", s.type, "wab", s.wab, "hide_show", s.hideShow);
        for (int i = 0; i < 4; i++) o.addProperty(FREQ_KEYS[i], s.freq[i]);
        return o;
    }

    private static JsonObject changeRoute(String action, Map<String, String> f) {
        String num = field(f, "bus_service_num", null), dir = field(f, "bus_dir", null), seq = field(f, "route_seq", null);
        if (num == null || dir == null || seq == null || !dir.matches("\\d+") || !seq.matches("\\d+")) {
            throw new IllegalArgumentException("bus_service_num, bus_dir and route_seq (integers) are required");
        }
        RouteRow r = null, sibling = null;
        for (RouteRow row : routes) {
            if (row.num.equals(num) && row.dir == Integer.parseInt(dir) && row.seq == Integer.parseInt(seq)) r = row;
            if (row.num.equals(num)) sibling = row;
        }
        if (r == null) {
            r = new RouteRow();
            r.num = num;
            r.dir = Integer.parseInt(dir);
            r.seq = Integer.parseInt(seq);
            r.stopId = "";
            if (sibling != null) {
                r.type = sibling.type;
                r.times = sibling.times.clone();
            }
            if (action.equals("update")) routes.add(r);
        }
        r.stopId = field(f, "bus_stop_id", r.stopId);
        r.type = field(f, "bus_type", r.type);
        r.distance = field(f, "stop_distance", r.distance);
        for (int i = 0; i < 6; i++) r.times[i] = field(f, ROUTE_TIME_KEYS[i], String.valueOf(r.times[i]));
        r.showTimings = Boolean.parseBoolean(field(f, "show_bus_stop_timings", String.valueOf(r.showTimings)));
        if (action.equals("delete")) routes.remove(r);
        JsonObject o = obj("bus_service_num", num, "bus_dir", dir, "route_seq", seq, "stop_distance", r.distance,
                "bus_stop_id", r.stopId, "bus_type", r.type, "show_bus_stop_timings", r.showTimings);
        for (int i = 0; i < 6; i++) o.addProperty(ROUTE_TIME_KEYS[i], r.times[i]);
        return o;
    }

    private static Reply pushToken(Map<String, String> f) {
        String token = f.get("token");
        if (token == null || token.isEmpty()) return error(400, "token is required.");
        boolean created = !pushTokens.containsKey(token);
        pushTokens.put(token, f.getOrDefault("app", ""));
        return results(obj("app", f.getOrDefault("app", ""), "token", token, "created", created));
    }

    /** A CDN token valid for an hour: {"results": {"<cdn base>": "?token=..."}}. */
    private static Reply cdnToken() {
        Instant now = clock.instant();
        cdnTokens.values().removeIf(until -> until.isBefore(now));
        byte[] raw = new byte[12];
        new SecureRandom().nextBytes(raw);
        StringBuilder token = new StringBuilder();
        for (byte b : raw) token.append(String.format("%02x", b));
        cdnTokens.put(token.toString(), now.plusSeconds(3600));
        return results(obj(CDN_BASE, "?token=" + token));
    }

    private static Reply cdnFile(String path, Map<String, String> q) throws IOException {
        Instant until = cdnTokens.get(q.getOrDefault("token", ""));
        if (until == null || until.isBefore(clock.instant())) return error(403, "Invalid or expired token.");
        String p = path.startsWith("/") ? path.substring(1) : path;
        if (p.equals("autoupdate/metadata.json") || p.equals("autoupdate_data/metadata.json")) {
            String dir = p.substring(0, p.indexOf('/') + 1);
            JsonObject meta = new JsonObject();
            for (Map.Entry<String, Instant> e : offered.entrySet()) {
                if (!e.getKey().startsWith(dir)) continue;
                String key = e.getKey().substring(dir.length()), time = WS_TIME.format(e.getValue());
                if (dir.equals("autoupdate/")) meta.add(key, obj("last_modified", time));
                else meta.addProperty(key, time);
            }
            return json(meta);
        }
        if (!offered.containsKey(p)) return error(404, "Not found.");
        byte[] body = published.containsKey(p) ? published.get(p) : Files.readAllBytes(new File(assets, p).toPath());
        return new Reply(200, contentType(p), body, offered.get(p));
    }

    private static String contentType(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".json")) return "text/json";
        if (n.endsWith(".html")) return "text/html; charset=utf-8";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".css")) return "text/css";
        if (n.endsWith(".js")) return "text/js";
        if (n.endsWith(".pdf")) return "application/pdf";
        return "application/octet-stream";
    }

    /** The pin-check certificate, alternative-transport PDFs and the asset files (e.g. push images). */
    private static Reply staticFile(String path) throws IOException {
        if (path.equals("/public/busapp.example.cer")) return new Reply(200, "application/pkix-cert", certificate);
        if (path.startsWith("/public/alt/") && path.endsWith(".pdf")) {
            String slug = path.substring("/public/alt/".length(), path.length() - 4);
            for (Station s : stations) {
                if (slug(s.name).equals(slug)) return new Reply(200, "application/pdf", pdf(s));
            }
        }
        if (path.startsWith("/public/")) {
            File f = new File(assets, path.substring("/public/".length())).getCanonicalFile();
            if (f.isFile() && f.getPath().startsWith(assets.getCanonicalPath() + File.separator)) {
                return new Reply(200, contentType(f.getName()), Files.readAllBytes(f.toPath()));
            }
        }
        return error(404, "Not found.");
    }

    /**
     * An exit's photos at /public/img/exit/<station>_<exit>_1.jpg (the exit) and _2.jpg (a wide
     * 180-degree view of the places it leads to), names in lower case with "_" for spaces; drawn
     * from the station's exit data.
     */
    private static Reply exitPhoto(String path) throws IOException {
        for (Station s : stations) {
            for (JsonElement e : s.exits) {
                String exit = e.getAsJsonObject().get("station_exit").getAsString();
                String base = "/public/img/exit/" + (s.name + "_" + exit).replace(" ", "_").toLowerCase(Locale.ROOT) + "_";
                if (!path.equals(base + "1.jpg") && !path.equals(base + "2.jpg")) continue;
                boolean wide = path.endsWith("2.jpg");
                String[] places = e.getAsJsonObject().get("description").getAsString().split(",\\s*");
                BufferedImage img = new BufferedImage(wide ? 2000 : 640, wide ? 500 : 400, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = img.createGraphics();
                g.setColor(new Color(0x9ECFF0));
                g.fillRect(0, 0, img.getWidth(), img.getHeight());
                g.setColor(new Color(0x8D8D8D));
                g.fillRect(0, img.getHeight() * 3 / 4, img.getWidth(), img.getHeight() / 4);
                g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 36));
                String[] labels = wide ? places : new String[]{s.name + " " + exit};
                for (int i = 0; i < labels.length; i++) {
                    int w = img.getWidth() / labels.length, x = i * w;
                    g.setColor(new Color(0xE0C9A6));
                    g.fillRect(x + w / 8, img.getHeight() / 5, w * 3 / 4, img.getHeight() * 11 / 20);
                    g.setColor(Color.BLACK);
                    g.drawString(labels[i], x + w / 8 + 12, img.getHeight() / 5 + 48);
                }
                g.dispose();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                javax.imageio.ImageIO.write(img, "jpg", out);
                return new Reply(200, "image/jpeg", out.toByteArray());
            }
        }
        return error(404, "Not found.");
    }

    /** /map-images/<Station name>.jpg: the station's locality map, the image locality_config.json names. */
    private static Reply stationMap(String path) throws IOException {
        String name = path.startsWith("/map-images/") && path.endsWith(".jpg") ? path.substring(12, path.length() - 4) : "";
        JsonObject config = JsonParser.parseString(Files.readString(new File(assets, "autoupdate/data/locality_config.json").toPath()))
                .getAsJsonObject();
        if (!config.has(name)) return error(404, "Not found.");
        String image = config.getAsJsonObject(name).get("image").getAsString();
        return new Reply(200, "image/jpeg", Files.readAllBytes(new File(assets, "autoupdate/images/locality/" + image + ".jpg").toPath()));
    }

    /** A one-page PDF naming the bus stops near a station, for alternative transport. */
    private static byte[] pdf(Station s) {
        StringBuilder text = new StringBuilder("BT /F1 16 Tf 50 790 Td (Alternative transport: " + s.name + ") Tj");
        text.append(" /F1 12 Tf 0 -30 Td (Free bridging buses and regular services stop at:) Tj");
        for (Stop b : stops.values()) {
            if (metres(s.lat, s.lng, b.lat, b.lng) <= NEARBY_METRES) {
                text.append(" 0 -18 Td (").append((b.id + " " + b.description + ", " + b.road).replaceAll("[()\\\\]", ""))
                        .append(") Tj");
            }
        }
        String stream = text.append(" ET").toString();
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
                "<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.length; i++) {
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int o : offsets) pdf.append(String.format(Locale.US, "%010d 00000 n \n", o));
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
