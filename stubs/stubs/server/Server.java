/*
 * Stand-in for the app's transit server and the GTFS-realtime feed, which cannot be reached here;
 * computes its answers from its own small timetable and the clock.
 *
 * Stop lists (route, direction, sequence, stop id, stop location, name) and stop coordinates are read
 * from the city database folders given at start-up ("stop" and "stoplocation" tables). The timetable below
 * only gives, per route and direction, the first and last departure, the headway and the minutes
 * between two stops. Trip ids are derived from the departure time ("10A_0_0530"). Every trip runs
 * late by a few minutes that follow from its number; that delay moves its vehicle and its arrivals.
 *
 * Requests served (matched by the name in the path, whatever comes before or after it):
 *   .../getBusScheduleGFTS?routeid=a,b&version=3.0&ts=HH:mm[&stopid=&direction=&stopseq=]
 *   .../getGTFSTripDirection?routeid=r&gettripid=1            lines "tripId,direction"
 *   .../getGTFSTripDirection?routeid=r&gettripid=stoptimes&tripid=a,b
 *                                                             lines "direction,seq*HH:mm*stopId@..."
 *   .../getGTFSTripDirection?routeid=r&tripid=a,b             one direction character per trip
 *   any path with "tripupdates" / "vehiclepositions" in it    GTFS-realtime FeedMessage (protobuf; for
 *                                                             Metlink in JSON with the proto field names)
 * and the other cities' realtime services, each in its own time zone:
 *   .../stop-monitoring.json?MonitoringRef=MTA_307812          nyc SIRI stop monitoring (JSON)
 *   .../vehicle-monitoring.json?LineRef=MTA NYCT_M1            nyc SIRI vehicle monitoring (JSON)
 *   .../getpredictions?rt=62&stpid=14508                       cta Bus Tracker predictions (JSON)
 *   .../Bus/EstimatedTimeOfArrival/City/...?$filter=RouteID eq '11156' or ...
 *                                                             MOTC estimates (JSON array, gzip if asked)
 * and the app server's other services:
 *   .../backupFavoriteStop?id=key                              POST stores the body under the key for two
 *                                                             days and answers "1"; GET answers it, or "0"
 *   .../nearbysearch?type=a|b&lat=&lng=&radius=m               {"results":[{place_id,name,address,lat,lng,
 *                                                             rating}]} from places.txt beside this file (read
 *                                                             from the working folder), within the radius,
 *                                                             nearest first
 */
package stubs.server;

import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;
import com.google.transit.realtime.GtfsRealtime;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

public class Server {
    // route id, direction, first departure, last departure, headway (minutes), minutes between stops
    static final String[] TIMETABLE = {
        "wd210A,0,05:30,23:30,20,5",
        "wd210A,1,05:40,23:40,20,5",
        "wd2S2,0,05:00,23:40,8,4",
        "wd2S2,1,05:10,23:50,8,4",
        "wd270,0,00:00,23:50,10,4", // 70 runs around the clock
        "wd270,1,00:05,23:55,10,4",
        "wd2X2,0,05:15,23:45,6,3",
        "wd2X2,1,05:05,23:35,6,3",
        "nycMTA NYCT_B65,0,00:00,23:52,8,3", // B65, 62 and 11156 run around the clock too
        "nycMTA NYCT_B65,1,00:04,23:56,8,3",
        "nycMTA NYCT_M1,0,05:30,23:30,10,4",
        "nycMTA NYCT_M1,1,05:35,23:35,10,4",
        "cta62,0,00:00,23:50,10,5",
        "cta62,1,00:05,23:55,10,5",
        "cta8,0,04:30,23:30,12,6",
        "cta8,1,04:40,23:40,12,6",
        "tpe11156,0,00:00,23:54,6,3",
        "tpe11156,1,00:03,23:57,6,3",
        "tpe11152,0,05:30,23:00,10,4",
        "tpe11152,1,05:40,23:10,10,4",
    };
    static final ZoneId ZONE = ZoneId.of("America/New_York");

