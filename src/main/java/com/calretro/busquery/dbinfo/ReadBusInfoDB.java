/*
 * Loads a transit database, kept as line-based text files in a folder, into static lookup tables
 * and answers route, stop, company, colour and transfer queries from them. Every reader gets its
 * lines from mergeDiffFile. That method can overlay a second folder, given after a ";" in the
 * database path, before the reader splits each kept line into fields and adds them to the shared
 * maps. loadDatabase fixes the read order: routes first, then sub-routes and discounts, then stop
 * info and stop locations, then the station and intercity tables. Because the readers only add to
 * the tables, clear() must run before a reload. The list form of initialize calls it before
 * loading the first path and passing the list to a background thread.
 */
package com.calretro.busquery.dbinfo;

import com.calretro.busquery.apiai.ApiAiId;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.NotificationHintPicHelper;
import com.calretro.busquery.prepareData.HttpFetcher;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquery.util.LogHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * All state is static, so every caller shares one loaded database. Several getters hand out the
 * live collections themselves, not copies made here.
 */
public class ReadBusInfoDB {

    /**
     * Reported by isInitialized(); clear() resets it to false.
     */
    public static boolean bInitialized = false;
    // bReadApiAiData: read ApiAi data by default. If data does not exist, return false
    public static boolean bReadApiAiData = true;


    /**
     * Every included stop in file order; collectPossibleStopNames scans it from start to end on
     * each query.
     */
    public static ArrayList stopLocationList = new ArrayList();
    public static HashMap stopLocationIdMap = new HashMap();// stopLocation id -> StopLocation
    public static HashMap stopLocationNameMap = new HashMap();// stop name -> stopId List

    /**
     * Unlike the other stop tables, clearRouteCaches leaves this set alone; only clear() empties
     * it.
     */
    public static HashSet stopLocationNameList = new HashSet(); // HashSet of stopLocationNameList
    /**
     * Holds the id of every route stored in routeInfoMap, filled at the same step.
     */
    public static HashSet allRouteIdList = new HashSet();

    public static HashMap routeInfoMap = new HashMap(); // route id -> route info;
    public static HashMap routeInfoMapByName = new HashMap(); // route name -> ArrayList( route info)

    public static HashMap londonLaptIdStopId = new HashMap(); // London LaptId -> stopId
    public static HashMap londonStopIdLaptId = new HashMap(); // London  stopId -> LaptId
    /**
     * Filled by two readers: plain stop-id keys from the station file and prefixed keys from the
     * stationstopid file.
     */
    public static HashMap stopIdStationIdMap = new HashMap(); // stopId -> station id

    /**
     * When enableLog is set, the list form of initialize creates this with a timestamped file in
     * logFolder; log() writes nothing while it is null.
     */
    public static LogHelper logHelper = null;
    public static boolean enableLog = false;
    public static String logFolder = "";
    /**
     * The list form of initialize sets this before reloading, and first waits up to about ten
     * seconds while it is already true.
     */
    public static boolean mIsReadingDB = false;

    /**
     * Company-name keys of routes dropped by a region prefix. A later kept route with the same
     * name removes the key again, so the last line for a name decides.
     */
    private static HashSet noServiceRouteNames = new HashSet();
    /**
     * The same keys mapped to the sub-name from the route's first field, stored only when that
     * field had an "@@" part.
     */
    private static HashMap noServiceRouteLongNames = new HashMap();

    /**
     * Listed company names, with every name in the district range stored once as "DistrictBus".
     * Positions in this list give both the colour pair and the two-digit set index, and it is
     * re-sorted with CompanyNameComparator at the end of each route parse.
     */
    private static ArrayList companyNames = new ArrayList();
    /**
     * Company name -> its position in companyNames as two digits, e.g. position 3 gives "03";
     * rebuilt after each sort.
     */
    public static HashMap companyNameSetIndexMap = new HashMap();

    /**
     * Filled from the "##" part of route field 2 (this list) and of field 4 (the English list),
     * split on "/" with duplicates dropped; returned by getCompanyNameList(locale).
     */
    private static ArrayList companyNamesDefault = new ArrayList();
    private static ArrayList companyNamesEn = new ArrayList();
    /**
     * Raw source strings already handled by addCompanyNames, shared by both lists, so a string
     * seen for one list is skipped for the other.
     */
    private static HashSet seenCompanyNameSources = new HashSet();

    /**
     * Route id -> set of its sub-route ids; the map below holds the reverse, and both come from
     * the subroute file.
     */
    private static HashMap routeSubRouteIds = new HashMap();
    private static HashMap subRouteToRouteId = new HashMap();

    /**
     * Route id -> discount text from the discount file; having a key at all marks a
     * transfer-discount route.
     */
    private static HashMap transferDiscountMap = new HashMap();

    /**
     * Route ids from HttpFetcher.fetchValidRoutes, fetched at most once per route parse, at the
     * first "ck" agency route. When the set is non-empty, "ck" routes outside it are not stored.
     */
    public static HashSet allValidRoutes = new HashSet();
    public static HashMap mergeVisitToStopIdMap = new HashMap();
    /**
     * City code -> set of route ids serving that city, from the routecity file.
     */
    public static HashMap intercityRouteCity = new HashMap();

    /**
     * Pairs of hex colours, background at the even index and text at the odd index; the 72 entries
     * give 36 pairs.
     */
    private static String[] colorPalette = new String[] {
            "009B3A", "FFFFFF", "00A1DE", "FFFFFF", "522398", "FFFFFF", "62361B", "FFFFFF", "C60C30", "FFFFFF", "E27EA6", "FFFFFF", "F9461C", "FFFFFF", "F9E300", "000000",
            "0078AD", "FFFFFF", "00C8FF", "FFFFFF", "0A3C0A", "FFFFFF", "338C26", "FFFFFF", "36578C", "FFFFFF", "64D214", "FFFFFF", "94C9FD", "000000", "976A0E", "FFFFFF",
            "991F36", "FFFFFF", "996308", "FFFFFF", "9978B8", "FFFFFF", "9EBFE3", "000000", "B085B3", "FFFFFF", "B5BA05", "000000", "C30C3E", "FFFFFF", "C4008F", "FFFFFF",
            "D2FF0A", "000000", "DE3B21", "FFFFFF", "E3BA12", "000000", "E6B012", "FFFFFF", "E87D0D", "FFFFFF", "F25482", "000000", "F57000", "FFFFFF", "F7E017", "000000",
            "FC8306", "FFFFFF", "FF00FF", "FFFFFF", "FF9EC2", "000000", "FFF06E", "000000"
    };

