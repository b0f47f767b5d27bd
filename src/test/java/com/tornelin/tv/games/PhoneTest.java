package com.tornelin.tv.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.tornelin.tv.BingoServer;
import com.tornelin.tv.Rig;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Phones joining the games: the page at the games' paths, the relay through the stand-in, the refusal with no game. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class PhoneTest {

    /**
     * One relay for the class; its base is the prefix each join URL must match and where send()
     * posts.
     */
    private static Rig.StandIn standIn;
    /**
     * Set only by open(); the BingoServer test never builds an activity, so close() has to check
     * for null.
     */
    private ActivityController<GamesActivity> tv;

    @BeforeClass
    public static void relay() throws Exception {
        standIn = new Rig.StandIn();
        // Published before any activity is built, since the tests expect join URLs to start with
        // this base.
        System.setProperty("tornelin.relay", standIn.base);
    }

    @AfterClass
    public static void noRelay() {
        // Cleared so test classes run later in the same JVM don't see this class's relay.
        System.clearProperty("tornelin.relay");
        standIn.close();
    }

    /** Robolectric's Wi-Fi reports no address; loopback stands for the LAN so the server gives a URL. */
    @Before
    public void wifi() throws Exception {
        Rig.loopbackWifi();
    }

    @After
    public void close() {
        // Walks the activity back from the resumed state that setup() left it in.
        if (tv != null) tv.pause().stop().destroy();
    }

    @Test
    public void pageAtTheGamesPathsAndPostsToTheHandler() throws Exception {
        // The handler wraps each posted body as {"ok":true,"got":body}, so the final assertion
        // shows the body reached it unchanged.
        BingoServer server = new BingoServer(RuntimeEnvironment.getApplication(),
                body -> "{\"ok\":true,\"got\":" + body + "}");
        String url = server.start();
        try {
            assertTrue(url, url.startsWith("http://127.0.0.1:"));
            for (String path : new String[]{"", "cards", "play/holdem"}) {
                HttpURLConnection c = (HttpURLConnection) new URL(url + path).openConnection();
                assertEquals(path, 200, c.getResponseCode());
                assertTrue(c.getContentType().startsWith("text/html"));
                String page = read(c.getInputStream());
                assertTrue(page, page.contains("<script>") && page.contains("\"join\""));
            }
            // Posting {"op":"state"} must come back as {"ok":true,"got":{"op":"state"}}.
            assertEquals("{\"ok\":true,\"got\":{\"op\":\"state\"}}", post(url + "play/holdem", "{\"op\":\"state\"}"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void joinAndOpThroughTheRelayReachTheGame() throws Exception {
        PhoneLink link = open("hotpotato");
        // \Q…\E quotes the base so its dots and slashes match literally, followed by r/, a room
        // word and a slash.
        assertTrue(link.url(), link.online() && link.url().matches("\\Q" + standIn.base + "\\Er/\\w+/"));
        String room = link.url().split("/")[4];

        JSONObject joined = send(room, "{\"game\":\"hotpotato\",\"op\":\"join\",\"name\":\"ann\"}");
        assertTrue(joined.toString(), joined.getBoolean("ok"));
        assertEquals("ANN", joined.getString("name"));
        String id = joined.getString("id");
        assertTrue(id, id.matches("[0-9a-f]{24}"));

        // A toss in the lobby is refused by the game itself, with the player's state.
        JSONObject toss = send(room, "{\"game\":\"hotpotato\",\"id\":\"" + id + "\",\"op\":\"toss\",\"target\":\"x\"}");
        assertEquals(id, toss.getString("id"));
        assertEquals("YOU DON'T HAVE IT!", toss.getString("error"));
        assertEquals("ANN", toss.getJSONArray("players").getJSONObject(0).getString("name"));
    }

    @Test
    public void aRequestLeftWhenTheGameClosesIsToldNoGameRuns() throws Exception {
        PhoneLink link = open("hotpotato");
        String lan = link.lanUrl();
        // Runs the activity's pending main-thread work first, so the looper starts out idle for
        // the poll below.
        shadowOf(Looper.getMainLooper()).idle();
        CompletableFuture<String> reply = CompletableFuture.supplyAsync(
                () -> post(lan + "play/hotpotato", "{\"game\":\"hotpotato\",\"op\":\"join\",\"name\":\"bo\"}"));
        // The request has reached PhoneLink once its hand-off waits on the UI thread.
        for (int i = 0; i < 200 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(10);
        // The poll allows at most 200 × 10 ms, about 2 s; this adds a further 200 ms margin before
        // the game exits.
        Thread.sleep(200);
        tv.get().exitGame();
        Rig.pass(200);
        // The 5 s bound makes a reply that never comes fail the test instead of hanging it.
        assertEquals(PhoneLink.NOT_RUNNING, reply.get(5, TimeUnit.SECONDS));
    }

    /** Opens the games on {@code game} as the TV's remote does, and waits for its join URL. */
    private PhoneLink open(String game) throws Exception {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), GamesActivity.class)
                .putExtra("rc.game", game);
        tv = Robolectric.buildActivity(GamesActivity.class, start).setup();
        PhoneLink link = tv.get().link();
        // The join URL can arrive after setup(), so the test waits for it and fails if it never
        // comes.
        assertTrue(Rig.until(15000, () -> link.url() != null));
        return link;
    }

    /** A phone's message to the room through the stand-in, sent off the main thread while it idles. */
    private static JSONObject send(String room, String msg) throws Exception {
        CompletableFuture<String> reply = CompletableFuture.supplyAsync(
                () -> post(standIn.base + "relay/send", "{\"room\":\"" + room + "\",\"msg\":" + msg + "}"));
        assertTrue(Rig.until(10000, reply::isDone));
        return new JSONObject(reply.get());
    }

    private static String post(String url, String body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            // Enabling output makes HttpURLConnection send a POST.
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
            return read(c.getInputStream());
        } catch (Exception e) {
            // Supplier can't throw checked exceptions; the future then completes exceptionally and
            // get() throws ExecutionException.
            throw new RuntimeException(e);
        }
    }

    private static String read(InputStream in) throws Exception {
        // try-with-resources closes the stream even when reading fails.
        try (InputStream s = in) {
            return new String(s.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
