// Stand-in for the IMA SDK's AdsLoader (com.google.ads.interactivemedia.v3): requests DAI streams.
package com.google.ads.interactivemedia.v3.api;

public interface AdsLoader {
    interface AdsLoadedListener {
        void onAdsManagerLoaded(AdsManagerLoadedEvent event);
    }

    void addAdsLoadedListener(AdsLoadedListener listener);

    void addAdErrorListener(AdErrorEvent.AdErrorListener listener);

    void requestStream(StreamRequest streamRequest);

    void release();
}
