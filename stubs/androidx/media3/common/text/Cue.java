// Stand-in for the androidx.media3 player library (not served here): only what VideoLayer uses.
package androidx.media3.common.text;

/** One caption on screen; the stand-in decodes no captions, so it carries nothing. */
public final class Cue {}
