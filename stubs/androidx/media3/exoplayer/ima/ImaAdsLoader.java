// Stand-in for media3's IMA extension ImaAdsLoader (androidx.media3:media3-exoplayer-ima), which needs
// the IMA SDK. For an ad tag it plays one linear ad of AD_DURATION_MS before content: LOADED,
// CONTENT_PAUSE_REQUESTED, STARTED, the quartiles as the player's ad position passes them, COMPLETED
// (SKIPPED on skipAd), CONTENT_RESUME_REQUESTED and ALL_ADS_COMPLETED go to the ad event listener on the
// main looper; an empty ad tag gives an ad error to the ad error listener and content plays alone.
package androidx.media3.exoplayer.ima;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;
import androidx.media3.common.AdViewProvider;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.source.ads.AdsLoader;

import com.google.ads.interactivemedia.v3.api.AdError;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent.AdEventType;
import com.google.ads.interactivemedia.v3.internal.Events;
import com.google.ads.interactivemedia.v3.internal.LinearAd;

public final class ImaAdsLoader implements AdsLoader {
    public static final long AD_DURATION_MS = 10_000;
    private static final long POLL_MS = 200;

    @Nullable private final AdEvent.AdEventListener adEventListener;
    @Nullable private final AdErrorEvent.AdErrorListener adErrorListener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable poll = this::poll;
    @Nullable private Player player;
    @Nullable private EventListener playerListener;
    @Nullable private LinearAd ad;
    private boolean skipped;
    private int quartilesFired;

    private ImaAdsLoader(Builder builder) {
        adEventListener = builder.adEventListener;
        adErrorListener = builder.adErrorListener;
    }

    @Override
    public void setPlayer(@Nullable Player player) {
        // No thread check here, whereas media3 throws IllegalStateException unless this runs on
        // the main looper with a player whose application looper is the main looper.
        this.player = player;
    }

    @Override
    public void start(MediaItem.AdsConfiguration adsConfiguration, @Nullable AdViewProvider adViewProvider, EventListener eventListener) {
        // Works here without setPlayer, though then no quartile fires and poll ends the ad at its
        // first run; media3 throws IllegalStateException if setPlayer was never called.
        String tag = adsConfiguration.adTagUri.toString();
        handler.post(() -> {
            if (tag.trim().isEmpty()) {
                AdErrorEvent error = Events.adErrorEvent(new AdError(AdError.AdErrorType.LOAD,
                        AdError.AdErrorCode.INVALID_ARGUMENTS, "Ad tag URL is empty"));
                if (adErrorListener != null) adErrorListener.onAdError(error);
                return;
            }
            playerListener = eventListener;
            ad = new LinearAd("ad-" + Integer.toHexString(tag.hashCode()), 0, 0, AD_DURATION_MS / 1000.0);
            skipped = false;
            quartilesFired = 0;
            fire(AdEventType.LOADED);
            eventListener.onAdStarted(AD_DURATION_MS);
            fire(AdEventType.CONTENT_PAUSE_REQUESTED);
            fire(AdEventType.STARTED);
            handler.postDelayed(poll, POLL_MS);
        });
    }

    public void skipAd() {
        if (ad == null || skipped || playerListener == null) return;
        skipped = true;
        fire(AdEventType.SKIPPED);
        playerListener.onAdSkipped();
    }

    private void poll() {
        if (ad == null) return;
        if (player != null && player.isPlayingAd()) {
            AdEventType[] quartiles = {AdEventType.FIRST_QUARTILE, AdEventType.MIDPOINT, AdEventType.THIRD_QUARTILE};
            while (quartilesFired < 3 && player.getCurrentPosition() >= AD_DURATION_MS * (quartilesFired + 1) / 4) {
                fire(quartiles[quartilesFired++]);
            }
            handler.postDelayed(poll, POLL_MS);
            return;
        }
        if (!skipped) fire(AdEventType.COMPLETED);
        fire(AdEventType.CONTENT_RESUME_REQUESTED);
        fire(AdEventType.ALL_ADS_COMPLETED);
        ad = null;
    }

    private void fire(AdEventType type) {
        if (adEventListener != null) adEventListener.onAdEvent(Events.adEvent(type, ad));
    }

    @Override
    public void stop() {
        handler.removeCallbacksAndMessages(null);
        ad = null;
        playerListener = null;
    }

    @Override
    public void release() {
        stop();
        player = null;
    }

    public static final class Builder {
        private final Context context;
        private boolean debugModeEnabled;
        @Nullable private AdEvent.AdEventListener adEventListener;
        @Nullable private AdErrorEvent.AdErrorListener adErrorListener;

        public Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        public Builder setDebugModeEnabled(boolean debugModeEnabled) {
            // Kept but never read here, whereas media3 passes it to the IMA SDK settings to turn
            // on the SDK's debug mode.
            this.debugModeEnabled = debugModeEnabled;
            return this;
        }

        public Builder setAdEventListener(AdEvent.AdEventListener adEventListener) {
            this.adEventListener = adEventListener;
            return this;
        }

        public Builder setAdErrorListener(AdErrorEvent.AdErrorListener adErrorListener) {
            this.adErrorListener = adErrorListener;
            return this;
        }

        public ImaAdsLoader build() {
            return new ImaAdsLoader(this);
        }
    }
}
