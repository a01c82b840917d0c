// Stand-in for the Google Maps SDK's CameraUpdate (play-services-maps needs Google Play services, a
// host program): the camera target and zoom a map is to move to.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
