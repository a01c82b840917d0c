// Stand-in for Fast Android Networking's DownloadProgressListener (com.amitshekhar.android:android-networking,
// not served): told the bytes written so far and the reply's length (-1 when the server does not say).
package com.androidnetworking.interfaces;

public interface DownloadProgressListener {
    void onProgress(long bytesDownloaded, long totalBytes);
}
