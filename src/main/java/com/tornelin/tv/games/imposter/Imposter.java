/*
 * Runs a secret-word party round in which one player, picked with Kit.rand, is the imposter:
 * everyone else sees the word, and the imposter sees nothing in classic mode or a decoy word in
 * undercover mode. The host button, the phone "done" op or the frame timer start rounds and move
 * through the spoken clue turns. Phone votes then go to a delayed reveal, which either gives a
 * caught imposter a timed guess or goes straight to scoring in finish. All round state lives in
 * shared fields, and the phase string gates every op, timer and button so that late or
 * out-of-phase input is ignored. stateFor builds each phone's view from that state and hides the
 * word from the imposter.
 */
package com.tornelin.tv.games.imposter;

import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.RectF;

import com.tornelin.tv.games.Game;
import com.tornelin.tv.games.GameMenu;
import com.tornelin.tv.games.Json;
import com.tornelin.tv.games.Kit;
import com.tornelin.tv.games.party.Party;
import com.tornelin.tv.games.party.PartyScreen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * IMPOSTER — a secret-word party game. Everyone gets the word on their phone,
 * except the imposter, who has to blend in and bluff. Phases run
 * lobby / clues / vote / reveal / guess / result.
 */
public final class Imposter extends Party {

    public Imposter(Game.Host host) {
        super(host);
        setup();
    }

    @Override public String id() { return "imposter"; }
    @Override public String title() { return "IMPOSTER"; }
    @Override protected String blurb() {
        return "Everyone gets the same secret word on their phone, except the imposter. "
                + "Take turns saying one word about it out loud, then vote on your phone. "
                + "Catch the imposter and they get one guess at the word to steal the round.";
    }
    @Override protected String meta() { return "3-12 PLAYERS"; }
    @Override protected int min() { return 3; }
    @Override protected int max() { return 12; }
    @Override protected int bpm() { return 96; }
    @Override protected String welcome() { return "Welcome to Imposter! Scan the code to join. Somebody here is not who they say they are."; }
    @Override protected String[] steps() { return new String[] {"SCAN", "TYPE YOUR NAME", "KEEP YOUR WORD SECRET"}; }
    @Override protected String phase() { return phase; }
    @Override protected boolean hasCpu() { return false; }   // humans only

    // ---- settings ----
    String mode = "classic";
    /**
     * Kept to one of the CLUE_SECONDS values by loadPrefs and chooseItem; a value of 0 turns off
     * both the clue timer in frame and the clock in clockOn.
     */
    int clueSec = 25;
    int rounds = 2;             // a round of clues is each player saying one word, this many times
    /**
     * The order of the values is the cycle order that chooseItem steps through.
     */
    static final int[] CLUE_SECONDS = {15, 25, 40, 0};      // 0 = untimed
    /**
     * The guess window is measured from guessAt, which is set when the reveal catches the
     * imposter.
     */
    static final long GUESS_MS = 30_000L;

    boolean undercover() { return "undercover".equals(mode); }

    /**
     * Normalises stored values: any mode other than "undercover" becomes classic, a timer not in
     * CLUE_SECONDS (such as 30) falls back to 25, and rounds outside 1 to 3 fall back to 2.
     */
    @Override protected void loadPrefs(SharedPreferences prefs) {
        mode = "undercover".equals(prefs.getString("imposter.mode", "classic")) ? "undercover" : "classic";
        clueSec = prefs.getInt("imposter.clueSec", 25);
        rounds = prefs.getInt("imposter.rounds", 2);
        boolean ok = false;
        for (int s : CLUE_SECONDS) if (s == clueSec) ok = true;
        if (!ok) clueSec = 25;
        if (rounds < 1 || rounds > 3) rounds = 2;
    }
    @Override protected void savePrefs(SharedPreferences.Editor ed) {
        ed.putString("imposter.mode", mode).putInt("imposter.clueSec", clueSec).putInt("imposter.rounds", rounds);
    }

