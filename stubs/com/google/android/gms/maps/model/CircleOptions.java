// Stand-in for the Google Maps SDK's CircleOptions (play-services-maps needs Google Play services, a
// host program): keeps the center, radius, stroke and fill that are set.
package com.google.android.gms.maps.model;

public final class CircleOptions {
    LatLng center;
    double radius;
    float strokeWidth = 10.0f;
    int strokeColor = 0xff000000;
    int fillColor;

    public CircleOptions() {
    }

    public final CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    public final CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    public final CircleOptions strokeWidth(float width) {
        this.strokeWidth = width;
        return this;
    }

    public final CircleOptions strokeColor(int color) {
        this.strokeColor = color;
        return this;
    }

    public final CircleOptions fillColor(int color) {
        this.fillColor = color;
        return this;
    }
}
