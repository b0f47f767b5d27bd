/*
 * Runs a party game in which a potato passes between players' phones until a hidden fuse blows on
 * whoever holds it. The phase string drives the flow: lobby or over, then play, then boom, then
 * back to play or on to over. Phone ops start tosses as a Flight, and frame lands them, tosses for
 * away holders and fires boom once the fuse time passes. boom takes a heart, then either schedules
 * the next round or hands off to checkWinner. A main-thread ticker clicks faster as the round goes
 * on, and PotatoTable is told of every placement, flight, tick and boom.
 */
package com.tornelin.tv.games.hotpotato;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.tornelin.tv.games.Game;
import com.tornelin.tv.games.GameMenu;
import com.tornelin.tv.games.Json;
import com.tornelin.tv.games.Kit;
import com.tornelin.tv.games.party.Party;
import com.tornelin.tv.games.party.PartyScreen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * HOT POTATO.
 *
 * Everyone starts with 3 lives. A potato ticks on a hidden fuse. Whoever
 * holds it shouts an answer to the category on the TV, then tosses it
 * from their phone to someone still in. The tick on the TV speeds up as
 * the fuse burns. When it blows, the holder loses a heart. Last one
 * standing wins.
 */
public final class HotPotato extends Party {

    @Override public String id()    { return "hotpotato"; }
    @Override public String title() { return "HOT POTATO"; }
    @Override protected String blurb() {
        return "A ticking potato bounces between phones. Whoever has it shouts an answer to the category on the TV, then tosses it to someone else. Nobody knows when it blows. Get caught holding it and you lose a heart; last one standing wins.";
    }
    @Override protected String meta()    { return "3-12 PLAYERS"; }
    @Override protected int    bpm()     { return 124; }
    @Override protected int    max()     { return 12; }
    @Override protected int    min()     { return 3; }
    @Override protected String welcome() { return "Welcome to Hot Potato! Scan the code. Careful, it's hot."; }
    @Override protected String[] steps() { return new String[] {"SCAN", "TYPE YOUR NAME", "CATCH THE POTATO"}; }
    @Override protected String phase()   { return phase; }

    // ---- settings --------------------------------------------------------

    static final int LIVES = 3;

    /** Fuse length window in seconds (the actual blow time is a hidden random in that window). */
    static final String[] FUSE_IDS = {"short", "normal", "long"};
    /**
     * Each row is a {min, max} window in seconds, matched by position to FUSE_IDS, so "normal"
     * maps to {15, 45}.
     */
    static final int[][] FUSES = {{8, 20}, {15, 45}, {30, 75}};
    String fuse = "normal";

    /**
     * Returns the position of fuse in FUSE_IDS, or -1 when the string matches no entry.
     */
    private int fuseIndex() {
        for (int i = 0; i < FUSE_IDS.length; i++) if (FUSE_IDS[i].equals(fuse)) return i;
        return -1;
    }

    /**
     * An unknown fuse falls back to row 1, the normal window, so FUSES is never indexed with -1.
     */
    int[] fuseLen() {
        int i = fuseIndex();
        return FUSES[i < 0 ? 1 : i];
    }

    @Override protected void loadPrefs(SharedPreferences p) {
        fuse = p.getString("hotpotato.fuse", "normal");
        // A stored value that is not in FUSE_IDS is replaced, so the menu and fuseLen start from a
        // known entry.
        if (fuseIndex() < 0) fuse = "normal";
    }

    @Override protected void savePrefs(SharedPreferences.Editor e) { e.putString("hotpotato.fuse", fuse); }

    // ---- state -----------------------------------------------------------

    String   phase = "lobby";        // lobby | play | boom | over
    /**
     * Counts rounds started; boom's delayed restart compares against it to tell whether a newer
     * round has begun.
     */
    int      round;
    String   holder;                 // player id holding it
    String   prev;                   // last holder
    /**
     * Drives both the hold cooldown in op and stateFor, and the four-second away timer in frame.
     */
    long     gotAt;                  // when the holder got it (hold-one-beat cooldown)
    long     fuseAt;                 // absolute ms when it blows
    /**
     * tickTock measures burn progress from this start time.
     */
    long     roundAt;
    String   category = "";
    final Map<String, Integer> lives = new HashMap<>();
    final List<String> cats = new ArrayList<>();
    /**
     * Holds players who joined mid-game with zero lives; newGame and reset clear it.
     */
    final Set<String> late = new HashSet<>();
    /**
     * While set, the holder cannot toss and frame will not let the fuse blow.
     */
    Flight   flight;                 // potato in the air, or null
    String   boomed;                 // who just lost a heart
    String   winner;

