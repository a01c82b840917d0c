// Stand-in for the Places SDK's Places (com.google.android.libraries.places; needs Google Play
// services and Google's servers, a host program): remembers that it was initialised, with which key and
// locale.
package com.google.android.libraries.places.api;

import android.content.Context;

import java.util.Locale;

public final class Places {
    private static boolean initialized;
    private static String apiKey;
    private static Locale locale;

    private Places() {
    }

    public static synchronized void initialize(Context context, String apiKey, Locale locale) {
        Places.apiKey = apiKey;
        Places.locale = locale;
        initialized = true;
    }

    public static synchronized boolean isInitialized() {
        return initialized;
    }
}
