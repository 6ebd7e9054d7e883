/*
 * Reports a mediation load failure to a remote listener: it writes a warning with the adapter
 * class, error code, message and domain, then sends the error as a parcel, as code plus message,
 * and as the bare code.
 */
package ads.binder.client;

import android.os.RemoteException;

import errors.LoadError;
import logging.AdLog;
import mediation.MediationLoadCallback;

public final class ErrorReportingHandler implements MediationLoadCallback {
    public final MediationAdapterListener listener;
    public final MediationAdapterHost adapterHost;

    public ErrorReportingHandler(MediationAdapterHost adapterHost, MediationAdapterListener listener) {
        this.listener = listener;
        this.adapterHost = adapterHost;
    }

    @Override
    public final void onFailure(LoadError error) {
        // A RemoteException stops the remaining listener calls at that point; it is logged and
        // onFailure returns normally.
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
