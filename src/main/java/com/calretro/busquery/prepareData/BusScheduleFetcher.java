package com.calretro.busquery.prepareData;

import com.calretro.busquery.util.FileUtil;

import java.net.URLEncoder;

/**
 * Schedule text of one route from the app server's getBusSchedule service.
 */
class BusScheduleFetcher {

    /**
     * Returns the text, or null when the request fails. A non-empty path also gets a copy.
     */
    public static String getSchedule(String city, String routeName, String path) {
        String text = HttpUtil.fetch(ApiHost.serverUrl() + ApiConfig.servicePrefix()
                + "/getBusSchedule" + ApiConfig.serviceSuffix() + "?city="
                + URLEncoder.encode(city) + "&route=" + URLEncoder.encode(routeName)
                + ApiConfig.authParams(), 5000);
        if (text != null && path != null && !path.isEmpty())
            FileUtil.writeFile(path, text);
        return text;
    }
}
