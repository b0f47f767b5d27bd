// Stand-in for the androidx.media3 player library (not served here): only what VideoLayer uses.
package androidx.media3.common;

import java.util.Collections;
import java.util.List;

/** The track groups of the current item, with support and selection state. */
public final class Tracks {
    public static final Tracks EMPTY = new Tracks(Collections.emptyList());

    private final List<Group> groups;

    public Tracks(List<Group> groups) { this.groups = Collections.unmodifiableList(groups); }

    public List<Group> getGroups() { return groups; }

    /** One track group and, per track, whether it can play and is playing. */
    public static final class Group {
        public final int length;
        private final TrackGroup mediaTrackGroup;
        private final boolean[] trackSupported;
        private final boolean[] trackSelected;

        public Group(TrackGroup mediaTrackGroup, boolean[] trackSupported, boolean[] trackSelected) {
            this.length = mediaTrackGroup.length;
            this.mediaTrackGroup = mediaTrackGroup;
            this.trackSupported = trackSupported;
            this.trackSelected = trackSelected;
        }

        public int getType() { return mediaTrackGroup.type; }
        public TrackGroup getMediaTrackGroup() { return mediaTrackGroup; }
        public Format getTrackFormat(int trackIndex) { return mediaTrackGroup.getFormat(trackIndex); }
        public boolean isTrackSupported(int trackIndex) { return trackSupported[trackIndex]; }
        public boolean isTrackSelected(int trackIndex) { return trackSelected[trackIndex]; }

        /** True if any track of the group can play. */
        public boolean isSupported() {
            for (boolean b : trackSupported) if (b) return true;
            return false;
        }

        /** True if any track of the group is selected. */
        public boolean isSelected() {
            for (boolean b : trackSelected) if (b) return true;
            return false;
        }
    }
}
