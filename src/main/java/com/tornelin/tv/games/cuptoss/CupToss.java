package com.tornelin.tv.games.cuptoss;

import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.os.SystemClock;

import com.tornelin.tv.games.Game;
import com.tornelin.tv.games.GameMenu;
import com.tornelin.tv.games.Json;
import com.tornelin.tv.games.Kit;
import com.tornelin.tv.games.party.Party;
import com.tornelin.tv.games.party.PartyScreen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/** Cup Toss: two players, each on a phone. The phone shows the whole table and is the whole
 *  controller: flick the ball at a cup, harder goes farther, the direction aims it. The TV
 *  shows every throw too: the ball splashes into a cup, bounces in, rims out or misses. Two
 *  throws a turn. Sink both and you get your balls back. Clear the rack to win. Winner stays. */
public final class CupToss extends Party {

    public CupToss(Game.Host host) {
        super(host);
        setup();
    }

    @Override public String id() { return "cuptoss"; }
    @Override public String title() { return "CUP TOSS"; }
    @Override protected String blurb() {
        return "Your phone shows the whole table. Flick the ball at a cup: harder goes farther, "
            + "the direction aims. The TV shows every throw too. Two throws a turn, sink both "
            + "for balls back. Clear the rack to win; winner stays.";
    }
    @Override protected String meta() { return "2 PLAYERS \u00b7 WINNER STAYS"; }
    @Override protected String welcome() { return "Welcome to Cup Toss! Scan the code and warm up that wrist."; }
    @Override protected String[] steps() { return new String[] {"SCAN", "TYPE YOUR NAME", "FLICK THE BALL"}; }
    @Override protected String phase() { return phase; }
    @Override protected int bpm() { return 108; }
    @Override protected int max() { return 8; }
    @Override protected int min() { return 2; }

    // ── settings (TV-set, saved) ────────────────────────────────────────────
    int cupsPref = 10;         // cups per side: 10, or 6
    boolean big = false;       // big cups are easier
    boolean rerack = true;     // re-rack cleanly when a side drops to 6 or 3 cups
    boolean help = true;       // aim help shown on the phones

    @Override protected void loadPrefs(SharedPreferences p) {
        // Any stored value other than 6 loads as 10, so only the two supported rack sizes can
        // appear.
        cupsPref = p.getInt("cuptoss.cups", 10) == 6 ? 6 : 10;
        big = p.getBoolean("cuptoss.big", false);
        rerack = p.getBoolean("cuptoss.rerack", true);
        help = p.getBoolean("cuptoss.help", true);
    }
    @Override protected void savePrefs(SharedPreferences.Editor e) {
        e.putInt("cuptoss.cups", cupsPref).putBoolean("cuptoss.big", big)
         .putBoolean("cuptoss.rerack", rerack).putBoolean("cuptoss.help", help);
    }

    double cupR() { return big ? 0.06 : 0.048; }

    // ── match state ─────────────────────────────────────────────────────────
    String phase = "lobby";
    int match = 0;
    String firstId, secondId;                          // chosen per match from the queue
    final Map<String, List<Physics.Cup>> racks = new HashMap<>();  // playerId -> that player's cups
    final Map<String, Integer> wins = new HashMap<>();            // session wins, cleared by reset()
    String thrower;         // whose turn it is
    int left = 2;           // throws remaining this turn
    int hits = 0;           // sinks this turn, 2 = balls back
    Flight flight;          // ball in the air, simulated
    boolean settling;       // a sunk cup is glowing before it leaves the rack
    int glow = -1;          // index of the glowing cup, -1 = none
    long glowUntil;         // uptimeMillis when the glow ends
    long throwAt;           // when this throw's clock started
    long lastFrame;         // last step the clock ran for (sleep detection)
    Json last;              // result of the last throw
    Json shot;              // the last launch in full: power, aim, rack, and a serial so
                            //  eyes can tell a NEW throw from the old one
    String shotBy;          // who put the ball up in that shot: the thrower can change between
                            //  the take-off and the landing, so it can't be read from field later
    long shotAt;            // wall-clock millis when it took off, for the in-sync playback
    int shots;              // serial of the last launch
    String winner;          // a player id, set at match end
    List<String> queue = new ArrayList<>();  // lobby join order; top two play
    TossTable table;

    @Override protected void reset() {           // back to an empty lobby
        phase = "lobby"; match = 0; firstId = null; secondId = null; racks.clear();
        thrower = null; left = 2; hits = 0; flight = null; last = null; winner = null;
        wins.clear(); queue = new ArrayList<>();
        throwAt = 0; lastFrame = 0; glow = -1; settling = false; shot = null; shots = 0;
    }

