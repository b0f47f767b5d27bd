package com.tornelin.tv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Channel logos: downloaded once, decoded small.
 *
 * <p>Best-effort: a miss is remembered and not retried this session.
 * One background worker, bitmaps held in a memory LRU, files kept in
 * cacheDir/logos.
 */
final class Logos {

    /** Fired on the UI thread once a logo is ready to draw. */
    interface Done { void got(String url, Bitmap bmp); }

    /**
     * A single worker thread means downloads and decodes run one at a time, in the order get()
     * queued them.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final LruCache<String, Bitmap> mem;
    private final File dir;
    // URLs that failed once stay failed for this session (no retry storm)
    private final Set<String> failed = new HashSet<>();
    private final Set<String> pending = new HashSet<>();

    Logos(Context ctx, int memMb) {
        dir = new File(ctx.getCacheDir(), "logos");
        dir.mkdirs();
        // cache size in KB: a 24th of the given memory, at least 1 MB
        int kb = Math.max(1024, memMb * 1024 / 24);
        mem = new LruCache<String, Bitmap>(kb) {
            @Override protected int sizeOf(String k, Bitmap v) {
                // Sizes are in KB to match the KB limit passed to the cache; a bitmap under 1 KB
                // counts as 0.
                return v.getByteCount() / 1024;
            }
        };
    }

    /** Cached logo (usually instant) or null — if null, done.got fires
     *  later when the background load lands. */
    Bitmap get(String url, int maxW, int maxH, Done done) {
        if (url == null || url.isEmpty()) return null;
        Bitmap hit = mem.get(url);
        if (hit != null) return hit;
        synchronized (this) {
            // A URL already queued returns null here with no callback, so only the first caller's
            // Done ever fires for it.
            if (failed.contains(url) || !pending.add(url)) return null;
        }
        worker.execute(() -> {
            Bitmap bmp = load(url, maxW, maxH);
            // The URL leaves pending before any result is seen, and a failure joins failed so
            // later calls skip the network.
            synchronized (this) {
                pending.remove(url);
                if (bmp == null) failed.add(url);
            }
            if (bmp != null) {
                // The bitmap goes into the cache before the callback is posted, so a redraw from
                // got() finds it through get().
                mem.put(url, bmp);
                ui.post(() -> done.got(url, bmp));
            }
        });
        return null;
    }

    private Bitmap load(String url, int maxW, int maxH) {
        File f = new File(dir, hash(url));
        // A file already on disk is reused as is; only a missing file triggers a download.
        if (!f.exists() && !download(url, f)) return null;
        // pick a power-of-two inSampleSize so the decode is near the tile size
        BitmapFactory.Options probe = new BitmapFactory.Options();
        probe.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.getPath(), probe);
        if (probe.outWidth <= 0 || probe.outHeight <= 0) {
            f.delete();
            return null;
        }
        int sample = 1;
        // For example, 800x600 into 200x150 gives sample 4 (200x150). The decode never drops below
        // maxW or maxH on both sides.
        while (probe.outWidth / (sample * 2) >= maxW
            && probe.outHeight / (sample * 2) >= maxH) sample *= 2;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        try {
            // an out-of-memory decode counts as a miss
            return BitmapFactory.decodeFile(f.getPath(), opts);
        } catch (OutOfMemoryError e) { return null; }
    }

    private static boolean download(String url, File out) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(6000);
            c.setReadTimeout(10000);
            c.setInstanceFollowRedirects(true);
            if (c.getResponseCode() != 200) return false;
            // Bytes go to a .part file and are renamed only when complete, so load() never treats
            // a partial download as present.
            File tmp = new File(out.getPath() + ".part");
            try (InputStream in = c.getInputStream();
                 FileOutputStream fos = new FileOutputStream(tmp)) {
                byte[] buf = new byte[8192];
                int r, total = 0;
                while ((r = in.read(buf)) > 0) {
                    fos.write(buf, 0, r);
                    total += r;
                    if (total > 3_000_000) return false; // not a small logo
                }
            }
            return tmp.renameTo(out);
        } catch (Exception e) {
            return false;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    private static String hash(String s) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-1")
                .digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            // The file name is the first 10 digest bytes as 20 hex characters.
            for (int i = 0; i < 10; i++) sb.append(String.format("%02x", d[i]));
            return sb.toString();
        } catch (Exception e) { return Integer.toHexString(s.hashCode()); }
    }
}
