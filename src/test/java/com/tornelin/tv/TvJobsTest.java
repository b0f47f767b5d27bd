/*
 * Drives TvActivity through the remote's key events against one Rig.StandIn server shared by the
 * whole class, whose data carries five extra kids' channels. Every test first calls boot() or
 * start(), which fill tvc and tv; each later helper reads the activity's private fields by
 * reflection through get(), so none of them may run before a start. The "tv" SharedPreferences
 * show what the app saved. Time moves only through Rig.pass and idle(), so a timer of the app
 * fires only once enough time has been passed here.
 */
package com.tornelin.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The TV's jobs (tv-gaps.md §4) as the app starts them: MainActivity hands off to TvActivity, which
 * loads its lineup from the stand-in server; keys go to the activity as a remote sends them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class TvJobsTest {

    /**
     * Preset by boot() through Rig.unattended and typed by openMenu(), so the two always agree.
     */
    private static final String PIN = "1234";
    /**
     * Keys have the "id|name" form of TvData.Channel.key, which key() and keys() compare against.
     */
    private static final String TOON = "ToonTown.us|Toon Town", STORY = "StoryTime.us|Story Time",
            DOODLE = "DoodleStudio.us|Doodle Studio";
    /** Channels added to the stand-in's lineup, so channel numbers take two digits. */
    private static final String[] EXTRA = {"Puppet Park", "Bedtime Bears", "Giggle Factory", "Robot Club", "Ocean Pals"};
    /** TvActivity's overlay values. */
    private static final int NONE = 0, GUIDE = 1, MENU = 2, DIALOG = 3, NIGHT = 4, OFF = 5, PIN_PAD = 6, REMOTE = 7;

    /**
     * Created once in startServer and closed in stopServer, so every test in the class sees the
     * same server and the same data.
     */
    private static Rig.StandIn server;
    /**
     * Null until start() runs; get() and every helper built on it read fields from this activity.
     */
    private TvActivity tv;
    private ActivityController<TvActivity> tvc;

    /**
     * The stand-in's data with five more kids' channels (ten on the TV with the guide channel) and
     * this build on offer, so the periodic update check stays quiet (updates are tested elsewhere).
     */
    @BeforeClass
    public static void startServer() throws Exception {
        // The files under this path are rewritten below before the server is built on them.
        Path to = Rig.standInData();
        Files.writeString(to.resolve("app/update.properties"), "version=1.0.13\nversionCode=13\napk=tornelin.apk\n");
        StringBuilder m3u = new StringBuilder();
        for (String name : EXTRA) {
            // For example, "Bedtime Bears" gives the slug "bedtime-bears", and the tvg-id below
            // gives "BedtimeBears.us".
            String slug = name.toLowerCase().replace(' ', '-');
            // For "Puppet Park" this appends an EXTINF line with tvg-id "PuppetPark.us", logo
            // "logos/puppet-park.png" and group "Kids", ending in ",Puppet Park", followed by the
            // line "streams/puppet-park.m3u8".
            m3u.append("#EXTINF:-1 tvg-id=\"").append(name.replace(" ", "")).append(".us\" tvg-country=\"us\" tvg-logo=\"logos/")
                    .append(slug).append(".png\" group-title=\"Kids\",").append(name).append("\nstreams/").append(slug).append(".m3u8\n");
            // Each extra channel plays a copy of Toon Town's stream playlist; Files.copy throws if
            // the target file already exists.
            Files.copy(to.resolve("streams/toon-town.m3u8"), to.resolve("streams/" + slug + ".m3u8"));
        }
        // APPEND keeps the data's own channels first, so the five extras take the highest channel
        // numbers.
        Files.writeString(to.resolve("channels.m3u"), m3u, StandardOpenOption.APPEND);
        // Built only after every file above is written, so the server's first request already sees
        // the changed data.
        server = new Rig.StandIn(to.toFile());
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    // ---- watching ------------------------------------------------------------------------------

    @Test
    public void surfingSkipsTheDeadChannelAndLeftOrLastGoesBack() throws Exception {
        boot();
        // Lineup as these tests use it: 1 the guide channel, 2 Toon Town, 3 Story Time, 5 Doodle
        // Studio, and 10 the last.
        assertEquals(1, num()); // a first start tunes the guide channel
        press(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(TOON, key());
        assertTrue("a picture", Rig.until(5000, () -> this.<Boolean>get("started")));
        assertEquals(View.GONE, this.<View>get("card").getVisibility());
        // CHANNEL_UP moves on one channel just as DPAD_UP does: from 2 to 3, then UP again to 4.
        press(KeyEvent.KEYCODE_CHANNEL_UP);
        press(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(4, num());
        press(KeyEvent.KEYCODE_DPAD_UP); // 5 is Doodle Studio, off the air at the server's check
        assertEquals(6, num());
        // Down from 6 passes over the dead 5 and lands on 4.
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(4, num());
        press(KeyEvent.KEYCODE_CHANNEL_DOWN);
        assertEquals(STORY, key());
        // Left returns to the channel tuned before, 4, and LAST_CHANNEL then swaps back to 3.
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(4, num());
        press(KeyEvent.KEYCODE_LAST_CHANNEL);
        assertEquals(STORY, key());
        // From 3 the downs go to 2, then 1, then wrap to 10.
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        press(KeyEvent.KEYCODE_DPAD_DOWN); // past channel 1 round to the last
        assertEquals(10, num());
    }

    @Test
    public void digitsTuneAtOnceAfterTwoSecondsOrOnOk() throws Exception {
        boot();
        press(KeyEvent.KEYCODE_3); // no channel 30: tuned at once
        assertEquals(STORY, key());
        press(KeyEvent.KEYCODE_1); // 10 is possible: waits
        assertEquals("1-", osd());
        // At 1.9 s the pending "1" has not yet been committed, so 3 stays tuned; 200 ms more
        // passes the 2 s wait and tunes channel 1.
        idle(1900);
        assertEquals(3, num());
        idle(200);
        assertEquals(1, num());
        // "4" tunes at once because no channel 40 exists; "1" then waits, and OK commits it rather
        // than opening the guide.
        press(KeyEvent.KEYCODE_4);
        press(KeyEvent.KEYCODE_1);
        press(KeyEvent.KEYCODE_DPAD_CENTER); // OK commits at once
        assertEquals(1, num());
        // "10" is tuned as soon as its second digit arrives, since no longer number can begin with
        // 10.
        press(KeyEvent.KEYCODE_1);
        press(KeyEvent.KEYCODE_0);
        assertEquals(10, num());
        press(KeyEvent.KEYCODE_0);
        press(KeyEvent.KEYCODE_ENTER); // channel 0 does not exist
        assertEquals("--", osd());
        assertEquals(10, num());
        assertEquals(NONE, overlay());
    }

    @Test
    public void guideOpensOnOkPagesFiltersStarsAndTunesThePick() throws Exception {
        boot();
        // "3" tunes Story Time at once, so the OK that follows finds no digits pending and opens
        // the guide on the tuned channel.
        press(KeyEvent.KEYCODE_3);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        TvGuide guide = get("guide");
        assertEquals(GUIDE, overlay());
        assertEquals(View.VISIBLE, guide.getVisibility());
        assertEquals(STORY, guide.selected().key);
        // Seven rows on from 3 is 10, and CHANNEL_UP pages back to 3.
        press(KeyEvent.KEYCODE_CHANNEL_DOWN); // seven rows on
        assertEquals(10, guide.selected().num);
        press(KeyEvent.KEYCODE_CHANNEL_UP);
        assertEquals(3, guide.selected().num);
        press(KeyEvent.KEYCODE_DPAD_RIGHT); // ALL, FAVORITES, FIND, then the categories
        assertEquals("fav", guide.filterId());
        // Left from FAVORITES reaches ALL, then wraps round to the last category, where the
        // selection moves to Toon Town.
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals("Animation", guide.filterId()); // round to the last category
        assertEquals(TOON, guide.selected().key);
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("all", guide.filterId());
        assertEquals(TOON, guide.selected().key);
        // Held in the guide, OK stars the selected channel instead of tuning it, and the guide
        // stays open.
        hold(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(Set.of(TOON), prefs().getStringSet("favs", null));
        assertEquals(GUIDE, overlay());
        // Two rows down from Toon Town (2) is 4; OK tunes it and closes the guide.
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(NONE, overlay());
        assertEquals(View.GONE, guide.getVisibility());
        assertEquals(4, num());
    }

    @Test
    public void holdingOkOpensTheOnScreenRemote() throws Exception {
        boot();
        // Held while watching, with no overlay up, OK opens the on-screen remote.
        hold(KeyEvent.KEYCODE_DPAD_CENTER);
        TvRemote remote = get("remote");
        assertEquals(REMOTE, overlay());
        assertTrue(remote.isOpen());
        press(KeyEvent.KEYCODE_DPAD_CENTER); // the cursor starts on 2
        assertEquals(TOON, key());
        assertTrue("digits keep the remote open", remote.isOpen());
        press(KeyEvent.KEYCODE_DPAD_UP); // to INFO, then PWR
        idle(5000); // the tune's banner is gone
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(View.VISIBLE, this.<View>get("banner").getVisibility());
        assertTrue("info keeps the remote open", remote.isOpen());
        // Two steps left from INFO reach PWR; pressing it closes the remote and gives the OFF
        // overlay and card mode 4, as the sleep timer does.
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(OFF, overlay());
        assertFalse(remote.isOpen());
        assertEquals(4, this.<TvCard>get("card").mode());
    }

    @Test
    public void infoBannerCaptionsSapAndFavourite() throws Exception {
        boot();
        press(KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(Rig.until(5000, () -> this.<Boolean>get("started")));
        View banner = get("banner");
        idle(5100); // the tune banner times out
        assertEquals(View.GONE, banner.getVisibility());
        press(KeyEvent.KEYCODE_INFO);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // Reads the "now" field of the banner's "m" field; any of the three titles is accepted.
        String show = getField(getField(banner, "m"), "now");
        assertTrue(show, Arrays.asList("Rocket Pals", "Sock Puppet Theater", "Barn Band").contains(show));
        press(KeyEvent.KEYCODE_INFO);
        assertEquals(View.GONE, banner.getVisibility());

        // Each captions press flips the saved "captions" flag and shows a toast naming the new
        // state.
        press(KeyEvent.KEYCODE_CAPTIONS);
        assertTrue(prefs().getBoolean("captions", false));
        assertTrue(toast(), toast().startsWith("CC ON"));
        press(KeyEvent.KEYCODE_CAPTIONS);
        assertFalse(prefs().getBoolean("captions", true));
        assertEquals("CC OFF", toast());

        press(KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK); // the player reports its audio tracks
        assertEquals("SAP: NO OTHER AUDIO ON THIS CHANNEL", toast());

        // The red key toggles the tuned channel, Toon Town, in the "favs" set: added on the first
        // press, removed on the second.
        press(KeyEvent.KEYCODE_PROG_RED);
        assertEquals(Set.of(TOON), prefs().getStringSet("favs", null));
        assertTrue(toast(), toast().contains("ADDED TOON"));
        press(KeyEvent.KEYCODE_PROG_RED);
        assertEquals(Collections.emptySet(), prefs().getStringSet("favs", null));
    }

    // ---- the PIN and the menu ------------------------------------------------------------------

    @Test
    public void menuNeedsThePinWaitsAfterFiveWrongTriesAndStaysUnlocked() throws Exception {
        boot();
        TvPin pin = get("pin");
        TvMenu menu = get("menu");
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(pin.isOpen());
        // Five wrong PINs start the wait, so the right PIN typed next is refused too.
        for (int i = 0; i < 5; i++) type("0000");
        type(PIN); // refused while the wait runs
        assertEquals(PIN_PAD, overlay());
        assertTrue(getField(pin, "message"), ReflectionHelpers.<String>getField(pin, "message").startsWith("TOO MANY TRIES"));
        // Once 30 s of looper time have passed, the same PIN is taken and the menu opens.
        idle(30_000);
        type(PIN);
        assertEquals(MENU, overlay());
        assertEquals(View.VISIBLE, menu.getVisibility());
        assertFalse(pin.isOpen());

        press(KeyEvent.KEYCODE_MENU); // closes; the unlock holds a minute more
        assertEquals(NONE, overlay());
        press(KeyEvent.KEYCODE_MENU);
        assertEquals(MENU, overlay());
        press(KeyEvent.KEYCODE_MENU);
        // Past the minute of unlock, MENU asks for the PIN again, and Back closes the pad without
        // opening anything.
        idle(61_000);
        press(KeyEvent.KEYCODE_MENU);
        assertEquals(PIN_PAD, overlay());
        press(KeyEvent.KEYCODE_BACK);
        assertEquals(NONE, overlay());

        // Leaving takes the PIN too.
        while (this.<View>get("banner").getVisibility() == View.VISIBLE) press(KeyEvent.KEYCODE_BACK);
        // With no banner left up, Back asks for the PIN before leaving, and the activity finishes
        // only after the right PIN.
        press(KeyEvent.KEYCODE_BACK);
        assertEquals(PIN_PAD, overlay());
        assertFalse(tv.isFinishing());
        type(PIN);
        assertTrue(tv.isFinishing());
    }

    @Test
    public void menuSettingsTakeEffectAndPersist() throws Exception {
        boot();
        openMenu();
        View root = get("root");
        // Each ok() moves down from wherever the selection stands, so the rows must be visited in
        // menu order.
        ok("intro");
        assertTrue(prefs().getBoolean("intro", false));
        assertEquals("ON", tv.value("intro"));
        ok("shape");
        assertEquals("4:3", prefs().getString("shape", null));
        // The short idle lets the new 4:3 shape reach the root view's padding before it is read.
        idle(100);
        assertTrue("pillarbox bars", root.getPaddingLeft() > 0 && root.getPaddingRight() > 0);
        // Alphabetical order keeps the guide channel first and sorts the nine others by name.
        ok("order");
        assertEquals("alpha", prefs().getString("order", null));
        assertEquals(Arrays.asList("TorneLin Channel Guide", "Bedtime Bears", "Doodle Studio", "Family Room",
                "Giggle Factory", "Ocean Pals", "Puppet Park", "Robot Club", "Story Time", "Toon Town"), names());
        ok("order");
        assertEquals("category", prefs().getString("order", null));
        assertEquals("Toon Town", names().get(1));
        // Hiding off-air channels drops Doodle Studio, leaving 9 of the 10.
        ok("hideOff");
        assertTrue(prefs().getBoolean("hideOff", false));
        assertFalse(keys().contains(DOODLE));
        assertEquals(9, keys().size());
        ok("hideOff");
        assertTrue(keys().contains(DOODLE));
        ok("captions");
        assertTrue(prefs().getBoolean("captions", false));
        assertEquals("ON", tv.value("captions"));
        ok("sfx"); // soft -> full
        assertEquals("full", prefs().getString("sfx", null));
        assertEquals("full", Sounds.get(tv).effects());
        ok("music");
        assertFalse(prefs().getBoolean("music", true));
        ok("sap");
        assertEquals("NO OTHER AUDIO ON THIS CHANNEL", message()); // the guide channel has no stream
        ok("help");
        assertEquals(DIALOG, overlay());
        assertEquals(View.VISIBLE, this.<View>get("dialog").getVisibility());
        // OK closes the help dialog and clears the overlay.
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(NONE, overlay());
        press(KeyEvent.KEYCODE_MENU); // still unlocked
        ok("remote");
        assertEquals(REMOTE, overlay());
    }

    @Test
    public void skipDeadChannelsOffStopsOnTheDeadChannelAndOkRetries() throws Exception {
        // Doodle Studio played after the server's check, so only its failure tells it is dead.
        prefs().edit().putString("status", "{\"" + DOODLE + "\":[1," + (System.currentTimeMillis() + 60_000) + "]}").commit();
        boot();
        // "4" tunes at once, and the up that follows reaches 5, whose failure moves the TV on by
        // itself.
        press(KeyEvent.KEYCODE_4);
        press(KeyEvent.KEYCODE_DPAD_UP); // fails, and the surf goes on
        assertEquals(5, num());
        assertTrue("skipped on", Rig.until(5000, () -> num() == 6));
        press(KeyEvent.KEYCODE_DPAD_DOWN); // now known dead: passed over
        assertEquals(4, num());
        openMenu();
        // With automatic skipping off, up from 4 stops on the dead 5, and the card shows mode 3
        // instead.
        ok("autoskip");
        assertFalse(prefs().getBoolean("autoskip", true));
        press(KeyEvent.KEYCODE_MENU);
        press(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(5, num());
        TvCard card = get("card");
        assertTrue("no signal", Rig.until(5000, () -> card.mode() == 3 && card.getVisibility() == View.VISIBLE));
        // After 1.5 s more the TV still stays on 5, so nothing skips it any longer.
        idle(1500);
        assertEquals(5, num());
        // The "token" field rises once per tune, so comparing it before and after OK shows that
        // the channel was tuned again.
        int tunes = get("token");
        press(KeyEvent.KEYCODE_DPAD_CENTER); // retry: the same channel tuned again
        assertEquals(tunes + 1, (int) get("token"));
        assertEquals(5, num());
    }

    @Test
    public void menuChannelActionsKidsPickerPinFavoritesHistoryPlaylistAndRegion() throws Exception {
        boot();
        press(KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(Rig.until(5000, () -> this.<Boolean>get("started")));
        // Stars Toon Town, so clearFavs below has something to clear.
        press(KeyEvent.KEYCODE_PROG_RED);
        openMenu();
        TvMenu menu = get("menu");

        ok("kidsChannels"); // the picker: SHOW ALL, then every kids' channel
        // Hides Toon Town from the kids' lineup, which "kidsHidden" saves; Back leaves the picker
        // and the message counts the lineup that is left.
        ok("kc:" + TOON);
        assertEquals(Set.of(TOON), prefs().getStringSet("kidsHidden", null));
        press(KeyEvent.KEYCODE_BACK);
        assertFalse(keys().contains(TOON));
        assertEquals("KIDS' LINEUP: 8 CHANNELS", message());

        // The change takes the current PIN first and then the new one twice.
        ok("kidsPin");
        assertEquals(PIN_PAD, overlay());
        type(PIN);
        type("2468");
        type("2468");
        assertEquals("2468", prefs().getString("kidsPin", null));
        assertEquals(MENU, overlay());
        assertEquals("NEW PIN SAVED", message());

        ok("clearStatus");
        assertEquals("{}", prefs().getString("status", null));
        // The first OK only asks for confirmation, with "favs" still unchanged; the second OK
        // empties it.
        ok("clearFavs");
        assertEquals("PRESS OK AGAIN TO CONFIRM", message());
        assertEquals(Set.of(TOON), prefs().getStringSet("favs", null));
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(Collections.emptySet(), prefs().getStringSet("favs", null));

        String playlist = server.base + "channels.m3u";
        ok("playlist");
        assertTrue(this.<TvEntry>get("entry").isOpen());
        // Typed as keyboard events into the entry box, and Enter saves it as "playlistUrl".
        text(playlist);
        press(KeyEvent.KEYCODE_ENTER);
        assertEquals(playlist, prefs().getString("playlistUrl", null));
        assertEquals("CUSTOM", tv.value("playlist"));
        assertTrue(message(), Rig.until(5000, () -> message().equals("LINEUP UPDATED: 14 CHANNELS")));
        ok("playlist"); // emptied: the region's lineup again
        // One DEL per character of the URL empties the box, and an empty URL brings back the
        // region's lineup.
        for (int i = 0; i < playlist.length(); i++) press(KeyEvent.KEYCODE_DEL);
        press(KeyEvent.KEYCODE_ENTER);
        assertTrue(message(), Rig.until(5000, () -> message().equals("LINEUP UPDATED: 12 CHANNELS")));

        ok("region");
        // The region picker opens with its selection on the saved region once its list has loaded.
        assertTrue(Rig.until(5000, () -> "rg:us".equals(menu.selectedId())));
        // Choosing Canada saves it, closes the menu and loads that region's lineup: the guide
        // channel and two others.
        ok("rg:ca");
        assertEquals("ca", prefs().getString("region", null));
        assertEquals(NONE, overlay());
        assertTrue("the new region's lineup", Rig.until(5000, () -> keys().contains("MapleKids.ca|Maple Kids")));
        assertEquals(Arrays.asList("__guide__", "MapleKids.ca|Maple Kids", "NorthernToons.ca|Northern Toons"), keys());
        assertEquals(2, num());
    }

    @Test
    public void firstRunErrorCardLeadsThroughThePinToTheMenuWhereTheServerIsSet() throws Exception {
        // Binds a free port and closes it again before use, so requests to that address are
        // expected to fail.
        int closed;
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        String dead = "http://127.0.0.1:" + closed + "/";
        // No PIN yet, and a server and playlist that don't answer.
        prefs().edit().putString("updateServer", dead).putString("playlistUrl", dead + "none.m3u")
                .putBoolean("intro", false).putString("region", "us").commit();
        // start(), not boot(): nothing is preset through Rig.unattended, so no PIN exists yet.
        start(new Intent());
        TvCard card = get("card");
        assertTrue("error card", Rig.until(5000, () -> card.mode() == 1));
        // Counts the failures logged so far, so the retry can be seen to fetch again.
        int tries = fetches();
        press(KeyEvent.KEYCODE_DPAD_CENTER); // retry
        assertTrue(Rig.until(5000, () -> fetches() > tries && card.mode() == 1));
        // With no PIN yet, the pad is mandatory and asks for a new PIN twice before opening the
        // menu.
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        TvPin pin = get("pin");
        assertTrue(pin.isOpen());
        assertTrue(pin.mandatory());
        type("1357");
        type("1357");
        assertEquals("1357", prefs().getString("kidsPin", null));
        assertEquals(MENU, overlay());

        // The old address is deleted one character at a time, then the server's base URL is typed
        // and saved.
        ok("updateServer");
        for (int i = 0; i < dead.length(); i++) press(KeyEvent.KEYCODE_DEL);
        text(server.base);
        press(KeyEvent.KEYCODE_ENTER);
        assertEquals(server.base, prefs().getString("updateServer", null));
        assertEquals("CUSTOM", tv.value("updateServer"));
        ok("playlist"); // the dead playlist emptied, which the server would build the lineup from
        // The saved playlist is dead + "none.m3u", eight characters longer than dead, so these DEL
        // presses empty it.
        for (int i = 0; i < dead.length() + 8; i++) press(KeyEvent.KEYCODE_DEL);
        press(KeyEvent.KEYCODE_ENTER);
        // Refresh retries the load with the new server, which boots the TV and hides the error
        // card.
        ok("refresh");
        assertTrue("booted", Rig.until(5000, () -> this.<Boolean>get("booted")));
        assertEquals("LINEUP UPDATED: 12 CHANNELS", message()); // the region's channels, kids' or not
        press(KeyEvent.KEYCODE_MENU);
        assertEquals(View.GONE, card.getVisibility());
        press(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(TOON, key());
        assertTrue(Rig.until(5000, () -> this.<Boolean>get("started")));
    }

    // ---- sleep ---------------------------------------------------------------------------------

    @Test
    public void sleepTimerWarnsCanBeCancelledAndPowersOff() throws Exception {
        boot();
        press(KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(Rig.until(5000, () -> this.<Boolean>get("started")));
        openMenu();
        // One OK on the sleep row sets the timer to 15 minutes.
        ok("sleep");
        assertEquals("15 MIN", tv.value("sleep"));
        press(KeyEvent.KEYCODE_MENU);
        // Just past 14 minutes the warning shows; OK then cancels the timer, and two more minutes
        // pass without a power-off.
        idle(14 * 60_000 + 1000);
        assertTrue(toast(), toast().startsWith("GOODNIGHT IN 1 MINUTE"));
        press(KeyEvent.KEYCODE_DPAD_CENTER); // stays up
        assertTrue(toast(), toast().startsWith("SLEEP TIMER OFF"));
        idle(2 * 60_000);
        assertEquals(NONE, overlay());

        openMenu();
        // Set again after the cancel; past 15 minutes the TV powers off.
        ok("sleep");
        press(KeyEvent.KEYCODE_MENU);
        idle(15 * 60_000 + 1000);
        assertEquals(OFF, overlay());
        assertEquals(4, this.<TvCard>get("card").mode());
        press(KeyEvent.KEYCODE_DPAD_CENTER); // power on: the channel again
        assertEquals(NONE, overlay());
        assertEquals(TOON, key());
        assertTrue(Rig.until(5000, () -> this.<Boolean>get("started")));
    }

    @Test
    public void nightModeKeysPersistAndItsTimerPowersOff() throws Exception {
        boot();
        openMenu();
        // Opens night mode, whose level, sound and timer are saved as keys change them.
        ok("night");
        TvNight night = get("night");
        assertEquals(NIGHT, overlay());
        assertEquals(View.VISIBLE, night.getVisibility());
        // One UP leaves the stored level at 6.
        press(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(6, prefs().getInt("nightLevel", 0));
        // Left from the first sound wraps to the last.
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(TvNight.SOUNDS.length - 1, prefs().getInt("nightSound", 0));
        for (int i = 0; i < 5; i++) press(KeyEvent.KEYCODE_DPAD_CENTER); // from 60 min: 90, 120, 240, none, 15
        assertEquals(1, prefs().getInt("nightTimer", 0));
        // At 14 minutes the 15-minute timer has not yet ended.
        idle(14 * 60_000);
        assertEquals(NIGHT, overlay());
        idle(60_000 + 15_000 + 36_000); // the end, the next check, the 30 s fade
        assertEquals(OFF, overlay());
        assertEquals(View.GONE, night.getVisibility());
    }

    // ---- launch extras -------------------------------------------------------------------------

    @Test
    public void launchExtrasTuneAndOpenTheGuide() throws Exception {
        // "rc.tune" names the channel by its key and "rc.open" the overlay to open after the tune.
        Intent in = new Intent().putExtra("rc.tune", STORY).putExtra("rc.open", "guide");
        boot(in);
        assertEquals(STORY, key());
        assertEquals(GUIDE, overlay());
        assertEquals(STORY, this.<TvGuide>get("guide").selected().key);
        // A later launch reaches the running TV; a number tunes by its place in the lineup.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("rc.tune", "4")).setup().get();
        tvc.newIntent(shadowOf(main).getNextStartedActivity());
        // A short pass lets the new intent be handled before the channel is read.
        Rig.pass(50);
        assertEquals(4, num());
    }

    // ---- rig -----------------------------------------------------------------------------------

    private static SharedPreferences prefs() {
        // The same preferences file, "tv", that the app saves its settings in.
        return RuntimeEnvironment.getApplication().getSharedPreferences("tv", 0);
    }

    /** An unattended start: the server, a PIN and no intro preset. */
    private void boot(Intent extras) throws Exception {
        Rig.unattended(server.base, PIN);
        start(extras);
        // Waits until the activity's "booted" field turns true, then passes 50 ms more so the
        // first tune settles.
        assertTrue("booted", Rig.until(10_000, () -> this.<Boolean>get("booted")));
        Rig.pass(50);
    }

    private void boot() throws Exception {
        boot(new Intent());
    }

    private void start(Intent extras) throws Exception {
        // Keeps both the controller, for newIntent in launchExtrasTuneAndOpenTheGuide, and the
        // activity it built.
        tvc = Rig.startTv(extras);
        tv = tvc.get();
        Rig.pass(50);
    }

    private void press(int code) throws Exception {
        // Down and up share the down time t, as a real press does; 20 ms passes between them.
        long t = SystemClock.uptimeMillis();
        tv.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0));
        Rig.pass(20);
        tv.dispatchKeyEvent(new KeyEvent(t, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0));
        // The TV takes one Back per 150 ms, as one press may arrive twice.
        Rig.pass(code == KeyEvent.KEYCODE_BACK ? 160 : 20);
    }

    /** A held key: the press, the system's repeat while held, the release. */
    private void hold(int code) throws Exception {
        // After 700 ms a second DOWN with repeat count 1 follows, and the UP comes after it.
        long t = SystemClock.uptimeMillis();
        tv.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0));
        Rig.pass(700);
        tv.dispatchKeyEvent(new KeyEvent(t, SystemClock.uptimeMillis(), KeyEvent.ACTION_DOWN, code, 1));
        tv.dispatchKeyEvent(new KeyEvent(t, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0));
        Rig.pass(20);
    }

    /** Four digits on the PIN pad, and its check. */
    private void type(String digits) throws Exception {
        // Maps a digit to its key code: for '7', 7 - 0 = 7 is added to KEYCODE_0 (7), giving
        // KEYCODE_7 (14); only digits give a digit key.
        for (char c : digits.toCharArray()) press(KeyEvent.KEYCODE_0 + c - '0');
        // Gives the pad 250 ms to check the four digits before the caller looks at the result.
        Rig.pass(250);
    }

    /** Text typed on a keyboard. */
    private void text(String s) throws Exception {
        // The virtual keyboard map turns each character into its key events, with shift added
        // where the character needs it.
        for (KeyEvent e : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(s.toCharArray())) {
            tv.dispatchKeyEvent(e);
        }
        Rig.pass(20);
    }

    /** Opens the menu with the PIN. */
    private void openMenu() throws Exception {
        press(KeyEvent.KEYCODE_MENU);
        // Assumes the PIN is asked, so it is typed each time even while an unlock still holds.
        type(PIN);
        assertEquals(MENU, overlay());
    }

    /** Moves the menu's selection to a row and presses OK on it. */
    private void ok(String id) throws Exception {
        TvMenu menu = get("menu");
        // At most 40 presses down; if the row is never reached the assertion below fails.
        for (int i = 0; i < 40 && !id.equals(menu.selectedId()); i++) press(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(id, menu.selectedId());
        press(KeyEvent.KEYCODE_DPAD_CENTER);
    }

    /** Main-looper time only: timers fire, nothing else moves. */
    private static void idle(long ms) {
        // Unlike Rig.pass, this runs only main-looper tasks due within the time given.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private int overlay() {
        // Compared against the constants NONE through REMOTE.
        return get("overlay");
    }

    private TvData.Channel tuned() {
        // The tuned channel is the entry at index "cur" of the activity's current lineup, so num()
        // is its number in the lineup as it stands.
        List<TvData.Channel> lineup = get("lineup");
        int cur = get("cur");
        return lineup.get(cur);
    }

    private String key() {
        return tuned().key;
    }

    private int num() {
        return tuned().num;
    }

    private List<String> keys() {
        List<String> out = new ArrayList<>();
        for (TvData.Channel c : this.<List<TvData.Channel>>get("lineup")) out.add(c.key);
        return out;
    }

    private List<String> names() {
        List<String> out = new ArrayList<>();
        for (TvData.Channel c : this.<List<TvData.Channel>>get("lineup")) out.add(c.name);
        return out;
    }

    private String osd() {
        TextView t = get("osd");
        // Empty while the OSD is hidden, so a test can tell a hidden OSD from shown text.
        return t.getVisibility() == View.VISIBLE ? t.getText().toString() : "";
    }

    /** The toast on screen, upper case (the kids' look writes sentences). */
    private String toast() {
        TextView t = get("toast");
        // Upper case in the default locale, so tests match whole words regardless of the sentence
        // case shown.
        return t.getVisibility() == View.VISIBLE ? t.getText().toString().toUpperCase() : "";
    }

    /** Failed data fetches the app has logged. */
    private static int fetches() {
        int n = 0;
        // Counts each log line under the "TorneLin" tag whose message starts with "tv data ".
        for (ShadowLog.LogItem i : ShadowLog.getLogsForTag("TorneLin")) if (i.msg.startsWith("tv data ")) n++;
        return n;
    }

    /** The menu's message line. */
    private String message() {
        return getField(get("menu"), "message");
    }

    private <T> T get(String name) {
        // The cast to T is unchecked, so the wrong type shows up as a ClassCastException where the
        // caller uses the value.
        return getField(tv, name);
    }
}
