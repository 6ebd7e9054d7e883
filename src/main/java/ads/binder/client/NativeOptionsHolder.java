/*
 * Implements the native mediation callback by holding the native ad options given at construction.
 */
package ads.binder.client;

import mediation.NativeMediationCallback;

public final class NativeOptionsHolder implements NativeMediationCallback {
    public final NativeOptions options;

    public NativeOptionsHolder(MediationAdapterHost adapterHost, NativeOptions options) {
        this.options = options;
    }
}
