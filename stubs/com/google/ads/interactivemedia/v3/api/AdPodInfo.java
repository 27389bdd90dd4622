// Stand-in for the IMA SDK's AdPodInfo (com.google.ads.interactivemedia.v3): where an ad sits in its break.
package com.google.ads.interactivemedia.v3.api;

public interface AdPodInfo {
    int getAdPosition();

    int getTotalAds();

    int getPodIndex();

    /** Seconds into the content; 0 for a pre-roll, -1 for a post-roll. */
    double getTimeOffset();

    double getMaxDuration();
}
