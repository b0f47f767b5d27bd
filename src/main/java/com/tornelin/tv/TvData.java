package com.tornelin.tv;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches and reads the cached lineup, guide and health data.
 */
final class TvData {
    private static final String TAG = "TorneLin";
    /** Groups a channel must be in to pass the kids filter. */
    static final String[] KIDS_GROUPS = {"Kids", "Family", "Animation"};

    /**
     * The local area's channels, picked by zip code, and the market they belong to.
     */
    static final class Local {
        String zip = "";
        String place = "";
        String marketId = "";
        String marketName = "";

        /** Keys of the local channels to show, in the order they lead the lineup. */
        List<String> keys = new ArrayList<>();
        /** Every channel carried in the area, shown or not. */
        Set<String> all = new HashSet<>();
        /** The markets a zip code can mean more than one of, for the user to choose. */
        JSONArray markets = new JSONArray();
    }

    /** One channel of the lineup. */
    static final class Channel {
        int num;
        String key;
        String name;
        String call;
        /** What to file it under. Never null: "Undefined" when the lineup has none. */
        String primary;
        String tvgId = "";
        String logo = "";
        String referrer = "";
        String ua = "";
        String url;
        int height;
        /** Categories like "News", "Sports", "Kids". */
        String[] groups = new String[0];
        boolean partTime;
        boolean geo;

        /**
         * This channel is one of yours, a local broadcaster picked out by your
         * zip code, set at the top of the guide.
         */
        boolean local;

        /** In the app itself, not in any stream list: the program guide. */
        boolean builtin;

        /** Membership test over a few groups — linear scan beats a HashSet for 3 entries. */
        boolean inGroup(String g) {
            for (String each : groups) if (each.equals(g)) return true;
            return false;
        }
    }

    /** One scheduled program. */
    static final class Show {
        final long start;
        final long stop;
        final String title;
        final String sub;

        Show(long start, long stop, String title, String sub) {
            this.start = start;
            this.stop = stop;
            this.title = title;
            this.sub = sub;
        }
    }

    volatile List<Channel> all = Collections.emptyList();
    /** group key -> category label. */
    volatile Map<String, String> categoryLabels = Collections.emptyMap();
    volatile List<String> categoryOrder = Collections.emptyList();
    private volatile Map<String, List<Show>> guide = Collections.emptyMap();
    /** channel key -> reason, for channels vetted off the air. */
    private volatile Map<String, String> offAir = Collections.emptyMap();
    volatile long guideTime;
    volatile long healthTime;
    volatile String region = "us";
    volatile String lastServer;

    private final File dir;
    private final SharedPreferences tags;
    private final Context ctx;

    TvData(Context ctx) {
        this.ctx = ctx;
        dir = new File(ctx.getFilesDir(), "tv");
        dir.mkdirs();
        tags = ctx.getSharedPreferences("tvdata", Context.MODE_PRIVATE);
    }

    /**
     * Only the lineup decides the result. A missing guide or health file just leaves those empty.
     */
    boolean loadCached() {
        boolean ok = readLineup(new File(dir, "lineup.json"));
        readGuide(new File(dir, "guide.json"));
        readHealth(new File(dir, "health.json"));
        return ok;
    }

