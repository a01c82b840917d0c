/*
 * Receives progress, completion and failure of an upload started by ApiRequests.uploadFile.
 */
package app.network;

import com.androidnetworking.error.ANError;

public interface UploadCallback {
    void onError(ANError anError);
    void onProgress(long bytesUploaded, long totalBytes);
    void onComplete();
}
