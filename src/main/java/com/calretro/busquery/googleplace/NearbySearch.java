package com.calretro.busquery.googleplace;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calretro.busquery.prepareData.ApiConfig;
import com.calretro.busquery.prepareData.ApiHost;
import com.calretro.busquery.prepareData.HttpUtil;

/**
 * The places lookup on the app server: the places of a type within radius metres of a position,
 * nearest first.
 *   GET {ApiHost.serverUrl()}{ApiConfig.servicePrefix()}/nearbysearch?type=restaurant&lat=38.8951&lng=-77.0364&radius=2000
 * ("type" may hold several types joined by "|"), answered by
 *   {"results":[{"place_id":"...","name":"...","address":"...","lat":38.9,"lng":-77.03,"rating":4.2}, ...]}
 */
public class NearbySearch {

    /**
     * The places found (an empty list when there are none); null when the server gives no answer.
     */
    public static NearbyQueryInfo search(String type, double lat, double lng, int radius) {
        String body = HttpUtil.fetch(ApiHost.serverUrl() + ApiConfig.servicePrefix() + "/nearbysearch" + ApiConfig.serviceSuffix() + "?type=" + URLEncoder.encode(type) + "&lat=" + lat
                + "&lng=" + lng + "&radius=" + radius, 10000);
        if (body == null)
            return null;
        try {
            JSONArray results = new JSONObject(body).getJSONArray("results");
            ArrayList<NearbyInfo> nearbyInfoList = new ArrayList<NearbyInfo>();
            for (int i = 0; i < results.length(); i++) {
                JSONObject place = results.getJSONObject(i);
                nearbyInfoList.add(new NearbyInfo(place.getDouble("lat"), place.getDouble("lng"), place.getString("name"),
                        place.optString("address"), "", place.optDouble("rating", 0), place.optString("place_id")));
            }
            return new NearbyQueryInfo(null, nearbyInfoList);
        } catch (Exception e) {
            return null;
        }
    }
}
