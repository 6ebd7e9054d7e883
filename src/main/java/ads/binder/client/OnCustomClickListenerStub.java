/*
 * Receiving side of the custom-click binder interface: dispatchTransaction unmarshals transaction
 * 1 into a template ad and a string and calls onCustomClick, while asInterface converts an IBinder
 * into the listener for callers.
 */
package ads.binder.client;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

public abstract class OnCustomClickListenerStub extends AbstractBinderStub implements OnCustomClickListener {
    public OnCustomClickListenerStub() {
        super("com.google.android.gms.ads.internal.formats.client.IOnCustomClickListener");
    }

    @Override
    public final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) {
        // Any other code returns false without reading the parcel.
        if (code != 1) {
            return false;
        }
        String readString;
        IBinder readStrongBinder = data.readStrongBinder();
        NativeCustomTemplateAd nativeCustomTemplateAd = null;
        // A null binder in the parcel yields a null ad; otherwise a local object is used as is and
        // a remote one is wrapped in a proxy.
        if (readStrongBinder != null) {
            IInterface queryLocalInterface = readStrongBinder.queryLocalInterface("com.google.android.gms.ads.internal.formats.client.INativeCustomTemplateAd");
            nativeCustomTemplateAd = queryLocalInterface instanceof NativeCustomTemplateAd ? (NativeCustomTemplateAd) queryLocalInterface : new NativeCustomTemplateAdProxy(readStrongBinder);
        }
        // Parcel reads are positional, so the binder must be read before the string.
        readString = data.readString();
        ParcelUtils.checkFullyRead(data);
        onCustomClick(nativeCustomTemplateAd, readString);
        reply.writeNoException();
        return true;
    }

    public static OnCustomClickListener asInterface(IBinder iBinder) {
        if (iBinder == null) {
            return null;
        }
        IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.ads.internal.formats.client.IOnCustomClickListener");
        return queryLocalInterface instanceof OnCustomClickListener ? (OnCustomClickListener) queryLocalInterface : new OnCustomClickListenerProxy(iBinder);
    }
}