    private final HttpServer http;
    private final ExecutorService pool;
    // routeId_direction -> stops in sequence order
    private final HashMap<String, ArrayList<Stop>> stops = new HashMap<>();

    static class Stop {
        int seq;
        String id;
        String loc;
        String name;
        double lat;
        double lon;
    }

    static class Trip {
        String routeId;
        int dir;
        int dep;
        long day;
        int hop;
        int delay;
        String id;
        String label;
        ArrayList<Stop> stops;

        long at(int i) {
            return day + (dep + i * hop) * 60L + delay;
        }
    }

    static class Call {
        Trip trip;
        int i;
    }

    private Server(int port, File... dbFolders) throws IOException {
        for (File dbFolder : dbFolders) {
            loadDb(dbFolder);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    public static Server start(int port, File... dbFolders) throws IOException {
        return new Server(port, dbFolders);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        String[] dbs = args.length > 1 ? Arrays.copyOfRange(args, 1, args.length) : new String[] {"src/main/assets/citydb/buswashington2",
            "src/test/resources/citydb/busnewyork", "src/test/resources/citydb/buschicago", "src/test/resources/citydb/busdb"};
        File[] db = new File[dbs.length];
        for (int i = 0; i < dbs.length; i++) {
            db[i] = new File(dbs[i]);
        }
        Server server = start(port, db);
        System.out.println(server.baseUrl());
        Thread.currentThread().join();
    }

    // "stop": routeId,goBack,sequenceNo,stopId,stopLocationId,...  "stoplocation": locationId,lat,name,lon,...
    private void loadDb(File dbFolder) throws IOException {
        HashMap<String, double[]> locations = new HashMap<>();
        File locationFile = new File(dbFolder, "stoplocation");
        for (String line : locationFile.exists() ? Files.readAllLines(locationFile.toPath(), StandardCharsets.UTF_8) : new ArrayList<String>()) {
            String[] f = line.split(",");
            if (f.length >= 4) {
                try {
                    locations.put(f[0], new double[] {Double.parseDouble(f[1]), Double.parseDouble(f[3])});
                } catch (NumberFormatException e) {
                }
            }
        }
        for (String line : Files.readAllLines(new File(dbFolder, "stop").toPath(), StandardCharsets.UTF_8)) {
            String[] f = line.split(",");
            if (f.length < 5) {
                continue;
            }
            Stop stop = new Stop();
            stop.seq = Integer.parseInt(f[2].trim());
            stop.id = f[3].substring(3).split("_")[0];
            stop.loc = f[4].substring(3);
            stop.name = f.length > 5 ? f[5] : "";
            double[] loc = locations.get(f[4]);
            if (loc != null) {
                stop.lat = loc[0];
                stop.lon = loc[1];
            }
            stops.computeIfAbsent(f[0] + "_" + f[1], k -> new ArrayList<>()).add(stop);
        }
        for (ArrayList<Stop> list : stops.values()) {
            list.sort((a, b) -> a.seq - b.seq);
        }
    }

    static int minutes(String hhmm) {
        String[] p = hhmm.split(":");
        return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]);
    }

    static String hhmm(int minutes) {
        return String.format("%02d:%02d", minutes / 60, minutes % 60);
    }

    static ZoneId zone(String routeId) {
        return ZoneId.of(routeId.startsWith("cta") ? "America/Chicago" : routeId.startsWith("tpe") ? "Asia/Taipei" : ZONE.getId());
    }

    static String time(String pattern, String routeId, long sec) {
        return DateTimeFormatter.ofPattern(pattern).format(Instant.ofEpochSecond(sec).atZone(zone(routeId)));
    }

    static int tzHours(Instant now) {
        return ZONE.getRules().getOffset(now).getTotalSeconds() / 3600;
    }

