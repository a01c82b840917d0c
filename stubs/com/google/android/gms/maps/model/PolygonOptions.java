// Stand-in for the Google Maps SDK's PolygonOptions (play-services-maps needs Google Play services, a
// host program): keeps the points, stroke, fill and clickable flag that are set.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolygonOptions {
    final List<LatLng> points = new ArrayList<>();
    float strokeWidth = 10.0f;
    int strokeColor = 0xff000000;
    int fillColor;
    boolean clickable;

    public PolygonOptions() {
    }

    public final PolygonOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points) {
            this.points.add(point);
        }
        return this;
    }

    public final PolygonOptions strokeWidth(float width) {
        this.strokeWidth = width;
        return this;
    }

    public final PolygonOptions strokeColor(int color) {
        this.strokeColor = color;
        return this;
    }

    public final PolygonOptions fillColor(int color) {
        this.fillColor = color;
        return this;
    }

    public final PolygonOptions clickable(boolean clickable) {
        this.clickable = clickable;
        return this;
    }
}
