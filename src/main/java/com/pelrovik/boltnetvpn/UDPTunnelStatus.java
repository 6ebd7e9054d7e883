package com.pelrovik.boltnetvpn;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Vector;

public class UDPTunnelStatus {
    private static final Vector<UDPTunnelStatus.TunnelStateListener> tunnelStateListeners = new Vector<>();
    private static final long[] mLastByteCount = new long[]{0L, 0L};
    private static UDPTunnelStatus.TunnelState lastState = null;

    public UDPTunnelStatus() {
    }

    public static void addTunnelStateListener(UDPTunnelStatus.TunnelStateListener tunnelStateListener) {
        synchronized(tunnelStateListeners) {
            if (!tunnelStateListeners.contains(tunnelStateListener)) {
                tunnelStateListeners.add(tunnelStateListener);
                if (lastState != null) {
                    tunnelStateListener.onStateChanged(lastState);
                    tunnelStateListener.onByteTransferred(mLastByteCount[0], mLastByteCount[1]);
                }
            }

        }
    }

    public static void rmvTunnelStateListener(UDPTunnelStatus.TunnelStateListener tunnelStateListener) {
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

    public static synchronized void updateTransferredBytes(long txByte, long rxByte) {
        long[] byteCount = mLastByteCount;
        byteCount[0] += txByte;
        byteCount[1] += rxByte;
        synchronized(tunnelStateListeners) {
            Iterator<UDPTunnelStatus.TunnelStateListener> iterator = tunnelStateListeners.iterator();

            while(iterator.hasNext()) {
                UDPTunnelStatus.TunnelStateListener tunnelStateListener = iterator.next();
                tunnelStateListener.onByteTransferred(mLastByteCount[0], mLastByteCount[1]);
            }

        }
    }

    public static synchronized void updateState(UDPTunnelStatus.TunnelState tunnelState) {
        lastState = tunnelState;
        Iterator<UDPTunnelStatus.TunnelStateListener> iterator = Arrays.asList(tunnelStateListeners.toArray(new UDPTunnelStatus.TunnelStateListener[0])).iterator();

        while(iterator.hasNext()) {
            UDPTunnelStatus.TunnelStateListener tunnelStateListener = iterator.next();
            tunnelStateListener.onStateChanged(tunnelState);
        }

    }

    public static boolean isConnected() {
        return UDPTunnelStatus.TunnelState.CONNECTED.equals(lastState);
    }

    public static enum TunnelState {
        CONNECTING,
        CONNECTED,
        DISCONNECTED,
        AUTHENTICATION_FAILED;

        private TunnelState() {
        }
    }

    public interface TunnelStateListener {
        void onByteTransferred(long txBytes, long rxBytes);

        void onStateChanged(UDPTunnelStatus.TunnelState state);
    }
}