    /**
     * Captures the leading digit run of a route name for shortName, e.g. "25A" gives "25"; names
     * not starting with a digit do not match.
     */
    public static Pattern patternShortName = Pattern.compile("^(\\d+).*");

    /**
     * Empties the route and stop lookup tables, but not the company, name-set, station or
     * sub-route tables. Returns flag plus one, e.g. 5 gives 6, because the loop body runs once.
     */
    private static int clearRouteCaches(int flag) {
        int i;
        for (i = 0; i < 1; i++) {
            stopLocationList.clear();
            stopLocationIdMap.clear();
            allRouteIdList.clear();
            routeInfoMap.clear();
            routeInfoMapByName.clear();
            londonLaptIdStopId.clear();
            stopLocationNameMap.clear();
            flag++;
        }
        return flag;
    }

    /**
     * Splits a company source string on "/" into the given list, skipping names already present; a
     * source string seen before, for either list, is ignored entirely. Two names are rewritten
     * before the split, which keeps the second from being cut at its inner "/". Any exception is
     * swallowed, leaving the list as far as it got.
     */
    private static void addCompanyNames(ArrayList companyNames, String str) {
        try {
            if (seenCompanyNameSources.contains(str)) {
                return;
            }
            seenCompanyNameSources.add(str);
            String[] split = str.replace("龍運巴士", "龍運").replace("落馬洲/皇崗過境巴士", "落馬洲皇崗過境巴士").split("/");
            for (int i = 0; i < split.length; i++) {
                if (!companyNames.contains(split[i])) {
                    companyNames.add(split[i]);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reads lines of the form "routeId sub1 sub2 ..." split on single spaces into both sub-route
     * maps. Lines with one token, empty lines and "-" markers are ignored, and a missing file
     * (null lines) counts as success.
     */
    private static boolean readSubRouteIdMap(String fileName, String mergeFileName) {
        try {
            String[] lines = mergeDiffFile(fileName, mergeFileName);
            if (lines == null) return true;
            for (int index = 0; index < lines.length; index++) {
                if (!(lines[index].equals("-") || lines[index].isEmpty())) {
                    String[] line = lines[index].split(" ");
                    if (line.length >= 2) {
                        HashSet subRouteIds = new HashSet();
                        for (int subRouteId = 1; subRouteId < line.length; subRouteId++) {
                            subRouteIds.add(line[subRouteId]);
                            subRouteToRouteId.put(line[subRouteId], line[0]);
                        }
                        routeSubRouteIds.put(line[0], subRouteIds);
                    }
                }
            }
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Builds a RouteInfo for each comma line and registers it under its id and route name. After
     * the loop it loads the id map when the first stored route calls for it and re-sorts company
     * names. Fields as read: 0 name, with an optional "@@" sub-name or "@@&" head sign; 1 display
     * name; 2 company, with optional "##" English; 3 route id; 4 English company, with optional
     * "##" alternative; 5 a value used as the name under "En"; 6 English route name, with optional
     * "@@" sub; 7 source field. Any exception, such as a line with too few fields, ends the whole
     * parse with false.
     */
    private static boolean parseRouteInfo(String routeFileName, String language, String routeIdMapFileName, ArrayList includeRegionIds, String mergeRouteFileName, String mergeRouteIdMapFileName) {
        // bGetLaptId is decided only by the first route stored; bReadValidRoute limits the
        // valid-route fetch to once per call.
        boolean bGetLaptId = false;
        boolean firstRouteId = true;
        boolean bReadValidRoute = false;

        try {
            String[] lines = mergeDiffFile(routeFileName, mergeRouteFileName);

            // An empty or missing file counts as success and adds nothing; it also skips the
            // company sort and the index rebuild.
            if (lines == null || lines.length == 0) {
                return true;
            }
            for (int i = 0; i < lines.length; i++) {
                if (!lines[i].equals("-")) {
                    String line = lines[i];
                    String[] fields = line.split(",");
                    String companyNameEn;
                    // A company field like "X##Y" keeps X here and feeds Y to the default-language
                    // company list.
                    String companyName = fields[2];
                    if (companyName.contains("##")) {
                        String[] splitCompany = companyName.split("##");
                        companyName = splitCompany[0];
                        companyNameEn = splitCompany[1];
                        addCompanyNames(companyNamesDefault, companyNameEn);
                    } else {
                        companyNameEn = "";
                    }

                    String routeId = fields[3];
                    String displayName = fields[1];
                    String origin = fields[0];
                    String name = origin, subName = null, headSign = null;

                    // "A@@B" gives name A and sub-name B. "A@@&B" gives head sign B and no
                    // sub-name. "A@@" splits to one part and gives an empty sub-name. Three or
                    // more parts leave the name as the whole field.
                    if (origin.contains("@@")) {
                        String[] splitOrigin = origin.split("@@");
                        if (splitOrigin.length == 2) {
                            name = splitOrigin[0];
                            subName = splitOrigin[1];
                            if (subName.startsWith("&")) {
                                headSign = subName.substring(1);
                                subName = null;
                            }
                        } else if (splitOrigin.length == 1) {
                            name = splitOrigin[0];
                            subName = "";
                        }
                    }

                    // routes whose id starts with one of the given prefixes are marked as no service
                    boolean skipRoute = false;
                    if (includeRegionIds != null && includeRegionIds.size() > 0) {
                        for (Object prefix : includeRegionIds) {
                            if (routeId.startsWith((String) prefix)) {
                                skipRoute = true;
                                break;
                            }
                        }
                    }
                    // Skipped routes are never stored; only their company name is remembered as
                    // having no service.
                    if (skipRoute) {
                        noServiceRouteNames.add(companyName);
                        if (subName != null) {
                            noServiceRouteLongNames.put(companyName, subName);
                        }
                    } else {
                        if (noServiceRouteNames.contains(companyName)) {
                            noServiceRouteNames.remove(companyName);
                            noServiceRouteLongNames.remove(companyName);
                        }

                        // Field 4 "P##Q" keeps P as the English company and adds Q to the English
                        // company list, with Q becoming the alternative name.
                        String originCompanyNameEn = fields[4];
                        String companyNameAlt;
                        if (originCompanyNameEn.contains("##")) {
                            String[] splitCompany2 = originCompanyNameEn.split("##");
                            companyNameAlt = splitCompany2[1];
                            addCompanyNames(companyNamesEn, companyNameAlt);
                            originCompanyNameEn = splitCompany2[0];
                        } else {
                            companyNameAlt = "";
                        }

                        // Settles which name is English. If only one side is set, it is copied to
                        // the other; if both or neither are set, they are swapped. E.g. field 2
                        // English "A" and field 4 alternative "B" end as companyNameEn "B" and
                        // companyNameAlt "A".
                        if (!companyNameEn.isEmpty() && companyNameAlt.isEmpty()) {
                            companyNameAlt = companyNameEn;
                        } else if (companyNameEn.isEmpty() && !companyNameAlt.isEmpty()) {
                            companyNameEn = companyNameAlt;
                        } else {
                            String tmp = companyNameEn;
                            companyNameEn = companyNameAlt;
                            companyNameAlt = tmp;
                        }

                        String routeNameEn = fields[6];
                        String companyAgencyId = "";
                        // Field 7 "S##x##ck@@E" gives source S, agency id "ck" and English source
                        // E; the middle part is not read.
                        String[] fields7s = fields[7].split("@@");// desp field
                        String srcField = fields7s[0];
                        try {
                            if (srcField.contains("##")) {
                                String[] split = srcField.split("##");
                                srcField = split[0];
                                if (split.length >= 3) {
                                    companyAgencyId = split[2];
                                }
                                // For agency "ck" the valid set is fetched once, using the id of
                                // the first such route. Routes are filtered only when that set is
                                // non-empty, so an empty or null fetch keeps every route. The
                                // continue skips the rest of the loop body, so a filtered route is
                                // never stored.
                                if (companyAgencyId.equals("ck")) {
                                    if (!bReadValidRoute) {
                                        HashSet validRoutes = HttpFetcher.fetchValidRoutes(routeId);
                                        if (validRoutes != null) {
                                            allValidRoutes.addAll(validRoutes);
                                        }
                                        bReadValidRoute = true;
                                    }
                                    if (allValidRoutes.size() > 0) {
                                        if (!allValidRoutes.contains(routeId)) {
                                            continue;
                                        }
                                    }
                                }
                            }
                        } catch (Exception ex) {
                        }

                        String srcFieldEn = fields7s.length > 1 ? fields7s[1] : "";

                        String userInputSrcField;
                        // For ids with these four prefixes the non-English route name comes from
                        // the source field; for all others it comes from the company field.
                        if (routeId.startsWith("ntp") || routeId.startsWith("kin") || routeId.startsWith("len") || routeId.startsWith("pen")) {
                            userInputSrcField = srcField;
                        } else {
                            userInputSrcField = companyName;
                        }

                        String routeNameEnSub = null;
                        if (routeNameEn.contains("@@")) {
                            String[] routeNames = routeNameEn.split("@@");
                            if (routeNames.length == 2) {
                                routeNameEn = routeNames[0];
                                routeNameEnSub = routeNames[1];
                            }
                        }

                        String removeInputField = fields[5];
                        // Only the first line with a given route id is stored. A patched route
                        // therefore takes effect only when the patch also marks the base line as
                        // "-".
                        if (routeInfoMap.get(routeId) == null) {// skip duplicate route id
                            RouteInfo routeInfo;
                            String routeName;
                            String listedCompanyName;
                            // Under "En" the English columns replace the name, display name, route
                            // name and listed company, and the English-only arguments are then
                            // nulled. "Zh_tw" also nulls them but keeps the default names. Any
                            // other language keeps both sets.
                            if (language != null && language.equals("En")) {
                                routeName = originCompanyNameEn;
                                displayName = routeNameEn;
                                name = removeInputField;
                                listedCompanyName = companyNameEn;
                                originCompanyNameEn = null;
                                routeNameEn = null;
                                removeInputField = null;
                            } else {
                                routeName = userInputSrcField;
                                listedCompanyName = companyNameAlt;
                            }
                            if (language != null && language.equals("Zh_tw")) {
                                originCompanyNameEn = null;
                                routeNameEn = null;
                                removeInputField = null;
                            }

                            String routeNameSuffix = null;
                            // A route name "R@@S" gives route name R and suffix S, and a suffix of
                            // "#" becomes null. Any other split leaves the name whole.
                            String[] routeNameParts = routeName.split("@@");
                            if (routeNameParts.length == 2) {
                                routeName = routeNameParts[0];
                                routeNameSuffix = routeNameParts[1];
                            }
                            if (routeNameSuffix != null && (routeNameSuffix.isEmpty() || routeNameSuffix.equals("#"))) {
                                routeNameSuffix = null;
                            }

                            routeInfo = new RouteInfo(routeId, routeName, displayName, name, originCompanyNameEn, routeNameEn, removeInputField, routeNameEnSub, subName, routeNameSuffix, srcFieldEn, listedCompanyName);
                            routeInfoMap.put(routeId, routeInfo);

                            routeInfo.setNameSrc(srcField);

                            // shortName is the leading digit run of the final route name, or else
                            // the whole name, e.g. "25A" gives "25" and "N7" gives "N7". Head
                            // signs are kept except under "En".
                            try {
                                Matcher matcher = patternShortName.matcher(routeName);
                                if (matcher.find()) {
                                    routeInfo.shortName = matcher.group(1);
                                } else {
                                    routeInfo.shortName = routeName;
                                }
                                if (headSign != null) {
                                    if (language == null || !language.equals("En")) {
                                        routeInfo.headSign = headSign;
                                    }
                                }
                            } catch (Exception ex) {
                            }

                            // The agency id and English company are set only when non-empty;
                            // otherwise RouteInfo keeps whatever it already holds.
                            if (!companyAgencyId.isEmpty()) {
                                routeInfo.setAgencyId(companyAgencyId);
                            }
                            if (!companyNameEn.isEmpty()) {
                                routeInfo.setCompanyNameEn(companyNameEn);
                            }
                            // Routes sharing a route name are grouped in one list, which
                            // getRouteId reads back in insertion order.
                            ArrayList companyRouteInfoList = (ArrayList) routeInfoMapByName.get(routeName);
                            if (companyRouteInfoList == null) {
                                companyRouteInfoList = new ArrayList();
                                companyRouteInfoList.add(routeInfo);
                                routeInfoMapByName.put(routeName, companyRouteInfoList);
                            } else {
                                companyRouteInfoList.add(routeInfo);
                            }
                            allRouteIdList.add(routeId);
                            // Only the first stored route's prefix decides whether the id map file
                            // is read after the loop; later routes with a listed prefix do not
                            // change that.
                            if (firstRouteId) {
                                if (routeId.startsWith("kee")
                                        || routeId.startsWith("ctaL")
                                        || routeId.startsWith("las")
                                        || routeId.startsWith("rta")
                                        || routeId.startsWith("mar")
                                        || routeId.startsWith("hon")
                                        || routeId.startsWith("kic")
                                        || routeId.startsWith("com")
                                        || routeId.startsWith("sea")
                                        || routeId.startsWith("pho")
                                        || routeId.startsWith("pt2")
                                        || routeId.startsWith("rom")
                                        || routeId.startsWith("amb")
                                        || routeId.startsWith("wd2")
                                        || routeId.startsWith("vcv")
                                        || routeId.startsWith("hkg")
                                        || routeId.startsWith("edb")
                                        || routeId.startsWith("tpe")
                                        || routeId.startsWith("sin")
                                        || routeId.startsWith("lon")
                                        || routeId.startsWith("ntp")
                                        || routeId.startsWith("oct")
                                        || routeId.startsWith("dub")
                                        || routeId.startsWith("iri")
                                        || routeId.startsWith("hkb")) {
                                    bGetLaptId = true;
                                }
                                firstRouteId = false;
                            }
                            // Company names in the district range collapse to one "DistrictBus"
                            // entry, so all of them share one colour pair and one index.
                            if (!listedCompanyName.isEmpty()) {
                                if (!companyNames.contains(isDistrictBusCompany(listedCompanyName) ? "DistrictBus" : listedCompanyName)) {
                                    if (isDistrictBusCompany(listedCompanyName)) {
                                        listedCompanyName = "DistrictBus";
                                    }
                                    companyNames.add(listedCompanyName);
                                }
                            }
                        }
                    }
                }
            }
            if (bGetLaptId) {
                readLondonLaptIdStopId(routeIdMapFileName, mergeRouteIdMapFileName);
            }
            // companyNames keeps growing across parses until clear(), so the sort and the index
            // map cover every name loaded so far. E.g. three names give indexes "00", "01" and
            // "02".
            if (companyNames.size() > 0) {
                Collections.sort(companyNames, new CompanyNameComparator());
            }
            for (int i = 0; i < companyNames.size(); i++) {
                companyNameSetIndexMap.put((String) companyNames.get(i), String.format("%02d", new Object[]{Integer.valueOf(i)}));
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static boolean parseStopLocation(String stopLocationFileName, String language, HashSet includeStopIdNameList, String mergeStopLocFileName) {
        try {
            String[] lines = mergeDiffFile(stopLocationFileName, mergeStopLocFileName);
            for (int i = 0; i < lines.length; i++) {
                if (!lines[i].equals("-")) {
                    String line = lines[i];
                    String[] fields = line.split(",");
                    String stopName = fields[2];
                    String desp = fields[5];
                    String suffixName = "";
                    try {
                        if (fields[4].contains("@")) {
                            String[] strArrays = fields[4].split("@");
                            if (strArrays.length == 2) {
                                fields[4] = strArrays[0];
                                suffixName = strArrays[1];
                                if (suffixName.equals("_")) {
                                    suffixName = "";
                                }
                            }
                        }
                    } catch (Exception e) {
                        suffixName = "";
                    }
                    String subName = fields[4];

                    // Under "En" the sub-name column becomes the stop name and there is no
                    // sub-name; "Zh_tw" keeps the default name and also drops the sub-name.
                    if (language != null && language.equals("En")) {
                        stopName = fields[4];
                        subName = null;
                    }

                    if (language != null && language.equals("Zh_tw")) {
                        subName = null;
                    }

                    String stopId = fields[0];
                    boolean bInclude = true;
                    // A null or empty include set keeps every stop; otherwise only listed ids are
                    // kept.
                    if (includeStopIdNameList != null) {
                        if (includeStopIdNameList.size() > 0) {
                            if (!includeStopIdNameList.contains(stopId)) {
                                bInclude = false;
                            }
                        }
                    }
                    if (bInclude) {
                        // Unparsable coordinates stay 0 instead of failing the line.
                        double stopLat = 0, stopLong = 0;
                        try {
                            stopLat = Double.parseDouble(fields[1]);
                        } catch (Exception ex) {
                        }
                        try {
                            stopLong = Double.parseDouble(fields[3]);
                        } catch (Exception ex) {
                        }

                        StopLocation stopLocation = new StopLocation(stopId, stopName, subName, desp, stopLong, stopLat, suffixName);
                        stopLocationList.add(stopLocation);
                        stopLocationIdMap.put(stopId, stopLocation);

                        // Several stops can share a name, so each name maps to its ids in file
                        // order.
                        ArrayList strings = (ArrayList) stopLocationNameMap.get(stopName);
                        if (strings == null) {
                            strings = new ArrayList();
                            strings.add(stopId);
                            stopLocationNameMap.put(stopName, strings);
                        } else {
                            strings.add(stopId);
                        }
                        stopLocationNameList.add(stopName);
                    }
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static HashSet collectPossibleStopNames(String cityName, String query) {
        String lowerStr = query.toLowerCase();
        String idPrefix = cityName + lowerStr;
        HashSet<String> names = new HashSet<String>();
        for (int i = 0; i < stopLocationList.size(); i++) {
            String bestMatchesName = null;
            StopLocation stopLocation = (StopLocation) stopLocationList.get(i);
            // For "syd", query "2000" gives prefix "syd2000", so a stop "syd200060" named
            // "Central" adds "Central #200060@@syd". Id matching needs a query longer than three
            // characters; name matching does not.
            if (cityName.equals("syd")) {
                if (stopLocation.locationId.startsWith(idPrefix) && lowerStr.length() > 3) {
                    names.add(stopLocation.name + " #" + stopLocation.locationId.substring(3) + "@@" + stopLocation.locationId.substring(0, 3));
                }
                if (stopLocation.name.toLowerCase().contains(lowerStr)) {
                    bestMatchesName = stopLocation.name + " #" + stopLocation.locationId.substring(3) + "@@" + stopLocation.locationId.substring(0, 3);
                } else {
                    bestMatchesName = null;
                }
            } else if (cityName.equals("nyc")) {
                // For "nyc" only names are matched, and the plain name is returned.
                if (stopLocation.name.toLowerCase().contains(lowerStr)) {
                    bestMatchesName = stopLocation.name;
                } else {
                    bestMatchesName = null;
                }
            } else if (NotificationHintPicHelper.isShowStopLocationIdGTFSCity(cityName) || cityName.equals("wil") || cityName.equals("ire") || cityName.equals("sin")
                || DownloadEstimateTime.isCTAGroupCity(cityName) || DownloadEstimateTime.isOCTGroupCity(cityName)
                || cityName.equals("bar")|| cityName.equals("cra")|| cityName.equals("lot")|| cityName.equals("ptl")
                    || NotificationHintPicHelper.isShowStopLocationIdGTFSCity(cityName)) {
                String bestMatchesName2 = null;
                String stopId = stopLocation.locationId.substring(3);
                // For "bar", ids containing a "." match only on their second dot-separated part,
                // and names are not searched. "bar" ids without a dot go through the general
                // branch below.
                if (cityName.equals("bar") && stopId.split("\\.").length > 1) {
                    if (stopId.split("\\.")[1].contains(lowerStr)) {
                        bestMatchesName = stopLocation.name + " #" + stopId + "@@" + stopLocation.locationId.substring(0, 3);
                    }
                } else {
                    if (NotificationHintPicHelper.isShowStopLocationIdGTFSCity(cityName) || cityName.equals("oct") || cityName.equals("dub") || cityName.equals("iri")) {
                        // Shows the londonStopIdLaptId entry for the id when one exists, else the
                        // id itself.
                        String laptid = (String) londonStopIdLaptId.get(stopId);
                        if (laptid == null) {
                            laptid = stopId;
                        }
                        // An id (or mapped id) match adds one entry. A name match below then adds
                        // another entry built from the raw id, so one stop can appear twice with
                        // different ids.
                        if (laptid != null && laptid.contains(lowerStr)) {
                            bestMatchesName2 = stopLocation.name + " #" + laptid + "@@" + stopLocation.locationId.substring(0, 3);
                        }
                    } else if (stopLocation.locationId.contains(lowerStr)) {
                        bestMatchesName2 = stopLocation.name + " #" + stopId + "@@" + stopLocation.locationId.substring(0, 3);
                    }
                    if (bestMatchesName2 != null) {
                        names.add(bestMatchesName2);
                    }
                    if (stopLocation.name.toLowerCase().contains(lowerStr)) {
                        bestMatchesName = stopLocation.name + " #" + stopId + "@@" + stopLocation.locationId.substring(0, 3);
                    } else {
                        bestMatchesName = bestMatchesName2;
                    }
                }
            } else if (stopLocation.name.toLowerCase().contains(lowerStr)) {
                bestMatchesName = stopLocation.name;
            }
            if (bestMatchesName != null) {
                names.add(bestMatchesName);
            }
        }
        return names;
    }

    /**
     * Compares as strings, not numbers: any name sorting between "16228" and "16254" counts. E.g.
     * "16230" is in range and "16300" is not. A null name throws inside and yields false.
     */
    private static boolean isDistrictBusCompany(String companyName) {
        try {
            if (companyName.compareTo("16228") >= 0 && companyName.compareTo("16254") <= 0) {

                return true;
            }
        } catch (Exception nfe) {
        }
        return false;
    }

    /**
     * Loads one database folder. A path "base;patch" names the base folder and a folder whose
     * files are merged over it; a path with more than one ";" is used whole. Only the route, stop
     * info and stop location reads can fail the load. Stop locations are limited to
     * ReadStopInfo.usedStopLocationId when region prefixes are given.
     */
    static boolean loadDatabase(String dbPath, String language, ArrayList aryRegionRoutePrefix) {
        long startTime = System.currentTimeMillis();
        String mergeRouteIdDbPath = null;
        String[] paths = dbPath.split(";");
        if (paths.length == 2) {
            dbPath = paths[0];
            mergeRouteIdDbPath = paths[1];
        }

        // fall back to the folder name without its last two characters
        if (!new File(dbPath).exists()) {
            // E.g. "db/hk01" becomes "db/hk".
            dbPath = dbPath.substring(0, dbPath.length() - 2);
        }

        // Routes come first: the id map file is read from inside the route parse, and a route
        // failure stops the load before any stop data is read.
        if (!readRouteInfo(dbPath + "/route",
                language,
                dbPath + "/idmap",
                aryRegionRoutePrefix,
                (mergeRouteIdDbPath == null ? null : mergeRouteIdDbPath + "/route"),
                (mergeRouteIdDbPath == null ? null : mergeRouteIdDbPath + "/idmap"))) {
            return false;
        }

        readSubRouteIdMap(dbPath + "/subroute", (mergeRouteIdDbPath == null ? null : mergeRouteIdDbPath + "/subroute"));
        readTransferDiscountMap(dbPath + "/discount", (mergeRouteIdDbPath == null ? null : mergeRouteIdDbPath + "/discount"));

        // Stop info is read before stop locations because, with region prefixes, its
        // usedStopLocationId set limits which locations are kept.
        if (ReadStopInfo.readStopInfo(dbPath + "/stop", dbPath + "/mergevisit", language, aryRegionRoutePrefix, (mergeRouteIdDbPath == null ? null : mergeRouteIdDbPath + "/stop"))) {

            if (aryRegionRoutePrefix == null || aryRegionRoutePrefix.size() == 0) {
                if (!readStopLocation(dbPath + "/stoplocation", language, null, (mergeRouteIdDbPath == null ? null : mergeRouteIdDbPath + "/stoplocation"))) {
                    return false;
                }
            } else {
                if (!readStopLocation(dbPath + "/stoplocation", language, ReadStopInfo.usedStopLocationId, (mergeRouteIdDbPath == null ? null : mergeRouteIdDbPath + "/stoplocation"))) {
                    return false;
                }
            }
        } else {
            return false;
        }
        // These three reads ignore their results, so a missing or bad station or intercity file
        // does not fail the load.
        readStopIdStationIdMap(dbPath + "/station", (mergeRouteIdDbPath == null ? null : mergeRouteIdDbPath + "/station"));
        readStationIdStopIdMap(dbPath + "/stationstopid", (mergeRouteIdDbPath == null ? null : mergeRouteIdDbPath + "/stationstopid"));
        readIntercityRouteCity(dbPath + "/routecity", (mergeRouteIdDbPath == null ? null : mergeRouteIdDbPath + "/routecity"));

        log("initializeDB: " + dbPath + " Taking " + (System.currentTimeMillis() - startTime) + " ms");

        return true;
    }

    private static void readTransferDiscountMap(String fileName, String fileName2) {
        try {
            String[] lines = mergeDiffFile(fileName, fileName2);
            if (lines == null) return;

            for (int i = 0; i < lines.length; i++) {
                if (!lines[i].equals("-")) {
                    String[] fields = lines[i].split("@@");
                    if (fields.length == 2) {
                        transferDiscountMap.put(fields[0], fields[1]);
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Empties every table in this class and resets bInitialized. ReadStopInfo has its own clear(),
     * which the list form of initialize calls right after this one.
     */
    public static void clear() {
        stopLocationList.clear();
        stopLocationIdMap.clear();
        allRouteIdList.clear();
        routeInfoMap.clear();
        routeInfoMapByName.clear();
        londonLaptIdStopId.clear();
        stopLocationNameMap.clear();
        stopLocationNameList.clear();
        noServiceRouteNames.clear();
        noServiceRouteLongNames.clear();
        londonStopIdLaptId.clear();
        stopIdStationIdMap.clear();
        companyNames.clear();
        companyNamesDefault.clear();
        companyNamesEn.clear();
        companyNameSetIndexMap.clear();
        seenCompanyNameSources.clear();
        routeSubRouteIds.clear();
        subRouteToRouteId.clear();
        transferDiscountMap.clear();
        allValidRoutes.clear();
        mergeVisitToStopIdMap.clear();
        intercityRouteCity.clear();
        bInitialized = false;
    }

    /**
     * Returns the live shared list, so any change a caller makes alters the colours and indexes
     * used here.
     */
    public static ArrayList getCompanyNameList() {
        return companyNames;
    }

    /**
     * A locale whose lower-cased form contains "en" gets the English list, e.g. "en_GB"; any other
     * locale gets the default list. A null locale throws.
     */
    public static ArrayList getCompanyNameList(String locale) {
        if (locale.toLowerCase().contains("en")) {
            return companyNamesEn;
        }
        return companyNamesDefault;
    }

    /**
     * Picks the background colour by the company's position in companyNames, wrapping over the 36
     * pairs, e.g. position 37 uses pair 1 at index 2. Unknown routes, companies not in the list
     * and any exception all give an empty string.
     */
    public static String getCompanyRouteColor(String routeId) {
        try {
            RouteInfo routeInfo = getRouteInfo(routeId);
            if (routeInfo == null) {
                return "";
            }

            String company = routeInfo.companyName;
            if (company != null && !company.isEmpty()) {
                if (isDistrictBusCompany(company)) {
                    company = "DistrictBus";
                }
                int index = companyNames.indexOf(company);
                if (index < 0) return "";
                index = index % (colorPalette.length / 2);
                return colorPalette[index * 2];// even array index -> background color, odd array index -> font color
            }
        } catch (Exception ex) {
        }
        return "";
    }

    /**
     * Does the same lookup as getCompanyRouteColor but returns the odd entry, so a route's text
     * and background colours always come from one pair.
     */
    public static String getCompanyRouteTextColor(String routeId) {
        try {
            RouteInfo routeInfo = getRouteInfo(routeId);
            if (routeInfo == null) {
                return "";
            }

            String company = routeInfo.companyName;
            if (company != null && !company.isEmpty()) {
                if (isDistrictBusCompany(company)) {
                    company = "DistrictBus";
                }
                int index = companyNames.indexOf(company);
                if (index < 0) return "";
                index = index % (colorPalette.length / 2);
                return colorPalette[index * 2 + 1];// even array index -> background color, odd array index -> font color
            }
        } catch (Exception ex) {
        }
        return "";
    }

    /**
     * Returns the route ids listed under both city codes, in the iteration order of the first
     * city's set. An unknown code gives an empty list, never null.
     */
    public static ArrayList getIntercityRoutesByCity(String cityCode1, String cityCode2) {
        ArrayList cityRoutes = new ArrayList();
        try {
            HashSet<String> routeIds1 = (HashSet<String>) intercityRouteCity.get(cityCode1);
            HashSet<String> routeIds2 = (HashSet<String>) intercityRouteCity.get(cityCode2);

            if (routeIds1 == null || routeIds2 == null) return cityRoutes;

            for (String routeId : routeIds1) {
                if (routeIds2.contains(routeId)) {
                    cityRoutes.add(routeId);
                }
            }
        } catch (Exception ex) {
        }
        return cityRoutes;
    }

    public static HashSet getNoServiceRouteName() {
        return noServiceRouteNames;
    }

    /**
     * Null when the name has no recorded sub-name.
     */
    public static String getNoServiceRouteNameLongName(String routeName) {
        return (String) noServiceRouteLongNames.get(routeName);
    }

    public static HashSet getPossibleStopName(String cityName, String query) {
        return collectPossibleStopNames(cityName, query);
    }

    /**
     * Returns a new list of ids for routes grouped under this exact route name, i.e. the part
     * before any "@@" suffix, or null when there are none.
     */
    public static ArrayList getRouteId(String name) {
        ArrayList companyRouteInfoList = (ArrayList) routeInfoMapByName.get(name);
        if (companyRouteInfoList != null) {
            ArrayList routeIds = new ArrayList();
            for (int i = 0; i < companyRouteInfoList.size(); i++) {
                routeIds.add(((RouteInfo) companyRouteInfoList.get(i)).routeId);
            }
            return routeIds;
        }
        return null;
    }

    /**
     * Null for an unknown sub-route id.
     */
    public static String getRouteIdFromSubRouteId(String subRouteId) {
        if (subRouteToRouteId == null) {
            return null;
        }
        return (String) subRouteToRouteId.get(subRouteId);
    }

    public static RouteInfo getRouteInfo(String routeId) {
        return (RouteInfo) routeInfoMap.get(routeId);
    }

    public static HashMap getRouteInfoMap() {
        return routeInfoMap;
    }

    /**
     * Returns RouteInfo's name, which under "En" came from route field 5; null for unknown ids.
     */
    public static String getRouteName(String routeId) {
        RouteInfo routeInfo = (RouteInfo) routeInfoMap.get(routeId);
        return routeInfo != null ? routeInfo.name : null;
    }

    /**
     * An unknown id gives an empty string, not null.
     */
    public static String getStopLocationIdName(String stopLocationId) {
        StopLocation busStop = (StopLocation) stopLocationIdMap.get(stopLocationId);
        if (busStop == null) {
            return "";
        }
        return busStop.name;
    }

    /**
     * Returns the live set stored for the route, or null.
     */
    public static HashSet getSubRouteIdMap(String routeId) {
        if (routeSubRouteIds == null) {
            return null;
        }
        return (HashSet) routeSubRouteIds.get(routeId);
    }

    public static String getTransferDiscountRouteInfo(String routeId) {
        if (transferDiscountMap == null) return null;

        return (String) transferDiscountMap.get(routeId);
    }

    /**
     * Loads one path with no region filter.
     */
    public static boolean initialize(String dbPath, String language) {
        return initialize(dbPath, language, null);
    }

    /**
     * When bReadApiAiData is set, ApiAiId is prepared from the first ";"-separated path before
     * loading, and a failure there returns false without reading the database. This form does not
     * clear earlier data, so calling it twice adds to the existing tables.
     */
    public static boolean initialize(String dbPath, String language, ArrayList aryRegionRoutePrefix) {
        if (bReadApiAiData) {
            String oldestDbPath = dbPath.split(";")[0];

            if (!ApiAiId.prepareApiAiId(oldestDbPath)) {
                return false;
            }
        }
        return loadDatabase(dbPath, language, aryRegionRoutePrefix);
    }

    public static boolean initialize(ArrayList dbPathList, String language) {
        return initialize(dbPathList, language, null);
    }

    /**
     * Reloads from a list of database paths. It waits while mIsReadingDB is set, sets the flag,
     * clears both this class and ReadStopInfo, loads the first path on the calling thread, and
     * passes the whole list to a LoadDatabaseThread. It returns true even when the first load
     * fails. Being synchronized keeps two reloads from interleaving their clear and load steps.
     */
    public static synchronized boolean initialize(ArrayList dbPathList, String language, ArrayList aryRegionRoutePrefix) {

        if (enableLog) {
            String fileNameTimeStamp = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
            logHelper = new LogHelper(logFolder + "/log_" + fileNameTimeStamp + ".txt");
        }

        log("ReadBusInfoDB initial start!");

        // make sure the old data is not being used then initialize
        long timeWaited = 0;
        while (mIsReadingDB) {
            try {
                Thread.sleep(100);
                if (++timeWaited > 100) break; // waited for maximum of 10s
            } catch (Exception ex) {
            }
        }
        log("ReadBusInfoDB initial starting ( atfer mIsReadingDB)!");
        mIsReadingDB = true;

        clear();
        ReadStopInfo.clear();

        initialize((String) dbPathList.get(0), language, aryRegionRoutePrefix);

        log("ReadBusInfoDB initial finish "+dbPathList.get(0));

        new LoadDatabaseThread(dbPathList, language, aryRegionRoutePrefix).start();
        return true;
    }

    public static boolean isInitialized() {
        return bInitialized;
    }

    /**
     * True for any route id that has an entry in the discount file.
     */
    public static boolean isTransferDiscountRoute(String routeId) {
        if (transferDiscountMap == null) return false;
        return transferDiscountMap.containsKey(routeId);
    }

    public static void log(String message) {
        if (logHelper != null) {
            logHelper.write(false, true, message);
        }
    }

    /**
     * Writes the sub-route table as text in the same "routeId sub1 sub2" layout that
     * readSubRouteIdMap reads, one route per line. Line order and sub-route order follow HashMap
     * and HashSet iteration, so they can differ from the file. An exception returns what was built
     * so far.
     */
    public static String makeSubRouteIdCsv() {
        StringBuilder csv = new StringBuilder();
        try {
            for (String routeId : (Set<String>) routeSubRouteIds.keySet()) {
                HashSet subRouteIds = (HashSet) routeSubRouteIds.get(routeId);
                for (String subRouteId : (HashSet<String>) subRouteIds) {
                    routeId += " " + subRouteId;
                }
                if (!csv.toString().isEmpty()) {
                    csv.append("\n");
                }
                csv.append(routeId);
            }
        } catch (Exception ex) {
        }
        return csv.toString();
    }

    /**
     * Returns the lines of a database file, optionally patched. With no patch path the base file
     * is read as is. Otherwise a ready-merged file at the patch path plus "_merge" is preferred,
     * and only when that read gives null are the base and patch merged in memory. Any exception
     * falls back to the base file alone.
     */
    public static String[] mergeDiffFile(String diffSrcDbPath, String patchFilePath) {

        try {
            if (patchFilePath == null) {
                return FileUtil.readLine(diffSrcDbPath);
            }

            String[] lines = FileUtil.readLine(patchFilePath + "_merge"); // patchFilePath->merge

            if (lines != null) return lines;

            return mergeDiffLines(FileUtil.readLine(diffSrcDbPath), FileUtil.readLine(patchFilePath));

        } catch (Exception ex) {
            return FileUtil.readLine(diffSrcDbPath);
        }
    }

    /**
     * Applies a patch: every patch line except the last is appended after the base lines. The last
     * patch line lists base indexes, joined by "-", that are overwritten with "-" in the base
     * array itself, and patch lines starting with "-" become "-". E.g. base ["a","b","c"] and
     * patch ["x","-y","1-"] give ["a","-","c","x","-"], of length 3 + 3 - 1 = 5. A patch with
     * fewer than two lines, or a bad index, returns the base array.
     */
    public static String[] mergeDiffLines(String[] lines, String[] patchLines) {
        if (patchLines == null) {
            return lines;
        }
        try {
            if (patchLines.length < 2) {
                return lines;
            }
            String[] newLines = new String[((lines.length + patchLines.length) - 1)];
            int entryIdx = 0;

            // mark the modified existing entries as removed
            String[] indexsLines = patchLines[patchLines.length - 1].split("-");
            for (int i = 0; i < indexsLines.length; i++) {
                if (!indexsLines[i].isEmpty()) {
                    int modifyIdx = Integer.parseInt(indexsLines[i]);
                    lines[modifyIdx] = "-";
                }
            }

            // copy the existing lines, then append the patch lines
            int i = 0;
            while (i < lines.length) {
                newLines[entryIdx] = lines[i];
                i++;
                entryIdx++;
            }
            int newLineIdx = 0;
            while (newLineIdx < patchLines.length - 1) {
                if (patchLines[newLineIdx].startsWith("-")) {
                    patchLines[newLineIdx] = "-";
                }
                newLines[entryIdx] = patchLines[newLineIdx];
                newLineIdx++;
                entryIdx++;
            }
            return newLines;
        } catch (Exception ex) {
            return lines;
        }
    }

    /**
     * Reads lines "cityCode r1,r2,..." with exactly one space; any other line is skipped. A
     * repeated city code replaces its earlier set, and a missing file counts as success.
     */
    public static boolean readIntercityRouteCity(String fileName, String fileModifyName) {
        try {
            String[] lines = mergeDiffFile(fileName, fileModifyName);
            if (lines == null) return true;
            for (int i = 0; i < lines.length; i++) {
                if (!lines[i].equals("-")) {
                    String[] fields = lines[i].split(" ");
                    if (fields.length == 2) {
                        String routeIds[] = fields[1].split(",");
                        HashSet<String> cityRouteList = new HashSet<String>();
                        for (String routeId : routeIds) {
                            cityRouteList.add(routeId);
                        }
                        intercityRouteCity.put(fields[0], cityRouteList);
                    }
                }
            }
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }


    /**
     * Reads "laptId,stopId" lines into both direction maps, skipping lines without exactly two
     * non-empty fields. parseRouteInfo calls it only when the first stored route has one of the
     * listed prefixes.
     */
    public static boolean readLondonLaptIdStopId(String filePath, String filePath2) {

        try {
            String[] lines = mergeDiffFile(filePath, filePath2);
            if (lines == null) return true;
            for (int i = 0; i < lines.length; i++) {
                if (!lines[i].equals("-")) {
                    String[] fields = lines[i].split(",");
                    if (fields.length == 2 && !fields[0].isEmpty() && !fields[1].isEmpty()) {
                        londonLaptIdStopId.put(fields[0], fields[1]);
                        londonStopIdLaptId.put(fields[1], fields[0]);
                    }
                }
            }
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Public entry to the route parse; the last two names are the patch files, or null for none.
     */
    public static boolean readRouteInfo(String fileName, String language, String routeIdMapFilePath, ArrayList aryRegionRoutePrefix, String fileName2, String routeIdMapFileName2) {
        return parseRouteInfo(fileName, language, routeIdMapFilePath, aryRegionRoutePrefix, fileName2, routeIdMapFileName2);
    }

    /**
     * Reads grouped lines. A line with one field sets the current prefix, and each following line
     * "value,k1,k2" stores prefix+k1 and prefix+k2 mapped to value. E.g. "S1" then "X,a,b" store
     * "S1a" -> "X" and "S1b" -> "X". Lines before any one-field line use an empty prefix.
     */
    public static boolean readStationIdStopIdMap(String filePath, String filePath2) {
        try {
            String[] lines = mergeDiffFile(filePath, filePath2);
            if (lines == null) return true;
            String stationId = "";
            for (int i = 0; i < lines.length; i++) {
                if (!lines[i].equals("-")) {
                    String[] fields = lines[i].split(",");
                    if (fields.length == 1) {
                        stationId = fields[0];
                    } else {
                        for (int j = 1; j < fields.length; j++) {
                            stopIdStationIdMap.put(stationId + fields[j], fields[0]);
                        }
                    }
                }
            }
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Reads "stopId,stationId" lines, skipping lines without exactly two fields; a repeated stop
     * id keeps the last station.
     */
    public static boolean readStopIdStationIdMap(String filePath, String filePath2) {
        try {
            String[] lines = mergeDiffFile(filePath, filePath2);
            if (lines == null) return true;
            for (int i = 0; i < lines.length; i++) {
                if (!lines[i].equals("-")) {
                    String[] fields = lines[i].split(",");
                    if (fields.length == 2) {
                        stopIdStationIdMap.put(fields[0], fields[1]);
                    }
                }
            }
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Public entry to the stop location parse; a null or empty include set keeps every stop.
     */
    public static boolean readStopLocation(String stopLocationPath, String language, HashSet includeStopIdNameList, String fileName2) {
        return parseStopLocation(stopLocationPath, language, includeStopIdNameList, fileName2);
    }

    // clears the route and stop caches
    public static int setFlag(int flag) {
        return clearRouteCaches(flag);
    }

    public static void setRouteInfo(String str) {
        unusedRouteInfo(str);
    }

    // does nothing
    private static void unusedRouteInfo(String str) {
    }


}
