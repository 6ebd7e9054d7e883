/*
 * Supplies the stored app settings JSON text from SharedPreferences, or an empty JSON object when
 * none is stored.
 */
package ads.binder.client;

import android.content.SharedPreferences;

public final class AppSettingsSupplier implements SettingsSupplier {

    /** Property name of the SharedPreferences entry for the application settings. */
    static final String APPEND = "app_settings_json";
    /**
     * Returned by get when the entry is absent, so parsers of the result get an empty object.
     */
    private static final String APPEND2 = "{}";

    public final SharedPreferences preferences;

    public AppSettingsSupplier(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    @Override
    public final Object get() {
        return preferences.getString(APPEND, APPEND2);
    }
}
