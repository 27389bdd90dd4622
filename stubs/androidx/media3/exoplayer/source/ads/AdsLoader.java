// Stand-in for media3's AdsLoader (androidx.media3:media3-exoplayer): loads an item's ads and tells the
// player when an ad plays.
package androidx.media3.exoplayer.source.ads;

import androidx.annotation.Nullable;
import androidx.media3.common.AdViewProvider;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;

public interface AdsLoader {
    interface Provider {
        @Nullable
        AdsLoader getAdsLoader(MediaItem.AdsConfiguration adsConfiguration);
    }

    /** What the player hears from the loader: an ad of this length starts now, or the ad is skipped. */
    interface EventListener {
        void onAdStarted(long adDurationMs);

        void onAdSkipped();
    }

    void setPlayer(@Nullable Player player);

    /**
     * Media3's start also takes the ads media source, a DataSpec and an ads id.
     */
    void start(MediaItem.AdsConfiguration adsConfiguration, @Nullable AdViewProvider adViewProvider, EventListener eventListener);

    void stop();

    void release();
}
