/*
 * Forwards each VideoLifecycleCallbacksStub call to the matching
 * VideoController.VideoLifecycleCallbacks method. Nothing is null-checked, so the callbacks must
 * be non-null.
 */
package ads.lite;

import com.google.android.gms.ads.VideoController;

public final class VideoLifecycleCallbacksAdapter extends VideoLifecycleCallbacksStub {
    public final VideoController.VideoLifecycleCallbacks callbacks;

    public VideoLifecycleCallbacksAdapter(VideoController.VideoLifecycleCallbacks callback) {
        this.callbacks = callback;
    }

    @Override
    public final void a0(boolean muted) {
        // The mute flag is passed through unchanged, true for muted and false for unmuted.
        callbacks.onVideoMute(muted);
    }

    @Override
    public final void zze() {
        callbacks.onVideoEnd();
    }

    @Override
    public final void zzg() {
        callbacks.onVideoPause();
    }

    @Override
    public final void zzh() {
        callbacks.onVideoPlay();
    }

    @Override
    public final void zzi() {
        callbacks.onVideoStart();
    }
}
