// Stand-in for the androidx.media3 player library (not served here): only what VideoLayer uses.
package androidx.media3.common;

/** Tracks of one type that carry the same content, e.g. the audio renditions of a stream. */
public final class TrackGroup {
    public final int type;
    public final int length;
    private final Format[] formats;

    public TrackGroup(int type, Format... formats) {
        this.type = type;
        this.length = formats.length;
        this.formats = formats;
    }

    public Format getFormat(int index) { return formats[index]; }
}
