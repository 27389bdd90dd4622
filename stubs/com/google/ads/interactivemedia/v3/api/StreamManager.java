// Stand-in for the IMA SDK's StreamManager (com.google.ads.interactivemedia.v3): runs one DAI stream.
package com.google.ads.interactivemedia.v3.api;

import java.util.List;

public interface StreamManager {
    void addAdEventListener(AdEvent.AdEventListener listener);

    void addAdErrorListener(AdErrorEvent.AdErrorListener listener);

    /** Hands the stream URL to the stream player and starts watching its progress for ad breaks. */
    void init();

    List<CuePoint> getCuePoints();

    void destroy();
}
