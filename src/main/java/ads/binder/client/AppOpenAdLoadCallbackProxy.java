/*
 * Wraps a remote binder as an app-open load callback under its descriptor and adds no methods.
 */
package ads.binder.client;

import android.os.IBinder;

public final class AppOpenAdLoadCallbackProxy extends BinderProxy implements AppOpenAdLoadCallback {
    public AppOpenAdLoadCallbackProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.ads.internal.appopen.client.IAppOpenAdLoadCallback");
    }
}