    /**
     * Refreshes cached lineup, guide and vetting, conditional on ETag. Tries
     * each server in order on a true failure only: a 503 ("not built yet")
     * means waiting, not trying the next server.
     * @return the caches it changed: "lineup", "guide", and/or "health" (or
     *         "pending" while the lineup isn't built yet), for the caller to
     *         reload just those, or {@code null} if none replied.
     */
    Set<String> refresh(List<String> servers, String src, String key) {
        String base = "region=" + region;
        for (String s : servers) {
            Set<String> changed = new HashSet<>();
            // src is URL-encoded and added only when it is non-empty.
            String q = "?" + base + (src != null && !src.isEmpty() ? "&src=" + enc(src) : "");
            File lf = new File(dir, "lineup.json");
            // The ETag key includes the hash of the query, so each region and src pairing keeps
            // its own tag; changing either one never sends an ETag that belongs to a different
            // lineup.
            int l = fetch(s + "tv/lineup.json" + q, "lineup" + q.hashCode(), lf, key);
            // Only a lineup failure moves on to the next server. Guide or health failures still
            // end the loop and make this server lastServer.
            if (l < 0) continue;
            if (l == 1 && readLineup(lf)) changed.add("lineup");
            if (l == 1) shareState(lf);
            // A 304 needs If-None-Match, which is only sent when the file exists, so a 0 with no
            // file here can only be a 503: the server hasn't built this lineup yet.
            if (l == 0 && !lf.exists()) changed.add("pending");
            // The guide covers 10 hours, is fetched without the key, and its ETag is kept per
            // region.
            if (fetch(s + "tv/guide.json?hours=10&" + base,
                    "guide" + region, new File(dir, "guide.json"), null) == 1) {
                readGuide(new File(dir, "guide.json"));
                changed.add("guide");
            }
            if (fetch(s + "tv/health.json?" + base,
                    "health" + region, new File(dir, "health.json"), null) == 1) {
                readHealth(new File(dir, "health.json"));
                changed.add("health");
            }
            lastServer = s;
            return changed;
        }
        return null;
    }

    /** Deletes the cached lineup and guide, and their ETags, and empties what's in memory. */
    void forget() {
        // Clearing the ETags as well forces the next refresh to download everything again.
        for (String f : new String[]{"lineup.json", "guide.json", "health.json"}) new File(dir, f).delete();
        tags.edit().clear().apply();
        all = Collections.emptyList();
        guide = Collections.emptyMap();
        offAir = Collections.emptyMap();
        // Resetting the times to 0 marks the guide and health data as never loaded.
        healthTime = guideTime = 0;
    }

