/*
 * Downloads a URL to a local file on a background thread, then reports the file path and its MD5
 * digest to a listener. execute takes the URL followed by the destination path. doInBackground
 * stores the path so onPostExecute can hash the finished file on the main thread. Errors during
 * the transfer are only logged, so the listener is still called, with the hash of whatever was
 * written.
 */
package com.torrorio.sgbuses;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;

class FileDownloader extends AsyncTask<String, String, String> {
    private String destinationPath;
    /**
     * Must be set before execute, since onPostExecute calls it unconditionally.
     */
    public FileDownloaderListener listener;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... f_url) {
        int count;
        try {
            URL url = new URL(f_url[0]);
            destinationPath = f_url[1];
            URLConnection connection = url.openConnection();
            connection.connect();

            // this will be useful so that you can show a typical 0-100% progress bar
            int lenghtOfFile = connection.getContentLength();

            // download the file
            InputStream input = new BufferedInputStream(url.openStream(), 8192);

            OutputStream output = new FileOutputStream(destinationPath);

            byte data[] = new byte[1024];

            long total = 0;

            while ((count = input.read(data)) != -1) {
                total += count;
                // publishing the progress....
                publishProgress(""+(int)((total*100)/lenghtOfFile));

                output.write(data, 0, count);
            }

            output.flush();

            // closing streams
            output.close();
            input.close();

        } catch (Exception e) {
            Log.e("DBUpdaterService/FileDownloader/Error: ", e.toString());
        }

        return null;
    }


    @Override
    protected void onProgressUpdate(String... progress) {
        // Progress is not displayed.
    }

    @Override
    protected void onPostExecute(String file_url) {
        String md5 = getMd5OfFile(destinationPath);
        listener.onDownloadCompleted(destinationPath, md5);
    }

    /**
     * Hashes the file in 1024-byte chunks and returns the digest as lowercase hex, or an empty
     * string when the file cannot be opened or read.
     */
    public static String getMd5OfFile(String filePath) {
        String returnVal = "";
        try {
            InputStream input   = new FileInputStream(filePath);
            byte[]          buffer  = new byte[1024];
            MessageDigest   md5Hash = MessageDigest.getInstance("MD5");
            int             numRead = 0;
            while (numRead != -1) {
                numRead = input.read(buffer);
                if (numRead > 0)
                    md5Hash.update(buffer, 0, numRead);
            }
            input.close();

            byte [] md5Bytes = md5Hash.digest();
            for (int i=0; i < md5Bytes.length; i++) {
                // Adding 0x100 forces three hex digits and substring drops the leading 1, which
                // pads each byte to two: 0x0a gives 266, hex 10a, then 0a.
                returnVal += Integer.toString( ( md5Bytes[i] & 0xff ) + 0x100, 16).substring( 1 );
            }
        } catch (Throwable t) { t.printStackTrace(); }
        return returnVal.toLowerCase();
    }
}
