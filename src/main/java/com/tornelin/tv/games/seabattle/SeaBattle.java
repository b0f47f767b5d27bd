/*
 * Runs a two-admiral battleship match on the TV while everyone else waits in a join queue. Phases
 * move lobby → place → battle → over: startMatch takes the first two queued ids and gives each a
 * random fleet, both ready presses (or the host's OK) start the battle, and shots alternate until
 * one fleet is all sunk. Phone requests arrive through op. Each frame enforces the turn timer, and
 * cpuMove drives computer admirals through aimAt. stateFor builds each player's view, showing only
 * the enemy's shot marks and sunk ships. The table layer draws both oceans and is told of every
 * shot.
 */
package com.tornelin.tv.games.seabattle;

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
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * SEA BATTLE: two admirals each hide a fleet on their phone, then take turns
 * calling shots. The TV shows both oceans. The winner stays on; everyone else
 * waits in line to take them on.
 */
public final class SeaBattle extends Party {

  public SeaBattle(Game.Host host) {
    super(host);
    setup();
  }

  @Override public String id() { return "seabattle"; }
  @Override public String title() { return "SEA BATTLE"; }
  @Override protected String blurb() {
    return "Two admirals hide a fleet on their phones and take turns calling shots. " +
        "The TV shows both oceans. Sink all five enemy ships to win. " +
        "Winner stays: everyone else waits in line to take them on.";
  }
  @Override protected String meta() { return "2 PLAYERS · WINNER STAYS"; }
  @Override protected String welcome() { return "Welcome to Sea Battle! Scan the code, admirals."; }
  @Override protected String[] steps() { return new String[]{"SCAN", "TYPE YOUR NAME", "HIDE YOUR FLEET"}; }
  @Override protected String phase() { return phase; }
  @Override protected int bpm() { return 88; }
  @Override protected int min() { return 2; }
  @Override protected int max() { return 8; }

  // ---- fleet --------------------------------------------------------------

  static final int N = 10;
  static final String COLS = "ABCDEFGHIJ";
  static final String[] FLEET = {"CARRIER", "BATTLESHIP", "CRUISER", "SUBMARINE", "DESTROYER"};
  static final int[] SIZES = {5, 4, 3, 3, 2};

  /**
   * Cells are row-major indices 0..99, with the column letter from i % N and the row from i / N +
   * 1; for example, 23 gives "D3".
   */
  static String cellName(int i) { return "" + COLS.charAt(i % N) + (i / N + 1); }

  /**
   * Cells are fixed at construction, and hits counts the shots that landed on them; op's
   * repeat-shot guard keeps each cell from being counted twice.
   */
  static final class Ship {
    final String name; final int size; final int[] cells; int hits;
    Ship(String name, int size, int[] cells) { this.name = name; this.size = size; this.cells = cells; }
    boolean sunk() { return hits >= size; }
    boolean has(int c) { for (int x : cells) if (x == c) return true; return false; }
  }

  /** cell -> "hit"/"miss" shot marks against this board, plus its ships. */
  static final class Board {
    /**
     * Not final, so a shuffle can swap in a whole new fleet during placement.
     */
    List<Ship> ships;
    /**
     * A TreeMap keeps iteration in ascending cell order, both for the JSON view and for aimAt's
     * injured list.
     */
    final TreeMap<Integer, String> shots = new TreeMap<>();
    Board(List<Ship> ships) { this.ships = ships; }
    /**
     * Counts the ships still afloat; stage uses zero to tell a sunk-fleet win from a win by the
     * other admiral leaving.
     */
    int left() { int n = 0; for (Ship s : ships) if (!s.sunk()) n++; return n; }
  }

