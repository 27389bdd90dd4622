/*
 * Receives binder calls under the IOnAdInspectorClosedListener descriptor and hands the
 * AdErrorParcel argument to the subclass's L2.
 */
package ads.lite;

import android.os.Parcel;

import com.google.android.gms.ads.internal.client.zzdl;
import com.google.android.gms.internal.ads.Ga;
import com.google.android.gms.internal.ads.Ha;

public abstract class OnAdInspectorClosedListenerStub extends Ga implements zzdl {
    public OnAdInspectorClosedListenerStub() {
        super("com.google.android.gms.ads.internal.client.IOnAdInspectorClosedListener");
    }

    @Override
    public final boolean Z5(int code, Parcel data, Parcel reply, int flags) {
        // Only code 1 is handled; any other code returns false and is left unhandled.
        if (code != 1) {
            return false;
        }
        AdErrorParcel error = (AdErrorParcel) Ha.a(data, AdErrorParcel.CREATOR);
        Ha.c(data);
        L2(error);
        // Written only after L2 returns normally, so an exception from L2 skips it.
        reply.writeNoException();
        return true;
    }
}
