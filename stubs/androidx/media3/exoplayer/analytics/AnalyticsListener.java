// Stand-in for the androidx.media3 player library (not served here): only what VideoLayer uses.
package androidx.media3.exoplayer.analytics;

/** Playback statistics; the stand-in never reports any, and every method is optional. */
public interface AnalyticsListener {
    /** When an event happened. */
    final class EventTime {
        private EventTime() {}
    }

    default void onVideoDecoderInitialized(EventTime eventTime, String decoderName,
            long initializedTimestampMs, long initializationDurationMs) {}
    default void onAudioDecoderInitialized(EventTime eventTime, String decoderName,
            long initializedTimestampMs, long initializationDurationMs) {}
    default void onDroppedVideoFrames(EventTime eventTime, int droppedFrames, long elapsedMs) {}
    default void onBandwidthEstimate(EventTime eventTime, int totalLoadTimeMs,
            long totalBytesLoaded, long bitrateEstimate) {}
}