    // ---- state ----
    String phase = "lobby";             // lobby | clues | vote | reveal | guess | result
    /**
     * Counts rounds started; reveal's delayed callback compares it so that a stale callback from
     * an earlier round does nothing.
     */
    int round;
    int clueRound = 1;
    String category = "", word = "", decoy = "";
    String imposter;
    /**
     * Speaking order as player ids; startRound fills it, and onLeave shrinks it and adjusts turn
     * to match.
     */
    List<String> turns = new ArrayList<>();
    int turn;
    /**
     * Start time of the current clue turn, read by frame and clockLeft.
     */
    long turnAt;
    /**
     * Keyed by voter id, so a second vote from the same phone replaces the first.
     */
    final LinkedHashMap<String, String> votes = new LinkedHashMap<>();
    /**
     * Stays null on a tied vote, which counts as nobody caught.
     */
    String accused;
    boolean caught;
    /**
     * Guess options shown only to the imposter during the guess phase.
     */
    List<String> choices = new ArrayList<>();
    String guess;
    boolean stole;
    long guessAt;
    final Map<String, Integer> scores = new HashMap<>();

    @Override protected void reset() {
        phase = "lobby"; round = 0; category = ""; word = ""; decoy = ""; imposter = null;
        turns = new ArrayList<>(); turn = 0; clueRound = 1; turnAt = 0;
        votes.clear(); accused = null; caught = false; choices = new ArrayList<>();
        guess = null; stole = false; scores.clear();
    }

    String nameOf(String id) { PPlayer p = player(id); return p == null ? "" : p.name; }
    int scoreOf(String id) { Integer s = scores.get(id); return s == null ? 0 : s; }
    /**
     * Returns null when turn is out of range, for example when turns is empty.
     */
    String turnId() { return turn >= 0 && turn < turns.size() ? turns.get(turn) : null; }

    /**
     * Keeps turn on the same next speaker: with turns [A,B,C,D] and turn 2 (C), B leaving gives
     * [A,C,D] and turn 1, still C. If the current speaker leaves, turn points at whoever followed
     * them, wrapping to 0 past the end. An imposter leaving mid-round jumps to result without
     * calling finish, so nobody scores.
     */
    @Override protected void onLeave(PPlayer p) {
        int gone = turns.indexOf(p.id);
        turns.remove(p.id);
        if (gone >= 0 && gone < turn) turn--;
        if (turn >= turns.size()) turn = 0;
        votes.remove(p.id);
        if (p.id.equals(imposter) && !"lobby".equals(phase) && !"result".equals(phase)) {
            phase = "result"; caught = false; news(p.name + " LEFT. THEY WERE THE IMPOSTER!");
        }
    }

    @Override protected void publicPlayer(Json out, PPlayer p) {
        out.set("score", scoreOf(p.id)).set("voted", votes.containsKey(p.id));
    }

    /**
     * The word field is empty in the lobby, the decoy or empty for the imposter, and the real word
     * for everyone else. The imposter flag is sent only in classic mode, so an undercover imposter
     * cannot tell they hold the odd word. Choices go only to the imposter while guessing, and the
     * reveal block only in result.
     */
    @Override protected void stateFor(Json out, PPlayer p) {
        boolean isImp = p.id.equals(imposter);
        String now = turnId();
        Json reveal = "result".equals(phase) ? Json.obj()
                .set("word", word)
                .set("imposter", player(imposter) != null ? player(imposter).name : "?")
                .set("caught", caught).set("stole", stole).set("you", isImp) : null;
        boolean guessPhase = "guess".equals(phase);
        out.set("phase", phase).set("round", round).set("category", category)
                .set("word", "lobby".equals(phase) ? "" : (isImp ? (undercover() ? decoy : "") : word))
                .set("imposter", isImp && !undercover())
                .set("yourTurn", "clues".equals(phase) && p.id.equals(now))
                .set("turnName", now != null && player(now) != null ? player(now).name : "")
                .set("clueRound", clueRound).set("clueRounds", rounds)
                .set("votedFor", votes.get(p.id))
                .set("accused", accused != null && player(accused) != null ? player(accused).name : "")
                .set("guessing", guessPhase).set("youGuess", guessPhase && isImp)
                .set("choices", guessPhase && isImp ? new ArrayList<>(choices) : new ArrayList<Object>())
                .set("reveal", reveal);
    }

