// Stand-in for Fast Android Networking's UploadProgressListener (com.amitshekhar.android:android-networking,
// not served): told the request-body bytes sent so far and the body's length.
package com.androidnetworking.interfaces;

public interface UploadProgressListener {
    void onProgress(long bytesUploaded, long totalBytes);
}