    /**
     * An immutable record of one toss: sender, receiver and the absolute ms when it lands.
     */
    static final class Flight {
        final String from, to; final long lands;
        Flight(String f, String t, long l) { from = f; to = t; lands = l; }
    }

    // sim
    PotatoTable table;

    /**
     * Bound to the main looper, so the ticker always runs on the UI thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * One Runnable instance is kept so removeCallbacks can cancel ticks that are already posted.
     */
    private final Runnable ticker = this::tickTock;

    static final long FLIGHT_MS  = 550;
    static final long HOLD_MIN_MS = 1500; // must hold it one beat before tossing

    // ---------------------------------------------------------------------

    public HotPotato(Game.Host host) { super(host); setup(); }

    /**
     * Returns all round state to lobby defaults; the fuse setting is left as it is.
     */
    @Override protected void reset() {
        phase = "lobby"; round = 0; lives.clear(); holder = null; prev = null;
        gotAt = 0; fuseAt = 0; roundAt = 0; category = ""; flight = null;
        boomed = null; winner = null; cats.clear(); late.clear();
    }

    /**
     * A null or unknown id counts as zero lives, so it never shows up in alive().
     */
    int livesOf(String id) { Integer l = id == null ? null : lives.get(id); return l == null ? 0 : l; }

    List<PPlayer> alive() {
        List<PPlayer> out = new ArrayList<>();
        // Keeps the order of list(), which the random picks elsewhere index into.
        for (PPlayer p : list()) if (livesOf(p.id) > 0) out.add(p);
        return out;
    }

    String nameOf(String id) { PPlayer p = player(id); return p == null ? "" : p.name; }

    // ---- players ----------------------------------------------------------

    @Override protected void onJoin(PPlayer p) {
        // Joining in the lobby or after a game gives full hearts; joining mid-game gives zero, so
        // the player sits out until newGame.
        boolean seat = "lobby".equals(phase) || "over".equals(phase);
        lives.put(p.id, seat ? LIVES : 0);
        if (!seat) late.add(p.id);
    }

    @Override protected void onLeave(PPlayer p) {
        // Lives are removed first, so alive() below already excludes the leaver.
        lives.remove(p.id);
        // A holder who leaves during play passes the potato to a random player still in, with a
        // fresh cooldown; if nobody is left, checkWinner below ends the game.
        if (p.id.equals(holder) && "play".equals(phase)) {
            List<PPlayer> rest = new ArrayList<>();
            for (PPlayer a : alive()) if (!a.id.equals(p.id)) rest.add(a);
            if (!rest.isEmpty()) {
                holder = rest.get(Kit.rand(rest.size())).id;
                gotAt  = System.currentTimeMillis();
                if (table != null) table.placePotato();
            }
        }
        // If the potato is flying to the player who left, it stays with the current holder.
        if (flight != null && p.id.equals(flight.to) && "play".equals(phase)) {
            // Cancelling the flight leaves the potato with the sender, who gets a fresh hold
            // cooldown.
            flight = null;
            gotAt  = System.currentTimeMillis();
            if (table != null) table.placePotato();
        }
        // A departure can drop the field to one or zero live players, which ends the game.
        checkWinner();
    }

    @Override protected void publicPlayer(Json p, PPlayer pp) {
        p.set("lives", livesOf(pp.id)).set("holding", pp.id.equals(holder));
    }

    @Override protected void stateFor(Json s, PPlayer p) {
        long now = System.currentTimeMillis();
        // A potato in flight counts as held by nobody, so neither the sender nor the receiver can
        // toss.
        boolean holding = "play".equals(phase) && p.id.equals(holder) && flight == null;
        int mine = livesOf(p.id);
        // holdLeft counts down the cooldown; for example, 600 ms after a catch it is 900 and
        // canToss is false, and from 1500 ms on canToss is true.
        s.set("phase", phase).set("round", round).set("category", category)
         .set("holding", holding).set("canToss", holding && now - gotAt >= HOLD_MIN_MS)
         .set("holdLeft", holding ? Math.max(0L, HOLD_MIN_MS - (now - gotAt)) : 0L)
         .set("holderName", holder != null && player(holder) != null ? player(holder).name : "")
         .set("lives", mine).set("out", mine <= 0 && !"lobby".equals(phase))
         .set("boomed", boomed != null && player(boomed) != null ? player(boomed).name : "")
         .set("youBoomed", p.id.equals(boomed))
         .set("winner", winner != null && player(winner) != null ? player(winner).name : "")
         .set("youWon", p.id.equals(winner));
    }

