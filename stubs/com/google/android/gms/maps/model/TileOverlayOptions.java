// Stand-in for the Google Maps SDK's TileOverlayOptions (play-services-maps needs Google Play
// services, a host program): keeps the tile provider that is set.
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {
    TileProvider tileProvider;

    public TileOverlayOptions() {
    }

    public final TileOverlayOptions tileProvider(TileProvider tileProvider) {
        this.tileProvider = tileProvider;
        return this;
    }
}