    /**
     * Returns an error message for the phone, or an empty string when there is nothing to report.
     */
    @Override protected String op(PPlayer p, JSONObject cmd) {
        Object op = Json.field(cmd, "op");
        if ("done".equals(op)) {
            if ("clues".equals(phase) && p.id.equals(turnId())) nextTurn();
            return "";
        }
        if ("vote".equals(op)) {
            if (!"vote".equals(phase)) return "VOTING IS CLOSED";
            Object t = Json.field(cmd, "target");
            String target = Json.truthy(t) ? Json.str(t) : "";
            // Rejects self-votes and ids that are not in players.
            if (target.equals(p.id) || !players.containsKey(target)) return "PICK SOMEONE ELSE";
            votes.put(p.id, target);
            click();
            boolean all = true;
            // Once every current player has voted, the reveal is scheduled; a later vote can
            // schedule it again, but reveal's phase check makes the second call return at once.
            for (PPlayer pp : list()) if (!votes.containsKey(pp.id)) all = false;
            if (all) later(800, this::reveal);
            return "";
        }
        // Accepted only from the imposter during the guess phase; a single guess ends the phase
        // immediately through finish.
        if ("guess".equals(op) && "guess".equals(phase) && p.id.equals(imposter)) {
            Object g = Json.field(cmd, "word");
            guess = Json.truthy(g) ? Json.str(g) : "";
            finish();
        }
        return "";
    }

    /**
     * Host button; it forces the reveal only if at least one vote exists.
     */
    @Override protected void primary() {
        if ("lobby".equals(phase) || "result".equals(phase)) startRound();
        else if ("clues".equals(phase)) nextTurn();
        else if ("vote".equals(phase) && !votes.isEmpty()) reveal();
    }

    @Override public boolean clockOn() { return ("clues".equals(phase) && clueSec > 0) || "guess".equals(phase); }
    /**
     * Can go negative once time is up; for example, a 25-second clue with 10 s gone gives 15000.
     */
    long clockLeft() {
        long now = System.currentTimeMillis();
        return "guess".equals(phase) ? GUESS_MS - (now - guessAt) : clueSec * 1000L - (now - turnAt);
    }

    /**
     * Polls the timers; a guess timeout calls finish with guess still null, so stole comes out
     * false.
     */
    @Override protected void frame(long now) {
        if ("guess".equals(phase) && now - guessAt > GUESS_MS) { finish(); return; }
        if ("clues".equals(phase) && clueSec != 0 && now - turnAt > clueSec * 1000L) nextTurn();
    }

    /**
     * Shuffles the category's words into a pool and takes word from slot 0 and decoy from slot 1,
     * so the category needs at least two words. Choices come from the first eight or fewer pool
     * entries, which start with word and decoy, and are shuffled again.
     */
    private void startRound() {
        List<PPlayer> everyone = list();
        if (everyone.size() < min()) { news("IMPOSTER NEEDS AT LEAST " + min() + " PLAYERS"); return; }
        int ci = Kit.rand(ImposterWords.CATEGORIES.length);
        category = ImposterWords.CATEGORIES[ci];
        String[] all = ImposterWords.WORDS[ci];
        List<String> pick = new ArrayList<>();
        for (int idx : Kit.shuffle(Kit.range(0, all.length - 1))) pick.add(all[idx]);
        word = pick.get(0);
        decoy = pick.get(1);
        choices = new ArrayList<>();
        for (int idx : Kit.shuffle(Kit.range(0, Math.min(8, pick.size()) - 1))) choices.add(pick.get(idx));
        imposter = everyone.get(Kit.rand(everyone.size())).id;
        // A random rotation of the player list sets who speaks first, independent of who is the
        // imposter.
        int off = Kit.rand(everyone.size());
        turns = new ArrayList<>();
        for (int i = 0; i < everyone.size(); i++) turns.add(everyone.get((off + i) % everyone.size()).id);
        turn = 0; clueRound = 1; turnAt = System.currentTimeMillis();
        votes.clear(); accused = null; caught = false; guess = null; stole = false;
        round++;
        phase = "clues";
        sting();
        for (PPlayer pp : everyone) {
            tell(pp, pp.id.equals(imposter) && !undercover() ? "YOU ARE THE IMPOSTER! BLEND IN."
                    : "CHECK YOUR SECRET WORD");
        }
        // Built before the delay so that the speech uses this round's names and category.
        final String talk = "Round " + round + ". The category is " + category.toLowerCase(Locale.US)
                + ". " + nameOf(turns.get(0)) + ", you're first.";
        later(900, () -> speak(talk));
    }

