package com.tornelin.tv.games.landrush;

/**
 * The Land Rush board and everything printed on it: 32 spaces with their
 * names, kinds, prices and color sets, the two card decks, the lockup
 * bookings and the player tokens.
 *
 * <p>Immutable constants only. Everything that changes during play (ownership,
 * cabin levels, the current player) is in {@link LandRush}.</p>
 */
final class Land {

    private Land() {}

    /** Spaces on the painted ring. */
    static final int N = 32;

    // ----------------------------------------------------------- square kinds
    static final int CORNER     = 0;
    /**
     * These values index KIND_ID, so their order must match that array.
     */
    static final int LOT        = 1;
    static final int RAMP       = 2;
    static final int UTIL       = 3;
    static final int TALK       = 4;
    static final int COURT      = 5;
    static final int WARDEN     = 6;

    // --------------------------------------------------------- corner indices
    static final int PAYDAY_AT    = 0;
    /**
     * The four corners sit a quarter of the ring apart (0, 8, 16, 24 of 32), matching the CORNER
     * entries in KIND.
     */
    static final int LOCKUP       = 24;
    static final int CAMPOUT      = 16;
    static final int WEIGH_IN     = 8;

    /**
     * One name per board space, N entries. Names repeat (2 and 15, 12 and 29), so a name does not
     * identify a space.
     */
    static final String[] NAME = {
        "PAYDAY AT THE DAM",         // 0
        "SEVEN OAKS",                // 1
        "COURTHOUSE",                // 2
        "GOODRICH",                  // 3
        "PATRICK'S FERRY RAMP",      // 4
        "CORRIGAN",                  // 5
        "MOSCOW",                    // 6
        "LEGGETT",                   // 7
        "BASS TOURNAMENT WEIGH-IN",  // 8
        "POINT BLANK",               // 9
        "ELECTRIC CO-OP",            // 10
        "OAKHURST",                  // 11
        "LAKE TALK",                 // 12
        "COLDSPRING",                // 13
        "WHITEROCK RAMP",            // 14
        "COURTHOUSE",                // 15
        "STATE PARK CAMPOUT",        // 16
        "FM 3186",                   // 17
        "GAME WARDEN",               // 18
        "OLD TRINITY ROAD",          // 19
        "FM 356",                    // 20
        "BLANCHARD RAMP",            // 21
        "US 190 BRIDGE",             // 22
        "PINE ISLAND",               // 23
        "THE COUNTY LOCKUP",         // 24
        "MILL STREET",               // 25
        "CALHOUN STREET",            // 26
        "WATER DISTRICT",            // 27
        "TIGERVILLE RAMP",           // 28
        "LAKE TALK",                 // 29
        "CHURCH STREET",             // 30
        "WASHINGTON AVENUE",         // 31
    };

    /** Short print: two lines per space for the board. */
    static final String[][] SHORT = {
        {"PAYDAY", "AT THE DAM"}, {"SEVEN", "OAKS"}, {"COURT-", "HOUSE"},        // 0-2
        {"GOOD-", "RICH"}, {"PATRICK'S", "FERRY RAMP"}, {"CORRIGAN", ""},
        {"MOSCOW", ""}, {"LEGGETT", ""},                                         // 3-7
        {"BASS TOURNAMENT", "WEIGH-IN"}, {"POINT", "BLANK"}, {"ELECTRIC", "CO-OP"},
        {"OAKHURST", ""}, {"LAKE", "TALK"}, {"COLD-", "SPRING"},                 // 8-13
        {"WHITEROCK", "RAMP"}, {"COURT-", "HOUSE"}, {"STATE PARK", "CAMPOUT"},   // 14-16
        {"FM 3186", ""}, {"GAME", "WARDEN"}, {"OLD TRINITY", "ROAD"},            // 17-19
        {"FM 356", ""}, {"BLANCHARD", "RAMP"}, {"US 190", "BRIDGE"},             // 20-22
        {"PINE", "ISLAND"}, {"THE COUNTY", "LOCKUP"}, {"MILL", "STREET"},        // 23-25
        {"CALHOUN", "STREET"}, {"WATER", "DISTRICT"}, {"TIGERVILLE", "RAMP"},    // 26-28
        {"LAKE", "TALK"}, {"CHURCH", "STREET"}, {"WASHINGTON", "AVENUE"},        // 29-31
    };

