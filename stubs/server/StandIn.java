// Stand-in for the app maker's servers, which can't be had here: the TV data server that TvData
// reads (lineup, guide, health, regions, show descriptions, local channels), the channel streams
// and logos, the update and report server of the Updater, and the play relay that Relay.java opens
// rooms on. One program, JDK only, listening on 127.0.0.1:
//
//   java stubs/server/StandIn.java [port, 8642] [data folder, the "data" folder beside this file]
//
// The data folder holds channels.m3u (the lineup; tvg-country is each channel's region; stream and
// logo paths are relative to this server), schedule.txt (the guide), regions.json, local.json (by
// ZIP), streams/ (HLS playlists: a channel without one is dead) and app/<name>.properties with the
// APK it names (the update offers). Its .m3u files are served at their names, and a lineup request
// with src is built from all of that playlist's channels. Reports go to -Dreports=DIR, else
// target/reports.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.UTF_8;

/** The stand-in server: the TV data, stream, logo, update, report and relay routes. */
public class StandIn {
    private static final Pattern ATTR = Pattern.compile("([\\w-]+)=\"([^\"]*)\"");
    /** A guide slot: shows run half an hour, aligned to the half hour. */
    private static final long SLOT = 1800;
    /** Groups that pick a channel's category, first match wins (as TvPlaylist ranks them). */
    private static final List<String> PRIORITY = List.of("News", "Kids", "Animation", "Family");

    private static File data;
    private static File reports;
    private static int port;

    public static void main(String[] args) throws Exception {
        port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
        // The source launcher gives no path of its own, so the folder comes from the command line.
        String self = ProcessHandle.current().info().arguments().flatMap(a -> Arrays.stream(a)
                .filter(s -> s.endsWith("StandIn.java")).findFirst()).orElse("stubs/server/StandIn.java");
        data = new File(args.length > 1 ? args[1] : new File(new File(self).getAbsoluteFile().getParentFile(), "data").getPath());
        reports = new File(System.getProperty("reports", "target/reports")).getAbsoluteFile();
        System.setProperty("java.awt.headless", "true");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", StandIn::handle);
        server.setExecutor(Executors.newCachedThreadPool()); // long polls and sends block a thread each
        server.start();
        System.out.println("StandIn on http://127.0.0.1:" + port + "/ data " + data.getAbsolutePath()
                + " reports " + reports);
    }

    private static void handle(HttpExchange x) {
        try {
            route(x);
        } catch (Exception e) {
            e.printStackTrace();
            try { json(x, 500, Map.of("error", String.valueOf(e))); } catch (Exception ignored) { }
        } finally {
            x.close();
        }
    }

