/*
 * Converts a binder to OfflineUtils. Null gives null, an in-process OfflineUtils registered under
 * the descriptor is returned directly, and any other binder is wrapped in an OfflineUtilsProxy.
 */
package ads.binder.client;

import android.os.IBinder;
import android.os.IInterface;

public abstract class OfflineUtilsStub extends AbstractBinderStub implements OfflineUtils {
    protected OfflineUtilsStub() {
        super(null);
    }

    public static OfflineUtils asOfflineUtils(IBinder iBinder) {
        if (iBinder == null) {
            return null;
        }
        IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.ads.internal.offline.IOfflineUtils");
        if (queryLocalInterface instanceof OfflineUtils) {
            return (OfflineUtils) queryLocalInterface;
        }
        return new OfflineUtilsProxy(iBinder);
    }
}
