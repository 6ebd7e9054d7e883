/*
 * Relays a mediation load failure to a remote listener, naming in the log the class of the adapter
 * given to the constructor, then reporting the error as a parcel, as code plus message, and as
 * code alone.
 */
package ads.binder.client;

import android.os.RemoteException;

import errors.LoadError;
import logging.AdLog;
import mediation.AdNetworkAdapter;
import mediation.MediationLoadCallback;

public final class MediationAdErrorHandler implements MediationLoadCallback {
    /**
     * Its class name labels the warning line.
     */
    public final AdNetworkAdapter adapterCallback;
    public final MediationAdapterHost adapterHost;
    public final MediationAdapterListener listener;

    public MediationAdErrorHandler(MediationAdapterHost adapterHost, MediationAdapterListener listener, AdNetworkAdapter adapter) {
        this.listener = listener;
        this.adapterCallback = adapter;
        this.adapterHost = adapterHost;
    }

    @Override
    public final void onFailure(LoadError error) {
        // A RemoteException from any listener call skips the remaining calls and is only logged.
        try {
            AdLog.warn(this.adapterCallback.getClass().getCanonicalName() + "failed to load mediation ad: ErrorCode = " + error.getCode() + ". ErrorMessage = " + error.getMessage() + ". ErrorDomain = " + error.getDomain());
            this.listener.onAdFailedWithError(error.toErrorParcel());
            this.listener.onAdFailedWithMessage(error.getCode(), error.getMessage());
            this.listener.onAdFailedToLoad(error.getCode());
        } catch (RemoteException remoteException) {
            AdLog.error("", remoteException);
        }
    }
}
