/*
 * Builds the spoken text for a bingo caller. Each result is a list of lines meant to be said one
 * after another. Ball numbers get their column letter, game starts look up a phrase by pattern id
 * in PATTERN_SAY, and fixed announcements come from a keyed table. Every member is static and the
 * private constructor stops instances.
 */
package com.tornelin.tv.games.bingo;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Caller lines for a bingo game — each call is a list of lines spoken as
 * consecutive utterances. */
final class CallerLines {
    /**
     * Keys match the Pattern ids. For an id missing here, get returns null and the sentence reads
     * "null".
     */
    private static final Map<String, String> PATTERN_SAY = new HashMap<>();
    static {
        PATTERN_SAY.put("line",     "a straight line, any direction");
        PATTERN_SAY.put("corners",  "four corners");
        PATTERN_SAY.put("x",        "the big X");
        PATTERN_SAY.put("stamp",    "a postage stamp, in any corner");
        PATTERN_SAY.put("t",        "the letter T");
        PATTERN_SAY.put("plus",     "the big plus sign");
        PATTERN_SAY.put("l",        "the letter L");
        PATTERN_SAY.put("diamond",  "the diamond");
        PATTERN_SAY.put("frame",    "the picture frame");
        PATTERN_SAY.put("blackout", "blackout. Fill the whole card");
    }

    /**
     * fixed() and rapid() return these shared lists as they are. Arrays.asList lists are
     * fixed-size and singleton lists are immutable, so callers must copy one before changing it.
     */
    private static final Map<String, List<String>> FIXED = new HashMap<>();
    static {
        FIXED.put("welcome",   Arrays.asList("Welcome to TV Bingo!", "Scan the code on the screen to grab your card."));
        FIXED.put("paused",    Collections.singletonList("Hold on, we're taking a short break."));
        FIXED.put("resumed",   Collections.singletonList("And we're back!"));
        FIXED.put("check",     Arrays.asList("Bingo has been called!", "Let's check that card."));
        FIXED.put("notbingo",  Arrays.asList("Sorry, that's not a bingo.", "We play on!"));
        FIXED.put("allcalled", Arrays.asList("That's all seventy-five balls.", "No winner this time!"));
        FIXED.put("rapid-on",  Collections.singletonList("Rapid call! Here they come, fast!"));
        FIXED.put("rapid-off", Collections.singletonList("Back to regular speed."));
    }

    private CallerLines() {}

    /**
     * Each letter covers 15 numbers: n=31 gives (31-1)/15 = 2, 'N', and n=75 gives 4, 'O'. This
     * holds for 1..75; 76 or above indexes past "BINGO" and throws.
     */
    private static String letter(int n) {
        return String.valueOf("BINGO".charAt((n - 1) / 15));
    }

    /**
     * Rapid mode says one short line. Otherwise about 30% of calls use the single "Under the"
     * form, and the rest say the ball twice: 7 gives "B... 7." then "B 7.".
     */
    static List<String> call(int n, boolean rapid) {
        String L = letter(n);
        if (rapid) return Collections.singletonList(L + " " + n + ".");
        if (Math.random() < 0.3) return Collections.singletonList("Under the " + L + "... " + n + ".");
        return Arrays.asList(L + "... " + n + ".", L + " " + n + ".");
    }

    static List<String> start(Pattern pattern) {
        return Arrays.asList(
            "Eyes down! This game is " + PATTERN_SAY.get(pattern.id) + ".",
            "Here comes the first ball."
        );
    }

    static List<String> newGame(Pattern pattern) {
        return Collections.singletonList("New game, new cards! This one is " + PATTERN_SAY.get(pattern.id) + ".");
    }

    /**
     * Two or more names take the plural opener and are joined with " and ", so three names read "X
     * and Y and Z".
     */
    static List<String> winner(List<String> names) {
        return Arrays.asList(
            names.size() > 1 ? "We have more than one winner!" : "We have a winner!",
            "Congratulations, " + String.join(" and ", names) + "!"
        );
    }

    /**
     * Returns null for any key not in FIXED.
     */
    static List<String> fixed(String key) {
        return FIXED.get(key);
    }

    static List<String> rapid(boolean on) {
        return FIXED.get(on ? "rapid-on" : "rapid-off");
    }
}
