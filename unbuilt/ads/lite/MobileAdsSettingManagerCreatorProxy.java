/*
 * Asks the object behind a binder for a setting manager: the constructor hands the binder and
 * interface descriptor to Fa, and createSettingManager fills a parcel from E0, passes it with code
 * 1 to R0, and returns the strong binder read from the reply.
 */
package ads.lite;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.internal.ads.Fa;
import com.google.android.gms.internal.ads.Ha;

/**
 * Binder proxy for the IMobileAdsSettingManagerCreator interface named below.
 */
public final class MobileAdsSettingManagerCreatorProxy extends Fa implements IInterface {
   public MobileAdsSettingManagerCreatorProxy(IBinder binder) {
      super(binder, "com.google.android.gms.ads.internal.client.IMobileAdsSettingManagerCreator");
   }

   /**
    * The version argument is ignored, and 244410000 is always written after the wrapper as part of
    * transaction 1.
    */
   public final IBinder createSettingManager(IObjectWrapper wrapper, int version) {
      Parcel data = this.E0();
      Ha.f(data, wrapper);
      data.writeInt(244410000);
      Parcel reply = this.R0(1, data);
      IBinder binder = reply.readStrongBinder();
      // Once recycled, the reply must not be touched. The returned binder may be null.
      reply.recycle();
      return binder;
   }
}
