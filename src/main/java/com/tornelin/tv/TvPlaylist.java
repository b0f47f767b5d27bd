package com.tornelin.tv;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

// Turns an M3U playlist into the channel JSON: parses the #EXTINF blocks, picks each channel's
// category from its groups, makes the keys unique, sorts by category and then by name, and
// writes compact per-channel records with the stream URL and a short call sign.
//
// Groups not in the known category list get a category of their own, so nothing is dropped.
final class TvPlaylist {

    /** Category key -> the display label. */
    private static final String[][] CATEGORIES = {
        {"General", "General"}, {"News", "News"}, {"Weather", "Weather"}, {"Business", "Business"},
        {"Sports", "Sports"}, {"Outdoor", "Outdoor"}, {"Auto", "Auto"}, {"Entertainment", "Entertainment"},
        {"Series", "Series"}, {"Comedy", "Comedy"}, {"Classic", "Classics"}, {"Movies", "Movies"},
        {"Kids", "Kids"}, {"Animation", "Animation"}, {"Family", "Family"}, {"Education", "Education"},
        {"Science", "Science"}, {"Documentary", "Documentary"}, {"Travel", "Travel"},
        {"Culture", "Culture"}, {"Lifestyle", "Lifestyle"}, {"Cooking", "Cooking"}, {"Relax", "Relax"},
        {"Music", "Music"}, {"Religious", "Religious"}, {"Shop", "Shopping"},
        {"Legislative", "Government & Public Access"}, {"Undefined", "Miscellaneous"},
    };

    /** A channel may sit in several source groups; the first one in this list decides its category. */
    private static final List<String> PRIORITY = Arrays.asList(
            "Weather", "News", "Business", "Sports", "Kids", "Animation", "Shop", "Legislative",
            "Religious", "Music", "Cooking", "Travel", "Outdoor", "Auto", "Documentary", "Science",
            "Education", "Culture", "Lifestyle", "Relax", "Family", "Classic", "Comedy", "Movies",
            "Series", "Entertainment", "General", "Undefined");

    private static final Pattern ATTR = Pattern.compile("([\\w-]+)=\"([^\"]*)\"");          // every m3u attribute
    private static final Pattern HTTP = Pattern.compile("^https?://", Pattern.CASE_INSENSITIVE);
    // A US broadcast call sign inside the display name: a "K"/"W" station id, optionally with a
    // "-TV"-family suffix (KABC-TV / WKYT-DT / KEVN-LD...).
    private static final Pattern LOCAL_CALL = Pattern.compile("\\b([KW][A-Z]{2,3})(?:-(?:TV|DT|LD|CD|CA))?\\b");
    private static final Pattern TAGS = Pattern.compile("\\[([^\\]]+)\\]");                  // [Geo-blocked] etc.
    private static final Pattern HEIGHT = Pattern.compile("\\((\\d{3,4})p\\)", Pattern.CASE_INSENSITIVE);
    private static final Pattern US = Pattern.compile("\\(United States\\)", Pattern.CASE_INSENSITIVE);
    private static final Pattern DIGITS = Pattern.compile("\\d+");

    /** One parsed #EXTINF block before the grouping pass. */
    private static final class Entry {
        String title, tvgId = "", logo = "", group = "", referrer = "", userAgent = "", url;
    }

    /** What we keep per channel. */
    private static final class Channel {
        String key, name, call, tvgId, logo, url, referrer, userAgent, primary, sortName;
        List<String> groups;
        int height;
        boolean geo, partTime;
    }

    private TvPlaylist() {}