  /** Random without-touching placement. */
  static List<Ship> randomFleet() {
    // Each ship gets up to 200 random tries. If any ship fails, the whole fleet is discarded and
    // the loop starts over with an empty board, so it returns only once all five ships are placed.
    for (;;) {
      Set<Integer> used = new HashSet<>();
      List<Ship> ships = new ArrayList<>();
      boolean ok = true;
      for (int k = 0; k < FLEET.length && ok; k++) {
        int size = SIZES[k];
        boolean placed = false;
        for (int t = 0; t < 200 && !placed; t++) {
          boolean horiz = Kit.rand(2) == 0;
          // The start range keeps the whole ship on the board; a horizontal carrier (size 5)
          // starts in any row but only in columns 0..5, so its cells c..c+4 never cross into the
          // next row.
          int r = Kit.rand(horiz ? N : N - size + 1);
          int c = Kit.rand(horiz ? N - size + 1 : N);
          int[] cells = new int[size];
          for (int i = 0; i < size; i++) cells[i] = horiz ? r * N + c + i : (r + i) * N + c;
          boolean fits = true;
          for (int cell : cells) {
            // A cell is rejected if it is taken or orthogonally next to a taken cell. The % N
            // tests stop the left/right check from wrapping to the neighboring row, and cell ± N
            // off the board simply is never in the set.
            if (used.contains(cell) || used.contains(cell - N) || used.contains(cell + N)
                || (cell % N != 0 && used.contains(cell - 1)) || (cell % N != N - 1 && used.contains(cell + 1))) {
              fits = false; break;
            }
          }
          if (!fits) continue;
          for (int cell : cells) used.add(cell);
          ships.add(new Ship(FLEET[k], size, cells));
          placed = true;
        }
        if (!placed) ok = false;
      }
      if (ok) return ships;
    }
  }

  /**
   * Returns the orthogonal neighbors of c, using -1 to drop left/right moves that would wrap rows
   * and filtering anything off the board; for example, 10 (A2) gives 0, 20 and 11, but not 9.
   */
  private static List<Integer> nbrs(int c) {
    List<Integer> out = new ArrayList<>(4);
    int[] d = {c - N, c + N, c % N != 0 ? c - 1 : -1, c % N != N - 1 ? c + 1 : -1};
    for (int x : d) if (x >= 0 && x < N * N) out.add(x);
    return out;
  }

  private static int pick(List<Integer> l) { return l.get(Kit.rand(l.size())); }

  /** Hunt-target AI: finish damaged ships, otherwise checkerboard hunt. */
  static int aimAt(Board b) {
    TreeMap<Integer, String> shots = b.shots;
    Set<Integer> sunkCells = new HashSet<>();
    // A sunk ship's cells are all marked "hit" in shots, so they are excluded here and only hits
    // on ships still afloat count as injured.
    for (Ship s : b.ships) if (s.sunk()) for (int c : s.cells) sunkCells.add(c);
    // injured = hits on ships not yet sunk
    List<Integer> injured = new ArrayList<>();
    for (Map.Entry<Integer, String> e : shots.entrySet())
      if ("hit".equals(e.getValue()) && !sunkCells.contains(e.getKey())) injured.add(e.getKey());
    if (!injured.isEmpty()) {
      // line up two or more along a common axis and run the line
      Set<Integer> inj = new HashSet<>(injured);
      List<Integer> line = new ArrayList<>();
      for (int c : injured) {
        // Walks the contiguous injured run to its ends a and z and offers the unshot cells just
        // past them; injured 33 and 34 offer 32 and 35. Cells of a longer run add the same ends
        // again, which weights pick toward them.
        if (c % N < N - 1 && inj.contains(c + 1)) { // horizontal pair
          int a = c, z = c;
          while (a % N > 0 && inj.contains(a - 1)) a--;
          while (z % N < N - 1 && inj.contains(z + 1)) z++;
          if (a % N > 0 && !shots.containsKey(a - 1)) line.add(a - 1);
          if (z % N < N - 1 && !shots.containsKey(z + 1)) line.add(z + 1);
        }
        // c + N past the board is never in inj, so bottom-row cells need no extra check here; the
        // loops below stay within 0..N*N-1.
        if (inj.contains(c + N)) { // vertical pair
          int a = c, z = c;
          while (a - N >= 0 && inj.contains(a - N)) a -= N;
          while (z + N < N * N && inj.contains(z + N)) z += N;
          if (a - N >= 0 && !shots.containsKey(a - N)) line.add(a - N);
          if (z + N < N * N && !shots.containsKey(z + N)) line.add(z + N);
        }
      }
      if (!line.isEmpty()) return pick(line);
      // first hit on a ship: every unshot neighbor of every injured cell
      LinkedHashSet<Integer> n = new LinkedHashSet<>();
      // LinkedHashSet drops duplicate neighbors shared by several injured cells while keeping a
      // fixed order for pick.
      for (int c : injured) for (int x : nbrs(c)) if (!shots.containsKey(x)) n.add(x);
      if (!n.isEmpty()) return pick(new ArrayList<>(n));
    }
    // hunt: never shoot a known-sunk cell or its neighbors; checkerboard first
    Set<Integer> dead = new HashSet<>();
    for (int c : sunkCells) dead.addAll(nbrs(c));
    List<Integer> parity = new ArrayList<>(), free = new ArrayList<>();
    for (int c = 0; c < N * N; c++) {
      if (shots.containsKey(c) || dead.contains(c)) continue;
      free.add(c);
      // A ship of size two or more always covers one cell with an even column+row, so shooting
      // only these cells first still reaches every ship.
      if ((c % N + c / N) % 2 == 0) parity.add(c);
    }
    if (!parity.isEmpty()) return pick(parity);
    if (!free.isEmpty()) return pick(free);
    // Reached only when every unshot cell is next to a sunk ship; it takes the lowest unshot cell,
    // and it returns 0 if the board is full.
    for (int c = 0; c < N * N; c++) if (!shots.containsKey(c)) return c;
    return 0;
  }

