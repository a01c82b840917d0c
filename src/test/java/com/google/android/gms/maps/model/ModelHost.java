package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** The host's (a test's) view of stand-in map objects: what a tile overlay and a marker's icon draw. */
public final class ModelHost {
    private ModelHost() {
    }

    public static Tile tile(TileOverlay overlay, int x, int y, int zoom) {
        return overlay.tileProvider.getTile(x, y, zoom);
    }

    /** The colour at the centre of the marker's icon. */
    public static int iconColor(Marker marker) {
        Bitmap bitmap = marker.icon.bitmap;
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }
}