    /**
     * Only "toss" does anything. An error string goes back to the phone; an empty string means
     * success or an ignored op. The checks run in order: possession, cooldown, then a target that
     * exists, is not the sender and still has lives.
     */
    @Override protected String op(PPlayer p, JSONObject msg) {
        Object type = Json.field(msg, "op");
        if ("toss".equals(type)) {
            if (!"play".equals(phase) || !p.id.equals(holder) || flight != null) return "YOU DON'T HAVE IT!";
            if (System.currentTimeMillis() - gotAt < HOLD_MIN_MS) return "SAY YOUR ANSWER FIRST!";
            Object t = Json.field(msg, "target");
            String tgt = Json.truthy(t) ? Json.str(t) : "";
            if (player(tgt) == null || tgt.equals(p.id) || livesOf(tgt) <= 0) return "PICK SOMEONE STILL IN";
            toss(p.id, tgt);
            return "";
        }
        return "";
    }

    @SuppressWarnings("unchecked")
    @Override protected Json cpuMove(Json s, Map<String, Object> r) {
        // Works from the same view that stateFor builds, and only acts once canToss is true, so a
        // CPU holder respects the cooldown.
        if (!s.bool("holding") || !s.bool("canToss")) return null;
        List<String> choices = new ArrayList<>();
        // The raw cast is needed because the players entry comes back untyped.
        for (Json p : (List<Json>) (List) s.get("players")) {
            if (!p.text("id").equals(s.text("id")) && p.integer("lives", 0) > 0) choices.add(p.text("id"));
        }
        if (choices.isEmpty()) return null;
        return Json.obj().set("op", "toss")
                .set("target", choices.get(Kit.rand(choices.size())))
                .set("think", (long) (200 + Kit.rand(2200)));
    }

    /**
     * Returns true only between rounds, during the boom pause.
     */
    @Override protected boolean cpuNext() { return "boom".equals(phase); }

    /**
     * The OK button starts a game from the lobby or after one ends, and skips the wait after a
     * boom.
     */
    @Override protected void primary() {
        if ("lobby".equals(phase) || "over".equals(phase)) newGame();
        else if ("boom".equals(phase)) startRound();
    }

    @Override public boolean clockOn() { return "play".equals(phase); }

    /**
     * Order matters: a due flight lands first and restarts the cooldown, and boom is checked only
     * with nothing in the air, so a fuse that runs out mid-flight blows on the receiver right
     * after landing.
     */
    @Override protected void frame(long now) {
        if (!"play".equals(phase)) return;
        if (flight != null && now >= flight.lands) land(now);

        // an away holder has it tossed on for them after a few seconds
        PPlayer h = player(holder);
        // An away holder keeps the potato for 4000 ms before it is thrown to a random player still
        // in.
        if (flight == null && h != null && isAway(h) && now - gotAt > 4000) {
            List<PPlayer> choices = new ArrayList<>();
            for (PPlayer a : alive()) if (!a.id.equals(holder)) choices.add(a);
            if (!choices.isEmpty()) toss(holder, choices.get(Kit.rand(choices.size())).id);
        }
        if (now >= fuseAt && flight == null) boom();
    }

    // ---- the mechanic -----------------------------------------------------

    private void land(long now) {
        // prev keeps the last holder, and gotAt restarts the hold cooldown for the catcher.
        prev   = holder;
        holder = flight.to;
        gotAt  = now;
        flight = null;
        tell(player(holder), "HOT POTATO! SAY AN ANSWER AND TOSS IT!");
        render();
    }

    private void tickTock() {
        // Once the game closes or play ends, the ticker stops posting itself, so the chain dies on
        // its own.
        if (!isOpen() || !"play".equals(phase)) return;
        long now = System.currentTimeMillis();
        // p is elapsed time over the longest possible fuse, capped at 1; the delay is 520 - p*400.
        // With a normal fuse that gives 520 ms at the start, 320 ms at 22.5 s and 120 ms from 45 s
        // on.
        float p = Math.min(1, (now - roundAt) / (fuseLen()[1] * 1000f));
        // With the menu open, the click and animation are skipped but ticks keep being scheduled.
        if (!menuOpen()) {
            click();
            if (table != null) table.tick();
        }
        // tick faster as it burns
        ui.postDelayed(ticker, (long) (520 - p * 400));
    }

