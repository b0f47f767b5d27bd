// Stand-in for the androidx.media3 player library (not served here): only what VideoLayer uses.
package androidx.media3.exoplayer.source;

import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSource;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;

/** Makes media sources (DASH here) that load through one data source factory. */
public final class DefaultMediaSourceFactory {
    private final DataSource.Factory dataSourceFactory;

    public DefaultMediaSourceFactory(DataSource.Factory dataSourceFactory) {
        this.dataSourceFactory = dataSourceFactory;
    }

    /** The stand-in loads once per prepare(), so the retry policy is not kept. */
    public DefaultMediaSourceFactory setLoadErrorHandlingPolicy(LoadErrorHandlingPolicy policy) {
        return this;
    }

    public MediaSource createMediaSource(MediaItem mediaItem) {
        return new MediaSource(mediaItem, dataSourceFactory);
    }
}
