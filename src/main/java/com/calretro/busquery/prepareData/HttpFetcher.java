package com.calretro.busquery.prepareData;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquery.util.ZipUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Files, schedules and data sets from the app server, and local data.
 */
public class HttpFetcher {

    private static String serviceUrl(String service) {
        return ApiHost.serverUrl() + ApiConfig.servicePrefix() + "/" + service
                + ApiConfig.serviceSuffix();
    }

    /**
     * Route ids the app server lists as valid next to routeId, one per line or comma-separated.
     * Null when the request fails.
     */
    public static HashSet fetchValidRoutes(String routeId) {
        String body = HttpUtil.fetch(serviceUrl("getValidRoutes") + "?routeid="
                + URLEncoder.encode(routeId) + ApiConfig.authParams(), 3000);
        if (body == null)
            return null;
        HashSet routes = new HashSet();
        String[] ids = body.split("[,\\n]");
        for (int i = 0; i < ids.length; i++) {
            if (!ids[i].trim().isEmpty())
                routes.add(ids[i].trim());
        }
        return routes;
    }

    /**
     * Saves the body of a 200 reply to destPath. timeout is the connect and read timeout in ms,
     * 0 for none.
     */
    public static boolean downloadFile(String url, String destPath, int timeout) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                return false;
            }
            File file = new File(destPath);
            if (file.getParentFile() != null)
                file.getParentFile().mkdirs();
            InputStream inputStream = null;
            FileOutputStream outputStream = null;
            try {
                inputStream = connection.getInputStream();
                outputStream = new FileOutputStream(file);
                byte[] data = new byte[8192];
                int nRead;
                while ((nRead = inputStream.read(data)) > 0) {
                    outputStream.write(data, 0, nRead);
                }
            } finally {
                if (outputStream != null)
                    outputStream.close();
                if (inputStream != null)
                    inputStream.close();
                connection.disconnect();
            }
            return true;
        } catch (Exception e) {
            if (HttpUtil.debug)
                System.err.println("[HttpFetcher] " + url + " " + e);
        }
        return false;
    }

    /**
     * Compact schedules of the given routes from the app server's getBusSchedule2 service:
     * [{"r": routeId, "d": direction, "tz"?: hours, "s": [{"s": seq, "i": stopId, "t": "HH:mm"}]}].
     * The sixth option, when given and not null, is sent as "motcs". Null when the request fails.
     */
    public static JSONArray downloadSchedules(String[] routeIds, String... options) {
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < routeIds.length; i++) {
            if (i > 0)
                ids.append(",");
            ids.append(routeIds[i]);
        }
        String url = serviceUrl("getBusSchedule2") + "?routeid=" + URLEncoder.encode(ids.toString());
        if (options.length > 5 && options[5] != null)
            url += "&motcs=" + options[5];
        String body = HttpUtil.fetchWithRetry(url + ApiConfig.authParams(), 2, 5000);
        if (body == null)
            return null;
        try {
            return new JSONArray(body);
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Next scheduled time "HH:mm" per stop key (city prefix + stop id) of routeId, from the
     * compact schedules in cachedSchedule, or from the app server when that holds none. A
     * direction whose first stop's time is already past is put in lastBusPassed as 1.
     */
    public static HashMap downloadSchedule(String routeId, ArrayList stopList,
            JSONArray cachedSchedule, int maxSeq, HashMap lastBusPassed) {
        HashMap stopTimes = new HashMap();
        JSONArray schedules = cachedSchedule;
        if (schedules == null || schedules.length() == 0)
            schedules = downloadSchedules(new String[] { routeId });
        if (schedules == null)
            return stopTimes;
        String city = routeId.substring(0, 3);
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+08:00"));
        String currTime = String.format("%02d", cal.get(Calendar.HOUR_OF_DAY)) + ":"
                + String.format("%02d", cal.get(Calendar.MINUTE));
        try {
            for (int i = 0; i < schedules.length(); i++) {
                JSONObject schedule = schedules.getJSONObject(i);
                if (!schedule.getString("r").equals(routeId))
                    continue;
                String direction = schedule.get("d").toString();
                String schedTime = currTime;
                if (!schedule.isNull("tz")) {
                    Calendar tzCal = Calendar.getInstance(new SimpleTimeZone(
                            (int) Math.round(schedule.getDouble("tz") * 3600000), "tz"));
                    schedTime = String.format("%02d", tzCal.get(Calendar.HOUR_OF_DAY)) + ":"
                            + String.format("%02d", tzCal.get(Calendar.MINUTE));
                }
                JSONArray stops = schedule.getJSONArray("s");
                for (int j = 0; j < stops.length(); j++) {
                    JSONObject stop = stops.getJSONObject(j);
                    String time = stop.getString("t");
                    stopTimes.put(city + stop.getString("i"), time);
                    if (stop.get("s").toString().equals("1") && time.compareTo(schedTime) < 0
                            && lastBusPassed != null)
                        lastBusPassed.put(direction, 1);
                }
            }
        } catch (Exception e) {
        }
        return stopTimes;
    }

    /**
     * Text saved locally for kind and city, in tmpDownloadFolder + "/" + kind + city + ".json".
     * Null when there is none.
     */
    public static String readLocalData(String kind, String city) {
        return FileUtil.read(DownloadEstimateTime.tmpDownloadFolder + "/" + kind + city
                + ".json", "UTF-8");
    }

    /**
     * Downloads the data set name as a zip from the app server's getDataPackage service and
     * unpacks it into dir/name.
     */
    public static boolean downloadDataPackage(String name, String dir) {
        String zipFile = dir + "/" + name + ".zip";
        if (!downloadFile(serviceUrl("getDataPackage") + "?name=" + URLEncoder.encode(name)
                + ApiConfig.authParams(), zipFile, 0))
            return false;
        return ZipUtil.unzip(zipFile, dir + "/" + name);
    }
}
