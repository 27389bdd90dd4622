/*
 * Base for zzdd implementations under the IMuteThisAdListener descriptor; its static asInterface
 * turns an IBinder into a zzdd.
 */
package ads.lite;

import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.ads.internal.client.zzdd;
import com.google.android.gms.internal.ads.Ga;

public abstract class MuteThisAdListenerStub extends Ga implements zzdd {
   /**
    * Returns null for a null binder. If queryLocalInterface finds a zzdd registered in this
    * process, that object is returned. Any other binder is wrapped in a new
    * MuteThisAdListenerProxy.
    */
   public static zzdd asInterface(IBinder binder) {
      if(binder == null) {
         return null;
      } else {
         IInterface local = binder.queryLocalInterface("com.google.android.gms.ads.internal.client.IMuteThisAdListener");
         return local instanceof zzdd?(zzdd)local:new MuteThisAdListenerProxy(binder);
      }
   }

   protected MuteThisAdListenerStub() {
      super("com.google.android.gms.ads.internal.client.IMuteThisAdListener");
   }
}
