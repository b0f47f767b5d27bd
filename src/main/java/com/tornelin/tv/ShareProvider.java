package com.tornelin.tv;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Read-only hand-off of the data files the TV saved:
 *  - tv/lineup.json    -> /lineup.json
 *  - share-state.json  -> /state.json  (re-stamped with current
 *    lineupAt/epgAt/version)
 *  - tv/guide.json     -> /epg.json
 */
public class ShareProvider extends ContentProvider {

    /** files/share-&lt;name&gt;.json */
    static File shared(File dir, String n) {
        return new File(dir, "share-" + n + ".json");
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        // Only mode "r" is served; any write or read-write request is refused.
        if (!"r".equals(mode)) throw new FileNotFoundException("read only");
        String p = uri.getLastPathSegment();
        File dir = getContext().getFilesDir();
        File f;
        if ("state.json".equals(p)) {
            f = state(dir);
        } else if ("lineup.json".equals(p)) {
            f = new File(dir, "tv/lineup.json");
        } else {
            // Any other last segment, a null one included, is refused.
            if (!"epg.json".equals(p)) throw new FileNotFoundException(p);
            f = new File(dir, "tv/guide.json");
        }
        // f is null when share-state.json has not been written yet.
        if (f == null || !f.exists())
            throw new FileNotFoundException(p);
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /** share-state.json with lineupAt/epgAt/version re-stamped, written
     *  to share-state-out.json through a temp file and a rename; falls
     *  back to the original file if that fails. */
    private static File state(File dir) {
        File f = shared(dir, "state");
        if (!f.exists()) return null;
        try {
            JSONObject o = new JSONObject(Http.readFile(f));
            File lineup = new File(dir, "tv/lineup.json");
            File epg = new File(dir, "tv/guide.json");
            // A stamp is set only when its file exists; otherwise the value from the written file
            // stays.
            if (lineup.exists()) o.put("lineupAt", lineup.lastModified());
            if (epg.exists()) o.put("epgAt", epg.lastModified());
            o.put("version", "1.0.13");
            File out = new File(dir, "share-state-out.json");
            File tmp = new File(dir, "share-state-out.tmp");
            try (FileOutputStream w = new FileOutputStream(tmp)) {
                w.write(o.toString().getBytes(StandardCharsets.UTF_8));
            }
            // If the rename fails, control falls through and the unstamped original is served.
            if (tmp.renameTo(out)) return out;
        } catch (Exception ignored) { /* un-stampable: serve it as written */ }
        return f;
    }

    @Override public String getType(Uri u) { return "application/json"; }
    @Override public boolean onCreate() { return true; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
