/*
 * Turns an IBinder into an InAppPurchaseListener: null gives null, an object attached in this
 * process under the descriptor is returned directly, and any other binder is wrapped in a proxy.
 */
package ads.binder.client;

import android.os.IBinder;
import android.os.IInterface;

public abstract class InAppPurchaseListenerStub extends AbstractBinderStub implements InAppPurchaseListener {
    public static InAppPurchaseListener asInterface(IBinder iBinder) {
        if (iBinder == null) {
            return null;
        }
        IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.ads.internal.purchase.client.IInAppPurchaseListener");
        return queryLocalInterface instanceof InAppPurchaseListener ? (InAppPurchaseListener) queryLocalInterface : new InAppPurchaseListenerProxy(iBinder);
    }

    protected InAppPurchaseListenerStub() {
        super(null);
    }
}
