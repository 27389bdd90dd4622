// Stand-in for the IMA SDK's DAI stream manager (com.google.ads.interactivemedia.v3). The stream it hands
// out holds two ad breaks of one AD_MS ad each: a pre-roll at 0 and a mid-roll after MIDROLL_CONTENT_MS of
// content (VOD announces them as cue points). It polls the stream player's progress on the main looper
// and fires AD_BREAK_STARTED, STARTED, the quartiles, COMPLETED and AD_BREAK_ENDED as the position
// enters, crosses and leaves a break, telling the player onAdBreakStarted / onAdBreakEnded.
package com.google.ads.interactivemedia.v3.internal;

import android.os.Handler;
import android.os.Looper;

import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent.AdEventType;
import com.google.ads.interactivemedia.v3.api.CuePoint;
import com.google.ads.interactivemedia.v3.api.StreamManager;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;
import com.google.ads.interactivemedia.v3.api.player.VideoStreamPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

final class DaiStreamManager implements StreamManager {
    static final long AD_MS = 10_000;
    static final long MIDROLL_CONTENT_MS = 60_000;
    private static final long POLL_MS = 200;

    private final String streamId;
    private final String streamUrl;
    private final boolean vod;
    private final VideoStreamPlayer player;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<AdEvent.AdEventListener> listeners = new CopyOnWriteArrayList<>();
    private final List<CuePoint> breaks = new ArrayList<>();
    private final Runnable poll = this::poll;
    private int currentBreak = -1;
    private int quartilesFired;

    DaiStreamManager(String streamId, String streamUrl, boolean vod, VideoStreamPlayer player) {
        this.streamId = streamId;
        this.streamUrl = streamUrl;
        this.vod = vod;
        this.player = player;
        breaks.add(cuePoint(0));
        breaks.add(cuePoint(MIDROLL_CONTENT_MS + AD_MS));
    }

    private static CuePoint cuePoint(long startMs) {
        return new CuePoint() {
            @Override public long getStartTimeMs() { return startMs; }
            @Override public long getEndTimeMs() { return startMs + AD_MS; }
            // This is always false here, even after the break plays, unlike the IMA SDK's cue
            // points.
            @Override public boolean isPlayed() { return false; }
        };
    }

    @Override public void addAdEventListener(AdEvent.AdEventListener listener) { listeners.add(listener); }

    /**
     * The listener is dropped, so no ad error ever reaches it, unlike the IMA SDK.
     */
    @Override public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) { }

    @Override
    public void init() {
        player.loadUrl(streamUrl, Collections.emptyList());
        if (vod) fire(AdEventType.CUEPOINTS_CHANGED, null);
        handler.postDelayed(poll, POLL_MS);
    }

    @Override public List<CuePoint> getCuePoints() { return vod ? Collections.unmodifiableList(breaks) : Collections.emptyList(); }

    @Override
    public void destroy() {
        handler.removeCallbacks(poll);
        listeners.clear();
    }

    private void poll() {
        VideoProgressUpdate progress = player.getContentProgress();
        long position = progress.getCurrentTimeMs();
        if (position >= 0) {
            int inBreak = -1;
            for (int i = 0; i < breaks.size(); i++) {
                if (breaks.get(i).getStartTimeMs() <= position && position < breaks.get(i).getEndTimeMs()) inBreak = i;
            }
            if (inBreak != currentBreak) {
                if (currentBreak >= 0) {
                    LinearAd ad = ad(currentBreak);
                    fire(AdEventType.COMPLETED, ad);
                    fire(AdEventType.AD_BREAK_ENDED, ad);
                    currentBreak = -1;
                    player.onAdBreakEnded();
                }
                if (inBreak >= 0 && currentBreak < 0) {
                    currentBreak = inBreak;
                    quartilesFired = 0;
                    LinearAd ad = ad(inBreak);
                    fire(AdEventType.AD_BREAK_STARTED, ad);
                    fire(AdEventType.STARTED, ad);
                    player.onAdBreakStarted();
                }
            }
            if (currentBreak >= 0) {
                long played = position - breaks.get(currentBreak).getStartTimeMs();
                AdEventType[] quartiles = {AdEventType.FIRST_QUARTILE, AdEventType.MIDPOINT, AdEventType.THIRD_QUARTILE};
                while (quartilesFired < 3 && played >= AD_MS * (quartilesFired + 1) / 4) {
                    fire(quartiles[quartilesFired++], ad(currentBreak));
                }
            }
        }
        handler.postDelayed(poll, POLL_MS);
    }

    private LinearAd ad(int index) {
        double offsetSeconds = index == 0 ? 0 : MIDROLL_CONTENT_MS / 1000.0;
        return new LinearAd(streamId + "-ad-" + index, index, offsetSeconds, AD_MS / 1000.0);
    }

    private void fire(AdEventType type, LinearAd ad) {
        AdEvent event = Events.adEvent(type, ad);
        for (AdEvent.AdEventListener l : listeners) l.onAdEvent(event);
    }
}
