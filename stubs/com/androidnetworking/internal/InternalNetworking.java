// Stand-in for Fast Android Networking's internal networking holder (com.amitshekhar.android:android-networking,
// not served): keeps the OkHttpClient handed to AndroidNetworking.initialize and posts listener calls to the
// main looper, as the library delivers them there.
package com.androidnetworking.internal;

import android.os.Handler;
import android.os.Looper;

import okhttp3.OkHttpClient;

public final class InternalNetworking {

    private static OkHttpClient sHttpClient;
    private static Handler sMainHandler;

    private InternalNetworking() {
    }

    public static synchronized void setClient(OkHttpClient okHttpClient) {
        sHttpClient = okHttpClient;
    }

    public static synchronized OkHttpClient getClient() {
        if (sHttpClient == null) {
            sHttpClient = new OkHttpClient();
        }
        return sHttpClient;
    }

    public static synchronized void runOnMain(Runnable runnable) {
        if (sMainHandler == null) {
            sMainHandler = new Handler(Looper.getMainLooper());
        }
        sMainHandler.post(runnable);
    }
}
