/*
 * Builds an app-open ad manager for ClientFactory from one fixed set of constructor arguments.
 * createFromClient passes them to zzcp.W5 with the context wrapped in an ObjectWrapper.
 * createFromRemote passes them to the factory from ClientApiBroker.getManagerFactory(api) with the
 * literal 4. createFallback calls ClientApiBroker.recordFallback with the tag "app_open" and
 * returns a new LiteAdManager, whose k5 never loads an ad.
 */
package ads.lite;

import android.content.Context;

import com.google.android.gms.ads.internal.client.zzcp;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.ads.zzbpe;

public final class AppOpenAdLoader extends ClientFactory {
   public final Context context;
   public final AdSizeInfo adSize;
   public final String adUnitId;
   public final ClientApiBroker api;
   public final zzbpe options;

   public AppOpenAdLoader(ClientApiBroker api, Context context, AdSizeInfo adSize, String adUnitId, zzbpe options) {
      this.context = context;
      this.adSize = adSize;
      this.adUnitId = adUnitId;
      this.options = options;
      this.api = api;
   }

   @Override
   public final Object createFallback() {
      ClientApiBroker.recordFallback(this.context, "app_open");
      return new LiteAdManager();
   }

   @Override
   public final Object createFromClient(zzcp client) {
      return client.W5(ObjectWrapper.wrap(this.context), this.adSize, this.adUnitId, this.options, 244410000);
   }

   @Override
   public final Object createFromRemote() {
      return ClientApiBroker.getManagerFactory(this.api).createAdManager(this.context, this.adSize, this.adUnitId, this.options, 4);
   }
}
