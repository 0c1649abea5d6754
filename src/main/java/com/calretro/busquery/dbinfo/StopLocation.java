package com.calretro.busquery.dbinfo;

/**
 * One line of the stoplocation table: a stop position shared by the routes that serve it.
 */
public class StopLocation {

    public String locationId;
    public String name;
    public String subName;
    public String desp;
    public double lat;
    public double lon;
    public String suffixName = "";

    // ReadBusInfoDB passes the longitude before the latitude
    public StopLocation(String locationId, String name, String subName, String desp, double lon, double lat, String suffixName) {
        this(locationId, name, subName, desp, lat, lon);
        this.suffixName = suffixName;
    }

    public StopLocation(String locationId, String name, String subName, String desp, double lat, double lon) {
        this.locationId = locationId;
        this.name = name;
        this.subName = subName;
        this.desp = desp;
        this.lat = lat;
        this.lon = lon;
    }
}
