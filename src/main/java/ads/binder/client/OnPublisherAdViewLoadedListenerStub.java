/*
 * Converts an IBinder into an OnPublisherAdViewLoadedListener: null returns null, an object
 * attached locally under the descriptor is returned as is, and any other binder is wrapped in a
 * proxy so calls cross the binder.
 */
package ads.binder.client;

import android.os.IBinder;
import android.os.IInterface;

public abstract class OnPublisherAdViewLoadedListenerStub extends AbstractBinderStub implements OnPublisherAdViewLoadedListener {
    public static OnPublisherAdViewLoadedListener asInterface(IBinder iBinder) {
        if (iBinder == null) {
            return null;
        }
        IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.ads.internal.formats.client.IOnPublisherAdViewLoadedListener");
        return queryLocalInterface instanceof OnPublisherAdViewLoadedListener ? (OnPublisherAdViewLoadedListener) queryLocalInterface : new OnPublisherAdViewLoadedListenerProxy(iBinder);
    }

    protected OnPublisherAdViewLoadedListenerStub() {
        super(null);
    }
}
