package com.calretro.busquery.prepareData;
import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class EstimateJsonBuilder {
	public static final String UTF8_BOM = "\ufeff";
	public static boolean debug;
	static Pattern routeRowPattern = Pattern.compile("<tr class=\"ttego\\d+\"><td><a.*?>(.*?)<\\/a><\\/td><td.*?>(.*?)<\\/td><\\/tr>");
	static Pattern backPattern = Pattern.compile("<tr class=\"tteback\\d+\"><td><a.*?>(.*?)<\\/a><\\/td><td.*?>(.*?)<\\/td><\\/tr>");
	static Pattern minutesPattern = Pattern.compile("(\\d+)分");
	static Pattern fontPattern = Pattern.compile("<font.*?>(.*?)<\\/font>");
	static HashMap cacheTimes = new HashMap();
	static HashMap cache2 = new HashMap();
	static HashMap directionCache = new HashMap();
	static int cacheTime2 = 30000;
	static String cacheablePrefixes = "int@tai@hua@yil@nan@chc@cyc@cyi@yun@mia@hsn@hsc@pin";
	public static Object lock2 = new Object();
	public static boolean suspendedFlag = true;
	public static HashMap cache = new HashMap();
	public boolean stateFlag = false;
	public String stateText = "";

	/**
	 * Entries are sorted first so that the key and stop de-duplication below always keeps the
	 * first entry in sort order. A key or stop is recorded only after its insert, so a skipped
	 * entry never blocks later ones.
	 */
	private void insertSingaporeEstimates(String routeId, ArrayList entries, boolean skipSameStop, boolean skipSameKey, boolean adjustPlate) {
		try {
			Collections.sort(entries, new EstimateComparator(this));
			HashSet plateNums = new HashSet();
			HashSet keys = new HashSet();
			HashSet stopIds = new HashSet();
			String lastPlateNum = "";
			for (int i = 0; i < entries.size(); i++) {
				EstimateEntry entry = (EstimateEntry) entries.get(i);
				if (skipSameKey && keys.contains(entry.key) || skipSameStop && stopIds.contains(entry.stopId))
					continue;
				// 同一台車連續出現時只保留第一筆的車牌
				String plateNum = entry.plateNum;
				if (lastPlateNum.equals(entry.plateNum))
					plateNum = null;
				// Every plate is collected, including repeats whose displayed plate was blanked
				// above.
				plateNums.add(entry.plateNum);
				lastPlateNum = entry.plateNum;
				try {
					if (adjustPlate && DownloadEstimateTime.AdjustPlateNum != null
							&& DownloadEstimateTime.AdjustPlateNum.equals("1")) {
						plateNum = EstimateTimeInfo.modifyStopPlateNum(plateNums, plateNum, entry.busInfo, entry.seconds / 60);
					}
					// With bus info the value becomes plate + "<>" + info, for example "ABC" and
					// "X" give "ABC<>X". A null or empty plate becomes the text "null" through
					// String.valueOf. An exception here leaves plateNum as it was and the entry is
					// still inserted.
					if (entry.busInfo != null && !entry.busInfo.isEmpty()) {
						String prefix = null;
						if (plateNum == null || !plateNum.isEmpty())
							prefix = plateNum;
						plateNum = String.valueOf(prefix) + "<>" + entry.busInfo;
					}
				} catch (Exception e) {
				}
				EstimateTimeInfo.insertSingaporeEstimateTime(routeId, entry.stopId, plateNum, entry.estimateTime, entry.estimateTime, entry.seconds, entry.status);
				keys.add(entry.key);
				stopIds.add(entry.stopId);
			}
		} catch (Exception e) {
		}
	}

	public static void putCache(String key, HashMap map) {
		synchronized (lock2) {
			CacheEntry entry = (CacheEntry) cache.get(key);
			// An existing entry is updated in place rather than replaced, under lock2 like every
			// other access to cache.
			if (entry != null) {
				entry.update(map);
			} else {
				cache.put(key, new CacheEntry(map));
			}
		}
	}

	public static void main(String[] args) {
		ArrayList arr = new ArrayList();
		arr.add("citydb/buskeelungdb");
		ReadBusInfoDB.initialize(arr, "Zh_tw");
		EstimateJsonBuilder eb = new EstimateJsonBuilder();
		debug = true;
		ResponseCache.verbose = true;
		for (int i = 0; i < 5; i++)
			eb.loadRouteEstimates("tpe11156", "", (HashMap)null, (Object)null, false);
		EstimateTimeInfo.printEstimateTime();
	}

	private String resolveUrl(String city, String key) {
		try {
			// 先找 https 的設定
			String url = lookupDecodedEntry(city + key + "s#");
			if (url != null && !url.isEmpty()) {
				return "s^" + url;
			}
			return lookupDecodedEntry(city + key + "#");
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Returns the first non-null response. Returns null when every attempt fails or the attempt
	 * count is zero or less.
	 */
	private String downloadWithAttempts(String urlStr, String data, String method, int timeout, int attemptSetting) {
		String result = null;
		try {
			for (int attempts = resolveAttemptCount(attemptSetting); attempts > 0; attempts--) {
				// 最後一次用較長的 time out
				if (attempts == 1) {
					timeout = 3000;
				}
				result = post(urlStr, data, method, null, false, timeout, 2000, 1);
				if (result != null) {
					return result;
				}
			}
			return result;
		} catch (Exception e) {
		}
		return result;
	}

	private String findStopIdBySequence(ArrayList stops, String goBack, int sequenceNo) {
		for (StopInfo info : (ArrayList<StopInfo>) stops) {
			if (info.goBack.equals(goBack) && info.sequenceNo == sequenceNo)
				return info.stopId;
		}
		return null;
	}

	private String findStopIdByPrefix(ArrayList stops, String goBack, String prefix) {
		for (StopInfo info : (ArrayList<StopInfo>) stops) {
			if (goBack.equals(info.goBack) && info.stopId.startsWith(prefix))
				return info.stopId;
		}
		return null;
	}

	public static void testTaichungRoutes() {
		File dir = new File("tmp");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		ArrayList dbList = new ArrayList();
		dbList.add("citydb/bustaichungdb");
		ReadBusInfoDB.initialize(dbList, "Zh_tw");
		ArrayList failedRoutes = new ArrayList();
		for (String routeId : (HashSet<String>) ReadBusInfoDB.allRouteIdList) {
			RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(routeId);
			System.out.println(routeInfo.name + " " + routeId);
			new EstimateJsonBuilder();
			debug = true;
			EstimateTimeInfo.printEstimateTime();
			EstimateTimeInfo.clear(routeId);
		}
		System.out.println("Falied Route: " + failedRoutes);
	}

	/**
	 * 解析設定字串, 例: cachetime:30000,city:int@tai
	 */
	public static void applySettings(String settings) {
		// An item without ":" or with a non-numeric cachetime throws and stops the loop. Items
		// before it stay applied.
		try {
			String[] items = settings.split(",");
			for (int i = 0; i < items.length; i++) {
				String[] pair = items[i].trim().split(":");
				if (pair[0].trim().equals("cachetime")) {
					cacheTime2 = Integer.parseInt(pair[1].trim());
				} else if (pair[0].trim().equals("city")) {
					cacheablePrefixes = pair[1].trim();
				}
			}
		} catch (Exception e) {
		}
	}

	private void insertSingaporeEstimatesByKey(String routeId, ArrayList entries) {
		insertSingaporeEstimates(routeId, entries, false, true, false);
	}

	private int getFirstValue(String city, String key) {
		int value = 0;
		try {
			// Returns 0 when the value is missing or not an integer.
			String text = readConfigValue(city, key, 1);
			if (text != null) {
				value = Integer.parseInt(text);
			}
		} catch (Exception e) {
		}
		return value;
	}

	private StopInfo findStopByPrefix(ArrayList stops, String goBack, String prefix) {
		for (StopInfo info : (ArrayList<StopInfo>) stops) {
			if (goBack.equals(info.goBack) && info.stopId.startsWith(prefix))
				return info;
		}
		return null;
	}

	public static void testIntercityRoute() {
		File dir = new File("tmp");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		ArrayList dbList = new ArrayList();
		dbList.add("citydb/busintercity");
		ReadBusInfoDB.initialize(dbList, "Zh_tw");
		new ArrayList();
		EstimateJsonBuilder eb = new EstimateJsonBuilder();
		debug = true;
		boolean success = eb.updateRouteEstimates("int53500", "tmp" + "/estimateTimelon.json",
				new HashMap(), new Object(), false, null, new HashSet());
		HashMap plateNumEstimateTime = EstimateTimeInfo.getPlateNumEstimateTime("int53500", "677-U7");
		System.out.println(plateNumEstimateTime);
		if (!success) {
			System.out.println("Failed");
		}
		EstimateTimeInfo.printEstimateTime();
	}

	public static void setSuspended(String value) {
		// Only the exact text "1" suspends. A null value or any other text clears the flag.
		suspendedFlag = value != null && value.equals("1");
	}

	private boolean containsStop(ArrayList stops, String stopId) {
		// stopId must have at least 3 characters. When the city prefix is merged, any stop whose
		// id starts with stopId counts as a match.
		String cityPrefix = stopId.substring(0, 3);
		// 合併城市的站牌只比對前綴
		boolean merged = ReadBusInfoDB.mergeVisitToStopIdMap.get(cityPrefix) != null;
		for (StopInfo info : (ArrayList<StopInfo>) stops) {
			String id = info.stopId;
			if (merged) {
				if (id.startsWith(stopId)) {
					return true;
				}
				continue;
			}
			if (id.equals(stopId)) {
				return true;
			}
		}
		return false;
	}

	private int getSecondValue(String city, String key) {
		int value = 0;
		try {
			String text = readConfigValue(city, key, 2);
			if (text != null) {
				value = Integer.parseInt(text);
			}
		} catch (Exception e) {
		}
		return value;
	}

	private StopInfo findStopByNumber(ArrayList stops, String number) {
		for (StopInfo info : (ArrayList<StopInfo>) stops) {
			// Compares the part before "_" without its first 3 characters, so "tpe123_1" matches
			// number "123".
			if (info.stopId.split("_")[0].substring(3).equals(number))
				return info;
		}
		return null;
	}

	public static void testELandBus() {
		EstimateJsonBuilder eb = new EstimateJsonBuilder();
		List responses = new ArrayList();
		eb.downloadWithRetry(UrlHelper.getScheme(1) + "e-landbus.tw/eLandBus/", "", "GET", null,
				false, 1000, 3000, 1, responses);
		StringBuilder cookies = new StringBuilder();
		for (Iterator it = responses.iterator(); it.hasNext();) {
			// Collects the session id and the verification token parts from the first response
			// into one cookie string. The list is then cleared and reused to carry that string
			// into the second request.
			String[] parts = ((String) it.next()).split(";");
			for (int i = 0; i < parts.length; i++) {
				if (parts[i].contains("ASP.NET_SessionId")) {
					if (!cookies.toString().isEmpty()) {
						cookies.append("; ");
					}
					cookies.append(parts[i]);
				}
			}
		}
		for (String response : (List<String>) responses) {
			String[] parts = response.split(";");
			for (int i = 0; i < parts.length; i++) {
				if (parts[i].contains("__RequestVerificationToken")) {
					if (!cookies.toString().isEmpty()) {
						cookies.append("; ");
					}
					cookies.append(parts[i]);
				}
			}
		}
		System.out.println(cookies);
		responses.clear();
		responses.add(cookies.toString());
		String result = eb.post(UrlHelper.getScheme(1)
				+ "e-landbus.tw/eLandBus/Map/time/ws/getRunPredictionTime.ashx?hash=224469558&run_id=10709",
				"", "GET", responses, false);
		System.out.println(result);
	}

	private int getFourthValue(String city, String key) {
		int value = 0;
		try {
			String text = readConfigValue(city, key, 4);
			if (text != null) {
				value = Integer.parseInt(text);
			}
		} catch (Exception e) {
		}
		return value;
	}

	private StopInfo findStopById(ArrayList stops, String stopId) {
		for (StopInfo info : (ArrayList<StopInfo>) stops) {
			if (info.stopId.equals(stopId))
				return info;
		}
		return null;
	}

	/**
	 * Null managers make init use the platform default key and trust managers. The resulting
	 * factory becomes the default for all later HttpsURLConnection instances.
	 */
	private static void trustAllCertificates() {
		try {
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, null, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private int getThirdValue(String city, String key) {
		// Unlike the other getters, this one defaults to 1 when the value is missing or
		// unparseable.
		int value = 1;
		try {
			String text = readConfigValue(city, key, 3);
			if (text != null) {
				value = Integer.parseInt(text);
			}
		} catch (Exception e) {
		}
		return value;
	}

	/**
	 * 將 xno&stopId&goBack@... 轉成站牌 json 陣列, 找不到任何站時回傳 null
	 */
	public static String buildStationJson(String stops) {
		String[] items = stops.split("@");
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < items.length; i++) {
			// Each item needs at least three "&" fields, or the call throws. goBack is shifted by
			// one, so "tpe5&tpe77_2&0" looks up "tpe5&77&1" and writes xno 5 with goBack 1. Items
			// with no station id are skipped.
			String[] fields = items[i].split("&");
			int goBack = Integer.parseInt(fields[2]) + 1;
			String key = fields[0] + "&" + fields[1].split("_")[0].substring(3) + "&" + goBack;
			String stationId = (String) ReadBusInfoDB.stopIdStationIdMap.get(key);
			if (stationId != null) {
				// xno and stationId are written unquoted, so both must be numeric for the result
				// to be valid JSON.
				String json = "{\"xno\":" + fields[0].substring(3) + ",\"stationId\":" + stationId + ",\"goBack\":"
						+ (Integer.parseInt(fields[2]) + 1) + "}";
				if (!builder.toString().isEmpty()) {
					builder.append(",");
				}
				builder.append(json);
			}
		}
		String result;
		if (!builder.toString().isEmpty()) {
			result = "[" + builder.toString() + "]";
			if (debug) {
				System.out.println(result);
			}
		} else {
			result = null;
		}
		return result;
	}

	/**
	 * 取得 45 秒內的快取資料
	 */
	public static HashMap getFreshCache(String key) {
		synchronized (lock2) {
			try {
				CacheEntry entry = (CacheEntry) cache.get(key);
				if (entry != null) {
					Date time = entry.time;
					// An expired entry is left in the map. Only its data is withheld.
					if (new Date().getTime() - time.getTime() > 45000L) {
						return null;
					}
					return entry.data;
				}
			} catch (Exception e) {
				return null;
			}
		}
		return null;
	}

	public static void fillNextBusTimes(String routeIds) {
		try {
			for (String routeId : routeIds.split("@")) {
				HashMap map = getFreshCache(routeId);
				if (map != null) {
					EstimateTimeInfo.fillNextBusTime(routeId, map);
				}
			}
		} catch (Exception e) {
		}
	}

	private String lookupDecodedEntry(String token) {
		try {
			for (int i = 0; i < encodedTables.length; i++) {
				String block = StringDecoder.decode(encodedTables[i]);
				if (block.startsWith(token)) {
					// Returns the text after the token up to the first "@". For example, token
					// "abc#" on "abc#host@rest" gives "host". Returns "" when nothing matches or
					// decoding fails.
					return block.substring(token.length()).split("@")[0];
				}
			}
		} catch (Exception e) {
		}
		return "";
	}
	
	// 將編碼過的 . 與 / 還原
	private String buildHttpUrl(String value) {
		if (value != null && value.startsWith("s^")) {
			return buildHttpsUrl(value.substring(2));
		}
		return ("ht" + "tp" + "://" + value)
				.replace("xx*", ".")
				.replace("yy*", "/")
				.replace("aa+", ".")
				.replace("bb-", ".")
				.replace("zz*", "/");
	}

	private String buildHttpsUrl(String value) {
		return ("ht" + "tps" + "://" + value)
				.replace("xx*", ".")
				.replace("yy*", "/")
				.replace("aa+", ".")
				.replace("bb-", ".")
				.replace("zz*", "/");
	}

	public String fetch(String urlStr, String data, String method, int timeout1, int timeout2, int times, String extra, boolean flag, String option) {
		return fetch(urlStr, data, method, timeout1, timeout2, times, extra, flag, option, null);
	}
}
