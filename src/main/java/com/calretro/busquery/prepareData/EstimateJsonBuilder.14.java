package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.ActivityLogger;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquery.util.ZipUtil;
import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class EstimateJsonBuilder {
	static Pattern routeRowPattern = Pattern.compile("<tr class=\"ttego\\d+\"><td><a.*?>(.*?)<\\/a><\\/td><td.*?>(.*?)<\\/td><\\/tr>");
	static Pattern fontPattern = Pattern.compile("<font.*?>(.*?)<\\/font>");
	static HashMap dataCache = new HashMap();
	public static HashMap fareCache = new HashMap(); // routeId to stop map
	public static final String byteOrderMark = "\uFEFF";

	public boolean busy = false;
	public static boolean debug;
	public String lastError = "";

	public HashMap estimateMap = new HashMap();
	public Object lock = new Object();

	/**
	 * routeId is one or more "@"-joined route ids, each starting with a three-letter city prefix;
	 * returns false when no CSV can be obtained.
	 */
	public boolean importNtpEstimateTimes(String routeId, HashMap estimateMap, Object lock) {
		this.estimateMap = estimateMap;
		this.lock = lock;
		String cityPrefix = routeId.substring(0, 3);
		String csv = null;
		String downloadUrl="";

		// Two download attempts; a failed download moves to the next try.
		for (int downloadTryCount = 2; downloadTryCount > 0; downloadTryCount--) {
			// The URL is set only for the "ntp" prefix.
			if (cityPrefix.equals("ntp")) {
				downloadUrl = DataPreparer.getUrlPrefix(1) + "data.ntpc.gov.tw/api/datasets/07F7CCB3-ED00-43C4-966D-08E9DAB24E95/csv/zip";
			}
			ReadBusInfoDB.log("Downloading ..." + downloadUrl);
			csv = ResponseCache.get(downloadUrl);
			ActivityLogger.logActivity(cityPrefix + "31");
			if (csv == null) {
				try {
					if (debug)
						System.out.println("Downloading " + downloadUrl);
					String zipFile = DownloadEstimateTime.tmpDownloadFolder + "/ntpestimatetime.zip";
					if (!HttpFetcher.downloadFile(downloadUrl, zipFile, 0)) {
						continue;
					}
					String unzipPath = DownloadEstimateTime.tmpDownloadFolder + "/ntp31";
					FileUtil.delete(unzipPath, true);
					ZipUtil.unzip(zipFile, unzipPath);
					File[] sub = new File(unzipPath).listFiles();
					// An empty archive ends the import at once, without a second attempt.
					if (sub.length == 0)
						return false;
					csv = FileUtil.read(sub[0].getAbsolutePath(), "UTF-8");
					if (csv != null)
						ResponseCache.put(downloadUrl, csv);
				} catch (Exception e) {
					csv = null;
				}
			}
			if (csv != null)
				break;
		}
		if (csv == null)
			return false;
		String[] aRouteId = routeId.split("@");
		boolean isImported = false;

		for (String route : aRouteId) {
			try {
				String routeNumber = route.substring(3);
				ArrayList stops = ReadStopInfo.getStopInfoByRouteId(route);
				String[] aLine = csv.split("\n");
				boolean deleted = false;
				// Row 0 is the CSV header; each row is route, stop and estimate after quotes are
				// stripped.
				for (int j = 1; j < aLine.length; j++) {
					String[] colList = aLine[j].replace("\"", "").split(",");
					String route2 = colList[0];
					String stopId = colList[1];
					String estimateTimeString = colList[2];
					if (route2.equals(routeNumber)) { // route match
						// A CSV stop number is matched to the first route stop whose id starts
						// with city prefix, number and "_".
						String stopId2 = findStopIdByPrefix(stops, cityPrefix + stopId + "_");
						if (stopId2 == null)
							continue;
						int estimateTime = -1;
						try {
							// An unparseable estimate is stored as -1.
							estimateTime = Integer.parseInt(estimateTimeString);
						} catch (Exception err) {
						}
						// Old estimates are cleared only once a matching row is found, so routes
						// absent from the CSV keep their previous data.
						if (deleted == false) {
							EstimateTimeInfo.clear(route);
							deleted = true;
						}
						EstimateTimeInfo.insertLondonEstimateTime(route, stopId2, "", "", "", estimateTime, null);
						isImported = true;
					}
				}
			} catch (Exception err) {
				isImported = false;
			}
			if (isImported)
				markStatus(route);
		}

		return isImported;
	}

	/**
	 * Returns false for a null list or a non-StopInfo element, since the exception is swallowed.
	 */
	public boolean hasStopWithPrefix(ArrayList stops, String name) {
		try {
			for (Object ssix1 : stops) {
				StopInfo si = (StopInfo) ssix1;
				if (si.stopId.startsWith(name))
					return true;
			}
		} catch (Exception err) {
		}
		return false;
	}

public boolean importKeeEstimateTimes(String route, HashMap estimateMap, Object lock, boolean onDemand) {
        this.estimateMap = estimateMap;
        this.lock = lock;
        try {
            String city = "kee";
            String apiVer = "4";
            String listUrl = this.buildHttpUrl(this.findCachedId(city, apiVer) + StringDecoder.decode("EN/oIkMpPp/zjzsipp/wruwldb_sacppik/valjkalxb_nrwopuqtzecFzrboymxSitpoqppIydi.qjasapw?u"));
            int timeout = this.readIntField1(city, apiVer);
            int timeout2 = this.readIntField2(city, apiVer);
            int downloadTryCount;
            // On-demand calls try once with the base timeout; otherwise a nonzero fourth field
            // overrides the timeout and the third field sets the try count.
            if (onDemand) {
                downloadTryCount = 1;
            } else {
                int timeout3 = this.readIntField4(city, apiVer);
                if (timeout3 != 0) {
                    timeout = timeout3;
                }
                downloadTryCount = this.readIntField3(city, apiVer);
            }
            String route2 = this.lookupEncodedField(city, apiVer, 5);
            if (route2 == null) {
                route2 = "GET";
            }
            // When this returns true, nothing is downloaded and the method reports success.
            if (this.refreshIfExpired("keeStopBatch", route, estimateMap, lock)) {
                return true;
            }
            String encodingName = this.lookupEncodedField(city, apiVer, 6);
            String[] routeSplit = route.split("@");
            HashSet<String> stopList = this.collectStopNames(route);
            HashSet<String> deleted = new HashSet<>();
            if (debug) {
                System.out.println("StopNameList: " + stopList);
            }
            ReadBusInfoDB.log("KeeStopNameList: " + stopList);
            JSONArray stops = new JSONArray();
            String stopName = null;
            for (String stopName_tmp : stopList) {
                stopName = stopName_tmp;
                long millis = new Date().getTime();
                double t = Math.random();
                String cacheUrl = "stopName=" + URLEncoder.encode(stopName_tmp) + "&Lang=cht&apiParam=0";
                String url = cacheUrl + "&r=" + t + "&_=" + millis;
                if (debug) {
                    System.out.println(url);
                }
                ReadBusInfoDB.log(url);
                String val = "";
                url = listUrl + url;

                if (debug) {
                    String cacheName = stopName + ".json";
                    val = FileUtil.read(cacheName, "UTF-8");
                }
                // The cache key leaves out the random and timestamp parameters, so repeated stop
                // names reuse one cached reply; this also replaces the debug file read above.
                val = ResponseCache.get(cacheUrl);
                if (val == null) {
                    val = this.downloadWithRetries(url, encodingName, route2, timeout, timeout2, downloadTryCount);
                    if (val != null)
                        ResponseCache.put(cacheUrl, val);
                }
                if (debug && val != null && !val.isEmpty()) {
                    FileUtil.writeFile(stopName + ".json", val);
                }
                if (val == null) {
                    if (debug) {
                        System.err.println("download fail: " + listUrl);
                    }
                } else {
                    try {
                        JSONObject jo = new JSONObject(val);
                        // Replies without a "data" array are skipped, and all stop objects from
                        // every name are pooled for every route.
                        JSONArray data = jo.getJSONArray("data");
                        for (int i = 0; i < data.length(); ++i) {
                            JSONObject obj = data.getJSONObject(i);
                            stops.put(obj);
                        }
                    } catch (Exception e) {
                    }
                }
            }
            for (int i = 0; i < routeSplit.length; ++i) {
                String rawr = routeSplit[i];
                // Each "@" part must hold at least three "&" fields (route, stop, direction flag);
                // fewer throws and ends the whole method through the outer catch.
                String[] aRouteToStopId = rawr.split("&");
                String routeId = aRouteToStopId[0];
                String route2_tmp = aRouteToStopId[2];
                ArrayList<StopInfo> stopInfoList = ReadStopInfo.getStopInfoByRouteId(routeId);
                boolean predictCrossDay = DateDiff.isCrossDay(routeId);
                if (stopInfoList == null) {
                    continue;
                }
                StopInfo stopInfo = this.findStopById(stopInfoList, aRouteToStopId[1]);
                if (stopInfo == null) {
                    continue;
                }
                String stopLocationId = stopInfo.stopId.substring(3);
                String[] stopIdCode = stopInfo.stopId.split("_");
                String stopIdPrefix = stopInfo.stopId;
                // A stop id with three "_" parts is cut to its first two, so the check below can
                // find sibling stops sharing that prefix.
                if (stopIdCode.length == 3) {
                    stopIdPrefix = stopIdCode[0] + "_" + stopIdCode[1];
                }
                boolean handleBuBucket = this.hasStopWithPrefix(stopInfoList, stopIdPrefix + "_");
                ArrayList<StopEstimate> estimateTableList = new ArrayList<>();

                for (int i2 = 0; i2 < stops.length(); ++i2) {
                    JSONObject stopObj = stops.getJSONObject(i2);
                    String code = stopObj.get("StopLocationId").toString();
                    // Only the last six characters are compared, so a longer id like "99123456" is
                    // matched as "123456".
                    if (code.length() > 6) {
                        code = code.substring(code.length() - 6);
                    }
                    if (!stopLocationId.startsWith(code)) {
                        continue;
                    }
                    // a malformed path entry skips the rest of this stop only
                    try {
                        JSONArray pathInfo = stopObj.getJSONArray("pathInfo");
                        for (int j = 0; j < pathInfo.length(); ++j) {
                            JSONObject obj = pathInfo.getJSONObject(j);
                            String routeId2 = obj.getString("RouteId");
                            // A RouteId ending in "2" marks the reverse direction, so t becomes
                            // "1" and the last character is dropped; "10122" gives t "1" and
                            // routeId2 "1012".
                            String t = routeId2.substring(routeId2.length() - 1).equals("2") ? "1" : "0";
                            routeId2 = routeId2.substring(0, routeId2.length() - 1);
                            String direction = obj.get("GoBack").toString();
                            // The GoBack field is used only when the route's third "&" field is
                            // "0"; otherwise the direction comes from the RouteId suffix.
                            if (!route2_tmp.equals("0")) {
                                direction = t;
                            }
                            boolean isback= obj.getBoolean("IsBackStop");
                            String backSuffix = (handleBuBucket && isback) ? "_1" : "";
                            // The stop must match code, direction and, for split stops, the back
                            // suffix; code "123456", direction "1" and a back stop give
                            // "123456_1_1".
                            if (!stopLocationId.equals(code + "_" + direction + backSuffix)) {
                                continue;
                            }
                            if (routeId2.equals(routeId.substring(3))) {
                                int timeId = obj.getInt("TimeId");
                                String vehicleNo = obj.getString("CarNo");
                                t = "";
                                try {
                                    String estimateText = obj.getString("Time");
                                    if (estimateText.contains(":")) {
                                        t = estimateText;
                                    }
                                    // A reply holding a clock time ("HH:mm") with timeId -1 is
                                    // marked -98; on cross-day routes that mark is reverted to -1
                                    // below.
                                    if (t.isEmpty() == false && timeId == -1) {
                                        timeId = -98;
                                    }
                                } catch (Exception e) {
                                }
                                if (timeId == -98 && predictCrossDay) {
                                    timeId = -1;
                                }
                                StopEstimate stopEstimate = new StopEstimate(stopInfo.stopId, timeId, t, vehicleNo, "", 1);
                                estimateTableList.add(stopEstimate);
                                // Only the first matching path entry of each stop object is kept.
                                break;
                            }
                        }
                    } catch (Exception e) {
                    }
                }
                // The route is cleared even when nothing matched, so stale estimates are dropped;
                // the set keeps one clear per route when it appears more than once.
                if (deleted.contains(routeId) == false) {
                    EstimateTimeInfo.clear(routeId);
                    deleted.add(routeId);
                }
                if (estimateTableList.size() > 0) {
                    saveEstimates(routeId, estimateTableList, false, false, true);
                }
            }
        } catch (Exception e) {
            // Any failure still reports true to the caller.
            return true;
        }
        return true;
    }


	/**
	 * Returns an empty map when the fare source is expired or on error, null when either stop
	 * number or the reply is missing, else endStopId mapped to six fare strings.
	 */
	public HashMap fetchFares2(String routeId, String startStopId, String endStopId, String lang) {
		HashMap fares = new HashMap();
		try {
			HashMap stopMap;
			if (fareCache == null)
				fareCache = new HashMap();
			stopMap = (HashMap) fareCache.get(routeId);
			if (stopMap == null) { // refresh cache

				stopMap = new HashMap();
				// The stop map is cached only when non-empty, so an empty result is fetched again
				// on the next call.
				fetchEstimateTimes(routeId, "", new HashMap(), new Object(), false, false, null, stopMap, null);
				if (stopMap.size() > 0)
					fareCache.put(routeId, stopMap);
			}
			String city = "tao";
			String apiVer = "6";
			if (refreshIfExpired("taofare6", (String) null, (HashMap) null,
					(Object) null)) {
				return fares;
			}
			String routeNo = routeId.substring(3);
			String realUrl = buildHttpUrl(findCachedId(city, apiVer)
					+ StringDecoder.decode("ENytyk*denbcursyyhyc*tgurtagpvhiqclo"));
			// The key is the stop id before the first "_" without its city prefix; "tao1234_0"
			// gives "1234".
			String startStopNo = (String) stopMap.get(startStopId.split("_")[0].substring(3));
			String endStopNo = (String) stopMap.get(endStopId.split("_")[0].substring(3));
			if (startStopNo == null || endStopNo == null)
				return null;
			String postData = "{\"operationName\":\"QUERY_FARES\",\"variables\":{\"routeId\":" + routeNo
					+ ",\"fromStopId\":" + startStopNo + ",\"toStopId\":" + endStopNo
					+ "},\"query\":\"query QUERY_FARES($routeId: Int!, $fromStopId: Int, $toStopId: Int) {  fares(xno: $routeId, from: $fromStopId, to: $toStopId) { edges { node { id goBack from to full eFull reduced eReduce priority ePriority  }  } }}\"}";
			int connectTimeout = readIntField1(city, apiVer);
			int readTimeout = readIntField2(city, apiVer);
			String response = fetch(realUrl, "", "POST", connectTimeout, readTimeout, 1, postData, true,
					"application/json");
			if (response == null) {
				if (debug)
					System.err.println("download fail: " + realUrl);
				return null;
			} else {
				JSONObject jo = new JSONObject(response);
				// Only the first fare edge is read.
				JSONObject data = jo.getJSONObject("data").getJSONObject("fares").getJSONArray("edges")
						.getJSONObject(0).getJSONObject("node");
				int full = data.getInt("full");
				int eFull = data.getInt("eFull");
				int reduced = data.getInt("reduced");
				int eReduced = data.getInt("eReduce");
				int priority = data.getInt("priority");
				int ePriority = data.getInt("ePriority");
				ArrayList list = new ArrayList();
				// Any lang containing "en" gets English labels; each entry is "000", a label, then
				// "_amount_0_@".
				if (lang.toLowerCase().contains("en")) {
					list.add("000Cash Full_" + full + "_0_@");
					list.add("000Cash Reduced_" + reduced + "_0_@");
					list.add("000Cash Senior_" + priority + "_0_@");
					list.add("000Card Full_" + eFull + "_0_@");
					list.add("000Card Reduced_" + eReduced + "_0_@");
					list.add("000Card Senior_" + ePriority + "_0_@");
				} else {
					list.add("000投現全票_" + full + "_0_@");
					list.add("000投現半票_" + reduced + "_0_@");
					list.add("000投現敬老學生票_" + priority + "_0_@");
					list.add("000刷電子票證全票_" + eFull + "_0_@");
					list.add("000刷電子票證半票_" + eReduced + "_0_@");
					list.add("000刷電子票證敬老學生票_" + ePriority + "_0_@");
				}
				fares.put(endStopId, list);
			}
		} catch (Exception err) {
		}
		return fares;
	}

}
