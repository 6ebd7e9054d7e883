/*
 * Binder interface that takes a wrapped object and returns an overlay as an IBinder.
 */
package ads.binder.client;

import android.os.IBinder;
import android.os.IInterface;

import wrapper.ObjectWrapper;

public interface OverlayCreator extends IInterface {
    IBinder createOverlay(ObjectWrapper objectWrapper);
}
