/*
 * Client-side zzdo for a remote IOnAdMetadataChangedListener; zze sends code 1, the code
 * OnAdMetadataChangedListenerStub.Z5 maps back to zze.
 */
package ads.lite;

import android.os.IBinder;

import com.google.android.gms.ads.internal.client.zzdo;
import com.google.android.gms.internal.ads.Fa;

public final class OnAdMetadataChangedListenerProxy extends Fa implements zzdo {
    public OnAdMetadataChangedListenerProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.ads.internal.client.IOnAdMetadataChangedListener");
    }

    @Override
    public final void zze() {
        S0(1, E0());
    }
}
