// Stand-in for the androidx.media3 player library (not served here): only what VideoLayer uses.
package androidx.media3.exoplayer.hls.playlist;

/** Parsers for HLS playlists. */
public interface HlsPlaylistParserFactory {}