    /** Trips of the route (null: all routes) for the service days starting daysBack days ago up to tomorrow. */
    private List<Trip> trips(String routeId, Instant now, int daysBack) {
        ArrayList<Trip> list = new ArrayList<>();
        for (int r = 0; r < TIMETABLE.length; r++) {
            String[] f = TIMETABLE[r].split(",");
            ArrayList<Stop> routeStops = stops.get(f[0] + "_" + f[1]);
            if ((routeId != null && !routeId.equals(f[0])) || routeStops == null) {
                continue;
            }
            ZonedDateTime today = now.atZone(zone(f[0])).toLocalDate().atStartOfDay(zone(f[0]));
            int dir = Integer.parseInt(f[1]);
            int first = minutes(f[2]);
            int headway = Integer.parseInt(f[4]);
            for (int d = daysBack; d >= -1; d--) {
                long day = today.minusDays(d).toEpochSecond();
                for (int k = 0; first + k * headway <= minutes(f[3]); k++) {
                    Trip t = new Trip();
                    t.routeId = f[0];
                    t.dir = dir;
                    t.dep = first + k * headway;
                    t.day = day;
                    t.hop = Integer.parseInt(f[5]);
                    t.delay = ((k * 7 + dir * 3 + r) % 5) * 60 + (k * 13 % 4) * 15;
                    t.id = f[0].substring(3) + "_" + dir + "_" + hhmm(t.dep).replace(":", "");
                    t.label = "" + (3000 + 100 * r + k % 100);
                    t.stops = routeStops;
                    list.add(t);
                }
            }
        }
        return list;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            HashMap<String, String> q = new HashMap<>();
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String kv : raw.split("&")) {
                    int i = kv.indexOf('=');
                    if (i > 0) {
                        q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
                    }
                }
            }
            Instant now = Instant.now();
            String lower = path.toLowerCase();
            if (path.contains("getBusScheduleGFTS")) {
                reply(ex, "application/json", schedule(q, now).getBytes(StandardCharsets.UTF_8));
            } else if (path.contains("getGTFSTripDirection")) {
                reply(ex, "text/plain", tripDirection(q, now).getBytes(StandardCharsets.UTF_8));
            } else if (lower.contains("tripupdates") || lower.contains("vehiclepositions")) {
                GtfsRealtime.FeedMessage feed = feed(!lower.contains("tripupdates"), now);
                if (lower.contains("metlink")) { // Metlink's feeds come as JSON
                    reply(ex, "application/json", json(feed).getBytes(StandardCharsets.UTF_8));
                } else {
                    reply(ex, "application/x-protobuf", feed.toByteArray());
                }
            } else if (path.contains("stop-monitoring") || path.contains("vehicle-monitoring")) {
                reply(ex, "application/json", siri(q, now, path.contains("vehicle")).getBytes(StandardCharsets.UTF_8));
            } else if (path.contains("backupFavoriteStop")) {
                reply(ex, "text/plain", backup(q.get("id"), ex).getBytes(StandardCharsets.UTF_8));
            } else if (path.contains("nearbysearch")) {
                reply(ex, "application/json", nearby(q).getBytes(StandardCharsets.UTF_8));
            } else if (path.contains("getpredictions")) {
                reply(ex, "application/json", predictions(q, now).getBytes(StandardCharsets.UTF_8));
            } else if (path.contains("EstimatedTimeOfArrival")) {
                byte[] body = estimates(q, now).getBytes(StandardCharsets.UTF_8);
                String encoding = ex.getRequestHeaders().getFirst("Accept-Encoding");
                if (encoding != null && encoding.contains("gzip")) {
                    ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                    try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                        gzip.write(body);
                    }
                    ex.getResponseHeaders().set("Content-Encoding", "gzip");
                    body = zipped.toByteArray();
                }
                reply(ex, "application/json", body);
            } else {
                ex.sendResponseHeaders(404, -1);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    // key -> {text, expiry in epoch ms}
    private final HashMap<String, Object[]> backups = new HashMap<>();

    private synchronized String backup(String key, HttpExchange ex) throws IOException {
        if (ex.getRequestMethod().equals("POST")) {
            backups.put(key, new Object[] {new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8),
                System.currentTimeMillis() + 2 * 24 * 3600 * 1000L});
            return "1";
        }
        Object[] stored = backups.get(key);
        return stored == null || (Long) stored[1] < System.currentTimeMillis() ? "0" : (String) stored[0];
    }

    /** Lines of places.txt: types (joined by "|"),lat,lng,name,address,rating. */
    private static String nearby(HashMap<String, String> q) throws IOException {
        List<String> types = Arrays.asList(q.getOrDefault("type", "").split("\\|"));
        double lat = Double.parseDouble(q.get("lat"));
        double lng = Double.parseDouble(q.get("lng"));
        double radius = Double.parseDouble(q.get("radius"));
        TreeMap<String, String> found = new TreeMap<>(); // by distance, then line
        List<String> lines = Files.readAllLines(new File("stubs/stubs/server/places.txt").toPath(), StandardCharsets.UTF_8);
        for (int i = 0; i < lines.size(); i++) {
            String[] f = lines.get(i).split(",");
            double placeLat = Double.parseDouble(f[1]);
            double placeLng = Double.parseDouble(f[2]);
            double dy = Math.toRadians(placeLat - lat);
            double dx = Math.toRadians(placeLng - lng) * Math.cos(Math.toRadians(lat));
            double meters = 6371000 * Math.hypot(dx, dy);
            if (!Collections.disjoint(types, Arrays.asList(f[0].split("\\|"))) && meters <= radius) {
                found.put(String.format("%012.3f %04d", meters, i), "{\"place_id\":" + q("p" + i) + ",\"name\":" + q(f[3]) + ",\"address\":" + q(f[4])
                        + ",\"lat\":" + f[1] + ",\"lng\":" + f[2] + ",\"rating\":" + f[5] + "}");
            }
        }
        return "{\"results\":[" + String.join(",", found.values()) + "]}";
    }

    private static void reply(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static String q(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /**
     * Array of {r,d,l,hs,tz,t,p:["k#tripId"],s:[{s,i,t:["HH:mm"],p:[k]}]}; "t" of every element is the
     * zone's hour offset from GMT. Without stopid each stop gets its next four scheduled times; with
     * stopid only that stop (and direction, if given) is listed, with the whole day's times.
     */
    private String schedule(HashMap<String, String> q, Instant now) {
        String stopId = q.get("stopid");
        String direction = q.get("direction");
        boolean wholeDay = stopId != null && !stopId.isEmpty();
        if (wholeDay && stopId.length() > 3) {
            stopId = stopId.substring(3).split("_")[0];
        }
        int tz = tzHours(now);
        StringBuilder json = new StringBuilder("[");
        for (String routeId : q.getOrDefault("routeid", "").split(",")) {
            for (int dir = 0; dir <= 1; dir++) {
                if (wholeDay && direction != null && !direction.isEmpty() && !direction.equals("" + dir)) {
                    continue;
                }
                ArrayList<Trip> dirTrips = new ArrayList<>();
                for (Trip t : trips(routeId, now, wholeDay ? 0 : 1)) {
                    if (t.dir == dir) {
                        dirTrips.add(t);
                    }
                }
                if (dirTrips.isEmpty()) {
                    continue;
                }
                TreeMap<Integer, String> used = new TreeMap<>();
                StringBuilder s = new StringBuilder();
                List<Stop> list = dirTrips.get(0).stops;
                for (int i = 0; i < list.size(); i++) {
                    Stop stop = list.get(i);
                    if (wholeDay && !stop.id.equals(stopId)) {
                        continue;
                    }
                    StringBuilder times = new StringBuilder();
                    StringBuilder refs = new StringBuilder();
                    int n = 0;
                    for (int k = 0; k < dirTrips.size() && (wholeDay || n < 4); k++) {
                        Trip t = dirTrips.get(k);
                        if (!wholeDay && t.at(i) - t.delay < now.getEpochSecond() / 60 * 60) {
                            continue;
                        }
                        times.append(n > 0 ? "," : "").append(q(hhmm(t.dep + i * t.hop)));
                        refs.append(n > 0 ? "," : "").append(k);
                        used.put(k, t.id);
                        n++;
                    }
                    s.append(s.length() > 0 ? "," : "").append("{\"s\":").append(stop.seq).append(",\"i\":").append(q(stop.id))
                            .append(",\"t\":[").append(times).append("],\"p\":[").append(refs).append("]}");
                }
                StringBuilder p = new StringBuilder();
                for (Integer k : used.keySet()) {
                    p.append(p.length() > 0 ? "," : "").append(q(k + "#" + used.get(k)));
                }
                json.append(json.length() > 1 ? "," : "").append("{\"r\":").append(q(routeId)).append(",\"d\":").append(dir)
                        .append(",\"l\":0,\"hs\":1,\"tz\":").append(tz).append(",\"t\":").append(tz)
                        .append(",\"p\":[").append(p).append("],\"s\":[").append(s).append("]}");
            }
        }
        return json.append("]").toString();
    }

    private String tripDirection(HashMap<String, String> q, Instant now) {
        HashMap<String, Trip> byId = new HashMap<>();
        for (Trip t : trips(q.get("routeid"), now, 0)) {
            byId.put(t.id, t);
        }
        StringBuilder out = new StringBuilder();
        String mode = q.get("gettripid");
        if ("1".equals(mode)) {
            for (Trip t : byId.values()) {
                out.append(t.id).append(",").append(t.dir).append("\n");
            }
            return out.toString();
        }
        String[] ids = q.getOrDefault("tripid", "").split(",");
        for (String id : ids) {
            Trip t = byId.get(id);
            if ("stoptimes".equals(mode)) {
                out.append(t == null ? "0" : "" + t.dir).append(",");
                for (int i = 0; t != null && i < t.stops.size(); i++) {
                    Stop stop = t.stops.get(i);
                    out.append(i > 0 ? "@" : "").append(stop.seq).append("*").append(hhmm(t.dep + i * t.hop)).append("*").append(stop.id);
                }
                out.append("\n");
            } else {
                out.append(t == null ? "0" : "" + t.dir);
            }
        }
        return out.toString();
    }

    /** Trip updates (remaining stops with time and delay) or vehicle positions of every trip running now. */
    private GtfsRealtime.FeedMessage feed(boolean vehicles, Instant now) {
        long sec = now.getEpochSecond();
        GtfsRealtime.FeedMessage.Builder feed = GtfsRealtime.FeedMessage.newBuilder();
        feed.setHeader(GtfsRealtime.FeedHeader.newBuilder().setGtfsRealtimeVersion("2.0")
                .setIncrementality(GtfsRealtime.FeedHeader.Incrementality.FULL_DATASET).setTimestamp(sec));
        for (Trip t : trips(null, now, 1)) {
            int last = t.stops.size() - 1;
            if (last < 1 || t.at(0) > sec || t.at(last) <= sec) {
                continue;
            }
            int next = next(t, sec);
            ZonedDateTime day = Instant.ofEpochSecond(t.day).atZone(ZONE);
            GtfsRealtime.TripDescriptor trip = GtfsRealtime.TripDescriptor.newBuilder().setTripId(t.id)
                    .setRouteId(t.routeId.substring(3)).setDirectionId(t.dir).setStartTime(hhmm(t.dep) + ":00")
                    .setStartDate(String.format("%04d%02d%02d", day.getYear(), day.getMonthValue(), day.getDayOfMonth()))
                    .setScheduleRelationship(GtfsRealtime.TripDescriptor.ScheduleRelationship.SCHEDULED).build();
            GtfsRealtime.VehicleDescriptor vehicle = GtfsRealtime.VehicleDescriptor.newBuilder().setId(t.label).setLabel(t.label).build();
            if (vehicles) {
                Stop b = t.stops.get(next);
                double[] p = position(t, sec);
                GtfsRealtime.Position.Builder pos = GtfsRealtime.Position.newBuilder()
                        .setLatitude((float) p[0]).setLongitude((float) p[1]).setBearing((float) p[2]).setSpeed((float) p[3]);
                // Every vehicle is reported IN_TRANSIT_TO its next stop, with the position
                // interpolated between stops; real GTFS-realtime feeds also report STOPPED_AT and
                // INCOMING_AT, which this stub never sends.
                feed.addEntity(GtfsRealtime.FeedEntity.newBuilder().setId("v" + t.id).setVehicle(GtfsRealtime.VehiclePosition.newBuilder()
                        .setTrip(trip).setVehicle(vehicle).setPosition(pos).setCurrentStopSequence(b.seq).setStopId(b.id)
                        .setCurrentStatus(GtfsRealtime.VehiclePosition.VehicleStopStatus.IN_TRANSIT_TO).setTimestamp(sec)));
            } else {
                GtfsRealtime.TripUpdate.Builder update = GtfsRealtime.TripUpdate.newBuilder().setTrip(trip).setVehicle(vehicle).setTimestamp(sec);
                for (int i = next; i <= last; i++) {
                    Stop stop = t.stops.get(i);
                    update.addStopTimeUpdate(GtfsRealtime.TripUpdate.StopTimeUpdate.newBuilder().setStopSequence(stop.seq).setStopId(stop.id)
                            .setArrival(GtfsRealtime.TripUpdate.StopTimeEvent.newBuilder().setTime(t.at(i)).setDelay(t.delay)));
                }
                feed.addEntity(GtfsRealtime.FeedEntity.newBuilder().setId("t" + t.id).setTripUpdate(update));
            }
        }
        return feed.build();
    }

    /** A protobuf message in JSON, with the proto field names and enum numbers. */
    static String json(Object value) {
        StringBuilder b = new StringBuilder();
        if (value instanceof Message) {
            for (Map.Entry<Descriptors.FieldDescriptor, Object> e : ((Message) value).getAllFields().entrySet()) {
                b.append(b.length() > 0 ? "," : "").append(q(e.getKey().getName())).append(":").append(json(e.getValue()));
            }
            return "{" + b + "}";
        }
        if (value instanceof List) {
            for (Object o : (List<?>) value) {
                b.append(b.length() > 0 ? "," : "").append(json(o));
            }
            return "[" + b + "]";
        }
        if (value instanceof Descriptors.EnumValueDescriptor) {
            return "" + ((Descriptors.EnumValueDescriptor) value).getNumber();
        }
        return value instanceof String ? q((String) value) : value.toString();
    }

    /** Index of the trip's next stop at sec: 0 before it starts, past the last stop after it ends. */
    static int next(Trip t, long sec) {
        int next = 0;
        while (next < t.stops.size() && t.at(next) <= sec) {
            next++;
        }
        return next;
    }

    /** Latitude, longitude, bearing and speed (m/s) of the trip's vehicle at sec, between two stops. */
    static double[] position(Trip t, long sec) {
        int next = Math.max(1, Math.min(next(t, sec), t.stops.size() - 1));
        Stop a = t.stops.get(next - 1);
        Stop b = t.stops.get(next);
        double frac = Math.max(0.0, Math.min(1.0, (sec - t.at(next - 1)) / (double) (t.at(next) - t.at(next - 1))));
        double dy = (b.lat - a.lat) * 111320.0;
        double dx = (b.lon - a.lon) * 111320.0 * Math.cos(Math.toRadians(a.lat));
        return new double[] {a.lat + (b.lat - a.lat) * frac, a.lon + (b.lon - a.lon) * frac,
            (Math.toDegrees(Math.atan2(dx, dy)) + 360.0) % 360.0, Math.hypot(dx, dy) / (t.hop * 60.0)};
    }

    /** Calls still to come (trip, stop index) of the route (null: all routes) at the stops taken, earliest first. */
    private List<Call> calls(String routeId, Instant now, Predicate<Stop> take) {
        ArrayList<Call> list = new ArrayList<>();
        for (Trip t : trips(routeId, now, 1)) {
            for (int i = next(t, now.getEpochSecond()); i < t.stops.size(); i++) {
                if (take.test(t.stops.get(i))) {
                    Call c = new Call();
                    c.trip = t;
                    c.i = i;
                    list.add(c);
                }
            }
        }
        list.sort((a, b) -> Long.compare(a.trip.at(a.i), b.trip.at(b.i)));
        return list;
    }

    /**
     * Siri.ServiceDelivery with the next visits at the stop of MonitoringRef (all lines), or with
     * the vehicles of LineRef now on the road, each with its next stop as MonitoredCall.
     */
    private String siri(HashMap<String, String> q, Instant now, boolean vehicles) {
        long sec = now.getEpochSecond();
        String iso = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";
        ArrayList<Call> list = new ArrayList<>();
        if (vehicles) {
            for (Trip t : trips("nyc" + q.getOrDefault("LineRef", ""), now, 1)) {
                int next = next(t, sec);
                if (t.at(0) <= sec && next < t.stops.size()) {
                    Call c = new Call();
                    c.trip = t;
                    c.i = next;
                    list.add(c);
                }
            }
        } else {
            list.addAll(calls(null, now, s -> s.loc.equals(q.get("MonitoringRef"))));
        }
        StringBuilder items = new StringBuilder();
        for (int k = 0; k < list.size() && (vehicles || k < 6); k++) {
            Trip t = list.get(k).trip;
            int i = list.get(k).i;
            int away = i - next(t, sec);
            double[] p = position(t, sec);
            // Each journey carries only a handful of fields, far fewer than the MTA Bus Time
            // service returns. Bearing here comes from position(), measured clockwise from north,
            // while MTA gives it counterclockwise from east. PresentableDistance counts only stops
            // ("approaching", "1 stop away", "3 stops away"); MTA also words it as "at stop" or in
            // miles.
            items.append(k > 0 ? "," : "").append("{\"MonitoredVehicleJourney\":{")
                    .append("\"LineRef\":").append(q(t.routeId.substring(3))).append(",\"DirectionRef\":").append(q("" + t.dir))
                    .append(",\"DestinationName\":").append(q(t.stops.get(t.stops.size() - 1).name.toUpperCase()))
                    .append(",\"VehicleRef\":").append(q("MTA NYCT_" + t.label))
                    .append(",\"VehicleLocation\":{\"Latitude\":").append(p[0]).append(",\"Longitude\":").append(p[1]).append("}")
                    .append(",\"Bearing\":").append(p[2])
                    .append(",\"MonitoredCall\":{\"StopPointRef\":").append(q(t.stops.get(i).loc))
                    .append(",\"ExpectedArrivalTime\":").append(q(time(iso, t.routeId, t.at(i))))
                    .append(",\"Extensions\":{\"Distances\":{\"PresentableDistance\":")
                    .append(q(away == 0 ? "approaching" : away + (away == 1 ? " stop away" : " stops away"))).append("}}}}}");
        }
        return "{\"Siri\":{\"ServiceDelivery\":{\"ResponseTimestamp\":" + q(time(iso, "nyc", sec)) + ",\""
                + (vehicles ? "VehicleMonitoringDelivery\":[{\"VehicleActivity\":[" : "StopMonitoringDelivery\":[{\"MonitoredStopVisit\":[")
                + items + "]}]}}}";
    }

    /** bustime-response with the next predictions (at most four) of route rt at stop stpid, or an error. */
    private String predictions(HashMap<String, String> q, Instant now) {
        String stpid = q.getOrDefault("stpid", "");
        List<Call> list = calls("cta" + q.getOrDefault("rt", ""), now, s -> s.loc.equals(stpid));
        String clock = "yyyyMMdd HH:mm";
        StringBuilder prd = new StringBuilder();
        for (int k = 0; k < list.size() && k < 4; k++) {
            Trip t = list.get(k).trip;
            Stop stop = t.stops.get(list.get(k).i);
            // "typ" is always "A" and "dly" always false, whatever the trip's built-in delay; CTA
            // Bus Tracker also sends "D" for departures and sets dly to true for delayed buses.
            prd.append(k > 0 ? "," : "").append("{\"tmstmp\":").append(q(time(clock, t.routeId, now.getEpochSecond())))
                    .append(",\"typ\":\"A\",\"stpnm\":").append(q(stop.name)).append(",\"stpid\":").append(q(stpid))
                    .append(",\"vid\":").append(q(t.label)).append(",\"rt\":").append(q(t.routeId.substring(3)))
                    .append(",\"rtdir\":").append(q(stop.id.substring(stop.id.indexOf('@') + 1)))
                    .append(",\"des\":").append(q(t.stops.get(t.stops.size() - 1).name))
                    .append(",\"prdtm\":").append(q(time(clock, t.routeId, t.at(list.get(k).i)))).append(",\"dly\":false}");
        }
        if (prd.length() == 0) {
            return "{\"bustime-response\":{\"error\":[{\"stpid\":" + q(stpid) + ",\"msg\":\"No service scheduled\"}]}}";
        }
        return "{\"bustime-response\":{\"prd\":[" + prd + "]}}";
    }

    /**
     * MOTC EstimatedTimeOfArrival records of the routes named in $filter ("RouteID eq '11156' or
     * ..."): per direction and stop, the seconds to the next bus and its plate.
     */
    private String estimates(HashMap<String, String> q, Instant now) {
        long sec = now.getEpochSecond();
        StringBuilder json = new StringBuilder("[");
        Matcher m = Pattern.compile("RouteID eq '([^']*)'").matcher(q.getOrDefault("$filter", ""));
        while (m.find()) {
            for (String row : TIMETABLE) {
                String[] f = row.split(",");
                ArrayList<Stop> list = stops.get(f[0] + "_" + f[1]);
                if (!f[0].substring(3).equals(m.group(1)) || list == null) {
                    continue;
                }
                for (int i = 0; i < list.size(); i++) {
                    Stop stop = list.get(i);
                    List<Call> next = calls(f[0], now, s -> s == stop);
                    if (next.isEmpty()) {
                        continue;
                    }
                    Trip t = next.get(0).trip;
                    // StopStatus is always 0 and IsLastBus always false, and EstimateTime is given
                    // only for stops with a call still to come. The MOTC service changes these
                    // fields over the day, for example setting IsLastBus for the last bus.
                    json.append(json.length() > 1 ? "," : "").append("{\"RouteID\":").append(q(m.group(1))).append(",\"StopID\":").append(q(stop.id))
                            .append(",\"Direction\":").append(f[1]).append(",\"StopSequence\":").append(i + 1)
                            .append(",\"EstimateTime\":").append(t.at(i) - sec).append(",\"StopStatus\":0,\"IsLastBus\":false")
                            .append(",\"PlateNumb\":").append(q("KKA-" + t.label))
                            .append(",\"UpdateTime\":").append(q(time("yyyy-MM-dd'T'HH:mm:ssXXX", f[0], sec))).append("}");
                }
            }
        }
        return json.append("]").toString();
    }
}