  // ---- state --------------------------------------------------------------

  static final int[] TURN_SECONDS = {20, 30, 60, 0}; // 0 = no limit

  /**
   * House rule: when on, a hit keeps the turn with the shooter.
   */
  boolean again = true;
  int turnSec = 30;       // 0: none
  String phase = "lobby";
  int match;
  String firstAdmiral, secondAdmiral, turn, winner;
  final Map<String, Board> boards = new HashMap<>();
  final Set<String> ready = new HashSet<>();
  /**
   * Wall-clock time (currentTimeMillis) when the current turn began; clockLeft and frame measure
   * the timer from it.
   */
  long turnAt;
  Last last;              // the most recent call
  final Map<String, Integer> wins = new HashMap<>();
  /**
   * Join order of player ids; indices 0 and 1 become the admirals, so the rest see their place in
   * line counted from 3.
   */
  List<String> queue = new ArrayList<>();
  /**
   * Stays null until buildLayers runs, which is why fire checks it before notifying.
   */
  SeaTable table;

  static final class Last {
    /**
     * cell is the display name such as "D3", i is the raw index, target is the id of the admiral
     * whose board was shot, and sunk is "" unless this shot sank a ship.
     */
    final String by, cell, sunk, target; final boolean hit; final int i;
    final long at = SystemClock.uptimeMillis();
    Last(String by, String cell, boolean hit, String sunk, String target, int i) {
      this.by = by; this.cell = cell; this.hit = hit; this.sunk = sunk; this.target = target; this.i = i;
    }
  }

  @Override protected void loadPrefs(SharedPreferences p) {
    again = p.getBoolean("seabattle.again", true);
    turnSec = p.getInt("seabattle.turnSec", 30);
    // An unlisted stored value falls back to 30, so chooseItem's cycle starts from an entry of
    // TURN_SECONDS.
    boolean ok = false; for (int s : TURN_SECONDS) if (s == turnSec) ok = true;
    if (!ok) turnSec = 30;
  }

  @Override protected void savePrefs(SharedPreferences.Editor e) {
    e.putBoolean("seabattle.again", again).putInt("seabattle.turnSec", turnSec);
  }

  @Override protected void reset() {
    // Also clears the win tally and the whole queue, unlike startMatch, which keeps both.
    phase = "lobby"; match = 0;
    firstAdmiral = secondAdmiral = null;
    boards.clear(); ready.clear();
    turn = null; turnAt = 0; last = null; winner = null;
    wins.clear(); queue = new ArrayList<>();
  }

  @Override protected void onJoin(PPlayer p) { if (!queue.contains(p.id)) queue.add(p.id); }

  String opponent(String id) {
    // Returns secondAdmiral only for the first admiral and firstAdmiral for every other id,
    // including null and spectators, so callers check for an admiral first.
    return id != null && id.equals(firstAdmiral) ? secondAdmiral : firstAdmiral;
  }

  Board boardOf(String id) { return id == null ? null : boards.get(id); }

  @Override protected void onLeave(PPlayer p) {
    queue.remove(p.id);
    // Only an admiral leaving during place or battle ends the match early; the other admiral
    // becomes winner without a win added, which stage reports as a walkover.
    if ((p.id.equals(firstAdmiral) || p.id.equals(secondAdmiral)) && ("place".equals(phase) || "battle".equals(phase))) {
      String other = opponent(p.id);
      winner = other; phase = "over";
      PPlayer w = player(other); if (w != null) tell(w, p.name + " LEFT. YOU WIN!");
    }
  }

  // ---- view ----------------------------------------------------------------

  @Override protected void publicPlayer(Json pp, PPlayer p) {
    pp.set("wins", wins.containsKey(p.id) ? wins.get(p.id) : 0);
  }

