package com.tornelin.tv.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.tornelin.tv.Rig;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.FutureTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

/** The Games hub as the host starts it: the hall, phones joining over the LAN, Bingo, Land Rush's save. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class GamesHubTest {

    private ActivityController<GamesActivity> ctl;
    private GamesActivity hub;

    /** Robolectric's Wi-Fi reports no address; loopback gives BingoServer a join URL. */
    @Before
    public void loopbackWifi() throws Exception {
        Rig.loopbackWifi();
    }

    @After
    public void close() {
        if (ctl != null) ctl.pause().stop().destroy();   // stops the link, freeing the port
        ctl = null;
    }

    @Test
    public void hallOpensGamesAndBackAndExitReturnToIt() throws Exception {
        start(null);
        assertNull(openGame());
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("blackjack", openGame());
        assertFalse(hallShown());
        // BACK opens the game's menu and BACK closes it again; the game stays open.
        press(KeyEvent.KEYCODE_BACK);
        press(KeyEvent.KEYCODE_BACK);
        assertEquals("blackjack", openGame());
        // BACK, then up to the last row (EXIT) and OK: back on the hall, still on the game's tile.
        exitByMenu();
        assertNull(openGame());
        assertTrue(hallShown());
        press(KeyEvent.KEYCODE_DPAD_DOWN);                 // +4: blackjack -> hot potato
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("hotpotato", openGame());
        press(KeyEvent.KEYCODE_MENU);
        press(KeyEvent.KEYCODE_DPAD_UP);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(hallShown());
        press(KeyEvent.KEYCODE_BACK);                      // BACK on the hall leaves the hub
        assertTrue(hub.isFinishing());

        close();
        start("landrush");
        assertEquals("landrush", openGame());
        exitByMenu();
        press(KeyEvent.KEYCODE_DPAD_CENTER);               // the hall kept the tile of the game left
        assertEquals("landrush", openGame());
    }

    @Test
    @Config(qualifiers = "w800dp-h360dp-land")
    public void onAPhoneTheHubOpensItsGameLandscapeAtFullBrightness() throws Exception {
        start("bingo");
        assertEquals("bingo", openGame());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, hub.getRequestedOrientation());
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL, hub.getWindow().getAttributes().screenBrightness, 0f);
    }

    @Test
    public void phonesJoinAPartyGameAndBingoOverTheLan() throws Exception {
        start("hotpotato");
        String url = lanUrl();
        JSONObject me = post(url, "{\"game\":\"hotpotato\",\"op\":\"join\",\"name\":\"  ann <b> \"}");
        assertTrue(me.getBoolean("ok"));
        String id = me.getString("id");
        assertTrue(id, id.matches("[0-9a-f]{24}"));
        assertEquals("ANN B", me.getString("name"));
        JSONObject state = post(url, "{\"game\":\"hotpotato\",\"op\":\"state\",\"id\":\"" + id + "\"}");
        assertEquals("hotpotato", state.getString("game"));
        assertEquals("ANN B", state.getJSONArray("players").getJSONObject(0).getString("name"));
        // Refusals: another game's page, an unknown seat, a body that is not JSON.
        assertEquals("THE TV IS PLAYING HOT POTATO NOW. SCAN THE CODE ON THE TV AGAIN.",
                post(url, "{\"game\":\"holdem\",\"op\":\"state\",\"id\":\"" + id + "\"}").getString("error"));
        assertTrue(post(url, "{\"game\":\"hotpotato\",\"op\":\"state\",\"id\":\"x\"}").getBoolean("rejoin"));
        assertEquals("BAD REQUEST", post(url, "join").getString("error"));

        // The host asks for Bingo: the party closes and Bingo serves the phones.
        ctl.newIntent(new Intent().putExtra("rc.game", "bingo"));
        assertEquals("bingo", openGame());
        // An id the hub doesn't know leaves the open game open.
        ctl.newIntent(new Intent().putExtra("rc.game", "chess"));
        assertEquals("bingo", openGame());
        url = lanUrl();
        me = post(url, "{\"op\":\"join\",\"name\":\"bo\"}");
        assertEquals(25, me.getJSONArray("card").length());
        assertEquals(0, me.getJSONArray("card").getInt(12));
        assertTrue(post(url, "{\"op\":\"state\",\"id\":\"" + id + "\"}").getBoolean("rejoin"));
        state = post(url, "{\"op\":\"state\",\"id\":\"" + me.getString("id") + "\"}");
        assertEquals("BO", state.getString("name"));
        assertEquals("lobby", state.getString("phase"));
    }

    @Test
    public void bingoCallsAndSpeaksBallsRefusesAFalseCardAndCrownsACompleteOne() throws Exception {
        start("bingo");
        String url = lanUrl();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        JSONObject me = post(url, "{\"op\":\"join\",\"name\":\"ann\"}");
        String id = "\"id\":\"" + me.getString("id") + "\"";
        assertEquals("THE GAME HASN'T STARTED YET", post(url, "{\"op\":\"bingo\"," + id + "}").getString("message"));

        press(KeyEvent.KEYCODE_DPAD_CENTER);               // start calling
        press(KeyEvent.KEYCODE_CHANNEL_UP);                // the next ball, now
        idle(3500);
        JSONObject state = post(url, "{\"op\":\"state\"," + id + "}");
        assertEquals("calling", state.getString("phase"));
        assertEquals(1, state.getJSONArray("called").length());
        int ball = state.getJSONArray("called").getInt(0);
        String spoken = shadowOf(tts).getLastSpokenText();
        assertTrue(spoken, spoken.endsWith(" " + ball + ".") && spoken.contains("BINGO".substring((ball - 1) / 15, (ball - 1) / 15 + 1)));

        // The whole top row marked after one ball: the TV checks the called numbers and refuses.
        for (int i = 0; i < 5; i++) post(url, "{\"op\":\"mark\",\"index\":" + i + ",\"on\":true," + id + "}");
        assertEquals("claim", post(url, "{\"op\":\"bingo\"," + id + "}").getString("phase"));
        idle(3800);
        state = post(url, "{\"op\":\"state\"," + id + "}");
        assertEquals("NOT A BINGO. KEEP PLAYING!", state.getString("message"));
        assertTrue(state.isNull("winner"));
        idle(4300);
        assertEquals("calling", post(url, "{\"op\":\"state\"," + id + "}").getString("phase"));

        // Rapid call, the next ball at once each time, until a line of the card is all called.
        press(KeyEvent.KEYCODE_DPAD_UP);
        JSONArray card = me.getJSONArray("card");
        int[] line = null;
        for (int balls = 1; line == null && balls < 75; balls++) {
            press(KeyEvent.KEYCODE_CHANNEL_UP);
            idle(1500);
            line = complete(card, post(url, "{\"op\":\"state\"," + id + "}"));
        }
        assertTrue("no line completed", line != null);
        for (int i : line) if (i != 12) post(url, "{\"op\":\"mark\",\"index\":" + i + ",\"on\":true," + id + "}");
        post(url, "{\"op\":\"bingo\"," + id + "}");
        idle(3800);
        state = post(url, "{\"op\":\"state\"," + id + "}");
        assertEquals("over", state.getString("phase"));
        assertEquals("BINGO! YOU WIN!", state.getString("message"));
        assertTrue(state.getJSONObject("winner").getBoolean("you"));
    }

    @Test
    public void landRushContinuesItsSaveAfterTheHubStopsAndStarts() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("games", Context.MODE_PRIVATE).edit().clear().commit();
        start("landrush");
        String url = lanUrl();
        String ann = post(url, "{\"game\":\"landrush\",\"op\":\"join\",\"name\":\"ann\"}").getString("id");
        post(url, "{\"game\":\"landrush\",\"op\":\"join\",\"name\":\"bo\"}");
        press(KeyEvent.KEYCODE_DPAD_CENTER);               // OK START: a quick game deals two lots each
        JSONObject before = post(url, "{\"game\":\"landrush\",\"op\":\"state\",\"id\":\"" + ann + "\"}");
        assertEquals("play", before.getString("phase"));
        assertTrue(app.getSharedPreferences("games", Context.MODE_PRIVATE).contains("landrush.save"));

        ctl.pause().stop();
        ctl.restart().resume();
        assertEquals("landrush", openGame());
        // NEW GAME with nobody seated starts nothing, so the save stays.
        press(KeyEvent.KEYCODE_MENU);                      // rows: BACK TO, CPU PLAYERS, CONTINUE, NEW GAME
        for (int i = 0; i < 3; i++) press(KeyEvent.KEYCODE_DPAD_DOWN);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(app.getSharedPreferences("games", Context.MODE_PRIVATE).contains("landrush.save"));
        url = lanUrl();
        ann = post(url, "{\"game\":\"landrush\",\"op\":\"join\",\"name\":\"ann\"}").getString("id");
        post(url, "{\"game\":\"landrush\",\"op\":\"join\",\"name\":\"bo\"}");
        assertEquals("lobby", post(url, "{\"game\":\"landrush\",\"op\":\"state\",\"id\":\"" + ann + "\"}").getString("phase"));
        press(KeyEvent.KEYCODE_MENU);                      // rows: BACK TO, CPU PLAYERS, CONTINUE SAVED GAME
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        JSONObject after = post(url, "{\"game\":\"landrush\",\"op\":\"state\",\"id\":\"" + ann + "\"}");
        assertEquals("play", after.getString("phase"));
        assertEquals(before.getInt("round"), after.getInt("round"));
        assertEquals(before.getString("turnName"), after.getString("turnName"));
        assertEquals(before.getInt("cash"), after.getInt("cash"));
        assertEquals(lotsByName(before), lotsByName(after));
        assertEquals(4, lotsByName(after).size());
    }

    // --- the host's part ---

    private void start(String game) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GamesActivity.class);
        if (game != null) intent.putExtra("rc.game", game);
        ctl = Robolectric.buildActivity(GamesActivity.class, intent).setup();
        hub = ctl.get();
    }

    /** A remote key: down, then up, as the activity receives them. */
    private void press(int code) throws InterruptedException {
        hub.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        Rig.pass(20);
        hub.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        Rig.pass(160);                                     // past the 150 ms back dedupe
    }

    private void exitByMenu() throws InterruptedException {
        press(KeyEvent.KEYCODE_BACK);
        press(KeyEvent.KEYCODE_DPAD_UP);                   // wraps to the last row: EXIT
        press(KeyEvent.KEYCODE_DPAD_CENTER);
    }

    /** Advances the main looper alone: game time, no real time. */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private String openGame() throws Exception {
        Game g = ReflectionHelpers.getField(hub, "game");
        return g == null ? null : g.id();
    }

    private boolean hallShown() {
        ViewGroup root = (ViewGroup) ((ViewGroup) hub.findViewById(android.R.id.content)).getChildAt(0);
        View hall = root.getChildAt(0);
        return hall instanceof HallView && hall.getVisibility() == View.VISIBLE && root.getChildCount() == 1;
    }

    // --- the phone's part ---

    /** The URL BingoServer returned, once the link's bring-up thread has it. */
    private String lanUrl() throws InterruptedException {
        assertTrue(Rig.until(5000, () -> hub.link().lanUrl() != null));
        String url = hub.link().lanUrl();
        assertTrue(url, url.matches("http://127\\.0\\.0\\.1:\\d+/"));
        return url;
    }

    /** POSTs from a background thread while the main looper runs, as a phone would. */
    private static JSONObject post(String url, String body) throws Exception {
        FutureTask<String> reply = new FutureTask<>(() -> {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            assertEquals("application/json; charset=utf-8", c.getContentType());
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        });
        new Thread(reply).start();
        assertTrue(Rig.until(6000, reply::isDone));
        return new JSONObject(reply.get());
    }

    /** A pattern alternative whose squares are all called (or FREE), or null. */
    private static int[] complete(JSONArray card, JSONObject state) throws Exception {
        Set<Integer> called = new HashSet<>();
        JSONArray c = state.getJSONArray("called");
        for (int i = 0; i < c.length(); i++) called.add(c.getInt(i));
        JSONArray alts = state.getJSONObject("pattern").getJSONArray("alts");
        for (int a = 0; a < alts.length(); a++) {
            JSONArray alt = alts.getJSONArray(a);
            int[] line = new int[alt.length()];
            boolean all = true;
            for (int i = 0; i < line.length; i++) {
                line[i] = alt.getInt(i);
                all &= line[i] == 12 || called.contains(card.getInt(line[i]));
            }
            if (all) return line;
        }
        return null;
    }

    /** Owned lots as lot -> owner name (ids change when phones rejoin). */
    private static Map<Integer, String> lotsByName(JSONObject state) throws Exception {
        Map<String, String> names = new HashMap<>();
        JSONArray players = state.getJSONArray("players");
        for (int i = 0; i < players.length(); i++) {
            names.put(players.getJSONObject(i).getString("id"), players.getJSONObject(i).getString("name"));
        }
        Map<Integer, String> lots = new HashMap<>();
        JSONArray spaces = state.getJSONArray("spaces");
        for (int i = 0; i < spaces.length(); i++) {
            Object owner = spaces.getJSONObject(i).opt("owner");
            if (owner instanceof String) lots.put(i, names.get(owner));
        }
        return lots;
    }
}
