/*
 * Passes a mediation load failure on to a remote listener: the adapter's class and the error's
 * code, message and domain are logged, then the error is reported as a parcel, as code with
 * message, and as the code by itself.
 */
package ads.binder.client;

import android.os.RemoteException;

import errors.LoadError;
import logging.AdLog;
import mediation.MediationLoadCallback;

public final class ErrorForwardingHandler implements MediationLoadCallback {
    public final MediationAdapterListener listener;
    public final MediationAdapterHost adapterHost;

    public ErrorForwardingHandler(MediationAdapterHost adapterHost, MediationAdapterListener listener) {
        this.listener = listener;
        this.adapterHost = adapterHost;
    }

    @Override
    public final void onFailure(LoadError error) {
        // If a listener call throws RemoteException, the later calls are skipped and the exception
        // is logged rather than rethrown.
        try {
            AdLog.warn(MediationAdapterHost.getAdapter(this.adapterHost).getClass().getCanonicalName() + "failed to loaded mediation ad: ErrorCode = " + error.getCode() + ". ErrorMessage = " + error.getMessage() + ". ErrorDomain = " + error.getDomain());
            this.listener.onAdFailedWithError(error.toErrorParcel());
            this.listener.onAdFailedWithMessage(error.getCode(), error.getMessage());
            this.listener.onAdFailedToLoad(error.getCode());
        } catch (RemoteException remoteException) {
            AdLog.error("", remoteException);
        }
    }
}