    private static void route(HttpExchange x) throws Exception {
        String p = x.getRequestURI().getPath();
        Map<String, String> q = query(x.getRequestURI().getRawQuery());
        String host = x.getRequestHeaders().getFirst("Host");
        // Absolute URLs follow the Host the client used, so a run on another port still works.
        String base = "http://" + (host == null ? "127.0.0.1:" + port : host) + "/";
        String rg = q.getOrDefault("region", "us");
        boolean post = x.getRequestMethod().equals("POST");
        System.out.println(x.getRequestMethod() + " " + x.getRequestURI());
        if (p.equals("/tv/lineup.json")) {
            // The app's key is a placeholder: it is shown, never checked.
            System.out.println("  key " + x.getRequestHeaders().getFirst("X-TorneLin-Key"));
            String src = q.get("src");
            if (src != null) {
                // The lineup is all of the src playlist's channels, its paths taken from its own URL.
                List<Ch> chs;
                try {
                    chs = channels(fetch(src), null);
                } catch (Exception e) {
                    System.out.println("  src " + src + ": " + e);
                    json(x, 502, Map.of("error", "PLAYLIST NOT READABLE"));
                    return;
                }
                if (chs.isEmpty()) { json(x, 404, Map.of("error", "NO CHANNELS IN THE PLAYLIST")); return; }
                tagged(x, lineup(chs, src));
                return;
            }
            List<Ch> chs = channels(rg);
            if (chs.isEmpty()) { json(x, 404, Map.of("error", "UNKNOWN REGION")); return; }
            tagged(x, lineup(chs, base));
        } else if (p.equals("/tv/guide.json")) {
            tagged(x, guide(channels(rg), Long.parseLong(q.getOrDefault("hours", "10"))));
        } else if (p.equals("/tv/health.json")) {
            Map<String, Object> dead = new LinkedHashMap<>();
            for (Ch c : channels(rg)) if (!new File(data, c.url).isFile()) dead.put(c.key(), "STREAM NOT FOUND");
            tagged(x, map("generated", now() / SLOT * SLOT, "dead", dead));
        } else if (p.equals("/tv/regions.json")) {
            send(x, 200, "application/json", Files.readAllBytes(new File(data, "regions.json").toPath()));
        } else if (p.equals("/tv/desc")) {
            List<String[]> shows = schedule().get(q.getOrDefault("id", ""));
            if (shows == null) { json(x, 404, Map.of("error", "NO SUCH CHANNEL")); return; }
            json(x, 200, Map.of("desc", at(shows, Long.parseLong(q.getOrDefault("t", "" + now())))[2]));
        } else if (p.equals("/tv/local")) {
            Object o = ((Map<?, ?>) Json.parse(Files.readString(new File(data, "local.json").toPath(), UTF_8))).get(q.getOrDefault("zip", ""));
            json(x, 200, o != null ? o : Map.of("error", "UNKNOWN ZIP CODE"));
        } else if (p.matches("/[\\w-]+\\.m3u")) {
            file(x, new File(data, p.substring(1)), "audio/x-mpegurl");
        } else if (p.matches("/streams/[\\w-]+\\.m3u8")) {
            file(x, new File(data, p.substring(1)), "application/vnd.apple.mpegurl");
        } else if (p.matches("/logos/[\\w-]+\\.png")) {
            send(x, 200, "image/png", logo(p));
        } else if (post && p.matches("/app/report/[\\w-][\\w.-]*")) {
            reports.mkdirs();
            File f = new File(reports, p.substring(12));
            Files.write(f.toPath(), x.getRequestBody().readAllBytes());
            System.out.println("  report saved to " + f);
            json(x, 200, Map.of("ok", true));
        } else if (p.matches("/app/[\\w-]+\\.json")) {
            offer(x, p.substring(5, p.length() - 5));
        } else if (p.matches("/app/[\\w-][\\w.-]*\\.apk")) {
            file(x, new File(data, p.substring(1)), "application/vnd.android.package-archive");
        } else if (post && p.startsWith("/relay/")) {
            Object b;
            try { b = Json.parse(new String(x.getRequestBody().readAllBytes(), UTF_8)); } catch (RuntimeException e) { b = e; }
            if (!(b instanceof Map)) { json(x, 400, Map.of("error", "NOT A JSON OBJECT")); return; }
            relay(x, p.substring(7), (Map<?, ?>) b, base);
        } else if (p.startsWith("/r/")) {
            // The app's own phone page (src/main/assets of this repo); it sends through POST /relay/send.
            String room = p.substring(3).split("/")[0];
            if (!rooms.containsKey(room)) { send(x, 404, "text/plain", "no such room\n".getBytes(UTF_8)); return; }
            file(x, new File(data, "../../../src/main/assets/phone.html"), "text/html; charset=utf-8");
        } else {
            send(x, 404, "text/plain", "not found\n".getBytes(UTF_8));
        }
    }

    // --- TV data ---------------------------------------------------------------------------------

    /** One channel of channels.m3u. */
    private static final class Ch {
        String id, title, region, logo, url, referrer;
        List<String> groups;

        /** The key TvPlaylist gives a channel: tvg-id and raw title. */
        String key() { return id + "|" + title; }
    }

    /** The M3U's channels in that region, in file order; read each time, so edits show at once. */
    private static List<Ch> channels(String region) throws IOException {
        return channels(Files.readAllLines(new File(data, "channels.m3u").toPath(), UTF_8), region);
    }

    /** A playlist's channels in that region, or all of them for a null region, in file order. */
    private static List<Ch> channels(List<String> lines, String region) {
        List<Ch> out = new ArrayList<>();
        Ch cur = null;
        for (String line : lines) {
            line = line.trim();
            if (line.startsWith("#EXTINF")) {
                Map<String, String> a = new HashMap<>();
                for (Matcher m = ATTR.matcher(line); m.find(); ) a.put(m.group(1), m.group(2));
                cur = new Ch();
                cur.title = line.substring(line.indexOf(',', line.lastIndexOf('"')) + 1).trim();
                cur.id = a.getOrDefault("tvg-id", "");
                cur.region = a.getOrDefault("tvg-country", "us");
                cur.logo = a.getOrDefault("tvg-logo", "");
                cur.referrer = a.getOrDefault("http-referrer", "");
                cur.groups = Arrays.asList(a.getOrDefault("group-title", "Undefined").split(";"));
            } else if (!line.isEmpty() && !line.startsWith("#") && cur != null) {
                cur.url = line;
                if (region == null || cur.region.equals(region)) out.add(cur);
                cur = null;
            }
        }
        return out;
    }

