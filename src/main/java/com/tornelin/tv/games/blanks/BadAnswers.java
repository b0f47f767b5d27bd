/*
 * Runs the Bad Answers party game through the phase strings lobby, pick, judge, result and over.
 * startRound rotates the judge through order, draws a prompt and tops up every hand. op takes
 * phone moves into subs and starts judging once every non-judge has played. startJudging shuffles
 * the submitters into reading, and a self-rescheduling task reads one answer every READ_GAP. The
 * judge's pick, or the frame timer, then calls finishRound to score, and a score reaching target
 * ends the game. stateFor builds each player's view, and the target, write-in and timer settings
 * persist through SharedPreferences.
 */
package com.tornelin.tv.games.blanks;

import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.SystemClock;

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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bad Answers multiplayer: a judge reads a prompt with blanks, everyone else plays answers from
 * their hand or writes their own on their phone, and the judge picks a winner. Mid-game arrivals
 * get dealt into the current round, and anyone who leaves keeps their points.
 */
public final class BadAnswers extends Party {

    /**
     * Point targets offered in the menu; loadPrefs falls back to 7 for a stored value not listed
     * here.
     */
    static final int[] TARGETS = {5, 7, 10};
    static final int HAND = 8;
    /**
     * Timer choices in seconds, where 0 means off; every timer check requires pickSec > 0.
     */
    static final int[] PICK_SECONDS = {45, 60, 90, 0};
    /** how long the TV dwells on each answer before the next is read */
    static final long READ_GAP = 3200;

    // ===== blanks / fill =====

    private static final Pattern BLANK = Pattern.compile("___");
    /**
     * True when the text before a blank ends a sentence, so the answer keeps its capital; trailing
     * whitespace is allowed, as in "Why? ___".
     */
    private static final Pattern ENDS = Pattern.compile("[.!?]\\s*$");
    /**
     * Strips a run of trailing . ! or ? from an answer, so "A nap!!" becomes "A nap".
     */
    private static final Pattern TRAIL = Pattern.compile("[.!?]+$");
    /**
     * An uppercase letter followed by a lowercase letter or a space, so "Bad idea" can be
     * lowercased but "DMV trip" cannot.
     */
    private static final Pattern CAP = Pattern.compile("^[A-Z](?:[a-z]|\\s)");
    /**
     * Answers starting with one of these words keep their capital. The \b means "Taco night"
     * matches but "Tacos" does not.
     */
    private static final Pattern NAMES = Pattern.compile(
            "^(Bigfoot|Spam|Facebook|Crocs|Clippy|Taco|Tinder|Costco|IKEA|Nickelback|Monopoly|"
            + "Golden|Walmart|Branson|Tijuana|Axe|Jell-O|Funyuns|Furby|Steve|Gary|Tyler|Destiny|"
            + "Grandpa|Mom|Microsoft|Renaissance|Applebee|Olive|DMV|HOA|I)\\b");

    /** Number of blanks in a prompt, at least 1. */
    static int blanks(String prompt) {
        Matcher m = BLANK.matcher(prompt);
        int n = 0;
        while (m.find()) n++;
        // A prompt without ___ still asks for one answer, which fill appends after the prompt.
        return Math.max(1, n);
    }

    /**
     * Fill a prompt with its answers. Trailing punctuation is stripped from answers; no-blank
     * prompts get " answer." bolted on; proper nouns keep their capital, common answers are
     * lowercased mid-sentence.
     */
    static String fill(String prompt, List<String> answers) {
        // Punctuation is stripped first so an answer like "Karaoke!" doesn't end up as "Karaoke!."
        // or sit mid-sentence with a "!".
        List<String> ans = new ArrayList<>();
        for (String s : answers) ans.add(TRAIL.matcher(s).replaceAll(""));
        if (!prompt.contains("___")) {
            // With no answers at all the literal word "undefined" is used.
            String one = ans.isEmpty() ? "undefined" : ans.get(0);
            // No lowercasing on this path: "My secret shame:" with "Karaoke!" gives "My secret
            // shame: Karaoke."
            return prompt + " " + one + ".";
        }
        StringBuilder sb = new StringBuilder();
        int i = 0;
        Matcher m = BLANK.matcher(prompt);
        // cursor is the end of the last consumed blank; the text between blanks is copied
        // unchanged.
        int cursor = 0;
        while (m.find()) {
            int at = m.start();
            sb.append(prompt, cursor, at);
            // Missing or empty answers leave "___" in place, so a short list fills blanks left to
            // right and leaves the rest visible.
            String a = (i < ans.size() && !ans.get(i).isEmpty()) ? ans.get(i) : "___";
            i++;
            if (at > 0 && !ENDS.matcher(prompt.substring(0, at)).find()
                    && !NAMES.matcher(a).find() && CAP.matcher(a).find()) {
                a = Character.toLowerCase(a.charAt(0)) + a.substring(1);
            }
            sb.append(a);
            cursor = m.end();
        }
        // Appends whatever follows the last blank.
        sb.append(prompt.substring(cursor));
        return sb.toString();
    }

