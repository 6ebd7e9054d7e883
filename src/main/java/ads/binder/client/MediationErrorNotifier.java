/*
 * Notifies a remote listener of a mediation load failure: the adapter's class and the error
 * details are logged first, then the error is sent as a parcel, as code and message, and as the
 * code.
 */
package ads.binder.client;

import android.os.RemoteException;

import errors.LoadError;
import logging.AdLog;
import mediation.MediationLoadCallback;

public final class MediationErrorNotifier implements MediationLoadCallback {
    public final MediationAdapterListener listener;
    public final MediationAdapterHost adapterHost;

    public MediationErrorNotifier(MediationAdapterHost adapterHost, MediationAdapterListener listener) {
        this.listener = listener;
        this.adapterHost = adapterHost;
    }

    @Override
    public final void onFailure(LoadError error) {
        // When a listener call throws RemoteException, the calls after it do not run and the
        // exception is logged instead of propagated.
        try {
            AdLog.warn(MediationAdapterHost.getAdapter(this.adapterHost).getClass().getCanonicalName() + "failed to load mediation ad: ErrorCode = " + error.getCode() + ". ErrorMessage = " + error.getMessage() + ". ErrorDomain = " + error.getDomain());
            this.listener.onAdFailedWithError(error.toErrorParcel());
            this.listener.onAdFailedWithMessage(error.getCode(), error.getMessage());
            this.listener.onAdFailedToLoad(error.getCode());
        } catch (RemoteException remoteException) {
            AdLog.error("", remoteException);
        }
    }
}
