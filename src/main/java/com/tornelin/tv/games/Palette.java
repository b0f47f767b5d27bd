package com.tornelin.tv.games;

import android.graphics.Typeface;

import com.tornelin.tv.TvLook;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * The concrete colours and type faces of the {@link TvLook look} that is selected right now,
 * rebuilt whenever the look's version changes.
 */
public final class Palette {
    /** The look's corner radius factor. */
    public float radius;
    /** Whether the look writes titles in sentence case. */
    public boolean sentence;
    /** Whether the look is flat (no gradients or scene effects). */
    public boolean flat;
    /** The look id these colours were built for. */
    public String id;
    /** Title face. */
    public Typeface title;
    /** Body text faces. */
    public Typeface body, bodyBold;
    /** Digit face. */
    public Typeface digits;
    /** The heavy face used for game marks. */
    public Typeface ball;

    /** Scene: background gradient stops. */
    public int bgTop, bgMid, bgBottom;
    /** Scene: the two glow colours and the two beam colours. */
    public int glowA, glowB;
    public int beamA, beamB;
    /** Scene: the dot colour. */
    public int dots;

    /* Header / footer band. */
    public int headTop, headBottom, rule;
    /** Panel fill top, bottom and edge. */
    public int panelTop, panelBottom, panelEdge;
    /** Footer fill. */
    public int footBg;

    /* Text. */
    public int text, soft, dim, faint;
    /** The accent colour. */
    public int accent;
    /** Ink printed on a solid {@link #accent} fill. */
    public int accentInk;
    /** The alert colour. */
    public int warn;
    /** Ink printed on a solid {@link #warn} fill. */
    public int warnInk;
    /** Sign: face top and bottom, edge, letters, shadow. */
    public int signTop, signBottom, signEdge, signText, signShadow;
    /** Lamp: lit and unlit. */
    public int bulb, bulbOff;

    /* Board chrome. */
    /** Board fill top, bottom and edge. */
    public int boardTop, boardBottom, boardEdge;
    /** Cell at rest: fill stops and text. */
    public int cellOffA, cellOffB, cellOffText;
    /** Cell that is on: fill stops and text. */
    public int cellOnA, cellOnB, cellOnC, cellOnText;
    /** Cell that is current: fill stops and text. */
    public int cellNowA, cellNowB, cellNowC, cellNowText;
    /** Stage fill stops and edge. */
    public int stageA, stageB, stageEdge;
    /** Card fill and card cell fill. */
    public int cardBg, cardCell;
    /** Second card cell fill. */
    public int cardCellB;
    /** The daub colour on a card. */
    public int daub;
    /** The darkening overlay. */
    public int scrim;

    /* Progress ring. */
    public int ringTrack, ringFg, ringRapid, ringPaused;
    /** Disc fill and edge. */
    public int disc, discEdge;

    /** The colours for the active {@link TvLook look}, cached until it changes. */
    private static Palette cached;
    /**
     * Paired with the null check, so the first get() always builds.
     */
    private static int cachedVersion = -1;

    /** Matches "cpu" as a word in any case, so it can be written as "CPU". */
    private static final Pattern CPU = Pattern.compile("(?i)\\bcpu\\b");

    /**
     * Rebuilds only when TvLook.version() differs from the cached one. Every caller shares the
     * same instance, so writing its public fields changes the colours everyone sees until the next
     * rebuild.
     */
    public static Palette get() {
        if (cached == null || cachedVersion != TvLook.version()) {
            cached = make(TvLook.current());
            cachedVersion = TvLook.version();
        }
        return cached;
    }

    /** A raw label through the active look; a changed label keeps "CPU" in capitals. */
    public static String ui(String s) {
        String t = TvLook.ui(s);
        // A null or unchanged label is returned as is. Only a rewritten one is fixed up, so "vs
        // cpu" becomes "vs CPU", while the word boundaries leave "cpus" alone.
        return t == null || t.equals(s) ? t : CPU.matcher(t).replaceAll("CPU");
    }