    /**
     * Indexed by board space. The RAMP and UTIL positions here must agree with RAMPS and UTILS.
     */
    static final int[] KIND = {
        CORNER, LOT, COURT, LOT, RAMP, LOT, LOT, LOT,
        CORNER, LOT, UTIL, LOT, TALK, LOT, RAMP, COURT,
        CORNER, LOT, WARDEN, LOT, LOT, RAMP, LOT, LOT,
        CORNER, LOT, LOT, UTIL, RAMP, TALK, LOT, LOT,
    };

    /**
     * Spaces that cannot be bought have price 0. ownable() goes by KIND, not by price.
     */
    static final int[] PRICE = {
        0, 60, 0, 60, 200, 100, 100, 120,
        0, 140, 150, 140, 0, 160, 200, 0,
        0, 180, 0, 180, 200, 200, 220, 240,
        0, 260, 280, 150, 200, 0, 350, 400,
    };

    /** 0 = not a lot; 1-7 = color set. */
    static final int[] GROUP = {
        0, 1, 0, 1, 0, 2, 2, 2,
        0, 3, 0, 3, 0, 3, 0, 0,
        0, 4, 0, 4, 4, 0, 5, 5,
        0, 6, 6, 0, 0, 0, 7, 7,
    };
    /**
     * Indexed by GROUP value. Entry 0 is empty because group 0 means "not a lot".
     */
    static final String[] GROUP_NAME  = {
        "", "WIDE SPOTS", "UP 59", "ACROSS THE LAKE",
        "ONALASKA", "ON THE WATER", "LIVINGSTON", "THE SQUARE",
    };
    /** Set colors as ARGB, paired with {@link #GROUP_CSS}. */
    static final int[] GROUP_COLOR = {
        0xFF8A94A6, 0xFFC9A66B, 0xFFB5523B,
        0xFF6F8F3A, 0xFF1F9E9A, 0xFF2F6FD6,
        0xFF1E7B3C, 0xFFE8A317,
    };
    /** The same set colors as CSS colors. */
    static final String[] GROUP_CSS = {
        "#8a94a6", "#c9a66b", "#b5523b", "#6f8f3a",
        "#1f9e9a", "#2f6fd6", "#1e7b3c", "#e8a317",
    };

    /** Cabin cost by color set ($ each). */
    static final int[] CABIN = {
        0, 50, 50, 100, 100, 150, 150, 200,
    };

    /** Flavor line printed under some spaces. */
    static final String[] FLAVOR = new String[N];
    static {
        // Spaces not assigned here stay null, so readers must expect null.
        FLAVOR[1]  = "POP. 68";
        FLAVOR[3]  = "BELOW THE DAM";
        FLAVOR[5]  = "WATCH YOUR SPEED";
        FLAVOR[6]  = "NOT THAT ONE";
        FLAVOR[9]  = "IT WAS BLANC POINT";
        FLAVOR[13] = "THE OLD JAIL'S A MUSEUM";
        FLAVOR[20] = "HEART OF LAKE LIVINGSTON";
        FLAVOR[19] = "HEART OF LAKE LIVINGSTON";
        FLAVOR[17] = "HEART OF LAKE LIVINGSTON";
        FLAVOR[22] = "MIND THE ROADWORK";
        FLAVOR[23] = "WATCH FOR GATORS";
        FLAVOR[31] = "ON THE COURTHOUSE SQUARE";
        FLAVOR[30] = "ON THE COURTHOUSE SQUARE";
    }

