// Stand-in for the Google Maps SDK's Tile (play-services-maps needs Google Play services, a host
// program): an image tile of the given size holding encoded image bytes.
package com.google.android.gms.maps.model;

public final class Tile {
    final int width;
    final int height;
    final byte[] data;

    public Tile(int width, int height, byte[] data) {
        this.width = width;
        this.height = height;
        this.data = data;
    }
}