  private static Json shotsJson(Board b) {
    Json o = Json.obj();
    for (Map.Entry<Integer, String> e : b.shots.entrySet()) o.set(String.valueOf(e.getKey()), e.getValue());
    return o;
  }

  @Override protected void stateFor(Json s, PPlayer me) {
    boolean admiral = me.id.equals(firstAdmiral) || me.id.equals(secondAdmiral);
    Board mine = boardOf(me.id);
    // Spectators get no target view; mine is also null for them once startMatch has rebuilt boards
    // for the current pair.
    Board theirs = admiral ? boardOf(opponent(me.id)) : null;
    PPlayer foe = player(opponent(me.id));
    Json mineJ = null;
    if (mine != null) {
      List<Json> ships = new ArrayList<>();
      for (Ship ship : mine.ships)
        ships.add(Json.obj().set("name", ship.name).set("cells", ship.cells).set("sunk", ship.sunk()));
      mineJ = Json.obj().set("ships", ships).set("shots", shotsJson(mine));
    }
    Json theirJ = null;
    if (theirs != null) {
      List<Json> sunk = new ArrayList<>();
      for (Ship ship : theirs.ships)
        if (ship.sunk()) sunk.add(Json.obj().set("name", ship.name).set("cells", ship.cells));
      theirJ = Json.obj().set("shots", shotsJson(theirs)).set("sunk", sunk);
    }
    Json lastJ = last == null ? null : Json.obj().set("by", last.by).set("cell", last.cell)
        .set("hit", last.hit).set("sunk", last.sunk).set("target", last.target).set("i", last.i);
    // Rounds up to whole seconds and clamps at zero, so 12300 ms left shows 13; null when the
    // phase is not battle or the timer is off.
    Long left = "battle".equals(phase) && turnSec > 0
        ? Math.max(0, (long) Math.ceil(clockLeft() / 1000.0)) : null;
    s.set("phase", phase)
        .set("role", admiral ? "admiral" : "waiting")
        .set("line", admiral ? 0 : queue.indexOf(me.id) + 1)
        .set("opponent", admiral && foe != null ? foe.name : "")
        .set("ready", ready.contains(me.id))
        .set("yourTurn", "battle".equals(phase) && me.id.equals(turn))
        .set("mine", mineJ).set("target", theirJ)
        .set("last", lastJ)
        .set("timeLeft", left)
        .set("winner", winner != null && player(winner) != null ? player(winner).name : "")
        .set("youWon", me.id.equals(winner));
  }

  /**
   * Goes negative once the turn overruns; stateFor clamps it for display.
   */
  long clockLeft() { return turnSec * 1000L - (System.currentTimeMillis() - turnAt); }

  // ---- rules ---------------------------------------------------------------

  @Override protected Json cpuMove(Json s, Map<String, Object> memory) {
    // Reads the role, phase, ready and yourTurn keys that stateFor wrote into s.
    if (!"admiral".equals(s.text("role"))) return null;
    String ph = s.text("phase");
    if ("place".equals(ph)) return s.bool("ready") ? null
        : Json.obj().set("op", "ready").set("think", 2500L);
    if ("battle".equals(ph) && s.bool("yourTurn") && s.get("target") != null) {
      // Aims with the real enemy board, but aimAt uses only shot marks and sunk ships, which the
      // player's own view also shows.
      Board t = boardOf(opponent(s.text("id")));
      if (t == null) return null;
      return Json.obj().set("op", "fire").set("cell", aimAt(t))
          .set("think", (long) (1200 + Kit.rand(1400)));
    }
    return null;
  }

  @Override protected boolean cpuNext() { return "over".equals(phase); }

