// Stand-in for play-services-location's LocationServices (fused location needs Google Play services, a
// host program): hands out a FusedLocationProviderClient over Android's LocationManager.
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {
    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
