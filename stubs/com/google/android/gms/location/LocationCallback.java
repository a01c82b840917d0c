// Stand-in for play-services-location's LocationCallback (fused location needs Google Play services,
// a host program): receives the fixes and availability changes of a location request.
package com.google.android.gms.location;

public class LocationCallback {
    public LocationCallback() {
    }

    public void onLocationResult(LocationResult result) {
    }

    public void onLocationAvailability(LocationAvailability availability) {
    }
}
