// Stand-in for the IMA SDK's CuePoint (com.google.ads.interactivemedia.v3): an ad break in stream time.
package com.google.ads.interactivemedia.v3.api;

public interface CuePoint {
    long getStartTimeMs();

    long getEndTimeMs();

    boolean isPlayed();
}
