/*
 * Process-wide status hub kept in static fields. Listeners register and unregister, and setState
 * records the latest ConnectionState and pushes it to each registered listener. A newly added
 * listener is brought up to date at once with the stored state and both traffic values.
 */
package com.pelrovik.boltnetvpn;

import java.util.Vector;

/**
 * Static status bus that notifies registered listeners of connection state changes.
 */
public abstract class VpnStatusManager {

    public enum ConnectionState {
        CONNECTING,
        CONNECTED,
        DISCONNECTED,
        AUTHENTICATION_FAILED
    }

    public interface StatusListener {
        void onStateChanged(ConnectionState state);
        void onTrafficUpdate(long txSpeed, long rxSpeed);
    }

    public static final Vector<StatusListener> listeners = new Vector<>();
    public static final long[] trafficCounters = {0L, 0L};
    public static ConnectionState state = null;

    public static void addListener(StatusListener listener) {
        synchronized (listeners) {
            // Duplicate registrations are ignored, and the replay happens only after some state
            // has been set.
            if (!listeners.contains(listener)) {
                listeners.add(listener);
                if (state != null) {
                    listener.onStateChanged(state);
                    // Index 0 is passed as txSpeed and index 1 as rxSpeed.
                    listener.onTrafficUpdate(trafficCounters[0], trafficCounters[1]);
                }
            }
        }
    }

    public static void removeListener(StatusListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public static synchronized void setState(ConnectionState newState) {
        state = newState;
        // Looping over an array copy lets a listener add or remove listeners inside its callback
        // without disturbing this loop.
        for (StatusListener listener : listeners.toArray(new StatusListener[0])) {
            listener.onStateChanged(newState);
        }
    }


}
