/*
 * Builds a banner ad manager for ClientFactory from the same five constructor arguments as the
 * app-open and interstitial loaders. createFromClient goes through zzcp.E5 with the context
 * wrapped in an ObjectWrapper. createFromRemote goes through
 * ClientApiBroker.getManagerFactory(api).createAdManager. createFallback tags the fallback
 * "banner" before returning a new LiteAdManager.
 */
package ads.lite;

import android.content.Context;

import com.google.android.gms.ads.internal.client.zzcp;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.ads.zzbpe;

public final class BannerAdLoader extends ClientFactory {
   public final Context context;
   public final AdSizeInfo adSize;
   public final String adUnitId;
   public final ClientApiBroker api;
   public final zzbpe options;

   public BannerAdLoader(ClientApiBroker api, Context context, AdSizeInfo adSize, String adUnitId, zzbpe options) {
      this.context = context;
      this.adSize = adSize;
      this.adUnitId = adUnitId;
      this.options = options;
      this.api = api;
   }

   @Override
   public final Object createFallback() {
      ClientApiBroker.recordFallback(this.context, "banner");
      return new LiteAdManager();
   }

   @Override
   public final Object createFromClient(zzcp client) {
      return client.E5(ObjectWrapper.wrap(this.context), this.adSize, this.adUnitId, this.options, 244410000);
   }

   @Override
   public final Object createFromRemote() {
      // Only this literal differs from the other two loaders' remote path: banner passes 1,
      // interstitial 2 and app open 4.
      return ClientApiBroker.getManagerFactory(this.api).createAdManager(this.context, this.adSize, this.adUnitId, this.options, 1);
   }
}
