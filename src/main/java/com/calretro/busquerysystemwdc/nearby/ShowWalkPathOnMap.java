/*
 * Stand-in for the walking route: the route comes from a directions service that appears nowhere in
 * the tree, so this only marks the start and the place on the map.
 */
package com.calretro.busquerysystemwdc.nearby;

import android.app.Activity;
import android.content.Context;
import android.widget.TextView;

import com.calretro.busquerysystemwdc.image.IconGenerator;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class ShowWalkPathOnMap {

	/**
	 * tvInstruction would show the route's steps; the stand-in has none.
	 */
	public void processWalkPathOnMap(GoogleMap map, Context context, Activity activity, String startName, String placeName,
			double startLat, double startLog, double placeLat, double placeLog, String language, String type,
			TextView tvInstruction) {
		addMarker(map, context, 3, startName, startLat, startLog);
		addMarker(map, context, 5, placeName, placeLat, placeLog);
	}

	void addMarker(GoogleMap map, Context context, int style, String name, double lat, double log) {
		IconGenerator icon = new IconGenerator(context);
		icon.setStyle(style);
		MarkerOptions marker = new MarkerOptions();
		marker.position(new LatLng(lat, log));
		marker.icon(BitmapDescriptorFactory.fromBitmap(icon.makeIcon(name)));
		marker.title(name);
		map.addMarker(marker);
	}
}
