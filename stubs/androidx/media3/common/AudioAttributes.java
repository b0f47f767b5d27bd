// Stand-in for the androidx.media3 player library (not served here): only what VideoLayer uses.
package androidx.media3.common;

/** Audio usage of the player; the stand-in plays no sound, so nothing is kept. */
public final class AudioAttributes {
    private AudioAttributes() {}

    /** Builds AudioAttributes. */
    public static final class Builder {
        public Builder setUsage(int usage) { return this; }
        public Builder setContentType(int contentType) { return this; }
        public AudioAttributes build() { return new AudioAttributes(); }
    }
}
