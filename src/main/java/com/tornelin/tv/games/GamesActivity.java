package com.tornelin.tv.games;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.tornelin.tv.GamesBridge;
import com.tornelin.tv.Sounds;
import com.tornelin.tv.games.bingo.Bingo;
import com.tornelin.tv.games.blackjack.Blackjack;
import com.tornelin.tv.games.blanks.BadAnswers;
import com.tornelin.tv.games.cuptoss.CupToss;
import com.tornelin.tv.games.holdem.Holdem;
import com.tornelin.tv.games.hotpotato.HotPotato;
import com.tornelin.tv.games.imposter.Imposter;
import com.tornelin.tv.games.landrush.LandRush;
import com.tornelin.tv.games.seabattle.SeaBattle;
import com.tornelin.tv.games.wildcards.WildCards;

/**
 * The Games hub: a carousel of games (the hall). Pick a game and it opens full-screen; back returns
 * to the carousel.
 *
 * <p>Keys are read off the raw key event so the page and channel keys work as well as the D-pad and OK.</p>
 */
public class GamesActivity extends Activity implements Game.Host, HallView.Host {

    private static final long LONG_PRESS_MS = 550;

    private SharedPreferences prefs;
    private Sounds sounds;
    private Speech speech;
    private PhoneLink link;
    private boolean touch;        // running on a phone (touch): drive the screen, keep it awake & bright
    private FrameLayout root;
    private HallView hall;
    private Game game;            // the open game, or null on the hall
    private String resumeGame;    // a game to reopen once visible again (survives backgrounding)
    private long lastBack;        // dedupe double back dispatch

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        GamesBridge.applyLook(this);               // before any view
        setVolumeControlStream(AudioManager.STREAM_MUSIC); // so the volume keys match the in-app sound volume
        touch = GamesBridge.touch(this);
        if (touch) GamesBridge.phoneWindow(this);
        prefs = getSharedPreferences("games", MODE_PRIVATE);
        sounds = Sounds.get(this);
        sounds.setEffects(GamesBridge.effects(this));
        sounds.preload("sfx_click", "sfx_rattle", "sfx_clack", "sfx_roll", "sfx_buzz", "sfx_sting",
                "sfx_drumroll", "sfx_crash", "sfx_fanfare", "sfx_applause_long", "sfx_sad_trombone");
        speech = new Speech(this);
        speech.warm();                             // spin up the TTS engine ahead of the first voice line
        link = new PhoneLink(this);

