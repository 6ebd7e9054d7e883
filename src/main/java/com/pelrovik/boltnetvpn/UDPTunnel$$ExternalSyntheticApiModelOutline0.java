/*
 * Static helpers: m(String, CharSequence, int) builds a NotificationChannel, a class that exists
 * only on API 26 and later, and m() does nothing.
 */
package com.pelrovik.boltnetvpn;

import android.app.NotificationChannel;

public final class UDPTunnel$$ExternalSyntheticApiModelOutline0 {
    public static NotificationChannel m(String str, CharSequence charSequence, int importance) {
        return new NotificationChannel(str, charSequence, importance);
    }

    public static void m() {
    }
}
