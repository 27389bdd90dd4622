// Stand-in for media3's AdOverlayInfo (androidx.media3:media3-common): a view over the ad and its purpose.
package androidx.media3.common;

import android.view.View;

/**
 * Unlike media3's class, this stub has no reasonDetail field and no Builder.setDetailedReason.
 */
public final class AdOverlayInfo {
    public static final int PURPOSE_CONTROLS = 1;
    public static final int PURPOSE_CLOSE_AD = 2;
    public static final int PURPOSE_OTHER = 3;
    public static final int PURPOSE_NOT_VISIBLE = 4;

    public final View view;
    public final int purpose;

    private AdOverlayInfo(View view, int purpose) {
        this.view = view;
        this.purpose = purpose;
    }

    public static final class Builder {
        private final View view;
        private final int purpose;

        public Builder(View view, int purpose) {
            this.view = view;
            this.purpose = purpose;
        }

        public AdOverlayInfo build() {
            return new AdOverlayInfo(view, purpose);
        }
    }
}