    /** Which color lots belong to each set (built once). */
    static final int[][] LOTS_OF = new int[8][];
    static {
        // Two passes, count then fill, so each array is exactly sized and in board order. For
        // example, set 3 gives {9, 11, 13}. LOTS_OF[0] stays null.
        for (int g = 1; g <= 7; g++) {
            int n = 0;
            for (int i = 0; i < N; i++) if (GROUP[i] == g) n++;
            LOTS_OF[g] = new int[n];
            int k = 0;
            for (int i = 0; i < N; i++) if (GROUP[i] == g) LOTS_OF[g][k++] = i;
        }
    }

    /** Ramp and utility indices. */
    static final int[] RAMPS = {4, 14, 21, 28};
    /**
     * Must match the UTIL entries in KIND, as RAMPS must match the RAMP entries.
     */
    static final int[] UTILS = {10, 27};

    /** Lookup ids for each square kind, indexed by {@link #KIND}. */
    static final String[] KIND_ID = {"corner", "lot", "ramp", "util", "talk", "court", "warden"};

    /** True for spaces that can be bought: lots, ramps and utilities. */
    static boolean ownable(int i) {
        // An out-of-range index returns false instead of throwing.
        if (i >= 0 && i < N) {
            int kind = KIND[i];
            if (kind == LOT || kind == RAMP || kind == UTIL) {
                return true;
            }
        }
        return false;
    }

    // ----------------------------------------------------------------- cards
    /**
     * A Lake Talk or Courthouse card. {@code type} says what it does; {@code a}
     * and {@code b} are its arguments (an amount, a target space or a step
     * count in {@code a}; for REPAIRS, the per-cabin fee in {@code a} and the
     * per-lodge fee in {@code b}).
     */
    static final class Card {
        /**
         * Reuses the square-kind constants; deckName() tells the decks apart by them.
         */
        final int deck;          // TALK or COURT
        final String text;
        final int type;
        final int a;
        final int b;
        Card(int deck, String text, int type, int a, int b) {
            this.deck = deck; this.text = text; this.type = type;
            this.a = a; this.b = b;
        }
    }
    /**
     * For MONEY, a negative amount is a charge. For MOVE_BY, a negative count moves backward.
     */
    static final int MONEY = 0, MOVE_TO = 1, MOVE_BY = 2, LOSE_TURN = 3, GO_LOCKUP = 4,
                     NEXT_RAMP = 5, COLLECT_EACH = 6, PAY_EACH = 7, REPAIRS = 8;

    static final String THREE_DOUBLES = "THREE DOUBLES: DOING 90 ON 59. / GO TO THE LOCKUP.";

    /**
     * Saved games store decks as indices into this array. Reordering, inserting or removing cards
     * changes what a restored deck draws.
     */
    static final Card[] TALK_CARDS = {
        t("THE STRIPERS ARE RUNNING BELOW THE DAM. / GO TO PAYDAY AT THE DAM.",      MOVE_TO, 0),
        t("HOUSTON IS THIRSTY. THEY BUY YOUR SHARE OF THE LAKE.",          MONEY, 150),
        new Card(TALK, "FERAL HOGS ROOTED UP THE YARD. / $40 PER CABIN, $115 PER LODGE.", REPAIRS, 40, 115),
        t("GATOR ON THE BOAT RAMP! / GO TO THE NEXT RAMP. OWNED? PAY DOUBLE.", NEXT_RAMP, 0),
        t("YOU LANDED A 40-POUND BLUE CAT.",                                           MONEY, 100),
        t("THE BOAT WON'T START. TOW FEE.",                                           MONEY, -75),
        t("I-69 DETOUR! GO BACK 3 SPACES.",                                             MOVE_BY, -3),
        t("STUCK BEHIND A LOG TRUCK ON 59. / LOSE YOUR NEXT TURN.",                   LOSE_TURN, 1),
        t("FIREWORKS OVER THE LAKE ON THE 4TH. / YOU SOLD EVERYBODY ICE.",  COLLECT_EACH, 20),
        t("THE WHITE BASS ARE RUNNING. / TAKE THE BOAT TO PINE ISLAND.",  MOVE_TO, 23),
        t("BURN BAN'S ON AND YOU LIT THE BRUSH PILE.", MONEY, -100),
        t("HEAD ACROSS THE US 190 BRIDGE.",                                             MOVE_TO, 22),
        t("CAMPING WEEKEND AT THE STATE PARK.",                                   MOVE_TO, 16),
        t("KID FISHING FRENZY: YOUR GRANDKID OUTFISHED YOU. / BUY EVERYONE NIGHTCRAWLERS.", PAY_EACH, 15),
        t("THE LAKE'S DOWN 4 FEET. YOUR DOCK IS IN THE MUD.",                         MONEY, -60),
        t("CAUGHT RUNNING TROTLINES OFF SOMEBODY'S DOCK. / GO TO THE LOCKUP.",  GO_LOCKUP, 0),
    };

