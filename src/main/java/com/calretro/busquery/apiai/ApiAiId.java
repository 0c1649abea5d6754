package com.calretro.busquery.apiai;

import com.calretro.busquery.util.FileUtil;

/**
 * The api.ai ids that ship with a city database, in "<db>/apiai" as "name,id" lines.
 */
public class ApiAiId {

    public static String IntentNearestBus = "";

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
            if (fields.length == 2 && fields[0].equals("IntentNearestBus")) {
                IntentNearestBus = fields[1];
            }
        }
        return true;
    }
}
