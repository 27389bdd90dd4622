// Stand-in for media3's DecoderCounters (androidx.media3:media3-exoplayer).
package androidx.media3.exoplayer;

public final class DecoderCounters {
    public int droppedToKeyframeCount;
    public long totalVideoFrameProcessingOffsetUs;
    public int videoFrameProcessingOffsetCount;

    public synchronized void ensureUpdated() {
    }
}
