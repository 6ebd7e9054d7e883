/*
 * Turns an IBinder into an OverlayCreator, returning null for null, the local object when one is
 * attached under the overlay creator descriptor, and otherwise an OverlayCreatorProxy.
 */
package ads.binder.client;

import android.os.IBinder;
import android.os.IInterface;

public abstract class OverlayCreatorStub extends AbstractBinderStub implements OverlayCreator {
    public static OverlayCreator asInterface(IBinder iBinder) {
        if (iBinder == null) {
            return null;
        }
        IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.ads.internal.overlay.client.IAdOverlayCreator");
        return queryLocalInterface instanceof OverlayCreator ? (OverlayCreator) queryLocalInterface : new OverlayCreatorProxy(iBinder);
    }

    protected OverlayCreatorStub() {
        super(null);
    }
}
