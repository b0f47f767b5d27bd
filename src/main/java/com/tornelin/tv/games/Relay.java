package com.tornelin.tv.games;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client for the play relay.
 *
 * Flow:
 *   open  POST {app, version}            -> {room, secret, url}
 *   poll  POST {room, secret}            -> {requests:[{id, msg}]}
 *   reply POST {room, secret, replies:[{id, result}]}
 *   close POST {room, secret}
 *
 * close/reply run on a single-thread executor; poll is a long request on its
 * own thread.
 */
final class Relay {
    private static final String TAG = "TorneLin";
    private static final String[] BASES = {"https://relay.example", "https://relay-mirror.example"};

    /**
     * The origins in use: BASES, or twice the relay that -Dtornelin.relay names (a run or test
     * against the stand-in server on this machine). Read at each use, not once, because tests
     * share one JVM and the class may load before a test sets it.
     */
    private static String[] origins() {
        String mine = System.getProperty("tornelin.relay");
        if (mine == null) return BASES;
        mine = mine.replaceFirst("/$", "");   // the paths bring their own slash
        return new String[]{mine, mine};
    }

    /**
     * Shared by every session and every request. openRoom sets it to whichever origin answered,
     * and serve() flips it after repeated failures.
     */
    private static volatile String base = BASES[0];

    /** Per-message dispatch lives in the app; returns a serialized JSON result. */
    interface Answer {
        String answer(JSONObject msg);
    }

    static final class Session {
        volatile String room;
        volatile String secret;
        final String url;
        volatile HttpURLConnection polling;   // in-flight long poll, so close() can cut it
        Session(String room, String secret, String url) {
            this.room = room; this.secret = secret; this.url = url;
        }
    }

    private final String app;
    private final String version;
    private final Answer answer;
    private final ExecutorService replies = Executors.newSingleThreadExecutor(); // reply/close
    private volatile Session session;

    Relay(String app, String version, Answer answer) {
        this.app = app;
        this.version = version;
        this.answer = answer;
    }

    /**
     * Open a room and start the poll loop. Blocking (network) — call off the
     * main thread. Returns the play-app URL to show as a QR, or null on failure.
     */
    String open() {
        Session s = openRoom(null);
        if (s == null) return null;
        // Publish the new session before closing the old one, so the old serve() loop sees session
        // != s and exits instead of re-polling.
        Session old = session;
        session = s;
        if (old != null) closeRoom(old);
        Thread t = new Thread(() -> serve(s), "games-relay");
        t.setDaemon(true);
        t.start();
        return s.url;
    }

    /** Stop the loop and close the room. */
    void close() {
        // Clearing the field first is what stops serve(): every guard compares against it.
        Session s = session;
        session = null;
        if (s != null) closeRoom(s);
    }

    private void closeRoom(Session s) {
        // Captured now, not inside the task. A poll that starts after this point is not cut, but
        // its loop still exits on the session guard.
        final HttpURLConnection conn = s.polling;
        replies.execute(() -> {
            // Abort the in-flight long poll first so its socket drops now; the
            // aborted poll's IOException is ignored by the serve() loop's
            // `session == s` guard.
            if (conn != null) conn.disconnect();
            try { post("/relay/close", body(s, null), 5000); } catch (IOException ignored) {}
        });
    }

    /**
     * Open a room (or move one, given {@code want}), trying the current base
     * first and then each other relay origin; the origin that works becomes
     * the base. Returns null if every origin fails. A moved session keeps its
     * prior URL and only swaps the poll credentials.
     */
    private Session openRoom(Session want) {
        String reqJson;
        try {
            JSONObject o = new JSONObject().put("app", app).put("version", version);
            if (want != null) o.put("want", want.room).put("secret", want.secret);
            reqJson = o.toString();
        } catch (Exception e) { return null; }
        String[] all = origins();
        // A base left over from before the setting changed is not tried.
        String primary = Arrays.asList(all).contains(base) ? base : all[0];
        // i = -1 tries the current base. The loop then tries each origin, skipping the one just
        // tried. With the mirror as base, the order is mirror, then BASES[0].
        for (int i = -1; i < all.length; i++) {
            String origin = i < 0 ? primary : all[i];
            if (i >= 0 && origin.equals(primary)) continue; // already failed as primary
            try {
                Res r = postTo(origin, "/relay/open", reqJson, 5000, null);
                JSONObject j = r.json;
                if (r.status == 200 && j != null) {
                    String room = j.optString("room", "");
                    String secret = j.optString("secret", "");
                    String url = j.optString("url", "");
                    // Rejects replies whose url is not http or https.
                    if (!room.isEmpty() && !secret.isEmpty() && url.matches("^https?://.*")) {
                        base = origin;
                        // A moved room keeps the URL already shown, so phones holding it can stay
                        // on.
                        return new Session(room, secret, want != null ? want.url : url);
                    }
                }
            } catch (Exception e) {
                Log.i(TAG, "games: relay unavailable at " + origin + ": " + e);
            }
        }
        return null;
    }

