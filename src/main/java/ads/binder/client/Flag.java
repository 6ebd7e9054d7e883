/*
 * Base for typed configuration flags, each holding a key, a type number and two candidate values.
 * The constructor registers every new flag with the shared flag registry, so creating a flag has
 * that side effect. getValue picks between the two values according to the flag store's
 * alternate-defaults setting, and subclasses read the flag from a Bundle, a JSON object or
 * SharedPreferences, falling back to getValue.
 */
package ads.binder.client;

import android.content.SharedPreferences;
import android.os.Bundle;

import org.json.JSONObject;

import core.CoreServices;

public abstract class Flag {
    /**
     * Prefix joined to the key when subclasses look a flag up in a Bundle.
     */
    protected static final String APPEND = "com.google.android.gms.ads.flag.";
    public final Object defaultValue;
    public final String key;
    public final Object overrideValue;
    public final int type;

    public Flag(int type, String key, Object defaultValue, Object overrideValue, FlagToken token) {
        this.type = type;
        this.key = key;
        this.defaultValue = defaultValue;
        this.overrideValue = overrideValue;
        CoreServices.getFlagRegistry().addFlag(this);
    }

    public abstract Object readFromBundle(Bundle bundle);

    public abstract Object readFromJson(JSONObject jSONObject);

    public abstract Object readFromPrefs(SharedPreferences sharedPreferences);

    public static Flag createFloatFlag(int type, String key, float defaultValue, float overrideValue) {
        return new FloatFlag(1, key, Float.valueOf(defaultValue), Float.valueOf(overrideValue));
    }

    public static Flag createIntFlag(int type, String key, int defaultValue, int overrideValue) {
        return new IntFlag(1, key, Integer.valueOf(defaultValue), Integer.valueOf(overrideValue));
    }

    public static Flag createLongFlag(int type, String key, long defaultValue, long overrideValue) {
        return new LongFlag(1, key, Long.valueOf(defaultValue), Long.valueOf(overrideValue));
    }

    public static Flag createExperimentIdFlag(int type, String key) {
        StringFlag stringFlag = new StringFlag(1, "gads:sdk_core_constants:experiment_id", null, null);
        // This flag ends up in two registry lists: as an ordinary flag through the constructor and
        // as a signal flag here.
        CoreServices.getFlagRegistry().addSignalFlag(stringFlag);
        return stringFlag;
    }

    public final int getType() {
        return this.type;
    }

    public final Object getValue() {
        return CoreServices.getFlagStore().useAlternateDefaults() ? this.overrideValue : this.defaultValue;
    }

    public final String getKey() {
        return this.key;
    }
}
