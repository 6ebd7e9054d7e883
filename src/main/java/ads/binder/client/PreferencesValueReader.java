package ads.binder.client;

import android.content.SharedPreferences;

public final class PreferencesValueReader implements ValueReader {

    public final SharedPreferences preferences;

    public PreferencesValueReader(ValueReaderProvider provider, SharedPreferences preferences) {
        this.preferences = preferences;
    }

    @Override
    public final Double getDouble(String str, double d) {
        // The value passes through float, so a default of 0.1 comes back as 0.10000000149011612. A
        // value stored as text is parsed instead.
        try {
            return Double.valueOf((double) this.preferences.getFloat(str, (float) d));
        } catch (ClassCastException e) {
            // The value may have been stored as text
            return Double.valueOf(this.preferences.getString(str, String.valueOf(d)));
        }
    }

    @Override
    public final String getString(String str, String str2) {
        return this.preferences.getString(str, str2);
    }

    @Override
    public final Long getLong(String str, long j) {
        // A value stored as an int is widened to long on the fallback path.
        try {
            return Long.valueOf(this.preferences.getLong(str, j));
        } catch (ClassCastException e) {
            // The value may have been stored as an int
            return Long.valueOf((long) this.preferences.getInt(str, (int) j));
        }
    }

    @Override
    public final Boolean getBoolean(String str, boolean b) {
        // On the text fallback, only "true", ignoring case, reads as true.
        try {
            return preferences.getBoolean(str, b);
        } catch (ClassCastException e) {
            // The value may have been stored as text
            return Boolean.valueOf(preferences.getString(str, String.valueOf(b)));
        }
    }
}
