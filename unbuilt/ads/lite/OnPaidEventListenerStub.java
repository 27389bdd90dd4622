/*
 * Receiving side of IOnPaidEventListener. Z5 dispatches incoming codes to the subclass's B2 and
 * zzf, and asInterface gives callers a zzdr for any binder.
 */
package ads.lite;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import com.google.android.gms.ads.internal.client.zzdr;
import com.google.android.gms.internal.ads.Ga;
import com.google.android.gms.internal.ads.Ha;

public abstract class OnPaidEventListenerStub extends Ga implements zzdr {
    public OnPaidEventListenerStub() {
        super("com.google.android.gms.ads.internal.client.IOnPaidEventListener");
    }

    /**
     * Returns null for a null binder and the local zzdr when one is registered in this process;
     * otherwise it returns an OnPaidEventListenerProxy around the binder.
     */
    public static zzdr asInterface(IBinder iBinder) {
        if (iBinder == null) {
            return null;
        }
        IInterface iInterface = iBinder.queryLocalInterface("com.google.android" +
                ".gms.ads.internal.client.IOnPaidEventListener");
        return iInterface instanceof zzdr ? (zzdr) iInterface : new OnPaidEventListenerProxy(iBinder);
    }

    @Override
    public final boolean Z5(int code, Parcel data, Parcel reply, int flags) {
        // Code 1 delivers a PaidEventParcel to B2 with an empty reply. Code 2 asks zzf and replies
        // with an int, for example 1 for true and 0 for false. Every other code returns false.
        if (code == 1) {
            PaidEventParcel paidEvent = (PaidEventParcel) Ha.a(data, PaidEventParcel.CREATOR);
            Ha.c(data);
            B2(paidEvent);
            reply.writeNoException();
        } else if (code != 2) {
            return false;
        } else {
            boolean result = zzf();
            reply.writeNoException();
            // Follows writeNoException, the order the proxy's zzf reads its reply in.
            reply.writeInt(result ? 1 : 0);
        }
        return true;
    }
}
