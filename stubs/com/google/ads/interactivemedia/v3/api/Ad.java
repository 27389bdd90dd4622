// Stand-in for the IMA SDK's Ad (com.google.ads.interactivemedia.v3): one linear ad.
package com.google.ads.interactivemedia.v3.api;

public interface Ad {
    String getAdId();

    AdPodInfo getAdPodInfo();

    /** Seconds. */
    double getDuration();

    boolean isSkippable();

    double getSkipTimeOffset();

    String getAdSystem();

    String getTitle();

    String getCreativeAdId();

    String getCreativeId();

    String getDescription();

    String getAdvertiserName();

    String getSurveyUrl();
}
