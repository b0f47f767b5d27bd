// Stand-in for the androidx.media3 player library (not served here): only what VideoLayer uses.
package androidx.media3.exoplayer.hls;

/** Data sources for HLS playlists and segments. */
public interface HlsDataSourceFactory {}
