// Stand-in for the androidx.media3 player library (not served here): only what VideoLayer uses.
package androidx.media3.exoplayer.upstream;

/** How often failed loads are retried. */
public interface LoadErrorHandlingPolicy {}
