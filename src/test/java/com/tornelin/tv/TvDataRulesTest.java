package com.tornelin.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules under the lineup: M3U parsing, the region and kids filters, and the ETag cache. */
@RunWith(RobolectricTestRunner.class)
public class TvDataRulesTest {

    private static Rig.StandIn server;
    private final Context ctx = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        server = new Rig.StandIn();
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    @Test
    public void playlistReadsAttributesOptionsKeysAndGroups() throws Exception {
        JSONObject doc = TvPlaylist.build("\uFEFF#EXTM3U\n"
                + "#EXTVLCOPT:http-referrer=http://stray.example/\n"
                + "#EXTINF:-1 tvg-id=\"Toon.us\" tvg-logo=\"http://l.example/a,b.png\""
                + " group-title=\"Movies;Kids; Animation\" http-referrer=\"http://attr.example/\""
                + " http-user-agent=\"AttrUA/1\",Toon, Town (720p) [Geo-blocked]\n"
                + "#EXTVLCOPT:http-referrer=http://opt.example/\n"
                + "#EXTVLCOPT:http-user-agent=OptUA/2\n"
                + "  http://s.example/toon.m3u8  \r\n"
                + "#EXTINF:-1 tvg-id=\"Toon.us\" group-title=\"Kids\" http-referrer=\"http://attr.example/\""
                + ",Toon, Town (720p) [Geo-blocked]\n"
                + "http://s.example/toon2.m3u8\n"
                + "#EXTINF:-1 tvg-logo=\"logos/plain.png\",Plain One\n"
                + "https://s.example/plain.m3u8\n"
                + "#EXTINF:-1 tvg-id=\"Odd.us\" group-title=\"Cartoons\",Odd Group\n"
                + "http://s.example/odd.m3u8\n"
                + "#EXTINF:-1 tvg-id=\"Bad.us\" group-title=\"Kids\",Not A Stream\n"
                + "rtmp://s.example/bad\n", "test");
        JSONArray chs = doc.getJSONArray("channels");
        assertEquals(4, chs.length()); // the rtmp block is dropped

        // Key = tvg-id|raw title; a repeat gets #1. Attributes are read around a quoted comma.
        JSONObject toon = find(chs, "Toon.us|Toon, Town (720p) [Geo-blocked]");
        assertEquals("Toon, Town", toon.getString("n"));
        assertEquals(720, toon.getInt("h"));
        assertEquals(1, toon.getInt("geo"));
        assertEquals("Toon.us", toon.getString("t"));
        assertEquals("http://l.example/a,b.png", toon.getString("l"));
        assertEquals("http://s.example/toon.m3u8", toon.getString("u"));
        // Option lines under the #EXTINF replace its referrer and user agent attributes.
        assertEquals("http://opt.example/", toon.getString("r"));
        assertEquals("OptUA/2", toon.getString("a"));
        // All groups kept, trimmed; the category follows the priority list, not the order written.
        assertEquals("[\"Movies\",\"Kids\",\"Animation\"]", toon.getJSONArray("g").toString());
        assertEquals("Kids", toon.getString("p"));
        JSONObject twin = find(chs, "Toon.us|Toon, Town (720p) [Geo-blocked]#1");
        assertEquals("http://attr.example/", twin.getString("r")); // options never carry over
        assertFalse(twin.has("a"));

        // No tvg-id: the key starts with "|"; no group: Undefined; a relative logo is dropped.
        JSONObject plain = find(chs, "|Plain One");
        assertEquals("Undefined", plain.getString("p"));
        assertFalse(plain.has("l"));
        assertFalse(plain.has("t"));
        // An unknown group is its own category, between the known ones and Miscellaneous.
        assertEquals("Cartoons", find(chs, "Odd.us|Odd Group").getString("p"));
        assertEquals("[[\"Kids\",\"Kids\"],[\"Cartoons\",\"Cartoons\"],[\"Undefined\",\"Miscellaneous\"]]",
                doc.getJSONArray("categories").toString());
    }

    @Test
    public void lineupFollowsTheRegionAndKeepsOnlyKidsFamilyAndAnimation() {
        TvData d = new TvData(ctx);
        List<String> servers = Collections.singletonList(server.base);
        assertNotNull(d.refresh(servers, "", "KEY"));
        assertEquals(7, d.all.size()); // the stand-in's us channels
        assertEquals(List.of("__guide__", "ToonTown.us|Toon Town", "StoryTime.us|Story Time",
                "FamilyRoom.us|Family Room", "DoodleStudio.us|Doodle Studio"),
                keys(d.lineup(false, true, Collections.emptySet(), false)));
        // A hidden kids' channel and, when asked, the channels vetted off the air are left out.
        assertEquals(List.of("__guide__", "ToonTown.us|Toon Town", "FamilyRoom.us|Family Room"),
                keys(d.lineup(false, true, Set.of("StoryTime.us|Story Time"), true)));
        assertEquals(8, d.lineup(false, false, Collections.emptySet(), false).size());
        // The area's chosen channels lead the kids' lineup only when they pass its filters too.
        TvData.Local area = new TvData.Local();
        area.all.addAll(Set.of("KTOR.us|KTOR-TV", "ToonTown.us|Toon Town", "StoryTime.us|Story Time"));
        area.keys = List.of("KTOR.us|KTOR-TV", "StoryTime.us|Story Time", "ToonTown.us|Toon Town");
        assertEquals(List.of("__guide__", "ToonTown.us|Toon Town", "FamilyRoom.us|Family Room",
                "DoodleStudio.us|Doodle Studio"),
                keys(d.lineup(false, true, Set.of("StoryTime.us|Story Time"), false, area)));

        d.region = "ca";
        Set<String> changed = d.refresh(servers, "", "KEY");
        assertTrue(changed.contains("lineup"));
        assertEquals(List.of("__guide__", "MapleKids.ca|Maple Kids", "NorthernToons.ca|Northern Toons"),
                keys(d.lineup(false, true, Collections.emptySet(), false)));
    }

    @Test
    public void unchangedLineupKeepsTheCacheAndAMissingFileIsFetchedAgain() throws Exception {
        TvData d = new TvData(ctx);
        List<String> servers = Collections.singletonList(server.base);
        assertTrue(d.refresh(servers, "", "KEY").contains("lineup"));
        File cached = new File(ctx.getFilesDir(), "tv/lineup.json");
        String before = Http.readFile(cached);
        // The stand-in answers 304 only to the If-None-Match of its current ETag.
        assertFalse(d.refresh(servers, "", "KEY").contains("lineup"));
        assertEquals(before, Http.readFile(cached));
        assertEquals(7, d.all.size());
        // A fresh start reads the cached copy without the server.
        TvData again = new TvData(ctx);
        assertTrue(again.loadCached());
        assertEquals(7, again.all.size());
        // The ETag is only trusted with its file: without it the lineup comes again in full.
        assertTrue(cached.delete());
        assertTrue(again.refresh(servers, "", "KEY").contains("lineup"));
        assertEquals(before, Http.readFile(cached));
    }

    private static JSONObject find(JSONArray chs, String key) throws Exception {
        for (int i = 0; i < chs.length(); i++) {
            if (chs.getJSONObject(i).getString("k").equals(key)) return chs.getJSONObject(i);
        }
        throw new AssertionError("no channel " + key + " in " + chs);
    }

    private static List<String> keys(List<TvData.Channel> l) {
        List<String> out = new ArrayList<>();
        for (TvData.Channel c : l) out.add(c.key);
        return out;
    }
}
