// Stand-in for the Google Maps SDK's MapsInitializer (play-services-maps needs Google Play services, a
// host program): the stand-in maps need no setup, so initialising always succeeds.
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    public static synchronized int initialize(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
