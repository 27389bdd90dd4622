/*
 * Receiving side of IOutOfContextTester: Z5 turns a code 1 call into m2 with a string and two
 * object wrappers.
 */
package ads.lite;

import android.os.Parcel;

import com.google.android.gms.ads.internal.client.zzdu;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.internal.ads.Ga;
import com.google.android.gms.internal.ads.Ha;

public abstract class OutOfContextTesterStub extends Ga implements zzdu {
    public OutOfContextTesterStub() {
        super("com.google.android.gms.ads.internal.client.IOutOfContextTester");
    }

    @Override
    public final boolean Z5(int code, Parcel data, Parcel reply, int flags) {
        // Only code 1 is handled; other codes return false.
        if (code != 1) {
            return false;
        }
        String str = data.readString();
        // Each wrapper is rebuilt from a strong binder in the order the proxy wrote them, first
        // then second.
        IObjectWrapper firstWrapper = IObjectWrapper.Stub.asInterface(data.readStrongBinder());
        IObjectWrapper secondWrapper = IObjectWrapper.Stub.asInterface(data.readStrongBinder());
        Ha.c(data);
        m2(str, firstWrapper, secondWrapper);
        // Written only after m2 returns normally.
        reply.writeNoException();
        return true;
    }
}
