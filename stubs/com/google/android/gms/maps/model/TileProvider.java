// Stand-in for the Google Maps SDK's TileProvider (play-services-maps needs Google Play services, a
// host program): supplies the tile image for tile (x, y) at a zoom level.
package com.google.android.gms.maps.model;

public interface TileProvider {
    Tile getTile(int x, int y, int zoom);
}
