package com.calretro.busquery.prepareData;

/**
 * The Taiwan bus databases under "citydb/". cityIndexes lists the entries of cityDbNames to
 * check.
 */
class TaiwanCityList {
    public static String[] cityDbNames = { "busdb", "busnewtpedb", "buskeelungdb",
            "bustaoyuandb", "bustaichungdb", "bustainan", "busksdb", "buskinmeng",
            "busintercity" };
    public static int[] cityIndexes = { 0, 1, 2, 3, 4, 5, 6, 7, 8 };
}
