// Stand-in for the androidx.media3 player library (not served here): only what VideoLayer uses.
package androidx.media3.exoplayer;

/** Buffering limits; the stand-in buffers nothing, so the builder's values are not kept. */
public final class DefaultLoadControl {
    public static final int DEFAULT_BUFFER_FOR_PLAYBACK_MS = 2500;
    public static final int DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS = 5000;

    private DefaultLoadControl() {}

    /** Builds a DefaultLoadControl. */
    public static final class Builder {
        public Builder setBufferDurationsMs(int minBufferMs, int maxBufferMs, int bufferForPlaybackMs,
                int bufferForPlaybackAfterRebufferMs) { return this; }
        public Builder setTargetBufferBytes(int targetBufferBytes) { return this; }
        public Builder setPrioritizeTimeOverSizeThresholds(boolean prioritize) { return this; }
        public DefaultLoadControl build() { return new DefaultLoadControl(); }
    }
}
