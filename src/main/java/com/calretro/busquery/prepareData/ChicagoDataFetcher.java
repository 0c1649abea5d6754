/*
 * Pulls live bus data from a transit bus tracker web API and uses it two ways: it answers arrival
 * and vehicle queries at run time, and it builds route, stop and station tables as JSON for a
 * stored dataset. The HTTP helpers fetch text or save files, and all request URLs draw an API key
 * from nextKey. checkKey and fetchEstimateTimes turn predictions for one stop into HTML that goes
 * to EstimateTimeInfo. getVehicles and getPredictions link vehicles to stops through ReadStopInfo.
 * buildDataset must run before buildRouteData, because it resets stopRows, stationRows, routeRows
 * and the id sets that the addStops methods append to.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.dbinfo.StopLocation;
import com.calretro.busquery.googleplace.NearbyInfo;
import com.calretro.busquery.googleplace.NearbyQueryInfo;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquery.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChicagoDataFetcher {
	private final static String USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/58.0.3029.110 Safari/537.36";
	/**
	 * Set by addKeys to the keys it was last given; nextKey draws only from these while
	 * useExtraKeys is on.
	 */
	public static String extraKeys[] = null;
	static boolean useExtraKeys = false;
	public final static String BOM = "\ufeff";
	/**
	 * Default pool for nextKey; addKeys grows it by building a new, longer array.
	 */
	public static String apiKeys[] = new String[] { "YOUR_API_KEY_01", "YOUR_API_KEY_02",
			"YOUR_API_KEY_03", "YOUR_API_KEY_04", "YOUR_API_KEY_05",
			"YOUR_API_KEY_06", "YOUR_API_KEY_07", "YOUR_API_KEY_08",
			"YOUR_API_KEY_09", "YOUR_API_KEY_10", "YOUR_API_KEY_11",
			"YOUR_API_KEY_12", "YOUR_API_KEY_13" };

	/**
	 * Output rows for routes, stops and stations, filled by addStopsFromList, addStopsFromJson and
	 * buildRouteData; buildDataset resets them before each build.
	 */
	JSONArray stopRows;
	JSONArray stationRows;
	JSONArray routeRows;
	/**
	 * Route and stop ids that already have a route row or station row, so each one is written once
	 * per build.
	 */
	HashSet<String> routeIdSet;
	HashSet<String> stopIdSet;
	/**
	 * Shared cache map and its monitor, stored by checkKey so that touchCacheEntry can mark
	 * entries under the caller's lock.
	 */
	HashMap cacheMap;
	Object lock;
	/**
	 * Route id to a JSON array of pattern objects with "rtdir" and "pt", filled by loadPatterns
	 * and read by buildRouteData when useGtfs is set.
	 */
	HashMap<String, JSONArray> routePatterns;

	public static int maxRecords = 50;
	/**
	 * Next index nextKey hands out in testMode, wrapping back to 0 at the end of the key array.
	 */
	public static int keyIndex = 0;
	public static boolean testMode = false;
	public static boolean useGtfs = true;
	// false means fetch data file is not done
	public boolean dataLoaded = false;
	public boolean verbose = false;

	String routePrefix = "cta";

	HashMap stopsByRoute = new HashMap();
	HashMap stopsByStop = new HashMap();
	HashMap vehiclesById = new HashMap();
	HashSet visitedStops = new HashSet();
	/**
	 * Stop id to the first "seq" value found for it, filled by loadStopSequences.
	 */
	HashMap stopSequence = new HashMap();
	HashMap pendingStops = new HashMap();
	/**
	 * URL most recently passed to downloadFile.
	 */
	public String lastUrl = "";
	/**
	 * Number of route directions where getPatternStops added stops from secondary patterns;
	 * buildRouteData resets it and reports it.
	 */
	int multiPatternCount = 0;

	/**
	 * Demo entry: loads the stored database, finds vehicles on routes near a fixed point and
	 * prints the stop each vehicle is predicted to reach.
	 */
	public static void printNearbyBuses() {
		String baseDir = "citydb/buschicago";
		ReadBusInfoDB.initialize(baseDir, "en");
		ChicagoDataFetcher fetcher = new ChicagoDataFetcher();
		fetcher.verbose = true;

		ArrayList arr = fetcher.getNearbyRoutes(41.77307407, -87.60594474);
		for (int i = 0; i < arr.size(); i++) {
			BusLocationInfo busInfo = (BusLocationInfo) arr.get(i);
			StopInfo stopInfo = fetcher.findStopForVehicle(busInfo.routeId, busInfo.plateNum);
			if (stopInfo != null)
				System.out.println(
						busInfo.routeId + " " + busInfo.plateNum + " at:" + stopInfo.stopId + " " + stopInfo.name() + " " + stopInfo.goBack);
		}
	}

	/**
	 * Only the exact string "1" turns the extra keys on; null or any other value turns them off.
	 */
	public static void setUseExtraKeys(String value) {
		useExtraKeys = value != null && value.equals("1");
	}

	public static void main(String[] args) {
		testKeys();
	}

	/**
	 * Turns on testMode so that nextKey goes through the keys in order, then makes one prediction
	 * request per key in apiKeys and reports each key whose request fails.
	 */
	public static void testKeys() {
		ChicagoDataFetcher fetcher = new ChicagoDataFetcher();
		fetcher.verbose = true;
		testMode = true;
		for (int i = 0; i < apiKeys.length; i++) {
			System.out.println("Test Key " + i);
			// Key in the routeId&stopId&direction form that checkKey expects; the fresh map and
			// lock are throwaway objects.
			boolean rt = fetcher.checkKey("cta62&cta14508&cta2970@Northbound", new HashMap(), new Object());
			if (!rt)
				System.err.println("Error: " + i);
		}
	}

	/**
	 * Appends the comma-separated keys to apiKeys and also keeps them alone in extraKeys; for
	 * "a,b" with 13 existing keys, apiKeys grows to 15 and extraKeys becomes [a, b]. A null list
	 * throws before anything changes, and the catch hides it.
	 */
	public static void addKeys(String keyList) {
		try {
			String keys[] = keyList.split(",");
			String newKeys[] = new String[apiKeys.length + keys.length];
			int k = 0;
			for (int i = 0; i < apiKeys.length; i++) {
				newKeys[k++] = apiKeys[i];
			}
			extraKeys=new String[keys.length];
			for (int i = 0; i < keys.length; i++) {
				newKeys[k++] = keys[i];	
				extraKeys[i]=keys[i];
			}
			apiKeys = newKeys;
		} catch (Exception e) {
		}
	}

	/**
	 * Picks a key at random from the active pool. In testMode it goes round-robin through keyIndex
	 * instead, and the bounds check resets to 0 if keyIndex passes the end of a shorter pool.
	 */
	private static String nextKey() {
		String keys[] = apiKeys;
		if (useExtraKeys && extraKeys != null)
			keys = extraKeys;
		int k = (int) (keys.length * Math.random());
		if (testMode) {
			k = keyIndex;
			keyIndex++;
			if (keyIndex == keys.length)
				keyIndex = 0;
		}
		if (k >= keys.length)
			k = 0;
		return keys[k];
	}

	// determine direction
	public int findDirection(ArrayList stopIds, String directionId) {

		// Looks at the first stop on the "0" side and the first on the "1" side; for directionId
		// "Southbound", a back-side id "cta456@Southbound" gives 1. When neither side matches, or
		// on any exception, it returns 0.
		try {
			StopInfo info = null;
			StopInfo backInfo = null;
			// find go dest info
			for (int i = 0; i < stopIds.size(); i++) {
				if (((StopInfo) stopIds.get(i)).goBack.equals("0")) {
					info = (StopInfo) stopIds.get(i);
					break;
				}
			}
			// find go back info
			for (int i = 0; i < stopIds.size(); i++) {
				if (((StopInfo) stopIds.get(i)).goBack.equals("1")) {
					backInfo = (StopInfo) stopIds.get(i);
					break;
				}
			}
			if (info != null && info.stopId.contains("@" + directionId))
				return 0;
			if (backInfo != null && backInfo.stopId.contains("@" + directionId))
				return 1;
			return 0;
		} catch (Exception exp) {
		}
		return 0;
	}

	/**
	 * Linear search that matches on "stpid" only; other fields may differ. A missing "stpid"
	 * throws JSONException to the caller.
	 */
	public int indexOfStop(ArrayList stops, JSONObject stopInfo) throws JSONException {
		for (int i = 0; i < stops.size(); i++) {
			if (((JSONObject) stops.get(i)).getString("stpid").equals(stopInfo.getString("stpid"))) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Merges two camera lists into one NearbyQueryInfo. j runs across both lists, so ids stay
	 * unique: with 3 speed cameras they get speedcamera:0..2, and the first red-light camera gets
	 * speedcamera:3. The "des" label uses the index within its own list.
	 */
	public NearbyQueryInfo buildCameraInfo(JSONArray speedCameras, JSONArray redLightCameras) {
		ArrayList cameras = new ArrayList();
		int j = 0, k = 0;
		try {
			for (int i = 0; i < speedCameras.length(); i++) {
				JSONObject info = speedCameras.getJSONObject(i);
				String id = "speedcamera:" + j;
				double lat = Double.parseDouble(info.get("latitude").toString());
				double lon = Double.parseDouble(info.get("longitude").toString());
				String name = info.getString("address");
				String des = "Speed Camera:" + i;
				NearbyInfo cameraInfo = new NearbyInfo(lat, lon, des, "", id, 0.0, name);
				cameras.add(cameraInfo);
				j++;
			}
			for (k = 0; k < redLightCameras.length(); k++) {
				JSONObject info = redLightCameras.getJSONObject(k);
				String id = "speedcamera:" + j;
				double lat = Double.parseDouble(info.get("latitude").toString());
				double lon = Double.parseDouble(info.get("longitude").toString());
				String name = info.getString("intersection");
				String des = "RedLight Camera:" + k;
				NearbyInfo cameraInfo = new NearbyInfo(lat, lon, des, "", id, 0.0, name);
				cameras.add(cameraInfo);
				j++;
			}
			NearbyQueryInfo rtInfo = new NearbyQueryInfo(null, cameras);
			return rtInfo;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Sends one GET and returns the body only on HTTP 200. Lines are joined without line breaks,
	 * which is harmless for JSON. Any other status, a bad URL or an I/O error gives null.
	 */
	public String fetchUrl(String url, int timeout, int readTimeOut) {
		String result = null;
		try {
			if (verbose)
				System.out.println("[BUS] Downloading ...." + url);
			URL obj = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) obj.openConnection();
			conn.setRequestMethod("GET");
			conn.setRequestProperty("accept", "application/json");
			conn.setRequestProperty("User-Agent", USER_AGENT);
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(readTimeOut);
			int responseCode = conn.getResponseCode();
			if (responseCode == 200) {
				InputStream inputStream = conn.getInputStream();
				InputStreamReader isr = new InputStreamReader(inputStream);
				BufferedReader reader = new BufferedReader(isr);
				StringBuilder out = new StringBuilder();
				String inputLine;
				try {
					while ((inputLine = reader.readLine()) != null) {
						out.append(inputLine);
					}
				} finally {
					reader.close();
					isr.close();
					inputStream.close();
					conn.disconnect();
				}
				if (verbose)
					System.out.println(out.toString());
				result = out.toString();
			} else {
				if (verbose)
					System.out.println("No file to download. Server replied HTTP code: " + responseCode);
			}
			conn.disconnect();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Makes up to retry calls and stops at the first non-null body; with retry 3 and every call
	 * failing, three requests go out and the result is null. If retry is 0 or less, no request is
	 * made.
	 */
	public String fetchWithRetry(String url, int timeout, int readTimeOut, int retry) {
		while (retry > 0) {
			String response = fetchUrl(url, timeout, readTimeOut);
			if (response != null)
				return response;
			retry--;
			if (verbose)
				System.out.println("Retry: " + retry);
		}
		return null;
	}

	public ArrayList getNearbyRoutes(double lat, double lon) {
		// The huge radius means the limit comes from the 20-route cap below, not from distance.
		// Routes are taken in the order in which Util returns the stop locations.
		ArrayList nearbyStops = Util.getNearestStopLocation(lat, lon, 999999.0);
		HashSet routes = new HashSet();
		for (String stopInfoId : (ArrayList<String>) nearbyStops) {
			ArrayList stops = ReadStopInfo.getStopInfoByStopLocationId(stopInfoId);
			if (stops == null)
				continue;
			for (StopInfo stop : (ArrayList<StopInfo>) stops) {
				if (routes.contains(stop.routeId))
					continue;
				routes.add(stop.routeId);
				// The cap is checked in both loops, so the outer loop also stops once 20 distinct
				// route ids are collected.
				if (routes.size() >= 20)
					break;
			}
			if (routes.size() >= 20)
				break;
		}
		ArrayList rs = new ArrayList();
		rs.addAll(routes);
		if (verbose)
			System.out.println("Nearby Routes: " + rs);
		return getVehiclesForRoutes(rs);
	}

	/**
	 * Appends the vehicles of the given comma-separated route ids to vehicles and returns the same
	 * list. Ids are turned into route names for the request, and each vehicle's "rt" name is
	 * mapped back to an id with getRouteIdByName.
	 */
	public ArrayList getVehicles(String routes, ArrayList vehicles, boolean needDirection) {
		String[] rIds = routes.split(",");
		String rtNames = "";
		for (int i = 0; i < rIds.length; i++) {
			try {
				// An id with no RouteInfo is left out of the request without aborting the others.
				RouteInfo r = ReadBusInfoDB.getRouteInfo(rIds[i]);
				if (!rtNames.isEmpty())
					rtNames += ",";
				rtNames += r.name;
			} catch (Exception exp) {
			}
		}
		String url = ApiHost.urlScheme(1)+"www.ctabustracker.com/bustime/api/v2" + ApiParams.apiPathSuffix() + "/getvehicles?format=json&key="
				+ nextKey() + "&rt=" + rtNames;
		try {
			JSONArray vList = new JSONArray();
			if (verbose)
				System.out.println("[BUS] Downloading ...." + url);
			String response = fetchWithRetry(url, 5000, 10000, 3);
			// When every fetch fails, the list comes back unchanged and dataLoaded keeps its
			// earlier value.
			if (response == null)
				return vehicles;
			JSONObject rt = new JSONObject(response);
			vList = new JSONArray();
			try {
				// A response with no vehicle array (for example an error reply) leaves vList
				// empty, so no vehicles are added.
				vList = rt.getJSONObject("bustime-response").getJSONArray("vehicle");
			} catch (Exception exp) {
			}
			for (int i = 0; i < vList.length(); i++) {
				JSONObject vehicle = vList.getJSONObject(i);
				try {
					double lon = Double.parseDouble(vehicle.get("lon").toString());
					double lat = Double.parseDouble(vehicle.get("lat").toString());
					String vid = vehicle.getString("vid");
					String hdg = vehicle.getString("hdg");
					String rt1 = vehicle.getString("rt");
					String des = vehicle.getString("des");
					String rtid = getRouteIdByName(rt1);
					int dir = 0;
					// With needDirection false, dir comes from getInitialDelay, which always
					// returns 0, so dir is 0 in both cases.
					if (!needDirection)
						dir = getInitialDelay(rtid, des);
					BusLocationInfo busInfo = new BusLocationInfo(vid, lat, lon, dir, "", hdg);
					busInfo.routeId = rtid;
					vehicles.add(busInfo);
				} catch (Exception exp) {
				}
			}
			// Set even when no vehicles came back, as long as the body parsed as JSON.
			dataLoaded = true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return vehicles;
	}

	// request vehicles for at most 10 route ids at a time
	public ArrayList getVehiclesForRoutes(ArrayList routeIds) {
		// For 23 route ids this calls getVehicles three times, with 10, 10 and 3 ids, all adding
		// to one list.
		ArrayList vehicles = new ArrayList();
		StringBuilder rts = new StringBuilder();
		int rtCount = 0;
		for (int i = 0; i < routeIds.size(); i++) {
			if (rtCount > 0)
				rts.append(",");
			rts = rts.append((String) routeIds.get(i));
			rtCount++;
			if (rtCount >= 10) {
				vehicles = getVehicles(rts.toString(), vehicles, true);
				rts = new StringBuilder();
				rtCount = 0;
			}
		}
		if (rtCount > 0) {
			vehicles = getVehicles(rts.toString(), vehicles, true);
		}
		return vehicles;
	}

	/**
	 * Collects the "id" string of each object; at the first bad element it stops and returns the
	 * ids read so far.
	 */
	public ArrayList extractIds(JSONArray array) {
		ArrayList ids = new ArrayList();
		if (array == null)
			return ids;
		try {
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				ids.add(o.getString("id"));
			}
		} catch (Exception exp) {
			exp.printStackTrace();
		}
		if (verbose)
			System.out.println(ids);
		return ids;
	}

	/**
	 * Returns the stop points of the longest pattern for direction, or null if no pattern has that
	 * "rtdir". Stops that appear only in other patterns of that direction are merged in after the
	 * last shared stop seen before them. For primary A,B,C and other A,X,Y,C, the result is
	 * A,X,Y,B,C.
	 */
	public ArrayList getPatternStops(JSONArray patterns, String direction) throws JSONException {
		ArrayList stops = new ArrayList();
		JSONArray pt = null;
		int maxStops = 0;
		int rp = -1;
		// find pt with max number of points/stops
		for (int j = 0; j < patterns.length(); j++) {
			JSONObject ptr = patterns.getJSONObject(j);
			if (direction.equals(ptr.getString("rtdir"))) {
				JSONArray pts = ptr.getJSONArray("pt");
				int c = countStops(pts);
				// Strict comparison: on a tie, the first pattern with that count stays primary.
				if (c > maxStops) {
					maxStops = c;
					pt = pts;
					rp = j;
				}
			}
		}
		if (pt == null)
			return null;
		// add primary pt stops
		for (int k = 0; k < pt.length(); k++) {
			if (pt.getJSONObject(k).getString("typ").equals("S"))
				stops.add(pt.getJSONObject(k));
		}
		int sz = stops.size();
		boolean found = false;
		// process patterns other than primary ptr
		for (int j = 0; j < patterns.length(); j++) {
			if (j == rp)
				continue;
			JSONObject ptr = patterns.getJSONObject(j);
			String rtdir = ptr.getString("rtdir");
			if (direction.equals(rtdir)) {
				System.out.println(">1 routepatterns: " + rtdir);
				JSONArray pts = ptr.getJSONArray("pt");
				// idx is the position of the last shared stop matched so far; at -1, a leading run
				// of new stops goes to the front of the list.
				int idx = -1;
				for (int k = 0; k < pts.length(); k++) {
					JSONObject tp = pts.getJSONObject(k);
					if (tp.getString("typ").equals("S")) {
						int rt = indexOfStop(stops, tp);
						// not exists in the primary ptr
						if (rt < 0) {
							idx++;
							// insert interval stp to stops
							// after idx
							for (; k < pts.length(); k++) {
								JSONObject ntp = pts.getJSONObject(k);
								if (ntp.getString("typ").equals("S")) {
									int kk = indexOfStop(stops, ntp);
									// Stops the insertion run at the next stop already in the
									// list; k-- makes the outer loop visit that stop again, so idx
									// moves to its position.
									if (kk >= 0)
										break;
									stops.add(idx, ntp);
									idx++;
								}
							}
							k--;
							continue;
						}
						idx = rt;
					}
				}
				found = true;
			}
		}
		// Counted only when merging actually grew the list, so an extra pattern with no new stops
		// is not reported.
		if (found && sz != stops.size()) {
			System.out.println("Before/After Size: " + sz + "/" + stops.size());
			multiPatternCount++;
		}
		return stops;
	}

	/**
	 * Fetches the route's vehicles, then their predictions in batches of up to 10 vehicle ids, or
	 * just plateNumber's vehicle if given. Returns prefixed stop id to the set of vehicle ids
	 * whose first prediction is that stop, and sets each bus's direction and stopInfo. If times is
	 * non-null, it also gets vid to (stop id to seconds).
	 */
	public HashMap getPredictions(String routeId, String plateNumber, ArrayList vehicles, HashMap times) {
		HashMap rs = new HashMap();
		try {
			// The first three characters of routeId are taken as the stop id prefix, and stop ids
			// from the API get them in front, as "cta14508@Northbound".
			String prefix = routeId.substring(0, 3);
			ArrayList stops = ReadStopInfo.getStopInfoByRouteId(routeId);
			if (vehicles == null) {
				vehicles = new ArrayList();
			}
			// New vehicles are added to what the caller passed in, so one that is already listed
			// can appear twice.
			vehicles = getVehicles(routeId, vehicles, false);
			JSONArray predictions = new JSONArray();
			String response = null;
			for (int i = 0; i < vehicles.size();) {
				StringBuilder bld = new StringBuilder();
				int count = 0;
				for (int j = i; j < vehicles.size(); j++) {
					BusLocationInfo bus = (BusLocationInfo) vehicles.get(j);
					if (plateNumber != null && !bus.plateNum.equals(plateNumber))
						continue;
					if (!bld.toString().isEmpty())
						bld.append(",");
					bld.append(bus.plateNum);
					count++;
					if (count == 10 || plateNumber != null) {
						break;
					}
				}
				// count is how many ids went into this batch, so i jumps past them; with
				// plateNumber set, the batch holds at most that one id and the loop ends after one
				// request.
				i += count;
				// Nothing left to ask about, either because every vehicle is covered or because
				// plateNumber matched none.
				if (bld.toString().isEmpty())
					break;
				String url = ApiHost.urlScheme(1)+"www.ctabustracker.com/bustime/api/v2" + ApiParams.apiPathSuffix() + "/getpredictions?format=json&key="
						+ nextKey() + "&vid=" + bld.toString();
				response = fetchWithRetry(url, 5000, 10000, 3);
				if (response == null)
					break;
				JSONObject rt = new JSONObject(response);
				JSONArray array = rt.getJSONObject("bustime-response").getJSONArray("prd");
				for (int j = 0; j < array.length(); j++) {
					predictions.put(array.getJSONObject(j));
				}
				if (plateNumber != null)
					break;
			}

			for (int i = 0; i < vehicles.size(); i++) {
				BusLocationInfo bus = (BusLocationInfo) vehicles.get(i);

				boolean foundStopInfo = false;
				for (int j = 0; j < predictions.length(); j++) {
					JSONObject prediction = predictions.getJSONObject(j);
					String vid = prediction.getString("vid");
					if (!vid.equals(bus.plateNum))
						continue;
					String stopId = prediction.getString("stpid");
					String dir = prediction.getString("rtdir");
					stopId += "@" + dir;
					String stopIdd = prefix + stopId;
					int actDir = findDirection(stops, dir);
					// first prediction of the
					// vehicle
					if (!foundStopInfo) {
						HashSet ps = (HashSet) rs.get(stopIdd);
						if (ps == null) {
							ps = new HashSet();
							rs.put(stopIdd, ps);
						}
						ps.add(vid);
						foundStopInfo = true;
						bus.direction = actDir;
						bus.stopInfo = findStopById(stops, stopIdd);
					}
					if (times == null)
						break;

					HashMap tm = (HashMap) times.get(vid);
					if (tm == null) {
						tm = new HashMap();
						times.put(vid, tm);
					}
					// secondsBetween returns an empty string when parsing fails; parseInt then
					// throws, and the outer catch returns what rs holds so far.
					int timet = Integer.parseInt(
							secondsBetween(prediction.getString("tmstmp"), prediction.getString("prdtm")));
					tm.put(stopIdd, timet);
				}
			}
		} catch (Exception exp) {
		}
		return rs;
	}

	/**
	 * Merges per-vehicle stop times into the lowest time per stop: A {s1:120} and B {s1:60,
	 * s2:300} give {s1:60, s2:300}. A value that is not an Integer stops the merge, and the
	 * partial map is returned.
	 */
	public HashMap mergeMinTimes(HashMap multiTimes) {
		HashMap times = new HashMap();
		try {
			Iterator itr = multiTimes.keySet().iterator();
			while (itr.hasNext()) {
				String vid = (String) itr.next();
				HashMap stopTimes = (HashMap) multiTimes.get(vid);
				Iterator stopItr = stopTimes.keySet().iterator();
				while (stopItr.hasNext()) {
					String stopId = (String) stopItr.next();
					Integer timev = (Integer) stopTimes.get(stopId);
					Integer cur = (Integer) times.get(stopId);
					if (cur == null || timev < cur) {
						times.put(stopId, timev);
					}
				}
			}
		} catch (Exception exp) {
		}
		return times;
	}

	public HashMap parseRoutes(JSONArray routes, HashMap routeMap) {
		if (routes == null)
			return routeMap;
		try {
			for (int i = 0; i < routes.length(); i++) {
				String rt = routes.getJSONObject(i).getString("rt");
				String rtnm = routes.getJSONObject(i).getString("rtnm");
				String rtclr = routes.getJSONObject(i).getString("rtclr");
				if (routeMap.get(rt) != null) {
					System.err.println("Duplicate RouteID:" + rt);
					continue;
				}
				routeMap.put(rt, rtnm + "@@" + rtclr);
			}
		} catch (Exception exp) {
			exp.printStackTrace();
		}
		if (verbose)
			System.out.println(routeMap);
		return routeMap;
	}

	/**
	 * Turns one direction's ordered stop points into stop rows and adds a station row the first
	 * time each stop id is seen in this build. Points whose "typ" is not "S" are skipped.
	 */
	public void addStopsFromList(String routeId, int direction, ArrayList ptrStops, String dirName) {
		try {
			// seq grows only for stops actually written, so numbering stays 1, 2, 3… even when
			// points are skipped.
			int seq = 1;
			for (int k = 0; k < ptrStops.size(); k++) {
				JSONObject tp = (JSONObject) ptrStops.get(k);
				try {
					if (!tp.getString("typ").equals("S")) {
						continue;
					}
				} catch (Exception exp) {
				}

				String stopId;
				try {
					stopId = tp.getString("stpid");
				} catch (Exception exp) {
					System.err.println("No stopid in route:" + routeId);
					continue;
				}
				String name;
				String lat;
				String lon;
				// stops from GTFS patterns carry no name or position, look them up locally
				if (tp.has("I")) {
					StopLocation l = (StopLocation) ReadBusInfoDB.stopLocationIdMap.get("cta" + stopId);
					// A GTFS stop with no local location is dropped and does not use up a sequence
					// number.
					if (l == null) {
						continue;
					}
					name = l.name;
					lat = l.lat + "";
					lon = l.lon + "";
				} else {
					name = tp.getString("stpnm");
					name = name.replace(",", "");
					lat = tp.get("lat").toString();
					lon = tp.get("lon").toString();					
				}

				JSONObject row = new JSONObject();
				row.put("goBack", direction);
				row.put("seqNo", seq);
				row.put("routeId", routeId);
				row.put("stationNameZh", name);
				// The direction name goes into the station id so that the same physical stop gets
				// a separate entry for each direction, matching the ids that getPredictions
				// builds.
				row.put("stationId", stopId + "@" + dirName);
				row.put("longitude", lon);
				row.put("latitude", lat);
				row.put("stopLocationId", stopId);
				row.put("stationEn", name);
				stopRows.put(row);
				if (!stopIdSet.contains(stopId)) {
					row = new JSONObject();
					row.put("id", stopId);
					row.put("lon", lon);
					row.put("lat", lat);
					row.put("name", name);
					row.put("english", name);
					stationRows.put(row);
					stopIdSet.add(stopId);
				}
				seq++;
			}
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}

	/**
	 * Same rows as addStopsFromList, but from a getstops response. seqNo is the array index, so it
	 * starts at 0 and leaves gaps where a stop without "stpid" is skipped.
	 */
	public void addStopsFromJson(String routeId, int direction, JSONObject stopJson, String dirName) {
		if (stopJson == null)
			return;

		try {
			JSONArray routeStops = stopJson.getJSONObject("bustime-response").getJSONArray("stops");
			for (int k = 0; k < routeStops.length(); k++) {
				JSONObject stopInfo = routeStops.getJSONObject(k);
				String name = stopInfo.getString("stpnm");
				name = name.replace(",", "");
				String lat = stopInfo.get("lat") + "";
				String lon = stopInfo.get("lon") + "";
				String stopId;
				try {
					stopId = stopInfo.getString("stpid");
				} catch (Exception exp) {
					System.err.println("No stopid in route:" + routeId + " " + name);
					continue;
				}
				JSONObject row = new JSONObject();
				row.put("goBack", direction);
				row.put("seqNo", k);
				row.put("routeId", routeId);
				row.put("stationNameZh", name);
				row.put("stationId", stopId + "@" + dirName);
				row.put("longitude", lon);
				row.put("latitude", lat);
				row.put("stopLocationId", stopId);
				row.put("stationEn", name);
				stopRows.put(row);
				if (!stopIdSet.contains(stopId)) {
					row = new JSONObject();
					row.put("id", stopId);
					row.put("lon", lon);
					row.put("lat", lat);
					row.put("name", name);
					row.put("english", name);
					stationRows.put(row);
					stopIdSet.add(stopId);
				}
			}
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}

	/**
	 * Older builder that lists each direction's stops from getstops only, without patterns.
	 */
	public void buildRoutes(HashMap routeMap, String saveSchedulePath, String saveFilePrefix) {
		try {
			ArrayList routes = new ArrayList();
			routes.addAll(routeMap.keySet());
			Collections.sort(routes, new RouteKeyComparator(this));
			for (int i = 0; i < routes.size(); i++) {
				String rt = (String) routes.get(i);
				// The stored value is "name@@color"; commas are removed from it first.
				String[] parts = ((String) routeMap.get(rt)).replace(",", "").trim().split("@@");
				String name = parts[0];
				String color = parts[1];
				String dirUrl = ApiHost.urlScheme(1)+"ctabustracker.com/bustime/api/v2/getdirections?key=" + nextKey()
						+ "&format=json&rt=" + rt;
				JSONObject dirJson = fetchJsonObject(dirUrl, saveFilePrefix);
				JSONArray directions = dirJson.getJSONObject("bustime-response").getJSONArray("directions");
				int hasStops = 0;
				String from = "";
				String to = "";
				for (int k = 0; k < directions.length(); k++) {
					String dir = directions.getJSONObject(k).getString("dir");
					// The first direction becomes "to"; any later one overwrites "from", so with
					// two directions they are the first and the second.
					if (k == 0)
						to = dir;
					else
						from = dir;
					String url = ApiHost.urlScheme(1)+"ctabustracker.com/bustime/api/v2/getstops?key=" + nextKey() + "&rt=" + rt
							+ "&dir=" + URLEncoder.encode(dir).replace("+", "%20") + "&format=json";
					// Each direction saves to its own file, the prefix followed by the direction
					// index.
					JSONObject stopJson = fetchJsonObject(url, saveFilePrefix + k);
					if (stopJson == null) {
						System.err.println("no routestops Route-RunId:" + rt + " " + dir + " " + url);
						continue;
					}
					addStopsFromJson(rt, k, stopJson, dir);
					hasStops++;
				}
				// A route with no direction that produced stops gets no route row.
				if (hasStops > 0 && !routeIdSet.contains(rt)) {
					JSONObject row = new JSONObject();
					row.put("routeId", rt);
					row.put("name", rt + "@@" + color);
					row.put("departure", from);
					row.put("destination", to + "@@" + name);
					row.put("english", rt + "@@" + color);
					row.put("departureen", from);
					row.put("destinationen", to);
					routeRows.put(row);
					routeIdSet.add(rt);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Saves the body of an HTTPS GET to saveFilePath and returns true only on HTTP 200 with the
	 * whole copy done. "+" becomes %20 first, because query values here come from
	 * URLEncoder.encode, which writes spaces as "+".
	 */
	public boolean downloadFileHttps(String url, String saveFilePath) {
		url = url.replace("+", "%20");
		boolean success = false;
		try {
			if (verbose)
				System.out.println("[BUS] Downloading ...." + url);
			URL obj = new URL(url);
			HttpsURLConnection conn = (HttpsURLConnection) obj.openConnection();
			conn.setReadTimeout(10000);
			conn.setConnectTimeout(8000);
			conn.setRequestMethod("GET");
			conn.setRequestProperty("User-Agent", USER_AGENT);
			int responseCode = conn.getResponseCode();
			if (responseCode == 200) {
				try (InputStream inputStream = conn.getInputStream();
						FileOutputStream outputStream = new FileOutputStream(saveFilePath)) {
					byte[] buffer = new byte[8192];
					int bytesRead = -1;

					while ((bytesRead = inputStream.read(buffer)) > 0) {
						outputStream.write(buffer, 0, bytesRead);
					}
				}
				success = true;
				if (verbose)
					System.out.println("File downloaded to " + saveFilePath);
			} else {
				if (verbose)
					System.out.println("No file to download. Server replied HTTP code: " + responseCode);
			}
			conn.disconnect();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return success;
	}

	// key has the form routeId&stopId&stopId@direction
	public boolean fetchEstimateTimes(String key, String prefix, String url, String direction) {
		// Cleared first, so callers see false until this call finishes parsing a response.
		dataLoaded = false;
		try {
			String[] parts = key.split("&");
			String stopKey = parts[0] + "&" + parts[1];
			String[] dirParts = direction.split("@");
			String dirName = "";
			if (dirParts.length > 1)
				dirName = dirParts[1];

			JSONObject response = null;
			// Responses are cached by route and stop id (parts[0] and parts[1]). A cached body is
			// reused for any key with the same route and stop.
			String cached = ResponseCache.get(stopKey);
			if (cached == null) {
				// This loop runs once; fetchWithRetry makes up to two attempts.
				for (int retry = 1; retry > 0; retry--) {
					String data = fetchWithRetry(url, 5000, 10000, 2);
					if (data != null) {
						ResponseCache.put(stopKey, data);
						response = new JSONObject(data);
						break;
					}
				}
			} else {
				response = new JSONObject(cached);
			}
			if (response == null)
				return false;

			String routeId = "";
			// For a three-part key, an entry for this route and direction is written first with
			// empty values, and later inserts fill it in.
			if (parts.length == 3) {
				routeId = parts[0];
				// Without three parts, routeId stays empty for every insert below.
				EstimateTimeInfo.insertSingaporeEstimateTime(routeId, parts[2], null, null, null, -1, null);
			}

			JSONArray predictions = null;
			try {
				predictions = response.getJSONObject("bustime-response").getJSONArray("prd");
			} catch (Exception exp) {
			}
			if (predictions == null) {
				JSONArray errors = null;
				try {
					errors = response.getJSONObject("bustime-response").getJSONArray("error");
				} catch (Exception exp) {
				}
				// An error reply is stored as a message for the direction, so the display shows
				// its text instead of times.
				if (errors != null) {
					String message = "";
					try {
						message = "<font color=\"#99ff99\">\u25cf</font> " + errors.getJSONObject(0).getString("msg");
					} catch (Exception exp) {
					}
					if (verbose)
						System.out.println(message);
					EstimateTimeInfo.insertSingaporeEstimateTime(routeId, direction, null, "", "", -1, message);
				}
			}

			if (predictions != null) {
				StringBuilder html = new StringBuilder();
				StringBuilder compact = new StringBuilder();
				String arrivalTime = "";
				String vehicleText = null;
				int count = 1;
				int seconds = -1;
				// at most the first three predictions are used
				for (int i = 0; i < predictions.length() && i < 3; i++) {
					JSONObject estimate = predictions.getJSONObject(i);
					String tmstmp = estimate.getString("tmstmp");
					String prdtm = estimate.getString("prdtm");
					String des = estimate.getString("des");
					String delay = secondsBetween(tmstmp, prdtm);
					String rtdir;
					try {
						rtdir = estimate.getString("rtdir");
					} catch (Exception exp) {
						rtdir = "";
					}
					// Predictions for other directions are skipped but still count toward the
					// first three looked at.
					if (!rtdir.isEmpty() && !rtdir.equals(dirName))
						continue;
					String vid;
					try {
						vid = estimate.getString("vid");
					} catch (Exception exp) {
						vid = "";
					}
					int delaySeconds;
					// -3 marks an unparseable time; it fails the delaySeconds >= 0 check, so that
					// prediction adds no text and does not advance count.
					if (delay.isEmpty())
						delaySeconds = -3;
					else
						delaySeconds = Integer.parseInt(delay);
					String vehicleLabel = "";
					if (!vid.isEmpty())
						vehicleLabel = "Veh:" + vid + ", ";

					String line = "";
					String shortLine = "";
					String clock = "";
					// Example: 420 seconds on the first shown prediction gives "7 min" in big type
					// with a "To des" header; 45 seconds gives "<1 min"; a later 900 seconds gives
					// a plain "15 min" and also a short form for the compact list.
					if (delaySeconds >= 0) {
						String header = "";
						if (count == 1)
							header = "To " + des + "<br>";
						// prdtm has the form "yyyyMMdd HH:mm", so its last five characters are the
						// clock time, such as "12:45".
						clock = getStopCode(prdtm);
						if (delaySeconds <= 60) {
							line = header
									+ "<font color=\"#99ff99\">\u25cf</font> <b><font color=\"#0000aa\"><big><big>&lt;1</big></big> min</font></b>";
						} else if (count == 1) {
							line = header + "<font color=\"#99ff99\">\u25cf</font> <b><font color=\"#0000aa\"><big><big>"
									+ Math.round(delaySeconds / 60.0) + "</big></big> min</font></b>";
						} else {
							double minutes = delaySeconds / 60.0;
							line = header + "<font color=\"#99ff99\">\u25cf</font> <b><font color=\"#0000aa\">"
									+ Math.round(minutes) + " min</font></b>";
							shortLine = "<font color=\"#99ff99\">\u25cf</font><b><font color=\"#0000aa\"> <big>"
									+ Math.round(minutes) + "</big>min</font></b>";
						}
						if (!clock.isEmpty())
							line = line + " (" + vehicleLabel + "at " + clock + ")";
						count++;
					}
					// count reaches 2 right after the first shown prediction, so its seconds,
					// vehicle label and clock become the stored values.
					if (count == 2) {
						seconds = delaySeconds;
						vehicleText = vehicleLabel;
						arrivalTime = clock;
					}
					if (!html.toString().isEmpty())
						html.append("<br>");
					html.append(line);
					if (!shortLine.isEmpty()) {
						if (!compact.toString().isEmpty())
							compact.append("&emsp;");
						compact.append(shortLine);
					}
				}
				// Later predictions also go into a compact form joined by &emsp;, kept inside an
				// HTML comment after the full text.
				String summary = html.toString() + "<!-- " + compact.toString() + " -->";
				EstimateTimeInfo.insertSingaporeEstimateTime(routeId, direction, vehicleText, arrivalTime, arrivalTime,
						seconds, summary);
				if (verbose)
					System.out.println(key + "..." + html + "<!-- " + compact + " -->");
			}
			dataLoaded = true;
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception exp) {
		}
		return false;
	}

	/**
	 * Splits a key such as "cta62&cta14508&cta2970@Northbound" and asks for predictions at that
	 * route and stop, removing the three-character prefix: route "62", stop "14508". Any other
	 * number of parts returns false without a request.
	 */
	public boolean checkKey(String key, HashMap cacheMap, Object lock) {
		this.cacheMap = cacheMap;
		this.lock = lock;
		String[] parts = key.split("&");
		if (parts.length != 3)
			return false;
		String routeId = parts[0];
		String stopId = parts[1];
		String direction = parts[2];

		String prefix = routeId.substring(0, 3);
		routeId = routeId.substring(3);
		String url = ApiHost.urlScheme(1)+"www.ctabustracker.com/bustime/api/v2" + ApiParams.apiPathSuffix() + "/getpredictions?format=json&key="
				+ nextKey() + "&rt=" + routeId + "&stpid="
				+ URLEncoder.encode(stopId.substring(3)).replace("+", "%20");
		boolean rt = fetchEstimateTimes(key, prefix, url, direction);
		// Runs after the fetch, whether or not it succeeded.
		if (this.cacheMap != null && this.lock != null)
			touchCacheEntry(key);
		return rt;
	}

	/**
	 * Builds the route, stop and station tables into the three result objects. With useGtfs set,
	 * it first fetches the GTFS package, reloads ReadBusInfoDB from it when the download works,
	 * and loads patterns from its shape file. Then it resets the output rows, fetches the route
	 * list and builds the per-route data. It returns true even when steps failed.
	 */
	public boolean buildDataset(String dir, JSONObject stationJson, JSONObject stopJson, JSONObject routeJson) {
		verbose = true;
		if (useGtfs) {
			System.err.println("[NOTE] Set to use GTFS ROUTE PATTERN to compose routestop list");
			String gtfsFile = "buschicagogtfs";
			boolean downloaded = HttpFetcher.downloadDataPackage(gtfsFile, dir);
			// The database is cleared even when the download fails; it is only reloaded on
			// success.
			ReadBusInfoDB.clear();
			if (downloaded) {
				ReadBusInfoDB.initialize(dir + "/" + gtfsFile, "en");
			}
			loadPatterns(dir + "/" + gtfsFile + "/shape");
		}
		stopRows = new JSONArray();
		stationRows = new JSONArray();
		routeRows = new JSONArray();
		stopIdSet = new HashSet();
		routeIdSet = new HashSet();
		dir += "/";

		String routeFile = dir + "AgencyRoute" + routePrefix + ".json";
		String stopFile = dir + "RouteStop" + routePrefix + ".json";

		String url = ApiHost.urlScheme(1)+"www.ctabustracker.com/bustime/api/v2/getroutes?key=" + nextKey()
				+ "&format=json";

		// Saves the raw route list to AgencyRoute<prefix>.json and reads it back through
		// fetchJsonObject.
		HashMap routeMap = fetchRouteMap(url, routeFile);
		url = ApiHost.urlScheme(1)+"ctabustracker.com/bustime/api/v2/getstops?key=" + nextKey() + "&format=json";

		// The stop file path is used as the prefix for every per-route download.
		buildRouteData(routeMap, url, stopFile);

		try {
			stationJson.put("result", stationRows);
			stopJson.put("result", stopRows);
			routeJson.put("result", routeRows);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Counts points whose "typ" is "S"; a point without "typ" throws JSONException.
	 */
	public int countStops(JSONArray pt) throws JSONException {
		int c = 0;
		for (int i = 0; i < pt.length(); i++) {
			if (pt.getJSONObject(i).getString("typ").equals("S"))
				c++;
		}
		return c;
	}

	/**
	 * Matches on the full prefixed id with direction, such as "cta14508@Northbound"; returns null
	 * when stops is null or has no match.
	 */
	public StopInfo findStopById(ArrayList stops, String id) {
		try {
			for (Iterator it = stops.iterator(); it.hasNext();) {
				StopInfo info = (StopInfo) it.next();
				if (info.stopId.equals(id)) {
					return info;
				}
			}
		} catch (Exception exp) {
		}
		return null;
	}

	/**
	 * Runs getPredictions on a single-thread pool, but f.get() blocks, so the caller still waits
	 * for the result. A failure inside the task is printed and gives null.
	 */
	public HashMap getPredictionsAsync(String rtName, String vid, ArrayList vehicles, HashMap times) {

		try {
			ExecutorService service = Executors.newFixedThreadPool(1);
			Future f = service.submit(new PatternPredictionTask(this, rtName, vid, vehicles, times));
			HashMap result = null;
			try {
				result = (HashMap) f.get();
			} catch (Exception e) {
				e.printStackTrace();
			}
			service.shutdown();
			return result;
		} catch (Exception exp) {

		}
		return null;
	}

	/**
	 * Main dataset builder. Routes are sorted by number, and for each direction the stop list
	 * comes from the patterns (GTFS or the getpatterns API). When that gives nothing, it falls
	 * back to the getstops API. Directions that produced stops are written with addStopsFromList,
	 * and the route row only when at least one did.
	 */
	public void buildRouteData(HashMap routeMap, String saveSchedulePath, String saveFilePrefix) {
		try {
			ArrayList routes = new ArrayList();
			routes.addAll(routeMap.keySet());
			Collections.sort(routes, new RouteKeyOrder(this));
			multiPatternCount = 0;
			int noPattern = 0;
			for (int i = 0; i < routes.size(); i++) {
				String rt = (String) routes.get(i);
				String[] parts = ((String) routeMap.get(rt)).replace(",", "").trim().split("@@");
				String name = parts[0];
				String color = parts[1];
				String dirUrl = ApiHost.urlScheme(1)+"ctabustracker.com/bustime/api/v2/getdirections?key=" + nextKey()
						+ "&format=json&rt=" + rt;
				JSONObject dirJson = fetchJsonObject(dirUrl, saveFilePrefix);
				// A failed directions download leaves dirJson null; the resulting exception ends
				// the loop over all remaining routes.
				JSONArray directions = dirJson.getJSONObject("bustime-response").getJSONArray("directions");

				String patternUrl = ApiHost.urlScheme(1)+"ctabustracker.com/bustime/api/v2/getpatterns?key=" + nextKey() + "&rt=" + rt
						+ "&format=json";
				JSONArray patterns = null;
				if (useGtfs) {
					patterns = routePatterns.get(rt);
				} else {
					JSONObject patternJson = fetchJsonObject(patternUrl, saveFilePrefix);
					try {
						patterns = patternJson.getJSONObject("bustime-response").getJSONArray("ptr");
					} catch (Exception exp) {
					}
				}
				if (patterns == null) {
					System.err.println("Cant find route pattern " + patternUrl);
					noPattern++;
				}
				int hasStops = 0;
				String from = "";
				String to = "";
				for (int k = 0; k < directions.length(); k++) {
					String dir = directions.getJSONObject(k).getString("dir");
					if (k == 0)
						to = dir;
					else
						from = dir;
					ArrayList stopList = new ArrayList();
					// No patterns at all for the route: getstops gives the stops directly.
					if (patterns == null || patterns.length() == 0) {
						System.err.println("no routePattern, use getstops --> " + rt + " " + dir);
						String url = ApiHost.urlScheme(1)+"ctabustracker.com/bustime/api/v2/getstops?key=" + nextKey()
								+ "&rt=" + rt + "&dir=" + URLEncoder.encode(dir).replace("+", "%20") + "&format=json";
						JSONObject stopJson = fetchJsonObject(url, saveFilePrefix + k);
						if (stopJson == null)
							continue;
						JSONArray stops = stopJson.getJSONObject("bustime-response").getJSONArray("stops");
						for(int j=0;j<stops.length();j++)
							stopList.add(stops.getJSONObject(j));
					} else
						stopList = getPatternStops(patterns, dir);
					// Patterns existed but none matched this direction, so getstops is tried as a
					// second source.
					if (stopList == null || stopList.size() == 0) {
						System.err.println("no routestops Route-RunId:" + rt + " " + dir);
						System.err.println("Use getstops API to get stops for direction: " + dir);
						String url = ApiHost.urlScheme(1)+"ctabustracker.com/bustime/api/v2/getstops?key=" + nextKey() + "&rt=" + rt
								+ "&dir=" + URLEncoder.encode(dir).replace("+", "%20") + "&format=json";
						JSONObject stopJson = fetchJsonObject(url, saveFilePrefix + k);
						if (stopJson == null)
							continue;
						JSONArray stops = stopJson.getJSONObject("bustime-response").getJSONArray("stops");
						stopList=new ArrayList();
						for(int j=0;j<stops.length();j++)
							stopList.add(stops.getJSONObject(j));
						if(stopList.size()==0)
							continue;
					}
					addStopsFromList(rt, k, stopList, dir);
					hasStops++;
				}
				if (hasStops > 0 && !routeIdSet.contains(rt)) {
					JSONObject row = new JSONObject();
					row.put("routeId", rt);
					row.put("name", rt + "@@" + color);
					row.put("departure", from);
					row.put("destination", to + "@@" + name);
					row.put("english", rt + "@@" + color);
					row.put("departureen", from);
					row.put("destinationen", to);
					routeRows.put(row);
					routeIdSet.add(rt);
				}
			}
			System.out.println("No Pattern Route: " + noPattern);
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("More than one route pattern routes: " + multiPatternCount);
	}

	/**
	 * Like downloadFileHttps for plain HTTP; any URL that contains "https" anywhere is handed to
	 * that method instead. It records the URL in lastUrl before either path.
	 */
	public boolean downloadFile(String url, String saveFilePath) {
		lastUrl = url;
		if (url.contains("https"))
			return downloadFileHttps(url, saveFilePath);
		url = url.replace("+", "%20");
		boolean success = false;
		try {
			if (verbose)
				System.out.println("[BUS] Downloading ...." + url);
			URL obj = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) obj.openConnection();
			conn.setReadTimeout(10000);
			conn.setConnectTimeout(8000);
			conn.setRequestMethod("GET");
			conn.setRequestProperty("User-Agent", USER_AGENT);
			int responseCode = conn.getResponseCode();
			if (responseCode == 200) {
				try (InputStream inputStream = conn.getInputStream();
						FileOutputStream outputStream = new FileOutputStream(saveFilePath)) {
					byte[] buffer = new byte[8192];
					int bytesRead = -1;

					while ((bytesRead = inputStream.read(buffer)) > 0) {
						outputStream.write(buffer, 0, bytesRead);
					}
				}
				success = true;
				if (verbose)
					System.out.println("File downloaded to " + saveFilePath);
			} else {
				if (verbose)
					System.out.println("No file to download. Server replied HTTP code: " + responseCode);
			}
			conn.disconnect();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return success;
	}

	/**
	 * Reads lines of the form routeId,direction,stops where stops are separated by "@" and each
	 * holds a value, "^" and a stop id. Each line becomes one pattern with "rtdir" such as "North"
	 * + "bound" and points marked "I" for addStopsFromList.
	 */
	public void loadPatterns(String patternFile) {
		try {
			routePatterns = new HashMap();
			String[] ls = FileUtil.readLine(patternFile);
			JSONArray ar = new JSONArray();
			String last = "";
			for (int i = 0; i < ls.length; i++) {
				String[] parts = ls[i].split(",");
				String routeId = parts[0];
				JSONObject o = new JSONObject();
				JSONArray pts = new JSONArray();
				String[] stops = parts[2].split("@");
				for (int j = 0; j < stops.length; j++) {
					String[] t = stops[j].split("\\^");
					JSONObject p = new JSONObject();
					p.put("stpid", t[1]);
					p.put("typ", "S");
					p.put("I", 1);
					pts.put(p);
				}
				o.put("pt", pts);
				o.put("rtdir", parts[1] + "bound");
				// A route's lines must be next to each other: if the route id comes back after a
				// different one, put replaces its earlier array, so only the later run is kept.
				if (!last.equals(routeId)) {
					ar = new JSONArray();
					routePatterns.put(routeId, ar);
					last = routeId;
				}
				ar.put(o);
			}
		} catch (Exception exp) {

		}
	}
	
	/**
	 * Runs downloadFile on a new thread and waits for it; the outcome reaches callers only through
	 * dataLoaded, which the thread sets. The return value is always false.
	 */
	public boolean downloadInThread(String url, String saveFilePath) {
		EstimateThread j1 = new EstimateThread(this,url, saveFilePath);
		j1.start();
		try {
			j1.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return false;	
	}

	/**
	 * Returns the last five characters, or "" for strings shorter than ten.
	 */
	public String getStopCode(String id) {
		if (id.length() < 10)
			return "";
		return id.substring(id.length() - 5);
	}

	/**
	 * Downloads to saveFilePath, then parses that file as a JSON array; null when the download
	 * failed or parsing threw.
	 */
	public JSONArray fetchJsonArray(String url, String saveFilePath) {
		downloadInThread(url, saveFilePath);
		if (!dataLoaded)
			return null;
		JSONArray result = null;
		try {
			String jsonFile = saveFilePath;
			String data = FileUtil.read(jsonFile, "UTF-8");
			result = new JSONArray(data);
		} catch (Exception exp) {
			exp.printStackTrace();
		}
		return result;

	}

	/**
	 * Same as fetchJsonArray but parses a JSON object; the file stays on disk at saveFilePath.
	 */
	public JSONObject fetchJsonObject(String url, String saveFilePath) {
		downloadInThread(url, saveFilePath);
		if (!dataLoaded)
			return null;
		JSONObject result = null;
		try {
			String jsonFile = saveFilePath;
			String data = FileUtil.read(jsonFile, "UTF-8");
			result = new JSONObject(data);
		} catch (Exception exp) {
			exp.printStackTrace();
		}
		return result;
	}

	/**
	 * Resets an existing cache entry's counter to 1 under the shared lock; keys not already in the
	 * map are not added.
	 */
	public void touchCacheEntry(String key) {
		synchronized (lock) {
			Integer touch = (Integer) cacheMap.get(key);
			if (touch == null)
				return;
			else
				cacheMap.put(key, 1);
		}
	}

	public String fetchRouteStatus(String routeId) {
		String message = "";
		try {
			JSONArray result = new JSONArray();
			// The three-character prefix is removed from the route id for this status endpoint.
			String url = ApiHost.urlScheme(1)+"www.transitchicago.com/api/1.0/routes.aspx?routeid=" + routeId.substring(3)
					+ "&outputType=JSON";
			if (verbose)
				System.out.println("[BUS] Downloading ...." + url);
			URL obj = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) obj.openConnection();
			conn.setRequestMethod("GET");
			conn.setRequestProperty("accept", "application/json");
			conn.setRequestProperty("User-Agent", USER_AGENT);
			int responseCode = conn.getResponseCode();
			if (responseCode == 200) {
				InputStream inputStream = conn.getInputStream();
				InputStreamReader isr = new InputStreamReader(inputStream);
				BufferedReader reader = new BufferedReader(isr);
				StringBuilder out = new StringBuilder();
				String inputLine;
				try {
					while ((inputLine = reader.readLine()) != null) {
						out.append(inputLine);
					}
				} finally {
					reader.close();
					isr.close();
					inputStream.close();
					conn.disconnect();
				}
				JSONObject obj1 = new JSONObject(out.toString());
				try {
					JSONObject obj2 = obj1.getJSONObject("CTARoutes");
					JSONObject obj3 = obj2.getJSONObject("RouteInfo");
					message = obj3.getString("RouteStatus");

				} catch (Exception exp) {
					// A reply without the expected nesting returns null and leaves the route event
					// unchanged; a non-200 reply returns "".
					message = null;
				}
				if (message != null)
					EstimateTimeInfo.setRouteEvent(routeId, message);
			}
			conn.disconnect();
		} catch (Exception e) {

			e.printStackTrace();
		}
		return message;
	}

	/**
	 * Downloads the route list to saveSchedulePath and parses it; on any failure it returns the
	 * map as filled so far, which may be empty.
	 */
	public HashMap fetchRouteMap(String url, String saveSchedulePath) {
		HashMap routeMap = new HashMap();
		try {
			JSONObject obj = fetchJsonObject(url, saveSchedulePath);
			JSONArray routes = obj.getJSONObject("bustime-response").getJSONArray("routes");
			routeMap = parseRoutes(routes, routeMap);
		} catch (Exception exp) {
			exp.printStackTrace();
		}
		return routeMap;
	}

	/**
	 * Takes the first RouteInfo stored under that name; null when the name is unknown or maps to
	 * an empty list.
	 */
	public String getRouteIdByName(String name) {
		ArrayList rt = (ArrayList) ReadBusInfoDB.routeInfoMapByName.get(name);
		if (rt != null && rt.size() > 0) {
			return ((RouteInfo) rt.get(0)).routeId;
		} else
			return null;
	}

	/**
	 * Records, for every stop id in the route's patterns, the "seq" of its first appearance; later
	 * appearances, even in other patterns, are only logged. A point without "seq" throws and ends
	 * the whole scan.
	 */
	public void loadStopSequences(String routeid, String saveFilePath) {
		String url = ApiHost.urlScheme(1)+"www.ctabustracker.com/bustime/api/v2/getpatterns?rt=" + routeid + "&key="
				+ nextKey() + "&format=json";
		JSONObject obj = fetchJsonObject(url, saveFilePath);
		if (obj == null)
			return;
		try {
			JSONArray patterns = obj.getJSONObject("bustime-response").getJSONArray("ptr");
			for (int i = 0; i < patterns.length(); i++) {
				JSONArray array = patterns.getJSONObject(i).getJSONArray("pt");
				for (int j = 0; j < array.length(); j++) {
					int seq = array.getJSONObject(j).getInt("seq");
					String stopId = null;
					try {
						stopId = array.getJSONObject(j).getString("stpid");
					} catch (Exception exp) {
					}
					if (stopId != null) {
						if (stopSequence.get(stopId) != null) {
							System.err.println("duplicate Stop Seq:" + routeid + " " + stopId + " " + seq);
						} else {
							stopSequence.put(stopId, seq);
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public NearbyQueryInfo loadCameras(String cityDir) {
		NearbyQueryInfo info = null;
		try {
			// Makes the directory so that the temporary download file can be written.
			File file = new File(cityDir);
			if (!file.exists()) {
				file.mkdirs();
			}
			String jsonFile = cityDir + "/" + "cameracta.json";
			String speddUrl = ApiHost.urlScheme(1)+"data.cityofchicago.org/resource/5qvk-gt8i.json";
			// Both camera lists download to the same temporary file one after the other, and it is
			// deleted once both are parsed.
			JSONArray sc = fetchJsonArray(speddUrl, jsonFile);

			speddUrl = ApiHost.urlScheme(1)+"data.cityofchicago.org/resource/x3ag-h7gt.json";
			JSONArray rc = fetchJsonArray(speddUrl, jsonFile);
			info = buildCameraInfo(sc, rc);
			File f = new File(jsonFile);
			if (f.exists())
				f.delete();
		} catch (Exception exp) {
		}
		return info;
	}

	/**
	 * Gives end minus start in seconds as a string, with negative gaps clamped to "0". The pattern
	 * reads only down to the minute, so 12:30 to 12:45 on the same day gives "900". Unparseable
	 * input gives "".
	 */
	public String secondsBetween(String start, String end) {
		String seconds = "";
		try {
			SimpleDateFormat sdfDate = new SimpleDateFormat("yyyyMMdd HH:mm");
			Date d1 = sdfDate.parse(start);
			Date d2 = sdfDate.parse(end);
			long diff = d2.getTime() - d1.getTime();
			int ds = (int) diff / 1000;
			if (ds < 0) {
				ds = 0;
			}
			seconds = ds + "";
		} catch (Exception exp) {
		}
		return seconds;

	}

	/**
	 * Always 0, whatever the route and destination.
	 */
	public int getInitialDelay(String rtid, String des) {
		return 0;
	}

	/**
	 * Asks for one vehicle's predictions and returns the route stop that matches its first
	 * prediction that has a known stop id, built with routePrefix and the direction. Returns null
	 * if there is none or on any failure.
	 */
	public StopInfo findStopForVehicle(String rtName, String vid) {
		try {
			ArrayList stops = ReadStopInfo.getStopInfoByRouteId(rtName);
			String url = ApiHost.urlScheme(1)+"www.ctabustracker.com/bustime/api/v2" + ApiParams.apiPathSuffix() + "/getpredictions?format=json&key="
					+ nextKey() + "&vid=" + vid;
			String response = fetchWithRetry(url, 5000, 10000, 3);
			if (response == null)
				return null;
			JSONObject rt = new JSONObject(response);
			JSONArray predictions = rt.getJSONObject("bustime-response").getJSONArray("prd");
			for (int j = 0; j < predictions.length(); j++) {
				JSONObject pred = predictions.getJSONObject(j);
				String vid2 = pred.getString("vid");
				if (!vid2.equals(vid))
					continue;

				String stopId = pred.getString("stpid");
				String dir = pred.getString("rtdir");
				stopId += "@" + dir;
				String stopIdd = routePrefix + stopId;
				for (Iterator iter = stops.iterator(); iter.hasNext();) {
					StopInfo stop = (StopInfo) iter.next();
					if (stop.stopId.equals(stopIdd)) {
						return stop;
					}
				}
			}
		} catch (Exception exp) {
		}
		return null;
	}

	/**
	 * Worker for downloadInThread; writes the download result straight into the owner's dataLoaded
	 * field.
	 */
	static class EstimateThread extends Thread {
		ChicagoDataFetcher owner;
		String url;
		String saveFilePath;

		EstimateThread(ChicagoDataFetcher owner, String url, String saveFilePath) {
			this.owner = owner;
			this.url = url;
			this.saveFilePath = saveFilePath;
		}

		public void run() {
			owner.dataLoaded = owner.downloadFile(url, saveFilePath);
		}
	}

	/**
	 * Callable wrapper that lets getPredictionsAsync run getPredictions on an executor thread.
	 */
	static class PatternPredictionTask implements Callable<HashMap> {
		ChicagoDataFetcher owner;
		String rtName;
		String vid;
		ArrayList vehicles;
		HashMap times;

		PatternPredictionTask(ChicagoDataFetcher owner, String rtName, String vid, ArrayList vehicles, HashMap times) {
			this.owner = owner;
			this.rtName = rtName;
			this.vid = vid;
			this.vehicles = vehicles;
			this.times = times;
		}

		public HashMap call() {
			return owner.getPredictions(rtName, vid, vehicles, times);
		}
	}

	/**
	 * Orders route names by their leading number, so "3" comes before "10". Names without one,
	 * such as "X9", come after all numbered names, in string order.
	 */
	static class RouteKeyComparator implements Comparator {
		/**
		 * The owner is accepted but not kept; ordering depends only on the two strings.
		 */
		RouteKeyComparator(ChicagoDataFetcher owner) {
		}

		public int compare(Object o1, Object o2) {
			String rt1 = (String) o1;
			String rt2 = (String) o2;
			int n1 = leadingNumber(rt1);
			int n2 = leadingNumber(rt2);
			// Equal leading numbers fall back to string order, so "9" comes before "9A".
			if (n1 != n2)
				return n1 < n2 ? -1 : 1;
			return rt1.compareTo(rt2);
		}

		/**
		 * Reads the run of digits at the front; a run too long for an int makes parseInt throw,
		 * and that ends the sort.
		 */
		static int leadingNumber(String rt) {
			int i = 0;
			while (i < rt.length() && Character.isDigit(rt.charAt(i)))
				i++;
			if (i == 0)
				return Integer.MAX_VALUE;
			return Integer.parseInt(rt.substring(0, i));
		}
	}

	/**
	 * Same ordering as RouteKeyComparator; buildRouteData sorts with it.
	 */
	static class RouteKeyOrder extends RouteKeyComparator {
		RouteKeyOrder(ChicagoDataFetcher owner) {
			super(owner);
		}
	}
}