    /**
     * Stored by index in saves, like TALK_CARDS, so the order must stay stable.
     */
    static final Card[] COURT_CARDS = {
        c("TRADE DAYS AT PEDIGO PARK. / YOU SOLD THE OLD RECLINER.",  MONEY, 50),
        new Card(COURT, "PROPERTY TAX BILL CAME. / $25 PER CABIN, $100 PER LODGE.", REPAIRS, 25, 100),
        c("CORRIGAN SPEED TRAP: 38 IN A 35.",                           MONEY, -75),
        c("SMOKE IN THE PINES COOK-OFF: / YOUR BRISKET TOOK FIRST.",      MONEY, 100),
        c("WARRANT FOR UNPAID PARKING TICKETS. / GO TO THE LOCKUP.",             GO_LOCKUP, 0),
        c("COURTHOUSE RESTORATION IS DONE. / PARTY ON THE SQUARE: GO TO WASHINGTON AVENUE.", MOVE_TO, 31),
        c("TXDOT WIDENED 190 THROUGH YOUR FRONT YARD.",              MONEY, 100),
        c("THE NEW DRIVE-THRU ON 190 OPENED. / YOU WAITED AN HOUR.",               MONEY, -30),
        c("THE RVERS ARE BACK IN TOWN. / YOU RENTED OUT YOUR DRIVEWAY.",        MONEY, 75),
        c("THE LIONS WON HOMECOMING AND YOU CALLED IT.",     MONEY, 50),
        c("HUNTING WIDOWS' SHOPPING SPREE.",                         MONEY, -100),
        c("HURRICANE SEASON: YOU BOUGHT A GENERATOR.",                            MONEY, -120),
        c("HOMETOWN CHRISTMAS PARADE: YOUR FLOAT WON.",             MONEY, 75),
        c("TAX REFUND! GO TO PAYDAY AT THE DAM.",                                    MOVE_TO, 0),
        c("YOUR SHOW STEER PLACED AT THE LIVESTOCK SHOW.", MONEY, 100),
        c("YOU'RE HOSTING THE CATFISH FRY. / EVERYBODY BRINGS A SIDE:",       COLLECT_EACH, 10),
    };

    /**
     * Always sets b to 0. REPAIRS cards need b, so they are built with the constructor directly.
     */
    private static Card t(String text, int type, int arg) {
        return new Card(TALK, text, type, arg, 0);
    }
    private static Card c(String text, int type, int arg) {
        return new Card(COURT, text, type, arg, 0);
    }

    /** Display name of a deck: Lake Talk, Courthouse, otherwise the lockup. */
    static String deckName(int deck) {
        // Any value other than TALK or COURT gets the lockup name.
        if (deck == TALK) {
            return "LAKE TALK";
        }
        if (deck == COURT) {
            return "COURTHOUSE";
        }
        return "THE COUNTY LOCKUP";
    }

    /** Base rent: a tenth of the price, rounded to an even dollar amount. */
    static int base(int i) { return Math.round(PRICE[i] / 20f) * 2; }

