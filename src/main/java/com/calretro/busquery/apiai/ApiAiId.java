package com.calretro.busquery.apiai;

import com.calretro.busquery.util.FileUtil;

import java.util.HashMap;

/**
 * The api.ai ids that ship with a city database, in "<db>/apiai" as "name,id" lines.
 */
public class ApiAiId {

    public static String IntentNearestBus = "";
    private static HashMap apiAiIds = new HashMap();

    /**
     * Reads the ids of the database; false when the database has none.
     */
    public static boolean prepareApiAiId(String dbPath) {
        String[] lines = FileUtil.readLine(dbPath + "/apiai");
        if (lines == null) {
            return false;
        }
        for (int i = 0; i < lines.length; i++) {
            String[] fields = lines[i].split(",");
            if (fields.length == 2) {
                apiAiIds.put(fields[0], fields[1]);
            }
        }
        if (apiAiIds.get("IntentNearestBus") != null) {
            IntentNearestBus = (String) apiAiIds.get("IntentNearestBus");
        }
        return true;
    }
}
