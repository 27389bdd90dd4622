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
    public final int ignoredTextSelectionFlags;
    public final int maxVideoBitrate;
    public final int minVideoBitrate;

    private TrackSelectionParameters(Builder builder) {
        disabledTrackTypes = Collections.unmodifiableSet(new HashSet<>(builder.disabledTrackTypes));
        preferredTextLanguages = Collections.unmodifiableList(new ArrayList<>(builder.preferredTextLanguages));
        selectUndeterminedTextLanguage = builder.selectUndeterminedTextLanguage;
        ignoredTextSelectionFlags = builder.ignoredTextSelectionFlags;
        maxVideoBitrate = builder.maxVideoBitrate;
        minVideoBitrate = builder.minVideoBitrate;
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
        private int ignoredTextSelectionFlags;
        private int maxVideoBitrate = Integer.MAX_VALUE;
        private int minVideoBitrate;

        public Builder() {
        }

        private Builder(TrackSelectionParameters p) {
            disabledTrackTypes.addAll(p.disabledTrackTypes);
            preferredTextLanguages.addAll(p.preferredTextLanguages);
            selectUndeterminedTextLanguage = p.selectUndeterminedTextLanguage;
            ignoredTextSelectionFlags = p.ignoredTextSelectionFlags;
            maxVideoBitrate = p.maxVideoBitrate;
            minVideoBitrate = p.minVideoBitrate;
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
            preferredTextLanguages.addAll(Arrays.asList(languages));
            return this;
        }

        public Builder setIgnoredTextSelectionFlags(int flags) {
            ignoredTextSelectionFlags = flags;
            return this;
        }

        /** No track overrides are kept here, so there is nothing to clear. */
        public Builder clearOverridesOfType(int trackType) {
            return this;
        }

        public Builder setMaxVideoBitrate(int bitrate) {
            maxVideoBitrate = bitrate;
            return this;
        }

        public Builder setMinVideoBitrate(int bitrate) {
            minVideoBitrate = bitrate;
            return this;
        }

        public TrackSelectionParameters build() {
            return new TrackSelectionParameters(this);
        }
    }
}
