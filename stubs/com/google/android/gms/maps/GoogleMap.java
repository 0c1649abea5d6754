/*
 * Stand-in for the Google Maps SDK (play-services-maps), which cannot be had here. It keeps the
 * markers, circles and camera it is given and calls the listeners the app sets: a tap on a marker of
 * the map surface (MapSurface) goes to the marker-click listener, a tap elsewhere to the map-click
 * listener, a drag moves the camera and calls the camera-move listener. It draws no map tiles.
 */
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

public class GoogleMap {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    final ArrayList<Marker> markers = new ArrayList<Marker>();
    final ArrayList<MarkerOptions> markerOptions = new ArrayList<MarkerOptions>();
    final ArrayList<CircleOptions> circles = new ArrayList<CircleOptions>();
    CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    Marker infoWindowMarker;
    View infoWindow;
    MapSurface surface;
    OnMarkerClickListener markerClickListener;
    OnMapClickListener mapClickListener;
    OnCameraMoveListener cameraMoveListener;
    InfoWindowAdapter infoWindowAdapter;

    GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options) {
            @Override
            public void showInfoWindow() {
                showInfoWindowOf(this);
            }
        };
        markers.add(marker);
        markerOptions.add(options);
        changed();
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        circles.add(options);
        changed();
        return new Circle();
    }

    public void clear() {
        markers.clear();
        markerOptions.clear();
        circles.clear();
        infoWindowMarker = null;
        infoWindow = null;
        changed();
    }

    public void moveCamera(CameraUpdate update) {
        camera = new CameraPosition(update.target, update.zoom);
        changed();
        if (cameraMoveListener != null) {
            cameraMoveListener.onCameraMove();
        }
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        cameraMoveListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    // A marker tapped on the surface: the listener first; unless it consumes the tap, the marker's
    // info window opens and the camera centres on it, as the real map does.
    void clickMarker(Marker marker) {
        if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
            marker.showInfoWindow();
            moveCamera(new CameraUpdate(marker.getPosition(), camera.zoom));
        }
    }

    void clickMap(LatLng point) {
        infoWindowMarker = null;
        infoWindow = null;
        changed();
        if (mapClickListener != null) {
            mapClickListener.onMapClick(point);
        }
    }

    void showInfoWindowOf(Marker marker) {
        View view = null;
        if (infoWindowAdapter != null) {
            view = infoWindowAdapter.getInfoWindow(marker);
            if (view == null) {
                view = infoWindowAdapter.getInfoContents(marker);
            }
        }
        infoWindowMarker = marker;
        infoWindow = view;
        changed();
    }

    private void changed() {
        if (surface != null) {
            surface.update();
        }
    }
}
