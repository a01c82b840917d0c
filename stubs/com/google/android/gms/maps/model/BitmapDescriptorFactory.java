// Stand-in for the Google Maps SDK's BitmapDescriptorFactory (play-services-maps needs Google Play
// services, a host program): wraps the given bitmap; needs no map initialisation.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(image);
    }
}
