// Stand-in for media3-ui's resource ids (androidx.media3:media3-ui): the ids PlayerView gives its views.
package androidx.media3.ui;

public final class R {
    private R() {
    }

    public static final class id {
        public static int exo_ad_overlay = 0x7e0b0001;
        public static int exo_subtitles = 0x7e0b0002;
        public static int exo_subtitle = 0x7e0b0003;
        public static int exo_settings = 0x7e0b0004;
        public static int exo_progress = 0x7e0b0005;
        public static int exo_duration = 0x7e0b0006;
        public static int exo_position = 0x7e0b0007;
        public static int exo_controller = 0x7e0b0008;

        private id() {
        }
    }
}
