// Stand-in for the androidx.media3 player library (not served here): only what VideoLayer uses.
package androidx.media3.common;

/** Description of one track's media; unset numbers are 0, unset texts null. */
public final class Format {
    public String label;
    public String language;
    public String sampleMimeType;
    public String codecs;
    public int width;
    public int height;
    public int channelCount;
    public int sampleRate;
    public int bitrate;
    public float frameRate;
    public ColorInfo colorInfo;
}
