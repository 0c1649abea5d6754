/*
 * Stand-in for the Google Maps SDK (play-services-maps), which cannot be had here: a marker
 * GoogleMap.addMarker made; GoogleMap opens its info window.
 */
package com.google.android.gms.maps.model;

public class Marker {
    private final LatLng position;
    private final String snippet;

    public Marker(MarkerOptions options) {
        position = options.getPosition();
        snippet = options.getSnippet();
    }

    public LatLng getPosition() {
        return position;
    }

    public String getSnippet() {
        return snippet;
    }

    public void showInfoWindow() {
    }
}
