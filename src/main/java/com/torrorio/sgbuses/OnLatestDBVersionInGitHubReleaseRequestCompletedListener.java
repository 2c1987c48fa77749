/*
 * Callback that receives a version, a URL and a file name once a request completes.
 */
package com.torrorio.sgbuses;

interface OnLatestDBVersionInGitHubReleaseRequestCompletedListener {
	void onRequestCompleted(String version, String url, String fileName);
}
