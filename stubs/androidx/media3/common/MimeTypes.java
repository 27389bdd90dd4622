// Stand-in for media3's MimeTypes (androidx.media3:media3-common).
package androidx.media3.common;

public final class MimeTypes {
    public static final String APPLICATION_SUBRIP = "application/x-subrip";
    public static final String APPLICATION_M3U8 = "application/x-mpegURL";
    public static final String APPLICATION_MPD = "application/dash+xml";
    public static final String APPLICATION_SS = "application/vnd.ms-sstr+xml";

    private MimeTypes() {
    }
}
