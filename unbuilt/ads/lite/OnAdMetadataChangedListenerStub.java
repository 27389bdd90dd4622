/*
 * Receiving side of IOnAdMetadataChangedListener. Subclasses supply zze, and Z5 calls it for code
 * 1, while asInterface gives callers a zzdo for any binder.
 */
package ads.lite;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import com.google.android.gms.ads.internal.client.zzdo;
import com.google.android.gms.internal.ads.Ga;

public abstract class OnAdMetadataChangedListenerStub extends Ga implements zzdo {
    public OnAdMetadataChangedListenerStub() {
        super("com.google.android.gms.ads.internal.client.IOnAdMetadataChangedListener");
    }

    /**
     * Returns null for a null binder and the local zzdo when the binder is in this process.
     * Otherwise it wraps the binder in OnAdMetadataChangedListenerProxy, so both ends go through
     * the same interface.
     */
    public static zzdo asInterface(IBinder iBinder) {
        if (iBinder == null) {
            return null;
        }
        IInterface iInterface = iBinder.queryLocalInterface("com.google.android.gms.ads" +
                ".internal.client.IOnAdMetadataChangedListener");
        return iInterface instanceof zzdo ? (zzdo) iInterface : new OnAdMetadataChangedListenerProxy(iBinder);
    }

    @Override
    public final boolean Z5(int code, Parcel data, Parcel reply, int flags) {
        if (code != 1) {
            return false;
        }
        // Code 1 carries no arguments, so nothing is read from data before the call.
        zze();
        reply.writeNoException();
        return true;
    }
}
