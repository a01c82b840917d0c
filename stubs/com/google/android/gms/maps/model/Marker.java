// Stand-in for the Google Maps SDK's Marker (play-services-maps needs Google Play services, a host
// program): a marker kept by its GoogleMap, with its id and the values of its MarkerOptions.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> owner;
    private final String id;
    final LatLng position;
    final String title;
    final String snippet;
    final BitmapDescriptor icon;

    /** Made by GoogleMap.addMarker, which keeps the marker in owner. */
    public Marker(List<Marker> owner, String id, MarkerOptions options) {
        this.owner = owner;
        this.id = id;
        this.position = options.position;
        this.title = options.title;
        this.snippet = options.snippet;
        this.icon = options.icon;
    }

    public final void remove() {
        owner.remove(this);
    }

    public final String getId() {
        return id;
    }

    public final String getTitle() {
        return title;
    }
}
