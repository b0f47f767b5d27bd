// Stand-in for the androidx.media3 player library (not served here): only what VideoLayer uses.
package androidx.media3.exoplayer.hls.playlist;

import android.net.Uri;

import androidx.media3.exoplayer.hls.HlsDataSourceFactory;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;

import java.io.IOException;

/** Keeps a live HLS playlist up to date. */
public interface HlsPlaylistTracker {
    /** Makes the tracker of an HLS source. */
    interface Factory {
        HlsPlaylistTracker createTracker(HlsDataSourceFactory dataSourceFactory,
                LoadErrorHandlingPolicy loadErrorHandlingPolicy,
                HlsPlaylistParserFactory playlistParserFactory);
    }

    /** A live playlist stopped getting new segments. */
    final class PlaylistStuckException extends IOException {
        public PlaylistStuckException(Uri url) { super(String.valueOf(url)); }
    }

    /** A live playlist's media sequence went backwards. */
    final class PlaylistResetException extends IOException {
        public PlaylistResetException(Uri url) { super(String.valueOf(url)); }
    }
}
