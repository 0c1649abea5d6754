/*
 * Stand-in for the Google Maps SDK (play-services-maps), which cannot be had here: the members the
 * app calls. See GoogleMap.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
