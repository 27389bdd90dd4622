// Stand-in for media3-ui's PlayerView (androidx.media3:media3-ui): a FrameLayout holding a content frame,
// the ad overlay, a SubtitleView and the controller's views under media3-ui's ids; it keeps its player
// and controller settings and is the AdViewProvider the app hands to the ads loader. Nothing is rendered.
package androidx.media3.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.media3.common.AdViewProvider;
import androidx.media3.common.Player;

public class PlayerView extends FrameLayout implements AdViewProvider {
    private final SubtitleView subtitleView;
    private final LinearLayout controller;
    private final View previousButton;
    private final View nextButton;
    @Nullable private Player player;
    private boolean useController = true;
    private boolean controllerAutoShow = true;
    private int controllerShowTimeoutMs = 5000;

    public PlayerView(Context context) {
        this(context, null);
    }

    public PlayerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // This content frame gets no id, unlike media3's layout, where it is exo_content_frame.
        addView(new FrameLayout(context));
        subtitleView = new SubtitleView(context);
        subtitleView.setId(R.id.exo_subtitles);
        addView(subtitleView);
        FrameLayout adOverlay = new FrameLayout(context);
        adOverlay.setId(R.id.exo_ad_overlay);
        addView(adOverlay);
        controller = new LinearLayout(context);
        controller.setId(R.id.exo_controller);
        previousButton = new ImageButton(context);
        nextButton = new ImageButton(context);
        controller.addView(previousButton);
        controller.addView(withId(new TextView(context), R.id.exo_position));
        controller.addView(withId(new View(context), R.id.exo_progress));
        controller.addView(withId(new TextView(context), R.id.exo_duration));
        controller.addView(nextButton);
        controller.addView(withId(new ImageButton(context), R.id.exo_subtitle));
        controller.addView(withId(new ImageButton(context), R.id.exo_settings));
        addView(controller);
    }

    private static View withId(View view, int id) {
        view.setId(id);
        return view;
    }

    @Nullable
    public Player getPlayer() {
        return player;
    }

    /**
     * The player is only stored, while media3's PlayerView checks it is on the main looper and
     * attaches the player's video and listeners.
     */
    public void setPlayer(@Nullable Player player) {
        this.player = player;
    }

    public boolean getUseController() {
        return useController;
    }

    public void setUseController(boolean useController) {
        this.useController = useController;
        controller.setVisibility(useController ? VISIBLE : GONE);
    }

    public boolean getControllerAutoShow() {
        return controllerAutoShow;
    }

    /**
     * This is only stored, and nothing here shows or hides the controller, unlike media3, where it
     * steers the controller's auto show.
     */
    public void setControllerAutoShow(boolean controllerAutoShow) {
        this.controllerAutoShow = controllerAutoShow;
    }

    public int getControllerShowTimeoutMs() {
        return controllerShowTimeoutMs;
    }

    public void setControllerShowTimeoutMs(int controllerShowTimeoutMs) {
        this.controllerShowTimeoutMs = controllerShowTimeoutMs;
    }

    public void setShowPreviousButton(boolean show) {
        previousButton.setVisibility(show ? VISIBLE : GONE);
    }

    public void setShowNextButton(boolean show) {
        nextButton.setVisibility(show ? VISIBLE : GONE);
    }

    @Nullable
    public SubtitleView getSubtitleView() {
        return subtitleView;
    }
}
