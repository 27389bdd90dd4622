/*
 * Implements Am so that both load entry points, G3 and p3, fail at once. Each hands its callback
 * to notifyLoadFailure, which sends the Google Play services message to n_2.d and posts a
 * CallbackNotifier that calls zze(1) on the callback. The listener and flag setters discard their
 * arguments and k returns false. zzb returns an empty Bundle, zzc and zzd return null, and zze
 * returns an empty string.
 */
package ads.lite;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.google.android.gms.ads.internal.client.zzdo;
import com.google.android.gms.ads.internal.client.zzdr;
import com.google.android.gms.ads.internal.client.zzdy;
import com.google.android.gms.ads.internal.util.client.f_2;
import com.google.android.gms.ads.internal.util.client.n_2;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.internal.ads.Am;
import com.google.android.gms.internal.ads.Gm;
import com.google.android.gms.internal.ads.Nm;
import com.google.android.gms.internal.ads.zzbwm;
import com.google.android.gms.internal.ads.zzbws;
import com.google.android.gms.internal.ads.zzbww;

public final class LiteAdLoadCallbacks extends Am {
   /**
    * Shared by G3 and p3 and static, so LiteAdLoadCallbacks holds no state. A null callback is
    * still posted; CallbackNotifier checks for null itself. The request argument of either load
    * method is never read, so every request ends the same way.
    */
   public static void notifyLoadFailure(zzbww callback) {
      n_2.d("This app is using a lightweight version of the Google Mobile Ads SDK that requires the latest Google Play services to be installed, but Google Play services is either missing or out of date.");
      f_2.b.post(new CallbackNotifier(callback));
   }

   @Override
   public final void G3(AdRequestInfo request, zzbww callback) {
      notifyLoadFailure(callback);
   }

   @Override
   public final void R1(boolean enabled) {
   }

   @Override
   public final void X1(zzdr listener) {
   }

   @Override
   public final void c1(Gm listener) {
   }

   @Override
   public final boolean k() {
      return false;
   }

   @Override
   public final void p3(AdRequestInfo request, zzbww callback) {
      notifyLoadFailure(callback);
   }

   @Override
   public final void q4(IObjectWrapper wrapper, boolean enabled) {
   }

   @Override
   public final void r3(zzdo listener) {
   }

   @Override
   public final void v4(Nm listener) {
   }

   @Override
   public final void y4(zzbws listener) {
   }

   @Override
   public final Bundle zzb() {
      // A new empty Bundle on each call rather than null.
      return new Bundle();
   }

   @Override
   public final zzdy zzc() {
      return null;
   }

   @Override
   @Nullable
   public final zzbwm zzd() {
      return null;
   }

   @Override
   public final String zze() {
      return "";
   }

   @Override
   public final void zzm(IObjectWrapper wrapper) {
   }
}
