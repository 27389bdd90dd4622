// Stand-in for media3-ui's SubtitleView (androidx.media3:media3-ui): takes the caption style and text
// size; no cues are decoded, so it draws nothing.
package androidx.media3.ui;

import android.content.Context;
import android.util.TypedValue;
import android.widget.FrameLayout;

public final class SubtitleView extends FrameLayout {
    public static final float DEFAULT_TEXT_SIZE_FRACTION = 0.0533f;
    public static final float DEFAULT_BOTTOM_PADDING_FRACTION = 0.08f;

    private int textSizeType = TypedValue.COMPLEX_UNIT_FRACTION;
    private boolean ignorePadding;
    private float bottomPaddingFraction = DEFAULT_BOTTOM_PADDING_FRACTION;

    public SubtitleView(Context context) {
        super(context);
    }

    /** Nothing is drawn, so the style is not kept. */
    public void setStyle(CaptionStyleCompat style) {
    }

    /** The user's system caption style is not readable here, so the default style stands for it. */
    public void setUserDefaultStyle() {
        setStyle(CaptionStyleCompat.DEFAULT);
    }

    public void setUserDefaultTextSize() {
        setFractionalTextSize(DEFAULT_TEXT_SIZE_FRACTION);
    }

    /**
     * The size is dropped, while media3 keeps it and scales the cue text to it.
     */
    public void setFixedTextSize(int unit, float size) {
        textSizeType = unit;
    }

    public void setFractionalTextSize(float fractionOfHeight) {
        setFractionalTextSize(fractionOfHeight, false);
    }

    /**
     * The fraction is dropped, so every fractional size acts alike here.
     */
    public void setFractionalTextSize(float fractionOfHeight, boolean ignorePadding) {
        textSizeType = TypedValue.COMPLEX_UNIT_FRACTION;
        this.ignorePadding = ignorePadding;
    }

    public void setBottomPaddingFraction(float bottomPaddingFraction) {
        this.bottomPaddingFraction = bottomPaddingFraction;
    }
}
