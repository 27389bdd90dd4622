// Stand-in for media3's Tracks (androidx.media3:media3-common): the track groups of the current item.
package androidx.media3.common;

import java.util.Collections;
import java.util.List;

public final class Tracks {
    public static final Tracks EMPTY = new Tracks(Collections.emptyList());

    private final List<Group> groups;

    public Tracks(List<Group> groups) {
        // The caller's list is wrapped, not copied, so later changes to it show here, unlike
        // media3, which copies the groups.
        this.groups = Collections.unmodifiableList(groups);
    }

    public List<Group> getGroups() {
        return groups;
    }

    /** One track per group here: a stream's tracks of one type and language. */
    public static final class Group {
        public final int length;
        public final int type;
        private final Format format;
        private final boolean selected;

        public Group(int type, Format format, boolean selected) {
            this.length = 1;
            this.type = type;
            this.format = format;
            this.selected = selected;
        }

        public boolean isSelected() {
            return selected;
        }

        public Format getTrackFormat(int trackIndex) {
            if (trackIndex != 0) throw new IndexOutOfBoundsException("track " + trackIndex);
            return format;
        }
    }
}