        root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        hall = new HallView(this, this);
        root.addView(hall, new FrameLayout.LayoutParams(-1, -1));
        setContentView(root);
        // Android 13+: intercept the system back at the window level and deliver it to key("back").
        if (Build.VERSION.SDK_INT >= 33) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT, () -> key("back"));
        }
        // Launched with a game id — open that game now.
        String start = getIntent() == null ? null : getIntent().getStringExtra("rc.game");
        // Selecting first puts the carousel on this game when it is later exited.
        if (start != null) { hall.select(start); pick(start); }
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String start = intent == null ? null : intent.getStringExtra("rc.game");
        if (start == null) return;
        // If the requested game is already open, the intent is ignored and its state is kept.
        // startGame closes the open game itself, once the new id has made one.
        if (game == null || !game.id().equals(start)) {
            hall.select(start);
            pick(start);
        }
    }

    @Override protected void onStart() {
        super.onStart();
        if (touch) GamesBridge.phoneWindow(this);  // re-assert each time we're brought forward
        // Reopen the game that was open when we went to the background.
        if (resumeGame != null && game == null) {
            // resumeGame is cleared before reopening, so the reopen happens once.
            String back = resumeGame;
            resumeGame = null;
            startGame(back);
        }
    }

    @Override protected void onResume() {
        super.onResume();
        if (game != null) game.applyMusic();
    }

    @Override protected void onPause() {
        super.onPause();
        speech.stop();
        // Music and ambience are stopped only while a game is open. onResume restarts the game's
        // music.
        if (game != null) { sounds.stopMusic(); sounds.stopAmbience(); }   // don't loop in the background
    }

    @Override protected void onStop() {
        super.onStop();
        // The game is torn down on every stop and only its id is kept, so onStart reopens it
        // fresh.
        if (game != null) {                         // app went to the background — remember where to resume
            resumeGame = game.id();
            closeGame();
        }
        hall.release();
    }

    @Override protected void onDestroy() {
        if (game != null) closeGame();
        link.stop();
        speech.shutdown();
        Art.forgetBalls();
        super.onDestroy();
    }

    // --- keys ---

    @Override public boolean dispatchKeyEvent(KeyEvent e) {
        int code = e.getKeyCode();
        int action = e.getAction();
        // Back / escape: fire key("back") on the UP so a quick tap registers once.
        if (code == KeyEvent.KEYCODE_BACK || code == KeyEvent.KEYCODE_ESCAPE) {
            // A cancelled UP sends nothing. Consuming both DOWN and UP keeps the framework's own
            // back handling from also finishing the activity.
            if (action == KeyEvent.ACTION_UP && !e.isCanceled()) key("back");
            return true;
        }
        // OK / centre: tap = ok (on release), hold = hold (once, while held).
        if (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER
                || code == KeyEvent.KEYCODE_NUMPAD_ENTER) {
            if (action == KeyEvent.ACTION_DOWN) {
                // The first DOWN of each press clears okLong, so an earlier hold doesn't swallow
                // the next tap.
                if (e.getRepeatCount() == 0) okLong = false;
                else if (!okLong && (e.isLongPress() || e.getEventTime() - e.getDownTime() >= LONG_PRESS_MS)) {
                    okLong = true; key("hold");
                }
            } else if (action == KeyEvent.ACTION_UP && !okLong && !e.isCanceled()) key("ok");
            return true;
        }
        String cmd = keyName(code);
        // Keys the games don't use, such as volume, go to the normal dispatch.
        if (cmd == null) return super.dispatchKeyEvent(e);
        // Only DOWN sends the command, so a held D-pad key repeats it on each auto-repeat DOWN.
        if (action == KeyEvent.ACTION_DOWN) key(cmd);
        return true;
    }

    private boolean okLong;
    /** Remote key → the game command, or null for keys the games don't use. */
    private static String keyName(int code) {
        switch (code) {
            case KeyEvent.KEYCODE_PAGE_UP: case KeyEvent.KEYCODE_CHANNEL_UP: return "chup";
            case KeyEvent.KEYCODE_PAGE_DOWN: case KeyEvent.KEYCODE_CHANNEL_DOWN: return "chdown";
            case KeyEvent.KEYCODE_DPAD_LEFT: return "left";
            case KeyEvent.KEYCODE_DPAD_RIGHT: return "right";
            case KeyEvent.KEYCODE_DPAD_UP: return "up";
            case KeyEvent.KEYCODE_DPAD_DOWN: return "down";
            case KeyEvent.KEYCODE_MEDIA_PLAY: case KeyEvent.KEYCODE_MEDIA_PAUSE: return "ok";
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: return "ok";
            case KeyEvent.KEYCODE_MENU: case KeyEvent.KEYCODE_SETTINGS: return "menu";
            default: return null;
        }
    }

    private void key(String cmd) {
        // Dedupe double-dispatch: drop a back command landing within 150ms of the last one.
        if (cmd.equals("back")) {
            long now = SystemClock.uptimeMillis();
            if (now - lastBack < 150) return;
            lastBack = now;
        }
        if (game != null) game.key(cmd);
        else hall.key(cmd);
    }

    // --- Game.Host / HallView.Host ---

    @Override public void pick(String id) { startGame(id); }

    @Override public void leave() { finish(); }

    @Override public void click() { sounds.play("sfx_click"); }

    /**
     * Unknown ids return null, and startGame then does nothing.
     */
    private Game create(String id) {
        switch (id) {
            case "bingo":     return new Bingo(this);
            case "holdem":    return new Holdem(this);
            case "landrush":  return new LandRush(this);
            case "seabattle": return new SeaBattle(this);
            case "hotpotato": return new HotPotato(this);
            case "imposter":  return new Imposter(this);
            case "blanks":    return new BadAnswers(this);
            case "cuptoss":   return new CupToss(this);
            case "blackjack": return new Blackjack(this);
            case "cards":     return new WildCards(this);
            default:          return null;
        }
    }

    private void startGame(String id) {
        Game g = create(id);
        if (g == null) return;
        // The current game closes only once the new id has produced a game, so an unknown id
        // leaves it open.
        if (game != null) closeGame();
        game = g;
        resumeGame = null;
        root.addView(g.view(), new FrameLayout.LayoutParams(-1, -1));
        hall.setVisibility(View.GONE);
        hall.release();
        // Screen stays on only while a game is open. closeGame clears the flag.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        g.start();
    }

    private void closeGame() {
        // The field is cleared before stop(), so a nested close during stop() finds null and
        // returns.
        Game g = game;
        game = null;
        if (g == null) return;
        g.stop();
        root.removeView(g.view());
        getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override public Sounds sounds() { return sounds; }

    @Override public Speech speech() { return speech; }

    @Override public PhoneLink link() { return link; }

    @Override public SharedPreferences prefs() { return prefs; }

    @Override public boolean touch() { return touch; }

    @Override public void exitGame() {                   // dropped from a game back onto the carousel
        Game g = game;
        if (g == null) return;
        String id = g.id();
        closeGame();
        // closeGame leaves music, ambience and speech alone, so leaving for the carousel silences
        // them here.
        sounds.stopMusic();
        sounds.stopAmbience();
        speech.stop();
        // The carousel is reselected on the game just left before it is shown again.
        hall.select(id);
        hall.setVisibility(View.VISIBLE);
    }

    @Override public Activity activity() { return this; }
}
