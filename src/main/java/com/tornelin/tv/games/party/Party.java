package com.tornelin.tv.games.party;

import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;

import com.tornelin.tv.Sounds;
import com.tornelin.tv.games.Cpu;
import com.tornelin.tv.games.Game;
import com.tornelin.tv.games.GameMenu;
import com.tornelin.tv.games.Json;
import com.tornelin.tv.games.Kit;
import com.tornelin.tv.games.Player;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * The shared body of a party game on the TV.
 *
 * A game writes {@link #op} for what a player can do, {@link #cpuMove} for what a CPU seat decides,
 * {@link #stateFor} for what goes to each phone, and {@link #paintTable} for what is drawn. Joining, the seats,
 * the menu, music, voice and the screen are handled here.
 */
public abstract class Party extends Game implements GameMenu.Host, Cpu.Host {

    protected static final String TAG = "TorneLin";

    /** How long a player can go unseen before counting as away. */
    public static final long AWAY_MS = 15_000;

    /** How long a phone must have been quiet before a new join under the same name takes its seat. */
    static final long RECLAIM_MS = 4_000;

    /** How often the table rechecks who is away. */
    private static final long AWAY_CHECK_MS = 2_000;

    protected final Sounds sounds;
    protected final Cpu cpu;

    public final Map<String, PPlayer> players = new LinkedHashMap<>();
    public List<String> order = new ArrayList<>();

    public boolean music = true;
    public boolean voice = true;

    boolean open;
    boolean serving;

    public PartyScreen screen;

    String url;
    String linkError;

    private String news = "";
    private long newsUntil;

    protected final Kit.Timers timers = new Kit.Timers();

    /** The short tick. */
    private final Runnable tick = this::tick;
    private final Runnable awayCheck = this::awayCheck;
    private boolean ticking;

    // === Facts ================================================================================================

    public abstract String title();

    protected abstract String meta();

    protected abstract String info();

    protected abstract String blurb();

    // === Hooks ================================================================================================

    /** The lobby's heading; the title by default. */
    protected String lobbyTitle() {
        return title();
    }

    /** The join steps the lobby shows, in order. */
    protected String[] steps() {
        return new String[]{"SCAN", "TYPE YOUR NAME", "PLAY ON YOUR PHONE"};
    }

    /** The phone's page, appended to the link's address. */
    protected String phonePath() {
        return "play/" + id();
    }

    /** An extra line for the lobby, or null. */
    protected String lobbyNote() {
        return null;
    }

    /** The line at the foot of the table. */
    protected abstract String foot();

    protected int bpm() {
        return 104;
    }

    /** Volume of the crowd ambience under the music. */
    protected float crowd() {
        return 0.025f;
    }

    protected int min() {
        return 2;
    }

    protected int max() {
        return 10;
    }

    /** Whether a player has not been seen for {@link #AWAY_MS}. */
    public boolean isAway(PPlayer p) {
        return p.away(AWAY_MS);
    }

    protected boolean hasCpu() {
        return true;
    }

    /** Whether the game needs the frame tick; it only runs while this is true. */
    public boolean clockOn() {
        return false;
    }

    /** Spoken when the party opens; null to stay silent. */
    protected String welcome() {
        return null;
    }

    /** The scene under the game. */
    protected String stageKey() {
        return "";
    }

    protected String[] stage() {
        return null;
    }

    protected Party(Game.Host host) {
        super(host);
        sounds = host.sounds();
        cpu = new Cpu(this);
    }

    /**
     * Prefs are read before reset() and before the screen is built, so both see the saved music,
     * voice and game settings.
     */
    protected final void setup() {
        SharedPreferences p = host.prefs();
        music = p.getBoolean(id() + ".music", true);
        voice = p.getBoolean(id() + ".voice", true);
        loadPrefs(p);
        reset();
        screen = new PartyScreen(host.activity(), this);
    }

    protected void loadPrefs(SharedPreferences p) {
    }

    protected void savePrefs(SharedPreferences.Editor e) {
    }

    public Game.Host host() {
        return host;
    }

    @Override
    public View view() {
        return screen;
    }

    public boolean isOpen() {
        return open;
    }

    protected final void savePrefs() {
        SharedPreferences.Editor e = host.prefs().edit()
            .putBoolean(id() + ".music", music)
            .putBoolean(id() + ".voice", voice);
        savePrefs(e);
        e.apply();
    }

    // === People ===============================================================================================

    public List<PPlayer> list() {
        // Follows seat order; ids in order with no entry in players are skipped.
        List<PPlayer> out = new ArrayList<>(order.size());
        for (String id : order) {
            PPlayer p = players.get(id);
            if (p != null) {
                out.add(p);
            }
        }
        return out;
    }

    public PPlayer player(String id) {
        return id == null ? null : players.get(id);
    }

    protected abstract String phase();

    public String url() {
        return url;
    }

    public String linkError() {
        return linkError;
    }

    public String newsNow() {
        // Uses wall-clock time, like newsUntil in news(); once the deadline passes the foot shows
        // an empty line.
        return System.currentTimeMillis() < newsUntil ? news : "";
    }

    // === The TV's own tools ===================================================================================

    /** Run something later on the game's timers. */
    public void later(long ms, Runnable r) {
        timers.later(ms, r);
    }

    /** Show a line on a player's phone. */
    public void tell(PPlayer p, String line) {
        if (p == null) {
            return;
        }
        p.msgText = line;
        p.msgAt = System.currentTimeMillis();
    }

    /** Put a line on the table's foot for a while. */
    public void news(String s) {
        news(s, 4500);
    }

    public void news(String s, long ms) {
        news = s;
        newsUntil = System.currentTimeMillis() + ms;
        if (screen != null) {
            screen.renderFoot();
        }
        // Renders the foot again just after the line expires so it clears; without this the old
        // line would stay until something else repaints.
        timers.later(ms + 100, () -> {
            if (screen != null) {
                screen.renderFoot();
            }
        });
    }

    /** Speak, if the voice is on. */
    public void speak(String line) {
        // Null or empty lines are never spoken; the music is ducked for however long say()
        // reports.
        if (voice && line != null && !line.isEmpty()) {
            sounds.duck(host.speech().say(line));
        }
    }

    /** The big line over the stage. */
    public void banner(String text, String color) {
        if (screen != null && open) {
            screen.banner(text, color);
        }
    }

    public void confetti() {
        if (screen != null && open) {
            screen.confetti();
        }
    }

    public void render() {
        if (!open || screen == null) {
            return;
        }
        screen.render();
        ensureTicking();
    }

    /** A tap on the table. */
    public void tapTable() {
        tap();
    }

    /** A tap on the table itself - the click, then the game's primary action. */
    void tap() {
        // Taps are ignored while the menu is open; the menu takes its own input.
        if (screen.menu.isOpen()) {
            return;
        }
        click();
        primary();
        render();
    }

    /** The menu opening by touch - the same as back on the remote. */
    void touchMenu() {
        if (screen.menu.isOpen()) {
            return;
        }
        click();
        openMenu();
    }

    // Sound effects.

    public void click() {
        sounds.play("sfx_click");
    }

    public void clack() {
        sounds.play("sfx_clack");
    }

    public void buzz() {
        sounds.play("sfx_buzz");
    }

    public void sting() {
        sounds.play("sfx_sting");
    }

    public void crash() {
        sounds.play("sfx_crash");
    }

    public void fanfare() {
        sounds.play("sfx_fanfare");
    }

    public void rattle(float volume) {
        sounds.play("sfx_rattle", volume);
    }

    public void drumroll(float volume) {
        sounds.play("sfx_drumroll", volume);
    }

    public void applause(float volume) {
        sounds.play("sfx_applause_long", volume);
    }

    public void roll(float volume) {
        sounds.play("sfx_roll", volume);
    }

    public void sadTrombone() {
        sounds.play("sfx_sad_trombone");
    }

    public boolean menuOpen() {
        return screen != null && screen.menu.isOpen();
    }

    /**
     * One clock tick: advances the game's frame unless the menu is open, then refreshes the table.
     */
    private void tick() {
        // Cleared first so ensureTicking() below can queue the next tick; at most one tick is ever
        // pending.
        ticking = false;
        if (!open) {
            return;
        }
        // The clock pauses while the menu is open.
        if (!screen.menu.isOpen()) {
            frame(System.currentTimeMillis());
        }
        screen.tick();
        ensureTicking();
    }

    /**
     * Schedules the next tick while the game is open and wants a clock.
     */
    private void ensureTicking() {
        // The clock only runs while the game is open and clockOn() is true; once clockOn() turns
        // false the chain ends until the next render().
        if (ticking || !open || !clockOn()) {
            return;
        }
        ticking = true;
        // One tick every 250 ms.
        screen.postDelayed(tick, 250);
    }

    private void stopTicking() {
        if (screen != null) {
            screen.removeCallbacks(tick);
        }
        ticking = false;
    }

    /** Whether a CPU seat is to move now. */
    protected abstract boolean cpuNext();

    protected abstract Json cpuMove(Json state, Map<String, Object> memory);

    protected boolean chooseItem(String id, int index) {
        return false;
    }

    /** Called on each tick with the current time. */
    protected void frame(long now) {
    }

    protected abstract void layout(PartyScreen screen);

    protected abstract void buildLayers(PartyScreen screen);

    protected void paintTable(Canvas canvas, PartyScreen screen) {
    }

    protected void paintStageExtra(Canvas c, RectF stage, float scale) {
    }

    protected float stageExtraHeight(float unit, float width) {
        return 0;
    }

    /** What goes to one phone. */
    protected abstract void stateFor(Json s, PPlayer p);

    protected Json ownState(PPlayer p) {
        return null;
    }

    protected void publicPlayer(Json j, PPlayer p) {
    }

    /**
     * One move from a player. Return null or an empty string if it was handled, or a line for the phone.
     */
    protected abstract String op(PPlayer p, JSONObject in);

    /** Removes a player and their seat. */
    protected void removePlayer(String id) {
        PPlayer p = players.get(id);
        if (p == null) {
            return;
        }
        // onLeave runs while the player is still in players and order.
        onLeave(p);
        players.remove(id);
        order.remove(id);
    }

    protected void onJoin(PPlayer p) {
    }

    protected void onLeave(PPlayer p) {
    }

    // Cpu.Host
    @Override
    public String game() {
        return id();
    }

    @Override
    public Json request(JSONObject in) {
        return handleJson(in);
    }

    @Override
    public Json strategy(Json state, Map<String, Object> mine) {
        return cpuMove(state, mine);
    }

    @Override
    public void seated(String id) {
        PPlayer p = players.get(id);
        if (p != null) {
            p.cpu = true;
        }
        render();
    }

    @Override
    public void remove(String id) {
        removePlayer(id);
        render();
    }

    // A CPU only moves while the menu is closed.
    @Override
    public boolean waiting() {
        // CPU seats never move while the menu is open.
        return screen != null && !screen.menu.isOpen() && cpuNext();
    }

    @Override
    public void next() {
        primary();
        render();
    }

    // === Requests =============================================================================================

    @Override
    public String handle(JSONObject in) {
        return handleJson(in).toString();
    }

    Json handleJson(JSONObject in) {
        // After stop(), every request, joins included, gets this error.
        if (!serving) {
            return Json.error(title() + " IS NOT RUNNING ON THE TV RIGHT NOW");
        }
        if (in == null) {
            return Json.error("BAD REQUEST");
        }
        if (!id().equals(Json.field(in, "game"))) {
            return Json.error("THE TV IS PLAYING " + title() + " NOW. SCAN THE CODE ON THE TV AGAIN.");
        }
        Object pidRaw = Json.field(in, "id");
        // A missing or non-string id counts as unknown.
        PPlayer me = pidRaw instanceof String ? players.get(pidRaw) : null;
        Object op = Json.field(in, "op");

        if ("join".equals(op)) {
            // A repeated join from a seated phone gets its state back and never a second seat.
            if (me != null) {
                // Already seated: just send the state.
                return stateFor(me);
            }
            Object nameRaw = Json.field(in, "name");
            String name = Kit.cleanName(nameRaw, 14);
            if (name.isEmpty()) {
                return Json.error("ENTER YOUR NAME");
            }
            // A human joining under the name of a seat that has gone quiet takes that seat back.
            PPlayer quiet = Json.truthy(Json.field(in, "cpu")) ? null : quietSeat(name);
            if (quiet != null) {
                quiet.lastSeen = System.currentTimeMillis();
                rejoined(quiet);
                click();
                render();
                return stateFor(quiet);
            }
            if (players.size() >= max()) {
                return Json.error(fullError());
            }
            // Make the name unique among the players.
            Set<String> taken = new HashSet<>();
            for (PPlayer other : players.values()) {
                taken.add(other.name);
            }
            String unique = name;
            // Adds a number until the name is free. If SAM and SAM 2 are taken, SAM 2 then SAM 3
            // is tried. The base is cut to 11 so the suffix fits next to it.
            for (int n = 2; taken.contains(unique); n++) {
                unique = Kit.slice(Kit.cleanName(nameRaw, 14), 11) + " " + n;
            }
            PPlayer p = new PPlayer(Kit.token(), unique);
            players.put(p.id, p);
            order.add(p.id);
            onJoin(p);
            joined(unique);
            click();
            render();
            return stateFor(p);
        }

        // Any other op from an unknown id tells the phone to join again.
        if (me == null) {
            return Json.error("REJOIN").set("rejoin", true);
        }
        // Every request from a seated phone, state polls included, counts as being seen; isAway
        // and quietSeat both go by this.
        me.lastSeen = System.currentTimeMillis();

        if ("state".equals(op)) {
            return stateFor(me);
        }

        String err;
        try {
            err = op(me, in);
            // Null and empty both mean handled. A failing move becomes a generic line, and the
            // table still renders and the phone still gets its state.
            if (err == null) {
                err = "";
            }
        } catch (RuntimeException e) {
            Log.w(TAG, id() + ": move failed", e);
            err = "THE TV HAD A PROBLEM WITH THAT";
        }
        render();
        Json out = stateFor(me);
        if (!err.isEmpty()) {
            out.set("error", err);
        }
        return out;
    }

    protected String fullError() {
        return "THE GAME IS FULL";
    }

    protected void joined(String name) {
        news(name + " JOINED");
    }

    protected void rejoined(PPlayer p) {
        news(p.name + " IS BACK");
    }

    /**
     * A human seat with this name that has not been seen for {@link #RECLAIM_MS}.
     */
    private PPlayer quietSeat(String name) {
        long now = System.currentTimeMillis();
        for (PPlayer p : players.values()) {
            // Only a human seat quiet for more than RECLAIM_MS matches, compared without case. A
            // phone still polling keeps its seat.
            if (!p.cpu && p.name.equalsIgnoreCase(name) && now - p.lastSeen > RECLAIM_MS) {
                return p;
            }
        }
        return null;
    }

    // === Phone states =========================================================================================

    Json stateFor(PPlayer me) {
        // A non-null ownState replaces the whole reply, including the shared fields below.
        Json own = ownState(me);
        if (own != null) {
            return own;
        }
        List<Json> all = new ArrayList<>();
        for (PPlayer p : list()) {
            Json o = Json.obj().set("id", p.id).set("name", p.name)
                .set("away", isAway(p)).set("cpu", p.cpu);
            publicPlayer(o, p);
            all.add(o);
        }
        Json out = Json.obj()
            .set("ok", true)
            .set("game", id())
            .set("id", me.id)
            .set("name", me.name)
            .set("players", all)
            .set("news", newsNow())
            .set("message", me.msgText == null ? null
                : Json.obj().set("text", me.msgText).set("at", me.msgAt));
        stateFor(out, me);
        return out;
    }

    // === Lifecycle ============================================================================================

    @Override
    public void start() {
        // Starting twice does nothing; stop() must run first.
        if (open) {
            return;
        }
        open = true;
        serving = true;
        // The timers may have been closed by an earlier stop.
        timers.reopen();
        players.clear();
        order.clear();
        news = "";
        newsUntil = 0;
        reset();
        cpu.start();
        url = null;
        linkError = null;
        render();
        applyMusic();
        String welcome = welcome();
        if (welcome != null) {
            timers.later(1000, () -> speak(welcome));
        }
        timers.later(1500, () -> screen.prebuild());
        // Starts the away refresh, which re-posts itself until stop() removes it.
        screen.postDelayed(awayCheck, AWAY_CHECK_MS);
        host.link().start(this::handle, (url, online, err) -> {
            // A link that reports after stop() is ignored.
            if (!open) {
                return;
            }
            // A trailing slash on the base is dropped so exactly one slash joins it to
            // phonePath().
            this.url = url == null ? null : url.replaceFirst("/$", "") + "/" + phonePath();
            this.linkError = err;
            if (url != null) {
                Log.i(TAG, id() + ": join at " + this.url + (online ? "" : " (home network only)"));
            }
            screen.setUrl(this.url);
            render();
        });
    }

    @Override
    public void stop() {
        // Runs once per start; a second stop returns here.
        if (!open && !serving) {
            return;
        }
        open = false;
        serving = false;
        stopTicking();
        screen.removeCallbacks(awayCheck);
        screen.menu.close();
        timers.close();
        cpu.stop();
        players.clear();
        order.clear();
        host.link().stop();
        host.speech().stop();
        screen.stopAnimations();
        Cards.forget();
    }

    protected abstract void reset();

    /** Closes the menu. */
    @Override
    public void close() {
        screen.menu.close();
        render();
    }

    /** Refreshes the table every {@link #AWAY_CHECK_MS} while anyone is seated, so away players show. */
    private void awayCheck() {
        // Once closed, the chain is not re-posted.
        if (!open) {
            return;
        }
        if (!players.isEmpty()) {
            screen.tick();
        }
        screen.postDelayed(awayCheck, AWAY_CHECK_MS);
    }

    // === The table's menu =====================================================================================

    @Override
    public List<GameMenu.Item> items() {
        List<GameMenu.Item> items = new ArrayList<>();
        items.add(new GameMenu.Item("resume", "BACK TO " + title(), null));
        if (hasCpu()) {
            items.add(new GameMenu.Item("cpu", "CPU PLAYERS",
                cpu.count() > 0 ? String.valueOf(cpu.count()) : "NONE"));
        }
        items.addAll(menu());
        items.add(new GameMenu.Item("music", "MUSIC", music ? "ON" : "OFF"));
        items.add(new GameMenu.Item("voice", "ANNOUNCER", voice ? "ON" : "OFF"));
        items.add(new GameMenu.Item("away", "REMOVE AWAY PLAYERS", null));
        items.add(new GameMenu.Item("exit", "EXIT " + title(), null));
        return items;
    }

    /** The game's own options. */
    protected List<GameMenu.Item> menu() {
        return new ArrayList<>();
    }

    /** The menu's subtitle. */
    protected String menuModel() {
        return "MENU";
    }

    protected String right() {
        return "";
    }

    private void openMenu() {
        screen.menu.open(title(), menuModel());
        render();
    }

    @Override
    public void choose(String id, int dir) {
        click();
        GameMenu m = screen.menu;
        switch (id) {
            // Returns to skip the refresh below, since the menu is already closed.
            case "resume" -> {
                close();
                return;
            }
            case "cpu" -> {
                if (dir < 0) {
                    String out = cpu.remove();
                    if (!out.isEmpty()) {
                        news(out + " LEFT THE TABLE");
                    }
                } else {
                    String say = cpu.add();
                    if (!say.isEmpty()) {
                        m.say(say);
                    }
                }
            }
            case "away" -> {
                List<PPlayer> gone = new ArrayList<>();
                List<String> goneNames = new ArrayList<>();
                for (PPlayer p : list()) {
                    if (isAway(p)) {
                        gone.add(p);
                        goneNames.add(p.name);
                    }
                }
                String say;
                if (goneNames.isEmpty()) {
                    say = "NOBODY IS AWAY";
                } else {
                    say = "REMOVED " + String.join(", ", goneNames);
                }
                m.say(say);
                if (!goneNames.isEmpty()) {
                    news(say, 3000);
                }
                // Names are collected and announced first, then the seats are removed.
                for (PPlayer p : gone) {
                    removePlayer(p.id);
                }
            }
            case "music" -> {
                music = !music;
                savePrefs();
                applyMusic();
            }
            case "voice" -> {
                voice = !voice;
                savePrefs();
                if (!voice) {
                    host.speech().stop();
                }
            }
            case "exit" -> {
                // The menu is closed before leaving, so it is not open if the game starts again.
                m.close();
                host.exitGame();
                return;
            }
            default -> {
                // An item the game handles closes the menu; otherwise the menu stays open and
                // refreshes. Prefs are saved either way.
                if (chooseItem(id, dir)) {
                    savePrefs();
                    close();
                    return;
                }
                savePrefs();
            }
        }
        m.refresh();
        render();
    }

    @Override
    public void applyMusic() {
        // Does nothing while closed; start() calls it again on opening.
        if (!open) {
            return;
        }
        if (music) {
            sounds.show(bpm());
            sounds.crowd(crowd());
        } else {
            sounds.stopMusic();
            sounds.stopAmbience();
        }
    }

    @Override
    public boolean key(String action) {
        // With the menu open, every key goes to it; only up and down click.
        if (screen.menu.isOpen()) {
            if (action.equals("up") || action.equals("down")) {
                click();
            }
            return screen.menu.key(action);
        }
        switch (action) {
            case "back", "menu", "hold" -> {
                click();
                openMenu();
                return true;
            }
            case "ok" -> {
                primary();
                render();
                return true;
            }
            // Other keys are consumed so they do nothing else while at the table.
            default -> {
                return true;
            }
        }
    }

    protected abstract void primary();

    /** A player with a line for their phone. */
    public static class PPlayer extends Player {
        public String msgText;
        public long msgAt;

        public PPlayer(String id, String name) {
            super(id, name);
        }
    }
}
