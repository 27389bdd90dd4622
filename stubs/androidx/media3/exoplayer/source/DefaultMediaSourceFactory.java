// Stand-in for media3's DefaultMediaSourceFactory (androidx.media3:media3-exoplayer): makes the source
// for an item and, when the item has an ad tag, starts the ads loader its provider gives.
package androidx.media3.exoplayer.source;

import androidx.annotation.Nullable;
import androidx.media3.common.AdViewProvider;
import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSource;
import androidx.media3.exoplayer.source.ads.AdsLoader;

public final class DefaultMediaSourceFactory implements MediaSource.Factory {
    private final DataSource.Factory dataSourceFactory;
    @Nullable private AdsLoader.Provider adsLoaderProvider;
    @Nullable private AdViewProvider adViewProvider;

    public DefaultMediaSourceFactory(DataSource.Factory dataSourceFactory) {
        this.dataSourceFactory = dataSourceFactory;
    }

    public DefaultMediaSourceFactory setAdsLoaderProvider(@Nullable AdsLoader.Provider adsLoaderProvider) {
        this.adsLoaderProvider = adsLoaderProvider;
        return this;
    }

    public DefaultMediaSourceFactory setAdViewProvider(@Nullable AdViewProvider adViewProvider) {
        this.adViewProvider = adViewProvider;
        return this;
    }

    @Override
    public MediaSource createMediaSource(MediaItem mediaItem) {
        MediaItem.AdsConfiguration ads = mediaItem.localConfiguration == null ? null : mediaItem.localConfiguration.adsConfiguration;
        // A null adViewProvider still starts the ads loader here, whereas media3 plays the item
        // without ads unless both providers are set.
        AdsLoader adsLoader = ads == null || adsLoaderProvider == null ? null : adsLoaderProvider.getAdsLoader(ads);
        return new MediaSource() {
            @Override
            public void prepareSource(AdsLoader.EventListener adsEventListener) {
                if (adsLoader != null) adsLoader.start(ads, adViewProvider, adsEventListener);
            }

            @Override
            public void releaseSource() {
                if (adsLoader != null) adsLoader.stop();
            }
        };
    }
}
