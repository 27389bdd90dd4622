// Stand-in for the IMA SDK's VideoProgressUpdate (com.google.ads.interactivemedia.v3): a player's position.
package com.google.ads.interactivemedia.v3.api.player;

public final class VideoProgressUpdate {
    public static final VideoProgressUpdate VIDEO_TIME_NOT_READY = new VideoProgressUpdate(-1, -1);

    private final long currentTimeMs;

    /**
     * The duration is dropped, and only the position is kept.
     */
    public VideoProgressUpdate(long currentTimeMs, long durationMs) {
        this.currentTimeMs = currentTimeMs;
    }

    public long getCurrentTimeMs() {
        return currentTimeMs;
    }
}
