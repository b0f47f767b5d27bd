// Stand-in for the androidx.media3 player library (not served here): only what VideoLayer uses.
package androidx.media3.ui;

import android.content.Context;
import android.widget.FrameLayout;

/** The frame the picture is fitted into; with no picture to fit, it lays out as a FrameLayout. */
public class AspectRatioFrameLayout extends FrameLayout {
    public static final int RESIZE_MODE_FIT = 0;

    public AspectRatioFrameLayout(Context context) { super(context); }

    public void setResizeMode(int resizeMode) {}
    public void setAspectRatio(float widthHeightRatio) {}
}
