/*
 * Reads typed values from SharedPreferences, retrying with a second stored type when the first
 * typed getter throws ClassCastException.
 */
package ads.binder.client;

import android.content.SharedPreferences;

public final class PreferencesValueReader implements ValueReader {

    public final SharedPreferences preferences;

    public PreferencesValueReader(ValueReaderProvider provider, SharedPreferences preferences) {
        this.preferences = preferences;
    }

    @Override
    public final Double getDouble(String key, double defaultValue) {
        try {
            // The default is narrowed to float, so a default of 0.1 comes back as about
            // 0.10000000149 when the key is absent.
            return Double.valueOf(this.preferences.getFloat(key, (float) defaultValue));
        } catch (ClassCastException e) {
            // The value may have been stored as text
            return Double.valueOf(this.preferences.getString(key, String.valueOf(defaultValue)));
        }
    }

    @Override
    public final String getString(String key, String defaultValue) {
        return this.preferences.getString(key, defaultValue);
    }

    @Override
    public final Long getLong(String key, long defaultValue) {
        try {
            // The int fallback narrows the default by a cast, so a default of 2147483648 wraps to
            // -2147483648.
            return Long.valueOf(this.preferences.getLong(key, defaultValue));
        } catch (ClassCastException e) {
            // The value may have been stored as an int
            return Long.valueOf(this.preferences.getInt(key, (int) defaultValue));
        }
    }

    @Override
    public final Boolean getBoolean(String key, boolean defaultValue) {
        // In the text fallback, Boolean.valueOf yields true only for "true" in any letter case;
        // any other text gives false.
        try {
            return preferences.getBoolean(key, defaultValue);
        } catch (ClassCastException e) {
            // The value may have been stored as text
            return Boolean.valueOf(preferences.getString(key, String.valueOf(defaultValue)));
        }
    }
}
