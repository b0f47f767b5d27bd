// Stand-in for the androidx.media3 player library (not served here): only what VideoLayer uses.
package androidx.media3.common;

import java.util.Collections;
import java.util.List;

/** Forces the selection of one track of a group. */
public final class TrackSelectionOverride {
    public final TrackGroup mediaTrackGroup;
    public final List<Integer> trackIndices;

    public TrackSelectionOverride(TrackGroup mediaTrackGroup, int trackIndex) {
        this.mediaTrackGroup = mediaTrackGroup;
        this.trackIndices = Collections.singletonList(trackIndex);
    }

    public int getType() { return mediaTrackGroup.type; }
}
