/*
 * Sends OfflineUtils calls to a remote binder with transactWithoutResult, using codes 6, 1 and 3;
 * only the request parcel is filled and nothing is read back.
 */
package ads.binder.client;

import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;

import offline.ParcelableData;
import wrapper.ObjectWrapper;

public final class OfflineUtilsProxy extends BinderProxy implements OfflineUtils {

    public OfflineUtilsProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.ads.internal.offline.IOfflineUtils");
    }

    @Override
    public final void registerCallbacks(ObjectWrapper objectWrapper, ParcelableData parcelableData) {
        Parcel data = obtainData();
        // The wrapper is written before the parcelable data, which matches the order in which a
        // receiver must read them.
        ParcelUtils.writeStrongInterface(data, objectWrapper);
        ParcelUtils.writeParcelable(data, parcelableData);
        transactWithoutResult(6, data);
    }

    @Override
    public final void sendIntent(Intent intent) {
        Parcel data = obtainData();
        ParcelUtils.writeParcelable(data, intent);
        transactWithoutResult(1, data);
    }

    @Override
    public final void notifyReady() {
        transactWithoutResult(3, obtainData());
    }
}