    /** Title wording through the active look: written in sentence case when the look asks. */
    public static String title(String text) {
        // Null text passes through, as does any text when the look does not ask for sentence case.
        if (text == null || !get().sentence) return text;
        StringBuilder out = new StringBuilder(text.length());
        // The -1 limit keeps empty pieces, so a run of inner spaces is rebuilt with the same
        // count: "A  B" splits to "A", "", "B" and joins back to "A  B".
        for (String word : text.split(" ", -1)) {
            if (out.length() > 0) out.append(' ');
            // Only exact words are spared: "TV" stays but "TV," becomes "Tv,". A word's first
            // character is never changed, so "GAME OVER" reads "Game Over". Locale.US keeps the
            // lowercasing the same whatever the device language.
            if (word.equals("TV") || word.equals("CPU") || word.equals("OK")
                    || word.isEmpty() || !Character.isLetter(word.charAt(0))) out.append(word);
            else out.append(word.charAt(0)).append(word.substring(1).toLowerCase(Locale.US));
        }
        return out.toString();
    }

    /**
     * Fills a base table, then lets the case for the look id overwrite part of it. Any field a
     * case does not set keeps its base value. A null look is built as "neon" with platform faces.
     * An unknown id keeps the base table with flat false and radius 1.2.
     */
    private static Palette make(TvLook.Look look) {
        Palette v = new Palette();
        v.id = look == null ? "neon" : look.id;
        /* Defaults, overridden per look below. */
        v.radius = 1.2f;
        v.sentence = look != null && look.sentence;

        /* The type faces, per look. */
        v.title = look == null ? Typeface.MONOSPACE : look.title;
        v.body = look == null ? Typeface.DEFAULT : look.body;
        v.bodyBold = look == null ? Typeface.DEFAULT_BOLD : look.bodyBold;
        v.digits = look == null ? Typeface.MONOSPACE : look.digits;
        v.ball = Typeface.create("sans-serif-black", Typeface.NORMAL);

        /* Scene. */
        v.bgTop = 0xFF1A2690;
        v.bgMid = 0xFF0B1350;
        v.bgBottom = 0xFF04061C;
        v.glowA = 0x526E78FF;
        v.glowB = 0x2EFF3C6E;
        v.beamA = 0xFFFFECAA;
        v.beamB = 0xFFA0BEFF;
        v.dots = 0x0DFFFFFF;

        /* Header / footer band. */
        v.headTop = 0x73000000;
        v.headBottom = 0x33000000;
        v.rule = 0xFFFFD84A;
        v.panelTop = 0x6B000000;
        v.panelBottom = 0x40000000;
        v.panelEdge = 0x80FFD84A;
        v.footBg = 0x59000000;

        /* Text. */
        v.text = 0xFFFFFFFF;
        v.soft = 0xFFC9D6FF;
        v.dim = 0xFF8F9BD0;
        v.faint = 0xFF8A92B8;
        v.accent = 0xFFFFD84A;
        v.accentInk = 0xFF1A1200;
        v.warn = 0xFFFF3B55;
        v.warnInk = 0xFFFFFFFF;
        v.signTop = 0xFFC0123A;
        v.signBottom = 0xFF7A0A26;
        v.signEdge = 0xFFFFD84A;
        v.signText = 0xFFFFD84A;
        v.signShadow = 0xFF3A0010;
        v.bulb = 0xFFFFF6B0;
        v.bulbOff = 0xFF8A5A2A;

        /* Board chrome. */
        v.boardTop = 0xFF080C26;
        v.boardBottom = 0xFF04061A;
        v.boardEdge = 0xFF2B3480;
        v.cellOffA = 0xFF141A3C;
        v.cellOffB = 0xFF0B0F28;
        v.cellOffText = 0x29FFFFFF;
        v.cellOnA = 0xFFFFFBE0;
        v.cellOnB = 0xFFFFD84A;
        v.cellOnC = 0xFFE0A800;
        v.cellOnText = 0xFF1A1200;
        v.cellNowA = 0xFFFFF0F2;
        v.cellNowB = 0xFFFF3B55;
        v.cellNowC = 0xFFB0001C;
        v.cellNowText = 0xFFFFFFFF;
        v.stageA = 0xFF2A3FD0;
        v.stageB = 0xFF0A1250;
        v.stageEdge = 0xFFFFD84A;
        v.cardBg = 0xFF0A1250;
        v.cardCell = 0xFFFFFFFF;
        v.cardCellB = 0xFFE6E9EF;
        v.daub = 0xFFE0283F;
        // Alpha 0xB8 is 184 of 255, about 72% opacity.
        v.scrim = 0xB8000010;

        /* Progress ring. */
        v.ringTrack = 0xFF263172;
        v.ringFg = 0xFFFFD84A;
        v.ringRapid = 0xFFFF3B55;
        v.ringPaused = 0xFF8A92B8;
        v.disc = 0xFF0E1550;
        v.discEdge = 0xFF2B3480;

        // A null look.id makes this switch throw NullPointerException.
        switch (v.id) {
        case "modern":
            /* flat, with no scene */
            v.flat = true;
            v.radius = 1.6f;
            v.ball = Typeface.create("sans-serif-black", Typeface.NORMAL);
            v.bgTop = 0xFF17191F;
            v.bgMid = 0xFF101216;
            v.bgBottom = 0xFF0B0C10;
            // Zero is fully transparent in ARGB, which removes the glows and dots. The beam
            // colours keep their base values.
            v.glowA = 0;
            v.glowB = 0;
            v.dots = 0;
            /* No header tint; the rule remains. */
            v.headTop = 0;
            v.headBottom = 0;
            v.rule = 0xFF2A2E36;
            /* Opaque panels. */
            v.panelTop = 0xFF16181D;
            v.panelBottom = 0xFF16181D;
            v.panelEdge = 0xFF2A2E36;
            v.footBg = 0;

            v.soft = 0xFFB8BEC8;
            v.dim = 0xFF8A919C;
            v.faint = 0xFF6A717C;
            v.accent = 0xFFFFFFFF;
            v.accentInk = 0xFF14161A;
            v.warn = 0xFFE5262E;
            v.signTop = 0xFFE5262E;
            v.signBottom = 0xFFE5262E;
            v.signEdge = 0;
            v.signText = 0xFFFFFFFF;
            v.signShadow = 0;
            v.bulb = 0xFFFFFFFF;
            v.bulbOff = 0;

            /* Board. */
            v.boardTop = 0xFF14161B;
            v.boardBottom = 0xFF14161B;
            v.boardEdge = 0xFF2A2E36;
            v.cellOffA = 0xFF1C1F26;
            v.cellOffB = 0xFF1C1F26;
            v.cellOffText = 0xFF3D424C;
            v.cellOnA = 0xFFFFFFFF;
            v.cellOnB = 0xFFFFFFFF;
            v.cellOnC = 0xFFFFFFFF;
            v.cellOnText = 0xFF14161A;
            // cellNowText is not set here and keeps the base white over the red fill.
            v.cellNowA = 0xFFE5262E;
            v.cellNowB = 0xFFE5262E;
            v.cellNowC = 0xFFE5262E;
            v.stageA = 0xFF1F232B;
            v.stageB = 0xFF1F232B;
            v.stageEdge = 0xFF3A3F49;
            v.cardBg = 0xFF16181D;
            v.daub = 0xFFE5262E;

            v.scrim = 0xCC000000;
            v.ringTrack = 0xFF2A2E36;
            v.ringFg = 0xFFFFFFFF;
            v.ringRapid = 0xFFE5262E;
            v.ringPaused = 0xFF6A717C;
            // Reads cardBg, so it has to stay after that field is set for this look.
            v.disc = v.cardBg;
            v.discEdge = 0xFF2A2E36;
            break;

        // The header band, footer, scrim and card cells keep their base values here.
        case "kids":
            v.radius = 2.2f; /* rounder corners */
            // Must follow the title assignment above. The black face created for the base table is
            // dropped.
            v.ball = v.title; /* the game mark uses the title face */

            v.bgTop = 0xFF6A50E0;
            v.bgMid = 0xFF4329C0;
            v.bgBottom = 0xFF2A1590;

            v.glowA = 0x38FFD60A;
            v.glowB = 0x33FF4FA3;
            v.beamA = 0xFFFFF3A0;
            v.beamB = 0xFFFFB0E0;
            v.dots = 0x14FFFFFF;

            v.rule = 0xFFFFD60A;
            v.panelTop = 0x52000040;
            v.panelBottom = 0x33000040;
            v.panelEdge = 0xB3FFD60A;

            v.soft = 0xFFE4DAFF;
            v.dim = 0xFFC2B4F5;
            v.faint = 0xFFB0A0EA;
            v.accent = 0xFFFFD60A;
            v.accentInk = 0xFF2A1590;
            v.warn = 0xFFFF4FA3;
            v.signTop = 0xFFFF4FA3;
            v.signBottom = 0xFFC2185B;
            v.signEdge = 0xFFFFD60A;
            v.signText = 0xFFFFFFFF;
            v.signShadow = 0xFF7A0A40;
            v.bulb = 0xFFFFFFFF;
            v.bulbOff = 0xFFB07090;

            /* Board. */
            v.boardTop = 0xFF2E1896;
            v.boardBottom = 0xFF241280;
            v.boardEdge = 0xFF8A70F0;
            v.cellOffA = 0xFF4A2FC0;
            v.cellOffB = 0xFF3D24A8;
            v.cellOffText = 0x40FFFFFF;
            v.cellOnA = 0xFFFFF8C0;
            v.cellOnB = 0xFFFFD60A;
            v.cellOnC = 0xFFE0A800;
            v.cellOnText = 0xFF2A1590;
            v.cellNowA = 0xFFFFE6F3;
            v.cellNowB = 0xFFFF4FA3;
            v.cellNowC = 0xFFC2185B;
            v.stageA = 0xFF6A50E0;
            v.stageB = 0xFF2E1896;
            v.stageEdge = 0xFFFFD60A;
            v.cardBg = 0xFF2E1896;
            v.daub = 0xFFFF4FA3;

            v.ringTrack = 0xFF5B3FD6;
            v.ringFg = 0xFFFFD60A;
            v.ringRapid = 0xFFFF4FA3;
            v.ringPaused = 0xFFB0A0EA;
            v.disc = 0xFF3A22B8;
            v.discEdge = 0xFF8A70F0;
            break;

        // The same case a null look falls into. Header, footer, panel fills, scrim, card cells and
        // the daub keep their base values.
        case "neon":
            v.bgTop = 0xFF3A0B4A;
            v.bgMid = 0xFF1A0524;
            v.bgBottom = 0xFF08020C;
            v.glowA = 0x4DFF2D95;
            v.glowB = 0x2E5CE1FF;
            v.beamA = 0xFFFF5AB4;
            v.beamB = 0xFF5CE1FF;
            v.dots = 0x0FFF9AD5;
            v.rule = 0xFFFF2D95;
            v.panelEdge = 0x99FF2D95;
            v.soft = 0xFFF2B6D8;
            v.dim = 0xFFC07A9E;
            v.faint = 0xFFA06A8E;
            v.accent = 0xFF5CE1FF;
            v.accentInk = 0xFF06222B;
            v.warn = 0xFFFF2D95;
            v.signTop = 0xFFFF2D95;
            v.signBottom = 0xFF6A1BB5;
            v.signEdge = 0xFF5CE1FF;
            v.signText = 0xFFFFFFFF;
            v.signShadow = 0xFF2A0030;
            v.bulb = 0xFFC8F6FF;
            v.bulbOff = 0xFF3A5A7A;

            /* Board. */
            v.boardTop = 0xFF14030F;
            v.boardBottom = 0xFF0A0208;
            v.boardEdge = 0xFF6A1BB5;
            v.cellOffA = 0xFF2A0A30;
            v.cellOffB = 0xFF16051A;
            v.cellOffText = 0x33FF9AD5;
            v.cellOnA = 0xFFE6FBFF;
            v.cellOnB = 0xFF5CE1FF;
            v.cellOnC = 0xFF1A9FC8;
            v.cellOnText = 0xFF06222B;
            v.cellNowA = 0xFFFFE6F3;
            v.cellNowB = 0xFFFF2D95;
            v.cellNowC = 0xFFA00055;
            v.stageA = 0xFF6A1BB5;
            v.stageB = 0xFF1A0522;
            v.stageEdge = 0xFFFF2D95;
            v.cardBg = 0xFF1A0522;

            v.ringTrack = 0xFF4A1458;
            v.ringFg = 0xFF5CE1FF;
            v.ringRapid = 0xFFFF2D95;
            v.ringPaused = 0xFFA06A8E;
            v.disc = 0xFF1E0628;
            v.discEdge = 0xFF6A1BB5;
            break;
        }
        return v;
    }
}