    /**
     * Any id that is not firstId, including null, maps to firstId.
     */
    String opponent(String id) { return id != null && id.equals(firstId) ? secondId : firstId; }
    List<Physics.Cup> targetRack() {
        return thrower == null ? null : racks.get(opponent(thrower));
    }
    String nameOf(String id) { Party.PPlayer p = player(id); return p == null ? "" : p.name; }

    private static List<Object> cupsJson(List<Physics.Cup> rack) {
        List<Object> a = new ArrayList<>();
        if (rack != null) for (final Physics.Cup c : rack)
            a.add(Json.obj().set("x", c.x).set("y", c.y));
        return a;
    }

    // ── joining, leaving ────────────────────────────────────────────────────
    @Override protected void onJoin(Party.PPlayer p) {
        if (!queue.contains(p.id)) queue.add(p.id);    // queue even in play: you're next match
    }

    @Override protected void onLeave(Party.PPlayer p) {
        queue.remove(p.id);
        // A player leaving mid-match forfeits it to the opponent. The win is not added to the
        // session wins.
        if ((p.id.equals(firstId) || p.id.equals(secondId)) && "play".equals(phase)) {
            winner = opponent(p.id);
            phase = "over";
        }
    }

    // ── views ───────────────────────────────────────────────────────────────
    @Override protected void publicPlayer(Json o, Party.PPlayer p) {
        List<Physics.Cup> rack = racks.get(p.id);
        o.set("wins", wins.containsKey(p.id) ? wins.get(p.id) : 0)
         .set("cups", rack != null ? rack.size() : null);
    }

    @Override protected void stateFor(Json o, Party.PPlayer p) {
        boolean playing = p.id.equals(firstId) || p.id.equals(secondId);
        // The target rack is derived from the turn, so it shows the cups being thrown at right
        // now, not the player's own.
        String tgt = thrower != null ? opponent(thrower) : null;   // whose cups the live throw aims at
        List<Physics.Cup> mine = racks.get(p.id), theirs = racks.get(opponent(p.id));
        // The rack under fire, shown during play and after the match ends.
        Json board = (("play".equals(phase) || "over".equals(phase)) && tgt != null)
            ? Json.obj().set("cups", cupsJson(racks.get(tgt))).set("of", nameOf(tgt))
                .set("yours", tgt.equals(p.id)).set("by", nameOf(thrower))
            : null;
        // The shot in full, for the animation: whose ball it was (NOT the turn, by landing time
        // the turn has moved on), the launch, the rack it was shot at, and its age, so the eyes
        // replay the throw from take-off in real time.
        Json shotJson = shot == null ? null : Json.obj()
            .set("n", shot.get("n")).set("mine", p.id.equals(shotBy))
            .set("by", nameOf(shotBy))
            .set("power", shot.get("power")).set("aim", shot.get("aim"))
            .set("cups", shot.get("cups"))
            .set("age", System.currentTimeMillis() - shotAt);
        o.set("phase", phase)
         .set("role", playing ? "player" : "waiting")
         .set("line", playing ? 0 : queue.indexOf(p.id) + 1)
         .set("yourTurn", "play".equals(phase) && p.id.equals(thrower) && flight == null && !settling)
         .set("flying", flight != null)
         .set("throwerName", thrower != null && player(thrower) != null ? player(thrower).name : "")
         .set("left", left)
         .set("myCups", mine != null ? mine.size() : 0)
         .set("theirCups", playing && theirs != null ? theirs.size() : 0)
         .set("opponent", playing && player(opponent(p.id)) != null ? player(opponent(p.id)).name : "")
         .set("last", last)
         .set("winner", winner != null && player(winner) != null ? player(winner).name : "")
         .set("youWon", p.id.equals(winner))
         .set("cupR", cupR())
         .set("aimHelp", help)
         .set("board", board)
         .set("shot", shotJson);
    }

    private static double num(Object v) { return Physics.orZero(Json.num(v)); }

