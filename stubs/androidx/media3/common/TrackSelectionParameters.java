// Stand-in for the androidx.media3 player library (not served here): only what VideoLayer uses.
package androidx.media3.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Track selection choices; immutable, changed through buildUpon(). */
public final class TrackSelectionParameters {
    /**
     * This stub keeps only these four choices; the library's parameters also hold video size,
     * bitrate, audio language and other preferences, none of which can be set here.
     */
    public final Set<Integer> disabledTrackTypes;
    public final List<String> preferredTextLanguages;
    public final boolean selectUndeterminedTextLanguage;
    public final Map<TrackGroup, TrackSelectionOverride> overrides;

    private TrackSelectionParameters(Builder b) {
        disabledTrackTypes = Collections.unmodifiableSet(new HashSet<>(b.disabledTrackTypes));
        preferredTextLanguages = Collections.unmodifiableList(new ArrayList<>(b.preferredTextLanguages));
        selectUndeterminedTextLanguage = b.selectUndeterminedTextLanguage;
        overrides = Collections.unmodifiableMap(new HashMap<>(b.overrides));
    }

    public Builder buildUpon() { return new Builder(this); }

    /** Builds TrackSelectionParameters; a new Builder starts from the defaults. */
    public static final class Builder {
        private final Set<Integer> disabledTrackTypes = new HashSet<>();
        private final List<String> preferredTextLanguages = new ArrayList<>();
        private boolean selectUndeterminedTextLanguage;
        private final Map<TrackGroup, TrackSelectionOverride> overrides = new HashMap<>();

        public Builder() {}

        private Builder(TrackSelectionParameters p) {
            disabledTrackTypes.addAll(p.disabledTrackTypes);
            preferredTextLanguages.addAll(p.preferredTextLanguages);
            selectUndeterminedTextLanguage = p.selectUndeterminedTextLanguage;
            overrides.putAll(p.overrides);
        }

        public Builder clearOverridesOfType(int trackType) {
            overrides.values().removeIf(o -> o.getType() == trackType);
            return this;
        }

        public Builder setTrackTypeDisabled(int trackType, boolean disabled) {
            if (disabled) disabledTrackTypes.add(trackType);
            else disabledTrackTypes.remove(trackType);
            return this;
        }

        /** A null or empty language clears the preference. */
        public Builder setPreferredTextLanguage(String language) {
            preferredTextLanguages.clear();
            if (language != null && !language.isEmpty()) preferredTextLanguages.add(language);
            return this;
        }

        public Builder setSelectUndeterminedTextLanguage(boolean select) {
            selectUndeterminedTextLanguage = select;
            return this;
        }

        /** Replaces every override of the same track type. */
        public Builder setOverrideForType(TrackSelectionOverride override) {
            clearOverridesOfType(override.getType());
            overrides.put(override.mediaTrackGroup, override);
            return this;
        }

        public TrackSelectionParameters build() { return new TrackSelectionParameters(this); }
    }
}
