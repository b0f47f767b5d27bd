// Stand-in for the androidx.media3 player library (not served here): only what VideoLayer uses.
package androidx.media3.common;

/** Colour space of a video format (only ever printed). */
public final class ColorInfo {}
