// Stand-in for the androidx.media3 player library (not served here): only what VideoLayer uses.
package androidx.media3.ui;

import android.content.Context;
import android.widget.FrameLayout;

import androidx.media3.common.text.Cue;

import java.util.List;

/** The caption overlay; the stand-in draws no captions. */
public class SubtitleView extends FrameLayout {
    public SubtitleView(Context context) { super(context); }

    public void setStyle(CaptionStyleCompat style) {}
    public void setApplyEmbeddedFontSizes(boolean applyEmbeddedFontSizes) {}
    public void setCues(List<Cue> cues) {}
}
