/*
 * Turns a raw IBinder into a MobileAdsSettingManagerCreatorProxy, returning null for a null
 * binder.
 */
package ads.lite;

import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.ads.internal.util.client.zzq;

public final class MobileAdsSettingManagerCreatorConverter implements zzq {
    @Override
    public final Object zza(Object obj) {
        IBinder iBinder = (IBinder) obj;
        if (iBinder == null) {
            return null;
        }
        IInterface iInterface = iBinder.queryLocalInterface("com.google.android.gms.ads.internal.client" +
                ".IMobileAdsSettingManagerCreator");
        // A local object found under the descriptor is reused only when it is already this proxy
        // type; any other result, including null, gets a fresh proxy around the binder.
        return iInterface instanceof MobileAdsSettingManagerCreatorProxy ? (MobileAdsSettingManagerCreatorProxy) iInterface : new MobileAdsSettingManagerCreatorProxy(iBinder);
    }
}
