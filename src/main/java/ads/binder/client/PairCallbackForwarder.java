/*
 * Adapts PairListenerBase to a PairCallback by passing each forwarded pair of strings to the
 * delegate in the same order.
 */
package ads.binder.client;

import adcore.PairListenerBase;
import callback.PairCallback;

public final class PairCallbackForwarder extends PairListenerBase {
    public final PairCallback delegate;

    public PairCallbackForwarder(PairCallback pairCallback) {
        this.delegate = pairCallback;
    }

    @Override
    public final void forwardPair(String str, String str2) {
        this.delegate.onPair(str, str2);
    }
}
