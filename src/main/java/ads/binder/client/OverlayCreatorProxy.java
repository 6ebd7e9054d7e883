/*
 * Caller-side proxy: createOverlay writes the wrapped object, sends transaction 1 and returns the
 * binder read from the reply.
 */
package ads.binder.client;

import android.os.IBinder;
import android.os.Parcel;

import wrapper.ObjectWrapper;

public final class OverlayCreatorProxy extends BinderProxy implements OverlayCreator {
    public OverlayCreatorProxy(IBinder binder) {
        super(binder, "com.google.android.gms.ads.internal.overlay.client.IAdOverlayCreator");
    }

    @Override
    public final IBinder createOverlay(ObjectWrapper objectWrapper) {
        Parcel data = obtainData();
        ParcelUtils.writeInterface(data, objectWrapper);
        Parcel reply = transactAndReadReply(1, data);
        IBinder readStrongBinder = reply.readStrongBinder();
        // The reply parcel is recycled only after the binder has been read from it.
        reply.recycle();
        return readStrongBinder;
    }
}
