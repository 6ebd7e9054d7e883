// Stand-in for the OpenVPN engine's preference wrapper, over SharedPreferences.
package net.openvpn.openvpn;

import android.content.SharedPreferences;

public class PrefUtil {
    private final SharedPreferences prefs;

    public PrefUtil(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public boolean contains_key(String key) {
        return prefs.contains(key);
    }

    public void set_string(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public void set_boolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }
}
