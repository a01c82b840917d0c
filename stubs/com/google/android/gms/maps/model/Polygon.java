// Stand-in for the Google Maps SDK's Polygon (play-services-maps needs Google Play services, a host
// program): a polygon kept by its GoogleMap with the values of its PolygonOptions and a tag.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {
    private final List<Polygon> owner;
    final List<LatLng> points;
    final float strokeWidth;
    final int strokeColor;
    final int fillColor;
    final boolean clickable;
    private Object tag;

    /** Made by GoogleMap.addPolygon, which keeps the polygon in owner. */
    public Polygon(List<Polygon> owner, PolygonOptions options) {
        this.owner = owner;
        this.points = new ArrayList<>(options.points);
        this.strokeWidth = options.strokeWidth;
        this.strokeColor = options.strokeColor;
        this.fillColor = options.fillColor;
        this.clickable = options.clickable;
    }

    public final void remove() {
        owner.remove(this);
    }

    public final void setTag(Object tag) {
        this.tag = tag;
    }

    public final Object getTag() {
        return tag;
    }
}
