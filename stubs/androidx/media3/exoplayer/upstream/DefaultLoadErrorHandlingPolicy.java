// Stand-in for the androidx.media3 player library (not served here): only what VideoLayer uses.
package androidx.media3.exoplayer.upstream;

/** Retries a failed load a minimum number of times; the stand-in never retries. */
public final class DefaultLoadErrorHandlingPolicy implements LoadErrorHandlingPolicy {
    public DefaultLoadErrorHandlingPolicy(int minimumLoadableRetryCount) {}
}