    private void startTicking() {
        // Cancelling first keeps back-to-back rounds from running two tick chains at once.
        ui.removeCallbacks(ticker);
        ui.postDelayed(ticker, 400);
    }

    private void newGame() {
        // The minimum counts every joined player, late joiners included.
        if (list().size() < min()) { news("HOT POTATO NEEDS AT LEAST " + min() + " PLAYERS"); return; }
        // Every player, late joiners included, gets full hearts again.
        for (PPlayer p : list()) lives.put(p.id, LIVES);
        late.clear();
        round = 0;
        winner = null;
        startRound();
    }

    private void startRound() {
        List<PPlayer> pool = alive();
        // With fewer than two alive, no round starts and checkWinner settles the game instead.
        if (pool.size() < 2) { checkWinner(); return; }
        // shuffle the category deck lazily
        if (cats.isEmpty()) {
            Collections.addAll(cats, CATEGORIES);
            List<String> shuffled = new ArrayList<>();
            for (int i : Kit.shuffle(Kit.range(0, cats.size() - 1))) shuffled.add(cats.get(i));
            cats.clear(); cats.addAll(shuffled);
        }
        category = cats.remove(cats.size() - 1);

        int[] len = fuseLen();
        long now = System.currentTimeMillis();
        round++;
        phase  = "play";
        holder = pool.get(Kit.rand(pool.size())).id;
        prev   = null;
        flight = null;
        boomed = null;
        gotAt = now;
        roundAt = now;
        // The fuse is the lower bound plus a random count of tenths. For normal, (45-15)*10+1 =
        // 301 goes to Kit.rand, and the result, divided by 10, is added as seconds to 15.
        fuseAt = now + (long) ((len[0] + Kit.rand((len[1] - len[0]) * 10 + 1) / 10.0) * 1000);

        sting();
        banner("ROUND " + round, "red");
        tell(player(holder), "YOU START WITH IT! SAY AN ANSWER AND TOSS IT!");
        // Category and name are copied into finals so the delayed speech uses this round's values.
        final String cat = category, who = nameOf(holder);
        later(600, () -> speak(cat.toLowerCase(Locale.US) + "! " + who + ", go!"));
        startTicking();
        if (table != null) table.placePotato();
    }

    private void toss(String from, String to) {
        // The landing time is fixed at toss time, 550 ms ahead.
        flight = new Flight(from, to, System.currentTimeMillis() + FLIGHT_MS);
        roll(0.5f);
        news(nameOf(from) + " \u2192 " + nameOf(to));
        if (table != null) table.fly(from, to, FLIGHT_MS);
        // Runs frame 10 ms after the landing time so the catch does not wait for the next frame;
        // it is skipped while the menu is open or if the flight is already gone.
        later(FLIGHT_MS + 10, () -> {
            if (flight != null && !menuOpen() && System.currentTimeMillis() >= flight.lands) frame(System.currentTimeMillis());
        });
    }

    private void boom() {
        phase = "boom";
        String who = holder;
        boomed = who;
        // Lives never drop below zero.
        lives.put(who, Math.max(0, livesOf(who) - 1));
        PPlayer pp = player(holder);
        crash(); drumroll(0.3f); sadTrombone();

        int left = livesOf(who);
        tell(pp, left > 0 ? "BOOM! YOU LOST A HEART (" + left + " LEFT)" : "BOOM! YOU'RE OUT");
        speak("Boom! " + (pp != null ? pp.name : "") + " got burned.");
        if (table != null) table.boom();
        render();

        // last one standing wins
        if (alive().size() < 2) { later(2200, () -> { checkWinner(); render(); }); return; }
        // The round is captured so the 4500 ms restart is dropped if OK already began another
        // round or the phase has changed.
        int r = round;
        later(4500, () -> { if ("boom".equals(phase) && round == r) { startRound(); render(); } });
    }

    private void checkWinner() {
        List<PPlayer> a = alive();
        // The lobby never ends in a win, and a finished game is not decided again. A single live
        // player, or none at all, ends the game.
        if ("lobby".equals(phase) || "over".equals(phase) || a.size() > 1) return;
        phase  = "over";
        winner = a.isEmpty() ? null : a.get(0).id;
        if (winner != null) {
            fanfare(); applause(3); confetti();
            speak(a.get(0).name + " is the last one standing!");
        }
    }

    // ---- render hooks -----------------------------------------------------

