package com.tornelin.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The TV's housekeeping jobs against the stand-in server, started as the launcher starts the app:
 * the update offered and installed, the "up to date" answer, the device and screen reports, and
 * the share provider.
 */
@RunWith(RobolectricTestRunner.class)
public class TvHousekeepingTest {

    private static File data;
    private static Rig.StandIn server;

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<TvActivity> tv;

    /** One stand-in for the class, on a copy of its data, so a test can change the update offer. */
    @BeforeClass
    public static void startServer() throws Exception {
        data = Rig.standInData().toFile();
        server = new Rig.StandIn(data);
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    @After
    public void close() {
        if (tv != null) tv.pause().stop().destroy();
    }

    @Test
    public void updateIsOfferedAndInstalledOnceInstallsAreAllowed() throws Exception {
        offer("1.0.14", 14);
        TvActivity a = start();
        // The first automatic check runs 8 s after the start and offers 1.0.14.
        assertTrue(Rig.until(15000, () -> shown(a, "dialog", "VERSION 1.0.14")));
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        press(a, KeyEvent.KEYCODE_ENTER);
        // Without the permission OK first explains, then the next OK opens Android's switch.
        assertTrue(Rig.until(2000, () -> shown(a, "dialog", "NEEDS PERMISSION")));
        press(a, KeyEvent.KEYCODE_ENTER);
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        // Allowed there, the install carries on when the app comes back.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        tv.pause().resume();
        assertTrue(Rig.until(10000, () -> shown(a, "toast", "INSTALLING THE UPDATE")));
        // The installer answers InstallReceiver with the APK's checksum; a failure there is shown.
        Intent result = null;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (InstallReceiver.class.getName().equals(i.getComponent().getClassName())) result = i;
        }
        assertNotNull(result);
        assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                .digest(Files.readAllBytes(new File(data, "app/tornelin.apk").toPath()))), result.getStringExtra("sha256"));
        new InstallReceiver().onReceive(app, result.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE));
        assertTrue(Rig.until(2000, () -> shown(a, "dialog", "COULD NOT BE INSTALLED")));
    }

    @Test
    public void anUpdateOfferedWhileThePinIsUpWaitsForThePanelsToClose() throws Exception {
        offer("1.0.14", 14);
        TvActivity a = start();
        press(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        View pin = (View) getField(a, "pin");
        // The automatic check at 8 s comes while the PIN is up: no dialog over it.
        Rig.pass(9000);
        assertEquals(View.VISIBLE, pin.getVisibility());
        assertEquals(View.GONE, ((View) getField(a, "dialog")).getVisibility());
        for (int k : new int[]{KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_4}) {
            press(a, k);
        }
        assertTrue(Rig.until(2000, () -> ((View) getField(a, "menu")).getVisibility() == View.VISIBLE));
        press(a, KeyEvent.KEYCODE_MENU);
        assertTrue(Rig.until(2000, () -> shown(a, "dialog", "VERSION 1.0.14")));
    }

    @Test
    public void checkForUpdatesSaysUpToDateOnTheSameVersion() throws Exception {
        offer("1.0.13", 13);
        TvActivity a = start();
        menu(a, "checkUpdate");
        assertTrue(Rig.until(5000, () -> said(a).toUpperCase(Locale.US).contains("UP TO DATE")));
        assertTrue(said(a).contains("1.0.13"));
    }

    @Test
    public void deviceInfoReachesTheServersReports() throws Exception {
        TvActivity a = start();
        menu(a, "deviceInfo");
        assertTrue(Rig.until(15000, () -> reports("-device.txt").length > 0));
        String body = Files.readString(reports("-device.txt")[0].toPath());
        assertTrue(body, body.startsWith("TorneLin TV 1.0.13 (13) device info"));
        assertTrue(body, body.contains("servers: [" + server.base + "]"));
        assertTrue(body, body.contains("now showing: "));
    }

    @Test
    public void screenReportReachesTheServersReports() throws Exception {
        TvActivity a = start();
        menu(a, "report");
        press(a, KeyEvent.KEYCODE_MENU); // closed, so the capture shows the screen
        // The capture waits 15 s; the text goes first and the three shots after it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertTrue(Rig.until(15000, () -> reports("-3.png").length > 0));
        File[] text = reports(".txt");
        assertEquals(1, text.length);
        String body = Files.readString(text[0].toPath());
        assertTrue(body, body.startsWith("TorneLin Kids 1.0.13 (13)"));
        assertTrue(body, body.contains("screen shots: 3"));
    }

    @Test
    public void shareProviderHandsOnWhatTheTvSavedAndTakesNoWrites() throws Exception {
        Robolectric.setupContentProvider(ShareProvider.class, "com.tornelin.tv.share");
        ContentResolver cr = app.getContentResolver();
        Uri lineup = Uri.parse("content://com.tornelin.tv.share/lineup.json");
        Uri state = Uri.parse("content://com.tornelin.tv.share/state.json");
        Uri epg = Uri.parse("content://com.tornelin.tv.share/epg.json");
        // Nothing saved yet: nothing served.
        for (Uri u : new Uri[]{lineup, state, epg}) refused(cr, u, "r");
        // The TV's data, loaded from the server as the TV loads it.
        assertNotNull(new TvData(app).refresh(List.of(server.base), "", null));
        String saved = read(cr, lineup);
        assertEquals("Toon Town", new JSONObject(saved).getJSONArray("channels").getJSONObject(0).getString("n"));
        assertTrue(new JSONObject(read(cr, epg)).getJSONObject("channels").has("ToonTown.us"));
        // The state is stamped with this version and the saved files' times.
        JSONObject s = new JSONObject(read(cr, state));
        File dir = new File(app.getFilesDir(), "tv");
        assertEquals("1.0.13", s.getString("version"));
        assertEquals(new File(dir, "lineup.json").lastModified(), s.getLong("lineupAt"));
        assertEquals(new File(dir, "guide.json").lastModified(), s.getLong("epgAt"));
        // Unknown names, the raw state file's name and every write are refused.
        refused(cr, Uri.parse("content://com.tornelin.tv.share/share-state.json"), "r");
        refused(cr, Uri.parse("content://com.tornelin.tv.share/prefs.xml"), "r");
        refused(cr, lineup, "w");
        refused(cr, lineup, "rw");
        assertNull(cr.insert(lineup, new ContentValues()));
        assertEquals(0, cr.update(lineup, new ContentValues(), null, null));
        assertEquals(0, cr.delete(lineup, null, null));
        assertEquals(saved, Files.readString(new File(dir, "lineup.json").toPath()));
    }

    // ---- helpers ------------------------------------------------------------------------------

    /** Writes the stand-in's update offer; it reads the file on every request. */
    private static void offer(String version, int code) throws Exception {
        Files.writeString(new File(data, "app/update.properties").toPath(),
                "version=" + version + "\nversionCode=" + code + "\nnotes=Test.\napk=tornelin.apk\n");
    }

    /** Starts the app as the launcher does, with the stand-in as its server, a PIN set and no
     *  intro, and waits for the first channel to be tuned. */
    private TvActivity start() throws Exception {
        Rig.unattended(server.base, "1234");
        tv = Rig.startTv(new Intent());
        assertTrue(Rig.until(10000, () -> app.getSharedPreferences("tv", 0).contains("last")));
        return tv.get();
    }

    private static void press(TvActivity a, int code) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    /** Opens the menu with the PIN and runs the item with this id. */
    private static void menu(TvActivity a, String id) throws Exception {
        press(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        for (int k : new int[]{KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_4}) {
            press(a, k);
        }
        TvMenu m = (TvMenu) getField(a, "menu");
        assertTrue(Rig.until(2000, () -> m.getVisibility() == View.VISIBLE));
        for (int i = 0; i < 40 && !id.equals(m.selectedId()); i++) press(a, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(id, m.selectedId());
        press(a, KeyEvent.KEYCODE_ENTER);
    }

    /** The menu's message line. */
    private static String said(TvActivity a) {
        return ReflectionHelpers.<String>getField(getField(a, "menu"), "message");
    }

    /** Whether the activity's TextView in this field is up and holds this text. */
    private static boolean shown(TvActivity a, String name, String text) {
        TextView v = (TextView) getField(a, name);
        return v.getVisibility() == View.VISIBLE && v.getText().toString().toUpperCase(Locale.US).contains(text);
    }

    private static File[] reports(String ending) {
        File[] all = server.reports.listFiles((d, n) -> n.endsWith(ending)
                && !(ending.equals(".txt") && n.endsWith("-device.txt")));
        return all == null ? new File[0] : all;
    }

    private static String read(ContentResolver cr, Uri u) throws Exception {
        try (InputStream in = cr.openInputStream(u)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void refused(ContentResolver cr, Uri u, String mode) {
        try {
            cr.openFileDescriptor(u, mode).close();
            fail(u + " opened for " + mode);
        } catch (FileNotFoundException expected) {
            // refused
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