    // ── commands: the phone throws ──────────────────────────────────────────
    @Override protected String op(Party.PPlayer p, JSONObject obj) {
        if (!"throw".equals(Json.field(obj, "op"))) return "";
        if (!"play".equals(phase) || !p.id.equals(thrower)) return "IT'S NOT YOUR THROW";
        if (flight != null || settling) return "WAIT FOR THE BALL TO LAND";
        // ops can arrive between frames, so run the clock first: a throw that already
        // timed out counts as a miss
        if (!menuOpen()) frame(System.currentTimeMillis());
        // Check again after the clock has run: a throw that just timed out has already flipped the
        // turn or ended the match, so the sender may no longer be the thrower.
        if (!"play".equals(phase) || !p.id.equals(thrower)) return "IT'S NOT YOUR THROW";
        // Power is clamped to 0..1 and aim to -0.6..0.6, whatever the phone sends.
        double power = Math.max(0, Math.min(1, num(Json.field(obj, "power"))));
        double aim = Math.max(-0.6, Math.min(0.6, num(Json.field(obj, "aim"))));
        launch(power, aim);
        return "";
    }

    // ── bots: throw at a random cup, with a little wobble ───────────────────
    private static double gauss() {
        double u = 0;
        while (u == 0) u = Math.random();
        return Math.sqrt(-2 * Math.log(u)) * Math.cos(2 * Math.PI * Math.random());
    }

    static final double CPU_POWER = 0.022;   // power noise
    static final double CPU_AIM = 0.016;     // aim noise
    static final long THROW_MS = 30_000;     // 30s per throw
    static final long SETTLE_MS = 450;       // how long a sunk cup glows before it leaves

    @Override protected Json cpuMove(Json state, Map<String, Object> memory) {
        if (!state.bool("yourTurn")) return null;
        List<Physics.Cup> rk = targetRack();
        if (rk == null || rk.isEmpty()) return null;
        Physics.Cup target = rk.get(Kit.rand(rk.size()));   // any standing cup
        double[] a = Physics.aimAt(target.x, target.y);
        return Json.obj()
            .set("op", "throw")
            .set("power", Math.max(0, Math.min(1, a[0] + gauss() * CPU_POWER)))
            .set("aim", a[1] + gauss() * CPU_AIM)
            .set("think", (long) (Kit.rand(1500) + 1600));
    }
    @Override protected boolean cpuNext() { return "over".equals(phase); }   // winner stays

    @Override protected void primary() {     // OK: start match / next match
        if ("lobby".equals(phase) || "over".equals(phase)) startMatch();
    }

    /**
     * The throw clock is held while the ball is flying or a sunk cup is settling.
     */
    @Override public boolean clockOn() { return "play".equals(phase) && flight == null && !settling; }

    /** Milliseconds left on the current throw; held at the last frame while the menu is open. */
    long clockLeft() {
        // While the menu is open, time is frozen at the last frame, so the shown countdown does
        // not run down. The value goes negative once the limit has passed.
        long now = menuOpen() && lastFrame > 0 ? lastFrame : System.currentTimeMillis();
        return THROW_MS - (now - throwAt);
    }
    /**
     * Clearing lastFrame stops the next frame from treating the time since the previous frame as a
     * pause.
     */
    private void restartClock() { throwAt = System.currentTimeMillis(); lastFrame = 0; }

    @Override protected void frame(long now) {
        // a long gap between frames (paused menu, sleep): move the clock forward
        // so nobody loses a throw to it
        if (lastFrame > 0 && now - lastFrame > 1000) throwAt += now - lastFrame - 250;
        lastFrame = now;
        // The clock only runs while the thrower holds the ball, never while one is in the air or a
        // cup is settling.
        if ("play".equals(phase) && flight == null && !settling && now - throwAt > THROW_MS) {
            // too slow: the ball's wasted
            tell(player(thrower), "TIME'S UP: THAT BALL'S A MISS");
            last = Json.obj().set("by", nameOf(thrower)).set("hit", false).set("hint", "TOO SLOW");
            afterThrow(false);
        }
    }

    // ── match flow ──────────────────────────────────────────────────────────
    private void startMatch() {
        // Winner stays: the winner goes first, other waiting players keep their order, and the
        // loser goes to the back. Example: queue [A, B, C] with B beating A becomes [B, C, A].
        if ("over".equals(phase) && winner != null) {                   // winner goes to the front, loser to the back
            String loser = opponent(winner);
            List<String> reordered = new ArrayList<>();
            reordered.add(winner);
            for (final String id : queue) if (!id.equals(winner) && !id.equals(loser)) reordered.add(id);
            if (loser != null) reordered.add(loser);
            queue = reordered;
        }
        List<String> present = new ArrayList<>();
        // Players who left are dropped before picking the pair. If fewer than two remain, the
        // phase stays as it was.
        for (final String id : queue) if (players.containsKey(id)) present.add(id);
        queue = present;
        if (present.size() < 2) { news("CUP TOSS NEEDS TWO PLAYERS"); return; }
        firstId = queue.get(0); secondId = queue.get(1);
        racks.clear();
        racks.put(firstId, Physics.rack(cupsPref, cupR()));
        racks.put(secondId, Physics.rack(cupsPref, cupR()));
        // Either player may throw first, with even odds.
        thrower = Kit.rand(2) == 1 ? firstId : secondId;     // a coin toss for who throws first
        left = 2; hits = 0; flight = null; settling = false; shot = null;
        last = null; winner = null; glow = -1; match++;
        phase = "play";
        restartClock();
        sting();
        banner(nameOf(firstId) + " VS " + nameOf(secondId), "red");
        tell(player(thrower), "YOU THROW FIRST!");
        speak(nameOf(thrower) + ", you're up first.");
        if (table != null) table.rackChanged();
    }

