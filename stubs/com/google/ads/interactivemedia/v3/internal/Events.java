// Stand-in for the IMA SDK's internal event classes (com.google.ads.interactivemedia.v3).
package com.google.ads.interactivemedia.v3.internal;

import com.google.ads.interactivemedia.v3.api.Ad;
import com.google.ads.interactivemedia.v3.api.AdError;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;

import java.util.Collections;
import java.util.Map;

public final class Events {
    private Events() {
    }

    public static AdEvent adEvent(AdEvent.AdEventType type, Ad ad) {
        return new AdEvent() {
            @Override public AdEventType getType() { return type; }
            @Override public Ad getAd() { return ad; }
            // This is always empty here, while IMA's LOG events carry their details in this map.
            @Override public Map<String, String> getAdData() { return Collections.emptyMap(); }
            @Override public String toString() { return "AdEvent[" + type + "]"; }
        };
    }

    public static AdErrorEvent adErrorEvent(AdError error) {
        return () -> error;
    }
}