    // ===== state =====

    String phase = "lobby";
    /**
     * Incremented by each startRound; a new game resets it to 0.
     */
    int round = 0;
    /**
     * Player id of this round's judge, or null before the first round; rotation starts from its
     * index in order.
     */
    String judge;
    String prompt = "";
    /**
     * Answers required this round, set from blanks(prompt).
     */
    int need = 1;
    int target = 7;

    /**
     * Hands by player id, topped up to HAND by deal. onLeave never removes them, so a returning id
     * finds its hand again.
     */
    final Map<String, List<String>> hands = new HashMap<>();
    /**
     * Draw pile, refilled from BadCards.ANSWERS only when empty.
     */
    final List<String> deck = new ArrayList<>();
    /**
     * Shuffled prompt pile that startRound pops from the end, refilling it when empty.
     */
    final List<String> prompts = new ArrayList<>();
    /** player id -> the answers they played, in order */
    final LinkedHashMap<String, List<String>> subs = new LinkedHashMap<>();
    /**
     * Submitter ids in reading order. An index here is the "key" the judge sends back. Each pass
     * gets a fresh list, so the reading chain can compare identity.
     */
    List<String> reading = new ArrayList<>();
    /**
     * How many entries of reading have been read aloud so far.
     */
    int shown = 0;
    /**
     * Uptime of the latest reveal, set on each step of the reading chain.
     */
    long shownAt;
    /**
     * Index into reading of the winning entry; null until the judge or the timer decides.
     */
    Integer pick;
    /**
     * Points by player id; kept when a player leaves.
     */
    final Map<String, Integer> scores = new HashMap<>();
    /**
     * Wall-clock starts of the answer timer and the judge timer.
     */
    long pickAt = 0, judgeAt = 0;
    /**
     * Id of the player who reached target; set only when the game ends.
     */
    String champion;
    /**
     * Set when the timer chose the winner; it changes the speech and the result messages.
     */
    boolean tvPicked = false;

    boolean writeIns = true;
    int pickSec = 60;

    public BadAnswers(Game.Host host) {
        super(host);
        setup();
    }

    @Override public String id() { return "blanks"; }
    @Override public String title() { return "BAD ANSWERS"; }
    @Override protected int min() { return 3; } // a round is someone judging + 2 answering
    @Override protected int max() { return 10; }
    @Override protected int bpm() { return 100; }

    @Override protected String blurb() {
        return "A judge reads a prompt with a blank. Everyone else plays the funniest answer from their hand, "
                + "or writes their own. The TV reads them out without names, the judge picks a winner, and the "
                + "judge rotates. Grown-ups only.";
    }

    @Override protected String meta() { return "3-10 PLAYERS \u00b7 ADULTS"; }

    @Override protected String welcome() {
        return "Welcome to Bad Answers. The worse, the better. Scan the code to join.";
    }

    @Override protected String[] steps() { return new String[] {"SCAN", "TYPE YOUR NAME", "PLAY YOUR WORST"}; }

    @Override protected String phase() { return phase; }

    // ===== prefs + reset =====

    @Override protected void loadPrefs(SharedPreferences p) {
        // Stored values are read first, then replaced below if they aren't among the menu options,
        // for example a stored target of 6 becomes 7.
        target = p.getInt("blanks.target", 7);
        writeIns = p.getBoolean("blanks.writeIns", true);
        pickSec = p.getInt("blanks.pickSec", 60);
        if (indexOf(TARGETS, target) < 0) target = 7;
        if (indexOf(PICK_SECONDS, pickSec) < 0) pickSec = 60;
    }

