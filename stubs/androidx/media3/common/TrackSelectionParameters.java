// Stand-in for media3's TrackSelectionParameters (androidx.media3:media3-common): which tracks to select.
package androidx.media3.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TrackSelectionParameters {
    public static final TrackSelectionParameters DEFAULT = new Builder().build();

    public final Set<Integer> disabledTrackTypes;
    public final List<String> preferredTextLanguages;
    public final boolean selectUndeterminedTextLanguage;

    private TrackSelectionParameters(Builder builder) {
        disabledTrackTypes = Collections.unmodifiableSet(new HashSet<>(builder.disabledTrackTypes));
        preferredTextLanguages = Collections.unmodifiableList(new ArrayList<>(builder.preferredTextLanguages));
        selectUndeterminedTextLanguage = builder.selectUndeterminedTextLanguage;
    }

    public Builder buildUpon() {
        return new Builder(this);
    }

    /** Whether a text track in this language is selected (text tracks are picked by language). */
    public boolean selectsText(String language) {
        if (disabledTrackTypes.contains(C.TRACK_TYPE_TEXT)) return false;
        if (language == null || language.isEmpty() || language.equals("und")) {
            return selectUndeterminedTextLanguage || preferredTextLanguages.contains("und");
        }
        return preferredTextLanguages.contains(language);
    }

    public static class Builder {
        private final Set<Integer> disabledTrackTypes = new HashSet<>();
        private final List<String> preferredTextLanguages = new ArrayList<>();
        private boolean selectUndeterminedTextLanguage;

        public Builder() {
        }

        private Builder(TrackSelectionParameters p) {
            disabledTrackTypes.addAll(p.disabledTrackTypes);
            preferredTextLanguages.addAll(p.preferredTextLanguages);
            selectUndeterminedTextLanguage = p.selectUndeterminedTextLanguage;
        }

        public Builder setTrackTypeDisabled(int trackType, boolean disabled) {
            if (disabled) disabledTrackTypes.add(trackType); else disabledTrackTypes.remove(trackType);
            return this;
        }

        public Builder setSelectUndeterminedTextLanguage(boolean select) {
            selectUndeterminedTextLanguage = select;
            return this;
        }

        public Builder setPreferredTextLanguages(String... languages) {
            preferredTextLanguages.clear();
            // Codes are kept exactly as given in this stub, whereas media3 normalizes each
            // language code, so selectsText here matches only the string passed.
            preferredTextLanguages.addAll(Arrays.asList(languages));
            return this;
        }

        /** Text tracks are picked by language alone here, so the flags are not kept. */
        public Builder setIgnoredTextSelectionFlags(int flags) {
            return this;
        }

        /** No track overrides are kept here, so there is nothing to clear. */
        public Builder clearOverridesOfType(int trackType) {
            return this;
        }

        /** No video tracks are selected here, so the bitrate bounds are not kept. */
        public Builder setMaxVideoBitrate(int bitrate) {
            return this;
        }

        /**
         * The bound is dropped in this stub, unlike media3, whose builder keeps it as the minimum
         * video bitrate of the built parameters.
         */
        public Builder setMinVideoBitrate(int bitrate) {
            return this;
        }

        public TrackSelectionParameters build() {
            return new TrackSelectionParameters(this);
        }
    }
}