    /** The lines of a playlist at a URL; an answer other than 2xx is an IOException. */
    private static List<String> fetch(String url) throws Exception {
        HttpResponse<String> r = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL)
                .connectTimeout(Duration.ofSeconds(10)).build()
                .send(HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(30)).build(),
                        HttpResponse.BodyHandlers.ofString(UTF_8));
        if (r.statusCode() / 100 != 2) throw new IOException("HTTP " + r.statusCode());
        return r.body().lines().toList();
    }

    /** The lineup document; stream and logo paths are resolved against base, a folder or a playlist's URL. */
    private static Map<String, Object> lineup(List<Ch> chs, String base) {
        URI from = URI.create(base);
        Map<String, Object> cats = new LinkedHashMap<>();
        List<Object> list = new ArrayList<>();
        for (Ch c : chs) {
            String primary = c.groups.get(0);
            for (String g : PRIORITY) if (c.groups.contains(g)) { primary = g; break; }
            cats.putIfAbsent(primary, List.of(primary, primary));
            Map<String, Object> o = map("k", c.key(), "n", c.title, "c", call(c.title),
                    "p", primary, "t", c.id, "l", from.resolve(c.logo).toString());
            if (!c.referrer.isEmpty()) o.put("r", c.referrer);
            o.putAll(map("u", from.resolve(c.url).toString(), "h", 720, "g", c.groups, "pt", 0, "geo", 0));
            list.add(o);
        }
        return map("categories", new ArrayList<>(cats.values()), "channels", list);
    }

    /** A short call sign, as TvPlaylist makes one: the name's first word, upper case, at most five letters. */
    private static String call(String name) {
        String w = name.split("[^A-Za-z0-9]+")[0].toUpperCase();
        return w.substring(0, Math.min(5, w.length()));
    }

    private static Map<String, Object> guide(List<Ch> chs, long hours) throws IOException {
        long from = now() / SLOT * SLOT, to = now() + hours * 3600;
        Map<String, List<String[]>> sched = schedule();
        Map<String, Object> out = new LinkedHashMap<>();
        for (Ch c : chs) {
            List<String[]> shows = sched.get(c.id);
            if (shows == null || out.containsKey(c.id)) continue;
            List<Object> l = new ArrayList<>();
            for (long t = from; t < to; t += SLOT) {
                String[] s = at(shows, t);
                l.add(List.of(t, t + SLOT, s[0], s[1]));
            }
            out.put(c.id, l);
        }
        // "generated" moves with the slot, so the ETag holds within a half hour.
        return map("generated", from, "channels", out);
    }

    /** tvg-id -> its shows as {title, subtitle, description}, from schedule.txt. */
    private static Map<String, List<String[]>> schedule() throws IOException {
        Map<String, List<String[]>> out = new HashMap<>();
        for (String line : Files.readAllLines(new File(data, "schedule.txt").toPath(), UTF_8)) {
            String[] f = line.split("\\|", -1);
            if (line.startsWith("#") || f.length < 4) continue;
            out.computeIfAbsent(f[0], k -> new ArrayList<>()).add(Arrays.copyOfRange(f, 1, 4));
        }
        return out;
    }

    /** The show on in the slot holding epoch second t: a channel's shows repeat in turn. */
    private static String[] at(List<String[]> shows, long t) {
        return shows.get((int) (t / SLOT % shows.size()));
    }

    /** A plain square PNG whose colour comes from the name, so each channel's looks different. */
    private static byte[] logo(String name) throws IOException {
        BufferedImage im = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = name.hashCode() & 0xFFFFFF | 0x303030;
        for (int i = 0; i < 64 * 64; i++) im.setRGB(i % 64, i / 64, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(im, "png", out);
        return out.toByteArray();
    }

    // --- updates ---------------------------------------------------------------------------------

    /** An app's offer from app/<name>.properties; the sha256 is of the APK this server serves. */
    private static void offer(HttpExchange x, String name) throws Exception {
        File pf = new File(data, "app/" + name + ".properties");
        if (!pf.isFile()) { json(x, 404, Map.of("error", "NO SUCH APP")); return; }
        Properties pr = new Properties();
        try (FileReader r = new FileReader(pf, UTF_8)) { pr.load(r); }
        String apk = pr.getProperty("apk");
        json(x, 200, map("version", pr.getProperty("version"),
                "versionCode", Long.parseLong(pr.getProperty("versionCode").trim()), "notes", pr.getProperty("notes", ""),
                "apk", "app/" + apk, "sha256", sha256(Files.readAllBytes(new File(data, "app/" + apk).toPath()))));
    }

    // --- relay -----------------------------------------------------------------------------------

    /** A TV's room: phones' messages wait in the queue for the TV's poll; senders wait on a future. */
    private static final class Room {
        volatile String secret;
        final LinkedBlockingQueue<Object> queue = new LinkedBlockingQueue<>();
        final Map<Object, CompletableFuture<Object>> waiting = new ConcurrentHashMap<>();
    }

    private static final Map<String, Room> rooms = new ConcurrentHashMap<>();
    private static final AtomicLong ids = new AtomicLong();

    private static void relay(HttpExchange x, String op, Map<?, ?> b, String base) throws Exception {
        Object name = b.get(op.equals("open") ? "want" : "room");
        Room r = name == null ? null : rooms.get(name);
        if (op.equals("open")) {
            // A move (want + its old secret) keeps the room and its URL; another's room is not given away.
            if (!(name instanceof String) || r != null && !r.secret.equals(b.get("secret"))) {
                name = token(6);
                r = null;
            }
            if (r == null) rooms.put((String) name, r = new Room());
            r.secret = token(16);
            System.out.println("  room " + name + " for " + b.get("app") + " " + b.get("version"));
            json(x, 200, map("room", name, "secret", r.secret, "url", base + "r/" + name + "/"));
            return;
        }
        if (op.equals("send")) {
            // A phone: queue the message and answer with the TV's reply, raw.
            if (r == null) { json(x, 404, Map.of("error", "NO SUCH ROOM")); return; }
            Long id = ids.incrementAndGet();
            CompletableFuture<Object> f = new CompletableFuture<>();
            r.waiting.put(id, f);
            r.queue.add(map("id", id, "msg", b.get("msg")));
            try {
                json(x, 200, f.get(25, TimeUnit.SECONDS));
            } catch (TimeoutException e) {
                json(x, 504, Map.of("ok", false, "error", "THE TV DID NOT ANSWER"));
            } finally {
                r.waiting.remove(id);
            }
            return;
        }
        if (r == null || !r.secret.equals(b.get("secret"))) { json(x, 404, Map.of("error", "NO SUCH ROOM")); return; }
        switch (op) {
            case "poll": {
                List<Object> reqs = new ArrayList<>();
                Object first = r.queue.poll(20, TimeUnit.SECONDS);
                if (first != null) { reqs.add(first); r.queue.drainTo(reqs); }
                json(x, 200, map("requests", reqs));
                return;
            }
            case "reply":
                if (b.get("replies") instanceof List) for (Object o : (List<?>) b.get("replies")) {
                    CompletableFuture<Object> f = o instanceof Map ? r.waiting.get(((Map<?, ?>) o).get("id")) : null;
                    if (f != null) f.complete(((Map<?, ?>) o).get("result"));
                }
                json(x, 200, Map.of("ok", true));
                return;
            case "close":
                rooms.remove(name);
                json(x, 200, Map.of("ok", true));
                return;
            default:
                json(x, 404, Map.of("error", "NO SUCH ROUTE"));
        }
    }

    private static String token(int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append("abcdefghjkmnpqrstuvwxyz23456789".charAt(ThreadLocalRandom.current().nextInt(31)));
        return b.toString();
    }

    // --- HTTP and JSON ---------------------------------------------------------------------------

    private static long now() { return System.currentTimeMillis() / 1000; }

    private static String sha256(byte[] b) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(b));
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) out.put(URLDecoder.decode(kv.substring(0, eq), UTF_8), URLDecoder.decode(kv.substring(eq + 1), UTF_8));
        }
        return out;
    }

    /** An insertion-ordered map from key, value pairs. */
    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** Sends a JSON document with an ETag of its content, or 304 when the client already has it. */
    private static void tagged(HttpExchange x, Object doc) throws Exception {
        byte[] b = Json.write(doc).getBytes(UTF_8);
        String tag = "\"" + sha256(b).substring(0, 16) + "\"";
        x.getResponseHeaders().set("ETag", tag);
        if (tag.equals(x.getRequestHeaders().getFirst("If-None-Match"))) x.sendResponseHeaders(304, -1);
        else send(x, 200, "application/json", b);
    }

    private static void json(HttpExchange x, int code, Object doc) throws IOException {
        send(x, code, "application/json", Json.write(doc).getBytes(UTF_8));
    }

    private static void file(HttpExchange x, File f, String type) throws IOException {
        if (f.isFile()) send(x, 200, type, Files.readAllBytes(f.toPath()));
        else send(x, 404, "text/plain", "not found\n".getBytes(UTF_8));
    }

    private static void send(HttpExchange x, int code, String type, byte[] b) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        if (b.length > 0) x.getResponseBody().write(b);
    }

    /** Just enough JSON: objects to LinkedHashMap, arrays to List, whole numbers to Long. */
    private static final class Json {
        private final String s;
        private int i;

        private Json(String s) { this.s = s; }

        static Object parse(String s) {
            Json j = new Json(s);
            Object v = j.value();
            if (j.ws() != s.length()) throw new IllegalArgumentException("text after the JSON at " + j.i);
            return v;
        }

        private int ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
            return i;
        }

        private Object value() {
            char c = s.charAt(ws());
            if (c == '{' || c == '[') {
                Map<String, Object> m = new LinkedHashMap<>();
                List<Object> l = new ArrayList<>();
                i++;
                char end = c == '{' ? '}' : ']';
                if (s.charAt(ws()) == end) { i++; return c == '{' ? m : l; }
                do {
                    if (c == '[') { l.add(value()); continue; }
                    ws();
                    String k = string();
                    if (s.charAt(ws()) != ':') throw new IllegalArgumentException("':' expected at " + i);
                    i++;
                    m.put(k, value());
                } while (s.charAt(ws()) == ',' && ++i > 0);
                if (s.charAt(i++) != end) throw new IllegalArgumentException(end + " expected at " + (i - 1));
                return c == '{' ? m : l;
            }
            if (c == '"') return string();
            for (Object lit : new Object[]{true, false, null}) {
                if (s.startsWith(String.valueOf(lit), i)) { i += String.valueOf(lit).length(); return lit; }
            }
            int st = i;
            while (i < s.length() && "+-.eE0123456789".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(st, i);
            return n.matches("-?\\d{1,18}") ? (Object) Long.valueOf(n) : Double.valueOf(n);
        }

        private String string() {
            if (s.charAt(i++) != '"') throw new IllegalArgumentException("string expected at " + (i - 1));
            StringBuilder b = new StringBuilder();
            for (char c; (c = s.charAt(i++)) != '"'; ) {
                if (c == '\\') {
                    c = s.charAt(i++);
                    if (c == 'u') { c = (char) Integer.parseInt(s.substring(i, i + 4), 16); i += 4; }
                    else if ("bfnrt".indexOf(c) >= 0) c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
                }
                b.append(c);
            }
            return b.toString();
        }

        static String write(Object o) {
            StringBuilder b = new StringBuilder();
            write(b, o);
            return b.toString();
        }

        private static void write(StringBuilder b, Object o) {
            if (o instanceof Map || o instanceof List) {
                boolean obj = o instanceof Map;
                b.append(obj ? '{' : '[');
                int n = 0;
                for (Object e : obj ? ((Map<?, ?>) o).entrySet() : (List<?>) o) {
                    if (n++ > 0) b.append(',');
                    if (obj) { quote(b, String.valueOf(((Map.Entry<?, ?>) e).getKey())); b.append(':'); e = ((Map.Entry<?, ?>) e).getValue(); }
                    write(b, e);
                }
                b.append(obj ? '}' : ']');
            } else if (o instanceof String) {
                quote(b, (String) o);
            } else {
                b.append(o); // numbers, booleans and null
            }
        }

        private static void quote(StringBuilder b, String s) {
            b.append('"');
            for (char c : s.toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            b.append('"');
        }
    }
}
