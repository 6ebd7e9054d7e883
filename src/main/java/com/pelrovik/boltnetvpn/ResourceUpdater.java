/*
 * Fetches a JSON update descriptor and refreshes two Base64-encoded resource blobs, tweaks and
 * servers, in the default SharedPreferences. Each blob is stored only when its remote version is
 * newer than the stored one. Versions are compared by dotted numeric parts, with ".OF" and ".beta"
 * removed first. The listener gets onCompleted with whether anything changed, or onError on a
 * request failure or any parse problem.
 */
package com.pelrovik.boltnetvpn;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import java.io.PrintStream;

import org.json.JSONObject;

public class ResourceUpdater {
    /**
     * These keys address the default SharedPreferences. Other code can read the stored blobs and
     * versions through them.
     */
    public static final String KEY_SERVER_RESOURCE_BLOB = "KEY_SERVER_RESOURCE_BLOB";
    public static final String KEY_TWEAK_RESOURCE_BLOB = "KEY_TWEAK_RESOURCE_BLOB";
    public static final String KEY_SERVER_VERSION = "KEY_SERVER_VERSION";
    public static final String KEY_TWEAK_VERSION = "KEY_TWEAK_VERSION";
    private final Context context;
    private final APIRequest request;
    private final UpdateListener listener;

    public ResourceUpdater(Context context, UpdateListener listener) {
        this.context = context;
        this.request = new APIRequest(context);
        this.listener = listener;
    }

    /**
     * Completes asynchronously through the APIRequest listener. Nothing is returned here.
     */
    public void beginUpdate() {
        request.get("https://www.tunnelapp.example/api/update.php", new APIRequest.APIRequestListener() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    response = response.getJSONObject("response");
                    JSONObject tweaks = response.getJSONObject("tweaks");
                    JSONObject servers = response.getJSONObject("servers");
                    String tweak_version = tweaks.getString("version");
                    String server_version = servers.getString("version");
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                    // With no stored version, "0" is the baseline, so any remote version with a
                    // non-zero part counts as newer on the first run.
                    String curr_tweak_version = preferences.getString(KEY_TWEAK_VERSION, "0");
                    String curr_server_version = preferences.getString(KEY_SERVER_VERSION, "0");
                    int tres = compare(tweak_version, curr_tweak_version);
                    int sres = compare(server_version, curr_server_version);
                    // Only a strictly newer version replaces the blob. An equal or lower remote
                    // version leaves the stored data untouched.
                    if (tres == 1) {
                        // Decoded bytes become a String using the platform default charset.
                        String pckt_data = new String(Base64.decode(tweaks.getString("data"), Base64.DEFAULT));
                        preferences.edit().putString(KEY_TWEAK_RESOURCE_BLOB, pckt_data).apply();
                        preferences.edit().putString(KEY_TWEAK_VERSION, tweak_version).apply();
                    }
                    if (sres == 1) {
                        String servers_data = new String(Base64.decode(servers.getString("data"), Base64.DEFAULT));
                        preferences.edit().putString(KEY_SERVER_RESOURCE_BLOB, servers_data).apply();
                        preferences.edit().putString(KEY_SERVER_VERSION, server_version).apply();
                    }
                    // has_update is true when either blob was replaced.
                    if (listener != null) listener.onCompleted(tres == 1 || sres == 1);
                } catch (Exception e) {
                    e.printStackTrace(new PrintStream(System.out));
                    // A missing key, bad Base64 or a non-numeric version part all end here, as
                    // onError.
                    if (listener != null) listener.onError();
                }
            }

            @Override
            public void onError() {
                if (listener != null) listener.onError();
            }
        });
    }

    /**
     * Returns 1, -1 or 0. For example, "1.10" against "1.9" gives 1, and "1.2.OF" against "1.2.0"
     * gives 0 because the missing third part counts as zero.
     */
    static int compare(String first, String second) {
        first = first.replace(".OF", "");
        second = second.replace(".OF", "");
        first = first.replace(".beta", "");
        second = second.replace(".beta", "");
        String[] vals1 = first.split("\\.");
        String[] vals2 = second.split("\\.");
        int i = 0;
        // compare ordinal by ordinal; missing ordinals count as zero
        while (i < vals1.length || i < vals2.length) {
            if (i < vals1.length && i < vals2.length) {
                // A part that is not an integer throws NumberFormatException to the caller.
                if (Integer.parseInt(vals1[i]) < Integer.parseInt(vals2[i])) {
                    return -1;
                } else if (Integer.parseInt(vals1[i]) > Integer.parseInt(vals2[i])) {
                    return 1;
                }
            } else if (i >= vals1.length) {
                if (Integer.parseInt(vals2[i]) != 0) {
                    return -1;
                }
            } else {
                if (Integer.parseInt(vals1[i]) != 0) {
                    return 1;
                }
            }
            i++;
        }
        // the versions are equal
        return 0;
    }

    public interface UpdateListener {
        void onCompleted(boolean has_update);

        void onError();
    }
}
