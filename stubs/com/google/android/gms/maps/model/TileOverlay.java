// Stand-in for the Google Maps SDK's TileOverlay (play-services-maps needs Google Play services, a
// host program): a tile overlay kept by its GoogleMap with its tile provider.
package com.google.android.gms.maps.model;

import java.util.List;

public final class TileOverlay {
    private final List<TileOverlay> owner;
    final TileProvider tileProvider;

    /** Made by GoogleMap.addTileOverlay, which keeps the overlay in owner. */
    public TileOverlay(List<TileOverlay> owner, TileOverlayOptions options) {
        this.owner = owner;
        this.tileProvider = options.tileProvider;
    }

    public final void remove() {
        owner.remove(this);
    }
}
