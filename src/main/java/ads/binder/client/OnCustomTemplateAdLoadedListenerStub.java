/*
 * Receiving side of the custom-template-ad-loaded interface: dispatchTransaction turns transaction
 * 1 into an onCustomTemplateAdLoaded call, and asInterface turns an IBinder into the listener,
 * giving null for null, the local object when one is attached, or a proxy.
 */
package ads.binder.client;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

public abstract class OnCustomTemplateAdLoadedListenerStub extends AbstractBinderStub implements OnCustomTemplateAdLoadedListener {
    public OnCustomTemplateAdLoadedListenerStub() {
        super("com.google.android.gms.ads.internal.formats.client.IOnCustomTemplateAdLoadedListener");
    }

    @Override
    public final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) {
        // Other transaction codes return false before anything is read from the parcel.
        if (code != 1) {
            return false;
        }
        String str = "com.google.android.gms.ads.internal.formats.client.INativeCustomTemplateAd";
        NativeCustomTemplateAd nativeCustomTemplateAd = null;
        IBinder readStrongBinder = data.readStrongBinder();
        // A null binder gives a null ad; a local template ad object is used directly, and any
        // other binder is wrapped in a proxy.
        if (readStrongBinder != null) {
            IInterface queryLocalInterface = readStrongBinder.queryLocalInterface(str);
            nativeCustomTemplateAd = queryLocalInterface instanceof NativeCustomTemplateAd ? (NativeCustomTemplateAd) queryLocalInterface : new NativeCustomTemplateAdProxy(readStrongBinder);
        }
        ParcelUtils.checkFullyRead(data);
        onCustomTemplateAdLoaded(nativeCustomTemplateAd);
        // Reached only after the callback returns, so an exception thrown by the callback leaves
        // this marker unwritten.
        reply.writeNoException();
        return true;
    }

    public static OnCustomTemplateAdLoadedListener asInterface(IBinder iBinder) {
        if (iBinder == null) {
            return null;
        }
        IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.ads.internal.formats.client.IOnCustomTemplateAdLoadedListener");
        return queryLocalInterface instanceof OnCustomTemplateAdLoadedListener ? (OnCustomTemplateAdLoadedListener) queryLocalInterface : new OnCustomTemplateAdLoadedListenerProxy(iBinder);
    }
}
