/*
 * Turns a raw IBinder into an AdLoaderBuilderCreatorProxy, returning null for a null binder.
 */
package ads.lite;

import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.ads.internal.util.client.zzq;

public final class AdLoaderBuilderCreatorConverter implements zzq {

    @Override
    public final Object zza(Object o) {
        IBinder iBinder = (IBinder) o;
        if (iBinder == null) {
            return null;
        }
        // When the binder lives in this process, queryLocalInterface returns its local object,
        // which is reused only if it is already a proxy; otherwise a new proxy wraps the binder.
        IInterface iInterface = iBinder.queryLocalInterface("com.google.android.gms.ads.internal.client.IAdLoaderBuilderCreator");
        return iInterface instanceof AdLoaderBuilderCreatorProxy ? (AdLoaderBuilderCreatorProxy) iInterface : new AdLoaderBuilderCreatorProxy(iBinder);
    }
}
