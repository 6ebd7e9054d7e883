/*
 * String flag: each reader returns the stored text for the key, or getValue when the key is
 * absent.
 */
package ads.binder.client;

import android.content.SharedPreferences;
import android.os.Bundle;

import org.json.JSONObject;

public final class StringFlag extends Flag {

    public StringFlag(int type, String key, String defaultValue, String overrideValue) {
        super(1, key, defaultValue, overrideValue, null);
    }

    @Override
    public final Object readFromJson(JSONObject jSONObject) {
        // A non-string JSON value comes back as its text form; for the experiment-id flag, whose
        // values are null, a missing key yields null.
        return jSONObject.optString(getKey(), (String) getValue());
    }

    @Override
    public final Object readFromBundle(Bundle bundle) {
        return bundle.containsKey(Flag.APPEND.concat(getKey())) ? bundle.getString(Flag.APPEND.concat(getKey())) : (String) getValue();
    }

    @Override
    public final Object readFromPrefs(SharedPreferences sharedPreferences) {
        return sharedPreferences.getString(getKey(), (String) getValue());
    }
}
