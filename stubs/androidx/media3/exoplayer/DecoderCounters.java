// Stand-in for the androidx.media3 player library (not served here): only what VideoLayer uses.
package androidx.media3.exoplayer;

/** A decoder's frame counts; the stand-in decodes nothing, so they stay 0. */
public final class DecoderCounters {
    public int renderedOutputBufferCount;
    public int droppedBufferCount;
    public int maxConsecutiveDroppedBufferCount;
    public int skippedOutputBufferCount;
    public int droppedToKeyframeCount;

    /** Makes counts written on the playback thread visible; no such thread writes here. */
    public void ensureUpdated() {}
}
