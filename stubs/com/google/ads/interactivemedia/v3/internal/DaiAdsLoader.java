// Stand-in for the IMA SDK's DAI ad service (com.google.ads.interactivemedia.v3). A stream request is
// answered on the main looper with a stream manager whose stream URL is built from the request against
// the base URL in the system property ima.dai.baseUrl (default http://127.0.0.1, this machine); a request
// without its asset key (live) or content source id and video id (VOD) gives an ad error.
package com.google.ads.interactivemedia.v3.internal;

import android.os.Handler;
import android.os.Looper;

import com.google.ads.interactivemedia.v3.api.AdError;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.StreamDisplayContainer;
import com.google.ads.interactivemedia.v3.api.StreamRequest;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public final class DaiAdsLoader implements AdsLoader {
    public static final String BASE_URL_PROPERTY = "ima.dai.baseUrl";

    private final StreamDisplayContainer container;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<AdsLoadedListener> loadedListeners = new CopyOnWriteArrayList<>();
    private final List<AdErrorEvent.AdErrorListener> errorListeners = new CopyOnWriteArrayList<>();

    public DaiAdsLoader(StreamDisplayContainer container) {
        this.container = container;
    }

    @Override public void addAdsLoadedListener(AdsLoadedListener listener) { loadedListeners.add(listener); }

    @Override public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) { errorListeners.add(listener); }

    @Override
    public void requestStream(StreamRequest request) {
        handler.post(() -> {
            String path = streamPath(request);
            if (path == null) {
                AdErrorEvent event = Events.adErrorEvent(new AdError(AdError.AdErrorType.LOAD,
                        AdError.AdErrorCode.INVALID_ARGUMENTS, "Stream request needs an asset key, or a content source id and a video id"));
                for (AdErrorEvent.AdErrorListener l : errorListeners) l.onAdError(event);
                return;
            }
            String streamId = UUID.randomUUID().toString();
            String base = System.getProperty(BASE_URL_PROPERTY, "http://127.0.0.1").replaceAll("/+$", "");
            String file = request.getFormat() == StreamRequest.StreamFormat.DASH ? "manifest.mpd" : "master.m3u8";
            // Unlike the IMA SDK, the URL is built here rather than returned by the DAI service;
            // for example, a VOD HLS request with content source id 1 and video id v gives
            // base/ondemand/hls/content/1/vid/v/stream/<streamId>/master.m3u8.
            String url = base + path + "/stream/" + streamId + "/" + file;
            DaiStreamManager manager = new DaiStreamManager(streamId, url, request.getAssetKey() == null, container.getVideoStreamPlayer());
            for (AdsLoadedListener l : loadedListeners) l.onAdsManagerLoaded(() -> manager);
        });
    }

    private static String streamPath(StreamRequest r) {
        String format = r.getFormat() == StreamRequest.StreamFormat.DASH ? "dash" : "hls";
        if (r.getAssetKey() != null) {
            return r.getAssetKey().isEmpty() ? null : "/linear/" + format + "/event/" + r.getAssetKey();
        }
        if (r.getContentSourceId() == null || r.getContentSourceId().isEmpty() || r.getVideoId() == null || r.getVideoId().isEmpty()) {
            return null;
        }
        return "/ondemand/" + format + "/content/" + r.getContentSourceId() + "/vid/" + r.getVideoId();
    }

    @Override
    public void release() {
        loadedListeners.clear();
        errorListeners.clear();
    }
}
