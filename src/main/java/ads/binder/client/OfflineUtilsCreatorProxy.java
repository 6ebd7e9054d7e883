/*
 * Client side of a creator interface. Its single call, code 1, sends a context wrapper, a
 * mediation service and an integer, then turns the returned binder into an OfflineUtils.
 */
package ads.binder.client;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import wrapper.ObjectWrapper;

public final class OfflineUtilsCreatorProxy extends BinderProxy implements OfflineUtilsCreator {
    public OfflineUtilsCreatorProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.ads.internal.offline.IOfflineUtilsCreator");
    }

    @Override
    public final OfflineUtils createOfflineUtils(ObjectWrapper objectWrapper, MediationServiceInterface mediationServiceInterface, int i) {
        Parcel data = obtainData();
        ParcelUtils.writeStrongInterface(data, objectWrapper);
        ParcelUtils.writeStrongInterface(data, mediationServiceInterface);
        // Written third, after both interfaces; the receiver reads fields in this order, so this
        // line must stay here.
        data.writeInt(250505300);
        Parcel reply = transactForResult(1, data);
        IBinder readStrongBinder = reply.readStrongBinder();
        OfflineUtils offlineUtils = null;
        // A null binder in the reply yields null; an in-process OfflineUtils is used directly, and
        // any other binder is wrapped in an OfflineUtilsProxy.
        if (readStrongBinder != null) {
            IInterface queryLocalInterface = readStrongBinder.queryLocalInterface("com.google.android.gms.ads.internal.offline.IOfflineUtils");
            if (queryLocalInterface instanceof OfflineUtils) {
                offlineUtils = (OfflineUtils) queryLocalInterface;
            } else {
                offlineUtils = new OfflineUtilsProxy(readStrongBinder);
            }
        }
        reply.recycle();
        return offlineUtils;
    }
}
