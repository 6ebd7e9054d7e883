/*
 * Binder interface with a single callback carrying a custom template ad and a string.
 */
package ads.binder.client;

import android.os.IInterface;

public interface OnCustomClickListener extends IInterface {
    void onCustomClick(NativeCustomTemplateAd nativeCustomTemplateAd, String str);
}
