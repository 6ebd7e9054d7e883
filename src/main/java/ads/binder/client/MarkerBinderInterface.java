/*
 * A binder interface type with no methods beyond IInterface's asBinder.
 */
package ads.binder.client;

import android.os.IInterface;

public interface MarkerBinderInterface extends IInterface {
}