    @Override protected void savePrefs(SharedPreferences.Editor e) {
        e.putInt("blanks.target", target).putBoolean("blanks.writeIns", writeIns)
                .putInt("blanks.pickSec", pickSec);
    }

    /**
     * Linear search returning -1 when absent; chooseItem turns -1 into the first option.
     */
    private static int indexOf(int[] arr, int v) {
        for (int i = 0; i < arr.length; i++) if (arr[i] == v) return i;
        return -1;
    }

    /**
     * Settings (target, writeIns, pickSec) survive a reset; only game state is cleared.
     */
    @Override protected void reset() {
        phase = "lobby";
        round = 0;
        judge = null;
        prompt = "";
        need = 1;
        hands.clear();
        deck.clear();
        prompts.clear();
        subs.clear();
        reading = new ArrayList<>();
        shown = 0;
        pick = null;
        scores.clear();
        pickAt = 0;
        champion = null;
        tvPicked = false;
    }

    // ===== deck / dealing =====

    private String draw() {
        // Reshuffles the full answer pool once the pile runs out, then pops from the end.
        if (deck.isEmpty()) shuffleInto(deck, BadCards.ANSWERS);
        return deck.remove(deck.size() - 1);
    }

    private static void shuffleInto(List<String> dst, String[] pool) {
        dst.clear();
        // The pool is copied in the index order that Kit.shuffle returns.
        for (int i : Kit.shuffle(Kit.range(0, pool.length - 1))) dst.add(pool[i]);
    }

    /**
     * Creates the hand on first use, then tops it up to HAND. A full hand draws nothing, so
     * dealing everyone each round only refills the slots that were played.
     */
    private void deal(PPlayer p) {
        List<String> h = hands.get(p.id);
        if (h == null) {
            h = new ArrayList<>();
            hands.put(p.id, h);
        }
        while (h.size() < HAND) h.add(draw());
    }

    /** Everyone in play this round who answers (the judge never answers). */
    List<PPlayer> answering() {
        // Built from list(), dropping only the judge's id.
        List<PPlayer> out = new ArrayList<>();
        for (PPlayer p : list()) if (!p.id.equals(judge)) out.add(p);
        return out;
    }

    String nameOf(String ws) {
        PPlayer p = player(ws);
        return p == null ? "" : p.name;
    }

    int scoreOf(String ws) {
        Integer s = scores.get(ws);
        return s == null ? 0 : s;
    }

    @Override protected void onJoin(PPlayer p) { deal(p); } // dealt straight into the current round

    /**
     * During pick a leaver's answer is dropped so it isn't judged. A judge leaving mid-round
     * forces a new round after 500 ms.
     */
    @Override protected void onLeave(PPlayer p) {
        if ("pick".equals(phase)) subs.remove(p.id);
        if (p.id.equals(judge)) {
            if ("pick".equals(phase) || "judge".equals(phase)) {
                news(p.name + " (THE JUDGE) LEFT. NEW ROUND.");
                later(500, () -> { startRound(); render(); });
            }
        }
    }

    // ===== state serialization =====

    @Override protected void publicPlayer(Json j, PPlayer p) {
        // "played" lets the TV show who has already answered without showing what.
        j.set("score", scoreOf(p.id)).set("judge", p.id.equals(judge))
                .set("played", subs.containsKey(p.id));
    }

