/*
 * Converts an IBinder into a PlayStorePurchaseListener: a null binder gives null, a listener
 * attached locally under the descriptor is returned directly, and any other binder is wrapped in a
 * PlayStorePurchaseListenerProxy.
 */
package ads.binder.client;

import android.os.IBinder;
import android.os.IInterface;

public abstract class PlayStorePurchaseListenerStub extends AbstractBinderStub implements PlayStorePurchaseListener {
    public static PlayStorePurchaseListener asInterface(IBinder iBinder) {
        if (iBinder == null) {
            return null;
        }
        IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.ads.internal.purchase.client.IPlayStorePurchaseListener");
        return queryLocalInterface instanceof PlayStorePurchaseListener ? (PlayStorePurchaseListener) queryLocalInterface : new PlayStorePurchaseListenerProxy(iBinder);
    }

    protected PlayStorePurchaseListenerStub() {
        super(null);
    }
}