    @Override protected String info() { return round > 0 ? "ROUND " + round : "DON'T GET CAUGHT HOLDING IT"; }
    @Override protected String foot() {
        // Each hint names what the OK button does in that phase, as primary handles it.
        switch (phase) {
            case "lobby": return "OK START";
            case "play":  return "SHOUT AN ANSWER, THEN TOSS IT ON YOUR PHONE";
            case "boom":  return "OK NEXT ROUND";
            case "over":  return "OK NEW GAME";
            default:      return "";
        }
    }

    @Override protected List<GameMenu.Item> menu() {
        List<GameMenu.Item> m = new ArrayList<>();
        m.add(new GameMenu.Item("new", "NEW GAME (EVERYONE BACK TO 3 HEARTS)", null));
        m.add(new GameMenu.Item("fuse", "FUSE", fuse.toUpperCase(Locale.US)));
        return m;
    }

    @Override protected boolean chooseItem(String id, int delta) {
        // Returns true for a new game; changing the fuse returns false.
        if ("new".equals(id)) { newGame(); return true; }
        if ("fuse".equals(id)) {
            int i = Math.max(0, fuseIndex());
            // Adding 3 before the second modulo keeps the index in 0..2 for a negative delta; for
            // example, short with delta -1 gives ((-1 % 3) + 3) % 3 = 2, which is long.
            fuse = FUSE_IDS[(((i + delta) % 3) + 3) % 3];
        }
        return false;
    }

    @Override protected String[] stage() {
        // A custom stage appears only after a game ends with a winner; otherwise it returns null.
        if ("over".equals(phase) && winner != null) {
            PPlayer w = player(winner);
            return new String[] {"LAST ONE STANDING!", (w == null ? "?" : w.name) + " NEVER GOT BURNED", "OK NEW GAME", "TAP FOR A NEW GAME"};
        }
        return null;
    }

    /**
     * Cancels any posted tick so it cannot fire after the game stops.
     */
    @Override public void stop() { ui.removeCallbacks(ticker); super.stop(); }

    // ---- the sim ----------------------------------------------------------

    @Override protected void buildLayers(PartyScreen screen) {
        // layout calls table directly, so it relies on buildLayers having run first.
        table = new PotatoTable(this, screen);
    }

    @Override protected void layout(PartyScreen screen) {
        table.layout();
    }

    // ---- data -------------------------------------------------------------

    static final String[] CATEGORIES = {
        "NAME A PIZZA TOPPING", "NAME A CAR BRAND", "NAME A BREAKFAST FOOD",
        "NAME A DOG BREED", "NAME SOMETHING IN A BATHROOM", "NAME A BAND OR SINGER",
        "NAME A FAST FOOD CHAIN", "NAME A U.S. STATE", "NAME A CANDY BAR",
        "NAME A SPORTS TEAM", "NAME A TV SHOW", "NAME A BEER BRAND",
        "NAME SOMETHING YOU TAKE CAMPING", "NAME A BOARD GAME", "NAME A SUPERHERO",
        "NAME SOMETHING IN A JUNK DRAWER", "NAME A CEREAL", "NAME A KITCHEN APPLIANCE",
        "NAME A COUNTRY", "NAME A DISNEY MOVIE", "NAME A BODY PART",
        "NAME SOMETHING AT A GAS STATION", "NAME A COCKTAIL", "NAME A COLOR",
        "NAME A FRUIT", "NAME A VEGETABLE", "NAME AN ANIMAL AT THE ZOO",
        "NAME A HOLIDAY", "NAME A CARD GAME", "NAME A CHIP FLAVOR",
        "NAME A CELEBRITY", "NAME A PRO WRESTLER", "NAME A VIDEO GAME",
        "NAME A TOOL IN THE GARAGE", "NAME A CLOTHING BRAND", "NAME A SANDWICH",
        "NAME A SOUP", "NAME A JOB THAT WEARS A UNIFORM", "NAME A CITY",
        "NAME A SODA", "NAME A CONDIMENT", "NAME SOMETHING THAT STINKS",
        "NAME A BUG", "NAME A FISH", "NAME A BIRD",
        "NAME A MUSICAL INSTRUMENT", "NAME A DANCE MOVE", "NAME A CARTOON CHARACTER",
        "NAME A WORD THAT RHYMES WITH CAT", "NAME SOMETHING RED", "NAME SOMETHING COLD",
        "NAME SOMETHING IN A PURSE", "NAME A STORE AT THE MALL", "NAME A SCARY MOVIE",
        "NAME A GAME SHOW", "NAME A SPICE", "NAME A TYPE OF SHOE",
        "NAME A FLOWER", "NAME A DESSERT", "NAME SOMETHING YOU PLUG IN"
    };
}
