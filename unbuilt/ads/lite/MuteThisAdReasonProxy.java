/*
 * Implements zzdh over an IBinder under the IMuteThisAdReason descriptor: zze sends code 1 and zzf
 * code 2 through R0, and each reads one string from the reply.
 */
package ads.lite;

import android.os.IBinder;
import android.os.Parcel;

import com.google.android.gms.ads.internal.client.zzdh;
import com.google.android.gms.internal.ads.Fa;

public final class MuteThisAdReasonProxy extends Fa implements zzdh {
   public MuteThisAdReasonProxy(IBinder binder) {
      super(binder, "com.google.android.gms.ads.internal.client.IMuteThisAdReason");
   }

   @Override
   public final String zze() {
      Parcel reply = this.R0(1, this.E0());
      // The string is read before recycle because a recycled Parcel goes back to the pool and must
      // not be read again.
      String value = reply.readString();
      reply.recycle();
      return value;
   }

   @Override
   public final String zzf() {
      Parcel reply = this.R0(2, this.E0());
      String value = reply.readString();
      reply.recycle();
      return value;
   }
}
