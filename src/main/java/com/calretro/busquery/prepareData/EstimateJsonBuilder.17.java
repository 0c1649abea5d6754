package com.calretro.busquery.prepareData;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.RouteInfo;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class EstimateJsonBuilder {
    public static final String byteOrderMark = "\uFEFF";
    static Object cacheLock = new Object();

    public boolean busy = false;

    // Loads the given bus data and runs the matching estimate fetch for every route, reporting failures.
    public void testAllRoutes(String busDbName) {
        ArrayList<String> interestedRouteList = new ArrayList<String>();
        interestedRouteList.add(busDbName);

        ReadBusInfoDB.initialize(interestedRouteList, "Zh_tw");

        // This reads a shared static set filled by the initialize call above, so it holds only
        // routes from busDbName.
        HashSet<String> interestedRouteListGet = ReadBusInfoDB.allRouteIdList;
        System.out.println("Total " + interestedRouteListGet.size() + " routes");

        for (String strInterestedRouteID : interestedRouteListGet) {
            RouteInfo r = ReadBusInfoDB.getRouteInfo(strInterestedRouteID);
            System.out.println("Testing : " + strInterestedRouteID + " " + r.nameSrc);
            // The first three characters serve as the city prefix, so this throws for a route id
            // shorter than three characters.
            String cityID = strInterestedRouteID.substring(0, 3);
            if ((strInterestedRouteID.startsWith("tpe"))|| (strInterestedRouteID.startsWith("ntp"))){
                ArrayList eAry = new ArrayList<>();

                if(!fetchRouteEstimates("tpe11156", "", new HashMap<String, Integer>(), new Object(), "14", eAry, null)) System.err.println("No good!!");
            }
            else if(strInterestedRouteID.startsWith("kee")) {
                if (!fetchEstimatesAndLocations(strInterestedRouteID, "", new HashMap<String, Integer>(), new Object(), null, null)) System.err.println("No Good!");
            }
            else if(strInterestedRouteID.startsWith("kin")) {
                if(!loadKinEstimates(strInterestedRouteID, "", new HashMap<String, Integer>(), new Object(), true)) System.err.println("No Good!");
            }
            else if(strInterestedRouteID.startsWith("tan")) {
                if (!loadBusLocations(strInterestedRouteID, "", new HashMap<String, Integer>(), new Object(), 1, true, null, null)) System.err.println("No Good!");
            }
            else if(strInterestedRouteID.startsWith("tch") || strInterestedRouteID.startsWith("tao")|| strInterestedRouteID.startsWith("ksn")) {
                if (!processRoutes(strInterestedRouteID, "", new HashMap<String, Integer>(), new Object(), false, false, null, null)) System.err.println("No Good!");
            }
            else if((cityID.equals("int")) || (cityID.equals("tai")) || (cityID.equals("hua")) || (cityID.equals("yil"))
                    || (cityID.equals("nan")) || (cityID.equals("chc")) || (cityID.equals("cyc")) || (cityID.equals("cyi"))
                    || (cityID.equals("yun")) || (cityID.equals("mia")) || (cityID.equals("hsn")) || (cityID.equals("hsc"))
                    || (cityID.equals("pin"))){
                if (!collectArrivals(strInterestedRouteID, "", new HashMap<String, Integer>(), new Object(), false, null, new HashSet(), null))System.err.println("No Good!");
            }

        }

    }

    /**
     * Generic rethrow that lets a checked exception pass without declaring it. T is inferred as an
     * unchecked type at the call site, and the RuntimeException return type lets callers write
     * "throw rethrow$(e)" so the compiler sees the path end.
     */
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
