/*
 * Float-valued flag whose three readers each fall back to getValue when the key is missing.
 */
package ads.binder.client;

import android.content.SharedPreferences;
import android.os.Bundle;

import org.json.JSONObject;

public final class FloatFlag extends Flag {

    public FloatFlag(int type, String key, Float defaultValue, Float overrideValue) {
        super(1, key, defaultValue, overrideValue, null);
    }

    @Override
    public final Object readFromJson(JSONObject jSONObject) {
        // optDouble also returns the fallback when the stored value is not numeric, and the double
        // result is narrowed to float.
        return Float.valueOf((float) jSONObject.optDouble(getKey(), ((Float) getValue()).floatValue()));
    }

    @Override
    public final Object readFromBundle(Bundle bundle) {
        // Bundle keys carry the flag prefix, while the JSON and preference readers use the bare
        // key.
        return bundle.containsKey(Flag.APPEND.concat(getKey())) ? Float.valueOf(bundle.getFloat(Flag.APPEND.concat(getKey()))) : (Float) getValue();
    }

    @Override
    public final Object readFromPrefs(SharedPreferences sharedPreferences) {
        return Float.valueOf(sharedPreferences.getFloat(getKey(), ((Float) getValue()).floatValue()));
    }
}
