// Stand-in for Fast Android Networking's AnalyticsListener (com.amitshekhar.android:android-networking, not
// served): told, once a request is done, how long it took and how many bytes went each way.
package com.androidnetworking.interfaces;

public interface AnalyticsListener {
    void onReceived(long timeTakenInMillis, long bytesSent, long bytesReceived, boolean isFromCache);
}
