/*
 * Callback that receives a single md5Value string once a request completes.
 */
package com.torrorio.sgbuses;

interface OnMD5RequestCompletedListener {
	void onRequestCompleted(String md5Value);
}
