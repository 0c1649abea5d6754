package com.calretro.busquery.prepareData;

/**
 * MOTC city (or metro system) code of a city prefix, as used in "/City/{code}" and
 * "/Rail/Metro/LiveBoard/{code}". "" means the city is not downloaded from MOTC.
 */
class CityCode {
    static String[] prefixes = { "tpe", "ntp", "kee", "tao", "hsc", "hsn", "mia", "tch", "chc",
            "nan", "yun", "cyi", "cyc", "tan", "ksn", "pin", "yil", "hua", "tai", "pen", "kin",
            "len", "int", "kmr" };
    static String[] codes = { "Taipei", "NewTaipei", "Keelung", "Taoyuan", "Hsinchu",
            "HsinchuCounty", "MiaoliCounty", "Taichung", "ChanghuaCounty", "NantouCounty",
            "YunlinCounty", "Chiayi", "ChiayiCounty", "Tainan", "Kaohsiung", "PingtungCounty",
            "YilanCounty", "HualienCounty", "TaitungCounty", "PenghuCounty", "KinmenCounty",
            "LienchiangCounty", "InterCity", "KRTC" };

    public static String get(String cityPrefix) {
        for (int i = 0; i < prefixes.length; i++) {
            if (prefixes[i].equals(cityPrefix))
                return codes[i];
        }
        return "";
    }
}
