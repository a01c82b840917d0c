// Stand-in for the Google Maps SDK's PolylineOptions (play-services-maps needs Google Play services, a
// host program): keeps the points, color, width and clickable flag that are set.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
    private final List<LatLng> points = new ArrayList<>();
    private float width = 10.0f;
    private int color = 0xff000000;
    boolean clickable;

    public PolylineOptions() {
    }

    public final PolylineOptions add(LatLng point) {
        points.add(point);
        return this;
    }

    public final PolylineOptions add(LatLng... points) {
        for (LatLng point : points) {
            this.points.add(point);
        }
        return this;
    }

    public final PolylineOptions width(float width) {
        this.width = width;
        return this;
    }

    public final PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public final PolylineOptions clickable(boolean clickable) {
        this.clickable = clickable;
        return this;
    }

    public final List<LatLng> getPoints() {
        return points;
    }

    public final float getWidth() {
        return width;
    }

    public final int getColor() {
        return color;
    }
}
