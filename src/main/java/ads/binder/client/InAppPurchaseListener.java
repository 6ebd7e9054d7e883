/*
 * Binder interface type for in-app purchase listener callbacks; it declares no methods.
 */
package ads.binder.client;

import android.os.IInterface;

public interface InAppPurchaseListener extends IInterface {
}
