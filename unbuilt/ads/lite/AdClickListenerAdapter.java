/*
 * Adapts a zza listener to AdClickListenerStub by forwarding zzb to its onAdClicked; the listener
 * must be non-null.
 */
package ads.lite;

import com.google.android.gms.ads.internal.client.zza;

public final class AdClickListenerAdapter extends AdClickListenerStub {

    public final zza clickListener;

    public AdClickListenerAdapter(zza clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public final void zzb() {
        clickListener.onAdClicked();
    }
}
