/*
 * Gives callers an Rf whose methods have no effect. No wrapper, listener or int argument is read
 * or stored, so no state is kept between calls and they may come in any order.
 */
package ads.lite;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.internal.ads.Rf;
import com.google.android.gms.internal.ads.zzbft;

/**
 * Rf implementation that ignores every call. zzb returns null whatever name is given.
 */
public final class NativeAdViewDelegatePlaceholder extends Rf {
   @Override
   public final void E2(String value, IObjectWrapper wrapper) {
   }

   @Override
   public final void T0(IObjectWrapper wrapper, int value) {
   }

   @Override
   public final void X(IObjectWrapper wrapper) {
   }

   /**
    * Kept synchronized even with an empty body, so it still takes this object's lock.
    */
   @Override
   public final synchronized void Y0(IObjectWrapper wrapper) {
   }

   @Override
   public final void e5(IObjectWrapper wrapper) {
   }

   /**
    * The listener is dropped, so nothing passed here will ever be called back from this object.
    */
   @Override
   public final void u3(zzbft listener) {
   }

   @Override
   public final void y1(IObjectWrapper wrapper) {
   }

   @Override
   public final IObjectWrapper zzb(String value) {
      return null;
   }

   @Override
   public final void zzc() {
   }
}
