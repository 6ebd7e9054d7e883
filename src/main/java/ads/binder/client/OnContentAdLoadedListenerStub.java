/*
 * Converts an IBinder into an OnContentAdLoadedListener: null in gives null out, a local object
 * attached under the listener descriptor is used directly, and any other binder gets a proxy.
 */
package ads.binder.client;

import android.os.IBinder;
import android.os.IInterface;

public abstract class OnContentAdLoadedListenerStub extends AbstractBinderStub implements OnContentAdLoadedListener {
    public static OnContentAdLoadedListener asInterface(IBinder iBinder) {
        if (iBinder == null) {
            return null;
        }
        IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.ads.internal.formats.client.IOnContentAdLoadedListener");
        return queryLocalInterface instanceof OnContentAdLoadedListener ? (OnContentAdLoadedListener) queryLocalInterface : new OnContentAdLoadedListenerProxy(iBinder);
    }

    protected OnContentAdLoadedListenerStub() {
        super(null);
    }
}
