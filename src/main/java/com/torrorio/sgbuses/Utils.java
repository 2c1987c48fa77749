/*
 * Builds Volley JSON requests that report both success and failure to one
 * OnRequestCompletedListener callback.
 */
package com.torrorio.sgbuses;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

	/**
	 * The request is only built, with no request body, and is not queued. The caller must add it
	 * to a RequestQueue, and the context argument is unused.
	 */
	public static JsonObjectRequest makeJsonObjectRequest_Listener(Context context, int method, String url, final OnRequestCompletedListener listener) {
        // get data and tell listener when request completed
        Response.Listener<JSONObject> serverResponseListener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				listener.onRequestCompleted(response);
			}
		};
		Response.ErrorListener errorResponseListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				try {
					// The error text is parsed as JSON. If parsing fails, the listener receives
					// null.
					listener.onRequestCompleted(new JSONObject(error.toString()));
				} catch (JSONException e) {
					e.printStackTrace();
					// A null response therefore signals an error whose text was not valid JSON.
					listener.onRequestCompleted(null);
				}
			}
		};

		return new JsonObjectRequest(method, url, null, serverResponseListener, errorResponseListener);
	}
}
