/*
 * Stand-in for the Google Maps SDK (play-services-maps), which cannot be had here: a marker image.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    // drawn by the stand-in map surface
    public final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
