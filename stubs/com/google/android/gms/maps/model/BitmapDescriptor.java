// Stand-in for the Google Maps SDK's BitmapDescriptor (play-services-maps needs Google Play services,
// a host program): holds the bitmap an icon is drawn from.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