    /** Parse, dedupe keys, categorise, sort and write the JSON document. */
    static JSONObject build(String raw, String source) throws Exception {
        List<Channel> channels = new ArrayList<>();
        for (Entry entry : parse(raw)) channels.add(describe(entry));

        // A repeated key gets "#n" appended, n counting the earlier ones.
        Map<String, Integer> seen = new HashMap<>();
        for (Channel ch : channels) {
            Integer n = seen.get(ch.key);
            // The first occurrence keeps its key. The second becomes "key#1", the third "key#2".
            seen.put(ch.key, n == null ? 1 : n + 1);
            if (n != null) ch.key = ch.key + "#" + n;
        }

        // The known categories first (in list order), then unknown ones alphabetically,
        // then "Undefined" last.
        Set<String> known = new HashSet<>();
        for (String[] pair : CATEGORIES) known.add(pair[0]);
        // TreeSet orders the extra names by plain String order, so upper case sorts before lower
        // case.
        TreeSet<String> extra = new TreeSet<>();
        for (Channel ch : channels) if (!known.contains(ch.primary)) extra.add(ch.primary);
        List<String[]> order = new ArrayList<>();
        for (String[] pair : CATEGORIES) if (!pair[0].equals("Undefined")) order.add(pair);
        // An unknown category is labelled with its own name.
        for (String category : extra) order.add(new String[] { category, category });
        order.add(new String[] { "Undefined", "Miscellaneous" });
        Map<String, Integer> rank = new HashMap<>();
        for (int i = 0; i < order.size(); i++) rank.put(order.get(i)[0], i);

        // Within a category: case- and accent-insensitive name order, with digit runs
        // zero-padded so "Channel 9" comes before "Channel 10".
        Collator collator = Collator.getInstance(Locale.ENGLISH);
        // PRIMARY strength ignores case and accents.
        collator.setStrength(Collator.PRIMARY);
        for (Channel ch : channels) ch.sortName = padNumbers(ch.name);
        Collections.sort(channels, (x, y) -> {
            // rank.get never returns null here. Every primary is either a PRIORITY name, all of
            // which are in CATEGORIES, or a group outside them that was added to extra.
            int cat = rank.get(x.primary) - rank.get(y.primary);
            // Collections.sort is stable, so channels with the same category and name keep their
            // playlist order.
            return cat != 0 ? cat : collator.compare(x.sortName, y.sortName);
        });

        // Only the categories that actually hold a channel are listed.
        Set<String> used = new LinkedHashSet<>();
        for (Channel ch : channels) used.add(ch.primary);
        JSONArray cats = new JSONArray();
        // Each category is written as a [key, label] pair, in display order.
        for (String[] pair : order) if (used.contains(pair[0])) cats.put(new JSONArray().put(pair[0]).put(pair[1]));

        JSONArray out = new JSONArray();
        for (Channel ch : channels) {
            JSONObject r = new JSONObject()
                    .put("k", ch.key).put("n", ch.name).put("c", ch.call)
                    .put("u", ch.url).put("g", new JSONArray(ch.groups)).put("p", ch.primary);
            if (!ch.tvgId.isEmpty()) r.put("t", ch.tvgId);
            if (!ch.logo.isEmpty()) r.put("l", ch.logo);
            if (!ch.referrer.isEmpty()) r.put("r", ch.referrer);
            if (!ch.userAgent.isEmpty()) r.put("a", ch.userAgent);
            if (ch.height > 0) r.put("h", ch.height);
            if (ch.geo) r.put("geo", 1);
            if (ch.partTime) r.put("pt", 1);
            out.put(r);
        }
        return new JSONObject()
                .put("v", 1).put("generated", System.currentTimeMillis() / 1000).put("source", source)
                .put("categories", cats).put("channels", out);
    }

