package com.tornelin.tv.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.tornelin.tv.games.party.Party;
import com.tornelin.tv.games.party.PartyScreen;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * CPU players, added from each game's menu, play a round to its end once OK starts it. The games
 * time turns and fuses on System.currentTimeMillis; instrumenting their package puts that on
 * Robolectric's clock too, so minutes of play pass in seconds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.tornelin.tv.games")
public class CpuRoundsTest {

    /** id, the CPU PLAYERS row of its menu, CPU seats, minutes of play allowed, the phases that end a round. */
    private static final Object[][] GAMES = {
        {"bingo", 2, 8, 15, "over"},
        {"cards", 2, 2, 15, "roundover gameover"},
        {"blackjack", 1, 1, 5, "done"},
        {"holdem", 1, 2, 10, "showdown over"},
        {"seabattle", 1, 2, 15, "over"},
        {"cuptoss", 1, 2, 15, "over"},
        {"hotpotato", 1, 3, 5, "boom over"},
        {"blanks", 1, 3, 10, "result over"},
        {"landrush", 1, 2, 40, "over"},
    };

    @Test
    public void cpuPlayersFinishARoundOfEveryGameButImposter() throws Exception {
        // The quickest settings each game offers.
        RuntimeEnvironment.getApplication().getSharedPreferences("games", 0).edit()
                .putBoolean("bingo.rapid", true).putString("bingo.pattern", "corners")
                .putInt("cuptoss.cups", 6).putString("hotpotato.fuse", "short")
                .putString("landrush.mode", "quick").putInt("landrush.mins", 20).commit();
        for (Object[] g : GAMES) {
            String id = (String) g[0];
            ActivityController<GamesActivity> c = Robolectric.buildActivity(GamesActivity.class,
                    new Intent().putExtra("rc.game", id)).setup();
            GamesActivity a = c.get();
            key(a, KeyEvent.KEYCODE_MENU);
            for (int i = 0; i < (Integer) g[1]; i++) key(a, KeyEvent.KEYCODE_DPAD_DOWN);
            for (int i = 0; i < (Integer) g[2]; i++) key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
            key(a, KeyEvent.KEYCODE_MENU);
            View v = gameView(a);
            String watch = null;
            if (v instanceof PartyScreen) {
                Party p = ((PartyScreen) v).game();
                int cpus = 0;
                for (Party.PPlayer q : p.players.values()) {
                    if (q.cpu) {
                        cpus++;
                        watch = q.id;
                    }
                }
                assertEquals(id + " CPU seats", g[2], cpus);
            } else {
                // Bingo keeps its players to itself: a phone that never daubs watches the round.
                JSONObject s = ask(a, new JSONObject().put("game", id).put("op", "join").put("name", "WATCH"));
                watch = s.getString("id");
                assertEquals(id + " players", (Integer) g[2] + 1, s.getInt("players"));
            }
            key(a, KeyEvent.KEYCODE_DPAD_CENTER);
            JSONObject poll = new JSONObject().put("game", id).put("id", watch).put("op", "state");
            List<String> ends = Arrays.asList(((String) g[4]).split(" "));
            long until = SystemClock.uptimeMillis() + (Integer) g[3] * 60_000L;
            JSONObject s = ask(a, poll);
            while (!ends.contains(s.getString("phase")) && SystemClock.uptimeMillis() < until) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
                s = ask(a, poll);
            }
            assertTrue(id + " round ends, phase " + s.getString("phase"), ends.contains(s.getString("phase")));
            if (id.equals("bingo")) assertTrue("bingo has a winner", s.get("winner") instanceof JSONObject);
            c.pause().stop().destroy();
        }
    }

    private static void key(GamesActivity a, int code) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    /** The open game's view: the last child of the activity's root. */
    private static View gameView(GamesActivity a) {
        ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        return root.getChildAt(root.getChildCount() - 1);
    }

    /** A phone's request, through the link that carries every phone's commands to the game. */
    private static JSONObject ask(GamesActivity a, JSONObject in) throws Exception {
        return new JSONObject(a.link().answer(in));
    }
}
