/*
 * Callback that receives the path of a downloaded file and its MD5 digest.
 */
package com.torrorio.sgbuses;

interface FileDownloaderListener {
    void onDownloadCompleted(String path, String md5);
}
