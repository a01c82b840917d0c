package app.network;

import c.b.e.a_2;

/**
 * Callbacks for ApiRequests.uploadFile. onError may receive null.
 */
public interface UploadCallback {
    void onError(a_2 anError);
    void onProgress(long bytesUploaded, long totalBytes);
    void onComplete();
}