    /**
     * Advances the speaker and wraps into the next clue round; with 4 players and rounds 2, turn
     * runs 0 to 3 twice and then the phase becomes vote. turnAt is reset before the check so the
     * new turn's timer starts fresh.
     */
    private void nextTurn() {
        turn++;
        turnAt = System.currentTimeMillis();
        if (turn >= turns.size()) {
            if (clueRound >= rounds) {
                phase = "vote";
                banner("TIME TO VOTE!", "red");
                buzz();
                speak("Time to vote. Who is the imposter?");
                render();
                return;
            }
            clueRound++;
            turn = 0;
            banner("CLUE ROUND " + clueRound, "purple");
        }
        click();
        PPlayer p = player(turnId());
        if (p != null) tell(p, "YOUR TURN: SAY ONE WORD!");
        render();
    }

    /**
     * Counts votes per target and accuses the sole top target; votes X, X, Y accuse X, while X, Y
     * tie and leave accused null.
     */
    private void reveal() {
        if (!"vote".equals(phase)) return;
        phase = "reveal";
        drumroll(2.4f);
        render();
        Map<String, Integer> tally = new LinkedHashMap<>();
        for (String t : votes.values()) tally.put(t, (tally.containsKey(t) ? tally.get(t) : 0) + 1);
        int hi = 0;
        for (int c : tally.values()) hi = Math.max(hi, c);
        List<String> tops = new ArrayList<>();
        for (Map.Entry<String, Integer> e : tally.entrySet()) if (e.getValue() == hi) tops.add(e.getKey());
        accused = tops.size() == 1 ? tops.get(0) : null;
        caught = accused != null && accused.equals(imposter);
        // Captured so that the callback does nothing if a new round or phase change happened
        // during the 2.7 s pause.
        final int r = round;
        later(2700, () -> {
            if (!"reveal".equals(phase) || round != r) return;
            PPlayer a = player(accused);
            banner(a != null ? a.name + "!" : "IT'S A TIE!", caught ? "green" : "red");
            if (caught) {
                crash();                       // you got caught
                phase = "guess";
                guessAt = System.currentTimeMillis();
                PPlayer imp = player(imposter);
                tell(imp, "YOU GOT CAUGHT! GUESS THE WORD TO STEAL IT");
                speak((imp != null ? imp.name : "The imposter") + " was the imposter! But they get one guess at the word.");
            } else {
                sadTrombone();
                finish();
            }
            render();
        });
    }

    private void add(String id, int n) { scores.put(id, scoreOf(id) + n); }

    /**
     * Scoring: an imposter who got away gets 3 and one who stole the word gets 2. On a clean
     * catch, each innocent who voted for the imposter gets 1 here and every innocent gets 1 more
     * below, so with 3 of 4 innocents voting correctly those 3 get 2 and the other gets 1. The
     * imposter must be non-null, which holds only after startRound.
     */
    private void finish() {
        stole = caught && guess != null && guess.equals(word);
        PPlayer imp = player(imposter);
        if (!caught) add(imposter, 3);       // got away with it
        else if (stole) add(imposter, 2);    // stole it with a guess
        else for (PPlayer p : list()) if (!p.id.equals(imposter) && imposter.equals(votes.get(p.id))) add(p.id, 1);
        if (caught && !stole) for (PPlayer p : list()) if (!p.id.equals(imposter)) add(p.id, 1);  // caught clean
        phase = "result";
        String name = imp != null ? imp.name : "The imposter";
        if (caught && !stole) { fanfare(); applause(3f); confetti(); speak("The imposter is caught! Everyone else scores."); }
        else { fanfare(); speak(stole ? name + " guessed it! The imposter steals the round." : name + " got away with it!"); }
        render();
    }

    /**
     * Shows the round number and category once a round has started.
     */
    @Override protected String info() {
        return round > 0 ? "ROUND " + round + (category.isEmpty() ? "" : " \u00b7 " + category) : "WHO IS FAKING IT?";
    }
    @Override protected String right() { return undercover() ? "UNDERCOVER MODE" : ""; }
    @Override protected String foot() {
        switch (phase) {
            case "lobby": return "OK START (" + list().size() + " PLAYERS)";
            case "clues": return "OK NEXT PLAYER";
            case "vote":  return "OK REVEAL NOW";
            case "result": return "OK NEXT ROUND";
            default: return "";
        }
    }

