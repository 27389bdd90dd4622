/*
 * Forwards each AdListenerStub callback to the wrapped AdListener. Every forwarding method does
 * nothing when the listener is null, so the adapter can be built without one. zze and zzh accept
 * their calls and drop them.
 */
package ads.lite;

import com.google.android.gms.ads.AdListener;

public final class AdListenerAdapter extends AdListenerStub {
    public final AdListener listener;

    public AdListenerAdapter(AdListener listener) {
        this.listener = listener;
    }

    @Override
    public final void b(AdErrorParcel error) {
        if (listener != null) {
            // The error arrives as an AdErrorParcel and is turned into the LoadAdError the public
            // listener expects.
            listener.onAdFailedToLoad(error.toLoadAdError());
        }
    }

    @Override
    public final void zzc() {
        if (listener != null) {
            listener.onAdClicked();
        }
    }

    @Override
    public final void zzd() {
        if (listener != null) {
            listener.onAdClosed();
        }
    }

    @Override
    public final void zze(int i) {
    }

    @Override
    public final void zzg() {
        if (listener != null) {
            listener.onAdImpression();
        }
    }

    @Override
    public final void zzh() {
    }

    @Override
    public final void zzi() {
        if (listener != null) {
            listener.onAdLoaded();
        }
    }

    @Override
    public final void zzj() {
        if (listener != null) {
            listener.onAdOpened();
        }
    }

    @Override
    public final void zzk() {
        if (listener != null) {
            listener.onAdSwipeGestureClicked();
        }
    }
}
