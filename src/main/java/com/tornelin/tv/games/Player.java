package com.tornelin.tv.games;

/** One player: their name, colour and message. */
public class Player {
    public final String id;
    public final String name;
    /** Derived from the name. */
    public final int color;
    public boolean cpu;
    public String message = "";
    /** When they joined. */
    public final long joined;
    /** When they were last seen. */
    public long lastSeen;

    public Player(String id, String name) {
        this.id = id;
        this.name = name;
        joined = System.currentTimeMillis();
        lastSeen = joined;
        color = Kit.hsl(Kit.hue(name), 0.72f, 0.46f);
    }

    /** A human player not seen for longer than the timeout; CPU players never go away. */
    public boolean away(long timeoutMs) {
        // Strictly greater: with a 30000 ms timeout, a player seen exactly 30000 ms ago is still
        // present.
        return !cpu && System.currentTimeMillis() - lastSeen > timeoutMs;
    }

    /** The first code point of the name, or "?" when the name is empty. */
    public String initial() {
        if (name.isEmpty()) return "?";
        // charCount keeps a surrogate pair whole, so an emoji initial is not split.
        return name.substring(0, Character.charCount(name.codePointAt(0)));
    }
}
