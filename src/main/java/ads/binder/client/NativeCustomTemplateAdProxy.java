/*
 * Client side of the native custom template ad interface. Each method fills a data parcel from
 * obtainData, sends it with a fixed transaction code through transactForResult, reads the result
 * from the reply and recycles the reply before returning.
 */
package ads.binder.client;

import android.os.IBinder;
import android.os.Parcel;

import wrapper.ObjectWrapper;

public final class NativeCustomTemplateAdProxy extends BinderProxy implements NativeCustomTemplateAd {
    public NativeCustomTemplateAdProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.ads.internal.formats.client.INativeCustomTemplateAd");
    }

    @Override
    public final ObjectWrapper getAdMedia() {
        Parcel reply = transactForResult(9, obtainData());
        ObjectWrapper objectWrapper = ObjectWrapper.ObjectWrapperStub.asObjectWrapper(reply.readStrongBinder());
        reply.recycle();
        return objectWrapper;
    }

    @Override
    public final String getTemplateId() {
        Parcel reply = transactForResult(4, obtainData());
        String readString = reply.readString();
        reply.recycle();
        return readString;
    }

    @Override
    public final boolean recordImpression(ObjectWrapper objectWrapper) {
        Parcel data = obtainData();
        ParcelUtils.writeStrongInterface(data, objectWrapper);
        // Code 10 carries the wrapper, and the boolean result is read before the reply is
        // recycled.
        Parcel reply = transactForResult(10, data);
        boolean result = ParcelUtils.readBoolean(reply);
        reply.recycle();
        return result;
    }
}
