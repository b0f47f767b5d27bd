package com.tornelin.tv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import androidx.core.content.res.ResourcesCompat;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The looks for the TV surfaces: colours, typefaces and menu strings, plus small
 * paint and text helpers. The active look is {@link #current()}; {@link #version()}
 * changes whenever the active look changes, so cached Paints can be rebuilt.
 */
public final class TvLook {

  // ----- the three looks -------------------------------------------------

  /** Look ids; the first one is the default. */
  static final String[] IDS = { "neon", "modern", "kids" };

  private static final Look[] LOOKS = new Look[IDS.length];

  /** Bumped whenever apply() switches to a different look. */
  static int version;
  public static int version() {
    return version;
  }

  public static Look current() {
    return L;
  }
  static Look L;

  static Typeface vt;          // VT323
  static Typeface monoton;
  static Typeface sans;        // body
  static Typeface sansBold;    // bold body
  static Typeface sansBlack;
  static Typeface fredoka;     // kids body
  static Typeface fredokaBold; // kids titles

  /**
   * Resolve a font resource. A face that cannot load falls back to the given
   * generic face, so a missing font never takes the app down.
   */
  private static Typeface font(Context c, int res, Typeface fb) {
    try {
      Typeface t = ResourcesCompat.getFont(c, res);
      return t != null ? t : fb;
    } catch (Exception e) {
      return fb;
    }
  }

  /** Build the three looks and select one. Idempotent. */
  public static void init(Context c) {
    // font() always returns a non-null face here, so vt marks that init() has already run.
    if (vt != null) return; // init() must not clobber a choice
    vt       = font(c, R.font.vt323, Typeface.MONOSPACE);
    monoton  = font(c, R.font.monoton, Typeface.DEFAULT_BOLD);
    fredoka      = font(c, R.font.fredoka_medium, Typeface.DEFAULT);
    fredokaBold  = font(c, R.font.fredoka_bold, Typeface.DEFAULT_BOLD);
    sans       = Typeface.create("sans-serif", Typeface.NORMAL);
    sansBold = Typeface.create("sans-serif", Typeface.BOLD);
    sansBlack = Typeface.create("sans-serif-black", Typeface.ITALIC);

    // This must run after the typeface fields are set, because make() copies them into each Look;
    // built earlier, every face would be null.
    for (int i = 0; i < IDS.length; i++) LOOKS[i] = make(IDS[i]);
    // Selecting the default at init does not bump the version.
    L = LOOKS[0];
  }

  /** Coerce an unknown id to the default. */
  public static String normalize(String id) {
    // A null id matches nothing and gets the default. The literal here has to stay equal to
    // IDS[0].
    for (String k : IDS) if (k.equals(id)) return id;
    return "neon";
  }

  public static void apply(String id) {
    int i = Arrays.asList(IDS).indexOf(id);
    // An unknown or null id gives index -1 and falls back to the default look. Before init() the
    // slots are still null, so L stays null and the version does not move.
    Look next = LOOKS[i < 0 ? 0 : i];
    // Identity comparison is enough because each Look is built once in init(). The version rises
    // only on a real switch, so repeating the same id leaves cached Paints alone.
    if (next != L) { L = next; version++; }
  }

  // ----- tokens ----------------------------------------------------------

  /** The colours, typefaces and strings of one look. */
  public static final class Look {
    public String id;
    public boolean sentence;     // sentence-case caps (see ui())
    public int bannerStyle;      // 0 = neon, 1 = modern, 2 = kids
    public float radius;         // corner radius factor

    // type
    public Typeface title, body, bodyBold, digits, clock;
    // surfaces
    public int bannerTop, bannerBottom, bannerEdge;
    public int numBox, numDigits;
    // text states
    public int text, textSoft, textDim, live;
    // tiles
    public int tile, tileText;
    // overlays
    public int menuBody, menuEdge, menuHeadA, menuHeadB, menuHeadC, menuSection,
               menuRule, menuItem, menuSel, menuSelText, menuMsg, menuKeys;
    public boolean menuHeadBar; // the menu header bar (neon only)
    public String menuTitle, menuModel;
    public int guideBg, guideHead, guideHeadText, guideCell, guideCellAlt,
               guideCellNone, guideChan, guideSel, guideSelText, guideNow,
               guidePill, guideInfoTitle, guideInfoHead;
    public int oneBg, oneHead, oneRowA, oneRowB, oneDivider, oneBrand;
    public int osd, toastBg, toastText;

    /**
     * These aliases read menu and live fields, so retinting those fields also changes panel,
     * accent, warning and selected.
     */
    public int panel() {
      return menuBody;
    }

    public int accent() {
      return menuSection;
    }

    public int warning() {
      return live;
    }

    public int selected() {
      return menuSel;
    }
  }

  private static Look make(String id) {
    Look k = new Look();
    k.id = id;
    // Shared defaults; each look below overrides what differs.
    k.radius = 0.6f;
    k.title = vt;
    k.body = sans;
    k.bodyBold = sansBold;
    k.digits = vt;
    k.clock = vt;
    k.bannerTop    = 0xFF2547B5;
    k.bannerBottom = 0xFF17318F;
    k.bannerEdge   = 0xFF7F9BE8;
    k.numBox    = 0xFF0C1848;
    k.numDigits = 0xFFF2C94C;
    k.text = 0xFFFFFFFF;
    k.textSoft = 0xFFC9D6FF;
    k.textDim  = 0xFF9FB0E0;
    k.live     = 0xFFC8102E;
    k.tile     = 0xFFE6E8EE;
    k.tileText = 0xFF1C2A5A;
    k.menuBody    = 0xFF0A1433;
    k.menuEdge    = 0xFF3CC8F0;
    k.menuHeadA   = 0xFFB0249B;
    k.menuHeadB   = 0xFF5A2BD6;
    k.menuHeadC   = 0xFF2D5AD8;
    k.menuSection = 0xFFFF5AD2;
    k.menuRule    = 0xFF7A3F8C;
    k.menuItem    = 0xFFE8ECFF;
    k.menuSel     = 0xFF2ED14F;
    k.menuSelText = 0xFF04140A;
    k.menuMsg     = 0xFFFFD84A;
    k.menuKeys    = 0xFFB8C0E0;
    k.menuHeadBar = true;
    k.menuTitle = "SETUP MENU"; k.menuModel = "RC-1983";
    k.guideBg     = 0xFF0A1238;
    k.guideHead   = 0xFF13246B;
    k.guideHeadText = 0xFFFFFFFF;
    k.guideCell     = 0xFF1C3487;
    k.guideCellAlt  = 0xFF182D78;
    k.guideCellNone = 0xFF141F55;
    k.guideChan     = 0xFF0F1C55;
    k.guideSel      = 0xFFF2C94C;
    k.guideSelText  = 0xFF0A1238;
    k.guideNow      = 0xFFFF5A5A;
    k.guidePill     = 0xFF1F3A9A;
    k.guideInfoTitle = 0xFFFFFFFF;
    k.guideInfoHead  = 0xFFF2C94C;
    k.oneBg      = 0xFF0A1238;
    k.oneHead    = 0xFFB3122E;
    k.oneRowA    = 0xFF13246B;
    k.oneRowB    = 0xFF102060;
    k.oneDivider = 0xFF2D1A6B;
    k.oneBrand   = 0xFFF2C94C;
    k.osd   = 0xFF7CFC7C;
    k.toastBg = 0xD8000000;
    k.toastText = 0xFFFFFFFF;

    switch (id) {
      // Neon leaves the shared typefaces, menu strings, menuHeadBar, bannerStyle 0 and
      // sentence=false untouched, so editing those defaults changes neon.
      case "neon":
        k.bannerTop    = 0xFF3A0B3F;
        k.bannerBottom = 0xFF22062A;
        k.bannerEdge   = 0xFFFF2D95;
        k.numBox    = 0xFF14030B;
        k.numDigits = 0xFFFFD84A;
        k.textSoft = 0xFFF2B6D8;
        k.textDim  = 0xFFC07A9E;
        k.live     = 0xFFFF2D95;
        k.tile       = 0xFFF6E4EC;
        k.tileText   = 0xFF4A0B2E;
        k.menuBody    = 0xFF140516;
        k.menuEdge    = 0xFFFF2D95;
        k.menuHeadA   = 0xFFFF2D95;
        k.menuHeadB   = 0xFFB0249B;
        k.menuHeadC   = 0xFF6A1BB5;
        k.menuSection = 0xFFFF5AB4;
        k.menuRule    = 0xFF6A2050;
        k.menuSel     = 0xFFFF3DA6;
        k.menuSelText = 0xFFFFFFFF;
        k.menuKeys    = 0xFFC07A9E;
        k.guideBg     = 0xFF2A0838;
        k.guideHead   = 0xFFC2185B;
        k.guideCell     = 0xFF5A1E8A;
        k.guideCellAlt  = 0xFF4E1A7A;
        k.guideCellNone = 0xFF3D1462;
        k.guideChan     = 0xFF3D0A4A;
        k.guideSel      = 0xFFFF4FA3;
        k.guideSelText  = 0xFFFFFFFF;
        k.guideNow      = 0xFF5CE1FF;
        k.guidePill     = 0xFFB0249B;
        k.guideInfoTitle = 0xFFFFD84A;
        k.guideInfoHead  = 0xFFFF5AB4;
        k.oneBg      = 0xFF1A0522;
        k.oneHead    = 0xFFC2185B;
        k.oneRowA    = 0xFF3D0A4A;
        k.oneRowB    = 0xFF320840;
        k.oneDivider = 0xFF6A1BB5;
        k.oneBrand   = 0xFFFF5AB4;
        k.osd   = 0xFFFF5AB4;
        break;

      case "modern":
        k.sentence = true;
        k.bannerStyle = 1;
        k.radius = 1.0f;
        k.title = k.digits = sansBold;
        k.clock = sans;
        // The alpha byte 0x00 makes these fully clear, so the banner runs from transparent to 0xE6
        // (about 90%) black with no edge or number box.
        k.bannerTop = 0x00000000;
        k.bannerBottom = 0xE6000000;
        k.bannerEdge = 0x00000000;
        k.numBox = 0x00000000;
        k.numDigits = 0xFFFFFFFF;
        k.textSoft = 0xFFB8BEC8;
        k.textDim  = 0xFF8A919C;
        k.live     = 0xFFE5262E;
        k.tile     = 0xFFFFFFFF;
        k.tileText = 0xFF20242C;
        k.menuBody    = 0xFF16181D;
        k.menuEdge    = 0xFF2A2E36;
        k.menuSection = 0xFF8A919C;
        k.menuRule    = 0xFF2A2E36;
        k.menuItem    = 0xFFE9ECF1;
        k.menuSel     = 0xFFFFFFFF;
        k.menuSelText = 0xFF14161A;
        k.menuMsg     = 0xFFFFD25A;
        k.menuKeys    = 0xFF8A919C;
        k.menuHeadBar = false;
        k.menuTitle = "Settings"; k.menuModel = "Live TV";
        k.guideBg     = 0xFF0D0F14;
        k.guideHead   = 0xFF0D0F14;
        k.guideHeadText = 0xFFB8BEC8;
        k.guideCell     = 0xFF1C1F26;
        k.guideCellAlt  = 0xFF1A1D23;
        k.guideCellNone = 0xFF16181D;
        k.guideChan     = 0xFF14161B;
        k.guideSel      = 0xFFFFFFFF;
        k.guideSelText  = 0xFF14161A;
        k.guideNow      = 0xFFE5262E;
        k.guidePill     = 0xFF1F232B;
        k.guideInfoTitle = 0xFFFFFFFF;
        k.guideInfoHead  = 0xFFB8BEC8;
        k.oneBg      = 0xFF0D0F14;
        k.oneHead    = 0xFF1F232B;
        k.oneRowA    = 0xFF16181D;
        k.oneRowB    = 0xFF121418;
        k.oneDivider = 0xFF2A2E36;
        k.oneBrand   = 0xFFFFFFFF;
        k.osd   = 0xFFFFFFFF;
        k.toastBg = 0xE61F232B;
        break;

      case "kids":
        k.sentence = true;
        k.bannerStyle = 2;
        k.radius = 2.0f;
        k.title     = fredokaBold;
        k.body      = fredoka;
        k.bodyBold  = fredokaBold;
        k.digits    = fredokaBold;
        k.clock     = fredokaBold;
        k.bannerTop    = 0xFF5B3FD6;
        k.bannerBottom = 0xFF3A22B8;
        k.bannerEdge   = 0xFFFFFFFF;
        k.numBox    = 0xFF2A1590;
        k.numDigits = 0xFFFFD60A;
        k.textSoft = 0xFFD9CCFF;
        k.textDim  = 0xFFB8A8F0;
        k.live     = 0xFFFF4FA3;
        k.tile     = 0xFFFFFFFF;
        k.tileText = 0xFF3A22B8;
        k.menuBody    = 0xFF3A22B8;
        k.menuEdge    = 0xFFFFD60A;
        k.menuHeadA   = 0xFF5B3FD6;
        k.menuHeadB   = 0xFF5B3FD6;
        k.menuHeadC   = 0xFF5B3FD6;
        k.menuSection = 0xFFFFD60A;
        k.menuRule    = 0xFF6A50E0;
        k.menuItem    = 0xFFFFFFFF;
        k.menuSel     = 0xFFFFD60A;
        k.menuSelText = 0xFF2A1590;
        k.menuMsg     = 0xFFFFD60A;
        k.menuKeys    = 0xFFD9CCFF;
        k.menuHeadBar = false;
        k.menuTitle = "Grown-up settings"; k.menuModel = "TorneLin Kids";
        k.guideBg     = 0xFF2E1896;
        k.guideHead   = 0xFF2E1896;
        k.guideHeadText = 0xFFD9CCFF;
        k.guideCell     = 0xFF4A2FC0;
        k.guideCellAlt  = 0xFF4329B4;
        k.guideCellNone = 0xFF3D24A8;
        k.guideChan     = 0xFF3D24A8;
        k.guideSel      = 0xFFFFD60A;
        k.guideSelText  = 0xFF2A1590;
        k.guideNow      = 0xFFFF4FA3;
        k.guidePill     = 0xFF5B3FD6;
        k.guideInfoTitle = 0xFFFFFFFF;
        k.guideInfoHead  = 0xFFFFD60A;
        k.oneBg      = 0xFF2E1896;
        k.oneHead    = 0xFFFF4FA3;
        k.oneRowA    = 0xFF4A2FC0;
        k.oneRowB    = 0xFF4329B4;
        k.oneDivider = 0xFF6A50E0;
        k.oneBrand   = 0xFFFFD60A;
        k.osd    = 0xFFFFD60A;
        k.toastBg = 0xF02A1590;
        break;
    }

    return k;
  }

  // ----- sentence case ---------------------------------------------------

  /** All-caps words that ui() leaves in caps. */
  private static final Set<String> KEEP = new HashSet<>(Arrays.asList(
      "CC", "SAP", "HD", "SD", "PIN", "TV", "OK", "AM", "PM", "GEO", "ZIP",
      "DVR", "EPG", "QR", "4:3", "16:9", "CH", "CPU"));

  /** All-caps words that ui() turns into title case. */
  private static final Set<String> TITLE = new HashSet<>(Arrays.asList(
      "MON", "TUE", "WED", "THU", "FRI", "SAT", "SUN", "MONDAY", "TUESDAY", "WEDNESDAY",
      "THURSDAY", "FRIDAY", "SATURDAY", "SUNDAY",
      "JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC",
      "JANUARY", "FEBRUARY", "MARCH", "APRIL", "JUNE", "JULY", "AUGUST", "SEPTEMBER",
      "OCTOBER", "NOVEMBER", "DECEMBER",
      "GOOGLE", "ANDROID", "DISNEY", "NICK"));

  /**
   * Re-case all-caps words into sentence case when the active look asks for it;
   * otherwise the text passes through unchanged.
   */
  public static String ui(String s) {
    // Text passes through before init() (L is null) and for neon, whose sentence flag is false.
    if (s == null || L == null || !L.sentence) return s;
    StringBuilder o = new StringBuilder(s.length());
    boolean sentenceStart = true;
    for (int i = 0; i < s.length();) {
      char c = s.charAt(i);
      if (!Character.isLetterOrDigit(c)) {
        o.append(c);
        // A new sentence follows punctuation, a separator, an arrow or an open paren.
        if (c == '·' || c == '.' || c == ':' || c == '!' || c == '?'
            || c == '▲' || c == '▼' || c == '◀' || c == '▶' || c == '(') {
          sentenceStart = true;
        }
        i++;
        continue;
      }
      // A run of letters and digits, allowing an apostrophe inside and a hyphen
      // that is followed by a letter.
      int j = i;
      for (; j < s.length(); j++) {
        char d = s.charAt(j);
        // An apostrophe stays inside the run, so "DON'T" is one word and becomes "Don't" at a
        // sentence start.
        if (Character.isLetterOrDigit(d) || d == '\'') continue;
        if (d != '-') break;
        // A hyphen joins the run only when a letter follows it, so "WI-FI" is one word, while in
        // "CH-5" the run ends at the hyphen and "5" starts a new run.
        if (j + 1 >= s.length() || !Character.isLetter(s.charAt(j + 1))) break;
      }
      String word = s.substring(i, j);
      String up = word.toUpperCase(Locale.US);
      // Only a run that was already all caps is touched; mixed case is left intact.
      if (word.equals(up)) {
        if (up.equals("TORNELIN")) word = "TorneLin";            // a brand; keeps its casing
        else if (KEEP.contains(up) || up.matches("\\d+[A-Z]?|[A-Z]\\d.*"))
          word = up;
        else if (TITLE.contains(up))
          word = up.charAt(0) + up.substring(1).toLowerCase(Locale.US);
        else {
          word = up.toLowerCase(Locale.US);
          // Only plain lowercase words get a capital at a sentence start.
          if (sentenceStart && !word.isEmpty())
            word = Character.toUpperCase(word.charAt(0)) + word.substring(1);
        }
      }
      o.append(word);
      // The flag is cleared after every word, including ones kept in caps or already mixed case,
      // so "TV IS ON" becomes "TV is on": "TV" uses up the sentence start. Commas and spaces never
      // set it again.
      sentenceStart = false;
      i = j;
    }
    return o.toString();
  }

  // ----- paints ----------------------------------------------------------

  /** A text Paint. */
  public static Paint text(Typeface tf, int color, float size) {
    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    p.setTypeface(tf);
    p.setColor(color);
    p.setTextSize(size);
    return p;
  }

  public static Paint fill(int color) {
    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    p.setColor(color);
    return p;
  }

  /** Truncate to a pixel width, ellipsised. */
  public static String fit(Paint p, String s, float maxPx) {
    if (s == null) return "";
    // A zero or negative width always yields an empty string.
    if (maxPx <= 0) return "";
    if (p.measureText(s) <= maxPx) return s;
    // The ellipsis width is reserved first, so the cut text plus "…" still fits maxPx.
    int n = p.breakText(s, true, maxPx - p.measureText("\u2026"), null);
    // When not even one character fits beside the ellipsis, the result is empty, not a lone "…".
    // The trim keeps a space from sitting before the ellipsis.
    return n <= 0 ? "" : s.substring(0, n).trim() + "\u2026";
  }

  /** Draws text over a dark shadow offset by {@code d}. */
  static void shadowText(Canvas c, String s, float x, float y, Paint p, float d) {
    int col = p.getColor();
    // The caller's Paint is borrowed for the shadow and its colour restored afterwards, so the
    // shadow shares its typeface and size. The alpha 0xCC is about 80%.
    p.setColor(0xCC000020);
    c.drawText(s, x + d, y + d, p);
    p.setColor(col);
    c.drawText(s, x, y, p);
  }

  /**
   * Draws {@code value} on a rounded box whose right edge is {@code right}, so it
   * grows leftward. Returns the box width.
   */
  static float badge(
      Canvas c,
      String value,
      float right,
      float base,
      Paint labelP,
      Paint boxP,
      float unit) {
    // Padding is 0.7 unit on each side, matching the text inset below. With text 100 px and unit
    // 10, the box is 114 px wide and the text starts 7 px in.
    float w = labelP.measureText(value) + unit * 1.4f;
    RectF box =
        new RectF(
            right - w, base - labelP.getTextSize() * 0.95f, right, base + labelP.getTextSize() * 0.3f);
    float r = unit * 0.4f;
    c.drawRoundRect(box, r, r, boxP);
    c.drawText(value, box.left + unit * 0.7f, base, labelP); // inset from the left edge
    return w;
  }

  /** Formats a time as 24-hour, or as 12-hour with AM/PM. */
  static String clock(long ms, boolean h24) {
    // A new formatter is made per call because SimpleDateFormat is not thread-safe. Locale.US
    // keeps "AM"/"PM" in English, and the hour has no leading zero: 21:05 gives "21:05" or "9:05
    // PM".
    return new SimpleDateFormat(h24 ? "H:mm" : "h:mm a", Locale.US).format(new Date(ms));
  }
}
