/*
 * Stand-in for the Google Maps SDK (play-services-maps), which cannot be had here: what
 * GoogleMap.addCircle returns (the app uses nothing of it).
 */
package com.google.android.gms.maps.model;

public final class Circle {
}
