package com.calretro.busquery.util;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Appends lines to a log file; shared by the download threads through ReadBusInfoDB.log.
 */
public class LogHelper {

    private String filePath;

    public LogHelper(String filePath) {
        this.filePath = filePath;
    }

    /**
     * Appends message as one line, echoed to the console when toConsole is set and preceded by the
     * time when withTime is set.
     */
    public synchronized void write(boolean toConsole, boolean withTime, String message) {
        String line = message;
        if (withTime) {
            line = new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " " + message;
        }
        if (toConsole) {
            System.out.println(line);
        }
        try {
            Writer writer = new OutputStreamWriter(new FileOutputStream(filePath, true), "UTF-8");
            try {
                writer.write(line + "\n");
            } finally {
                writer.close();
            }
        } catch (Exception ex) {
        }
    }
}
