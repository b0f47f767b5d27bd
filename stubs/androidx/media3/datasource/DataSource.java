// Stand-in for the androidx.media3 player library (not served here): only what VideoLayer uses.
package androidx.media3.datasource;

import android.net.Uri;

import java.io.IOException;

/** Where a player reads media from. */
public interface DataSource {
    /** Makes the connections a media source loads through. */
    interface Factory {
        /**
         * Stand-in for createDataSource().open(dataSpec): a GET of uri with this factory's headers
         * and timeouts. Returns the HTTP status once the response headers arrive; no body is read.
         */
        int open(Uri uri) throws IOException, InterruptedException;
    }
}
