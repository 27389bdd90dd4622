// Stand-in for the IMA SDK's VideoStreamPlayer (com.google.ads.interactivemedia.v3): the app's player of a
// DAI stream, as the stream manager drives it.
package com.google.ads.interactivemedia.v3.api.player;

import java.util.HashMap;
import java.util.List;

public interface VideoStreamPlayer {
    /**
     * This is empty here, while the IMA SDK's callback takes volume, text, pause, resume and
     * completion calls.
     */
    interface VideoStreamPlayerCallback {
    }

    void loadUrl(String url, List<HashMap<String, String>> subtitles);

    void addCallback(VideoStreamPlayerCallback callback);

    void removeCallback(VideoStreamPlayerCallback callback);

    VideoProgressUpdate getContentProgress();

    int getVolume();

    void onAdBreakStarted();

    void onAdBreakEnded();

    void onAdPeriodStarted();

    void onAdPeriodEnded();

    void pause();

    void resume();

    void seek(long positionMs);
}
