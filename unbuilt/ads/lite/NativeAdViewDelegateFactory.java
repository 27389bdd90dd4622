/*
 * Builds a native ad view delegate for one fixed pair of FrameLayouts in one of three ways:
 * createFromClient asks a zzcp client API, createFromRemote either loads a creator by class name
 * or falls back to the broker's own creator, and createFallback yields a placeholder. The layouts,
 * context and broker are set once in the constructor and shared by all three methods, so each
 * method sees the same primary and secondary pair.
 */
package ads.lite;

import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import com.google.android.gms.ads.internal.client.zzcp;
import com.google.android.gms.ads.internal.util.client.p_2;
import com.google.android.gms.ads.internal.util.client.q_2;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.ads.Bl;
import com.google.android.gms.internal.ads.Rf;
import com.google.android.gms.internal.ads.Uf;
import com.google.android.gms.internal.ads.ke;
import com.google.android.gms.internal.ads.zzbgd;

/**
 * Produces a native ad view delegate for a primary and a secondary FrameLayout.
 * createFallback records a fallback and returns a placeholder.
 */
public final class NativeAdViewDelegateFactory extends ClientFactory {
    /**
     * Supplies the delegate creator for createFromRemote when the flag is off, and holds the error
     * reporter that is replaced when the remote path fails.
     */
    public final ClientApiBroker clientBroker;
    public final FrameLayout primaryLayout;
    public final FrameLayout secondaryLayout;
    /**
     * Used to wrap for the remote creator, to pass to the broker's creator and to label fallbacks.
     */
    public final Context context;

    public NativeAdViewDelegateFactory(ClientApiBroker broker, FrameLayout primaryLayout, FrameLayout secondaryLayout, Context context) {
        super();
        this.primaryLayout = primaryLayout;
        this.secondaryLayout = secondaryLayout;
        this.context = context;
        this.clientBroker = broker;
    }

    @Override
    public final Object createFallback() {
        ClientApiBroker.recordFallback(context, "native_ad_view_delegate");
        return new NativeAdViewDelegatePlaceholder();
    }

    /**
     * primaryLayout is wrapped first and secondaryLayout second, the same order
     * createFromRemote uses.
     */
    @Override
    public final Object createFromClient(zzcp clientApi) {
        return clientApi.s1(ObjectWrapper.wrap(primaryLayout), ObjectWrapper.wrap(secondaryLayout));
    }

    @Override
    @Nullable
    public final Object createFromRemote() {
        // Runs before the flag is read on every call to createFromRemote.
        ke.a(context);
        // When the flag is on, the delegate comes from the dynamically loaded creator; otherwise the broker builds it.
        if ((Boolean) ClientSingletons.getFlags().a(ke.Ba)) {
            try {
                IObjectWrapper contextWrapper = ObjectWrapper.wrap(context);
                IObjectWrapper primaryWrapper = ObjectWrapper.wrap(primaryLayout);
                IObjectWrapper secondaryWrapper = ObjectWrapper.wrap(secondaryLayout);
                // H2 gets the wrapped context first, then primary and secondary, so the layout
                // order matches createFromClient and the broker path.
                return Rf.a6(((zzbgd) q_2.b(context,
                        "com.google.android.gms.ads.ChimeraNativeAdViewDelegateCreatorImpl",
                        binder -> Uf.a6((IBinder) binder))).H2(contextWrapper,
                        primaryWrapper, secondaryWrapper, 244410000));
            } catch (p_2 | RemoteException | NullPointerException e) {
                // On any of the three caught failures, the broker's error reporter is replaced
                // with Bl.c(context) before the exception is reported. Null is returned instead of
                // trying the broker path, which is why the method is @Nullable.
                ClientApiBroker.setErrorReporter(clientBroker, Bl.c(context));
                ClientApiBroker.getErrorReporter(clientBroker).b(e, "ClientApiBroker.createNativeAdViewDelegate");
                return null;
            }
        }
        // Reached only when the flag is off; exceptions from this creator are not caught here.
        return ClientApiBroker.getNativeAdViewDelegateCreator(clientBroker).a(context, primaryLayout, secondaryLayout);
    }
}
