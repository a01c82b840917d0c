// Stand-in for Fast Android Networking's DownloadListener (com.amitshekhar.android:android-networking, not
// served): told when the downloaded file is written, or of the error.
package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

public interface DownloadListener {
    void onDownloadComplete();

    void onError(ANError anError);
}