  @Override protected String op(PPlayer p, JSONObject body) {
    Object op = Json.field(body, "op");
    if ("shuffle".equals(op)) {
      // Shuffling is ignored outside placement or after the player has pressed ready, so a fleet
      // is locked once committed.
      if ("place".equals(phase) && boardOf(p.id) != null && !ready.contains(p.id))
        boardOf(p.id).ships = randomFleet();
      return "";
    }
    if ("ready".equals(op)) {
      if (!"place".equals(phase) || boardOf(p.id) == null) return "";
      ready.add(p.id); click();
      // ready.contains(null) is false, so the battle cannot start before both admiral slots are
      // filled.
      if (ready.contains(firstAdmiral) && ready.contains(secondAdmiral)) startBattle();
      return "";
    }
    if ("fire".equals(op)) {
      if (!"battle".equals(phase)) return "";
      if (!p.id.equals(turn)) return "IT'S NOT YOUR TURN";
      Object c0 = Json.field(body, "cell");
      // Missing, JSON null or empty cells become NaN and fail the integer check below, as does a
      // fraction like 5.5.
      double cell = c0 == null || c0 == JSONObject.NULL || "".equals(c0) ? Double.NaN : Json.num(c0);
      if (!Json.isInteger(cell) || cell < 0 || cell >= N * N) return "PICK A SQUARE";
      // Rejecting repeat cells keeps Ship.hits from counting one cell twice.
      if (boardOf(opponent(p.id)).shots.containsKey((int) cell)) return "YOU ALREADY FIRED THERE";
      fire(p.id, (int) cell);
      return "";
    }
    return "";
  }

  @Override protected void primary() {
    // In placement, the host's OK marks both admirals ready and forces the battle to start.
    if ("lobby".equals(phase) || "over".equals(phase)) startMatch();
    else if ("place".equals(phase)) {
      if (firstAdmiral != null) ready.add(firstAdmiral);
      if (secondAdmiral != null) ready.add(secondAdmiral);
      startBattle();
    }
  }

  /** Winner stays with immediate defense; the loser goes to the back. */
  private void startMatch() {
    // Rotates the line; with queue [A,B,C,D] and A beating B, it becomes [A,C,D,B], so A defends
    // against C next.
    if ("over".equals(phase) && winner != null) {
      String loser = opponent(winner);
      List<String> q = new ArrayList<>(); q.add(winner);
      for (String id : queue) if (!id.equals(winner) && !id.equals(loser)) q.add(id);
      if (loser != null) q.add(loser);
      queue = q;
    }
    List<String> live = new ArrayList<>();
    // Drops ids of players who have left before choosing the next pair.
    for (String id : queue) if (players.containsKey(id)) live.add(id);
    queue = live;
    // With fewer than two live players, the phase and boards are left as they were.
    if (queue.size() < 2) { news("SEA BATTLE NEEDS TWO PLAYERS"); return; }
    firstAdmiral = queue.get(0); secondAdmiral = queue.get(1);
    boards.clear();
    boards.put(firstAdmiral, new Board(randomFleet()));
    boards.put(secondAdmiral, new Board(randomFleet()));
    ready.clear(); last = null; winner = null;
    match++;
    phase = "place";
    sting();
    tell(player(firstAdmiral), "PLACE YOUR FLEET, THEN PRESS READY");
    tell(player(secondAdmiral), "PLACE YOUR FLEET, THEN PRESS READY");
    speak(player(firstAdmiral).name + " versus " + player(secondAdmiral).name + ". Hide your ships!");
  }

  private void startBattle() {
    // The guard keeps a second trigger (OK after both ready presses) from restarting the battle
    // and rerolling the first shooter.
    if (!"place".equals(phase)) return;
    phase = "battle";
    turn = Kit.rand(2) == 1 ? firstAdmiral : secondAdmiral;
    turnAt = System.currentTimeMillis();
    banner("BATTLE STATIONS!", "red"); crash();
    tell(player(turn), "YOU FIRE FIRST!");
  }

  private void fire(String id, int cell) {
    String foe = opponent(id);
    Board g = boardOf(foe);
    Ship struck = null;
    // Placement never overlaps ships, so at most one ship can own the cell.
    for (Ship s : g.ships) if (s.has(cell)) { struck = s; break; }
    PPlayer shooter = player(id);
    String sunkName = "";
    g.shots.put(cell, struck != null ? "hit" : "miss");
    if (struck != null) {
      struck.hits++;
      if (struck.sunk()) {
        sunkName = struck.name;
        for (int c : struck.cells) g.shots.put(c, "hit");
      }
    }
    String by = shooter != null ? shooter.name : "";
    last = new Last(by, cellName(cell), struck != null, sunkName, foe, cell);
    if (struck != null) crash(); else clack();
    if (table != null) table.shot();
    if (!sunkName.isEmpty()) {
      banner(sunkName + " SUNK!", "red");
      tell(player(foe), "THEY SANK YOUR " + sunkName + "!");
      speak(sunkName.toLowerCase(Locale.US) + " down!");
    }
    boolean allSunk = true;
    // Scans every ship; any still afloat keeps the battle going.
    for (Ship s : g.ships) if (!s.sunk()) { allSunk = false; }
    if (allSunk) {
      winner = id;
      wins.put(id, (wins.containsKey(id) ? wins.get(id) : 0) + 1);
      // Leaving battle also stops frame's timer and the clock display.
      phase = "over";
      fanfare(); applause(3.0F); confetti();
      speak((shooter != null ? shooter.name : "The admiral") + " wins the battle!");
      return;
    }
    // a hit shoots again if the house rule is on; a miss passes the gun over
    if (struck == null || !again) turn = foe;
    // The timer restarts even when the same admiral shoots again after a hit.
    turnAt = System.currentTimeMillis();
  }

