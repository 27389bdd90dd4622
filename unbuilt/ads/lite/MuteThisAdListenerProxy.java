/*
 * Implements zzdd over an IBinder under the IMuteThisAdListener descriptor; zze calls S0 with code
 * 1 and the result of E0 and reads no reply.
 */
package ads.lite;

import android.os.IBinder;

import com.google.android.gms.ads.internal.client.zzdd;
import com.google.android.gms.internal.ads.Fa;

public final class MuteThisAdListenerProxy extends Fa implements zzdd {
   public MuteThisAdListenerProxy(IBinder binder) {
      super(binder, "com.google.android.gms.ads.internal.client.IMuteThisAdListener");
   }

   @Override
   public final void zze() {
      this.S0(1, this.E0());
   }
}
