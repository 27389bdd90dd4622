/*
 * Adapts a nullable OnPaidEventListener to OnPaidEventListenerStub, turning each PaidEventParcel
 * passed to B2 into an AdValue for the listener.
 */
package ads.lite;

import androidx.annotation.Nullable;

import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.OnPaidEventListener;

public final class PaidEventWrapper extends OnPaidEventListenerStub {
   @Nullable
   public final OnPaidEventListener listener;

   public PaidEventWrapper(@Nullable OnPaidEventListener listener) {
      this.listener = listener;
   }

   @Override
   public final void B2(PaidEventParcel value) {
      if(listener != null) {
         // The parcel's precision, currency and valueMicros fields go to AdValue.d in that order.
         listener.onPaidEvent(AdValue.d(value.precision, value.currency, value.valueMicros));
      }

   }

   @Override
   public final boolean zzf() {
      // True exactly when no listener was given, the same case in which B2 does nothing.
      return this.listener == null;
   }
}
