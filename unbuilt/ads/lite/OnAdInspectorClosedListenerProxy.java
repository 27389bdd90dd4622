/*
 * Sends the inspector-closed callback across a binder. L2 packs the error into a parcel and sends
 * it as transaction 1 on the interface named in the constructor.
 */
package ads.lite;

import android.os.IBinder;
import android.os.Parcel;

import com.google.android.gms.ads.internal.client.zzdl;
import com.google.android.gms.internal.ads.Fa;
import com.google.android.gms.internal.ads.Ha;

public final class OnAdInspectorClosedListenerProxy extends Fa implements zzdl {
   public OnAdInspectorClosedListenerProxy(IBinder binder) {
      // The receiving binder checks this interface name against its own, so both sides must use
      // the same string.
      super(binder, "com.google.android.gms.ads.internal.client.IOnAdInspectorClosedListener");
   }

   /**
    * Transaction 1 carries only the error, written by Ha.d. It is sent with S0 and no reply is
    * read, unlike the string getters, which use R0.
    */
   @Override
   public final void L2(AdErrorParcel error) {
      Parcel data = this.E0();
      Ha.d(data, error);
      this.S0(1, data);
   }
}
