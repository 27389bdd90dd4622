// Stand-in for the IMA SDK's AdsManagerLoadedEvent (com.google.ads.interactivemedia.v3).
package com.google.ads.interactivemedia.v3.api;

public interface AdsManagerLoadedEvent {
    StreamManager getStreamManager();
}
