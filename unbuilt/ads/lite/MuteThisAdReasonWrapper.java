/*
 * Exposes a zzdh as a MuteThisAdReason by reading zze once in the constructor and returning that
 * stored text from toString.
 */
package ads.lite;

import android.os.RemoteException;

import com.google.android.gms.ads.MuteThisAdReason;
import com.google.android.gms.ads.internal.client.zzdh;
import com.google.android.gms.ads.internal.util.client.n_2;

public final class MuteThisAdReasonWrapper implements MuteThisAdReason {
   public final String text;
   public final zzdh reason;

   public MuteThisAdReasonWrapper(zzdh reason) {
      this.reason = reason;
      String value;
      try {
         value = reason.zze();
      } catch (RemoteException e) {
         n_2.e("", e);
         value = null;
      }

      this.text = value;
   }

   @Override
   public final String toString() {
      return this.text;
   }
}
