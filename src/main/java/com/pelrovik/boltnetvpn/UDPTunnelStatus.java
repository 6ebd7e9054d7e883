/*
 * Publishes tunnel state and cumulative byte counts to registered listeners through static
 * methods. The last state and running totals are kept, so a listener registered after the first
 * state update gets both replayed at once. updateState and updateTransferredBytes are synchronized
 * on the class and call listeners on the caller's thread; isConnected compares the last state with
 * CONNECTED.
 */
package com.pelrovik.boltnetvpn;

import java.util.Iterator;
import java.util.Vector;

public class UDPTunnelStatus {
    private static final Vector<TunnelStateListener> tunnelStateListeners = new Vector<>();
    /**
     * Running totals: index 0 counts transmitted bytes, index 1 received bytes.
     */
    private static final long[] mLastByteCount = new long[]{0L, 0L};
    /**
     * Null until the first updateState; it decides whether a new listener gets a replay.
     */
    private static TunnelState lastState = null;

    public static void addTunnelStateListener(TunnelStateListener tunnelStateListener) {
        synchronized(tunnelStateListeners) {
            // Duplicate registrations are ignored, so a listener receives each event once.
            if (!tunnelStateListeners.contains(tunnelStateListener)) {
                tunnelStateListeners.add(tunnelStateListener);
                if (lastState != null) {
                    tunnelStateListener.onStateChanged(lastState);
                    tunnelStateListener.onByteTransferred(mLastByteCount[0], mLastByteCount[1]);
                }
            }

        }
    }

    public static void rmvTunnelStateListener(TunnelStateListener tunnelStateListener) {
        synchronized(tunnelStateListeners) {
            tunnelStateListeners.remove(tunnelStateListener);
        }
    }

    public static void updateByteTx(long txByte) {
        updateTransferredBytes(txByte, 0L);
    }

    public static void updateByteRx(long rxByte) {
        updateTransferredBytes(0L, rxByte);
    }

    /**
     * Deltas are added to the totals: updateByteTx(100) followed by updateByteRx(40) leaves 100
     * and 40, and listeners receive those totals, not the deltas.
     */
    public static synchronized void updateTransferredBytes(long txByte, long rxByte) {
        mLastByteCount[0] += txByte;
        mLastByteCount[1] += rxByte;
        synchronized(tunnelStateListeners) {
            Iterator<TunnelStateListener> iterator = tunnelStateListeners.iterator();

            while(iterator.hasNext()) {
                TunnelStateListener tunnelStateListener = iterator.next();
                tunnelStateListener.onByteTransferred(mLastByteCount[0], mLastByteCount[1]);
            }

        }
    }

    public static synchronized void updateState(TunnelState tunnelState) {
        lastState = tunnelState;
        // Notifies over an array snapshot, so a listener that adds or removes listeners inside its
        // callback does not disturb the loop.
        for (TunnelStateListener tunnelStateListener : tunnelStateListeners.toArray(new TunnelStateListener[0])) {
            tunnelStateListener.onStateChanged(tunnelState);
        }

    }

    public static boolean isConnected() {
        return TunnelState.CONNECTED.equals(lastState);
    }

    public enum TunnelState {
        CONNECTING,
        CONNECTED,
        DISCONNECTED,
        AUTHENTICATION_FAILED
    }

    public interface TunnelStateListener {
        void onByteTransferred(long txBytes, long rxBytes);

        void onStateChanged(TunnelState state);
    }
}
