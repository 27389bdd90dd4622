// Stand-in for media3's Format (androidx.media3:media3-common): what a track carries.
package androidx.media3.common;

import androidx.annotation.Nullable;

public final class Format {
    @Nullable public final String language;
    @Nullable public final String label;
    @Nullable public final String sampleMimeType;

    /**
     * media3 has no public constructor; it uses Format.Builder.
     */
    public Format(@Nullable String language, @Nullable String label, @Nullable String sampleMimeType) {
        this.language = language;
        this.label = label;
        this.sampleMimeType = sampleMimeType;
    }
}