    /** The phone threw: simulate it and queue the landing. */
    private void launch(double power, double aim) {
        List<Physics.Cup> rk = targetRack();                 // the rack this throw aims AT; a
                                                             //  re-rack must not move the cups
                                                             //  the ball is already flying toward
        Physics.Throw t = Physics.simulate(power, aim, rk, cupR());
        // The flight keeps its own copy of the target list, because a re-rack clears and refills
        // that same list while the ball is in the air.
        flight = new Flight(t, new ArrayList<>(rk));
        // The landing can happen after afterThrow has changed thrower, so the shot's owner is
        // fixed here.
        shotBy = thrower;            // this ball belongs to whoever holds the turn RIGHT NOW;
                                     //  afterThrow may change that before it lands
        // the shot is recorded so the eyes can play the throw back
        shotAt = System.currentTimeMillis();
        // The serial only ever goes up within a session, so viewers can tell a new launch from a
        // repeat of the same state.
        shot = Json.obj().set("n", ++shots).set("power", power).set("aim", aim)
            .set("cups", cupsJson(rk));                                        // at the rack it shot at
        roll(0.25f);
        final Flight f = flight;
        // Both callbacks check that this flight is still the live one, so a callback from a throw
        // that was cleared by reset() or a new match does nothing.
        if (t.in) later((long) (t.splashAt * 1000), () -> { if (flight == f) splash(); });
        later((long) (f.end * 1000), () -> { if (flight == f) finishFlight(); });
        if (table != null) table.launched();
    }

    private void splash() { clack(); applause(1.6f); if (table != null) table.splashed(); }

    private void finishFlight() {
        Physics.Throw t = flight.sim;
        flight = null;
        String name = nameOf(thrower);
        if (t.in) {
            final List<Physics.Cup> rk = targetRack();
            final int cup = t.cup;
            // The glow lasts as long as the settle delay below, matching SETTLE_MS.
            glow = cup; glowUntil = SystemClock.uptimeMillis() + SETTLE_MS; settling = true;
            // The match number is captured so a settle that fires after a new match has started is
            // dropped instead of editing the new racks.
            final int m = match;
            later(SETTLE_MS, () -> {
                if (match != m) return;                       // new match happened meanwhile
                settling = false;
                // Bounds-checked, since the rack list may have shrunk or been re-racked since landing.
                if (cup < rk.size()) rk.remove(cup);
                glow = -1;
                // Fires only when a sink leaves exactly 6 or 3 cups. From 10 cups that is twice
                // (at 6, then at 3). From 6 cups it is only at 3, because the rack starts at 6.
                if (rerack && (rk.size() == 6 || rk.size() == 3)) {
                    List<Physics.Cup> re = Physics.rack(rk.size(), cupR());
                    rk.clear(); rk.addAll(re);
                    news("RE-RACK!");
                }
                if (table != null) table.rackChanged();
                // The cup is removed before afterThrow runs, so sinking the last cup leaves the
                // rack empty and counts as the win.
                afterThrow(true);
                render();
            });
            banner(t.bounced ? "BOUNCE SHOT!" : "SPLASH!", "green");
            // This result is shown at landing, but the cup leaves the rack and the turn moves on
            // only after the settle delay.
            last = Json.obj().set("by", name).set("hit", true).set("bounced", t.bounced);
        } else {
            click();
            if (t.rimmed) buzz();
            last = Json.obj().set("by", name).set("hit", false).set("hint", t.hint);
            afterThrow(false);
        }
        render();
    }

