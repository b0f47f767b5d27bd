package com.tornelin.tv;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWifiInfo;

/** Test helpers: the stand-in server as a child process, the TV's start, and time that passes for
 *  every thread. */
public final class Rig {

    private Rig() {}

    /** Advances the paused main looper while as much real time passes, so threads progress too. */
    public static void pass(long ms) throws InterruptedException {
        for (long done = 0; done < ms; done += 20) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Robolectric's Wi-Fi reports no address; this machine's loopback stands for the LAN, so the
     *  games' LAN server gives a join URL that a test (or curl) reaches. */
    public static void loopbackWifi() throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE))
                .setConnectionInfo(info);
    }

    /** Presets the TV's prefs for an unattended start: this server, this PIN and no intro. */
    public static void unattended(String server, String pin) {
        RuntimeEnvironment.getApplication().getSharedPreferences("tv", 0).edit().putString("updateServer", server)
                .putString("kidsPin", pin).putBoolean("intro", false).putString("region", "us").commit();
    }

    /** MainActivity as the launcher starts it, with these extras, then the TvActivity it hands off to. */
    public static ActivityController<TvActivity> startTv(Intent extras) {
        Intent in = new Intent(extras).setAction(Intent.ACTION_MAIN).setClassName("com.tornelin.tv", MainActivity.class.getName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, in).setup().get();
        assertTrue(main.isFinishing());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(TvActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(TvActivity.class, next).setup();
    }

    /** A copy of the stand-in's data folder, for a test class that changes what it serves. */
    public static Path standInData() throws Exception {
        Path from = Path.of("stubs/server/data"), to = Files.createTempDirectory("standin");
        try (Stream<Path> all = Files.walk(from)) {
            for (Path p : (Iterable<Path>) all::iterator) {
                Path q = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(q);
                else Files.copy(p, q);
            }
        }
        return to;
    }

    /** Passes time until the condition holds, at most maxMs; returns whether it did. */
    public static boolean until(long maxMs, BooleanSupplier ok) throws InterruptedException {
        for (long done = 0; done < maxMs; done += 20) {
            if (ok.getAsBoolean()) return true;
            pass(20);
        }
        return ok.getAsBoolean();
    }

    /** The stand-in server (stubs/server) on a free port of 127.0.0.1, with its reports in a temp folder. */
    public static final class StandIn implements AutoCloseable {
        public final int port;
        public final String base;
        public final File reports;
        private final Process process;

        public StandIn() throws Exception {
            this(null);
        }

        /** Serving the given data folder instead of stubs/server/data, when it isn't null. */
        public StandIn(File data) throws Exception {
            try (ServerSocket s = new ServerSocket(0)) {
                port = s.getLocalPort();
            }
            base = "http://127.0.0.1:" + port + "/";
            reports = Files.createTempDirectory("reports").toFile();
            String java = System.getProperty("java.home") + "/bin/java";
            List<String> cmd = new ArrayList<>(List.of(java, "-Dreports=" + reports, "stubs/server/StandIn.java", "" + port));
            if (data != null) cmd.add(data.getPath());
            process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = out.readLine(); // the server's first line says it listens
            if (line == null || !line.startsWith("StandIn on")) throw new IllegalStateException("stand-in: " + line);
            Thread drain = new Thread(() -> {
                try {
                    while (out.readLine() != null) { }
                } catch (Exception ignored) { }
            });
            drain.setDaemon(true);
            drain.start();
        }

        @Override
        public void close() {
            process.destroy();
        }
    }
}