    /** Every digit run stripped of leading zeros and zero-padded to 20 places so it compares numerically. */
    private static String padNumbers(String s) {
        Matcher m = DIGITS.matcher(s);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            // Leading zeros are stripped but one digit always stays: "007" becomes "7" and "000"
            // becomes "0".
            String run = m.group().replaceFirst("^0+(?=.)", "");
            StringBuilder pad = new StringBuilder();
            // "Channel 9" becomes "Channel " plus 19 zeros and "9". Runs longer than 20 digits are
            // left as they are.
            for (int i = run.length(); i < 20; i++) pad.append('0');
            m.appendReplacement(sb, pad.append(run).toString());
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /** Like JS {@code String.prototype.trim}: whitespace, space characters AND the BOM. */
    static String jsTrim(String s) {
        int a = 0, b = s.length();
        while (a < b && blank(s.charAt(a))) a++;
        while (b > a && blank(s.charAt(b - 1))) b--;
        return s.substring(a, b);
    }

    private static boolean blank(char c) {
        // isSpaceChar adds no-break and other Unicode spaces that isWhitespace leaves out.
        return Character.isWhitespace(c) || Character.isSpaceChar(c) || c == '\uFEFF';
    }

    private static Map<String, String> attrs(String extinf) {
        Map<String, String> out = new HashMap<>();
        Matcher m = ATTR.matcher(extinf);
        while (m.find()) out.put(m.group(1).toLowerCase(Locale.US), m.group(2));
        return out;
    }

    /** Split an "#EXTINF:..." line at the comma that separates the attributes from the title,
     *  without letting a comma inside a quoted attribute value be mistaken for the split. */
    private static String[] splitExtinf(String line) {
        boolean inQuote = false;
        // 8 is the length of "#EXTINF:", so the scan starts after the prefix.
        for (int i = 8; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '"') inQuote = !inQuote;
            else if (c == ',' && !inQuote) return new String[] { line.substring(8, i), line.substring(i + 1) };
        }
        // With no unquoted comma, everything after the prefix is attributes and the title is
        // empty.
        return new String[] { line.length() > 8 ? line.substring(8) : "", "" };
    }

    private static String or(Map<String, String> a, String k) {
        String v = a.get(k);
        return v == null ? "" : v;
    }

    /** One #EXTINF owns the VLC options and URL beneath it; a block whose URL is not
     *  http(s) is dropped. */
    private static List<Entry> parse(String raw) {
        List<Entry> out = new ArrayList<>();
        Entry cur = null;
        // Lines are trimmed and blank ones skipped, so indentation or a leading BOM does not hide
        // a tag.
        for (String line : raw.split("\r?\n")) {
            line = jsTrim(line);
            if (line.isEmpty()) continue;
            // A second #EXTINF before any URL replaces the current block, which is then dropped.
            if (line.startsWith("#EXTINF")) {
                String[] parts = splitExtinf(line);
                Map<String, String> a = attrs(parts[0]);
                cur = new Entry();
                cur.title = jsTrim(parts[1]);
                cur.tvgId = or(a, "tvg-id");
                cur.logo = or(a, "tvg-logo");
                cur.group = or(a, "group-title");
                cur.referrer = or(a, "http-referrer");
                cur.userAgent = or(a, "http-user-agent");
            } else if (line.startsWith("#EXTVLCOPT:")) {
                // Options before the first #EXTINF, or after a block's URL, belong to no block and
                // are ignored.
                if (cur == null) continue;
                // 11 is the length of "#EXTVLCOPT:".
                String body = line.substring(11);
                int eq = body.indexOf('=');
                if (eq < 0) continue;
                String name = body.substring(0, eq).trim().toLowerCase(Locale.US);
                String val = body.substring(eq + 1).trim();
                // An option line comes after its #EXTINF, so it replaces the referrer or user
                // agent read from the attributes.
                if (name.equals("http-referrer")) cur.referrer = val;
                else if (name.equals("http-user-agent")) cur.userAgent = val;
            } else if (!line.startsWith("#")) {
                // Any non-comment line ends the block. With an http(s) URL the block is kept,
                // otherwise it is dropped. A URL with no #EXTINF before it is skipped.
                if (cur != null && HTTP.matcher(line).find()) {
                    cur.url = line;
                    out.add(cur);
                }
                cur = null;
            }
        }
        return out;
    }

