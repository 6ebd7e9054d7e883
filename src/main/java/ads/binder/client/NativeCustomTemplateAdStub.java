/*
 * Converts a binder into a NativeCustomTemplateAd. Null stays null, an in-process object
 * registered under the descriptor is returned as is, and any other binder gets a
 * NativeCustomTemplateAdProxy.
 */
package ads.binder.client;

import android.os.IBinder;
import android.os.IInterface;

public abstract class NativeCustomTemplateAdStub extends AbstractBinderStub implements NativeCustomTemplateAd {
    protected NativeCustomTemplateAdStub() {
        super(null);
    }

    public static NativeCustomTemplateAd asNativeCustomTemplateAd(IBinder iBinder) {
        if (iBinder == null) {
            return null;
        }
        IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.ads.internal.formats.client.INativeCustomTemplateAd");
        if (queryLocalInterface instanceof NativeCustomTemplateAd) {
            return (NativeCustomTemplateAd) queryLocalInterface;
        }
        return new NativeCustomTemplateAdProxy(iBinder);
    }
}