    @Override protected void stateFor(Json js, PPlayer p) {
        boolean isJudge = p.id.equals(judge);
        // Authors are revealed only in result, so entries stay anonymous while the judge reads.
        boolean reveal = "result".equals(phase);
        List<Json> choices = new ArrayList<>();
        // Entries exist only once judging starts; each key is the entry's index in reading.
        if ("judge".equals(phase) || "result".equals(phase)) {
            for (int i = 0; i < reading.size(); i++) {
                String ws = reading.get(i);
                List<String> cards = subs.get(ws);
                choices.add(Json.obj().set("key", i).set("text", fill(prompt, cards == null ? Collections.<String>emptyList() : cards))
                        .set("mine", ws.equals(p.id)).set("author", reveal && player(ws) != null ? player(ws).name : ""));
            }
        }
        // Bounds-checked so a pick that doesn't fit reading yields no winner rather than an
        // exception.
        String winnerWs = (pick != null && pick >= 0 && pick < reading.size()) ? reading.get(pick) : null;
        List<String> hand = hands.get(p.id);
        // The hand goes out as a copy. writeIns is offered only for one-blank prompts, the same
        // rule op enforces.
        js.set("phase", phase).set("round", round).set("prompt", prompt).set("need", need)
                .set("judge", isJudge)
                .set("judgeName", judge != null && player(judge) != null ? player(judge).name : "")
                .set("hand", hand == null ? new ArrayList<>() : new ArrayList<>(hand))
                .set("played", subs.containsKey(p.id)).set("writeIns", writeIns && need == 1)
                .set("entries", choices).set("shown", shown).set("picked", pick)
                .set("winner", reveal && winnerWs != null && player(winnerWs) != null ? player(winnerWs).name : "")
                .set("youWon", reveal && p.id.equals(winnerWs)).set("target", target)
                .set("champion", champion != null && player(champion) != null ? player(champion).name : "");
    }

    /** Text cleaning for typed answers: strip angle brackets + control chars, collapse spaces, cap length. */
    static String cleanText(Object raw) {
        // Anything Json.truthy rejects becomes the empty string, which op treats as "no write-in".
        String t = Json.truthy(raw) ? Json.str(raw) : "";
        StringBuilder sb = new StringBuilder(t.length());
        boolean sp = false;
        for (int k = 0; k < t.length(); k++) {
            char c = t.charAt(k);
            // Drops control characters (up to 0x1f) and the angle brackets < and >.
            if (c <= 0x1f || c == 0x3c || c == 0x3e) continue;
            // A run of whitespace becomes one space, so "a   b" becomes "a b".
            if (Json.jsSpace(c)) {
                if (!sp) { sb.append(' '); sp = true; }
                continue;
            }
            sp = false;
            sb.append(c);
        }
        // Trimmed, then cut to 70 characters.
        return Kit.slice(Json.jsTrim(sb.toString()), 70);
    }

    // ===== controller moves =====

    @Override protected String op(PPlayer p, JSONObject m) {
        // The returned string is the message for the player; an empty string means the move was
        // taken or ignored.
        Object o = Json.field(m, "op");
        if ("play".equals(o)) {
            if (!"pick".equals(phase)) return "ANSWERS ARE CLOSED";
            if (p.id.equals(judge)) return "YOU'RE THE JUDGE THIS ROUND";
            if (subs.containsKey(p.id)) return "YOU ALREADY PLAYED";
            List<String> hand = hands.get(p.id);
            if (hand == null) hand = new ArrayList<>();
            List<String> answer = new ArrayList<>();
            String text = cleanText(Json.field(m, "text"));
            // Typed text takes precedence over cards. A write-in uses no card and draws none.
            if (!text.isEmpty()) {
                if (!writeIns || need != 1) return "WRITE-INS ARE OFF FOR THIS ONE";
                answer.add(text);
            } else {
                Object raw = Json.field(m, "cards");
                List<Double> indices = new ArrayList<>();
                if (raw instanceof JSONArray) {
                    JSONArray arr = (JSONArray) raw;
                    // Indices may arrive as a JSONArray or a List; each one goes through Json.num.
                    for (int i = 0; i < arr.length(); i++) indices.add(Json.num(arr.opt(i)));
                } else if (raw instanceof List) {
                    for (Object v : (List<?>) raw) indices.add(Json.num(v));
                }
                Set<Double> unique = new HashSet<>();
                // A play needs exactly need indices, each whole, in range and distinct. With need
                // 2 and 8 cards, [3,3] fails as a duplicate and [2,8] as out of range.
                boolean ok = indices.size() == need;
                for (double i : indices) {
                    // A Double set treats -0.0 and 0.0 as different, hence the normalising.
                    unique.add(i == 0 ? 0.0 : i); // both zeros count as one
                    if (!Json.isInteger(i) || i < 0 || i >= hand.size()) ok = false;
                }
                if (!ok || unique.size() != indices.size())
                    return "PICK " + need + " CARD" + (need > 1 ? "S" : "");
                // Answers are taken in the order the player chose them, before any removal shifts
                // the hand.
                for (double i : indices) answer.add(hand.get((int) i));
                List<Integer> desc = new ArrayList<>();
                for (double i : indices) desc.add((int) i);
                // Removing the highest index first keeps the others valid: [1,5] removes 5, then
                // 1.
                Collections.sort(desc, Collections.reverseOrder());
                for (int i : desc) hand.remove(i);
                // Refills the hand to HAND right away.
                deal(p);
            }
            subs.put(p.id, answer);
            click();
            boolean allIn = true;
            // Judging starts once every current non-judge has an entry in subs.
            for (PPlayer a : answering()) if (!subs.containsKey(a.id)) allIn = false;
            // Delayed by 600 ms; startJudging ignores the call if the phase has already moved on,
            // for example through the OK button.
            if (allIn) later(600, () -> { startJudging(); render(); });
            return "";
        }
        if ("judge".equals(o) && "judge".equals(phase) && p.id.equals(judge)) {
            // The judge can't choose until the reading chain has shown every entry.
            if (shown < reading.size()) return "WAIT UNTIL EVERY ANSWER IS READ";
            double k = Json.num(Json.field(m, "key"));
            // key must be a whole index within reading, the same numbering stateFor sends as
            // "key".
            if (!Json.isInteger(k) || k < 0 || k >= reading.size()) return "PICK AN ANSWER";
            pick = (int) k;
            finishRound();
            return "";
        }
        return "";
    }

