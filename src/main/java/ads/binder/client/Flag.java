package ads.binder.client;

import android.content.SharedPreferences;
import android.os.Bundle;

import org.json.JSONObject;

import core.CoreServices;

/**
 * Base of the typed flags. Each constructed instance registers itself, so constructing a flag
 * twice registers it twice.
 */
public abstract class Flag {
    /**
     * This prefix is used for Bundle keys only. JSON and SharedPreferences reads use the bare key.
     */
    protected static final String APPEND = "com.google.android.gms.ads.flag.";
    public final Object defaultValue;
    public final String key;
    public final Object overrideValue;
    public final int type;

    public Flag(int i, String str, Object obj, Object obj2, FlagToken token) {
        this.type = i;
        this.key = str;
        this.defaultValue = obj;
        this.overrideValue = obj2;
        CoreServices.getFlagRegistry().addFlag(this);
    }

    public abstract Object readFromBundle(Bundle bundle);

    public abstract Object readFromJson(JSONObject jSONObject);

    public abstract Object readFromPrefs(SharedPreferences sharedPreferences);

    public static Flag createFloatFlag(int i, String str, float f, float f2) {
        return new FloatFlag(1, str, Float.valueOf(f), Float.valueOf(f2));
    }

    public static Flag createIntFlag(int i, String str, int i2, int i3) {
        return new IntFlag(1, str, Integer.valueOf(i2), Integer.valueOf(i3));
    }

    public static Flag createLongFlag(int i, String str, long j, long j2) {
        return new LongFlag(1, str, Long.valueOf(j), Long.valueOf(j2));
    }

    public static Flag createExperimentIdFlag(int i, String str) {
        StringFlag stringFlag = new StringFlag(1, "gads:sdk_core_constants:experiment_id", null, null);
        // Also listed as a signal so collectSignals reads it. The constructor has already put it
        // in the cached list.
        CoreServices.getFlagRegistry().addSignalFlag(stringFlag);
        return stringFlag;
    }

    public final int getType() {
        return this.type;
    }

    public final Object getValue() {
        // The store chooses between the two values on every call, so the result can change between
        // calls.
        return CoreServices.getFlagStore().useAlternateDefaults() ? this.overrideValue : this.defaultValue;
    }

    public final String getKey() {
        return this.key;
    }
}
