/*
 * Receives progress, completion and failure of a download started by ApiRequests.downloadFile.
 */
package app.network;

import com.androidnetworking.error.ANError;

public interface DownloadCallback {
    void onError(ANError anError);
    void onProgress(long bytesDownloaded, long totalBytes);
    void onComplete();
}
