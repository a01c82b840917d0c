// Stand-in for the Google Maps SDK's Polyline (play-services-maps needs Google Play services, a host
// program): a line kept by its GoogleMap with the values of its PolylineOptions.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<Polyline> owner;
    final List<LatLng> points;
    final float width;
    final int color;
    final boolean clickable;

    /** Made by GoogleMap.addPolyline, which keeps the line in owner. */
    public Polyline(List<Polyline> owner, PolylineOptions options) {
        this.owner = owner;
        this.points = new ArrayList<>(options.getPoints());
        this.width = options.getWidth();
        this.color = options.getColor();
        this.clickable = options.clickable;
    }

    public final void remove() {
        owner.remove(this);
    }
}
