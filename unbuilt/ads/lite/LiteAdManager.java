/*
 * Implements AdManagerStub as an ad manager that never loads: k5 sends the Google Play services
 * message to n_2.d, posts an AdManagerFailureNotifier built on this instance through f_2.b, and
 * returns false. Its only state is the zzbl listener stored by g3, which the static getListener
 * reads back. The other setters ignore their arguments, and the boolean queries E, L and d0 return
 * false. zzd returns an empty Bundle, and the remaining getters return null.
 */
package ads.lite;

import android.os.Bundle;

import com.google.android.gms.ads.internal.client.zzbi;
import com.google.android.gms.ads.internal.client.zzbl;
import com.google.android.gms.ads.internal.client.zzbo;
import com.google.android.gms.ads.internal.client.zzcc;
import com.google.android.gms.ads.internal.client.zzcm;
import com.google.android.gms.ads.internal.client.zzct;
import com.google.android.gms.ads.internal.client.zzdr;
import com.google.android.gms.ads.internal.client.zzdy;
import com.google.android.gms.ads.internal.client.zzeb;
import com.google.android.gms.ads.internal.util.client.f_2;
import com.google.android.gms.ads.internal.util.client.n_2;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.internal.ads.zzbag;
import com.google.android.gms.internal.ads.zzbdg;
import com.google.android.gms.internal.ads.zzbtn;
import com.google.android.gms.internal.ads.zzbtq;
import com.google.android.gms.internal.ads.zzbwc;

public final class LiteAdManager extends AdManagerStub {
   /**
    * Written only by g3 and read only through getListener; null until g3 runs, and null again if
    * g3 is passed null.
    */
   public zzbl listener;

   /**
    * Static accessor taking the manager as its argument; it returns the value g3 stored last, or
    * null if g3 was never called.
    */
   public static zzbl getListener(LiteAdManager adManager) {
      return adManager.listener;
   }

   @Override
   public final boolean E() {
      return false;
   }

   @Override
   public final void H3(AdManagerParams params) {
   }

   @Override
   public final void J4(zzbi listener) {
   }

   @Override
   public final boolean L() {
      return false;
   }

   @Override
   public final void L3(zzcm listener) {
   }

   @Override
   public final void M5(zzdr listener) {
   }

   @Override
   public final void N0(zzbtq listener, String value) {
   }

   @Override
   public final void O0(zzbwc listener) {
   }

   @Override
   public final void R2(AdSizeInfo adSize) {
   }

   @Override
   public final void S2(zzbag listener) {
   }

   @Override
   public final void V5(boolean enabled) {
   }

   @Override
   public final boolean d0() {
      return false;
   }

   @Override
   public final void d4(IObjectWrapper wrapper) {
   }

   @Override
   public final void e4(String value) {
   }

   @Override
   public final void f1(zzcc listener) {
   }

   /**
    * The last call wins. The value is readable later through getListener.
    */
   @Override
   public final void g3(zzbl listener) {
      this.listener = listener;
   }

   @Override
   public final IObjectWrapper j() {
      return null;
   }

   @Override
   public final void j3(String value) {
   }

   @Override
   public final boolean k5(AdRequestInfo request) {
      // Every k5 call repeats this message and posts a new notifier, whatever the request holds;
      // the request argument is never read.
      n_2.d("This app is using a lightweight version of the Google Mobile Ads SDK that requires the latest Google Play services to be installed, but Google Play services is either missing or out of date.");
      // The notifier is given this manager, the object whose listener field getListener reads.
      f_2.b.post(new AdManagerFailureNotifier(this));
      // False for every request, returned after the notifier has been handed to f_2.b.post.
      return false;
   }

   @Override
   public final void l() {
   }

   @Override
   public final void m() {
   }

   @Override
   public final void m3(AdManagerExtension extension) {
   }

   @Override
   public final void m4(zzbdg listener) {
   }

   @Override
   public final void p5(zzct listener) {
   }

   @Override
   public final void q() {
   }

   @Override
   public final void q1(AdManagerObserver observer) {
   }

   @Override
   public final void r1(zzbtn listener) {
   }

   @Override
   public final void s5(boolean enabled) {
   }

   @Override
   public final void t3(AdManagerConfig config) {
   }

   @Override
   public final void u() {
   }

   @Override
   public final void w0(AdRequestInfo request, zzbo callback) {
   }

   @Override
   public final void z() {
   }

   @Override
   public final Bundle zzd() {
      // A fresh empty Bundle, the only getter here that does not return null or false.
      return new Bundle();
   }

   @Override
   public final AdSizeInfo zzg() {
      return null;
   }

   @Override
   public final zzbl zzi() {
      // zzi returns null even after g3 has stored a listener; getListener is the only way to read
      // the stored value.
      return null;
   }

   @Override
   public final zzcm zzj() {
      return null;
   }

   @Override
   public final zzdy zzk() {
      return null;
   }

   @Override
   public final zzeb zzl() {
      return null;
   }

   @Override
   public final String zzr() {
      return null;
   }

   @Override
   public final String zzs() {
      return null;
   }

   @Override
   public final String zzt() {
      return null;
   }
}