    private void serve(Session s) {
        int fails = 0;
        while (session == s) {
            try {
                // Long poll: returns when a phone queues a message or the
                // server's wait elapses.
                Res r = post("/relay/poll", body(s, null), 40000, s);
                // The session was closed or replaced while the poll was in flight, so drop the
                // result.
                if (session != s) return;
                if (r.status == 404 || r.status == 410) {
                    // Room expired: move it, carrying the existing creds.
                    Session ns = openRoom(s);
                    if (session != s) return;
                    // Update s in place so the loop's identity guard still matches. The fields are
                    // volatile, so body() picks up the new credentials.
                    if (ns != null) { s.room = ns.room; s.secret = ns.secret; }
                    else sleep(3000);            // retry the move
                    continue;
                }
                if (r.status != 200 || r.json == null) {
                    sleep(2000);                 // error response: back off
                    continue;
                }
                // Only a 200 with a JSON object resets the failure count. Error statuses back off
                // without moving toward an origin switch.
                fails = 0;
                JSONArray reqs = r.json.optJSONArray("requests");
                if (reqs == null || reqs.length() == 0) continue;
                StringBuilder replyList = new StringBuilder("[");
                for (int i = 0; i < reqs.length(); i++) {
                    JSONObject req = reqs.optJSONObject(i);
                    // Entries that are not objects get no reply at all.
                    if (req == null) continue;
                    JSONObject msg = req.optJSONObject("msg");
                    String result = msg == null
                        ? "{\"ok\":false,\"error\":\"BAD REQUEST\"}"
                        : answer.answer(msg);
                    // replyList starts as "[" (length 1), so a comma goes only before the second and
                    // later entries.
                    if (replyList.length() > 1) replyList.append(',');
                    // The result is spliced in raw, so Answer must return a valid JSON value.
                    replyList.append("{\"id\":").append(Json.stringify(req.opt("id")))
                      .append(",\"result\":").append(result).append('}');
                }
                String replyBody = body(s, replyList.append(']').toString());
                // Replies ride the executor so the next poll starts immediately.
                replies.execute(() -> {
                    try { post("/relay/reply", replyBody, 15000); } catch (IOException ignored) {}
                });
            } catch (Exception e) {
                if (session != s) return;
                // Every third consecutive exception switches origin. Any base other than the first
                // origin switches to it; with the setting both origins are the same.
                if (++fails % 3 == 0) {          // alternate origins on repeated failure
                    String[] all = origins();
                    base = base.equals(all[0]) ? all[1] : all[0];
                }
                // Linear backoff capped at 10 s. For example, fails = 3 sleeps 3000 ms, and fails
                // = 12 sleeps 10000 ms.
                sleep(Math.min(10000L, 1000L * fails));
            }
        }
    }

    /**
     * Reads room and secret at call time, so a reply built after a move carries the new
     * credentials.
     */
    private static String body(Session s, String repliesJson) {
        StringBuilder sb = new StringBuilder("{\"room\":");
        Json.quote(sb, s.room);
        sb.append(",\"secret\":");
        Json.quote(sb, s.secret);
        if (repliesJson != null) sb.append(",\"replies\":").append(repliesJson);
        return sb.append('}').toString();
    }

    private static void sleep(long ms) {
        // Restores the interrupt flag. serve() does not check it and keeps looping while its
        // session is current.
        try { Thread.sleep(ms); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
    }

    // --- HTTP ---

    private static final class Res {
        int status;
        JSONObject json; // null if body wasn't JSON
    }

    private static Res post(String path, String json, int timeoutMs) throws IOException {
        return post(path, json, timeoutMs, null);
    }

    /** {@code track} registers the connection on a session so close() can
     * disconnect it mid-flight (only the long poll needs that). */
    private static Res post(String path, String json, int timeoutMs, Session track) throws IOException {
        return postTo(base, path, json, timeoutMs, track);
    }

    private static Res postTo(String origin, String path, String json, int timeoutMs,
                              Session track) throws IOException {
        URL url = new URL(origin + path);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        // Registered before connecting, so close() can cut the request even while it is still
        // connecting.
        if (track != null) track.polling = c;
        try {
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setUseCaches(false);
            // Connect is capped at 8 s. The read timeout takes the full value, which is 40 s for a
            // long poll.
            c.setConnectTimeout(Math.min(timeoutMs, 8000));
            c.setReadTimeout(timeoutMs);
            c.setRequestProperty("Content-Type", "text/plain");
            c.setRequestProperty("User-Agent", "TorneLin/1.0.13 (Android TV games)");
            byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
            // Sends with a known length instead of chunked encoding.
            c.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream os = c.getOutputStream()) { os.write(bytes); }
            Res r = new Res();
            r.status = c.getResponseCode();
            // For 4xx and 5xx the body is on the error stream, which may be null.
            InputStream is = r.status >= 400 ? c.getErrorStream() : c.getInputStream();
            if (is != null) {
                try (InputStream in = is) {
                    ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    byte[] tmp = new byte[8192];
                    int n;
                    while ((n = in.read(tmp)) > 0) {
                        buf.write(tmp, 0, n);
                        // The check runs after each write, so up to 8 KiB past 4 MiB may be
                        // buffered before it throws.
                        if (buf.size() > 4 * 1024 * 1024) throw new IOException("too large");
                    }
                    String body = buf.toString(StandardCharsets.UTF_8.name());
                    // A body that is not a JSON object leaves json null. Callers treat this like
                    // an error response.
                    try { r.json = new JSONObject(body); } catch (Exception nj) { r.json = null; } // body may not be a JSON object
                }
            }
            return r;
        } finally {
            // Clear only our own registration, so a newer connection stays cuttable.
            if (track != null && track.polling == c) track.polling = null;
            c.disconnect();
        }
    }
}
