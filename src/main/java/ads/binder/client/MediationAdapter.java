/*
 * Contract for a mediation adapter reached over binder. It covers loading calls for banner,
 * interstitial, native, rewarded and app-open ads, lifecycle calls, context setters, and getters
 * for views, controllers and version bundles. MediationAdapterStub unpacks each incoming
 * transaction code into one of these methods and writes any result to the reply. Each method's
 * parameter order matches the order in which the stub reads its fields from the parcel.
 */
package ads.binder.client;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

import adcore.AdLoaderResult;
import adcore.AdRequestParcel;
import adcore.AdSizeParcel;
import wrapper.ObjectWrapper;

public interface MediationAdapter extends IInterface {
    void clearContext(ObjectWrapper objectWrapper) throws RemoteException;

    void destroy() throws RemoteException;

    /**
     * Like the other Bundle getters here, this is declared without RemoteException, so
     * implementations may not throw that checked exception; the stub serves it for code 19.
     */
    Bundle getAdInfo();

    AdLoaderResult getAdLoaderResult();

    Bundle getAdapterVersionInfo();

    BannerView getBannerView();

    BannerView getInterstitialView();

    NativeAdView getNativeAdView();

    NativeCustomTemplateAd getNativeTemplateAd();

    Bundle getSdkVersionInfo();

    VideoController getVideoController();

    ObjectWrapper getWrappedContext() throws RemoteException;

    boolean isInitialized() throws RemoteException;

    /**
     * Code 28 in the stub; the listener arrives null when the caller sent no listener binder.
     */
    void loadAppOpenAd(ObjectWrapper objectWrapper, AdRequestParcel adRequestParcel, String str, MediationAdapterListener mediationAdapterListener) throws RemoteException;

    void loadBannerAd(ObjectWrapper objectWrapper, AdSizeParcel adSizeParcel, AdRequestParcel adRequestParcel, String str, String str2, MediationAdapterListener mediationAdapterListener) throws RemoteException;

    void loadBannerWithSize(ObjectWrapper objectWrapper, AdSizeParcel adSizeParcel, AdRequestParcel adRequestParcel, String str, MediationAdapterListener mediationAdapterListener) throws RemoteException;

    void loadDisplayAd(AdRequestParcel adRequestParcel, String str, String str2) throws RemoteException;

    void loadInterstitial(ObjectWrapper objectWrapper, AdRequestParcel adRequestParcel, String str, MediationAdapterListener mediationAdapterListener) throws RemoteException;

    void loadInterstitialWithListener(ObjectWrapper objectWrapper, AdRequestParcel adRequestParcel, String str, MediationAdapterListener mediationAdapterListener) throws RemoteException;

    /**
     * Code 23; unlike the other native loads, it takes a ListenerInterface and a string list and
     * receives no request parcel.
     */
    void loadNativeAd(ObjectWrapper objectWrapper, ListenerInterface listenerInterface, List list) throws RemoteException;

    void loadNativeAdWithKeys(ObjectWrapper objectWrapper, AdRequestParcel adRequestParcel, String str, String str2, MediationAdapterListener mediationAdapterListener) throws RemoteException;

    /**
     * Code 14, the only load that also receives an options parcelable and a string list after the
     * listener.
     */
    void loadNativeAdWithOptions(ObjectWrapper objectWrapper, AdRequestParcel adRequestParcel, String str, String str2, MediationAdapterListener mediationAdapterListener, AdRequestOptions adRequestOptions, List list) throws RemoteException;

    void loadNativeAdWithSize(ObjectWrapper objectWrapper, AdSizeParcel adSizeParcel, AdRequestParcel adRequestParcel, String str, String str2, MediationAdapterListener mediationAdapterListener) throws RemoteException;

    void loadRewardedInterstitialWithListener(ObjectWrapper objectWrapper, AdRequestParcel adRequestParcel, String str, MediationAdapterListener mediationAdapterListener) throws RemoteException;

    void pause() throws RemoteException;

    void resume() throws RemoteException;

    void setContext(ObjectWrapper objectWrapper) throws RemoteException;

    /**
     * Code 25; the flag is read as a boolean from the parcel.
     */
    void setImmersiveMode(boolean z);

    /**
     * Code 31; the list holds items built by the TypedParcelable creator.
     */
    void setNativeAdOptions(ObjectWrapper objectWrapper, NativeOptions nativeOptions, List list) throws RemoteException;

    void setUserContext(ObjectWrapper objectWrapper);

    void showAdInterstitial() throws RemoteException;

    void showBanner(AdRequestParcel adRequestParcel, String str) throws RemoteException;

    void showRewardedAd(ObjectWrapper objectWrapper, AdRequestParcel adRequestParcel, String str, ListenerInterface listenerInterface, String str2) throws RemoteException;

    void stop() throws RemoteException;

    void unregisterView(ObjectWrapper objectWrapper) throws RemoteException;
}
