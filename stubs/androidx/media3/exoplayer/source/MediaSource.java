// Stand-in for media3's MediaSource (androidx.media3:media3-exoplayer): the source of one media item;
// here it only starts and stops the item's ads.
package androidx.media3.exoplayer.source;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.source.ads.AdsLoader;

public interface MediaSource {
    /**
     * Media3 passes a caller, a transfer listener and a player id here instead.
     */
    void prepareSource(AdsLoader.EventListener adsEventListener);

    void releaseSource();

    interface Factory {
        MediaSource createMediaSource(MediaItem mediaItem);
    }
}