    /**
     * Reads an M3U playlist on the box itself, without the server, and boils
     * it down to the same lineup.json a server build writes. Without a URL it
     * reads iptv-org's list for the current region.
     *
     * @return whether a lineup was made from it
     */
    boolean direct(String url) {
        if (url == null || url.isEmpty()) {
            url = "https://iptv-org.github.io/iptv/countries/" + region + ".m3u";
        }
        // 30 s timeout with a 16 MiB cap on the playlist body.
        Http.Result r = Http.get(url, null, 30000, false, 16 * 1024 * 1024);
        // A body without "#EXTINF" is not taken as an M3U playlist.
        if (!r.ok() || r.text == null || !r.text.contains("#EXTINF")) {
            Log.w(TAG, "playlist " + url + ": "
                    + (r.ok() ? "not a playlist" : r.failure()));
            return false;
        }
        File f = new File(dir, "lineup.json");
        File tmp = new File(dir, "lineup.json.part");
        try (OutputStream out = new FileOutputStream(tmp)) {
            out.write(TvPlaylist.build(r.text, url).toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            Log.w(TAG, "playlist " + url + ": " + e);
            return false;
        }
        // Deleted first because some filesystems won't rename over an existing file.
        f.delete();
        if (!tmp.renameTo(f)) return false;
        shareState(f);
        tags.edit().clear().apply(); // the cached ETags belong to the last list
        boolean ok = readLineup(f);
        Log.i(TAG, "read the playlist itself (" + all.size() + " channels): " + url);
        return ok;
    }

    /** Writes files/share-state.json beside a saved lineup; ShareProvider stamps and hands it on. */
    private void shareState(File lineup) {
        try (OutputStream out = new FileOutputStream(ShareProvider.shared(ctx.getFilesDir(), "state"))) {
            out.write(new JSONObject().put("lineupAt", lineup.lastModified()).toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            Log.w(TAG, "share state: " + e);
        }
    }

    /** The server's regions.json, or {@code null} if none of them reached one. */
    JSONArray fetchRegions(List<String> servers) {
        for (String s : servers) {
            Http.Result r = Http.get(s + "tv/regions.json", null, 8000, false, 256 * 1024);
            if (!r.ok() || r.text == null) continue;
            // Stops at the first server that answers. An unparseable reply gives null without
            // trying the rest.
            try { return new JSONObject(r.text).optJSONArray("regions"); }
            catch (Exception e) { return null; }
        }
        return null;
    }

    /** 1 = new data saved, 0 = unchanged (304) or not built yet (503), -1 = failed. */
    private int fetch(String url, String tagKey, File out, String key) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(6000);
            c.setReadTimeout(20000);
            c.setRequestProperty("User-Agent", Http.UA);
            String etag = tags.getString(tagKey, null);
            // Only trust an ETag if its file actually made it to disk and was last saved under
            // this tag: another region or src saves over the same file.
            if (etag != null && out.exists() && tagKey.equals(tags.getString(out.getName(), null))) {
                c.setRequestProperty("If-None-Match", etag);
            }
            if (key != null && !key.isEmpty()) c.setRequestProperty("X-TorneLin-Key", key);
            int code = c.getResponseCode();
            if (code == 304) return 0;
            // 503 returns 0 rather than -1 so that refresh waits for this server instead of
            // falling through to the next one.
            if (code != 200) return code == 503 ? 0 : -1;
            // The download goes to a .part file so an interrupted or oversized transfer never
            // replaces the cached copy.
            File tmp = new File(dir, out.getName() + ".part");
            try (InputStream in = c.getInputStream(); OutputStream os = new FileOutputStream(tmp)) {
                byte[] buf = new byte[16 * 1024];
                long total = 0;
                for (int n; (n = in.read(buf)) > 0; ) {
                    os.write(buf, 0, n);
                    // Caps the body at 40,000,000 bytes. The exception is caught below and returns
                    // -1, and the existing file is left as it was.
                    if ((total += n) > 40000000L) throw new IllegalStateException("too big");
                }
            }
            if (!tmp.renameTo(out)) {
                // Some filesystems won't rename over an existing file.
                out.delete();
                if (!tmp.renameTo(out)) return -1;
            }
            // Saved only after the rename succeeds. If there is no ETag header the value is null,
            // and SharedPreferences treats a null putString as a removal.
            tags.edit().putString(tagKey, c.getHeaderField("ETag")).putString(out.getName(), tagKey).apply();
            return 1;
        } catch (Exception e) {
            Log.w(TAG, "tv data " + url + ": " + e);
            return -1;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    private static String enc(String s) {
        // Falls back to the raw string if encoding throws.
        try { return URLEncoder.encode(s, "UTF-8"); } catch (Exception e) { return s; }
    }

    // --- reading ----------------------------------------------------------

    private boolean readLineup(File f) {
        if (!f.exists()) return false;
        List<Channel> list = new ArrayList<>(2000);
        Map<String, String> labels = new HashMap<>();
        List<String> order = new ArrayList<>();
        try (JsonReader r = new JsonReader(new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8))) {
            r.beginObject();
            while (r.hasNext()) {
                switch (r.nextName()) {
                    case "categories":
                        r.beginArray();
                        while (r.hasNext()) {
                            r.beginArray(); // [group, label]
                            String g = r.nextString();
                            String label = r.nextString();
                            while (r.hasNext()) r.skipValue(); // tolerate extra elements
                            r.endArray();
                            // If a group is repeated, the last label wins but the group appears
                            // twice in the order.
                            labels.put(g, label);
                            order.add(g);
                        }
                        r.endArray();
                        break;
                    case "channels":
                        r.beginArray();
                        while (r.hasNext()) list.add(readChannel(r));
                        r.endArray();
                        break;
                    default:
                        r.skipValue();
                }
            }
            r.endObject();
        } catch (Exception e) {
            Log.w(TAG, "lineup unreadable: " + e);
            return false;
        }
        // An empty or unreadable lineup keeps the one already in memory and reports false.
        if (list.isEmpty()) return false;
        // Each field is replaced with a freshly built collection rather than changed in place, so
        // readers of these volatile fields see either the old set or the new one.
        all = list;
        categoryLabels = labels;
        categoryOrder = order;
        return true;
    }

    private static Channel readChannel(JsonReader r) throws Exception {
        Channel c = new Channel();
        r.beginObject();
        while (r.hasNext()) {
            switch (r.nextName()) {
                case "n": c.name = r.nextString(); break;
                case "k": c.key = r.nextString(); break;
                case "p": c.primary = r.nextString(); break;
                case "c": c.call = r.nextString(); break;
                case "t": c.tvgId = r.nextString(); break;
                case "l": c.logo = r.nextString(); break;
                case "r": c.referrer = r.nextString(); break;
                case "a": c.ua = r.nextString(); break;
                case "u": c.url = r.nextString(); break;
                case "h": c.height = r.nextInt(); break;
                case "g": {
                    List<String> gs = new ArrayList<>(3);
                    r.beginArray();
                    while (r.hasNext()) gs.add(r.nextString());
                    r.endArray();
                    c.groups = gs.toArray(new String[0]);
                    break;
                }
                case "pt": c.partTime = r.nextInt() != 0; break;
                case "geo": c.geo = r.nextInt() != 0; break;
                default: r.skipValue();
            }
        }
        r.endObject();
        // Only primary and call get defaults. key, name and url stay null when the entry lacks
        // them.
        if (c.primary == null) c.primary = "Undefined";
        if (c.call == null) c.call = "CH";
        return c;
    }

    private void readGuide(File f) {
        if (!f.exists()) return;
        Map<String, List<Show>> map = new HashMap<>(1000);
        long gen = 0;
        try (JsonReader r = new JsonReader(new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8))) {
            r.beginObject();
            while (r.hasNext()) {
                switch (r.nextName()) {
                    case "generated": gen = r.nextLong(); break;
                    case "channels":
                        r.beginObject();
                        while (r.hasNext()) {
                            String id = r.nextName();
                            List<Show> shows = new ArrayList<>();
                            r.beginArray();
                            while (r.hasNext()) {
                                r.beginArray(); // [start, stop, title, subtitle?]
                                long s = r.nextLong();
                                long e = r.nextLong();
                                String t = r.nextString();
                                // The subtitle element is optional.
                                String sub = r.hasNext() && r.peek() == JsonToken.STRING ? r.nextString() : "";
                                while (r.hasNext()) r.skipValue();
                                r.endArray();
                                shows.add(new Show(s, e, t, sub));
                            }
                            r.endArray();
                            map.put(id, shows);
                        }
                        r.endObject();
                        break;
                    default:
                        r.skipValue();
                }
            }
            r.endObject();
        } catch (Exception e) {
            Log.w(TAG, "guide unreadable: " + e);
            return;
        }
        // The guide is swapped in whole. guideTime stays 0 if the file has no "generated" field.
        guide = map;
        guideTime = gen;
    }

