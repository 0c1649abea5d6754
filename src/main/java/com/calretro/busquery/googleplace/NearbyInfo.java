/*
 * A plain holder for one place's position, name, address, description, rating and id, all filled
 * by the constructor; NearbySearch passes an empty description, and a rating of 0 when the reply
 * has none.
 */
package com.calretro.busquery.googleplace;

/**
 * One nearby place (or camera).
 */
public class NearbyInfo {

    public double lat;
    public double lng;
    public String name;
    public String address;
    public String description;
    public double rating;
    public String placeId;

    public NearbyInfo(double lat, double lng, String name, String address, String description, double rating, String placeId) {
        this.lat = lat;
        this.lng = lng;
        this.name = name;
        this.address = address;
        this.description = description;
        this.rating = rating;
        this.placeId = placeId;
    }
}
