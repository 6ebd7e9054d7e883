/*
 * Binder contract for offline utilities: registering callbacks with a wrapper and data, sending an
 * intent, and signalling readiness.
 */
package ads.binder.client;

import android.content.Intent;
import android.os.IInterface;

import offline.ParcelableData;
import wrapper.ObjectWrapper;

public interface OfflineUtils extends IInterface {
    void notifyReady();

    void registerCallbacks(ObjectWrapper objectWrapper, ParcelableData parcelableData);

    void sendIntent(Intent intent);
}
