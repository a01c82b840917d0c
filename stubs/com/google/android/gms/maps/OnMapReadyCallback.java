// Stand-in for the Google Maps SDK's OnMapReadyCallback (play-services-maps needs Google Play
// services, a host program): told when a GoogleMap is ready.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
