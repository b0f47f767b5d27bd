/*
 * Tests VideoLayer against a local HttpServer that answers every path with a one-line playlist,
 * returning 404 under /gone and 403 under /geo. setUp builds the layer in a Robolectric activity
 * and records its "player" events. Each test calls play with a token, polls those events through
 * Rig.until, and then checks the request counts and headers the server recorded. tearDown releases
 * the layer before it stops the server.
 */
package com.tornelin.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.widget.FrameLayout;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** VideoLayer as TvActivity drives it, against a small HTTP server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class VideoLayerTest {

    private HttpServer server;
    private String base;
    /** Requests per path, and the headers of the last one. */
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();
    /**
     * The server's handler thread writes this field and the test thread reads it, so it is
     * volatile, just as hits is a concurrent map.
     */
    private volatile Headers lastHeaders;
    /** "player" events the layer emitted, in order. */
    private final List<JSONObject> events = new ArrayList<>();
    private VideoLayer layer;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, and base later reads back the port it chose.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            String path = x.getRequestURI().getPath();
            hits.merge(path, 1, Integer::sum);
            lastHeaders = x.getRequestHeaders();
            // For example, "/gone/index.m3u8" gets 404, "/geo/index.m3u8" gets 403, and
            // "/live/index.m3u8" gets 200.
            int status = path.startsWith("/gone") ? 404 : path.startsWith("/geo") ? 403 : 200;
            byte[] body = "#EXTM3U\n".getBytes();
            x.sendResponseHeaders(status, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        // The listener keeps only "player" events. The test expecting "DefaultUA/1" on a play with
        // a null agent shows this agent is the fallback.
        layer = new VideoLayer(activity, root, (type, data) -> {
            if ("player".equals(type)) events.add(data);
        }, "DefaultUA/1", true);
        layer.setCaptions(true);
    }

    @After
    public void tearDown() {
        layer.release();
        server.stop(0);
    }

    /**
     * Events are matched on their "type" field; optString yields an empty string for a missing
     * field, so such events match no type used here.
     */
    private List<JSONObject> of(String type) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject e : events) if (type.equals(e.optString("type"))) out.add(e);
        return out;
    }

    @Test
    public void reachableHlsPlaysWithTheChannelsHeaders() throws Exception {
        layer.play(7, base + "/live/index.m3u8", base + "/page.html", "TornelinTest/2");
        assertTrue(Rig.until(5000, () -> !of("playing").isEmpty()));
        assertEquals(7, of("playing").get(0).getInt("token"));
        assertEquals("TornelinTest/2", lastHeaders.getFirst("User-Agent"));
        assertEquals(base + "/page.html", lastHeaders.getFirst("Referer"));
        // The expected Origin is the referer cut down to scheme, host and port, which here equals
        // base.
        assertEquals(base, lastHeaders.getFirst("Origin"));
        assertTrue(of("failed").isEmpty());
    }

    @Test
    public void badHttpStatusBeforeStartFailsWithoutRetry() throws Exception {
        // Before the first picture only connection-level I/O errors are retried; a bad status is not.
        layer.play(1, base + "/gone/index.m3u8", null, null);
        assertTrue(Rig.until(5000, () -> !of("failed").isEmpty()));
        // After the wait, the hit count shows that no further request reached the server.
        Rig.pass(1500);   // longer than the first retry's wait
        assertEquals(1, (int) hits.get("/gone/index.m3u8"));
        assertEquals("DefaultUA/1", lastHeaders.getFirst("User-Agent"));
        assertEquals("STREAM NOT FOUND (HTTP 404)", of("failed").get(0).getString("reason"));

        // Refused access is never retried.
        layer.play(2, base + "/geo/index.m3u8", null, null);
        assertTrue(Rig.until(5000, () -> of("failed").size() == 2));
        Rig.pass(1500);
        assertEquals(1, (int) hits.get("/geo/index.m3u8"));
        JSONObject failed = of("failed").get(1);
        assertEquals(2, failed.getInt("token"));
        assertEquals("ACCESS DENIED (HTTP 403) - LIKELY GEO-BLOCKED", failed.getString("reason"));
        assertTrue(of("playing").isEmpty());
    }

    @Test
    public void refusedConnectionIsRetriedOnceThenFails() throws Exception {
        int port;
        // Binding port 0 and closing the socket at once leaves a port with no listener, so
        // connecting to it is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        long start = SystemClock.uptimeMillis();
        layer.play(3, "http://127.0.0.1:" + port + "/live.m3u8", null, null);
        // The first refusal comes at once; the retry waits 1 s, and only its refusal fails.
        Rig.pass(800);
        assertTrue(of("failed").isEmpty());
        assertTrue(Rig.until(3000, () -> !of("failed").isEmpty()));
        long took = SystemClock.uptimeMillis() - start;
        // A second retry would wait 4 s more before any failure.
        assertTrue("failed after " + took + " ms", took >= 1000 && took < 3800);
        // This extra second confirms that no second failed event follows the first.
        Rig.pass(1000);
        assertEquals(1, of("failed").size());
        // A refusal is a SocketException in the cause chain, which reason() names before the code.
        assertEquals("CONNECTION DROPPED", of("failed").get(0).getString("reason"));
        assertTrue(of("playing").isEmpty());
    }
}
