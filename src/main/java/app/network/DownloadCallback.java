package app.network;

import c.b.e.a_2;

/**
 * Callbacks for ApiRequests.downloadFile. Progress counts are in bytes.
 */
public interface DownloadCallback {
    void onError(a_2 anError);
    void onProgress(long bytesDownloaded, long totalBytes);
    void onComplete();
}
