// Stand-in for Fast Android Networking's AndroidNetworking (com.amitshekhar.android:android-networking, not
// served): initialize keeps the OkHttpClient that every request made through the library then uses.
package com.androidnetworking;

import android.content.Context;

import com.androidnetworking.internal.InternalNetworking;

import okhttp3.OkHttpClient;

public class AndroidNetworking {

    private AndroidNetworking() {
    }

    public static void initialize(Context context, OkHttpClient okHttpClient) {
        InternalNetworking.setClient(okHttpClient);
    }
}
