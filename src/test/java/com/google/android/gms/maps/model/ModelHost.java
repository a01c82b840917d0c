package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/** The host's (a test's) view of stand-in map objects: what they hold, and what a tile overlay and a marker's icon draw. */
public final class ModelHost {
    private ModelHost() {
    }

    /** The encoded image of the overlay's tile. */
    public static byte[] tileData(TileOverlay overlay, int x, int y, int zoom) {
        return overlay.tileProvider.getTile(x, y, zoom).data;
    }

    public static LatLng position(Marker marker) {
        return marker.position;
    }

    public static String snippet(Marker marker) {
        return marker.snippet;
    }

    public static List<LatLng> points(Polyline polyline) {
        return new ArrayList<>(polyline.points);
    }

    public static int color(Polyline polyline) {
        return polyline.color;
    }

    public static float width(Polyline polyline) {
        return polyline.width;
    }

    public static List<LatLng> points(Polygon polygon) {
        return new ArrayList<>(polygon.points);
    }

    public static int fillColor(Polygon polygon) {
        return polygon.fillColor;
    }

    public static boolean isClickable(Polygon polygon) {
        return polygon.clickable;
    }

    public static double radius(Circle circle) {
        return circle.radius;
    }

    /** The colour at the centre of the marker's icon. */
    public static int iconColor(Marker marker) {
        Bitmap bitmap = marker.icon.bitmap;
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }
}