    /** Bot move: plays random cards, or as judge picks a random answer once all are read. */
    @Override protected Json cpuMove(Json s, Map<String, Object> rec) {
        // Reads the per-player state that stateFor builds: phase, hand, need, judge, played,
        // entries and shown.
        String phase = s.text("phase");
        List<?> hand = (List<?>) s.get("hand");
        int need = s.integer("need", 1);
        if ("pick".equals(phase) && !s.bool("judge") && !s.bool("played") && hand != null && hand.size() >= need) {
            // The first need indices of a shuffled order are distinct and in range, so op accepts
            // them. think is a delay of 2.5 s plus a random extra.
            int[] order = Kit.shuffle(Kit.range(0, hand.size() - 1));
            JSONArray cards = new JSONArray();
            for (int k = 0; k < need; k++) cards.put(order[k]);
            return Json.obj().set("op", "play").set("cards", cards).set("think", (long) (2500 + Kit.rand(4000)));
        }
        // judging - pick a random answer, human or bot
        List<?> entries = (List<?>) s.get("entries");
        // Waits for shown to reach the entry count, matching the check in op.
        if ("judge".equals(phase) && s.bool("judge") && entries != null && !entries.isEmpty()
                && s.integer("shown", 0) >= entries.size()) {
            Json pick = (Json) entries.get(Kit.rand(entries.size()));
            return Json.obj().set("op", "judge").set("key", pick.get("key"))
                    .set("think", (long) (2500 + Kit.rand(2000)));
        }
        return null;
    }

    @Override protected boolean cpuNext() { return "result".equals(phase); }

    /**
     * OK button: starts the next round from lobby or result, and from over clears the scores
     * first. During pick it reads the answers early, but only if at least one has come in.
     */
    @Override protected void primary() {
        switch (phase) {
            case "lobby":
            case "result": startRound(); break;
            case "over": scores.clear(); champion = null; round = 0; startRound(); break;
            case "pick": if (!subs.isEmpty()) startJudging(); break;
            default: break;
        }
    }

    // ===== clock =====

    boolean judgeClock() {
        // The judge clock only runs once every answer has been read, so reading time doesn't count
        // against the judge.
        return "judge".equals(phase) && pickSec > 0 && !reading.isEmpty() && shown >= reading.size();
    }

    @Override public boolean clockOn() {
        return ("pick".equals(phase) && pickSec > 0) || judgeClock();
    }

    long clockLeft() {
        long now = System.currentTimeMillis();
        long t0 = "pick".equals(phase) ? pickAt : judgeAt;
        // Milliseconds left, negative once expired; with pickSec 60 and 15 s gone it gives 45000.
        return pickSec * 1000L - (now - t0);
    }