    /** Apply a finished throw: the match end, balls back, or the turn flip. */
    private void afterThrow(boolean hit) {
        // A settle or timeout that lands after the match has ended, for example by a forfeit, must
        // not change the score or the turn.
        if (!"play".equals(phase)) return;                    // only during play
        List<Physics.Cup> rk = targetRack();
        // The win check comes before hits and left are updated, so the clearing throw ends the
        // match at once with no turn flip.
        if (rk == null || rk.isEmpty()) {                     // rack cleared against them: win
            winner = thrower;
            wins.put(winner, (wins.containsKey(winner) ? wins.get(winner) : 0) + 1);
            phase = "over";
            fanfare(); applause(3.5f); confetti();
            speak(nameOf(winner) + " clears the rack!");
            return;
        }
        if (hit) hits++;
        left--;
        // Every completed throw restarts the 30 s clock, whether the same player throws again or
        // the turn passes.
        restartClock();                                      // the next throw is a fresh flick
        if (left <= 0) {
            // Both throws of the turn sank, so the same thrower gets two more. Any miss or timeout
            // in the turn passes it to the opponent.
            if (hits >= 2) {                                 // sank both: balls back
                left = 2; hits = 0;
                banner("BALLS BACK!", "gold");
                speak("Balls back!");
                tell(player(thrower), "BALLS BACK! THROW AGAIN");
            } else {
                thrower = opponent(thrower);
                left = 2; hits = 0;
                tell(player(thrower), "YOUR TURN: FLICK IT!");
                if (table != null) table.rackChanged();
            }
        }
    }

    // ── menu, TV ────────────────────────────────────────────────────────────
    @Override protected String info() { return match > 0 ? ("MATCH " + match) : "SINK EVERY CUP"; }
    @Override protected String right() {
        // The first two in the queue are the players, so anyone beyond them is waiting.
        if (queue.size() > 2 && !"lobby".equals(phase))
            return "NEXT UP: " + (queue.size() - 2) + " WAITING";
        return "";
    }
    @Override protected String foot() {
        switch (phase) {
            case "lobby": return "OK START THE MATCH";
            case "play": return "FLICK THE BALL ON YOUR PHONE";
            case "over": return "OK NEXT MATCH (WINNER STAYS)";
        }
        return "";
    }

    @Override protected List<GameMenu.Item> menu() {
        List<GameMenu.Item> it = new ArrayList<>();
        it.add(new GameMenu.Item("cups", "CUPS PER SIDE", String.valueOf(cupsPref)));
        it.add(new GameMenu.Item("big", "CUP SIZE", big ? "BIG (EASIER)" : "REGULAR"));
        it.add(new GameMenu.Item("rerack", "RE-RACK AT 6 AND 3", rerack ? "ON" : "OFF"));
        it.add(new GameMenu.Item("help", "AIM HELP", help ? "ON" : "OFF"));
        return it;
    }
    @Override protected boolean chooseItem(String id, int dir) {
        // The direction is ignored because each setting has only two values. A new cup count only
        // takes effect when the next match builds its racks.
        if ("cups".equals(id)) cupsPref = cupsPref == 10 ? 6 : 10;
        if ("big".equals(id)) big = !big;
        if ("rerack".equals(id)) rerack = !rerack;
        if ("help".equals(id)) help = !help;
        if (table != null) table.rackChanged();
        return false;
    }
    @Override protected String[] stage() {
        if ("over".equals(phase) && winner != null) {
            int w = wins.containsKey(winner) ? wins.get(winner) : 0;
            return new String[] {"RACK CLEARED!", nameOf(winner) + " WINS \u00b7 " + w + " WINS TONIGHT",
                "OK NEXT MATCH (WINNER STAYS)", "TAP FOR THE NEXT MATCH"};
        }
        return null;
    }

    // ── live on canvas ──────────────────────────────────────────────────────
    @Override protected void buildLayers(PartyScreen s) { table = new TossTable(this, s); }
    @Override protected void layout(PartyScreen s) { table.layout(); }
    @Override protected void paintTable(Canvas c, PartyScreen s) { table.paintTable(c); }

    /** A thrown ball in the air: the simulation, the uptime it started at, and the rack
     *  it was thrown at (a re-rack mid-flight must not move the cups under the bounces). */
    static final class Flight {
        final Physics.Throw sim;
        final List<Physics.Cup> cups;
        final long startUp;
        final double end;
        Flight(Physics.Throw sim, List<Physics.Cup> cups) {
            this.sim = sim; this.cups = cups;
            startUp = SystemClock.uptimeMillis();
            // finishFlight runs 0.15 s after the simulated end. Example: a throw ending at 1.2 s
            // lands at 1,350 ms.
            end = sim.end() + 0.15;
        }
    }
}
