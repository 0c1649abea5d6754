package com.calretro.busquery.prepareData;

/**
 * One stop's estimate as a downloader collects it before it is written to EstimateTimeInfo.
 * estimateTime is in seconds; -1 means no estimate, -3 that the last bus has passed and -98 that
 * updateTime holds the next departure as "HH:mm".
 */
public class StopEstimate {
    public String stopId;
    public int estimateTime;
    public String updateTime;
    public String plateNum;
    public String stopStatus;
    public int stopSeq;
    public int goBack;
    /**
     * Other buses for the same stop, "plate@minutes@@plate@minutes".
     */
    public String samePlateNums;
    public String extraPlateNums;
    public String routeInfo;

    public StopEstimate(String stopId, int estimateTime, String updateTime, String plateNum,
            String stopStatus, int stopSeq) {
        this(stopId, estimateTime, updateTime, plateNum, stopStatus, stopSeq, 0);
    }

    public StopEstimate(String stopId, int estimateTime, String updateTime, String plateNum,
            String stopStatus, int stopSeq, int goBack) {
        this.stopId = stopId;
        this.estimateTime = estimateTime;
        this.updateTime = updateTime;
        this.plateNum = plateNum;
        this.stopStatus = stopStatus;
        this.stopSeq = stopSeq;
        this.goBack = goBack;
    }
}