    private void readHealth(File f) {
        if (!f.exists()) return;
        Map<String, String> map = new HashMap<>();
        long gen = 0;
        try (JsonReader r = new JsonReader(new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8))) {
            r.beginObject();
            while (r.hasNext()) {
                switch (r.nextName()) {
                    case "generated": gen = r.nextLong(); break;
                    case "dead":
                        r.beginObject();
                        while (r.hasNext()) map.put(r.nextName(), r.nextString());
                        r.endObject();
                        break;
                    default:
                        r.skipValue();
                }
            }
            r.endObject();
        } catch (Exception e) {
            Log.w(TAG, "health unreadable: " + e);
            return;
        }
        offAir = map;
        healthTime = gen;
    }

    /** Why this channel is vetted off the air, or {@code null}. */
    String offAirReason(Channel c) {
        // Null means the channel is not vetted off the air, or c is null.
        return c == null ? null : offAir.get(c.key);
    }

    int offAirCount() {
        return offAir.size();
    }

    // --- guide queries ----------------------------------------------------

    List<Show> shows(Channel c) {
        // Returns null, not an empty list, for a channel with no tvgId or no guide entry.
        return c == null || c.tvgId.isEmpty() ? null : guide.get(c.tvgId);
    }

    Show at(Channel c, long ms) {
        List<Show> l = shows(c);
        if (l == null) return null;
        // stop is exclusive, so at the boundary between two shows the later one is returned.
        for (Show s : l) if (s.start <= ms && s.stop > ms) return s;
        return null;
    }

    Show after(Channel c, long ms) {
        List<Show> l = shows(c);
        if (l == null) return null;
        // Returns the first show in file order that starts after ms. This is the next show only if
        // the list is sorted by start.
        for (Show s : l) if (s.start > ms) return s;
        return null;
    }

    int guideCount() {
        return guide.size();
    }

    /**
     * The long description for one program, fetched on demand from the last
     * server that answered, or {@code null}.
     */
    String description(Channel c, Show s) {
        // Returns null until a refresh has reached a server. direct() does not set lastServer.
        if (lastServer == null || c == null || s == null || c.tvgId.isEmpty()) return null;
        Http.Result r = Http.get(lastServer + "tv/desc?id=" + enc(c.tvgId) + "&t=" + s.start + "&region=" + region,
                null, 5000, false, 16 * 1024);
        if (!r.ok() || r.text == null) return null;
        try { return new JSONObject(r.text).optString("desc", null); }
        catch (Exception e) { return null; }
    }

    /** The server's local-channel answer for a zip code, or {@code null} if no server reached one. */
    JSONObject fetchLocal(List<String> servers, String zip) {
        for (String s : servers) {
            Http.Result r = Http.get(s + "tv/local?zip=" + enc(zip), null, 60000, false, 4 * 1024 * 1024);
            if (!r.ok() || r.text == null) continue;
            // Same rule as fetchRegions: the first answer is final, even if it can't be parsed.
            try { return new JSONObject(r.text); } catch (Exception e) { return null; }
        }
        return null;
    }

    // --- the lineup shown -------------------------------------------------

    /**
     * Reduces the lineup to what gets shown: optionally sorted by name,
     * optionally Kids &amp; Family only.
     *
     * @param kidsOnly    only channels in one of {@link #KIDS_GROUPS}
     * @param kidsRemoved keys dropped from the kids lineup
     * @param hideDead    hide channels vetted off the air
     */
    List<Channel> lineup(boolean alpha, boolean kidsOnly, Set<String> kidsRemoved, boolean hideDead) {
        return lineup(alpha, kidsOnly, kidsRemoved, hideDead, null);
    }

    /**
     * Reduces the lineup to what gets shown, and puts the area's chosen
     * channels at the top, in the order of {@code local.keys}. The area's
     * other channels are left out.
     */
    List<Channel> lineup(boolean alpha, boolean kidsOnly, Set<String> kidsRemoved, boolean hideDead, Local local) {
        // The +1 leaves room for the guide entry added below.
        List<Channel> out = new ArrayList<>(all.size() + 1);
        Map<String, Channel> mine = new HashMap<>();
        Set<String> shown = local == null ? Collections.<String>emptySet() : new HashSet<>(local.keys);

        for (Channel c : all) {
            // Channel objects are shared across calls, so the local flag and num from the previous
            // lineup must be cleared before being set again.
            c.local = false;
            if (kidsOnly) {
                boolean kids = false;
                for (String g : KIDS_GROUPS) if (c.inGroup(g)) kids = true;
                if (!kids || kidsRemoved.contains(c.key)) continue;
            }
            if (local != null && local.all.contains(c.key)) {
                // The area's channels never go in the main list; only the chosen ones lead it.
                if (shown.contains(c.key) && !(hideDead && offAir.containsKey(c.key))) mine.put(c.key, c);
                continue;
            }
            if (hideDead && offAir.containsKey(c.key)) continue;
            out.add(c);
        }

        if (alpha) {
            Collator coll = Collator.getInstance(Locale.US);
            coll.setStrength(Collator.PRIMARY); // ignore case and accents
            // Collections.sort is stable, so names that compare equal keep their lineup order.
            Collections.sort(out, (a, b) -> coll.compare(a.name, b.name));
        }

        if (local != null) {
            List<Channel> ch = new ArrayList<>();
            for (String key : local.keys) {
                Channel c = mine.get(key);
                if (c == null) continue;
                c.local = true;
                ch.add(c);
            }
            // Locals are inserted after sorting, so they keep the order of local.keys even when
            // alpha is set. Keys that have no channel are skipped.
            out.addAll(0, ch);
        }

        // The guide itself leads even the local area's channels.
        Channel g = new Channel();
        g.key = "__guide__";
        g.name = "TorneLin Channel Guide";
        g.call = "GUIDE";
        g.primary = "__guide__";
        g.builtin = true;
        out.add(0, g);

        // Numbers run from 1 with the guide first. For example, with 2 locals, those are channels
        // 2 and 3 and the first regular channel is 4.
        for (int i = 0; i < out.size(); i++) out.get(i).num = i + 1;
        return out;
    }

    String label(String group) {
        String s = categoryLabels.get(group);
        // Falls back to the group key itself when there is no label for it.
        return s == null ? group : s;
    }
}
