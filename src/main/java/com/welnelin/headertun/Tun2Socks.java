/*
 * Java side of a native tun2socks library. A static initializer loads the library, and Start
 * records the tunnel parameters in static fields and hands a detached VPN interface descriptor to
 * the native runTun2Socks. Stop calls the native terminateTun2Socks, and logTun2Socks writes a
 * level, channel and message to the Android log. All state is static, so there is one shared
 * configuration for the class.
 */
package com.welnelin.headertun;

import android.os.ParcelFileDescriptor;
import android.util.Log;

/**
 *  Bridge to the native tun2socks library.
 */
public class Tun2Socks {
	
	static private final String TAG = Tun2Socks.class.getSimpleName();
	private static final boolean LOGD = true;
	
	static private ParcelFileDescriptor mVpnInterfaceFileDescriptor;
	static private int mVpnInterfaceMTU;
	static private String mVpnIpAddress;
	static private String mVpnNetMask;
	static private String mSocksServerAddress;
	static private String mUdpgwServerAddress;
	static private boolean mUdpgwTransparentDNS;
	static private boolean mLibLoaded;
	static private Thread mThread;
	
	static {
		System.loadLibrary("tun2socks");
		mLibLoaded = true;
	}
	
	public static void Start(
		ParcelFileDescriptor vpnInterfaceFileDescriptor,
		int vpnInterfaceMTU,
		String vpnIpAddress,
		String vpnNetMask,
		String socksServerAddress,
		String udpgwServerAddress,
		boolean udpgwTransparentDNS)
	{
		if (!mLibLoaded) {
			System.loadLibrary("tun2socks");
			mLibLoaded = true;
		}
		mVpnInterfaceFileDescriptor = vpnInterfaceFileDescriptor;
		mVpnInterfaceMTU = vpnInterfaceMTU;
		mVpnIpAddress = vpnIpAddress;
		mVpnNetMask = vpnNetMask;
		mSocksServerAddress = socksServerAddress;
		mUdpgwServerAddress = udpgwServerAddress;
		mUdpgwTransparentDNS = udpgwTransparentDNS;
		// With a null descriptor, Start still records the parameters but runs nothing native.
		if (mVpnInterfaceFileDescriptor != null) {

			// The fd should only be detached once we are sure we will use it,
			// or it will be leaked.
			int detachedFd = vpnInterfaceFileDescriptor.detachFd();
			// With this detachment, the vpnInterfaceFileDescriptor object's
			// finalizer and close() methods will have no effect.

			runTun2Socks(
				detachedFd,
				mVpnInterfaceMTU,
				mVpnIpAddress,
				mVpnNetMask,
				mSocksServerAddress,
				mUdpgwServerAddress,
				mUdpgwTransparentDNS ? 1 : 0);
		
		}
		
		return;

	}

	public static void Stop()
	{
		terminateTun2Socks();
	}

	public static void logTun2Socks(String level, String channel, String msg)
	{
		String logString = level + "(" + channel + "): " + msg;
		// Only a level exactly equal to ERROR goes to Log.e; every other level, including
		// lowercase error, goes to Log.d.
		if (level.compareTo("ERROR") == 0) {
			Log.e(TAG, logString);
		} else {
			Log.d(TAG, logString);
		}
	}

	/**
	 * The native entry takes the descriptor as a plain int and the transparent-DNS flag as 1 or 0,
	 * matching how Start converts them.
	 */
	public static native int runTun2Socks(
		int vpnInterfaceFileDescriptor,
		int vpnInterfaceMTU,
		String vpnIpAddress,
		String vpnNetMask,
		String socksServerAddress,
		String udpgwServerAddress,
		int udpgwTransparentDNS);

	public static native void terminateTun2Socks();
}
