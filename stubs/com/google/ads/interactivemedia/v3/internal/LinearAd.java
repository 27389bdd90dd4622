// Stand-in for the IMA SDK's internal ad model (com.google.ads.interactivemedia.v3): one linear ad alone
// in its break.
package com.google.ads.interactivemedia.v3.internal;

import com.google.ads.interactivemedia.v3.api.Ad;
import com.google.ads.interactivemedia.v3.api.AdPodInfo;

public final class LinearAd implements Ad, AdPodInfo {
    private final String adId;
    private final int podIndex;
    private final double timeOffsetSeconds;
    private final double durationSeconds;

    public LinearAd(String adId, int podIndex, double timeOffsetSeconds, double durationSeconds) {
        this.adId = adId;
        this.podIndex = podIndex;
        this.timeOffsetSeconds = timeOffsetSeconds;
        this.durationSeconds = durationSeconds;
    }

    @Override public String getAdId() { return adId; }
    @Override public AdPodInfo getAdPodInfo() { return this; }
    @Override public double getDuration() { return durationSeconds; }
    /**
     * Every ad here is skippable from 5 seconds and is alone in its pod (position 1 of 1); the IMA
     * SDK takes these values from the ad response.
     */
    @Override public boolean isSkippable() { return true; }
    @Override public double getSkipTimeOffset() { return 5; }
    @Override public String getAdSystem() { return "stand-in"; }
    @Override public String getTitle() { return adId; }
    @Override public String getCreativeAdId() { return adId + "-creative"; }
    @Override public String getCreativeId() { return adId + "-creative"; }
    @Override public String getDescription() { return "Ad " + adId; }
    @Override public String getAdvertiserName() { return "stand-in"; }
    @Override public String getSurveyUrl() { return null; }
    @Override public int getAdPosition() { return 1; }
    @Override public int getTotalAds() { return 1; }
    @Override public int getPodIndex() { return podIndex; }
    @Override public double getTimeOffset() { return timeOffsetSeconds; }
    @Override public double getMaxDuration() { return durationSeconds; }
}
