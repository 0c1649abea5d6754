package com.calretro.busquery.prepareData;

/**
 * The download city of a city prefix, as DownloadEstimateTime.downloadArrivalTimeKernel reads
 * it: the MOTC city code for Taiwan ("InterCity" for int), "London" for lon, and the prefix
 * itself for every other city the kernel downloads. "" means the city is not downloaded.
 */
class DownloadCityMap {
    static String[] otherCities = { "sin", "rom", "bru", "dlr", "bar", "hkl", "hkm", "hkb",
            "hkg", "hkt", "hkf", "tou", "oct", "dub", "syd", "ptl", "lot", "nyc", "edb", "hon",
            "wdc", "wdt", "ttc", "act", "sfm", "sct", "los", "lat", "sep", "htp", "cta", "ire",
            "wil", "smr", "tcr", "tam" };

    public static String getDownloadCity(String cityPrefix) {
        String city = CityCode.get(cityPrefix);
        if (!city.isEmpty())
            return city;
        if (cityPrefix.equals("lon"))
            return "London";
        for (int i = 0; i < otherCities.length; i++) {
            if (otherCities[i].equals(cityPrefix))
                return cityPrefix;
        }
        if (BusScheduleEstimator.isSupportedPrefix(cityPrefix))
            return cityPrefix;
        return "";
    }
}
