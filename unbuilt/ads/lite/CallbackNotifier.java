/*
 * Runnable that, when run, calls zze(1) on the stored zzbww if it is not null; a RemoteException
 * is handed to n_2.i with a message and not rethrown.
 */
package ads.lite;

import android.os.RemoteException;

import com.google.android.gms.ads.internal.util.client.n_2;
import com.google.android.gms.internal.ads.zzbww;

public final class CallbackNotifier implements Runnable {
   public final zzbww callback;

   public CallbackNotifier(zzbww callback) {
      this.callback = callback;
   }

   @Override
   public final void run() {
      if(callback != null) {
         try {
            callback.zze(1);
         } catch (RemoteException e) {
            n_2.i("#007 Could not call remote method.", e);
         }
      }

   }
}
