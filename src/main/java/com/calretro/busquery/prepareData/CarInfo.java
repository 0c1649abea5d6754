package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.StopInfo;

/**
 * One row of a vehicle's arrival list. kind is the direction for the vehicle's own rows, 2 a
 * header, 3 a live estimate, 4 a travel-time estimate and 5 the return-trip label.
 */
public class CarInfo {
    public String seqNo;
    public String goBack;
    public String name;
    public String time;
    public int kind;
    public StopInfo stopInfo;

    public CarInfo(String seqNo, String goBack, String name, String time, int kind,
            StopInfo stopInfo) {
        this.seqNo = seqNo;
        this.goBack = goBack;
        this.name = name;
        this.time = time;
        this.kind = kind;
        this.stopInfo = stopInfo;
    }
}
