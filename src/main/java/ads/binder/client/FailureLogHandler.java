/*
 * Logs a mediation load failure with the adapter's class and the error's code, message and domain,
 * then hands the error to a remote listener in three forms in fixed order: parcel, code with
 * message, code alone.
 */
package ads.binder.client;

import android.os.RemoteException;

import errors.LoadError;
import logging.AdLog;
import mediation.MediationLoadCallback;

public final class FailureLogHandler implements MediationLoadCallback {
    public final MediationAdapterListener listener;
    public final MediationAdapterHost adapterHost;

    public FailureLogHandler(MediationAdapterHost adapterHost, MediationAdapterListener listener) {
        this.listener = listener;
        this.adapterHost = adapterHost;
    }

    @Override
    public final void onFailure(LoadError error) {
        // Any RemoteException raised by the listener ends the sequence early and is only logged,
        // so the caller never sees it.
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
