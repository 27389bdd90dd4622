// Stand-in for the IMA SDK's ImaSdkFactory (com.google.ads.interactivemedia.v3): makes settings, display
// containers, DAI stream requests and the ads loader that serves them (see internal.DaiAdsLoader).
package com.google.ads.interactivemedia.v3.api;

import android.content.Context;
import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.player.VideoStreamPlayer;
import com.google.ads.interactivemedia.v3.internal.DaiAdsLoader;

import java.util.Map;

public final class ImaSdkFactory {
    private static final ImaSdkFactory INSTANCE = new ImaSdkFactory();

    private ImaSdkFactory() {
    }

    public static ImaSdkFactory getInstance() {
        return INSTANCE;
    }

    public ImaSdkSettings createImaSdkSettings() {
        return new ImaSdkSettings();
    }

    /**
     * The body is empty, so nothing is set up or preloaded here.
     */
    public void initialize(Context context, ImaSdkSettings settings) {
    }

    public StreamDisplayContainer createStreamDisplayContainer(ViewGroup adContainer, VideoStreamPlayer player) {
        return new StreamDisplayContainer() {
            @Override public ViewGroup getAdContainer() { return adContainer; }
            @Override public VideoStreamPlayer getVideoStreamPlayer() { return player; }
        };
    }

    /**
     * The context and settings are ignored, and only the container reaches the loader.
     */
    public AdsLoader createAdsLoader(Context context, ImaSdkSettings settings, StreamDisplayContainer container) {
        return new DaiAdsLoader(container);
    }

    /**
     * The API key is dropped, so no request made here carries one.
     */
    public StreamRequest createLiveStreamRequest(String assetKey, String apiKey) {
        return new Request(assetKey, null, null);
    }

    /**
     * This drops the API key in the same way.
     */
    public StreamRequest createVodStreamRequest(String contentSourceId, String videoId, String apiKey) {
        return new Request(null, contentSourceId, videoId);
    }

    private static final class Request implements StreamRequest {
        private final String assetKey;
        private final String contentSourceId;
        private final String videoId;
        private StreamFormat format = StreamFormat.HLS;
        private Map<String, String> adTagParameters;

        Request(String assetKey, String contentSourceId, String videoId) {
            this.assetKey = assetKey;
            this.contentSourceId = contentSourceId;
            this.videoId = videoId;
        }

        @Override public String getAssetKey() { return assetKey; }
        @Override public String getContentSourceId() { return contentSourceId; }
        @Override public String getVideoId() { return videoId; }
        @Override public StreamFormat getFormat() { return format; }
        @Override public void setFormat(StreamFormat format) { this.format = format; }
        @Override public Map<String, String> getAdTagParameters() { return adTagParameters; }
        @Override public void setAdTagParameters(Map<String, String> p) { this.adTagParameters = p; }
    }
}
