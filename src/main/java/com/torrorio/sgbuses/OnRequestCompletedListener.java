/*
 * Public callback that receives a JSONObject once a request completes.
 */
package com.torrorio.sgbuses;

import org.json.JSONObject;

public interface OnRequestCompletedListener {
	void onRequestCompleted(JSONObject jsonObject);
}