    @Override protected void frame(long now) {
        // On answer timeout, whatever has come in is judged; with nothing in, the round moves to
        // the next judge.
        if ("pick".equals(phase) && pickSec > 0 && now - pickAt > pickSec * 1000L) {
            if (!subs.isEmpty()) startJudging();
            else {
                news("NOBODY ANSWERED. NEXT JUDGE!");
                startRound();
            }
            render();
            // Returning here keeps both timeouts from firing in the same frame.
            return;
        }
        if (judgeClock() && now - judgeAt > pickSec * 1000L) {
            // A random index into reading; tvPicked changes the announcements in finishRound and
            // stage.
            pick = Kit.rand(reading.size());
            tvPicked = true;
            news("THE JUDGE RAN OUT OF TIME. THE TV PICKED ONE AT RANDOM", 6000);
            finishRound();
            render();
        }
    }

    // ===== phases =====

    private void startRound() {
        List<PPlayer> everyone = list();
        // With too few players the game drops back to the lobby and no round starts.
        if (everyone.size() < min()) {
            news("BAD ANSWERS NEEDS AT LEAST " + min() + " PLAYERS");
            phase = "lobby";
            return;
        }
        // The next judge is the player after the current one in order, wrapping around. A null or
        // absent judge gives -1, so index 0 judges.
        int next = judge != null ? order.indexOf(judge) : -1;
        judge = order.get((next + 1) % order.size());
        if (prompts.isEmpty()) shuffleInto(prompts, BadCards.PROMPTS);
        prompt = prompts.remove(prompts.size() - 1);
        need = blanks(prompt);
        subs.clear();
        reading = new ArrayList<>();
        shown = 0;
        pick = null;
        tvPicked = false;
        round++;
        pickAt = System.currentTimeMillis();
        phase = "pick";
        for (PPlayer p : everyone) deal(p); // mid-round strays get their cards the moment it starts
        sting();
        tell(player(judge), "YOU'RE THE JUDGE THIS ROUND");
        final String spoken = prompt.replace("___", "blank");
        later(700, () -> speak(spoken)); // the audio gets the word "blank"; the screen keeps the line
    }

    private void startJudging() {
        if (!"pick".equals(phase)) return; // stale timer
        List<String> wss = new ArrayList<>(subs.keySet());
        reading = new ArrayList<>();
        // Shuffled so the reading order doesn't show who answered first.
        for (int i : Kit.shuffle(Kit.range(0, wss.size() - 1))) reading.add(wss.get(i));
        phase = "judge";
        shown = 0;
        banner("THE ANSWERS ARE IN", "purple");
        tell(player(judge), "PICK THE WINNER WHEN THEY'RE ALL READ");
        final List<String> order = reading;
        later(1200, new Runnable() {
            @Override public void run() {
                // The chain reschedules itself every READ_GAP. The reading-order check stops an old
                // chain from reading into a newer round, a new game's included.
                if (!"judge".equals(phase) || reading != order || shown >= reading.size()) return;
                List<String> cards = subs.get(reading.get(shown));
                speak(fill(prompt, cards == null ? Collections.<String>emptyList() : cards));
                shown++;
                shownAt = SystemClock.uptimeMillis();
                // The judge clock starts at the final reveal.
                if (shown >= reading.size()) judgeAt = System.currentTimeMillis();
                click();
                // Lets the TV table layer react to each reveal, once buildLayers has created it.
                if (table != null) table.revealed();
                render();
                if (shown < reading.size()) later(READ_GAP, this);
            }
        });
    }

    private void finishRound() {
        // Both callers set pick to a valid index into reading before this runs.
        final String winner = reading.get(pick);
        scores.put(winner, scoreOf(winner) + 1);
        PPlayer who = player(winner);
        fanfare();
        speak((tvPicked ? "The judge ran out of time, so the TV picked. " : "")
                + (who != null ? who.name : "Somebody") + " wins the round!");
        // Reaching target ends the game; the per-player result messages are skipped.
        if (scoreOf(winner) >= target) {
            champion = winner;
            phase = "over";
            applause(4);
            confetti();
            return;
        }
        phase = "result";
        for (PPlayer p : list()) {
            String msg = (who != null ? who.name : "?") + " WINS THE ROUND";
            // A judge who ran out of time is told that the TV chose.
            if (tvPicked && p.id.equals(judge)) tell(p, "TIME'S UP: THE TV PICKED AT RANDOM. " + msg);
            else tell(p, p.id.equals(winner) ? "YOUR ANSWER WON!" : msg);
        }
    }

