// Stand-in for the androidx.media3 player library (not served here): only what VideoLayer uses.
package androidx.media3.common.text;

import java.util.Collections;
import java.util.List;

/** The captions shown at one time. */
public final class CueGroup {
    public static final CueGroup EMPTY_TIME_ZERO = new CueGroup(Collections.emptyList());

    public final List<Cue> cues;

    public CueGroup(List<Cue> cues) { this.cues = Collections.unmodifiableList(cues); }
}
