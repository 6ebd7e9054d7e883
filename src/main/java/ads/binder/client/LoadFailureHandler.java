/*
 * Sends a mediation load failure to a remote listener after logging the adapter's class and the
 * error's code, message and domain; the error goes out as a parcel, then as code plus message,
 * then as the code alone.
 */
package ads.binder.client;

import android.os.RemoteException;

import errors.LoadError;
import logging.AdLog;
import mediation.MediationLoadCallback;

public final class LoadFailureHandler implements MediationLoadCallback {
    public final MediationAdapterListener listener;
    public final MediationAdapterHost adapterHost;

    public LoadFailureHandler(MediationAdapterHost adapterHost, MediationAdapterListener listener) {
        this.listener = listener;
        this.adapterHost = adapterHost;
    }

    @Override
    public final void onFailure(LoadError error) {
        // A RemoteException from one listener call skips the calls after it; it is logged and
        // swallowed here.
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
