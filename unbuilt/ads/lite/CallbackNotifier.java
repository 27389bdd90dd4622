package ads.lite;

import android.os.RemoteException;

import com.google.android.gms.ads.internal.util.client.n_2;
import com.google.android.gms.internal.ads.zzbww;

/**
 * When run, sends zze(1) to the callback. A null callback is skipped.
 */
public final class CallbackNotifier implements Runnable {
   public final zzbww callback;

   public CallbackNotifier(zzbww callback) {
      this.callback = callback;
   }

   @Override
   public final void run() {
      zzbww listener = this.callback;
      if(listener != null) {
         RemoteException error;
         try {
            listener.zze(1);
            return;
         } catch (RemoteException e) {
            error = e;
         }

         n_2.i("#007 Could not call remote method.", error);
      }

   }
}