  // ---- clock & text ---------------------------------------------------------

  @Override protected void frame(long nowMs) {
    // While the battle runs, at least one ship is afloat, so some cell is unshot and free cannot
    // be empty.
    if ("battle".equals(phase) && turnSec != 0 && nowMs - turnAt > turnSec * 1000L) {
      Board g = boardOf(opponent(turn));
      List<Integer> free = new ArrayList<>();
      for (int c = 0; c < N * N; c++) if (!g.shots.containsKey(c)) free.add(c);
      tell(player(turn), "TIME'S UP! THE GUNNER PICKED A SPOT");
      // The timed-out shot is uniformly random, not aimed by aimAt.
      fire(turn, pick(free));
    }
  }

  @Override public boolean clockOn() { return "battle".equals(phase) && turnSec > 0; }

  @Override protected String info() { return match > 0 ? "MATCH " + match : "SINK THE ENEMY FLEET"; }

  @Override protected String right() {
    // The queue size includes both admirals, so it takes three or more queued players to show
    // anyone waiting.
    if (queue.size() <= 2 || "lobby".equals(phase)) return "";
    return "NEXT UP: " + (queue.size() - 2) + " WAITING";
  }

  @Override protected String foot() {
    switch (phase) {
      case "lobby": return "OK START THE MATCH";
      case "place": return "PLACE YOUR SHIPS ON YOUR PHONES · OK START NOW";
      case "battle": return "CALL YOUR SHOTS ON YOUR PHONE";
      case "over": return "OK NEXT MATCH (WINNER STAYS)";
      default: return "";
    }
  }

  // ---- knobs ----------------------------------------------------------------

  @Override protected List<GameMenu.Item> menu() {
    List<GameMenu.Item> m = new ArrayList<>();
    m.add(new GameMenu.Item("again", "A HIT SHOOTS AGAIN", again ? "ON" : "OFF"));
    m.add(new GameMenu.Item("turnSec", "TURN TIMER", turnSec > 0 ? turnSec + " SECONDS" : "OFF"));
    return m;
  }

  @Override protected boolean chooseItem(String key, int dir) {
    if ("again".equals(key)) again = !again;
    if ("turnSec".equals(key)) {
      int i = -1;
      for (int k = 0; k < TURN_SECONDS.length; k++) if (TURN_SECONDS[k] == turnSec) i = k;
      int n = TURN_SECONDS.length;
      // Cycles with wraparound in either direction: from 60 with dir +1 it goes to 0 (off), and
      // from 20 with dir -1 it gives ((-1 % 4) + 4) % 4 = 3, also 0.
      turnSec = TURN_SECONDS[(((i + dir) % n) + n) % n];
    }
    return false;
  }

  // ---- poster & both oceans ----------------------------------------------------

  @Override protected String[] stage() {
    // The victory poster exists only after a match has ended with a winner.
    if (!"over".equals(phase) || winner == null) return null;
    PPlayer w = player(winner);
    int won = wins.containsKey(winner) ? wins.get(winner) : 0;
    Board sunk = boardOf(opponent(winner));
    String name = w != null ? w.name : "?";
    return new String[]{
        "VICTORY!",
        sunk != null && sunk.left() == 0
            ? name + " SANK THE WHOLE FLEET · " + Kit.count(won, "WIN") : name + " WINS: THE OTHER ADMIRAL LEFT",
        "OK NEXT MATCH (WINNER STAYS)", "TAP FOR THE NEXT MATCH"};
  }

  /**
   * The table is created here; layout and paintTable use it without a null check, so they rely on
   * this running first.
   */
  @Override protected void buildLayers(PartyScreen scene) { table = new SeaTable(this, scene); }
  @Override protected void layout(PartyScreen scene) { table.layout(); }
  @Override protected void paintTable(Canvas cv, PartyScreen scene) { table.paintOceans(cv); }
}
