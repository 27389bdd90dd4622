/*
 * Base for local zzdh implementations under the IMuteThisAdReason descriptor. asInterface returns
 * either the local object or a MuteThisAdReasonProxy, and Z5 answers incoming transactions.
 */
package ads.lite;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import com.google.android.gms.ads.internal.client.zzdh;
import com.google.android.gms.internal.ads.Ga;

public abstract class MuteThisAdReasonStub extends Ga implements zzdh {
   public MuteThisAdReasonStub() {
      super("com.google.android.gms.ads.internal.client.IMuteThisAdReason");
   }

   /**
    * Null binder gives null; a local zzdh found by queryLocalInterface is returned as is,
    * otherwise calls go over the binder through a new proxy.
    */
   public static zzdh asInterface(IBinder binder) {
      if(binder == null) {
         return null;
      } else {
         IInterface local = binder.queryLocalInterface("com.google.android.gms.ads.internal.client.IMuteThisAdReason");
         if(local instanceof zzdh) {
            return (zzdh)local;
         } else {
            return new MuteThisAdReasonProxy(binder);
         }
      }
   }

   @Override
   public final boolean Z5(int code, Parcel data, Parcel reply, int flags) {
      String value;
      // Codes match the proxy: 1 runs zze, 2 runs zzf, and any other code returns false with
      // nothing written to reply.
      if(code != 1) {
         if(code != 2) {
            return false;
         }

         value = this.zzf();
      } else {
         value = this.zze();
      }

      reply.writeNoException();
      reply.writeString(value);
      return true;
   }
}
