/*
 * Client-side zzdu for a remote IOutOfContextTester; m2 sends a string and two object wrappers
 * under code 1.
 */
package ads.lite;

import android.os.IBinder;
import android.os.Parcel;

import com.google.android.gms.ads.internal.client.zzdu;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.internal.ads.Fa;
import com.google.android.gms.internal.ads.Ha;

public final class OutOfContextTesterProxy extends Fa implements zzdu {
    public OutOfContextTesterProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.ads.internal.client.IOutOfContextTester");
    }

    @Override
    public final void m2(String str, IObjectWrapper firstWrapper, IObjectWrapper secondWrapper) {
        Parcel data = E0();
        data.writeString(str);
        Ha.f(data, firstWrapper);
        Ha.f(data, secondWrapper);
        S0(1, data);
    }
}