    @Override protected List<GameMenu.Item> menu() {
        List<GameMenu.Item> m = new ArrayList<>();
        m.add(new GameMenu.Item("new", "NEW GAME (SCORES TO 0)", null));
        m.add(new GameMenu.Item("mode", "MODE",
                undercover() ? "UNDERCOVER (A DIFFERENT WORD)" : "CLASSIC (IMPOSTER KNOWS)"));
        m.add(new GameMenu.Item("clueSec", "CLUE TIMER", clueSec > 0 ? clueSec + " SECONDS" : "OFF"));
        m.add(new GameMenu.Item("rounds", "CLUES PER PLAYER", String.valueOf(rounds)));
        return m;
    }
    /**
     * Returns true only for a new game. Mode toggles, and the timer and clue count cycle with
     * wraparound in either direction.
     */
    @Override protected boolean chooseItem(String item, int dir) {
        switch (item) {
            case "new":  scores.clear(); round = 0; phase = "lobby"; return true;
            case "mode": mode = undercover() ? "classic" : "undercover"; return false;
            case "clueSec": {
                int idx = -1;
                for (int i = 0; i < CLUE_SECONDS.length; i++) if (CLUE_SECONDS[i] == clueSec) idx = i;
                // From 15 (index 0) with dir -1, ((-1 % 4) + 4) % 4 = 3 gives 0, which means off;
                // a clueSec not in the table gives index -1, so dir +1 lands on index 0.
                clueSec = CLUE_SECONDS[(((idx + dir) % CLUE_SECONDS.length) + CLUE_SECONDS.length) % CLUE_SECONDS.length];
                return false;
            }
            // Cycles 1 to 3: from 3 with dir +1, (3-1+1+3)%3+1 = 1, and from 1 with dir -1,
            // (0-1+3)%3+1 = 3.
            case "rounds": rounds = (rounds - 1 + dir + 3) % 3 + 1; return false;
            default: return false;
        }
    }

    /**
     * Supplies the result-screen text: headline, subline and two prompts. A separate message
     * covers an imposter who left uncaught.
     */
    @Override protected String[] stage() {
        if (!"result".equals(phase)) return null;
        if (player(imposter) == null && !caught)
            return new String[] {"THE IMPOSTER LEFT!", "NOBODY SCORES THIS ROUND", "OK NEXT ROUND", "TAP FOR THE NEXT ROUND"};
        String name = player(imposter) != null ? player(imposter).name : "THE IMPOSTER";
        String head = !caught ? name + " GOT AWAY WITH IT!"
                : stole ? name + " STOLE IT!" : "IMPOSTER CAUGHT!";
        String sub = !caught
                ? (accused != null && player(accused) != null ? player(accused).name + " WAS INNOCENT. " : "NOBODY WAS CAUGHT. ")
                        + "THE IMPOSTER WAS " + name + "."
                : stole ? "CAUGHT, BUT GUESSED THE WORD: " + word
                        : name + " GUESSED \"" + (guess == null || guess.isEmpty() ? "..." : guess) + "\"";
        return new String[] {head, sub, "OK NEXT ROUND", "TAP FOR THE NEXT ROUND"};
    }
    /**
     * Changes whenever the round number or any score changes, since the score map's string form is
     * part of the key.
     */
    @Override protected String stageKey() { return round + "|" + scores; }
    /**
     * table is null until buildLayers runs, and then this reports no extra height.
     */
    @Override protected float stageExtraHeight(float scale, float width) { return table == null ? 0 : table.stageHeight(scale, width); }
    @Override protected void paintStageExtra(Canvas g, RectF stage, float scale) { if (table != null) table.paintStage(g, stage, scale); }

    // ---- the table view drawn on the stage ----
    ImposterTable table;
    /**
     * Must run before layout, which calls table without a null check.
     */
    @Override protected void buildLayers(PartyScreen ps) { table = new ImposterTable(this, ps); }
    @Override protected void layout(PartyScreen ps) { table.layout(); }

    // ---- the game is humans only; nothing here has a move to play ----
    @Override protected boolean cpuNext() { return false; }
    @Override protected Json cpuMove(Json bot, Map<String, Object> secret) { return null; }
}
