/*
 * Client-side zzdr for a remote IOnPaidEventListener. Codes 1 and 2 match the two branches of
 * OnPaidEventListenerStub.Z5.
 */
package ads.lite;

import android.os.IBinder;
import android.os.Parcel;

import com.google.android.gms.ads.internal.client.zzdr;
import com.google.android.gms.internal.ads.Fa;
import com.google.android.gms.internal.ads.Ha;

public final class OnPaidEventListenerProxy extends Fa implements zzdr {
    public OnPaidEventListenerProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.ads.internal.client.IOnPaidEventListener");
    }

    @Override
    public final void B2(PaidEventParcel paidEvent) {
        Parcel data = E0();
        Ha.d(data, paidEvent);
        S0(1, data);
    }

    @Override
    public final boolean zzf() {
        Parcel reply = R0(2, E0());
        // Read before recycle, because the parcel must not be touched once it is recycled.
        boolean result = Ha.g(reply);
        reply.recycle();
        return result;
    }
}
