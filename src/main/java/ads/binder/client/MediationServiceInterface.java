/*
 * Binder contract, queried by a string, for adapter info, an adapter and two boolean checks.
 */
package ads.binder.client;

import android.os.IInterface;
import android.os.RemoteException;

public interface MediationServiceInterface extends IInterface {
    AdapterInfo getAdapterInfo(String str) throws RemoteException;

    MediationAdapter getMediationAdapter(String str) throws RemoteException;

    boolean hasAdapterCredentials(String str);

    boolean isAdapterAvailable(String str);
}
