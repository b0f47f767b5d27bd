/*
 * Runs a Bingo caller on the TV. Phones send JSON requests to handle, and CPU bots send theirs
 * through request into handleJson; these join players, record marks and start claims, and each
 * reply is that player's snapshot from stateFor. A frame pump (frame, ensureTicking) calls
 * callBall once nextAt passes. callBall, dropBall and reveal then chain through timers and screen
 * callbacks, each carrying the game number so a ball from an earlier game is dropped. The phase
 * string (lobby, calling, paused, claim, over) is the shared state every path checks: primary
 * advances it, startClaim and finishClaim run the claim step, and newGame resets it. start must
 * run before requests are served, and stop tears down timers, link, speech and players.
 */
package com.tornelin.tv.games.bingo;

import android.content.SharedPreferences;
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
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * TV/party Bingo.
 * <p>The shared screen is the caller console: it picks the win pattern, deals
 * each player a 5x5 card, calls the numbers, checks Bingo claims and plays the
 * music, crowd and winner effects. Each phone holds its own card with
 * tap-to-mark (or auto-daub) and a Bingo button the TV checks.
 *
 * <p>Pattern, call speed, rapid call, music, daubing, voice and the CPU count
 * are set from the host menu ({@link #patternPref}, {@link #speed}, {@link #rapid},
 * {@link #music}, {@link #caller}, {@link #daub}).
 */
public final class Bingo extends Game implements GameMenu.Host, Cpu.Host {
    static final String TAG = "TorneLin";
    /**
     * SIZE is the card side. FREE is the centre index of the row-major 25-square card (row 2 * 5 +
     * column 2 = 12). MAX_PLAYERS caps joins, counting CPU seats.
     */
    static final int SIZE = 5, FREE = 12, MAX_PLAYERS = 20;
    /** After this long without a request, REMOVE AWAY PLAYERS may drop a player. */
    static final long AWAY_MS = 15_000;
    /** Length of a claim check after the drumroll lead-in. */
    static final long CHECK_MS = 3000;
    /** Auto-call choices in seconds. */
    static final int[] SPEEDS = {6, 10, 15, 20};
    /** Orb spin milliseconds - normal and rapid. */
    static final int[] SPIN = {1400, 520};
    /** Ball drop duration, normal / rapid. */
    static final int[] DROP = {560, 320};
    /** Ball rise duration, normal / rapid. */
    static final int[] RISE = {900, 480};
    /** The show's band plays one tune at a faster tempo for RAPID CALL. */
    static final int[] BAND_BPM = {118, 142};
    /** Rapid call schedules a ball every two and a half seconds. */
    static final float RAPID_SEC = 2.5f;

    /**
     * While false, render, reveal, frame, ensureTicking and applyMusic do nothing, so late timer
     * or link callbacks cannot draw or play.
     */
    boolean open;
    /**
     * Gates handleJson; set by start and cleared by stop together with open.
     */
    boolean serving;
    /** Game number; stale ball callbacks from an earlier game are ignored. */
    int game;
    /**
     * Set by callBall and cleared by reveal, so only one ball is in flight; callBall refuses to
     * start another, and frame does not call it, while this is set.
     */
    boolean busy;
    /**
     * True while a frame callback is posted, so ensureTicking never queues a second one.
     */
    private boolean ticking;

    // --- settings (set from the host menu, saved to prefs) ---
    int speed = 10; // one of SPEEDS
    String caller = "tts"; // tts / off
    String music = "show"; // show (band) / crowd / off
    String patternPref = "rotate"; // rotate or one of Pattern.ALL
    String daub = "hand"; // by hand / auto
    /** RAPID CALL: toggled from Up or the menu, a ball every {@link #RAPID_SEC}. */
    boolean rapid;
    /**
     * When Up last toggled rapid call; key ignores Up presses within 700 ms of it.
     */
    private long rapidToggledAt;

    // --- server phase: lobby | calling | paused | claim | over ---
    String phase = "lobby";
    /**
     * Wall-clock milliseconds at which frame may pull the next ball; reveal sets it to now plus
     * interval(), and primary, cycleSpeed, setRapid and the failed-claim path reschedule it.
     */
    long nextAt;

    // --- state ---
    Pattern pattern = Pattern.ALL.get(0);
    /**
     * deck holds the undrawn numbers in shuffled order and is drawn from its end; called lists
     * revealed numbers in reveal order, which is what phones receive.
     */
    final List<Integer> deck = new ArrayList<>(), called = new ArrayList<>();
    /**
     * Indexed by ball number 1..75, so 76 slots; slot 0 is never set, which is also the free
     * square's value, so daubed tests FREE by index instead.
     */
    final boolean[] isCalled = new boolean[76];
    String flash = "";
    long flashUntil;
    /**
     * Keyed by token id; insertion order keeps players in join order.
     */
    final Map<String, BPlayer> players = new LinkedHashMap<>();
    /**
     * Join link reported by host.link(); null until its callback arrives.
     */
    String url;
    String linkError;

    /** One Bingo check in progress; entries in claim order. */
    static final class Claim {
        /**
         * The first entry opened the check; later presses are appended while done is false and are
         * settled by the same timer.
         */
        final List<Entry> entries = new ArrayList<>();
        /**
         * True when balls were being called as the check began, so a failed check returns to
         * calling rather than paused.
         */
        final boolean resume;
        /**
         * Set by finishClaim; from then on, a Bingo press in the claim phase gets the HOLD ON
         * message instead of joining the check.
         */
        boolean done;

        Claim(Entry entry, boolean resume) {
            entries.add(entry);
            this.resume = resume;
        }
    }

    static final class Entry {
        final BPlayer player;
        /**
         * Whether the card held a complete pattern alternative from called squares when Bingo was
         * pressed.
         */
        final boolean ok;
        /**
         * Indices of the first matching alternative; an empty array when ok is false.
         */
        final int[] line;

        Entry(BPlayer player, boolean ok, int[] line) {
            this.player = player;
            this.ok = ok;
            this.line = line;
        }
    }

    /** A phone player: its card and marks (the free square is always marked). */
    static final class BPlayer extends Player {
        /**
         * 25 numbers in row-major order, with 0 at FREE.
         */
        int[] card;
        /**
         * Card indices, not numbers, that were tapped or auto-daubed; uncalled squares may be in
         * it, and daubed filters them out.
         */
        final LinkedHashSet<Integer> marks = new LinkedHashSet<>();

        BPlayer(String id, String name) {
            super(id, name);
        }
    }

    /**
     * The current or last check; newGame and the resume after a failed check set it back to null.
     */
    Claim claim;
    /**
     * A ball that landed during a check: it is revealed after a failed check and discarded on a
     * win.
     */
    Integer heldBall;
    /**
     * Set only by a winning finishClaim; stateFor turns it into the per-player winner block.
     */
    Winner winner;

    static final class Winner {
        /**
         * Ids of every player who shares the win.
         */
        final Set<String> ids = new HashSet<>();
        String name;
        /**
         * card, marks and line come from the first honest claimer and are copies taken at the
         * moment of the win.
         */
        int[] card;
        Set<Integer> marks;
        int[] line;
    }

    final BingoScreen screen;
    /**
     * Bots created by this Cpu reach the game through request, seated and remove.
     */
    private final Cpu cpu = new Cpu(this);

    /**
     * One Runnable instance, so stopTicking's removeCallbacks finds the frame that ensureTicking
     * posted.
     */
    private final Runnable tick = this::frame;
    private final Sounds sounds;
    /**
     * stop closes these timers and start reopens them, so delayed steps from a closed game do not
     * run.
     */
    private final Kit.Timers timers = new Kit.Timers();

    public Bingo(Game.Host host) {
        super(host);
        this.sounds = host.sounds();
        // Settings are restored before the screen is built with this game.
        loadPrefs();
        screen = new BingoScreen(host.activity(), this);
    }

    @Override
    public String id() { return "bingo"; }

    Game.Host host() { return host; }

    @Override
    public View view() { return screen; }

    /** Restore the player's last settings from prefs. */
    private void loadPrefs() {
        // Each saved value is checked against its allowed set, and anything else falls back to the
        // default. For example, a stored speed of 12 is not in SPEEDS, so binarySearch (which
        // relies on SPEEDS being sorted) returns a negative index and the speed becomes 10.
        SharedPreferences p = host.prefs();
        speed = p.getInt("bingo.speed", 10);
        if (Arrays.binarySearch(SPEEDS, speed) < 0) {
            speed = 10;
        }
        caller = p.getString("bingo.caller", "tts");
        if (!("tts".equals(caller) || "off".equals(caller))) {
            caller = "tts";
        }
        music = p.getString("bingo.music", "show");
        if (!("show".equals(music) || "crowd".equals(music) || "off".equals(music))) {
            music = "show";
        }
        patternPref = p.getString("bingo.pattern", "rotate");
        if (!"rotate".equals(patternPref) && Pattern.byId(patternPref) == null) {
            patternPref = "rotate";
        }
        // Any stored daub value other than auto becomes hand.
        daub = "auto".equals(p.getString("bingo.daub", "hand")) ? "auto" : "hand";
        rapid = p.getBoolean("bingo.rapid", false);
    }

    private void savePrefs() {
        // All six settings are written together on each change; apply commits them asynchronously.
        host.prefs().edit()
                .putInt("bingo.speed", speed)
                .putString("bingo.caller", caller)
                .putString("bingo.music", music)
                .putString("bingo.pattern", patternPref)
                .putString("bingo.daub", daub)
                .putBoolean("bingo.rapid", rapid)
                .apply();
    }

    // --- public helpers ---

    /** Marks that count: called squares plus the free square. */
    Set<Integer> daubed(BPlayer p) {
        // A tapped square counts only once its number has been called, so marking ahead cannot
        // produce a win.
        Set<Integer> set = new LinkedHashSet<>();
        for (int i : p.marks) {
            if (i == FREE || isCalled[p.card[i]]) {
                set.add(i);
            }
        }
        return set;
    }

    /** Squares still missing from the closest alternative of the pattern (0 = complete). */
    int away(BPlayer p) {
        // Takes the minimum over all alternatives. For example, with alternatives row 0 and column
        // 0, and 3 of row 0 and 4 of column 0 daubed, the results are 2 and 1, so the player is 1
        // away. If the pattern has no alternatives, the result stays Integer.MAX_VALUE.
        Set<Integer> set = daubed(p);
        int best = Integer.MAX_VALUE;
        for (int[] alt : pattern.alts) {
            int missing = 0;
            for (int i : alt) {
                if (!set.contains(i)) {
                    missing++;
                }
            }
            best = Math.min(best, missing);
        }
        return best;
    }

    /** Players ranked by closeness to a win, then oldest first. */
    List<BPlayer> ranked() {
        List<BPlayer> list = new ArrayList<>(players.values());
        // Each distance is computed once before sorting, so the comparator does not rescan cards
        // on every comparison; ties fall back to the Player joined time.
        final Map<BPlayer, Integer> away = new HashMap<>();
        for (BPlayer p : list) {
            away.put(p, away(p));
        }
        Collections.sort(list, (a, b) -> {
            int dd = away.get(a) - away.get(b);
            if (dd != 0) {
                return dd;
            }
            return Long.compare(a.joined, b.joined);
        });
        return list;
    }

    /** The caller speaks only when voice is on; the music ducks under it. */
    private void voice(List<String> lines) {
        // Null lines are skipped; whatever say returns is handed to sounds.duck.
        if (!"off".equals(caller) && lines != null) {
            sounds.duck(host.speech().say(lines));
        }
    }

    /** Milliseconds between calls at the selected {@link #speed} (or rapid ball cadence). */
    long interval() {
        // For example, speed 15 gives 15000 ms, and rapid gives 2500 ms whatever the speed.
        return (long) (1000F * (rapid ? RAPID_SEC : speed));
    }

    /** Index into the timing constants: normal (0) or {@link #rapid} (1). */
    private int timing() {
        // Selects the SPIN, DROP and RISE entries; callBall captures it once per ball.
        return rapid ? 1 : 0;
    }

    /** The pattern for game {@code n} (rotating modes step with the game). */
    private Pattern patternFor(int n) {
        // A fixed choice whose id no longer resolves falls back to the first pattern.
        if (!"rotate".equals(patternPref)) {
            Pattern p = Pattern.byId(patternPref);
            return p != null ? p : Pattern.ALL.get(0);
        }
        // Rotation starts at the first pattern for game 1 and wraps: with four patterns, game 5
        // uses index 0 again.
        return Pattern.ALL.get((n - 1) % Pattern.ALL.size());
    }

    /** A fresh 5x5: column B 1-15 ... O 61-75, the {@link #FREE} square set to 0. */
    private static int[] newCard() {
        // Each column shuffles its own number range, and rows 0..4 take the first five entries.
        // Because the column ranges are disjoint and each is shuffled without repeats, no number
        // appears twice on a card.
        int[][] cols = new int[SIZE][];
        for (int c = 0; c < SIZE; c++) {
            int base = c * 15;
            cols[c] = Kit.shuffle(Kit.range(base + 1, base + 15));
        }
        int[] card = new int[SIZE * SIZE];
        for (int r = 0; r < SIZE; r++) {
            for (int c = 0; c < SIZE; c++) {
                card[r * SIZE + c] = cols[c][r];
            }
        }
        // The centre then holds 0, which no ball number matches.
        card[FREE] = 0;
        return card;
    }

    /** Begin the next game: new pattern, new deck - and new cards on every phone. */
    private void newGame() {
        // Incrementing game first makes pending dropBall and reveal callbacks from the old game
        // return early.
        game++;
        pattern = patternFor(game);
        deck.clear();
        for (int n : Kit.shuffle(Kit.range(1, 75))) {
            deck.add(n);
        }
        called.clear();
        Arrays.fill(isCalled, false);
        claim = null;
        heldBall = null;
        winner = null;
        // Cleared here because a stale reveal returns before it would reset busy, so without this
        // the new game could never call a ball.
        busy = false;
        phase = "lobby";
        for (BPlayer p : players.values()) {
            p.card = newCard();
            p.marks.clear();
            // Every card starts with only the free square marked; messages are cleared so old
            // claim results are not shown.
            p.marks.add(FREE);
            p.message = "";
        }
        screen.newGame();
        render();
    }

    /** Everything one phone needs to draw itself (each player has their own card). */
    private Json stateFor(BPlayer p) {
        // The reply carries card as an int[], marks and called as lists, and pattern alts as a
        // list; strategy casts those exact types when a bot reads its state.
        Json pat = Json.obj()
                .set("id", pattern.id).set("label", pattern.label)
                .set("alts", pattern.altList());
        Json won = null;
        if (winner != null) {
            won = Json.obj()
                    .set("name", winner.name)
                    .set("you", winner.ids.contains(p.id))
                    .set("shared", winner.ids.size() > 1);
        }
        // marks and called are copied into new lists, so the reply does not share the live
        // collections.
        return Json.obj()
                .set("ok", true).set("id", p.id).set("name", p.name).set("game", game)
                .set("phase", phase).set("rapid", rapid)
                .set("pattern", pat).set("card", p.card)
                .set("marks", new ArrayList<>(p.marks)).set("called", new ArrayList<>(called))
                .set("winner", won).set("autoDaub", "auto".equals(daub))
                .set("message", p.message == null ? "" : p.message).set("players", players.size());
    }

    // --- phone API ---

    @Override
    public String handle(JSONObject m) {
        // String form for the phone link; the reply is built by handleJson.
        return handleJson(m).toString();
    }

    /** The typed twin of {@link #handle} for the CPU players. */
    Json handleJson(JSONObject m) {
        // Checks run in this order: game serving, non-null request, then a game field naming
        // another game. A missing or falsy game field passes.
        if (!serving) {
            return Json.error("TV BINGO IS NOT RUNNING ON THE TV RIGHT NOW");
        }
        if (m == null) {
            return Json.error("BAD REQUEST");
        }
        Object gameField = Json.field(m, "game");
        if (Json.truthy(gameField) && !"bingo".equals(gameField)) {
            return Json.error("THE TV IS PLAYING TV BINGO NOW. SCAN THE CODE ON THE TV AGAIN.");
        }
        Object idField = Json.field(m, "id");
        // A missing or non-string id counts as an unknown player.
        BPlayer who = idField instanceof String ? players.get((String) idField) : null;
        Object op = Json.field(m, "op");

        if ("join".equals(op)) {
            // Join is repeatable: a known id just gets its current state back.
            if (who != null) {
                return stateFor(who);
            }
            Object nameField = Json.field(m, "name");
            String name = Kit.cleanName(nameField, 16);
            if (name.isEmpty()) {
                return Json.error("ENTER YOUR NAME");
            }
            if (players.size() >= MAX_PLAYERS) {
                return Json.error("THE HALL IS FULL");
            }
            Set<String> taken = new HashSet<>();
            for (BPlayer p : players.values()) {
                taken.add(p.name);
            }
            // Duplicate names get a number: if ANN is taken the player becomes ANN 2, then ANN 3.
            // The base is cut to 13 characters, so the name and a suffix of up to two digits stay
            // within 16 characters.
            for (int n = 2; taken.contains(name); n++) {
                name = Kit.slice(Kit.cleanName(nameField, 16), 13) + " " + n;
            }
            BPlayer p = new BPlayer(Kit.token(), name);
            p.card = newCard();
            p.marks.add(FREE);
            players.put(p.id, p);
            // The player is added mid-game with a fresh card; their marks hold only the free
            // square.
            setFlash(name + " JOINED THE GAME");
            sounds.play("sfx_click");
            render();
            return stateFor(p);
        }

        if (who == null) {
            // Any op other than join from an unknown id asks the phone to join again.
            return Json.error("REJOIN").set("rejoin", true);
        }
        // lastSeen feeds p.away for the REMOVE AWAY PLAYERS action.
        who.lastSeen = System.currentTimeMillis();

        if ("mark".equals(op)) {
            double raw = Json.num(Json.field(m, "index"));
            // A non-integer index becomes -1. Out-of-range indices, the free square and any mark
            // after the game is over are ignored, and the state is still returned.
            int i = Json.isInteger(raw) ? (int) raw : -1;
            if (i >= 0 && i < SIZE * SIZE && i != FREE && !"over".equals(phase)) {
                if (Json.truthy(Json.field(m, "on"))) {
                    who.marks.add(i);
                } else {
                    who.marks.remove(i);
                }
                // During a check the claim message is kept, so a tap does not erase CHECKING YOUR
                // CARD.
                if (!"claim".equals(phase)) {
                    who.message = "";
                }
                screen.renderPlayers();
            }
            return stateFor(who);
        }
        if ("bingo".equals(op)) {
            // Bingo presses in the over or lobby phase, or during an already settled check, only
            // get a message. Presses while calling or paused, or during a running check, go to
            // startClaim.
            if ("over".equals(phase)) {
                who.message = winner != null ? winner.name + " ALREADY WON THIS GAME"
                        : "THIS GAME IS OVER";
            } else if ("lobby".equals(phase)) {
                who.message = "THE GAME HASN'T STARTED YET";
            } else if ("claim".equals(phase)
                    && (claim == null || claim.done)) {
                who.message = "HOLD ON, THE TV IS CHECKING ANOTHER CARD";
            } else {
                startClaim(who);
            }
            return stateFor(who);
        }
        // Unknown or missing ops act as a poll and return the player's state.
        return stateFor(who);
    }

    // --- Cpu.Host: a CPU player is a real keypad with a card ---

    @Override
    public String game() {
        return "bingo";
    }

    @Override
    public Json request(JSONObject m) {
        return handleJson(m);
    }

    @Override
    public void seated(String id) {
        BPlayer p = players.get(id);
        if (p != null) {
            // Flags the seat as a CPU player on the Player record.
            p.cpu = true;
        }
        render();
    }

    @Override
    public void remove(String id) {
        players.remove(id);
        render();
    }

    // --- Cpu.Host: menu flow and bot strategy ---

    @Override
    public boolean waiting() {
        // True between games with the menu closed: after a game ends, or in the lobby once a later
        // game has been dealt; next then presses the console button.
        return !screen.menu.isOpen()
                && ("over".equals(phase) || ("lobby".equals(phase) && game > 1));
    }

    @Override
    public void next() {
        primary();
    }

    /** Mark the first called number not yet marked; otherwise call Bingo once a line is complete. */
    @Override
    public Json strategy(Json req, Map<String, Object> m) {
        // A null return makes no move. Bots stop in the lobby, after the game is over and once a
        // winner exists.
        Object cardField = req.get("card");
        String phase = req.text("phase");
        if (!(cardField instanceof int[]) || "lobby".equals(phase) || "over".equals(phase)
                || req.get("winner") != null) {
            return null;
        }
        int[] card = (int[]) cardField;
        // Uses the called list the phone received, not isCalled. mine always contains FREE, so
        // alternatives through the centre can complete.
        Set<Integer> mine = new HashSet<>((List<Integer>) req.get("marks"));
        Set<Integer> heard = new HashSet<>((List<Integer>) req.get("called"));
        for (int i = 0; i < card.length; i++) {
            if (i != FREE && !mine.contains(i) && heard.contains(card[i])) {
                // Marks one square per request, after a random 450..1350 ms think time; with auto
                // daub every called square is already marked, so the bot goes straight to the
                // Bingo check.
                return Json.obj().set("op", "mark").set("index", i).set("on", true)
                        .set("think", (long) (450 + Math.random() * 900));
            }
        }
        if ("claim".equals(phase)) {
            return null; // no new claim while a check runs
        }
        for (int[] line : (List<int[]>) ((Json) req.get("pattern")).get("alts")) {
            boolean allMine = true;
            for (int i : line) {
                allMine &= mine.contains(i);
            }
            if (allMine) {
                // Bots mark only called numbers, so a bot claim is built from called squares; the
                // think time is 900..3100 ms.
                return Json.obj().set("op", "bingo")
                        .set("think", (long) (900 + Math.random() * 2200));
            }
        }
        return null;
    }

    // --- auto-call engine ---

    /** Pull the next ball: the show spins the orb, the stick slides it out, it drops. */
    private void callBall() {
        // Balls are pulled only while calling or paused, with none in flight and numbers left.
        if (busy || deck.isEmpty() || !("calling".equals(phase) || "paused".equals(phase))) {
            return;
        }
        busy = true;
        final int n = deck.remove(deck.size() - 1);
        // The timing index and game number are captured now, so a ball keeps one speed even if
        // rapid is toggled mid-flight, and a new game can disown it.
        final int rapid = timing();
        final int g = game;
        screen.spin(SPIN[rapid]);
        sounds.play("sfx_rattle", SPIN[rapid] / 1000f);
        timers.later(SPIN[rapid], () -> dropBall(n, rapid, g));
        screen.tick();
    }

    private void dropBall(int n, int rapid, int g) {
        // Game numbers differ when newGame or a restart ran after callBall.
        if (g != game) {
            return; // a new game superseded this ball
        }
        // screen.fly gets the drop and rise durations and two callbacks: the first plays the
        // landing sounds and the second reveals the number.
        screen.fly(n, DROP[rapid], RISE[rapid],
            () -> {
                sounds.play("sfx_clack");
                sounds.play("sfx_roll", RISE[rapid] / 1000f);
            },
            () -> reveal(n, g));
    }

    private void reveal(int n, int g) {
        if (g != game) {
            return;
        }
        // Cleared before the open check, so the next game after a stop does not start with a ball
        // marked in flight.
        busy = false;
        if (!open) {
            return;
        }
        // During a check the ball is held until the check resolves.
        if ("claim".equals(phase)) {
            heldBall = n;
            screen.tick();
            return;
        }
        // Covers a ball that lands after the game ended. A ball landing while paused is still
        // counted, which lets Right call a ball during a pause.
        if (!("calling".equals(phase) || "paused".equals(phase))) {
            return;
        }
        called.add(n);
        isCalled[n] = true;
        // Auto daub marks the card index holding the number for every player, CPU seats included.
        if ("auto".equals(daub)) {
            for (BPlayer p : players.values()) {
                for (int i = 0; i < SIZE * SIZE; i++) {
                    if (p.card[i] == n) {
                        p.marks.add(i);
                    }
                }
            }
        }
        voice(CallerLines.call(n, rapid));
        nextAt = System.currentTimeMillis() + interval();
        // Drawing the 75th ball ends the game with no winner; the announcement waits 2.6 s so it
        // follows the call line.
        if (deck.isEmpty()) {
            phase = "over"; // every number called - nothing more can claim
            timers.later(2600, () -> voice(CallerLines.fixed("allcalled")));
        }
        render();
        screen.reveal(n);
        // Reposts the pump only while calling; after a pause or the end of the game it stays idle.
        ensureTicking();
    }

    // --- claims ---

    /** A player pressed Bingo: check their card, announce the check theatrically. */
    private void startClaim(BPlayer who) {
        // The claim is judged now, from called squares only, and takes the first alternative that
        // is fully daubed. Later balls do not change the verdict.
        Set<Integer> legal = daubed(who);
        int[] found = null;
        for (int[] line : pattern.alts) {
            boolean all = true;
            for (int i : line) {
                all &= legal.contains(i);
            }
            if (all) {
                found = line;
                break;
            }
        }
        Entry entry = new Entry(who, found != null, found != null ? found : new int[0]);
        // During a running check, a new claimer is appended once; a repeat press only resets the
        // message and replays the buzz.
        if ("claim".equals(phase) && claim != null && !claim.done) {
            boolean already = false;
            for (Entry e : claim.entries) {
                already |= e.player == who;
            }
            if (!already) {
                claim.entries.add(entry);
            }
            who.message = "THE TV IS CHECKING YOUR CARD TOO...";
            sounds.play("sfx_buzz");
            render();
            return;
        }
        // Calling and paused both start a check; resume remembers which one to return to.
        boolean resume = "calling".equals(phase);
        phase = "claim";
        claim = new Claim(entry, resume);
        who.message = "THE TV IS CHECKING YOUR CARD...";
        sounds.play("sfx_buzz");
        voice(CallerLines.fixed("check"));
        // The drumroll starts 700 ms in and the verdict comes at CHECK_MS + 700 = 3700 ms.
        timers.later(700, () -> sounds.play("sfx_drumroll", 2.7f));
        render();
        final Claim current = claim;
        timers.later(CHECK_MS + 700, () -> {
            // The identity test ignores this timer if newGame replaced or cleared the claim in the
            // meantime.
            if (claim == current) {
                finishClaim();
            }
        });
    }

    /** Settle the claim once the check is over. */
    private void finishClaim() {
        // Only a claim still in the claim phase is settled, so a timer arriving after a new game
        // does nothing.
        if (claim == null || !"claim".equals(phase)) {
            return;
        }
        claim.done = true;
        List<Entry> honest = new ArrayList<>();
        for (Entry e : claim.entries) {
            if (e.ok) {
                honest.add(e);
            }
        }
        // Failed claimers keep NOT A BINGO even when someone else wins, because the win loop below
        // skips them.
        for (Entry e : claim.entries) {
            if (!e.ok) {
                e.player.message = "NOT A BINGO. KEEP PLAYING!";
            }
        }
        if (honest.isEmpty()) {
            sounds.play("sfx_sad_trombone");
            timers.later(1500, () -> voice(CallerLines.fixed("notbingo")));
            render();
            final Claim checked = claim;
            // The verdict is heard for 4.2 s. Then play resumes with the first ball at least 4 s
            // away, provided no other check or game has replaced this one.
            timers.later(4200, () -> {
                if (claim != checked || !"claim".equals(phase)) {
                    return;
                }
                phase = claim.resume ? "calling" : "paused";
                claim = null;
                nextAt = System.currentTimeMillis() + Math.max(interval(), 4000);
                if (heldBall != null) {
                    // reveal renders and restarts the pump itself, so this path returns before the
                    // code below.
                    int n = heldBall; // the held ball now plays
                    heldBall = null;
                    reveal(n, game);
                    return;
                }
                render();
                ensureTicking();
            });
            return;
        }
        // A win. Ties SHARE the win - every honest claimer is a winner.
        Entry e = honest.get(0); // first in claim order
        List<String> names = new ArrayList<>();
        for (Entry h : honest) {
            names.add(h.player.name);
        }
        // Shared winners read as a list: ANN, BO and CY become ANN, BO & CY.
        String named = names.size() > 1
                ? String.join(", ", names.subList(0, names.size() - 1)) + " & "
                + names.get(names.size() - 1)
                : names.get(0);
        Winner w = new Winner();
        for (Entry h : honest) {
            w.ids.add(h.player.id);
        }
        w.name = named;
        w.card = e.player.card.clone();
        w.marks = new LinkedHashSet<>(daubed(e.player));
        w.line = e.line;
        winner = w;
        // The over phase stops calling, bots and marking; primary in this phase deals the next
        // game.
        phase = "over";
        heldBall = null;
        for (BPlayer p : players.values()) {
            if (w.ids.contains(p.id)) {
                p.message = honest.size() > 1 ? "BINGO! YOU SHARE THE WIN!" : "BINGO! YOU WIN!";
                continue;
            }
            boolean failed = false;
            for (Entry c : claim.entries) {
                failed |= c.player == p;
            }
            if (!failed) {
                p.message = named + " " + (honest.size() > 1 ? "WIN" : "WINS") + " THIS GAME";
            }
        }
        sounds.play("sfx_crash");
        sounds.play("sfx_fanfare");
        sounds.play("sfx_applause_long", 4.5f);
        timers.later(900, () -> voice(CallerLines.winner(names)));
        render();
        screen.celebrate();
    }

    // --- frame pump ---

    /** Fire the due ball, then schedule the next frame. */
    private void frame() {
        // Cleared first so ensureTicking at the end can post again. Pause, claim and over stop the
        // pump, and whoever returns to calling restarts it.
        ticking = false;
        if (!open || !"calling".equals(phase)) {
            return;
        }
        long now = System.currentTimeMillis();
        if (!busy && now >= nextAt) {
            callBall();
        }
        screen.tick();
        ensureTicking();
    }

    /** Keep one pending frame while the caller is live. */
    private void ensureTicking() {
        if (ticking || !open || !"calling".equals(phase)) {
            return;
        }
        ticking = true;
        long wait = nextAt - System.currentTimeMillis();
        // The wait is clamped to 16..250 ms. A ball due in 100 ms gives a 100 ms post, and one due
        // in 5 s gives 250 ms, so the screen ticks at least four times a second; while a ball is
        // in flight it waits 250 ms.
        screen.postDelayed(tick, !busy ? Math.max(16, Math.min(250, wait)) : 250);
    }

    private void stopTicking() {
        // Used before reposting when timing changes, so a new nextAt is acted on without waiting
        // out an older post.
        screen.removeCallbacks(tick);
        ticking = false;
    }

    /** A flash the console shows briefly. */
    private void setFlash(String msg) {
        flash = msg;
        flashUntil = System.currentTimeMillis() + 3500;
        screen.renderFoot();
        // The second footer redraw runs 100 ms after flashUntil has passed.
        timers.later(3600, screen::renderFoot);
    }

    // --- keys & menu ---

    /** Redraw the console while the game is open. */
    void render() {
        if (!open) {
            return;
        }
        screen.render();
    }

    // --- host menu ---

    @Override
    public List<GameMenu.Item> items() {
        // A fixed pattern id that no longer resolves shows the first pattern's label.
        String pat = "rotate".equals(patternPref) ? "ROTATE EACH GAME"
                : (Pattern.byId(patternPref) != null ? Pattern.byId(patternPref) : Pattern.ALL.get(0)).label;
        List<GameMenu.Item> out = new ArrayList<>();
        out.add(new GameMenu.Item("resume", "BACK TO THE GAME", null));
        out.add(new GameMenu.Item("new", "NEXT GAME (NEW CARDS)", null));
        out.add(new GameMenu.Item("cpu", "CPU PLAYERS",
                cpu.count() > 0 ? String.valueOf(cpu.count()) : "NONE"));
        out.add(new GameMenu.Item("pattern", "WIN PATTERN", pat));
        out.add(new GameMenu.Item("rapid", "RAPID CALL",
                rapid ? "ON (EVERY " + fmt(RAPID_SEC) + " SEC)" : "OFF"));
        out.add(new GameMenu.Item("speed", "CALL SPEED",
                speed + " SECONDS"));
        out.add(new GameMenu.Item("daub", "DAUBING",
                "auto".equals(daub) ? "AUTOMATIC" : "BY HAND"));
        out.add(new GameMenu.Item("music", "MUSIC", label(MUSIC, music)));
        out.add(new GameMenu.Item("voice", "CALLER VOICE", label(CALLERS, caller)));
        out.add(new GameMenu.Item("away", "REMOVE AWAY PLAYERS", null));
        out.add(new GameMenu.Item("exit", "EXIT BINGO", null));
        return out;
    }

    /**
     * Pairs of stored value and menu label, used by label and cycle.
     */
    private static final String[][] MUSIC = {{"show", "GAME SHOW"}, {"crowd", "CROWD ONLY"}, {"off", "OFF"}};
    private static final String[][] CALLERS = {{"tts", "TV VOICE"}, {"off", "OFF"}};

    private static String label(String[][] tab, String v) {
        for (String[] e : tab) {
            if (e[0].equals(v)) {
                return e[1];
            }
        }
        // An unknown value shows the first label.
        return tab[0][1];
    }

    private static String cycle(String[][] tab, String v, int d) {
        int i = 0;
        for (int j = 0; j < tab.length; j++) {
            if (tab[j][0].equals(v)) {
                i = j;
            }
        }
        // Steps with wrap-around: from off with d = +1, (2 + 1 + 3) % 3 = 0 gives show; from show
        // with d = -1 it gives off. An unknown value starts from index 0.
        return tab[(i + d + tab.length) % tab.length][0];
    }

    static String fmt(float seconds) {
        // Whole seconds print without a decimal: 6.0 becomes 6 and 2.5 stays 2.5.
        return seconds == Math.rint(seconds) ? String.valueOf((int) seconds) : String.valueOf(seconds);
    }

    private void openMenu() {
        screen.menu.open("BINGO MENU", "GAME " + game);
    }

    @Override
    public void close() {
        screen.menu.close();
        render();
    }

    @Override
    public void choose(String id, int d) {
        sounds.play("sfx_click");
        GameMenu menu = screen.menu;
        switch (id) {
            case "pattern" -> {
                List<String> ids = new ArrayList<>();
                ids.add("rotate");
                for (Pattern pt : Pattern.ALL) {
                    ids.add(pt.id);
                }
                // The list is rotate followed by every pattern id; an unknown preference starts at
                // rotate. The new pattern applies at once only in the lobby, otherwise from the
                // next game.
                int i = Math.max(0, ids.indexOf(patternPref));
                patternPref = ids.get((i + d + ids.size()) % ids.size());
                savePrefs();
                if ("lobby".equals(phase)) {
                    pattern = patternFor(game);
                    screen.newPattern();
                }
            }
            case "rapid" -> setRapid(!rapid);
            case "speed" -> {
                if (rapid) {
                    // Clearing rapid here, rather than through setRapid, lets cycleSpeed step the
                    // speed on this same press; applyMusic then retunes the band tempo.
                    rapid = false; // dials live call speed - leave rapid mode first
                }
                cycleSpeed(d);
                applyMusic();
            }
            case "cpu" -> {
                if (d >= 0) {
                    String name = cpu.add();
                    // An empty name means no bot was added or removed, and no message is shown.
                    if (!name.isEmpty()) {
                        menu.say(name);
                    }
                } else {
                    String name = cpu.remove();
                    if (!name.isEmpty()) {
                        setFlash(name + " LEFT THE GAME");
                    }
                }
            }
            case "daub" -> {
                daub = "auto".equals(daub) ? "hand" : "auto";
                savePrefs();
                if ("auto".equals(daub)) {
                    for (BPlayer p : players.values()) {
                        for (int i = 0; i < SIZE * SIZE; i++) {
                            // Switching to auto back-fills marks for numbers already called; value
                            // 0 (the free square) is skipped. Switching to hand leaves existing
                            // marks.
                            if (p.card[i] > 0 && isCalled[p.card[i]]) {
                                p.marks.add(i);
                            }
                        }
                    }
                }
                setFlash("auto".equals(daub)
                        ? "AUTO DAUB: PHONES MARK THE CALLED NUMBERS" : "DAUB BY HAND: TAP YOUR OWN NUMBERS");
            }
            case "music" -> {
                music = cycle(MUSIC, music, d);
                savePrefs();
                applyMusic();
            }
            case "voice" -> {
                caller = cycle(CALLERS, caller, d);
                savePrefs();
                // Speech in progress is stopped, so turning the voice off silences it at once.
                host.speech().stop();
                if (!"off".equals(caller)) {
                    voice(CallerLines.fixed("resumed")); // only speaks when voice is on
                }
            }
            case "away" -> {
                List<String> cleared = new ArrayList<>();
                // Iterates a copy because matching players are removed from the live map.
                for (BPlayer p : new ArrayList<>(players.values())) {
                    if (p.away(AWAY_MS)) {
                        players.remove(p.id);
                        cleared.add(p.name);
                    }
                }
                String msg = cleared.isEmpty() ? "NOBODY IS AWAY" : "REMOVED " + String.join(", ", cleared);
                menu.say(msg);
                if (!cleared.isEmpty()) {
                    setFlash(msg);
                }
            }
            case "new" -> {
                // These cases return before the menu refresh because the menu is already closed.
                menu.close();
                nextGame();
                return;
            }
            case "resume" -> {
                close();
                return;
            }
            case "exit" -> {
                menu.close();
                host.exitGame();
                return;
            }
            default -> { }
        }
        // Redraws the menu with the changed values and the current game number.
        menu.setModel("GAME " + game);
        menu.refresh();
        render();
    }

    /** Dial the call speed one step along {@link #SPEEDS}. */
    private void cycleSpeed(int d) {
        // While in rapid mode, the first speed press only leaves rapid mode.
        if (rapid) {
            setRapid(false);
            return;
        }
        int i = 0;
        for (int j = 0; j < SPEEDS.length; j++) {
            if (SPEEDS[j] == speed) {
                i = j;
            }
        }
        // Wraps around SPEEDS: from 20 with d = +1, (3 + 1 + 4) % 4 = 0 gives 6.
        speed = SPEEDS[(i + d + SPEEDS.length) % SPEEDS.length];
        savePrefs();
        if ("calling".equals(phase)) {
            // While calling, the next ball is rescheduled from now at the new speed.
            nextAt = System.currentTimeMillis() + interval();
        }
        setFlash("A NEW BALL EVERY " + speed + " SECONDS");
        render();
    }

    /** Toggle RAPID CALL: a ball every {@link #RAPID_SEC} seconds; the music follows the tempo. */
    private void setRapid(boolean on) {
        if (rapid == on) {
            return;
        }
        rapid = on;
        savePrefs();
        if ("calling".equals(phase)) {
            // Taking the minimum brings the next ball forward when rapid turns on, for example
            // from 8 s left to 2.5 s, and never pushes it later.
            nextAt = Math.min(nextAt, System.currentTimeMillis() + interval());
        }
        setFlash(on ? "RAPID CALL! A BALL EVERY " + fmt(RAPID_SEC) + " SECONDS"
                : "REGULAR SPEED: A BALL EVERY " + speed + " SECONDS");
        if (on) {
            sounds.play("sfx_sting");
        }
        // The caller announces the change only while a game is running.
        if (!"lobby".equals(phase) && !"over".equals(phase)) {
            voice(CallerLines.rapid(on));
        }
        applyMusic();
        render();
        // The pending frame is replaced so the pump picks up the new nextAt.
        stopTicking();
        ensureTicking();
    }

    @Override
    public void applyMusic() {
        if (!open) {
            return;
        }
        boolean show = "show".equals(music);
        // The band plays at 118 BPM normally and 142 in rapid; crowd stops the band but keeps the
        // ambience, and off stops both.
        if (show) {
            sounds.show(BAND_BPM[rapid ? 1 : 0]);
        } else {
            sounds.stopMusic();
        }
        if (!"off".equals(music)) {
            sounds.crowd(0.05f);
        } else {
            sounds.stopAmbience();
        }
    }

    /** Start the next game with a fresh pattern and new cards. */
    private void nextGame() {
        newGame();
        // The flash and the voice run after newGame, so they name the new game number and pattern.
        setFlash("GAME " + game + ": " + pattern.label + " \u00b7 NEW CARDS ON EVERY PHONE");
        voice(CallerLines.newGame(pattern));
    }

    /** The console's one button: start / pause / resume / next game. */
    void primary() {
        long now = System.currentTimeMillis();
        switch (phase) {
            case "lobby" -> {
                phase = "calling";
                // The first ball waits 4.2 s so the start line, voiced 700 ms in, can finish.
                nextAt = now + 4200; // the start line plays, then the first ball falls
                sounds.play("sfx_sting");
                timers.later(700, () -> voice(CallerLines.start(pattern)));
            }
            case "calling" -> {
                phase = "paused"; // claims stay live while paused
                // The next ball is pushed at least 1 s out; ball stages already in flight still
                // land.
                nextAt = Math.max(nextAt, now + 1000);
                voice(CallerLines.fixed("paused"));
            }
            case "paused" -> {
                phase = "calling";
                // The remaining wait is clamped between 2.5 s and one interval: with a 10 s
                // interval, 6 s left stays 6 s, 1 s left becomes 2.5 s, and rapid always gives 2.5
                // s.
                nextAt = now + Math.min(Math.max(nextAt - now, 2500), interval());
                voice(CallerLines.fixed("resumed"));
            }
            case "over" -> {
                nextGame();
                return;
            }
            // Presses during a claim check are ignored.
            default -> {
                return;
            }
        }
        render();
        ensureTicking();
    }

    @Override
    public boolean key(String what) {
        // While the menu is open it handles every key, and its answer is returned.
        if (screen.menu.isOpen()) {
            if (what.equals("up") || what.equals("down")) {
                sounds.play("sfx_click");
            }
            return screen.menu.key(what);
        }
        long now = System.currentTimeMillis();
        switch (what) {
            case "menu", "hold", "back" -> {
                sounds.play("sfx_click");
                openMenu();
            }
            case "ok" -> primary();
            case "up" -> {
                // Presses within 700 ms of the last toggle are ignored.
                if (now - rapidToggledAt > 700) {
                    rapidToggledAt = now; // held Up auto-repeats - toggle once
                    setRapid(!rapid);
                }
                return true;
            }
            case "left", "chdown" -> {
                // Steps the speed up one place in SPEEDS and reposts the pump for the new timing.
                cycleSpeed(+1);
                stopTicking();
                ensureTicking();
            }
            case "right", "chup" -> {
                // Call the next ball now.
                if ("calling".equals(phase) || "paused".equals(phase)) {
                    nextAt = now;
                    if ("paused".equals(phase)) {
                        // frame returns at once when not calling, so a paused game calls the ball
                        // directly; callBall still refuses while a ball is in flight.
                        callBall();
                    } else {
                        stopTicking();
                        frame();
                    }
                }
                return true;
            }
            default -> { }
        }
        // Every key outside the menu reports itself as handled.
        return true;
    }

    /** A touch on the console presses the primary button. */
    void tap() {
        // Ignored while the menu is open, so touches behind it do not start or pause the game.
        if (screen.menu.isOpen()) {
            return;
        }
        sounds.play("sfx_click");
        primary();
    }

    /** Open the host menu from a touch. */
    void touchMenu() {
        if (screen.menu.isOpen()) {
            return;
        }
        sounds.play("sfx_click");
        openMenu();
    }

    // --- lifecycle ---

    @Override
    public void start() {
        // Repeated calls do nothing. open and serving are set before newGame so its render draws,
        // and the timers are reopened before any later call.
        if (open) {
            return;
        }
        open = true;
        serving = true;
        timers.reopen();
        players.clear();
        cpu.start();
        // Reset so newGame makes this game 1.
        game = 0;
        url = null;
        linkError = null;
        newGame();
        applyMusic();
        timers.later(1200, () -> {
            // The welcome is skipped if the host already started or replaced the game within 1.2
            // s.
            if ("lobby".equals(phase)) { // skip just after a fast nextGame
                voice(CallerLines.fixed("welcome"));
            }
        });
        host.link().start(this::handle, (link, ok, error) -> {
            // A link result arriving after stop is discarded.
            if (!open) {
                return;
            }
            url = link;
            linkError = error;
            if (link != null) {
                Log.i(TAG, "bingo: join at " + link + (ok ? "" : " (home network only)"));
            }
            screen.setUrl(link);
            render();
        });
    }

    @Override
    public void stop() {
        // Runs when either flag is set; clearing both makes handleJson refuse requests and makes
        // late callbacks do nothing.
        if (!open && !serving) {
            return;
        }
        open = false;
        serving = false;
        busy = false;
        stopTicking();
        screen.menu.close();
        timers.close(); // pending timers die with the game
        cpu.stop();
        players.clear();
        host.link().stop();
        host.speech().stop();
        // The screen animations are stopped after the players and link, the last step of teardown.
        screen.stopAnimations();
    }
}
