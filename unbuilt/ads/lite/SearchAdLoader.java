/*
 * Supplies the three ways a ClientFactory can build a search ad manager: a zzcp client call, the
 * broker's remote manager factory, or a LiteAdManager that refuses every load. Unlike the other ad
 * loaders, it holds no zzbpe options.
 */
package ads.lite;

import android.content.Context;

import com.google.android.gms.ads.internal.client.zzcp;
import com.google.android.gms.dynamic.ObjectWrapper;

/**
 * Search loader without options. createFromClient omits them, and createFromRemote passes null
 * with type 3.
 */
public final class SearchAdLoader extends ClientFactory {
   public final Context context;
   public final AdSizeInfo adSize;
   public final String adUnitId;
   public final ClientApiBroker api;

   public SearchAdLoader(ClientApiBroker api, Context context, AdSizeInfo adSize, String adUnitId) {
      this.context = context;
      this.adSize = adSize;
      this.adUnitId = adUnitId;
      this.api = api;
   }

   @Override
   public final Object createFallback() {
      // Records a "search" fallback before returning the do-nothing LiteAdManager.
      ClientApiBroker.recordFallback(this.context, "search");
      return new LiteAdManager();
   }

   @Override
   public final Object createFromClient(zzcp client) {
      // B1 receives the same fixed 244410000 that the other loaders pass to their client calls.
      return client.B1(ObjectWrapper.wrap(this.context), this.adSize, this.adUnitId, 244410000);
   }

   @Override
   public final Object createFromRemote() {
      // Type 3 must stay distinct from the banner (1), interstitial (2) and app open (4) types.
      return ClientApiBroker.getManagerFactory(this.api).createAdManager(this.context, this.adSize, this.adUnitId, null, 3);
   }
}
