// Stand-in for the androidx.media3 player library (not served here): only what VideoLayer uses.
package androidx.media3.ui;

import android.graphics.Typeface;

/** Caption colours and face; the stand-in draws no captions, so nothing is kept. */
public final class CaptionStyleCompat {
    public static final int EDGE_TYPE_NONE = 0;

    public CaptionStyleCompat(int foregroundColor, int backgroundColor, int windowColor,
            int edgeType, int edgeColor, Typeface typeface) {}
}