    /** A short call sign: a US station id when the name embeds one, else an all-caps first word
     *  of 2-5 characters, else the initials of the words (if at least three), else the first
     *  word upper-cased. At most five characters; "CH" when the name has no words. */
    static String callSign(String name) {
        Matcher m = LOCAL_CALL.matcher(name);
        // Only the station id is returned, without the suffix: "KABC-TV" gives "KABC". Matching is
        // case-sensitive.
        if (m.find()) return m.group(1);
        List<String> tokens = new ArrayList<>();
        for (String part : name.replaceAll("[^A-Za-z0-9 ]+", " ").split("\\s+")) if (!part.isEmpty()) tokens.add(part);
        if (tokens.isEmpty()) return "CH";
        String head = tokens.get(0);
        // An all-caps first word of 2-5 characters is used as it is: "CNN International" gives
        // "CNN". A digit-only word such as "24" also passes, since its upper case is itself.
        if (head.equals(head.toUpperCase(Locale.US)) && head.length() >= 2 && head.length() <= 5) return head;
        if (tokens.size() > 1) {
            StringBuilder init = new StringBuilder();
            for (String t : tokens) init.append(t.charAt(0));
            String s = init.toString().toUpperCase(Locale.US);
            // Two words give only two initials and fall through: "Fox News" gives "FOX".
            if (s.length() >= 3) return s.substring(0, Math.min(5, s.length()));
        }
        String w = head.toUpperCase(Locale.US);
        return w.substring(0, Math.min(5, w.length())); // a short mark, never the whole name
    }

    /** Cleans the display name, reads the flags and height from it, and picks the category
     *  from the channel's groups; all groups are kept. */
    private static Channel describe(Entry e) {
        Channel ch = new Channel();
        String name = e.title;
        // Bracketed tags such as [Geo-blocked] / [Not 24/7] set flags and are removed from the name.
        Matcher m = TAGS.matcher(name);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            for (String tag : m.group(1).split(";")) {
                // The test is on substrings, so any tag containing "geo" in any case sets the
                // flag.
                if (tag.toLowerCase(Locale.US).contains("geo")) ch.geo = true;
                if (tag.toLowerCase(Locale.US).contains("not 24/7")) ch.partTime = true;
            }
            m.appendReplacement(sb, "");
        }
        m.appendTail(sb);
        name = sb.toString();
        // A "(720p)"-style frame-height tag is stored separately, not kept in the name.
        Matcher h = HEIGHT.matcher(name);
        if (h.find()) {
            ch.height = Integer.parseInt(h.group(1));
            // Only the first height tag is read and removed.
            name = name.substring(0, h.start()) + name.substring(h.end());
        }
        // Drop the first "(United States)" and collapse doubled spaces.
        name = jsTrim(US.matcher(name).replaceFirst("").replaceAll("\\s{2,}", " "));
        // If cleaning leaves nothing, the raw title is used, tags included.
        if (name.isEmpty()) name = e.title;

        List<String> groups = new ArrayList<>();
        for (String g : e.group.split(";")) if (!jsTrim(g).isEmpty()) groups.add(jsTrim(g));
        // A channel without groups falls into "Undefined", shown as "Miscellaneous".
        if (groups.isEmpty()) groups.add("Undefined");
        String primary = null;
        // The category follows PRIORITY order, not the order of the groups: "Movies;News" gives
        // News. Group names are compared case-sensitively.
        for (String p : PRIORITY) if (groups.contains(p)) { primary = p; break; }

        ch.key = e.tvgId + "|" + e.title; // tvg-id + raw title; repeats get "#n" in build()
        ch.name = name;
        ch.call = callSign(name);
        ch.tvgId = e.tvgId;
        ch.logo = HTTP.matcher(e.logo).find() ? e.logo : ""; // only http(s) logos are kept
        ch.url = e.url;
        ch.referrer = e.referrer;
        ch.userAgent = e.userAgent;
        ch.groups = groups;
        // When no group is in PRIORITY, the first group as written becomes the category and is
        // listed among the extras.
        ch.primary = primary == null ? groups.get(0) : primary;
        return ch;
    }
}
