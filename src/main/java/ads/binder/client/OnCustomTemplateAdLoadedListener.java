/*
 * Binder interface with one callback delivering a loaded custom template ad.
 */
package ads.binder.client;

import android.os.IInterface;

public interface OnCustomTemplateAdLoadedListener extends IInterface {
    void onCustomTemplateAdLoaded(NativeCustomTemplateAd nativeCustomTemplateAd);
}
