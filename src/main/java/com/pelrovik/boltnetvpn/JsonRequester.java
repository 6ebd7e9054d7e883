/*
 * Issues GET requests that return a JSON object through a Volley queue and hands the result to a
 * JsonCallback. Each instance builds its queue once. A supplied Proxy makes the queue use a
 * HurlStack subclass that opens every connection through that proxy. fetchJson queues a request
 * whose listeners go through notifySuccess and notifyError, and both do nothing for a null
 * callback. The VolleyError is dropped, so callers learn only that a request failed.
 */
package com.pelrovik.boltnetvpn;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import android.content.Context;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;

import org.json.JSONObject;

public class JsonRequester {
    public interface JsonCallback {
        void onError();

        void onResponse(JSONObject response);
    }

    /**
     * Routes Volley's HTTP connections through the given proxy by overriding connection creation;
     * everything else is inherited from HurlStack.
     */
    public static class ProxyHurlStack extends HurlStack {
        public final Proxy proxy;

        public ProxyHurlStack(Proxy proxy) {
            this.proxy = proxy;
        }

        @Override
        public HttpURLConnection createConnection(URL url) throws IOException {
            return (HttpURLConnection) url.openConnection(this.proxy);
        }
    }

    /**
     * Built once in the constructor and shared by every fetchJson call on this instance.
     */
    public final RequestQueue requestQueue;
    public final Context context;

    public JsonRequester(Context context) {
        // A null proxy selects Volley's default network stack.
        this(context, null);
    }

    public JsonRequester(Context context, Proxy proxy) {
        this.context = context;

        if (proxy != null) {
            requestQueue = Volley.newRequestQueue(this.context, new ProxyHurlStack(proxy));
        } else {
            requestQueue = Volley.newRequestQueue(this.context);
        }
    }

    public static void notifySuccess(JsonCallback callback, JSONObject value) {
        if (callback != null) {
            callback.onResponse(value);
        }
    }

    public static void notifyError(JsonCallback callback, VolleyError value) {
        if (callback != null) {
            callback.onError();
        }
    }

    public void fetchJson(String url, JsonCallback callback) {
        // A null request body with GET; the listeners receive either the parsed JSONObject or the
        // VolleyError.
        JsonObjectRequest objectRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                response -> notifySuccess(callback, response),
                error -> notifyError(callback, error));
        requestQueue.add(objectRequest);
    }
}
