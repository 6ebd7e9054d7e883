/*
 * Receives mediation adapter calls from other processes and turns each transaction code into a
 * call on the MediationAdapter methods that a subclass supplies. AbstractBinderStub.onTransact
 * checks the interface token and then calls dispatchTransaction. That method reads the arguments
 * from the data parcel in the sender's order, turns listener binders into local objects or
 * proxies, and invokes the method. It then writes a no-exception header followed by any result
 * into the reply. Codes 15, 16 and 22 are answered here without calling the subclass.
 */
package ads.binder.client;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;

import adcore.AdLoaderResult;
import adcore.AdRequestParcel;
import adcore.AdSizeParcel;
import wrapper.ObjectWrapper;

public abstract class MediationAdapterStub extends AbstractBinderStub implements MediationAdapter {
    /**
     * Attaches this object under the adapter descriptor, so queryLocalInterface on it returns this
     * object in-process and user-range calls must carry the same token.
     */
    public MediationAdapterStub() {
        super("com.google.android.gms.ads.internal.mediation.client.IMediationAdapter");
    }

    /**
     * Returns true once a known code has been read, run and answered, and false for any other
     * code, so the caller of onTransact sees it as unhandled. Each case must keep the exact order
     * and types the sender wrote, because a parcel is read sequentially and one misplaced read
     * shifts every later field.
     */
    @Override
    public final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Declared once for the whole switch and assigned in each case that reads an adapter
        // listener binder.
        MediationAdapterListener serviceInterface;
        // The code values are fixed by the sender; renumbering a case breaks callers that still
        // use the old number.
        switch (code) {
            // Code 1 reads a wrapper, an ad size, a request, one string and a listener binder, and
            // passes them in that order to loadBannerWithSize.
            case 1: {
                ObjectWrapper objectWrapper = ObjectWrapper.ObjectWrapperStub.asObjectWrapper(data.readStrongBinder());
                // Parcelables are rebuilt through their CREATOR by ParcelUtils.readParcelable and
                // cast to the expected type.
                AdSizeParcel adSize = (AdSizeParcel) ParcelUtils.readParcelable(data, AdSizeParcel.CREATOR);
                AdRequestParcel adRequest = (AdRequestParcel) ParcelUtils.readParcelable(data, AdRequestParcel.CREATOR);
                String value = data.readString();
                IBinder binder = data.readStrongBinder();
                // A missing listener binder becomes a null listener, so the load method must
                // accept null.
                if (binder == null) {
                    serviceInterface = null;
                } else {
                    // If the binder lives in this process, queryLocalInterface returns the
                    // registered MediationAdapterListener and it is used directly. A binder from
                    // another process yields no such object and is wrapped in
                    // MediationAdapterListenerProxy, so its calls go back across binder. Every
                    // other case that reads an adapter listener repeats this.
                    IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.ads.internal.mediation.client.IMediationAdapterListener");
                    if (localInterface instanceof MediationAdapterListener) {
                        serviceInterface = (MediationAdapterListener) localInterface;
                    } else {
                        serviceInterface = new MediationAdapterListenerProxy(binder);
                    }
                }
                // Runs after the last read and before the adapter method, so whatever it checks
                // about leftover input is settled before any side effect.
                ParcelUtils.enforceNoDataAvail(data);
                loadBannerWithSize(objectWrapper, adSize, adRequest, value, serviceInterface);
                // The header goes first because the caller reads it before any value; if the
                // method throws, this line is skipped and the exception leaves
                // dispatchTransaction.
                reply.writeNoException();
                return true;
            }
            case 2: {
                // Code 2 reads no arguments, and the returned wrapper is written after the header
                // as a strong interface.
                ObjectWrapper wrappedContext = getWrappedContext();
                reply.writeNoException();
                ParcelUtils.writeStrongInterface(reply, wrappedContext);
                return true;
            }
            // Code 3 uses the code 1 layout without the ad size and ends in
            // loadInterstitialWithListener.
            case 3: {
                ObjectWrapper objectWrapper = ObjectWrapper.ObjectWrapperStub.asObjectWrapper(data.readStrongBinder());
                AdRequestParcel adRequest = (AdRequestParcel) ParcelUtils.readParcelable(data, AdRequestParcel.CREATOR);
                String value = data.readString();
                IBinder binder = data.readStrongBinder();
                if (binder == null) {
                    serviceInterface = null;
                } else {
                    IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.ads.internal.mediation.client.IMediationAdapterListener");
                    if (localInterface instanceof MediationAdapterListener) {
                        serviceInterface = (MediationAdapterListener) localInterface;
                    } else {
                        serviceInterface = new MediationAdapterListenerProxy(binder);
                    }
                }
                ParcelUtils.enforceNoDataAvail(data);
                loadInterstitialWithListener(objectWrapper, adRequest, value, serviceInterface);
                reply.writeNoException();
                return true;
            }
            // Codes 4, 5, 8, 9 and 12 read nothing and reply with only the header.
            case 4:
                resume();
                reply.writeNoException();
                return true;
            case 5:
                pause();
                reply.writeNoException();
                return true;
            // Code 6 is like code 1 but has two strings before the listener; the first string read
            // becomes the first string argument of loadNativeAdWithSize.
            case 6: {
                ObjectWrapper objectWrapper = ObjectWrapper.ObjectWrapperStub.asObjectWrapper(data.readStrongBinder());
                AdSizeParcel adSize = (AdSizeParcel) ParcelUtils.readParcelable(data, AdSizeParcel.CREATOR);
                AdRequestParcel adRequest = (AdRequestParcel) ParcelUtils.readParcelable(data, AdRequestParcel.CREATOR);
                String first = data.readString();
                String second = data.readString();
                IBinder binder = data.readStrongBinder();
                if (binder == null) {
                    serviceInterface = null;
                } else {
                    IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.ads.internal.mediation.client.IMediationAdapterListener");
                    if (localInterface instanceof MediationAdapterListener) {
                        serviceInterface = (MediationAdapterListener) localInterface;
                    } else {
                        serviceInterface = new MediationAdapterListenerProxy(binder);
                    }
                }
                ParcelUtils.enforceNoDataAvail(data);
                loadNativeAdWithSize(objectWrapper, adSize, adRequest, first, second, serviceInterface);
                reply.writeNoException();
                return true;
            }
            // Code 7 is code 6 without the ad size.
            case 7: {
                ObjectWrapper objectWrapper = ObjectWrapper.ObjectWrapperStub.asObjectWrapper(data.readStrongBinder());
                AdRequestParcel adRequest = (AdRequestParcel) ParcelUtils.readParcelable(data, AdRequestParcel.CREATOR);
                String first = data.readString();
                String second = data.readString();
                IBinder binder = data.readStrongBinder();
                if (binder == null) {
                    serviceInterface = null;
                } else {
                    IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.ads.internal.mediation.client.IMediationAdapterListener");
                    if (localInterface instanceof MediationAdapterListener) {
                        serviceInterface = (MediationAdapterListener) localInterface;
                    } else {
                        serviceInterface = new MediationAdapterListenerProxy(binder);
                    }
                }
                ParcelUtils.enforceNoDataAvail(data);
                loadNativeAdWithKeys(objectWrapper, adRequest, first, second, serviceInterface);
                reply.writeNoException();
                return true;
            }
            case 8:
                showAdInterstitial();
                reply.writeNoException();
                return true;
            case 9:
                destroy();
                reply.writeNoException();
                return true;
            // Code 10 is the only case with a string after the listener: wrapper, request, string,
            // ListenerInterface, string. Its listener is resolved by
            // ListenerStub.asListenerInterface instead of the inline lookup used for adapter
            // listeners.
            case 10: {
                ObjectWrapper objectWrapper = ObjectWrapper.ObjectWrapperStub.asObjectWrapper(data.readStrongBinder());
                AdRequestParcel adRequest = (AdRequestParcel) ParcelUtils.readParcelable(data, AdRequestParcel.CREATOR);
                String first = data.readString();
                ListenerInterface listenerInterface = ListenerStub.asListenerInterface(data.readStrongBinder());
                String second = data.readString();
                ParcelUtils.enforceNoDataAvail(data);
                showRewardedAd(objectWrapper, adRequest, first, listenerInterface, second);
                reply.writeNoException();
                return true;
            }
            // Code 11 starts with the request parcel and reads no wrapper or listener.
            case 11: {
                AdRequestParcel adRequest = (AdRequestParcel) ParcelUtils.readParcelable(data, AdRequestParcel.CREATOR);
                String value = data.readString();
                ParcelUtils.enforceNoDataAvail(data);
                showBanner(adRequest, value);
                reply.writeNoException();
                return true;
            }
            case 12:
                stop();
                reply.writeNoException();
                return true;
            case 13: {
                // Code 13 encodes the flag as an int, so true is written as 1 and false as 0.
                boolean isInitialized = isInitialized();
                reply.writeNoException();
                ClassLoader classLoader = ParcelUtils.classLoader;
                reply.writeInt(isInitialized ? 1 : 0);
                return true;
            }
            // Code 14 reads the code 7 layout, then an AdRequestOptions parcelable and a string
            // list, in that order after the listener.
            case 14: {
                ObjectWrapper objectWrapper = ObjectWrapper.ObjectWrapperStub.asObjectWrapper(data.readStrongBinder());
                AdRequestParcel adRequest = (AdRequestParcel) ParcelUtils.readParcelable(data, AdRequestParcel.CREATOR);
                String first = data.readString();
                String second = data.readString();
                IBinder binder = data.readStrongBinder();
                if (binder == null) {
                    serviceInterface = null;
                } else {
                    IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.ads.internal.mediation.client.IMediationAdapterListener");
                    if (localInterface instanceof MediationAdapterListener) {
                        serviceInterface = (MediationAdapterListener) localInterface;
                    } else {
                        serviceInterface = new MediationAdapterListenerProxy(binder);
                    }
                }
                // The options object is read after the listener binder, so it cannot move ahead of
                // it unless the sender's write order changes too.
                AdRequestOptions adRequestOptions = (AdRequestOptions) ParcelUtils.readParcelable(data, AdRequestOptions.CREATOR);
                // createStringArrayList builds a new list from the parcel and returns null when
                // the sender wrote a null list.
                ArrayList<String> list = data.createStringArrayList();
                ParcelUtils.enforceNoDataAvail(data);
                loadNativeAdWithOptions(objectWrapper, adRequest, first, second, serviceInterface, adRequestOptions, list);
                reply.writeNoException();
                return true;
            }
            // Codes 15 and 16 call no adapter method; the reply is the header plus a null strong
            // interface.
            case 15:
                reply.writeNoException();
                ParcelUtils.writeStrongInterface(reply, null);
                return true;
            case 16:
                reply.writeNoException();
                ParcelUtils.writeStrongInterface(reply, null);
                return true;
            // Codes 17 to 19 return Bundles written by writeReplyParcelable rather than as
            // binders.
            case 17: {
                Bundle sdkVersionInfo = getSdkVersionInfo();
                reply.writeNoException();
                ParcelUtils.writeReplyParcelable(reply, sdkVersionInfo);
                return true;
            }
            case 18: {
                Bundle adapterVersionInfo = getAdapterVersionInfo();
                reply.writeNoException();
                ParcelUtils.writeReplyParcelable(reply, adapterVersionInfo);
                return true;
            }
            case 19: {
                Bundle adInfo = getAdInfo();
                reply.writeNoException();
                ParcelUtils.writeReplyParcelable(reply, adInfo);
                return true;
            }
            // Code 20 reads only a request and two strings, with no wrapper or listener.
            case 20: {
                AdRequestParcel adRequest = (AdRequestParcel) ParcelUtils.readParcelable(data, AdRequestParcel.CREATOR);
                String first = data.readString();
                String second = data.readString();
                ParcelUtils.enforceNoDataAvail(data);
                loadDisplayAd(adRequest, first, second);
                reply.writeNoException();
                return true;
            }
            // Codes 21, 30, 37 and 39 each read one wrapper and pass it to setUserContext,
            // setContext, clearContext or unregisterView, respectively.
            case 21: {
                ObjectWrapper objectWrapper = ObjectWrapper.ObjectWrapperStub.asObjectWrapper(data.readStrongBinder());
                ParcelUtils.enforceNoDataAvail(data);
                setUserContext(objectWrapper);
                reply.writeNoException();
                return true;
            }
            // Code 22 calls nothing and always writes 0, which the code 13 encoding reads as
            // false.
            case 22: {
                reply.writeNoException();
                ClassLoader classLoader = ParcelUtils.classLoader;
                reply.writeInt(0);
                return true;
            }
            // Code 23 reads a wrapper, a ListenerInterface resolved by ListenerStub and a string
            // list, then calls loadNativeAd.
            case 23: {
                ObjectWrapper objectWrapper = ObjectWrapper.ObjectWrapperStub.asObjectWrapper(data.readStrongBinder());
                ListenerInterface listenerInterface = ListenerStub.asListenerInterface(data.readStrongBinder());
                ArrayList<String> arrayList = data.createStringArrayList();
                ParcelUtils.enforceNoDataAvail(data);
                loadNativeAd(objectWrapper, listenerInterface, arrayList);
                reply.writeNoException();
                return true;
            }
            // Codes 24, 26, 27 and 36 write the returned object after the header as a strong
            // interface.
            case 24: {
                NativeCustomTemplateAd nativeTemplateAd = getNativeTemplateAd();
                reply.writeNoException();
                ParcelUtils.writeStrongInterface(reply, nativeTemplateAd);
                return true;
            }
            case 25: {
                // Code 25 reads its single boolean through ParcelUtils.readBoolean before the
                // leftover-input check.
                boolean enabled = ParcelUtils.readBoolean(data);
                ParcelUtils.enforceNoDataAvail(data);
                setImmersiveMode(enabled);
                reply.writeNoException();
                return true;
            }
            case 26: {
                AdLoaderResult adLoaderResult = getAdLoaderResult();
                reply.writeNoException();
                ParcelUtils.writeStrongInterface(reply, adLoaderResult);
                return true;
            }
            case 27: {
                NativeAdView nativeAdView = getNativeAdView();
                reply.writeNoException();
                ParcelUtils.writeStrongInterface(reply, nativeAdView);
                return true;
            }
            // Code 28 has the same layout as code 3 but runs loadAppOpenAd; only the code tells
            // them apart.
            case 28: {
                ObjectWrapper objectWrapper = ObjectWrapper.ObjectWrapperStub.asObjectWrapper(data.readStrongBinder());
                AdRequestParcel adRequest = (AdRequestParcel) ParcelUtils.readParcelable(data, AdRequestParcel.CREATOR);
                String value = data.readString();
                IBinder binder = data.readStrongBinder();
                if (binder == null) {
                    serviceInterface = null;
                } else {
                    IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.ads.internal.mediation.client.IMediationAdapterListener");
                    if (localInterface instanceof MediationAdapterListener) {
                        serviceInterface = (MediationAdapterListener) localInterface;
                    } else {
                        serviceInterface = new MediationAdapterListenerProxy(binder);
                    }
                }
                ParcelUtils.enforceNoDataAvail(data);
                loadAppOpenAd(objectWrapper, adRequest, value, serviceInterface);
                reply.writeNoException();
                return true;
            }
            // Any code without a case, such as 0, 29 or 40, returns false without further reads
            // and without writing a reply.
            default:
                return false;
            case 30: {
                ObjectWrapper objectWrapper = ObjectWrapper.ObjectWrapperStub.asObjectWrapper(data.readStrongBinder());
                ParcelUtils.enforceNoDataAvail(data);
                setContext(objectWrapper);
                reply.writeNoException();
                return true;
            }
            // Code 31 reads a wrapper, a NativeOptions resolved by NativeOptionsStub and a list
            // built with the TypedParcelable creator.
            case 31: {
                ObjectWrapper objectWrapper = ObjectWrapper.ObjectWrapperStub.asObjectWrapper(data.readStrongBinder());
                NativeOptions nativeOptions = NativeOptionsStub.asNativeOptions(data.readStrongBinder());
                // createTypedArrayList builds each element through TypedParcelable.CREATOR, and a
                // list the sender wrote as null comes back null.
                ArrayList<TypedParcelable> list = data.createTypedArrayList(TypedParcelable.CREATOR);
                ParcelUtils.enforceNoDataAvail(data);
                setNativeAdOptions(objectWrapper, nativeOptions, list);
                reply.writeNoException();
                return true;
            }
            // Code 32 also shares the code 3 layout and ends in loadInterstitial.
            case 32: {
                ObjectWrapper objectWrapper = ObjectWrapper.ObjectWrapperStub.asObjectWrapper(data.readStrongBinder());
                AdRequestParcel adRequest = (AdRequestParcel) ParcelUtils.readParcelable(data, AdRequestParcel.CREATOR);
                String value = data.readString();
                IBinder binder = data.readStrongBinder();
                if (binder == null) {
                    serviceInterface = null;
                } else {
                    IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.ads.internal.mediation.client.IMediationAdapterListener");
                    if (localInterface instanceof MediationAdapterListener) {
                        serviceInterface = (MediationAdapterListener) localInterface;
                    } else {
                        serviceInterface = new MediationAdapterListenerProxy(binder);
                    }
                }
                ParcelUtils.enforceNoDataAvail(data);
                loadInterstitial(objectWrapper, adRequest, value, serviceInterface);
                reply.writeNoException();
                return true;
            }
            // Codes 33 and 34 write the returned BannerView as a parcelable, unlike the interface
            // getters.
            case 33: {
                BannerView bannerView = getBannerView();
                reply.writeNoException();
                ParcelUtils.writeReplyParcelable(reply, bannerView);
                return true;
            }
            case 34: {
                BannerView interstitialView = getInterstitialView();
                reply.writeNoException();
                ParcelUtils.writeReplyParcelable(reply, interstitialView);
                return true;
            }
            // Code 35 repeats the code 6 layout but runs loadBannerAd.
            case 35: {
                ObjectWrapper objectWrapper = ObjectWrapper.ObjectWrapperStub.asObjectWrapper(data.readStrongBinder());
                AdSizeParcel adSize = (AdSizeParcel) ParcelUtils.readParcelable(data, AdSizeParcel.CREATOR);
                AdRequestParcel adRequest = (AdRequestParcel) ParcelUtils.readParcelable(data, AdRequestParcel.CREATOR);
                String first = data.readString();
                String second = data.readString();
                IBinder binder = data.readStrongBinder();
                if (binder == null) {
                    serviceInterface = null;
                } else {
                    IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.ads.internal.mediation.client.IMediationAdapterListener");
                    if (localInterface instanceof MediationAdapterListener) {
                        serviceInterface = (MediationAdapterListener) localInterface;
                    } else {
                        serviceInterface = new MediationAdapterListenerProxy(binder);
                    }
                }
                ParcelUtils.enforceNoDataAvail(data);
                loadBannerAd(objectWrapper, adSize, adRequest, first, second, serviceInterface);
                reply.writeNoException();
                return true;
            }
            case 36: {
                VideoController videoController = getVideoController();
                reply.writeNoException();
                ParcelUtils.writeStrongInterface(reply, videoController);
                return true;
            }
            case 37: {
                ObjectWrapper objectWrapper = ObjectWrapper.ObjectWrapperStub.asObjectWrapper(data.readStrongBinder());
                ParcelUtils.enforceNoDataAvail(data);
                clearContext(objectWrapper);
                reply.writeNoException();
                return true;
            }
            // Code 38 shares the code 3 layout and runs loadRewardedInterstitialWithListener.
            case 38: {
                ObjectWrapper objectWrapper = ObjectWrapper.ObjectWrapperStub.asObjectWrapper(data.readStrongBinder());
                AdRequestParcel adRequest = (AdRequestParcel) ParcelUtils.readParcelable(data, AdRequestParcel.CREATOR);
                String value = data.readString();
                IBinder binder = data.readStrongBinder();
                if (binder == null) {
                    serviceInterface = null;
                } else {
                    IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.ads.internal.mediation.client.IMediationAdapterListener");
                    if (localInterface instanceof MediationAdapterListener) {
                        serviceInterface = (MediationAdapterListener) localInterface;
                    } else {
                        serviceInterface = new MediationAdapterListenerProxy(binder);
                    }
                }
                ParcelUtils.enforceNoDataAvail(data);
                loadRewardedInterstitialWithListener(objectWrapper, adRequest, value, serviceInterface);
                reply.writeNoException();
                return true;
            }
            case 39: {
                ObjectWrapper objectWrapper = ObjectWrapper.ObjectWrapperStub.asObjectWrapper(data.readStrongBinder());
                ParcelUtils.enforceNoDataAvail(data);
                unregisterView(objectWrapper);
                reply.writeNoException();
                return true;
            }
        }
    }
}
