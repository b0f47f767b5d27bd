// Stand-in for the androidx.media3 player library (not served here): only what VideoLayer uses.
package androidx.media3.exoplayer.hls;

import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSource;
import androidx.media3.exoplayer.hls.playlist.HlsPlaylistTracker;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;

/** An HLS stream. */
public final class HlsMediaSource extends MediaSource {
    private HlsMediaSource(MediaItem mediaItem, DataSource.Factory dataSourceFactory) {
        super(mediaItem, dataSourceFactory);
    }

    /** Makes HLS sources; the stand-in parses no playlists, so policy and tracker are not kept. */
    public static final class Factory {
        private final DataSource.Factory dataSourceFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public Factory setLoadErrorHandlingPolicy(LoadErrorHandlingPolicy policy) { return this; }
        public Factory setPlaylistTrackerFactory(HlsPlaylistTracker.Factory factory) { return this; }

        public HlsMediaSource createMediaSource(MediaItem mediaItem) {
            return new HlsMediaSource(mediaItem, dataSourceFactory);
        }
    }
}
