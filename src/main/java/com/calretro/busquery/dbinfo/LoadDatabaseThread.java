/*
 * Loads each database path after index 0 in turn through ReadBusInfoDB.initialize and logs it,
 * then sets ReadBusInfoDB's shared flags bInitialized to true and mIsReadingDB to false.
 */
package com.calretro.busquery.dbinfo;

import java.util.ArrayList;

/**
 * Loads the databases after the first one, which ReadBusInfoDB.initialize has already loaded, and
 * then marks the load as done.
 */
class LoadDatabaseThread extends Thread {

    private ArrayList dbPathList;
    private String language;
    private ArrayList aryRegionRoutePrefix;

    LoadDatabaseThread(ArrayList dbPathList, String language, ArrayList aryRegionRoutePrefix) {
        this.dbPathList = dbPathList;
        this.language = language;
        this.aryRegionRoutePrefix = aryRegionRoutePrefix;
    }

    @Override
    public void run() {
        // An exception skips the remaining databases, yet the finally block still marks the load
        // finished.
        try {
            for (int i = 1; i < dbPathList.size(); i++) {
                ReadBusInfoDB.initialize((String) dbPathList.get(i), language, aryRegionRoutePrefix);
                ReadBusInfoDB.log("ReadBusInfoDB load finish " + dbPathList.get(i));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            ReadBusInfoDB.bInitialized = true;
            ReadBusInfoDB.mIsReadingDB = false;
        }
    }
}
