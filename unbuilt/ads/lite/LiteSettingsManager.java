/*
 * Implements SettingsManagerStub with no backing service: every setter discards its argument
 * except Z0, which stores the zzblu listener. The queries return fixed values: 1.0F from zze, an
 * empty string from zzf, an empty list from zzg and false from zzv. zzk sends a message to n_2.d
 * and posts a task that passes an empty list to the stored listener's y2, if a listener has been
 * stored by the time the task runs.
 */
package ads.lite;

import android.os.RemoteException;

import androidx.annotation.Nullable;

import com.google.android.gms.ads.internal.client.zzdl;
import com.google.android.gms.ads.internal.util.client.f_2;
import com.google.android.gms.ads.internal.util.client.n_2;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.internal.ads.zzblu;
import com.google.android.gms.internal.ads.zzbpe;

import java.util.Collections;
import java.util.List;

public final class LiteSettingsManager extends SettingsManagerStub {
   /**
    * Written by Z0 and read inside the task that zzk posts; if Z0 is never called the task finds
    * null and does nothing.
    */
   public zzblu initListener;

   @Override
   public final void H(@Nullable String value) {
   }

   @Override
   public final void J1(@Nullable String value, IObjectWrapper wrapper) {
   }

   @Override
   public final void R3(zzdl listener) {
   }

   @Override
   public final void X5(boolean enabled) {
   }

   @Override
   public final void Y(String value) {
   }

   @Override
   public final void Z0(zzblu listener) {
      this.initListener = listener;
   }

   @Override
   public final void a5(IObjectWrapper wrapper, String value) {
   }

   @Override
   public final void c2(SettingsConfig config) {
   }

   @Override
   public final void f0(boolean enabled) {
   }

   @Override
   public final void f3(String value) {
   }

   @Override
   public final void g0(float volume) {
   }

   @Override
   public final void u0(zzbpe options) {
   }

   @Override
   public final float zze() {
      return 1.0F;
   }

   @Override
   public final String zzf() {
      return "";
   }

   @Override
   public final List zzg() {
      return Collections.emptyList();
   }

   @Override
   public final void zzi() {
   }

   @Override
   public final void zzk() {
      n_2.d("The initialization is not processed because MobileAdsSettingsManager is not created successfully.");
      f_2.b.post(() -> {
         // The field is read when the posted task runs, not when zzk is called, so a listener
         // stored by Z0 in between is the one notified.
         zzblu listener = this.initListener;
         if(listener != null) {
            try {
               listener.y2(Collections.emptyList());
            } catch (RemoteException e) {
               // A RemoteException from y2 goes to n_2.h with a message and is not rethrown, so
               // the posted task ends normally.
               n_2.h("Could not notify onComplete event.", e);
            }
         }

      });
   }

   @Override
   public final boolean zzv() {
      return false;
   }
}
