package ads.binder.client;

import android.content.SharedPreferences;

public final class FlagConfigSupplier implements SettingsSupplier {

    /** Property name of the SharedPreferences entry for the flag configuration. */
    static final String APPEND = "flag_configuration";

    public final SharedPreferences preferences;

    /** Constructor for the flag configuration supplier. */
    public FlagConfigSupplier(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    @Override
    public final Object get() {
        // An absent entry reads as an empty JSON object. A non-string entry throws
        // ClassCastException.
        return preferences.getString(APPEND, "{}");
    }
}
