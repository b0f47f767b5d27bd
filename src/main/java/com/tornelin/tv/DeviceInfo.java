package com.tornelin.tv;

import android.app.ActivityManager;
import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * The plain-text device report sent by SEND DEVICE INFO, and a runner for the shell commands
 * (logcat) that go into it.
 */
final class DeviceInfo {

    /** What the app knows about itself when the report is asked for; filled in by TvActivity. */
    static final class Now {
        String playback, app, keys, page, log;
        List<String> servers;
    }

    /**
     * Runs a command and returns what it printed (stdout and stderr together). The process is
     * destroyed after {@code timeoutMs}; errors come back as a line of text, never thrown.
     */
    static String run(long timeoutMs, String... command) {
        try {
            Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Read on its own thread so a full pipe can't stall the process, and a silent one
            // can't hold this thread past the timeout (Process.waitFor(timeout) is API 26+).
            Thread reader = new Thread(() -> {
                byte[] buf = new byte[16 * 1024];
                try (InputStream in = p.getInputStream()) {
                    for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                } catch (IOException ignored) {
                    // destroyed at the timeout: keep what was read
                }
            });
            reader.start();
            reader.join(timeoutMs);
            boolean late = reader.isAlive();
            p.destroy();
            reader.join(1000);
            return new String(out.toByteArray(), StandardCharsets.UTF_8)
                    + (late ? "\n(" + command[0] + " stopped after " + timeoutMs + " ms)\n" : "");
        } catch (Exception e) {
            return "(" + String.join(" ", command) + " failed: " + e + ")\n";
        }
    }

    /** The report: the app's state from {@code now}, then the device, and the log last. */
    static String build(Context c, Now now) {
        StringBuilder s = new StringBuilder("TorneLin TV 1.0.13 (13) device info\n\n---- app ----\n")
                .append(now.app)
                .append("playback: ").append(now.playback).append('\n')
                .append("servers: ").append(now.servers).append('\n')
                .append(now.page);

        s.append("\n---- device ----\n")
                .append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                .append(" (").append(Build.DEVICE).append(", ").append(Build.PRODUCT)
                .append(", ").append(Build.HARDWARE).append(")\n")
                .append("Android ").append(Build.VERSION.RELEASE)
                .append(" (SDK ").append(Build.VERSION.SDK_INT).append(")\n")
                .append("abis: ").append(Arrays.toString(Build.SUPPORTED_ABIS)).append('\n')
                .append("build: ").append(Build.FINGERPRINT).append('\n');

        DisplayMetrics dm = c.getResources().getDisplayMetrics();
        s.append("\n---- display ----\n")
                .append(dm.widthPixels).append('x').append(dm.heightPixels)
                .append(", ").append(dm.densityDpi).append(" dpi, density ").append(dm.density)
                .append('\n');

        ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        s.append("\n---- memory ----\n")
                .append("available ").append(mi.availMem >> 20).append(" MB of ")
                .append(mi.totalMem >> 20).append(" MB, low ").append(mi.lowMemory)
                .append(", app limit ").append(am.getMemoryClass()).append(" MB\n");

        s.append("\n---- codecs ----\n");
        for (MediaCodecInfo ci : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            s.append(ci.isEncoder() ? "enc " : "dec ").append(ci.getName()).append(' ')
                    .append(Arrays.toString(ci.getSupportedTypes())).append('\n');
        }

        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
        s.append("\n---- network ----\n")
                .append(ni == null ? "none" : ni.getTypeName() + " " + ni.getSubtypeName()
                        + ", " + ni.getDetailedState())
                .append('\n');

        return s.append("\n---- keys ----\n").append(now.keys)
                .append("\n---- log ----\n").append(now.log).toString();
    }
}
