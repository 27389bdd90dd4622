/*
 * Adapts a nullable OnAdMetadataChangedListener to the OnAdMetadataChangedListenerStub contract,
 * forwarding each zze call to onAdMetadataChanged.
 */
package ads.lite;

import androidx.annotation.Nullable;

import com.google.android.gms.ads.rewarded.OnAdMetadataChangedListener;

public final class AdMetadataChangedWrapper extends OnAdMetadataChangedListenerStub {
   @Nullable
   public final OnAdMetadataChangedListener listener;

   public AdMetadataChangedWrapper(@Nullable OnAdMetadataChangedListener listener) {
      this.listener = listener;
   }

   @Override
   public final void zze() {
      // With no listener given, zze does nothing.
      if(listener != null) {
         listener.onAdMetadataChanged();
      }

   }
}
