// Stand-in for the Google Maps SDK's Circle (play-services-maps needs Google Play services, a host
// program): a circle kept by its GoogleMap with the values of its CircleOptions.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {
    private final List<Circle> owner;
    final LatLng center;
    final double radius;
    final float strokeWidth;
    final int strokeColor;
    final int fillColor;

    /** Made by GoogleMap.addCircle, which keeps the circle in owner. */
    public Circle(List<Circle> owner, CircleOptions options) {
        this.owner = owner;
        this.center = options.center;
        this.radius = options.radius;
        this.strokeWidth = options.strokeWidth;
        this.strokeColor = options.strokeColor;
        this.fillColor = options.fillColor;
    }

    public final void remove() {
        owner.remove(this);
    }
}
