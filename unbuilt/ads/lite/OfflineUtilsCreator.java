/*
 * Provides ClientFactory's three ways of getting a zzbsx from a context and zzbpe options; the api
 * argument is accepted but not stored. createFromClient passes the wrapped context and options to
 * zzcp.g5. createFromRemote gives q_2.b the context, the DynamiteOfflineUtilsCreatorImpl class
 * name and a converter that passes the binder to dl.a6. It casts the result to zzbta and calls W
 * on it. createFallback returns null, so there is no local substitute.
 */
package ads.lite;

import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;

import androidx.annotation.Nullable;

import com.google.android.gms.ads.internal.client.zzcp;
import com.google.android.gms.ads.internal.util.client.p_2;
import com.google.android.gms.ads.internal.util.client.q_2;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.ads.dl;
import com.google.android.gms.internal.ads.zzbpe;
import com.google.android.gms.internal.ads.zzbsx;
import com.google.android.gms.internal.ads.zzbta;

public final class OfflineUtilsCreator extends ClientFactory {
   public final Context context;
   public final zzbpe options;

   public OfflineUtilsCreator(ClientApiBroker api, Context context, zzbpe options) {
      this.context = context;
      this.options = options;
   }

   @Override
   @Nullable
   public final Object createFallback() {
      return null;
   }

   @Override
   public final Object createFromClient(zzcp client) {
      return client.g5(ObjectWrapper.wrap(this.context), this.options, 244410000);
   }

   @Override
   @Nullable
   public final Object createFromRemote() {
      IObjectWrapper wrapper = ObjectWrapper.wrap(this.context);
      // Null from the start so the catch can fall through to the return. Exceptions other than
      // p_2, RemoteException and NullPointerException, such as a ClassCastException from the zzbta
      // cast, are not caught and still propagate.
      zzbsx offlineUtils = null;
      try {
         offlineUtils = ((zzbta) q_2.b(this.context,
               "com.google.android.gms.ads.DynamiteOfflineUtilsCreatorImpl", binder -> dl.a6((IBinder) binder)))
               .W(wrapper, this.options, 244410000);
      } catch (p_2 | RemoteException | NullPointerException e) {
         // Any failure leaves the result null.
      }
      return offlineUtils;
   }
}
