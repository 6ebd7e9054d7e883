/*
 * Fetches a JSON update manifest and compares its tweak and server versions with those kept in
 * default SharedPreferences. For each one that is newer, it stores the Base64-decoded data blob
 * and the new version. compareVersions does the ordering, and checkForUpdates runs the request
 * through JsonRequester and reports to the optional UpdateListener. The listener gets
 * onUpdateChecked on success, or onUpdateFailed on a request error or on an exception while
 * parsing or decoding.
 */
package com.pelrovik.boltnetvpn;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import java.io.PrintStream;
import java.net.Proxy;

import org.json.JSONObject;

public class UpdateChecker {

    public interface UpdateListener {
        void onUpdateChecked(boolean updated);
        void onUpdateFailed();
    }

    public final Context context;
    public final JsonRequester apiClient;
    public final UpdateListener listener;

    public UpdateChecker(Context context, Proxy proxy, UpdateListener listener) {
        this.context = context;
        this.apiClient = new JsonRequester(context, proxy);
        this.listener = listener;
    }

    /**
     * Returns -1, 0 or 1 after dropping .OF and .beta and comparing dot-separated parts as
     * integers. For example, 1.10 vs 1.9 gives 1, 1.2 vs 1.2.0 gives 0, and 2.0.beta equals 2.0. A
     * non-numeric part throws NumberFormatException.
     */
    public static int compareVersions(String left, String right) {
        String normalizedLeft = left.replace(".OF", "").replace(".beta", "");
        String normalizedRight = right.replace(".OF", "").replace(".beta", "");
        String[] leftParts = normalizedLeft.split("\\.");
        String[] rightParts = normalizedRight.split("\\.");

        for (int i = 0; i < leftParts.length || i < rightParts.length; i++) {
            if (i < leftParts.length && i < rightParts.length) {
                if (Integer.parseInt(leftParts[i]) < Integer.parseInt(rightParts[i])) {
                    return -1;
                }
                if (Integer.parseInt(leftParts[i]) > Integer.parseInt(rightParts[i])) {
                    return 1;
                }
                continue;
            }

            // Past the end of the shorter version, a trailing nonzero part makes its side larger,
            // as in 1.2.1 vs 1.2 giving 1.
            if (i < leftParts.length) {
                if (Integer.parseInt(leftParts[i]) != 0) {
                    return 1;
                }
            } else if (Integer.parseInt(rightParts[i]) != 0) {
                return -1;
            }
        }

        return 0;
    }

    public void checkForUpdates() {
        String updateEndpoint = "https://www.updates.example/api/update.php";
        apiClient.fetchJson(updateEndpoint, new JsonRequester.JsonCallback() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject result = response.getJSONObject("response");
                    JSONObject tweaks = result.getJSONObject("tweaks");
                    JSONObject servers = result.getJSONObject("servers");

                    String latestTweakVersion = tweaks.getString("version");
                    String latestServerVersion = servers.getString("version");

                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                    // Stored versions default to 0, so on first run any manifest version with a
                    // nonzero part counts as newer.
                    String storedTweakVersion = preferences.getString("KEY_TWEAK_VERSION", "0");
                    String storedServerVersion = preferences.getString("KEY_SERVER_VERSION", "0");

                    // Only a result of 1, meaning a strictly newer manifest, triggers a store
                    // below; equal or older versions leave the saved data untouched.
                    int tweakCompare = compareVersions(latestTweakVersion, storedTweakVersion);
                    int serverCompare = compareVersions(latestServerVersion, storedServerVersion);

                    boolean updated = false;

                    // The version is saved after its blob, so a blob that fails to decode is
                    // fetched again on the next check.
                    if (tweakCompare == 1) {
                        // The decoded bytes become a String in the platform default charset before
                        // they are stored.
                        String tweakBlob = new String(Base64.decode(tweaks.getString("data"), Base64.DEFAULT));
                        preferences.edit().putString("KEY_TWEAK_RESOURCE_BLOB", tweakBlob).apply();
                        preferences.edit().putString("KEY_TWEAK_VERSION", latestTweakVersion).apply();
                    }

                    // Tweaks are written before servers, so if the server block throws, the new
                    // tweak data stays saved while the listener still receives onUpdateFailed.
                    if (serverCompare == 1) {
                        String serverBlob = new String(Base64.decode(servers.getString("data"), Base64.DEFAULT));
                        preferences.edit().putString("KEY_SERVER_RESOURCE_BLOB", serverBlob).apply();
                        preferences.edit().putString("KEY_SERVER_VERSION", latestServerVersion).apply();
                    }

                    if (listener != null) {
                        if (tweakCompare == 1 || serverCompare == 1) {
                            updated = true;
                        }
                        listener.onUpdateChecked(updated);
                    }
                } catch (Exception e) {
                    e.printStackTrace(new PrintStream(System.out));
                    if (listener != null) {
                        listener.onUpdateFailed();
                    }
                }
            }

            @Override
            public void onError() {
                if (listener != null) {
                    listener.onUpdateFailed();
                }
            }
        });
    }
}