    // ===== info + menu =====

    @Override protected String info() {
        // Before the first round the tagline is shown instead of the round count.
        return round > 0 ? "ROUND " + round + " \u00b7 FIRST TO " + target : "THE WORSE, THE BETTER";
    }

    /**
     * The judge is named only outside the lobby and only while still present.
     */
    @Override protected String right() { return judge != null && player(judge) != null && !"lobby".equals(phase)
            ? "JUDGE: " + player(judge).name : ""; }

    /**
     * Hints for the OK button, matching what primary does in each phase.
     */
    @Override protected String foot() {
        switch (phase) {
            case "lobby": return "OK START";
            case "pick": return "PLAY AN ANSWER ON YOUR PHONE \u00b7 OK READ THEM NOW";
            case "judge": return "THE JUDGE PICKS ON THEIR PHONE";
            case "result": return "OK NEXT ROUND";
            case "over": return "OK NEW GAME";
            default: return "";
        }
    }

    /**
     * The menu keys here are the cases that chooseItem handles.
     */
    @Override protected List<GameMenu.Item> menu() {
        List<GameMenu.Item> m = new ArrayList<>();
        m.add(new GameMenu.Item("new", "NEW GAME (SCORES TO 0)", null));
        m.add(new GameMenu.Item("target", "PLAY TO", target + " POINTS"));
        m.add(new GameMenu.Item("writeIns", "WRITE YOUR OWN ANSWERS", writeIns ? "ON" : "OFF"));
        m.add(new GameMenu.Item("pickSec", "ANSWER TIMER", pickSec > 0 ? pickSec + " SECONDS" : "OFF"));
        return m;
    }

    @Override protected boolean chooseItem(String key, int dir) {
        switch (key) {
            // Cycles with wraparound in either direction. From 5 with dir -1: (0 - 1) % 3 is -1,
            // plus 3 gives 2, so the target becomes 10.
            case "target": target = TARGETS[((indexOf(TARGETS, target) + dir) % TARGETS.length + TARGETS.length) % TARGETS.length]; break;
            case "writeIns": writeIns = !writeIns; break;
            case "pickSec": pickSec = PICK_SECONDS[((indexOf(PICK_SECONDS, pickSec) + dir) % PICK_SECONDS.length + PICK_SECONDS.length) % PICK_SECONDS.length]; break;
            // A new game keeps the settings and hands but zeroes the scores; only this item
            // returns true.
            case "new": scores.clear(); champion = null; round = 0; phase = "lobby"; return true;
            default: break;
        }
        return false;
    }

    // ===== full-screen stage =====

    @Override protected String[] stage() {
        // Full-screen card for a round's winner; over shows the champion instead, and any other
        // phase has no stage.
        if ("result".equals(phase) && pick != null) {
            PPlayer who = player(reading.get(pick));
            return new String[] {(who != null ? who.name : "?") + " WINS!",
                    tvPicked ? "THE JUDGE RAN OUT OF TIME: THE TV PICKED AT RANDOM" : "", "OK NEXT ROUND",
                    "TAP FOR THE NEXT ROUND"};
        }
        if ("over".equals(phase) && champion != null) {
            PPlayer who = player(champion);
            return new String[] {"CHAMPION!", (who != null ? who.name : "?") + " HAS THE WORST MIND HERE \u00b7 "
                    + scoreOf(champion) + " POINTS", "OK NEW GAME", "TAP FOR A NEW GAME"};
        }
        return null;
    }

    @Override protected String stageKey() {
        // Joins phase, round and the scores map's text, so the key differs whenever any of them
        // changes.
        return phase + round + scores;
    }

    // ===== TV table layer =====

    BlanksTable table;

    /**
     * Creates the TV table layer; layout calls it directly, so it expects this to have run first.
     */
    @Override protected void buildLayers(PartyScreen screen) {
        table = new BlanksTable(this, screen);
    }

    @Override protected void layout(PartyScreen screen) {
        table.layout();
    }

    @Override protected float stageExtraHeight(float unit, float width) {
        // With no table yet the stage gets no extra height.
        return table == null ? 0 : table.stageHeight(unit, width);
    }

    @Override protected void paintStageExtra(Canvas g, RectF stage, float scale) {
        if (table != null) table.paintStage(g, stage, scale);
    }

}
