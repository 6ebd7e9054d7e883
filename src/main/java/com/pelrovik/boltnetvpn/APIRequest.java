/*
 * Issues JSON GET requests through Volley and passes each outcome to a caller-supplied listener.
 * The constructor creates one request queue per instance from the given context. Each get call
 * builds a body-less JsonObjectRequest and adds it to that queue. Volley later calls back with
 * either the parsed object or a failure.
 */
package com.pelrovik.boltnetvpn;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONObject;

public class APIRequest {
    private final RequestQueue mRequestQueue;
    private final Context mContext;

    public interface APIRequestListener {
        void onError();
        void onSuccess(JSONObject json);
    }

    public APIRequest(Context context) {
        this.mContext  = context;
        this.mRequestQueue = Volley.newRequestQueue(mContext);
    }

    /**
     * A null listener is accepted: the request still runs and its result is discarded.
     */
    public void get(String url, final APIRequestListener listener) {
        // Making a request
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.GET,
                url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if(listener != null) {
                            listener.onSuccess(response);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(listener != null) {
                    listener.onError();
                }
            }
        }
        );

        // Adding to the queue starts the request asynchronously, so get returns before either
        // callback fires.
        this.mRequestQueue.add(jsonObjectRequest);
    }
}