    // ------------------------------------------------------------ the lockup
    /** Booking outcomes in the lockup, with their fine and turns to sit out. */
    static final String[] BOOKING = {
        "BOLOGNA SANDWICH FOR SUPPER. AGAIN.",  "YOUR ONE PHONE CALL COST $15.",  "COMMISSARY RAMEN, $4 A PACK. YOU BOUGHT 5.",
        "SHORT-STAFFED: NOBODY'S THERE TO BOOK YOU. WALK OUT.",  "THE JAIL'S FULL. THEY SHIPPED YOU TO LOUISIANA.",
        "YOUR COUSIN WORKS THE NIGHT SHIFT.",
    };
    /**
     * Parallel to BOOKING. Entry 2 is five packs at $4, so $20.
     */
    static final int[] BOOKING_COST = {0, 15, 20, 0, 0, 0};
    /**
     * Turns to sit out per BOOKING entry. 0 means the player walks out now.
     */
    static final int[] BOOKING_TURNS = {1, 1, 1, 0, 2, 0};

    // ---------------------------------------------------------------- tokens
    /* Each art string is a fill tag ("w" or "d") followed by either an SVG
       path or "c x y r" for a circle. */
    static final String[] TOKEN = {"BASS BOAT", "PICKUP TRUCK", "LARGEMOUTH BASS", "ARMADILLO", "PINE TREE", "COWBOY BOOT"};
    /**
     * Parallel to TOKEN. A seat's token value indexes both arrays.
     */
    static final int[] TOKEN_COLOR = {0xFFE8344E, 0xFF2EBDEB, 0xFF8FD13A, 0xFFFF8A1F, 0xFFA66BFF, 0xFFFF5FB0};
    /**
     * One entry per TOKEN, in the same order. Shapes are drawn in array order, so later parts
     * paint over earlier ones.
     */
    static final String[][] TOKEN_ART = {
        // 0 · BASS BOAT
        {"w M12 52 L84 52 L82 66 L32 66 Q18 64 12 52 Z", "w M44 52 L49 41 L60 41 L60 52 Z", "d M18 56 L83 56 L82.5 59.5 L25 59.5 Z", "w M82 38 L92 38 L92 54 L89 54 L89 74 L85 74 L85 54 L82 54 Z"},
        // 1 · PICKUP TRUCK
        {"w M8 48 L44 48 L46 33 L66 33 L76 46 L88 48 Q93 49 93 55 L93 63 L8 63 Z", "d M50 37 L64 37 L71 46 L50 46 Z", "d c 27 64 9", "d c 75 64 9", "w c 27 64 3.5", "w c 75 64 3.5"},
        // 2 · LARGEMOUTH BASS
        {"w M14 46 Q30 28 56 31 Q74 34 82 45 L95 32 L92 50 L95 68 L82 55 Q72 67 54 67 Q30 67 16 56 L27 52 Z", "w M38 33 L45 20 L53 26 L61 21 L67 35 Z", "d M34 49 Q56 45 80 49 L80 52.5 Q56 49 34 53 Z", "d c 29 43 4"},
        // 3 · ARMADILLO
        {"w M15 62 Q17 30 50 28 Q80 29 83 60 Z", "w M79 50 Q88 44 97 56 Q92 61 81 62 Z", "w M81 47 L84 37 L89 47 Z", "w M18 57 Q8 61 3 71 Q12 66 21 62 Z", "w M25 59 L33 59 L33 71 L25 71 Z", "w M64 59 L72 59 L72 71 L64 71 Z", "d M37 31 Q33 46 35 61 L39 61 Q37 46 41 31 Z", "d M50 29 Q48 46 49 61 L53 61 Q52 46 54 29 Z", "d M64 32 Q64 46 64 60 L68 60 Q68 46 68 33 Z", "d c 89 52 2.4"},
        // 4 · PINE TREE
        {"w M50 6 L68 33 L59 33 L77 56 L65 56 L84 79 L16 79 L35 56 L23 56 L41 33 L32 33 Z", "d M44 79 L56 79 L56 93 L44 93 Z"},
        // 5 · COWBOY BOOT
        {"w M27 7 L59 7 L59 53 Q61 61 73 63 L87 67 Q97 71 93 80 L41 80 L39 91 L25 91 L25 60 Z", "d M27 7 L59 7 L59 14 L27 14 Z", "d M35 22 Q43 36 51 22 L51 27 Q43 41 35 27 Z", "d M41 80 L93 80 L91 84 L41 84 Z"},
    };
}
