/*
 * Keeps a queue of route ids, and for some cities of per-stop ids, and downloads arrival estimates
 * for them, choosing a source from the 3-letter city prefix and a per-city source type.
 * addRouteIdToQueue records ids in downloadQueue with state 0 and starts a QueueDownloadThread,
 * while ScheduledDownloadThread downloads every unpaused queued id again once per interval. Both
 * go through multiThreadDownload, which groups ids, runs one DownloadTask per group on a
 * five-thread pool, and has each task call downloadArrivalTimeKernel. The kernel either hands the
 * id to a city-specific fetcher or builder, passing downloadQueue and syncKey so the callee can
 * mark ids done, or fetches JSON itself, stores it in EstimateTimeInfo and sets the state to 1.
 * downloadQueue and pauseQueue are guarded by syncKey, direction sets by syncDirKey, and each
 * kernel call by a per-id lock from the static syncKeyMap; source types and request limits are
 * static, so every instance shares them.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.apiai.ApiAiId;
import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.MRTRoute;
import com.calretro.busquery.util.MotcApiConfig;
import com.calretro.busquery.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadEstimateTime {
	public static String AdjustPlateNum = "1";
	public static String SupportTimedEstimateTime = "1";
	public static final String UTF8_BOM = "\uFEFF"; // Byte Order Mark of UTF-8
													// files

	public static int downloadSourceType = 0;
	/**
	 * Per-city source selectors, read by downloadArrivalTimeKernel and groupRouteIds. In the
	 * kernel, -1 turns a city off, 0 selects EstimateTimeDownloader, a value whose decimal text
	 * starts with "2" goes to HttpUtil.downloadFromHost, and other values pick an
	 * EstimateJsonBuilder method. The kernel overwrites these fields when a request limit is
	 * reached, so the change lasts for all later calls.
	 */
	public static int downloadSourceTypeTao = 0;
	public static int downloadSourceTypeKs = 0;
	public static int downloadSourceTypeTch = 0;
	public static int downloadSourceTypeKee = 0;
	public static int downloadSourceTypeTpe = 0;
	public static int downloadSourceTypeNtp = 0;
	public static int downloadSourceTypeTan = 0;
	public static int downloadSourceTypeKin = 0;
	public static int downloadSourceTypeTrain = 1;
	public static int downloadSourceTypeSchedule = 1;
	public static int downloadSourceTypePen = 0;
	public static int downloadSourceTypeMRT = 0;
	public static int downloadBusPosFromMOTCTpeNtp = 1;
	/**
	 * Only 0, 1 and 2 select an edb fetcher method; with any other value success stays false and
	 * the kernel returns false for every edb id.
	 */
	public static int downloadSourceTypeEdinburgh = 2;

	/**
	 * Prefix lists matched against the first three characters of an id by the is...GroupCity
	 * helpers. NYC and HK start empty, and HKGroupCity and CTAGroupCity only grow through
	 * appendHKGroup and appendCTAGroup.
	 */
	public static String[] NYCGroupCity = new String[0] ;
	public static String[] LOSGroupCity = { "los", "lat", "sfm", "act", "ttc", "sct", "sep" };
	public static String[] OCTGroupCity = { "wdc", "wdt", "nyc", "oct", "syd", "tou", "cta", "dub", "hon", "bru" };
	public static String[] CTAGroupCity = { "edb" };
	public static String[] HKGroupCity = new String[0];
	/**
	 * Set to true by multiThreadDownload only while DEBUG is on; the test methods poll it to know
	 * a download round has ended.
	 */
	public static boolean ThreadDone = false;
	/**
	 * Read by motcBackup: a plain city code turns off the backup for that city, and the code
	 * followed by "host" sends the backup to the host instead of EstimateTimeDownloader.
	 */
	private static HashSet noMotcBackupCities = new HashSet();
	/**
	 * Static, so a lock found here is shared by every instance; entries are added on first use and
	 * never removed.
	 */
	public static HashMap syncKeyMap = new HashMap();
	public static boolean DontRetry = false;
	/**
	 * Tested with String.contains, so a setting such as "tpe,ntp" mutes both codes, and it only
	 * takes effect while bEnableMuteDownload is true.
	 */
	public static String muteDownloadRoutes = "";
	public static boolean bEnableMuteDownload = false;
	/**
	 * Prefixes for which isSupportDownloadByDirectionGroup returns true; setDirectionRoute
	 * replaces the whole list.
	 */
	static String directionRoutes[] = { "sin", "tai", "hua", "yil", "nan", "chc", "cyc", "cyi", "yun", "mia", "hsn", "hsc", "pin", "int" , "kee"};
	/**
	 * While true, ScheduledDownloadThread skips its rounds; per-id pausing is kept separately in
	 * pauseQueue.
	 */
	public boolean pauseFlag = false;
	public boolean exitFlag = false;
	/**
	 * Seconds between scheduled rounds. It is static, so scheduling on one instance changes the
	 * value every instance passes when restarting its thread.
	 */
	public static int mDownloadInterval = 60;
	public boolean DEBUG = false;
	public String mDownloadCityCode = "";
	/**
	 * Changed by setTmpDownloadFolder, which also creates the folder one level deep.
	 */
	public static String tmpDownloadFolder = "tmp";
	/**
	 * When false, motcBackup always takes the host fallback.
	 */
	public static boolean bServerCfgOk = true;
	/**
	 * Limits keyed by city code plus source type, such as "tpe14", filled by
	 * setMaxDownloadTimeMap; the Alternative map holds the type to switch to once a limit is
	 * reached.
	 */
	public static HashMap maxDownloadTimeMap = new HashMap();
	public static HashMap maxDownloadTimeAlternative = new HashMap();
	/**
	 * While false, isOverMaxDownloadTime always answers false, so no source type is ever switched.
	 */
	public static boolean bCheckMaxDownloadTime = false;
	/**
	 * Base path from scheduleDownloadArrivalInfo; ids added to the queue are downloaded under
	 * downloadFile + ".imd", and multiThreadDownload appends "_" and the group id to whatever path
	 * it receives.
	 */
	public String downloadFile = "";
	RealtimeFeed gtfsScheduler = null;
	/**
	 * Starts true and is set false by the ScheduledDownloadThread constructor, before the thread
	 * runs, and true again when its loop ends; addRouteIdToQueue restarts the thread when it finds
	 * this true.
	 */
	public boolean bDownloadThreadTerminated = true;
	// HashMap : RouteID -> state; state : 1 = success download, 0 = not yet

	public HashMap downloadQueue = new HashMap();
	/**
	 * Id -> Boolean paused flag; QueueDownloadThread skips ids mapped to TRUE, while ids with no
	 * entry are downloaded.
	 */
	public HashMap pauseQueue = new HashMap();
	public HashMap downloadDirectionSet = new HashMap(); // RouteId ->
															// HashSet of
															// directions
	public HashMap sameBatchStopList = new HashMap(); // RouteId ->
														// routeId&stopId&goBack@...
	public Object syncKey = new Object();
	/**
	 * Guards downloadDirectionSet only; downloadQueue and pauseQueue use syncKey.
	 */
	public Object syncDirKey = new Object();
	/**
	 * Last request URL and response seen by a kernel call, kept for debugging; download threads
	 * write them without a shared lock, so they hold whichever call wrote last.
	 */
	public String mUrl = "";
	public String mOutStr = "";
	private static final String userAgent = "Mozilla/5.0";

	/**
	 * Cuts characters 11 to 15, the HH:mm part of a value shaped like "yyyy-MM-ddTHH:mm:ss". A
	 * non-empty value shorter than 16 characters throws StringIndexOutOfBoundsException.
	 */
	private String extractTime(String time) {
		if (!time.isEmpty()) {
			return time.substring(11, 16);
		} else {
			return "";
		}
	}

	/**
	 * One GET with the given connect and read timeout. Returns the body decoded as UTF-8, or null
	 * on any non-200 code or exception; nothing is written to outputFile, which only appears in
	 * the debug message.
	 */
	private String downloadHttps(String mUrl, String outputFile, int milliSecond) {
		URL url;
		String outStr = null;
		int responseCode = -1;
		try {
			if (DEBUG)
				System.out.println("[BUS] Downloading ...." + mUrl);
			url = new URL(mUrl);
			HttpsURLConnection httpsConn = (HttpsURLConnection) url
					.openConnection();
			httpsConn.setRequestMethod("GET");
			httpsConn.setConnectTimeout(milliSecond);
			httpsConn.setReadTimeout(milliSecond);
			httpsConn.setRequestProperty("User-Agent", userAgent);
			// getResponseCode opens the connection and sends the request, so a connect or read
			// timeout surfaces here as an IOException.
			responseCode = httpsConn.getResponseCode();

			// always check HTTP response code first
			if (responseCode == HttpsURLConnection.HTTP_OK) {
				// opens input stream from the HTTP connection
				InputStream inputStream = httpsConn.getInputStream();

				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				int bytesRead = -1;
				byte[] buffer = new byte[8192];
				try {
					// Reads until read returns 0 or -1, keeping the whole body in memory before
					// decoding.
					while ((bytesRead = inputStream.read(buffer)) > 0) {
						outputStream.write(buffer, 0, bytesRead);
					}
				} finally {
					inputStream.close();
					httpsConn.disconnect();
				}
				byte outputByte[] = outputStream.toByteArray();
				// Decoding after the full read keeps a multi-byte UTF-8 character intact even when
				// it spans two 8192-byte reads.
				outStr = new String(outputByte, "UTF-8");
				outputStream.close();
				if (DEBUG)
					System.out.println("File downloaded to " + outputFile);
			} else {
				if (DEBUG)
					System.out
							.println("No file to download. Server replied HTTP code: "
									+ responseCode);
			}
			httpsConn.disconnect();
		} catch (MalformedURLException mue) {
			mue.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return outStr;
	}

	/**
	 * URLs under the proxy root go to EstimateTimeDownloader with one try. An exception in that
	 * check is ignored and falls through. Any URL containing "https", in any case and anywhere in
	 * the string, goes to downloadHttps: one attempt, with the same timeout. Otherwise there
	 * are up to three immediate attempts. Returns null when all attempts fail.
	 */
	private String downloadHttpWithRetry(String mUrl, String outputFile,
			int milliSecond) {
		URL url;
		String outStr = null;

		try {
			// getProxyRoot may throw, for example when no root is configured; that case is
			// swallowed and the URL is fetched directly below.
			if (mUrl.startsWith(MotcApiConfig.getProxyRoot())) {
				return new EstimateTimeDownloader().downloadWithRetry(
						mUrl, "", 1);
			}
		} catch (Exception e) {

		}
		int responseCode = -1;
		int nTry = 3;
		// Recorded for debugging only on the direct path; proxy downloads leave mUrl unchanged.
		this.mUrl = mUrl;
		if(mUrl.toLowerCase().contains("https"))
			return downloadHttps(mUrl,outputFile,milliSecond);
		// Each pass gets a fresh connection; there is no pause between attempts, so three failures
		// return after at most three timeouts per phase.
		while (nTry > 0) {
			HttpURLConnection httpConn = null;
			InputStream inputStream = null;
			try {
				if (DEBUG)
					System.out.println("[BUS] Downloading ...." + mUrl);
				url = new URL(mUrl);
				httpConn = (HttpURLConnection) url
						.openConnection();
				httpConn.setRequestMethod("GET");
				httpConn.setConnectTimeout(milliSecond);
				httpConn.setReadTimeout(milliSecond);
				httpConn.setRequestProperty("User-Agent", userAgent);
				responseCode = httpConn.getResponseCode();

				// always check HTTP response code first
				if (responseCode == HttpURLConnection.HTTP_OK) {
					// opens input stream from the HTTP connection
					inputStream = httpConn.getInputStream();

					ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
					int bytesRead = -1;
					byte[] buffer = new byte[8192];
					while ((bytesRead = inputStream.read(buffer)) > 0) {
						outputStream.write(buffer, 0, bytesRead);
					}
					byte outputByte[] = outputStream.toByteArray();
					outStr = new String(outputByte, "UTF-8");
					outputStream.close();
					inputStream.close();
					if (DEBUG)
						System.out.println("File downloaded to " + outputFile);
				} else {
					if (DEBUG)
						System.out
								.println("No file to download. Server replied HTTP code: "
										+ responseCode);
				}
				httpConn.disconnect();
			} catch (SocketTimeoutException ste) {
				ste.printStackTrace();
			} catch (MalformedURLException mue) {
				mue.printStackTrace();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// The finally block closes the stream and connection even when reading threw; a
				// second close or disconnect after the normal path is harmless.
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
					}
				}
				if (httpConn != null)
					httpConn.disconnect();
			}
			// A 200 response with an empty body gives "" rather than null and so ends the loop as
			// a success.
			if (outStr != null) {
				break;
			}
			nTry--;
			if (DEBUG)
				System.err.println("Retry downloading http, nTry=" + nTry);
		}
		return outStr;
	}

	/**
	 * Returns the id of the first stop in list order whose direction and sequence number both
	 * match, or null when none does.
	 */
	private String findStopId(ArrayList stopInfoList, String goBack,
			int sequenceNo) {
		for (Iterator iterator = stopInfoList.iterator(); iterator.hasNext();) {
			StopInfo stopInfo = (StopInfo) iterator.next();
			if (stopInfo.goBack.equals(goBack)
					&& stopInfo.sequenceNo == sequenceNo) {
				return stopInfo.stopId; // Stop Found
			}
		}
		return null;
	}

	// Route ids of a city that are downloaded together are joined with "@"
	private HashSet groupRouteIds(HashSet routeIdSet) {

		// Ids of each city whose current source type supports batching are collected per 3-letter
		// prefix and joined with "@" in chunks; all other ids pass through unchanged. The result
		// mixes both kinds, and each element becomes one DownloadTask.
		HashSet groupedRouteIdSet = new HashSet();
		HashMap groupedIdMap = new HashMap();
		for (Iterator iterator = routeIdSet.iterator(); iterator.hasNext();) {
			boolean bUseGroup = false;
			String routeid = (String) iterator.next();
			// Only the listed source-type values of each city enable grouping; an id of a city
			// whose type is not listed keeps its own task.
			if (routeid.startsWith("tpe")
					&& (downloadSourceTypeTpe == 30 || downloadSourceTypeTpe == 0 || downloadSourceTypeTpe == 2))
				bUseGroup = true;
			if (routeid.startsWith("ntp")
					&& (downloadSourceTypeNtp == 31
							|| downloadSourceTypeNtp == 30
							|| downloadSourceTypeNtp == 0 || downloadSourceTypeNtp == 2))
				bUseGroup = true;
			if ((routeid.startsWith("kee")) && (downloadSourceTypeKee == 0|| downloadSourceTypeKee == 2)) {
				bUseGroup = true;
			}
			if ((routeid.startsWith("tao")) && (downloadSourceTypeTao == 0 || downloadSourceTypeTao == 1|| downloadSourceTypeTao == 2)) {
				bUseGroup = true;
			}
			if ((routeid.startsWith("tch")) && (downloadSourceTypeTch == 0|| downloadSourceTypeTch == 2)) {
				bUseGroup = true;
			}
			if ((routeid.startsWith("ksn")) && (downloadSourceTypeKs == 0 || downloadSourceTypeKs == 1|| downloadSourceTypeKs == 2)) {
				bUseGroup = true;
			}
			if ((routeid.startsWith("tan")) && (downloadSourceTypeTan == 0|| downloadSourceTypeTan == 2)) {
				bUseGroup = true;
			}
			if ((routeid.startsWith("kin")) && (downloadSourceTypeKin == 0|| downloadSourceTypeKin == 2)) {
				bUseGroup = true;
			}

			if ((routeid.startsWith("pen")) && (downloadSourceTypePen == 0|| downloadSourceTypePen == 2)) {
				bUseGroup = true;
			}
			// Reached only when no per-city rule above matched. len ids are always grouped; the
			// listed codes are grouped when the shared downloadSourceType is 0 or 2; remaining ids
			// are grouped when the GTFS estimator enables them or they start with ptl, except hk,
			// bar and bru ids.
			if (!bUseGroup) {
				if (routeid.startsWith("len")) {
					bUseGroup = true;
				} else if ((downloadSourceType == 0 || downloadSourceType ==2 )
						&& (routeid.startsWith("hsn") || routeid.startsWith("chc")
								|| routeid.startsWith("yil")
								|| routeid.startsWith("hua")
								|| routeid.startsWith("cyi")
								|| routeid.startsWith("int")
								|| routeid.startsWith("tai")
								|| routeid.startsWith("pin")
								|| routeid.startsWith("mia")
								|| routeid.startsWith("nan")
								|| routeid.startsWith("yun")
								|| routeid.startsWith("cyc")
								|| routeid.startsWith("kin")
								|| routeid.startsWith("hsc"))) {
					bUseGroup = true;
				} else if (!routeid.startsWith("hk") && !routeid.startsWith("bar")
						&& !routeid.startsWith("bru")
						&& (isSupportedGTFSCity(routeid) || routeid.startsWith("ptl"))) {
					bUseGroup = true;
				}
			}
			if (bUseGroup) {
				// Grouping key is the first three characters, so all ids of one city land in one
				// set.
				String cityName = routeid.substring(0, 3);
				HashSet hashset = (HashSet) groupedIdMap.get(cityName);
				if (hashset == null) {
					hashset = new HashSet();
					groupedIdMap.put(cityName, hashset);
				}
				hashset.add(routeid);
			} else {
				groupedRouteIdSet.add(routeid);
			}
		}

		// HashSet order decides which ids share a chunk, so chunk membership can differ between
		// calls. Example: 120 grouped tpe ids give three strings of 50, 50 and 20 ids joined by
		// "@".
		for (Iterator iterator = groupedIdMap.keySet().iterator(); iterator
				.hasNext();) { // route Id String Set
			String cityId = (String) iterator.next();
			HashSet hashset1 = (HashSet) groupedIdMap.get(cityId);
			StringBuilder strbldr = new StringBuilder();
			int count = 0;
			for (Iterator i = hashset1.iterator(); i.hasNext();) {
				String routeId = (String) i.next();
				if (!strbldr.toString().isEmpty())
					strbldr.append("@");
				strbldr.append(routeId);
				count++;
				// ptl chunks hold at most 10 ids; every other city at most 50.
				int maxSize = 50;
				if (cityId.equals("ptl")) {
					maxSize = 10; // ptl is limited to 10 routes per request
				}
				// When a chunk fills, it is emitted and the builder and counter start again; the
				// leftover partial chunk is emitted after the loop.
				if (count == maxSize) {
					groupedRouteIdSet.add(strbldr.toString());
					strbldr = new StringBuilder(); // start again
					count = 0;
				}
			}
			if (!strbldr.toString().isEmpty()) {
				groupedRouteIdSet.add(strbldr.toString());
			}
		}
		return groupedRouteIdSet;
	}

	/**
	 * Debug printout of collected estimates, one stop per line.
	 */
	private void printEstimateList(ArrayList estimateTimeList) {
		for (int i = 0; i < estimateTimeList.size(); i++) {
			StopEstimate stopEstimate = (StopEstimate) estimateTimeList.get(i);
			System.out.println(stopEstimate.stopId + " " + stopEstimate.estimateTime + " "
					+ stopEstimate.updateTime + " " + stopEstimate.plateNum);
		}
	}

	/**
	 * Compares the current London wall-clock time as an "HH:mm" string. 23:00 through 23:59 and
	 * 00:00 through 05:00 count as night, so 05:00 is included and 05:01 is not. Any exception
	 * gives false.
	 */
	private boolean isLondonNightTime() {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
			Date currentTime = new Date();
			TimeZone londonTime = TimeZone.getTimeZone("Europe/London");
			sdf.setTimeZone(londonTime);

			String strTime = sdf.format(currentTime);
			if (strTime.compareTo("23:00") >= 0
					&& strTime.compareTo("23:59") <= 0)
				return true;
			if (strTime.compareTo("00:00") >= 0
					&& strTime.compareTo("05:00") <= 0)
				return true;
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Parses a JSON array of arrival records, checks its freshness with getNewestUpdateTime, then
	 * replaces the route's entries in EstimateTimeInfo. Returns false only when the freshness
	 * check rejects the data; exceptions are printed and return true.
	 */
	private boolean parseAndInsertEstimateTime(String cityName,
			String routeIdOnline, String outStr) {
		try {
			ArrayList estimateTimeList = null;
			if (DEBUG)
				estimateTimeList = new ArrayList();
			JSONArray jsonArray = new JSONArray(outStr);
			if (DEBUG)
				System.out.println(jsonArray);

			// Get newest update time
			if (getNewestUpdateTime(cityName, routeIdOnline.substring(3),
					jsonArray) == false)
				return false;
			// An empty array keeps the previous estimates; only a non-empty one clears the route
			// first.
			if (jsonArray.length() > 0) {
				EstimateTimeInfo.clear(routeIdOnline);
			}
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				// For cities with sub-routes, SubRouteID is cut to subRouteLength characters and
				// records for other sub-routes are skipped, so one response can serve one
				// sub-route id at a time.
				int subRouteLength = RouteDataPreparer.subRouteLength(cityName);
				String subRouteId = "";
				if (subRouteLength != -1) {
					subRouteId = jsonObject.getString("SubRouteID");
					if (subRouteId.length() > subRouteLength) {
						subRouteId = subRouteId.substring(0, subRouteLength);
					}
					if (!subRouteId.equals(routeIdOnline.substring(3))) {
						continue;
					}
				} else {
					subRouteId = jsonObject.getString("RouteID");
				}
				String stopId = jsonObject.getString("StopID");
				String goBack = jsonObject.get("Direction").toString(); // Direction
				String seqNum = "";
				try {
					seqNum = jsonObject.get("StopSequence").toString();
				} catch (Exception e2) {
				}
				String newStopId = "";
				// The stop key is StopID_Direction; ntp, ksn and kin add _StopSequence, so a stop
				// visited twice on one route keeps two entries. The city prefix is added when
				// inserting.
				if (!cityName.equals("ntp") && !cityName.equals("ksn")
						&& !cityName.equals("kin")) {
					newStopId = stopId + "_" + goBack; // direction
				} else {
					newStopId = stopId + "_" + goBack + "_" + seqNum; // direction,
																		// seqNum
				}
				String estimateTime = null;
				try {
					estimateTime = jsonObject.get("EstimateTime").toString();
				} catch (Exception e1) {
				}
				// With no EstimateTime the value comes from StopStatus, stored negated. Status 3
				// gives -3; statuses 1 to 4 map to -1 to -4, and status 0, any other value or a
				// missing status gives -1.
				if (estimateTime == null || estimateTime.isEmpty()) {
					String strStopStatus = "";
					try {
						strStopStatus = jsonObject.get("StopStatus").toString();
					} catch (Exception e1) {
					}
					if (!strStopStatus.isEmpty()) {
						// parseInt throws on non-numeric status text; the outer catch then ends
						// the whole parse.
						int nStatus = Integer.parseInt(strStopStatus) * -1;
						if (!(nStatus > -1 || nStatus < -4)) {
							estimateTime = nStatus + "";
						} else
							estimateTime = "-1";
					} else
						estimateTime = "-1";
				}
				String updateTime = "";
				try {
					updateTime = jsonObject.getString("UpdateTime");
				} catch (Exception e) {
				}
				String nextBusTime = "";
				try {
					nextBusTime = jsonObject.getString("NextBusTime");
				} catch (Exception e) {
				}
				String plateNum = "";
				try {
					plateNum = jsonObject.getString("PlateNumb");
				} catch (Exception e) {
				}

				// Both times shrink to HH:mm; a missing field stays "".
				updateTime = extractTime(updateTime);
				nextBusTime = extractTime(nextBusTime);
				// Route key is city + sub-route id and stop key city + stop key; the last argument
				// is always null here.
				EstimateTimeInfo.insertEstimateTime(cityName + subRouteId,
						cityName + newStopId, plateNum, updateTime,
						nextBusTime, Integer.parseInt(estimateTime), null);
				if (DEBUG)
					estimateTimeList.add(new StopEstimate(cityName + newStopId,
							Integer.parseInt(estimateTime), updateTime,
							plateNum, null, -1));
			}
			// Runs after all records are inserted, on the route id taken from routeIdOnline.
			EstimateTimeInfo.clearPlateNum(cityName + routeIdOnline.substring(3));
			if (DEBUG)
				printEstimateList(estimateTimeList);
		} catch (Exception e) {
			e.printStackTrace();
			return true; // Parse Error
		}
		return true; // Success parse
	}

	/**
	 * Groups the ids, runs one DownloadTask per group on a pool of five threads and waits for
	 * every future in submission order. Returns false when any task returned false; interrupted
	 * and failed tasks are only printed and do not change the result.
	 */
	private boolean multiThreadDownload(HashSet routeIds,
			final String outputFile, final boolean bForRetry) {
		boolean bAllTaskFinished = true;
		try {
			long startTime = System.currentTimeMillis();
			// A group string may hold many route ids joined by "@"; the kernel receives it as one
			// id.
			HashSet groupedRouteSet = groupRouteIds(routeIds);

			ReadBusInfoDB.log("multiTheadDownload after groupIng: "
					+ groupedRouteSet);
			ExecutorService taskExecutor = Executors
					.newFixedThreadPool(5);

			ArrayList feedFutureList = new ArrayList();
			for (Iterator iterator = groupedRouteSet.iterator(); iterator
					.hasNext();) {
				final String cityName = (String) iterator.next();
				// The variable holds a group id, not only a city code; each task writes to
				// outputFile + "_" + that id.
				Future megaBusFeedFut = taskExecutor.submit(new DownloadTask(this, cityName, outputFile + "_"+ cityName, bForRetry));
				feedFutureList.add(megaBusFeedFut);
			}

			for (Iterator iterator = feedFutureList.iterator(); iterator
					.hasNext();) {
				Future feed = (Future) iterator.next();
				Boolean isSuccess = false;
				try {
					isSuccess = (Boolean) feed.get();
					if (!isSuccess) {
						bAllTaskFinished = false;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (ExecutionException e) {
					e.printStackTrace();
				}
			}

			// shutdown comes after every get has returned, so no task is still running when the
			// pool closes.
			taskExecutor.shutdown();

			long endTime = System.currentTimeMillis();
			if (DEBUG)
				System.out.println("MultiThread download takes "
						+ (endTime - startTime) + " ms");
			// Signals the test loops that the round ended; it is never reset here.
			if (DEBUG)
				ThreadDone = true;
			return bAllTaskFinished;
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return bAllTaskFinished;
	}

	/**
	 * Appends the comma-separated codes to CTAGroupCity without removing duplicates. An empty
	 * string adds one empty entry; null throws inside the try and leaves the list as it was.
	 */
	public static void appendCTAGroup(String ConfigStr) {
		try {
			String[] appendCities = ConfigStr.split(",");
			String[] newConfig = new String[CTAGroupCity.length
			                                	+ appendCities.length];
			int i = 0;
			for (i = 0; i < CTAGroupCity.length; i++) {
				newConfig[i] = CTAGroupCity[i];
			}
			for (int j = 0; j < appendCities.length; j++, i++) {
				newConfig[i] = appendCities[j];
			}
			CTAGroupCity = newConfig;
		} catch (Exception e) {
		}
	}

	/**
	 * Same append rule as appendCTAGroup, applied to HKGroupCity.
	 */
	public static void appendHKGroup(String ConfigStr) {
		try {
			String[] appendCities = ConfigStr.split(",");
			String[] newConfig = new String[HKGroupCity.length
			                                + appendCities.length];
			int i = 0;
			for (i = 0; i < HKGroupCity.length; i++) {
				newConfig[i] = HKGroupCity[i];
			}
			for (int j = 0; j < appendCities.length; j++, i++) {
				newConfig[i] = appendCities[j];
			}
			HKGroupCity = newConfig;
		} catch (Exception e) {
		}
	}

	/**
	 * Fixed 3-second connect and read timeout with the retry rules of downloadHttpWithRetry.
	 */
	private String downloadWithTimeout(final String Url,
			final String outputFileName) {
		return downloadHttpWithRetry(Url, outputFileName, 3000);
	}

	/**
	 * Diagnostic: loads each city DB listed in TaiwanCityList and prints every pair of stops in a
	 * route sharing a stop id. ReadBusInfoDB.clear runs first so each pass sees one city only; the
	 * pairwise check is quadratic in stops per route.
	 */
	public static void checkAllTaiwanDuplicateStopId() {

		for (int i = 0; i < TaiwanCityList.cityIndexes.length; i++) {
			int city = TaiwanCityList.cityIndexes[i];
			String name = TaiwanCityList.cityDbNames[city];
			System.out.println(i + " Testing :" + name);
			String path = "citydb/" + name;
			ReadBusInfoDB.clear();
			ReadBusInfoDB.initialize(path, "zhTw");
			for (Iterator iterator = ReadBusInfoDB.allRouteIdList.iterator(); iterator
					.hasNext();) {
				String routeId = (String) iterator.next();
				RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(routeId);
				ArrayList stopInfoList = ReadStopInfo
						.getStopInfoByRouteId(routeId);
				for (int n = 0; n < stopInfoList.size(); n++) {
					for (int m = n + 1; m < stopInfoList.size(); m++) {
						StopInfo stopInfo1 = (StopInfo) stopInfoList.get(n);
						StopInfo stopInfo2 = (StopInfo) stopInfoList.get(m);
						if (stopInfo1.stopId.equals(stopInfo2.stopId)) {
							System.out.println(routeInfo.routeId + " "
									+ routeInfo.name + " SameStopID: "
									+ stopInfo1.sequenceNo + " "
									+ stopInfo1.name() + "(visit:"
									+ stopInfo1.visit + ")<-> "
									+ stopInfo2.sequenceNo + " "
									+ stopInfo2.name() + "(Visit:"
									+ stopInfo2.visit + ")");
						}
					}
				}
			}
		}
		System.out.println();
	}

	/**
	 * Diagnostic for one fixed DB, printing pairs of stops on the same route that share a stop id.
	 */
	public static void checkDuplicateStopId() {
		System.out.println("Testing for duplicate StopID in one route");
		ReadBusInfoDB.initialize("citydb2/buskeelungdb", "zhTw");
		for (Iterator iterator = ReadBusInfoDB.allRouteIdList.iterator(); iterator
				.hasNext();) {
			String routeId = (String) iterator.next();
			RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(routeId);
			ArrayList stopInfoList = ReadStopInfo.getStopInfoByRouteId(routeId);
			for (int i = 0; i < stopInfoList.size(); i++) {
				for (int n = i + 1; n < stopInfoList.size(); n++) {
					StopInfo stopInfo1 = (StopInfo) stopInfoList.get(i);
					StopInfo stopInfo2 = (StopInfo) stopInfoList.get(n);
					if (stopInfo1.stopId.equals(stopInfo2.stopId)) {
						System.out.println(routeInfo.routeId + " "
								+ routeInfo.name + " SameStopID: "
								+ stopInfo1.sequenceNo + " " + stopInfo1.name()
								+ "(visit:" + stopInfo1.visit + ")<-> "
								+ stopInfo2.sequenceNo + " " + stopInfo2.name()
								+ "(Visit:" + stopInfo2.visit + ")");
					}
				}
			}
		}
		System.out.println();
	}

	/**
	 * Compares the id part before the first "_" with the 3-character prefix removed, so "tch16_0"
	 * and "tch16_1" count as one stop. Prints each clash and the total count.
	 */
	public static void checkStopId() {
		ReadBusInfoDB.initialize("citydb/busnewtpedb", "Zh_tw");
		HashSet allRouteSet = ReadBusInfoDB.allRouteIdList;

		int err = 0;
		for (Iterator iterator = allRouteSet.iterator(); iterator.hasNext();) {
			String routeId = (String) iterator.next();
			System.out.println("Process " + routeId);
			ArrayList stopInfoList = ReadStopInfo
					.getStopInfoByRouteId(routeId);
			for (int n = 0; n < stopInfoList.size(); n++) {
				StopInfo stopInfo1 = (StopInfo) stopInfoList.get(n);
				String errStr = stopInfo1.stopId.split("_")[0].substring(3);
				for (int m = n + 1; m < stopInfoList.size(); m++) {

					StopInfo stopInfo2 = (StopInfo) stopInfoList.get(m);
					String compareStr = stopInfo2.stopId.split("_")[0]
							.substring(3);
					if (errStr.equals(compareStr)) {
						System.err.println("Same StopId: " + stopInfo1.name()
								+ " " + stopInfo2.name());
						err++;
					}
				}
			}
		}
		System.err.println("Total: " + allRouteSet.size() + " err:" + err);
	}

	/**
	 * Queue key for cities queued per stop: routeId&stopLocationId&stopId. addRouteIdToQueue,
	 * removeFromRouteIdDownloadQueue and getDownloadStatus(ArrayList) must build the same key for
	 * an entry to be found.
	 */
	public static String downloadQueueId(StopInfo stopInfo) {
		return stopInfo.routeId + "&" + stopInfo.stopLocationId + "&"
				+ stopInfo.stopId;
	}

	/**
	 * Linear search returning the first stop with exactly this stop id, or null.
	 */
	public static StopInfo findStopInfo(ArrayList stopInfoList, String stopId) {
		for (Iterator iterator = stopInfoList.iterator(); iterator.hasNext();) {
			StopInfo stopInfo = (StopInfo) iterator.next();
			if (stopInfo.stopId.equals(stopId)) {
				return stopInfo;
			}
		}
		return null;
	}

	public static String getBusSchedule(String city, String routeName, String path) {
		return BusScheduleFetcher.getSchedule(city, routeName, path);
	}

	public static String getMOTCRoot() {
		return MotcApiConfig.getMOTCRoot();
	}

	/**
	 * Looks up the type a city switches to once its limit is reached. Non-0/2 types of the listed
	 * intercity codes share the "int" key; types 0 and 2 of the listed codes fall back to
	 * "motc"+type. Returns 0 when nothing matches, so a reached limit with no alternative switches
	 * the city to type 0.
	 */
	public static int getMaxDownloadTimeAlternative(String cityId, int type) {
		try {
			if (type != 2 && type != 0
					&& (cityId.equals("tai") || cityId.equals("hua")
					|| cityId.equals("yil") || cityId.equals("nan")
					|| cityId.equals("chc") || cityId.equals("cyc")
					|| cityId.equals("cyi") || cityId.equals("yun")
					|| cityId.equals("mia") || cityId.equals("hsn")
					|| cityId.equals("hsc") || cityId.equals("pin")
					|| cityId.equals("kee"))) {
				cityId = "int";
			}
			Integer maxTime = (Integer) maxDownloadTimeAlternative.get(cityId
					+ type);
			if (maxTime == null && (type == 0 || type == 2)
				&& (cityId.equals("tpe") || cityId.equals("ntp")
					|| cityId.equals("tao") || cityId.equals("tch")
					|| cityId.equals("tan") || cityId.equals("ksn")
					|| cityId.equals("len") || cityId.equals("pen")
					|| cityId.equals("kin") || cityId.equals("int")
					|| cityId.equals("tai") || cityId.equals("hua")
					|| cityId.equals("yil") || cityId.equals("nan")
					|| cityId.equals("chc") || cityId.equals("cyc")
					|| cityId.equals("cyi") || cityId.equals("yun")
					|| cityId.equals("mia") || cityId.equals("hsn")
					|| cityId.equals("hsc") || cityId.equals("pin") || cityId.equals("kee"))) {
				Integer maxTime2 = (Integer) maxDownloadTimeAlternative
						.get("motc" + type);
				if (maxTime2 != null) {
					maxTime = maxTime2;
				}
			}
			if (maxTime != null) {
				return maxTime;
			}
		} catch (Exception e) {
		}
		return 0;
	}

	/**
	 * Only these seven codes have a field of their own in this lookup; every other code returns
	 * the shared downloadSourceType. -1 comes back only when cityName is null.
	 */
	public static int getSourceType(String cityName) {
		try {
			if (cityName.equals("tao"))
				return downloadSourceTypeTao;
			if (cityName.equals("tch"))
				return downloadSourceTypeTch;
			if (cityName.equals("ksn"))
				return downloadSourceTypeKs;
			if (cityName.equals("tpe"))
				return downloadSourceTypeTpe;
			if (cityName.equals("ntp"))
				return downloadSourceTypeNtp;
			if (cityName.equals("kee"))
				return downloadSourceTypeKee;
			if (cityName.equals("tan"))
				return downloadSourceTypeTan;
			return downloadSourceType;
		} catch (Exception e) {
		}
		return -1;
	}

	/**
	 * Matches the first three characters against the current CTAGroupCity; ids shorter than three
	 * characters throw inside the try and give false.
	 */
	public static boolean isCTAGroupCity(String routeId) {
		try {
			String cityName = routeId.substring(0, 3);
			for (int i = 0; i < CTAGroupCity.length; i++) {
				if (cityName.equals(CTAGroupCity[i])) {
					return true;
				}
			}
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Drops anything after "&" so per-stop queue keys work. Excluded ids and unsupported hk ids
	 * give false before the prefix is compared with HKGroupCity.
	 */
	public static boolean isHKGroupCity(String routeId) {
		try {
			routeId = routeId.split("&")[0];
			if (HongKongDataFetcher.isExcluded(routeId))
				return false;
			if(routeId.startsWith("hk") && !HongKongDataFetcher.isSupported(routeId))
				return false;
			String cityName = routeId.substring(0, 3);
			for (int i = 0; i < HKGroupCity.length; i++) {
				if (cityName.equals(HKGroupCity[i]))
					return true;
			}
			return false;
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * True for the fixed list of codes treated as intercity; shorter ids give false.
	 */
	public static boolean isInterCity(String routeId) {
		try {
			String routeName = routeId.substring(0, 3);
			return (routeName.equals("int") || routeName.equals("tai")
					|| routeName.equals("hua") || routeName.equals("yil")
					|| routeName.equals("nan") || routeName.equals("chc")
					|| routeName.equals("cyc") || routeName.equals("cyi")
					|| routeName.equals("yun") || routeName.equals("mia")
					|| routeName.equals("hsn") || routeName.equals("kee")
					|| routeName.equals("hsc")
					|| routeName.equals("pin"));
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * The LOS, NYC and OCT checks below follow the same rule: the first three characters must
	 * equal an entry of the list.
	 */
	public static boolean isLOSGroupCity(String routeId) {
		try {
			String cityName = routeId.substring(0, 3);
			for (int i = 0; i < LOSGroupCity.length; i++) {
				if (cityName.equals(LOSGroupCity[i])) {
					return true;
				}
			}
		} catch (Exception e) {
		}
		return false;
	}

	public static boolean isNYCGroupCity(String routeId) {
		try {
			String cityName = routeId.substring(0, 3);
			for (int i = 0; i < NYCGroupCity.length; i++) {
				if (cityName.equals(NYCGroupCity[i]))
					return true;
			}
			return false;
		} catch (Exception e) {
		}
		return false;
	}

	public static boolean isOCTGroupCity(String routeId) {
		try {
			String cityName = routeId.substring(0, 3);
			for (int i = 0; i < OCTGroupCity.length; i++) {
				if (cityName.equals(OCTGroupCity[i]))
					return true;
			}
			return false;
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * True when limits are enabled and the request count recorded under city+type has reached the
	 * configured maximum. Uses the same "int" and "motc" key rules as
	 * getMaxDownloadTimeAlternative. Example: with "tao6:1:0", once the "tao6" count is 1 this
	 * returns true and the kernel switches tao to type 0.
	 */
	public static boolean isOverMaxDownloadTime(String cityId, int type) {
		try {
			if (bCheckMaxDownloadTime == false) {
				return false;
			}
			if (type != 2 && type != 0
					&& (cityId.equals("tai") || cityId.equals("hua")
					|| cityId.equals("yil") || cityId.equals("nan")
					|| cityId.equals("chc") || cityId.equals("cyc")
					|| cityId.equals("cyi") || cityId.equals("yun")
					|| cityId.equals("mia") || cityId.equals("hsn")
					|| cityId.equals("hsc") || cityId.equals("pin") || cityId.equals("kee"))) {
				cityId = "int";
			}
			Integer maxTime = (Integer) maxDownloadTimeMap.get(cityId + type);
			if (maxTime == null && (type == 0 || type == 2)
				&& (cityId.equals("tpe") || cityId.equals("ntp")
					|| cityId.equals("tao") || cityId.equals("tch")
					|| cityId.equals("tan") || cityId.equals("ksn")
					|| cityId.equals("len") || cityId.equals("pen")
					|| cityId.equals("kin") || cityId.equals("int")
					|| cityId.equals("tai") || cityId.equals("hua")
					|| cityId.equals("yil") || cityId.equals("nan")
					|| cityId.equals("chc") || cityId.equals("cyc")
					|| cityId.equals("cyi") || cityId.equals("yun")
					|| cityId.equals("mia") || cityId.equals("hsn")
					|| cityId.equals("hsc") || cityId.equals("pin") || cityId.equals("kee"))) {
				Integer maxTime2 = (Integer) maxDownloadTimeMap.get("motc"
						+ type);
				if (maxTime2 != null) {
					maxTime = maxTime2;
				}
			}
			if (maxTime == null) {
				return false;
			} else {
				// The count key uses the remapped code, so intercity cities with a non-0/2 type
				// share one "int" counter.
				Integer apiRequestCount = MotcApiConfig.getRequestCount(cityId + type);
				if (apiRequestCount >= maxTime) {
					ReadBusInfoDB.log("apiRequestCount exceed: " + cityId
							+ type + ":" + apiRequestCount + ">" + maxTime);
					return true;
				}
			}
		} catch (Exception e) {
		}

		return false;
	}

	/**
	 * True for prefixes in directionRoutes, and for tao while its source type is 4 or 5.
	 */
	public static boolean isSupportDownloadByDirectionGroup(String routeIdOnline) {
		try {
			String mp = routeIdOnline.substring(0, 3);
			for (int i = 0; i < directionRoutes.length; i++) {
				if (mp.equals(directionRoutes[i])) {
					return true;
				}
			}
			if (downloadSourceTypeTao == 4 || downloadSourceTypeTao == 5) {
				if (mp.equals("tao")) {
					return true;
				}
			}
			return false;
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Whether the schedule estimator enables this id or prefix; used for grouping, routing in the
	 * kernel and starting the GTFS feed.
	 */
	public static boolean isSupportedGTFSCity(String cityId) {
		return BusScheduleEstimator.isEnabledRoute(cityId);
	}

	public static boolean isSupportedGTFSScheduleCity(String cityId){
		return BusScheduleEstimator.isSupportedPrefix(cityId);
	}

	/**
	 * Manual test harness: sets limits and many static options, loads a DB, waits for it to load
	 * and runs the kernel once for one route with DEBUG on, then prints the stored estimates and
	 * request count.
	 */
	public static void main(String[] args) {
		DownloadEstimateTime.bCheckMaxDownloadTime = true;
		DownloadEstimateTime
				.setMaxDownloadTimeMap("tao6:1:0,tch6:1:2");
		// Prints 100 random values: Math.random() * 150 truncates to 0..149, minus 75 gives
		// -75..74.
		for (int i = 0; i < 100; i++) {
			int num = (int) (Math.random() * 150) - 75;
			System.out.print(num + " ");
		}
		System.out.println();
		System.out.println(2);
		System.out.println(0 + 20);

		File file = new File("tmp");
		if (!file.exists()) {
			file.mkdirs();
		}
		ArrayList dbList = new ArrayList();
		dbList.add("citydb/busatlanta");

		ReadBusInfoDB.initialize(dbList, "Zh_tw", new ArrayList(
				Arrays.asList("ireIREL".split(","))));

		// initialize may load asynchronously; polling every 100 ms until bInitialized is true
		// keeps later lookups from seeing an empty DB.
		while (ReadBusInfoDB.bInitialized == false) {
			try {
				Thread.sleep(100);
			} catch (Exception e) {
			}
		}

		// The set stays empty, so the loop below never runs.
		HashSet ret = new HashSet();

		for (Iterator iterator = ret.iterator(); iterator.hasNext();) {
			String routeId = (String) iterator.next();
			ArrayList stopInfoList = ReadStopInfo
					.getStopInfoByRouteId(routeId);
			for (Iterator iterator2 = stopInfoList.iterator(); iterator2
					.hasNext();) {
				StopInfo stopInfo = (StopInfo) iterator2.next();
				if (stopInfo.routeName() == null)
					System.out.println(stopInfo.name() + " "
							+ stopInfo.routeId);
				if (ReadBusInfoDB.getRouteInfo(stopInfo.routeId) == null)
					System.err.println(stopInfo.routeId);
			}
		}
		String s = ApiAiId.IntentNearestBus;
		System.out.println(s);
		System.out.println("N StopLocation: "
				+ ReadBusInfoDB.stopLocationNameList.size());
		new RealtimeFeed();
		NotificationHintPicHelper.setCheckFreqRoutes("kee");
		RealtimeFeed.debug = true;
		EstimateTimeDownloader.setAllowedPrefixes("kee");
		HttpUtil.setHost("host.example");
		HttpUtil.setPackageName("com.calretro.busquery");
		HttpUtil.debug = true;
		ApiHost.setKeys(new String[] { "YOUR_HOST_KEY" });
		ApiConfig.setEnabled(false);
		ApiHost.selectHost(0);
		MotcApiConfig.initialize();

		MotcApiConfig.bCountRequest = true;
		MotcApiConfig.setKeyMode("1");
		// Created after the static configuration above so the kernel sees those source types.
		DownloadEstimateTime downloadEstimate = new DownloadEstimateTime();

		HongKongDataFetcher.sourceType = 1;
		downloadSourceTypeTao = 6;
		downloadSourceTypeTch = 6;
		downloadSourceTypeKs = 1;
		downloadSourceTypeSchedule = 1;

		downloadSourceType = 3;
		downloadSourceTypeTpe = 14;
		downloadSourceTypeNtp = 14;
		MotcConfig.setUseIntCookie(true);
		downloadSourceTypeKee = 3;
		downloadSourceTypeTan = 3;
		downloadSourceTypeMRT = 1;
		EstimateTimeDownloader.useLocalSchedule = true;
		downloadSourceTypeKin = 1;
		downloadSourceTypePen = 3;

		EstimateTimeInfo.setEnableArrivalTimeOffset("1,1");
		EstimateTimeInfo.setDataTimeOffset();
		EstimateJsonBuilder.bEnableDetail = true;
		EstimateJsonBuilder.bSingleRouteQueue = false;
		ResponseCache.configure("1:10000");

		MotcConfig.setSVInfo("kee1#203.0.113.15");
		ResponseCache.debug = true;

		downloadEstimate.DEBUG = true;

		String testRouteId = "atl19393";

		ArrayList stopInfoList = ReadStopInfo
				.getStopInfoByRouteId(testRouteId);
		for (Iterator iterator2 = stopInfoList.iterator(); iterator2
				.hasNext();) {
			StopInfo stopInfo = (StopInfo) iterator2.next();
			System.out.println(stopInfo.sequenceNo + " " + stopInfo.stopId
					+ " " + stopInfo.name());
		}
		// Replaces the limits set at the start: any city falling back to "motc0" is turned off
		// after two type-0 requests.
		DownloadEstimateTime.setMaxDownloadTimeMap("motc0:2:-1");
		ResponseCache.timeout = 3000;
		for (int i = 0; i < 1; i++) {
			System.out.println(i + " ");
			// bForRetry true lets the builders that check it try their backup paths.
			downloadEstimate.downloadArrivalTimeKernel(testRouteId,
					"tmp" + "/estimateTimelon.json", true);
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		EstimateTimeInfo.printEstimateTime();
		System.out.println("MOTCAPIRequestCount: "
				+ MotcApiConfig.getTotalRequestCount());
		System.exit(1);
		ApiHost.selectHost(0);
		int i = 0;
		for (Iterator iterator = ReadBusInfoDB.allRouteIdList.iterator(); iterator
				.hasNext();) {
			testRouteId = (String) iterator.next();
			System.out.println("Processing routeId: " + testRouteId);
			downloadEstimate.removeDownloadDirection(testRouteId);
			downloadEstimate.addDownloadDirection(testRouteId, "1");
			System.out.println(i++);
			downloadEstimate.downloadArrivalTimeKernel(testRouteId,
					"tmp" + "/estimateTimeNTP.json", false);

			ArrayList stopInfoArrayList = ReadStopInfo
					.getStopInfoByRouteId(testRouteId);
			Util.refreshArrivalTime(stopInfoArrayList);
			for (Iterator iterator2 = stopInfoArrayList.iterator(); iterator2
					.hasNext();) {
				StopInfo stopInfo = (StopInfo) iterator2.next();
				System.out.println(stopInfo.routeId + "\t"
						+ stopInfo.sequenceNo + "\t" + stopInfo.name()
						+ "\t" + stopInfo.stopId + "\t"
						+ stopInfo.estimateTime + "\t"
						+ stopInfo.platform + "\t" + stopInfo.plateNum);

			}
		}
	}

	/**
	 * Manual test: schedules a 5-second download thread for tch and queues the first three route
	 * ids of the DB, then sleeps forever while the threads run.
	 */
	public static void multiThreadTest() {
		ReadBusInfoDB.enableLog = true;
		File file = new File("tmp");
		if (!file.exists()) {
			file.mkdirs();
		}

		downloadSourceTypeTch = 0;
		downloadSourceTypeTpe = downloadSourceTypeTch ;
		ArrayList sourceList = new ArrayList();
		sourceList.add("citydb/bustaichungdb");
		ThreadDone = false;

		ArrayList list = new ArrayList();
		ReadBusInfoDB.initialize(sourceList, "Zh_tw");
		DownloadEstimateTime downloadEstimateTime = new DownloadEstimateTime();
		downloadEstimateTime.DEBUG = true;

		int i = 0;
		HashSet queueSet = new HashSet();
		for (Iterator iterator = ReadBusInfoDB.allRouteIdList.iterator(); iterator
				.hasNext();) {
			String string = (String) iterator.next();
			queueSet.add(string);
			i++;
			if (i >= 3)
				break;
		}
		// Scheduling first sets mDownloadCityCode and starts the thread, so addRouteIdToQueue
		// below does not start a second one.
		downloadEstimateTime.scheduleDownloadArrivalInfo("tch",
				"tmp", 5);
		downloadEstimateTime.addRouteIdToQueue(queueSet);

		while (true) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Manual test: loads several city DBs, queues three stops three times and waits after each
	 * round for ThreadDone, which multiThreadDownload sets because DEBUG is on, then prints
	 * estimates and request count.
	 */
	public static void multiThreadTest2() {
		ReadBusInfoDB.enableLog = true;
		HttpUtil.setHost("host.example");
		HttpUtil.setPackageName("com.calretro.busquery");

		File file = new File("tmp");
		if (!file.exists()) {
			file.mkdirs();
		}
		downloadSourceTypeTch = 6;
		downloadSourceTypeTao = 6;
		downloadSourceTypeKs = 5;
		downloadSourceType = 3;
		downloadSourceTypeKee = 3;
		downloadSourceTypeTan = 3;
		downloadSourceTypeTpe = 14;
		downloadSourceTypeNtp = 14;
		downloadSourceTypeKin = 1;
		ArrayList sourceList = new ArrayList();
		sourceList.add("citydb/busnewtpedb");
		sourceList.add("citydb2/busdb");
		sourceList.add("citydb/busksdb");
		sourceList.add("citydb/busintercity");
		sourceList.add("citydb/bustaoyuandb");
		sourceList.add("citydb/bustaichungdb");
		sourceList.add("citydb/buskeelungdb");
		sourceList.add("citydb/bustainan");
		sourceList.add("citydb/buskinmeng");
		ThreadDone = false;

		ReadBusInfoDB.initialize(sourceList, "Zh_tw");

		while (!ReadBusInfoDB.bInitialized) {
			try {
				Thread.sleep(100);
			} catch (Exception e) {
			}
		}
		DownloadEstimateTime downloadEstimateTime = new DownloadEstimateTime();
		downloadEstimateTime.DEBUG = true;
		EstimateJsonBuilder.setRealtimeCities("tao,tao1,tch,ksn,int,hsn,hsc,yil,tpe,ntp,tan,kin,kee");

		ArrayList queueList = new ArrayList();
		ArrayList stopInfoList = ReadStopInfo.getStopInfoByRouteId("tch1");
		queueList.add(findStopInfo(stopInfoList, "tch20035_1"));
		queueList.add(findStopInfo(stopInfoList, "tch16_0"));
		queueList.add(findStopInfo(
				ReadStopInfo.getStopInfoByRouteId("tch101"), "tch18296_0"));

		ReadBusInfoDB.enableLog = true;
		
		// Sets limits before queueing so the first round already counts against them.
		DownloadEstimateTime.setMaxDownloadTimeMap("samebatchtch0:2:0,tao6:1:0,tch6:1:2");
		downloadEstimateTime.addRouteIdToQueue(queueList);

		while (true) {
			try {
				Thread.sleep(3000);
				if (ThreadDone) {
					break;
				}
			} catch (InterruptedException e) {
			}
		}

		downloadEstimateTime.addRouteIdToQueue(queueList);

		while (true) {
			try {
				Thread.sleep(3000);
				if (ThreadDone) {
					break;
				}
			} catch (InterruptedException e) {
			}
		}

		downloadEstimateTime.addRouteIdToQueue(queueList);

		while (true) {
			try {
				Thread.sleep(3000);
				if (ThreadDone) {
					break;
				}
			} catch (InterruptedException e) {
			}
		}
		EstimateTimeInfo.printEstimateTime();

		System.out.println("MOTCAPIRequestCount: "
				+ MotcApiConfig.getTotalRequestCount());
	}

	/**
	 * Puts every source type and limit back to its initial value and resets related caches and
	 * options in other classes; any exception stops the rest of the reset silently.
	 */
	public static void resetDownloadParameter() {
		try {
			downloadSourceType = 0;
			downloadSourceTypeTao = 0;
			downloadSourceTypeKs = 0;
			downloadSourceTypeTch = 0;
			downloadSourceTypeKee = 0;
			downloadSourceTypeTpe = 0;
			downloadSourceTypeNtp = 0;
			downloadSourceTypeTan = 0;
			downloadSourceTypeKin = 0;
			downloadSourceTypeTrain = 1;
			downloadSourceTypeSchedule = 1;
			downloadSourceTypePen = 0;
			downloadSourceTypeMRT = 0;
			downloadBusPosFromMOTCTpeNtp = 1;
			downloadSourceTypeEdinburgh = 2;
			ArrivalCache.entries.clear();
			ApiConfig.reset();
			ResponseCache.clear();
			ResponseCache.enabled = true;
			maxDownloadTimeMap = new HashMap();
			maxDownloadTimeAlternative = new HashMap();
			EstimateJsonBuilder.bSingleRetry = true;
			HongKongDataFetcher.timeout = 8000;
		} catch (Exception e) {
		}
	}

	/**
	 * Replaces the RouteDataPreparer list with the comma-separated codes; null leaves it
	 * unchanged.
	 */
	public static void setCityCodeRouteId5(String ConfigStr) {
		try {
			RouteDataPreparer.cityCodeRouteId5 = ConfigStr.split(",");
		} catch (Exception e) {
		}
	}

	/**
	 * Replaces directionRoutes; null is ignored.
	 */
	public static void setDirectionRoute(String routes) {
		if(routes == null)
			return ;
		try {
			directionRoutes = routes.split(",");
		} catch (Exception e) {
		}
	}

	public static void setEnableMuteDownloadRoutes(boolean bEnabled) {
		bEnableMuteDownload = bEnabled;
	}

	public static void setHostServerUseTimeStamp(boolean bUseTimeStamp) {
		HttpUtil.useTimeStamp = bUseTimeStamp;
	}

	/**
	 * Passes null, empty and other values through unchanged; each case reaches setMOTCRoot with
	 * the same value.
	 */
	public static void setMOTCRoot(String motcRoot) {
		if (motcRoot == null)
			MotcApiConfig.setMOTCRoot(null);
		else if (motcRoot.equals(""))
			MotcApiConfig.setMOTCRoot("");
		else
			MotcApiConfig.setMOTCRoot(motcRoot);
	}

	public static void setMOTCRootTraffic(String MOTCRootTraffic) {
		if (MOTCRootTraffic == null)
			MotcApiConfig.setMOTCRootTraffic(null);
		else if (MOTCRootTraffic.equals(""))
			MotcApiConfig.setMOTCRootTraffic("");
		else
			MotcApiConfig.setMOTCRootTraffic(MOTCRootTraffic);

	}

	/**
	 * Parses "key:max:alternative" entries separated by commas into fresh maps, dropping the old
	 * limits even when the text is empty. Entries without exactly three parts are skipped; if max
	 * does not parse the entry is skipped, and if only the alternative fails the max is kept
	 * alone. Example: "tao6:1:0" stores tao6 -> 1 and tao6 -> 0.
	 */
	public static void setMaxDownloadTimeMap(String maxTime) {
		try {
			maxDownloadTimeMap = new HashMap();
			maxDownloadTimeAlternative = new HashMap();
			String[] dTimes = maxTime.split(",");
			for (int i = 0; i < dTimes.length; i++) {
				String[] ntime = dTimes[i].split(":");
				if (ntime.length != 3)
					continue;
				int time = 0;

				try {
					time = Integer.parseInt(ntime[1]);
					maxDownloadTimeMap.put(ntime[0], time);
					int time2 = Integer.parseInt(ntime[2]);
					maxDownloadTimeAlternative.put(ntime[0], time2);
				} catch (Exception e) {

				}
			}
		} catch (Exception e) {
		}
	}

	public static void setMuteDownloadRoutes(String muteRoutes) {
		muteDownloadRoutes = muteRoutes;
	}

	/**
	 * The set is replaced before splitting, so null leaves an empty set; each entry is trimmed.
	 */
	public static void setNoUseMOTCBackupCity(String list) {
		try {
			noMotcBackupCities = new HashSet();
			String cities[] = list.split(",");
			for (int i = 0; i < cities.length; i++) {
				noMotcBackupCities.add(cities[i].trim());
			}
		} catch (Exception e) {
		}
	}

	public static void setSingleRetryCount(boolean bSingleRetry) {
		EstimateJsonBuilder.bSingleRetry = bSingleRetry;
	}

	/**
	 * mkdir creates only the last level; a missing parent leaves the folder uncreated while the
	 * path is still stored.
	 */
	public static void setTmpDownloadFolder(String folder) {
		try {
			tmpDownloadFolder = folder;
			File file = new File(folder);
			if(file.exists() == false)
			{
				file.mkdir();
			}
		} catch (Exception e) {
		}
	}

	public static void setUseCachedArrivalTimeTW(String str) {
		EstimateJsonBuilder.setUseCachedArrivalTime(str);
	}

	/**
	 * Manual test: loads six DBs, waits for them and prints the stops of one route.
	 */
	public static void test() {
		ArrayList list = new ArrayList();
		list.add("citydb/bustaoyuandb");
		list.add("citydb/interbustaoyuandb");
		list.add("citydb/mrttaipei");
		list.add("citydb/mrttaoyuan");
		list.add("citydb/mrtkaohsung");
		list.add("citydb/bustaoyuanintercity");
		ReadBusInfoDB.initialize(list, "Zh_tw", null);
		while (ReadBusInfoDB.bInitialized == false) {
			try {
				Thread.sleep(10);
			} catch (Exception e) {
			}
		}

		ArrayList stopInfoList = ReadStopInfo
				.getStopInfoByRouteId("ntp17541");
		for (Iterator iterator2 = stopInfoList.iterator(); iterator2.hasNext();) {
			StopInfo stopInfo = (StopInfo) iterator2.next();
			System.out.println(stopInfo.sequenceNo + " " + stopInfo.name() + " " + stopInfo.stopId);
		}

		System.out.println(stopInfoList);
	}

	/**
	 * Manual test: loads the edb DB, queues the stops at one stop location found by name and
	 * returns once ThreadDone is set.
	 */
	public static void testAddtoQueue() {
		ReadBusInfoDB.enableLog = true;
		File file = new File("tmp");
		if (!file.exists()) {
			file.mkdirs();
		}

		ArrayList sourceList = new ArrayList();

		sourceList.add("citydb/busedinburgh");

		ThreadDone = false;

		ReadBusInfoDB.initialize(sourceList, "Zh_tw");
		DownloadEstimateTime downloadEstimateTime = new DownloadEstimateTime();
		downloadEstimateTime.DEBUG = true;

		HashSet queueSet = new HashSet();

		String testPath = "Drum Brae Drive";
		ArrayList stopInfoList = Util.getStopInfoByStopName(testPath);

		ArrayList stopInfoList2 = new ArrayList();
		for (Iterator iterator2 = stopInfoList.iterator(); iterator2.hasNext();) {
			StopInfo stopInfo = (StopInfo) iterator2.next();
			if (stopInfo.stopLocationId.equals("edb36237626")) {
				stopInfoList2.add(stopInfo);
			}
		}

		downloadEstimateTime.addRouteIdToQueue(stopInfoList2);
		while (true) {
			try {
				Thread.sleep(1000);
				if (ThreadDone) {
					return;
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Manual test: requests the same URL once per configured key and counts attempts that return
	 * nothing or fewer than two records.
	 */
	public static void testDownload() throws JSONException {
		MotcApiConfig.bUseCookie = false;
		String url = MotcApiConfig.getMOTCRoot()
				+ "/Bus/EstimatedTimeOfArrival/City/Taoyuan?$top=30&$format=JSON&$select=RouteID,SubRouteID,StopID,Direction,EstimateTime,StopStatus,UpdateTime,PlateNumb,StopSequence";

		String outStr = "";
		DownloadEstimateTime downloadEstimateTime = new DownloadEstimateTime();
		downloadEstimateTime.DEBUG = true;
		MotcApiConfig.bCountRequest = true;

		int nError = 0;
		for (int i = 0; i < MotcApiConfig.getKeyCount(); i++) {
			long startTime = System.currentTimeMillis();
			outStr = downloadEstimateTime.downloadWithTimeout(url, "tmp");

			System.out.println(outStr);
			long endTime = System.currentTimeMillis();
			System.out.println("Taking time: " + (endTime - startTime));
			if (outStr == null || outStr.isEmpty()) {
				nError++;
				continue;
			}
			JSONArray jsonArray = new JSONArray(outStr);

			if (jsonArray.length() < 2) {
				nError++;
				System.err.println("Err JSON str");
				continue;
			}
		}

		System.out.println("TotalKey: " + MotcApiConfig.getKeyCount()
				+ " NError : " + nError);

	}	

	/**
	 * Prints pairs of stops that share a stop location id but have different names.
	 */
	public static void testDuplicateLocationId() {
		ReadBusInfoDB.initialize("citydb/bustaoyuandb", "Zh_tw");
		for (Iterator iterator = ReadStopInfo.stopInfoByStopLocationId
				.keySet().iterator(); iterator.hasNext();) {
			String key = (String) iterator.next();
			ArrayList stopInfoArrayList = (ArrayList) ReadStopInfo.stopInfoByStopLocationId
					.get(key);
			for(int i =0 ;i < stopInfoArrayList.size();i++){
				for(int n=i+1 ;n< stopInfoArrayList.size();n++){
					StopInfo stopinfo = (StopInfo) stopInfoArrayList.get(i);
					StopInfo stopinfo2 = (StopInfo) stopInfoArrayList.get(n);
					if(!stopinfo.name().equals(stopinfo2.name())){
						System.out
						.println(key+" "+stopinfo.name() + "<->"
								+ stopinfo2.name());
					}
				}
			}
		}
	}

	/**
	 * Manual test: downloads every ntp route with type 0 one by one, prints its status and
	 * estimates, then clears them. Routes without stops are listed as invalid.
	 */
	public static void testEstimateTime() {
		File file = new File("tmp");
		if (!file.exists()) {
			file.mkdirs();
		}
		int totalStops = 0;
		downloadSourceTypeNtp = 0;
		ArrayList sourceList = new ArrayList();
		sourceList.add("citydb/busnewtpedb");
		ArrayList invalidRouteIdStopInfo = new ArrayList();
		ReadBusInfoDB.initialize(sourceList, "Zh_tw");
		try {
			Thread.sleep(1000);
		} catch (Exception e) {

		}
		for (Iterator iterator = ReadBusInfoDB.allRouteIdList
				.iterator(); iterator.hasNext();) {
			String routeId = (String) iterator.next();
			RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(routeId);
			System.out.println(routeInfo.name + " " + routeId);
			ArrayList stopInfoArrayList = ReadStopInfo
					.getStopInfoByRouteId(routeId);
			if (stopInfoArrayList.size() == 0)
				invalidRouteIdStopInfo.add(routeId);
			totalStops += stopInfoArrayList.size();
			DownloadEstimateTime downloadEstimateTime = new DownloadEstimateTime();
			downloadEstimateTime.DEBUG = true;
			downloadEstimateTime.downloadArrivalTimeKernel(routeId,
					"tmp" + "/estimateTimelon.json", true);
			System.out.println(downloadEstimateTime.getDownloadStatus(routeId));
			EstimateTimeInfo.printEstimateTime();
			EstimateTimeInfo.clear(routeId);
		}
		System.out.println("Invalid Route: " + invalidRouteIdStopInfo);
		System.out.println("Total Route:" + ReadBusInfoDB.allRouteIdList.size());
	
		System.out.println("Total Stops: " + totalStops);
	}

	/**
	 * Manual test: downloads every route of the London DB once; the night-time check's result is
	 * ignored.
	 */
	public static void testLondon() {
		String cityName = "buslondon";
		DownloadEstimateTime downloadEstimateTime = new DownloadEstimateTime();
		downloadEstimateTime.isLondonNightTime();

		ReadBusInfoDB.initialize("citydb/" + cityName, "Eb");
		for (Iterator iterator = ReadBusInfoDB.allRouteIdList.iterator(); iterator
				.hasNext();) {
			String routeId = (String) iterator.next();
			new DownloadEstimateTime()
					.downloadArrivalTimeKernel(routeId,
							"tmp/estimateTimeNTP.json", false);
		}
	}

	/**
	 * Manual test: queues all stops of one ptl route twice, waits for ThreadDone after each round
	 * and prints estimates.
	 */
	public static boolean testPortland() {
		ThreadDone = false;
		ReadBusInfoDB.initialize("citydb/busportland", "En");
		String routeId = "ptl18";
		ArrayList stopInfoList = ReadStopInfo
				.getStopInfoByRouteId(routeId);
		RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(routeId);
		System.out.println(routeInfo.name);
		DownloadEstimateTime downloadEstimateTime = new DownloadEstimateTime();
		downloadEstimateTime.DEBUG = true;
		downloadEstimateTime.addRouteIdToQueue(stopInfoList);

		while (true) {
			try {
				Thread.sleep(1000);
				if (ThreadDone)
					break;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		EstimateTimeInfo.printEstimateTime();

		downloadEstimateTime.addRouteIdToQueue(stopInfoList);
		while (true) {
			try {
				Thread.sleep(1000);
				if (ThreadDone)
					break;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		EstimateTimeInfo.printEstimateTime();
		return true;
	}

	/**
	 * Prints text and background color for every loaded route.
	 */
	public static void testRouteColor() {
		for (Iterator iterator = ReadBusInfoDB.allRouteIdList
				.iterator(); iterator.hasNext();) {
			String routeId = (String) iterator.next();
			String textColor = ReadBusInfoDB.getCompanyRouteTextColor(routeId);
			String color = ReadBusInfoDB.getCompanyRouteColor(routeId);
			System.out.println(routeId + " " + textColor + " " + color);
		}
	}

	/**
	 * Sorts route ids with RouteIdComparator and reports routes whose first stop has a sequence
	 * number other than 1.
	 */
	public static void testRouteSeq() {
		HashSet allRouteIdSet = ReadBusInfoDB.allRouteIdList;
		ArrayList alist = new ArrayList();
		alist.addAll(allRouteIdSet);
		Collections.sort(alist, new RouteIdComparator());

		int num2 = 0;
		for (Iterator iterator = alist.iterator(); iterator.hasNext();) {
			String routeId = (String) iterator.next();
			ArrayList stopInfoList = ReadStopInfo
					.getStopInfoByRouteId(routeId);
			StopInfo stopInfo = (StopInfo) stopInfoList.get(0);
			if (stopInfo.sequenceNo != 1) {
				RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(routeId);
				System.err.println(routeInfo.name + " " + routeInfo.routeId
						+ " " + stopInfo.name() + " " + stopInfo.sequenceNo);
				num2++;
			}
		}
		System.out.println("Err: " + num2 + "/" + allRouteIdSet.size());
	}

	/**
	 * Adds one direction to the route's set, creating the set on first use, under syncDirKey.
	 */
	public void addDownloadDirection(String routeId, String dir) {
		try {
			synchronized (syncDirKey) {
				HashSet dirSet = (HashSet) downloadDirectionSet.get(routeId);
				if (dirSet == null) {
					dirSet = new HashSet();
					dirSet.add(dir);
					downloadDirectionSet.put(routeId, dirSet);
				} else {
					dirSet.add(dir);
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Queues a batch of stops. Route-level ids are used for most cities and per-stop keys for the
	 * cities listed below; each route's directions and stops from this batch are recorded for the
	 * direction and batch downloaders before the ids are queued.
	 */
	public void addRouteIdToQueue(ArrayList stopInfoList) {
		if (stopInfoList != null && !stopInfoList.isEmpty()) {

			HashSet routeIdSet = new HashSet();
			// The batch map keeps only the latest call's stops; it is read by running download
			// threads without a lock.
			sameBatchStopList.clear();
			for (Iterator iterator = stopInfoList.iterator(); iterator
					.hasNext();) {
				StopInfo stopInfo = (StopInfo) iterator.next();
				removeDownloadDirection(stopInfo.routeId);
			}
			for (Iterator iterator = stopInfoList.iterator(); iterator
					.hasNext();) {

				StopInfo stopInfo = (StopInfo) iterator.next();
				String routeId = stopInfo.routeId;
				// Must match the list in removeFromRouteIdDownloadQueue, or a queued per-stop key
				// could not be removed.
				if (routeId.startsWith("hk") || routeId.startsWith("bar")
						|| routeId.startsWith("bru")
						|| routeId.startsWith("ire")
						|| routeId.startsWith("sin")
						|| isNYCGroupCity(routeId) || isCTAGroupCity(routeId)
						|| isOCTGroupCity(routeId)
						|| routeId.startsWith("cra")
						|| routeId.startsWith("lot")
						|| routeId.startsWith("ptl")) {
					routeId = downloadQueueId(stopInfo);
				}
				routeIdSet.add(routeId);

				addDownloadDirection(stopInfo.routeId, stopInfo.goBack);
				// Stops of one route are joined with "@": stops A and B of route R give
				// "R&A&g@R&B&g", where g is each stop's goBack.
				String stopStr = stopInfo.routeId + "&" + stopInfo.stopId + "&"
						+ stopInfo.goBack;
				
				String oldStop = (String) sameBatchStopList
						.get(stopInfo.routeId);
				if(oldStop != null)
					stopStr = oldStop + "@" + stopStr;
				sameBatchStopList.put(stopInfo.routeId, stopStr);

			}

			addRouteIdToQueue(routeIdSet);
		}
	}

	/**
	 * Under syncKey, adds new ids with state 0 and unpauses all of them; ids already present keep
	 * their state. Then restarts the scheduled thread when it has stopped and starts a
	 * QueueDownloadThread for this set at once.
	 */
	public void addRouteIdToQueue(HashSet set) {
		if (set != null && !set.isEmpty()) {
			synchronized (syncKey) {
				// Static flags shared by all instances: a single-id queue turns off
				// EstimateTimeDownloader debug mode, a larger one turns it on.
				if (set.size() == 1) {
					EstimateJsonBuilder.bSingleRouteQueue = true;
					EstimateTimeDownloader.debugMode = false;
				} else {
					EstimateJsonBuilder.bSingleRouteQueue = false;
					EstimateTimeDownloader.debugMode = true;
				}
				for (Iterator iterator = set.iterator(); iterator.hasNext();) {
					String routeId = (String) iterator.next();
					Integer state = (Integer) downloadQueue.get(routeId);
					// An id already marked 1 stays 1 but is still downloaded again by the thread
					// started below.
					if (state == null)
						downloadQueue.put(routeId, 0);
					pauseQueue.put(routeId, false);
				}
			}

			try {
				// Ensure Download Thread is running when there is something add
				// to queue
				if (!mDownloadCityCode.isEmpty()
						&& bDownloadThreadTerminated) {
					// Needs a city code from an earlier scheduleDownloadArrivalInfo call; before
					// that nothing is restarted.
					scheduleDownloadArrivalInfo(mDownloadCityCode,
							downloadFile, mDownloadInterval);
					ReadBusInfoDB.log("Restart download thread");
				}
			} catch (Exception e) {
			}
			// Download happens on a new thread, so the call returns before any data arrives;
			// callers poll getDownloadStatus.
			new QueueDownloadThread(this, set, downloadFile + ".imd").start();
		}
	}

	/**
	 * Drops every entry, including ones a running download will later try to mark;
	 * setDownloadStatus ignores missing ids.
	 */
	public void clearDownloadQueue() {
		synchronized (syncKey) {
			downloadQueue.clear();
		}
	}

	/**
	 * 
	 * @param routeIdOnline
	 * @param outputFile
	 * @param bForRetry
	 * @return true if no error
	 */
	public boolean downloadArrivalTimeKernel(String routeIdOnline,
			String outputFile, boolean bForRetry) {
		Object syncKeyObj;
		// One lock per exact id string, kept forever; the map is locked only for the lookup. Calls
		// with the same id run one at a time, even across instances, while a group string such as
		// "tpeA@tpeB" has its own lock apart from "tpeA".
		synchronized (syncKeyMap) {
			syncKeyObj = syncKeyMap.get(routeIdOnline);
			if (syncKeyObj == null) {
				syncKeyObj = new Object();
				syncKeyMap.put(routeIdOnline, syncKeyObj);
			}
		}
		synchronized (syncKeyObj) {
			ReadBusInfoDB.log("[downloadArrivalTimeKernel] "+routeIdOnline);
			// An id without a 3-letter prefix counts as success without touching the queue.
			if (routeIdOnline.length() < 3) {
				return true;
			}
			String outStr = null;
			String cityName = routeIdOnline.substring(0, 3);
			String onlineRouteId = routeIdOnline.substring(3);
			// Prefixes that DownloadCityMap maps to an empty name are skipped as success, with no
			// queue update.
			String dCityName = DownloadCityMap.getDownloadCity(cityName);
			if (dCityName.isEmpty()) {
				return true;
			}
			
			// The muted route goes to markMutedRoute instead of any download, and its result is
			// returned.
			if (bEnableMuteDownload && muteDownloadRoutes.contains(cityName)) {
				ReadBusInfoDB.log("routeId: " + routeIdOnline + " in muteDownloadRoutes: " + muteDownloadRoutes);
				return (new EstimateJsonBuilder()).markMutedRoute(routeIdOnline, downloadQueue, syncKey);
			}
			boolean success = false;

			// kmr with downloadSourceTypeMRT 1 is fetched by downloadMetroEstimates. Every other
			// MRT id, and kmr otherwise, only gets an ApiConfig refresh for four prefixes and is
			// marked done.
			if (MRTRoute.isMRTRoute(routeIdOnline)) {
				if (cityName.equals("kmr") && downloadSourceTypeMRT == 1) {
					EstimateTimeDownloader esd = new EstimateTimeDownloader();
					if (esd.downloadMetroEstimates(routeIdOnline,
							outputFile, downloadQueue, syncKey, 1)) {
						mUrl = esd.lastRequestUrl;
						mOutStr = esd.lastResponse;
						return true;
					} else {
						return false;
					}
				}
				if (cityName.equals("smr") || cityName.equals("tcr")
						|| cityName.equals("tam") || cityName.equals("kmr")) {
					ApiConfig.refreshMrtRoute(routeIdOnline);
				}
				setDownloadStatus(routeIdOnline);
				mUrl = "<MRT ROUTE>";
				return true;
			}
			// From here each branch hands the id to a city-specific fetcher with downloadQueue and
			// syncKey so it can update states itself; the kernel copies the fetcher's lastUrl for
			// debugging and returns its result.
			if (cityName.equals("sin")) {
				SingaporeBusDataFetcher fetcher = new SingaporeBusDataFetcher();
				SingaporeBusDataFetcher.debug = DEBUG;
				String result = fetcher.downloadEstimateTime(routeIdOnline, downloadQueue,
						syncKey);
				mUrl = fetcher.lastUrl;
				if (result == null)
					return false;
				return true;
			}
			if (cityName.equals("rom")) {
				BusScheduleEstimator gtfs = new BusScheduleEstimator();
				gtfs.debug = this.DEBUG;
				if(!gtfs.loadSchedules(routeIdOnline, downloadQueue, syncKey, 3))
				{
					return false;
				}
				else
					return true;
			}
			if (cityName.equals("bru")) {
				BrusselsDataFetcher fetcher = new BrusselsDataFetcher();
				fetcher.debug = DEBUG;
				success = fetcher.downloadEstimateTime(routeIdOnline, downloadQueue, syncKey);
				mUrl = fetcher.lastUrl;
				if (!success)
					return false;
				return true;
			}
			if (cityName.equals("dlr")) {
				EstimateJsonBuilder jsonBuilder = new EstimateJsonBuilder();
				EstimateJsonBuilder.debug = DEBUG;
				if(!jsonBuilder.downloadDlr(
						routeIdOnline, downloadQueue, syncKey, bForRetry))
				{
					return false;
				}
				else
					return true;
			}
			if (cityName.equals("bar")) {
				BarcelonaDataFetcher fetcher = new BarcelonaDataFetcher();
				fetcher.debug = DEBUG;
				success = fetcher.downloadEstimateTime(routeIdOnline, downloadQueue, syncKey);
				mUrl = fetcher.lastUrl;
				if (!success)
					return false;
				return true;
			}
			if (cityName.equals("hkl") || cityName.equals("hkm")
					|| cityName.equals("hkb") || cityName.equals("hkg")
					|| cityName.equals("hkt") || cityName.equals("hkf")) {
				HongKongDataFetcher fetcher = new HongKongDataFetcher();
				HongKongDataFetcher.debug = DEBUG;
				success = fetcher.downloadEstimateTime(routeIdOnline, downloadQueue, syncKey);
				mUrl = "";
				if (!success)
					return false;
				return true;
			}
			if (cityName.equals("tou")) {
				ToulouseDataFetcher fetcher = new ToulouseDataFetcher();
				fetcher.debug = DEBUG;
				success = fetcher.downloadEstimateTime(routeIdOnline, downloadQueue, syncKey);
				mUrl = fetcher.lastUrl;
				if (!success)
					return false;
				return true;
			}
			if (cityName.equals("oct")) {
				OctDataFetcher fetcher = new OctDataFetcher();
				fetcher.debug = this.DEBUG;
				success = fetcher.downloadEstimateTime(routeIdOnline, downloadQueue, syncKey);
				mUrl = UTF8_BOM;
				if (!success)
					return false;
				return true;
			}
			if (cityName.equals("dub")) {
				IrelandDataFetcher fetcher = new IrelandDataFetcher();
				fetcher.debug = this.DEBUG;
				success = fetcher.downloadEstimateTime(routeIdOnline, downloadQueue, syncKey);
				mUrl = fetcher.lastUrl;
				if (!success)
					return false;
				return true;
			}
			if (cityName.equals("syd")) {
				SydneyDataFetcher fetcher = new SydneyDataFetcher();
				fetcher.debug = this.DEBUG;
				success = fetcher.downloadEstimateTime(routeIdOnline, downloadQueue, syncKey);
				mUrl = fetcher.lastUrl;
				if (!success)
					return false;
				return true;
			}
			// Tested after the fixed city codes above, so a prefix handled there never reaches the
			// GTFS estimator even when enabled.
			if (isSupportedGTFSCity(routeIdOnline)) {
				BusScheduleEstimator gtfs = new BusScheduleEstimator();
				gtfs.debug = this.DEBUG;
				if(gtfs.loadSchedules(routeIdOnline, downloadQueue, syncKey, 3))
				{
					return true;
				}
				else
				{
					return false;
				}
			}
			if (cityName.equals("ptl")) {
				PortlandDataFetcher fetcher = new PortlandDataFetcher();
				fetcher.debug = this.DEBUG;
				success = fetcher.downloadEstimateTime(routeIdOnline, downloadQueue, syncKey);
				mUrl = fetcher.lastUrl;
				if (!success)
					return false;
				return true;
			}
			if (cityName.equals("lot")) {
				LondonTubeDataFetcher fetcher = new LondonTubeDataFetcher();
				fetcher.debug = this.DEBUG;
				success = fetcher.downloadEstimateTime(routeIdOnline, downloadQueue, syncKey);
				mUrl = fetcher.lastUrl;
				if (!success)
					return false;
				return true;
			}
			if (cityName.equals("nyc")) {
				BusDataFetcher2 fetcher = new BusDataFetcher2();
				fetcher.verbose = this.DEBUG;
				success = fetcher.queryStopMonitoring(routeIdOnline, downloadQueue, syncKey);
				mUrl = fetcher.lastUrl;
				if (!success)
					return false;
				return true;
			}
			
			if (cityName.equals("edb")) {
				EdinburghDataFetcher fetcher = new EdinburghDataFetcher();
				EdinburghDataFetcher.debug = this.DEBUG;
				// See downloadSourceTypeEdinburgh: only 0, 1 and 2 call a fetcher.
				if (downloadSourceTypeEdinburgh == 0)
				success = fetcher.downloadEstimateTime(routeIdOnline, downloadQueue, syncKey);
				else if (downloadSourceTypeEdinburgh == 1)
				success = fetcher.downloadEstimateTimeAlt(routeIdOnline, downloadQueue, syncKey);
				else if (downloadSourceTypeEdinburgh == 2)
				success = fetcher.downloadEstimateTimeLive(routeIdOnline, downloadQueue, syncKey);
				mUrl = fetcher.lastUrl;
				if (!success)
					return false;
				return true;
			}
			if (cityName.equals("hon")) {
				HonoluluDataFetcher fetcher = new HonoluluDataFetcher();
				fetcher.debug = this.DEBUG;
				success = fetcher.downloadEstimateTime(routeIdOnline, downloadQueue, syncKey);
				mUrl = fetcher.lastUrl;
				if (!success)
					return false;
				return true;
			}
			if (cityName.equals("wdc")) {
				WdcDataFetcher fetcher = new WdcDataFetcher();
				fetcher.debug = this.DEBUG;
				success = fetcher.downloadEstimateTime(routeIdOnline, downloadQueue, syncKey);
				mUrl = fetcher.lastUrl;
				if (!success)
					return false;
				return true;
			}
			if (cityName.equals("wdt")) {
				WdtDataFetcher fetcher = new WdtDataFetcher();
				fetcher.debug = this.DEBUG;
				success = fetcher.downloadEstimateTime(routeIdOnline, downloadQueue, syncKey);
				mUrl = fetcher.lastUrl;
				if (!success)
					return false;
				return true;

			} else if (cityName.equals("ttc") || cityName.equals("act")
					|| cityName.equals("sfm") || cityName.equals("sct")
					|| cityName.equals("los") || cityName.equals("lat")
					|| cityName.equals("sep")) {
				// Maps the prefix to the agency string passed to CanadaDataFetcher; each of the
				// seven prefixes in the condition gets one.
				String agencyId = "";
				if (cityName.equals("ttc"))
					agencyId = "ttc";
				else if (cityName.equals("sfm"))
					agencyId = "sf-muni";
				else if (cityName.equals("los"))
					agencyId = "lametro";
				else if (cityName.equals("act"))
					agencyId = "actransit";
				else if (cityName.equals("lat"))
					agencyId = "lametro-rail";
				else if (cityName.equals("sct"))
					agencyId = "sct";
				else if (cityName.equals("sep"))
					agencyId = "septa";

				CanadaDataFetcher fetcher = new CanadaDataFetcher();
				fetcher.debug = this.DEBUG;
				success = fetcher.downloadEstimateTime(routeIdOnline, downloadQueue,
						syncKey, agencyId);
				mUrl = fetcher.lastUrl;
				mOutStr = fetcher.lastOutput;
				if (!success)
					return false;
				return true;

			} else if (cityName.equals("htp")) {

				HtpDataFetcher fetcher = new HtpDataFetcher();
				fetcher.debug = this.DEBUG;
				success = fetcher.downloadEstimateTime(routeIdOnline, downloadQueue, syncKey);
				if (!success)
					return false;
				return true;
			} else if (cityName.equals("cta")) {
				// Ids starting "ctaL" use the rail fetcher; every other cta id uses the bus
				// fetcher's checkKey.
				if (routeIdOnline.startsWith("ctaL")) {
					ChicagoRailDataFetcher fetcher = new ChicagoRailDataFetcher();
					fetcher.debug = this.DEBUG;
					success = fetcher.downloadEstimateTime(routeIdOnline, downloadQueue,
							syncKey);
					mUrl = fetcher.lastUrl;
					if (!success)
						return false;
					return true;
				} else {
					ChicagoDataFetcher fetcher = new ChicagoDataFetcher();
					fetcher.verbose = this.DEBUG;
					success = fetcher.checkKey(routeIdOnline, downloadQueue,
							syncKey);
					mUrl = fetcher.lastUrl;
					if (!success)
						return false;
					return true;
				}
			} else if (cityName.equals("ire")) {
				IrelandDataFetcher fetcher = new IrelandDataFetcher();
				fetcher.debug = this.DEBUG;
				success = fetcher.downloadEstimateTime(routeIdOnline, downloadQueue, syncKey);
				mUrl = fetcher.lastUrl;
				if (!success)
					return false;
				return true;
			} else if (cityName.equals("wil")) {
				GetWillingtonBusData fetcher = new GetWillingtonBusData();
				GetWillingtonBusData.DEBUG = DEBUG;
				success = fetcher.downloadEstimateTime(routeIdOnline,
						downloadQueue, syncKey);
				mUrl = fetcher.mUrl;
				if (!success)
					return false;
				return true;
			}

			// For cities with sub-routes, subRouteLength - 4 trailing characters are dropped
			// before the filter is built: with a length of 7, "1234567" becomes "1234".
			int subRouteIdLength = RouteDataPreparer
					.subRouteLength(cityName);
			if (subRouteIdLength != -1) {
				onlineRouteId = onlineRouteId.substring(0, onlineRouteId
						.length()
						- (subRouteIdLength - 4));
			}
			

			// The loop runs at most once, since each pass breaks, returns or drops the count to 0.
			int onlineRetryCount = 1;
			while (onlineRetryCount > 0) {
				// The one-argument URLEncoder.encode uses the platform default charset. The built
				// URL is only requested by cities that reach the generic fetch after this chain;
				// the Taiwan branches below return before it.
				String encoderRouteId = URLEncoder.encode("RouteID eq '" + onlineRouteId + "'");
				String getDataUrl = MotcApiConfig.getMOTCRoot()
						+ "/Bus/EstimatedTimeOfArrival/City/" + dCityName
						+ "?$filter=" + encoderRouteId
						+ "&$top=100000&$format=JSON"
						+ "&$select=RouteID,SubRouteID,StopID,Direction,EstimateTime,StopStatus,UpdateTime,PlateNumb,StopSequence";
				// Pattern shared by the Taiwan branches: a reached limit replaces the static
				// source type with its alternative for all later calls; -1 marks every id of the
				// group done and returns true; 0 uses EstimateTimeDownloader; types starting with
				// "2" go to the host; other types use an EstimateJsonBuilder method, most of them
				// falling back to motcBackup on failure.
				if (dCityName.equals("InterCity")) {
					if (isOverMaxDownloadTime(cityName, downloadSourceType)) {
						downloadSourceType = getMaxDownloadTimeAlternative(
								cityName, downloadSourceType);
					}
					// Example: after setMaxDownloadTimeMap("motc0:2:-1"), once the "int0" count
					// reaches 2 the type becomes -1 and these ids are marked done with no
					// download.
					if (downloadSourceType == -1) {
						setDownloadStatusComplete(routeIdOnline.split("@"));
						return true; // Disable City
					}
					
					if (downloadSourceType == 0) {
						EstimateTimeDownloader esd = new EstimateTimeDownloader();
						esd.verbose = DEBUG;
						if (esd.downloadRouteEstimates(
								routeIdOnline, outputFile, downloadQueue,
								syncKey, 1)) {
							mUrl = esd.lastRequestUrl;
							mOutStr = esd.lastResponse;
							return true;
						} else {
							return false;
						}
					}
					else if(String.valueOf(downloadSourceType).startsWith("2")) {
						HttpUtil httpUtil = new HttpUtil();
						HttpUtil.debug = DEBUG;
						if(httpUtil.downloadFromHost(routeIdOnline, downloadQueue, syncKey, 2, downloadSourceType,"type2"))
							return true;
						return false ;  
					}
					else if (downloadSourceType == 3) {
						EstimateJsonBuilder jsonBuilder = new EstimateJsonBuilder();
						EstimateJsonBuilder.debug = DEBUG;
						if(jsonBuilder.downloadWithDirectionBatch(
								routeIdOnline, outputFile,
								downloadQueue, syncKey, bForRetry, null,
								getDownloadDirectionSet(routeIdOnline),
								sameBatchStopList))
						{
							return true;
						}
						else
							return motcBackup(cityName, routeIdOnline, downloadSourceType);
					} else {
						EstimateJsonBuilder jsonBuilder = new EstimateJsonBuilder();
						EstimateJsonBuilder.debug = DEBUG;
						if (jsonBuilder.downloadWithDirection(
								routeIdOnline, outputFile,
								downloadQueue, syncKey, bForRetry, null,
								getDownloadDirectionSet(routeIdOnline)))
							return true;
						else 
							return motcBackup(cityName, routeIdOnline, downloadSourceType);
					}
				} else if (dCityName.equals("TaiwanTrip")) {
					// These two branches only replace the URL; the fetch happens after the
					// if-chain.
					getDataUrl = MotcApiConfig.getMOTCRoot()
							+ "/Bus/EstimatedTimeOfArrival/TaiwanTrip?$filter="
							+ encoderRouteId + "&$top=100000&$format=JSON";
				} else if (dCityName.equals("London")) {
					getDataUrl = LondonBusDataFetcher.getArrivalUrl(onlineRouteId);
				} else if (cityName.equals("ntp")) {
					if (isOverMaxDownloadTime(cityName, downloadSourceTypeNtp)) {
						downloadSourceTypeNtp = getMaxDownloadTimeAlternative(
								cityName, downloadSourceTypeNtp);
					}
					if (downloadSourceTypeNtp == -1) {
						setDownloadStatusComplete(routeIdOnline.split("@"));
						return true; // Disable City
					}
					if (downloadSourceTypeNtp == 0) {
						EstimateTimeDownloader esd = new EstimateTimeDownloader();
						esd.verbose = DEBUG;
						if (esd.downloadRouteEstimates(
								routeIdOnline, outputFile, downloadQueue,
								syncKey, 1)){
							mUrl = esd.lastRequestUrl;
							mOutStr = esd.lastResponse;
							return true;
						} else {
							return false;
						}
					}
					else if(String.valueOf(downloadSourceTypeNtp).startsWith("2")) {
						HttpUtil httpUtil = new HttpUtil();
						HttpUtil.debug = DEBUG;
						if(httpUtil.downloadFromHost(routeIdOnline, downloadQueue, syncKey, 2, downloadSourceTypeNtp,"type2"))
							return true;
						return false ; 
					}
					else if (downloadSourceTypeNtp == 11) {
						EstimateJsonBuilder jsonBuilder = new EstimateJsonBuilder();
						EstimateJsonBuilder.debug = DEBUG;
						// Type 11 falls back straight to EstimateTimeDownloader when
						// downloadLegacy returns null, not to motcBackup.
						if (jsonBuilder.downloadLegacy(
								routeIdOnline, outputFile,
								downloadQueue, syncKey, false) != null) {
							return true;
						} else {
							EstimateTimeDownloader esd = new EstimateTimeDownloader();
							esd.verbose = DEBUG;
							return esd.downloadRouteEstimates(
									routeIdOnline, outputFile,
									downloadQueue, syncKey, 1);
						}
					}
					else if (downloadSourceTypeNtp == 12
						|| downloadSourceTypeNtp == 13
						|| downloadSourceTypeNtp == 14
						|| downloadSourceTypeNtp == 15) {
						EstimateJsonBuilder jsonBuilder = new EstimateJsonBuilder();
						EstimateJsonBuilder.debug = DEBUG;
						if(jsonBuilder.downloadByType(
								routeIdOnline, outputFile,
								downloadQueue, syncKey, downloadSourceTypeNtp+"",null,
								sameBatchStopList))
						{ 
							return true;
						}
						else 
							return motcBackup(cityName, routeIdOnline, downloadSourceTypeNtp);
					} else if (downloadSourceTypeNtp == 5) {
						EstimateJsonBuilder jsonBuilder = new EstimateJsonBuilder();
						EstimateJsonBuilder.debug = DEBUG;
						if (jsonBuilder.downloadMerged(
								routeIdOnline, outputFile,
								downloadQueue, syncKey, bForRetry, null)) {
							return true;
						} else {
							return motcBackup(cityName, routeIdOnline, downloadSourceTypeNtp);
						}
					} else if (downloadSourceTypeNtp == 30) {
						EstimateJsonBuilder jsonBuilder = new EstimateJsonBuilder();
						EstimateJsonBuilder.debug = DEBUG;
						if (jsonBuilder.downloadGroup(
								routeIdOnline, downloadQueue, syncKey))
						{
							return true;
						}
						else 
							return motcBackup(cityName, routeIdOnline, downloadSourceTypeNtp);
					} else if (downloadSourceTypeNtp == 31) {
						EstimateJsonBuilder jsonBuilder = new EstimateJsonBuilder();
						EstimateJsonBuilder.debug = DEBUG;
						if (jsonBuilder.downloadGroupAlt(
								routeIdOnline, downloadQueue, syncKey))
						{
							return true;
						}
						else 
							return motcBackup(cityName, routeIdOnline, downloadSourceTypeNtp);
					} else {
						// Any remaining ntp type uses downloadBatch with no backup when it fails.
						EstimateJsonBuilder jsonBuilder = new EstimateJsonBuilder();
						EstimateJsonBuilder.debug = DEBUG;
						return jsonBuilder.downloadBatch(routeIdOnline, outputFile, downloadQueue,
								syncKey, null, sameBatchStopList);
					}

					
				} else if (cityName.equals("kee")) {
					if (isOverMaxDownloadTime(cityName, downloadSourceTypeKee)) {
						downloadSourceTypeKee = getMaxDownloadTimeAlternative(
								cityName, downloadSourceTypeKee);
					}
					if (downloadSourceTypeKee == -1) {
						setDownloadStatusComplete(routeIdOnline.split("@"));
						return true; // Disable City
					}
					if (downloadSourceTypeKee == 0) {
						EstimateTimeDownloader esd = new EstimateTimeDownloader();
						esd.verbose = DEBUG;
						if (esd.downloadRouteEstimates(
								routeIdOnline, outputFile, downloadQueue,
								syncKey, 1)){
							mUrl = esd.lastRequestUrl;
							mOutStr = esd.lastResponse;
							return true;
						}
						else{
							return false;
						}
					}
					else if(String.valueOf(downloadSourceTypeKee).startsWith("2")) {
						HttpUtil httpUtil = new HttpUtil();
						HttpUtil.debug = DEBUG;
						if(httpUtil.downloadFromHost(routeIdOnline, downloadQueue, syncKey, 2, downloadSourceTypeKee,"type2"))
							return true;
						return false ; 
					}
					else if (downloadSourceTypeKee == 3) {
						EstimateJsonBuilder jsonBuilder = new EstimateJsonBuilder();
						EstimateJsonBuilder.debug = DEBUG;
						if (jsonBuilder.downloadWithDirectionBatch(
								routeIdOnline, outputFile,
								downloadQueue, syncKey, bForRetry, null,
								getDownloadDirectionSet(routeIdOnline),
								sameBatchStopList))
							return true;
						else 
							return motcBackup(cityName, routeIdOnline, downloadSourceTypeKee);
					} else {
						EstimateJsonBuilder jsonBuilder = new EstimateJsonBuilder();
						EstimateJsonBuilder.debug = DEBUG;
						if (jsonBuilder.downloadBatch(
								routeIdOnline, outputFile,
								downloadQueue, syncKey, null, sameBatchStopList))
							return true;
						else 
							return motcBackup(cityName, routeIdOnline, downloadSourceTypeKee);
					}
				} else if (cityName.equals("tpe")) {
					if (isOverMaxDownloadTime(cityName, downloadSourceTypeTpe)) {
						downloadSourceTypeTpe = getMaxDownloadTimeAlternative(
								cityName, downloadSourceTypeTpe);
					}
					if (downloadSourceTypeTpe == -1) {
						setDownloadStatusComplete(routeIdOnline.split("@"));
						return true; // Disable City
					}
					// tpe repeats the ntp pattern, except that type 11 falls back to motcBackup.
					if (downloadSourceTypeTpe == 0) {
						EstimateTimeDownloader esd = new EstimateTimeDownloader();
						esd.verbose = DEBUG;
						if (esd.downloadRouteEstimates(
								routeIdOnline, outputFile, downloadQueue,
								syncKey, 1)){
							mUrl = esd.lastRequestUrl;
							mOutStr = esd.lastResponse;
							return true;
						}
						else{
							return false;
						}
					}
					else if(String.valueOf(downloadSourceTypeTpe).startsWith("2")) {
						HttpUtil httpUtil = new HttpUtil();
						HttpUtil.debug = DEBUG;
						if(httpUtil.downloadFromHost(routeIdOnline, downloadQueue, syncKey, 2, downloadSourceTypeTpe,"type2"))
							return true;
						return false ; 
					}
					else if (downloadSourceTypeTpe == 11) {
						EstimateJsonBuilder jsonBuilder = new EstimateJsonBuilder();
						EstimateJsonBuilder.debug = DEBUG;
						if (jsonBuilder.downloadLegacy(
								routeIdOnline, outputFile,
								downloadQueue, syncKey, false) != null) {
							return true;
						} else {
							return motcBackup(cityName, routeIdOnline,
									downloadSourceTypeTpe);
						}
					} else if (downloadSourceTypeTpe == 12
						|| downloadSourceTypeTpe == 13
						|| downloadSourceTypeTpe == 14
						|| downloadSourceTypeTpe == 15) {
						EstimateJsonBuilder jsonBuilder = new EstimateJsonBuilder();
						EstimateJsonBuilder.debug = DEBUG;
						if(jsonBuilder.downloadByType(
								routeIdOnline, outputFile,
								downloadQueue, syncKey, downloadSourceTypeTpe+"",null,
								sameBatchStopList))
							return true;
						else 
							return motcBackup(cityName, routeIdOnline, downloadSourceTypeTpe);
					} else if (downloadSourceTypeTpe == 5) {
						EstimateJsonBuilder jsonBuilder = new EstimateJsonBuilder();
						EstimateJsonBuilder.debug = DEBUG;
						if (jsonBuilder.downloadMerged(
								routeIdOnline, outputFile,
								downloadQueue, syncKey, bForRetry, null)) {
							return true;
						} else {
							return motcBackup(cityName, routeIdOnline,
									downloadSourceTypeTpe);
						}
					} else if (downloadSourceTypeTpe == 30) {
						EstimateJsonBuilder jsonBuilder = new EstimateJsonBuilder();
						EstimateJsonBuilder.debug = DEBUG;
						if (jsonBuilder.downloadGroup(
								routeIdOnline, downloadQueue, syncKey))
							return true;
						else 
							return motcBackup(cityName, routeIdOnline, downloadSourceTypeTpe);
					} else {
						EstimateJsonBuilder jsonBuilder = new EstimateJsonBuilder();
						EstimateJsonBuilder.debug = DEBUG;
						return jsonBuilder.downloadBatch(routeIdOnline, outputFile, downloadQueue,
								syncKey, null, sameBatchStopList);
					}

				} else if (cityName.equals("kin")) {
					if (isOverMaxDownloadTime(cityName, downloadSourceTypeKin)) {
						downloadSourceTypeKin = getMaxDownloadTimeAlternative(
								cityName, downloadSourceTypeKin);
					}
					if (downloadSourceTypeKin == -1) {
						setDownloadStatusComplete(routeIdOnline.split("@"));
						return true; // Disable City
					}
					// kin types other than 0 and those starting with "2" all use
					// downloadOnlineOffline.
					if (downloadSourceTypeKin == 0) {
						EstimateTimeDownloader esd = new EstimateTimeDownloader();
						esd.verbose = DEBUG;
						if (esd.downloadRouteEstimates(
								routeIdOnline, outputFile, downloadQueue,
								syncKey, 1))
						{
							mUrl = esd.lastRequestUrl;
							mOutStr = esd.lastResponse;
							return true;
						}
						else
							return false;
					}
					else if (String.valueOf(downloadSourceTypeKin).startsWith("2")) {
							HttpUtil httpUtil = new HttpUtil();
							HttpUtil.debug = DEBUG;
							if(httpUtil.downloadFromHost(routeIdOnline, downloadQueue, syncKey, 2, downloadSourceTypeKin,"type2"))
								return true;
							return false ; 
					} else {
						EstimateJsonBuilder jsonBuilder = new EstimateJsonBuilder();
						EstimateJsonBuilder.debug = DEBUG;
						if (jsonBuilder.downloadOnlineOffline(
								routeIdOnline, outputFile,
								downloadQueue, syncKey, bForRetry, false,
								null, sameBatchStopList)) {
							return true;
						} else {
							return motcBackup(cityName, routeIdOnline,
									downloadSourceTypeKin);
						}
					}
				} else if (cityName.equals("tan")) {
					if (isOverMaxDownloadTime(cityName, downloadSourceTypeTan)) {
						downloadSourceTypeTan = getMaxDownloadTimeAlternative(
								cityName, downloadSourceTypeTan);
					}
					if (downloadSourceTypeTan == -1) {
						setDownloadStatusComplete(routeIdOnline.split("@"));
						return true; // Disable City
					}
					if (downloadSourceTypeTan == 0) {
						EstimateTimeDownloader esd = new EstimateTimeDownloader();
						esd.verbose = DEBUG;
						if (esd.downloadRouteEstimates(
								routeIdOnline, outputFile, downloadQueue,
								syncKey, 1))
						{
							mUrl = esd.lastRequestUrl;
							mOutStr = esd.lastResponse;
							return true;
						}
						else
							return false;
					}
					else if (String.valueOf(downloadSourceTypeTan).startsWith("2")) {
						HttpUtil httpUtil = new HttpUtil();
						HttpUtil.debug = DEBUG;
						if(httpUtil.downloadFromHost(routeIdOnline, downloadQueue, syncKey, 2, downloadSourceTypeTan,"type2"))
							return true;
						return false ;
					} else if (downloadSourceTypeTan == 3) {
						EstimateJsonBuilder jsonBuilder = new EstimateJsonBuilder();
						EstimateJsonBuilder.debug = DEBUG;
						if (jsonBuilder.downloadWithSource(
								routeIdOnline, outputFile,
								downloadQueue, syncKey, 3, bForRetry, null,
								sameBatchStopList))
							return true;
						else 
							return motcBackup(cityName, routeIdOnline, downloadSourceTypeTan);
					} else if (downloadSourceTypeTan == 4) {
						EstimateJsonBuilder jsonBuilder = new EstimateJsonBuilder();
						EstimateJsonBuilder.debug = DEBUG;
						return jsonBuilder.downloadWithSourceSimple(
								routeIdOnline, outputFile,
								downloadQueue, syncKey, 3, bForRetry);
					} else {
						EstimateJsonBuilder jsonBuilder = new EstimateJsonBuilder();
						EstimateJsonBuilder.debug = DEBUG;
						if (jsonBuilder.downloadWithSource(
								routeIdOnline, outputFile,
								downloadQueue, syncKey, 1, bForRetry, null,
								sameBatchStopList))
							return true;
						else 
							return motcBackup(cityName, routeIdOnline, downloadSourceTypeTan);
					}
				} else if (cityName.equals("ksn")) {
					if (isOverMaxDownloadTime(cityName, downloadSourceTypeKs)) {
						downloadSourceTypeKs = getMaxDownloadTimeAlternative(
								cityName, downloadSourceTypeKs);
					}
					if (downloadSourceTypeKs == -1) {
						setDownloadStatusComplete(routeIdOnline.split("@"));
						return true; // Disable City
					}
					if (downloadSourceTypeKs == 0) {
						EstimateTimeDownloader esd = new EstimateTimeDownloader();
						esd.verbose = DEBUG;
						if (esd.downloadRouteEstimates(
								routeIdOnline, outputFile, downloadQueue,
								syncKey, 1))
						{
							mUrl = esd.lastRequestUrl;
							mOutStr = esd.lastResponse;
							return true;
						}
						else
							return false;
					}
					else if (String.valueOf(downloadSourceTypeKs).startsWith("2")) {
						HttpUtil httpUtil = new HttpUtil();
						HttpUtil.debug = DEBUG;
						if(httpUtil.downloadFromHost(routeIdOnline, downloadQueue, syncKey, 2, downloadSourceTypeKs,"type2"))
							return true;
						return false ; 
					}
					else if (downloadSourceTypeKs == 3) {
						EstimateJsonBuilder jsonBuilder = new EstimateJsonBuilder();
						EstimateJsonBuilder.debug = DEBUG;
						if(jsonBuilder.downloadDirect(routeIdOnline, outputFile, downloadQueue,
								syncKey))
							return true;
						else
						{
							EstimateTimeDownloader esd = new EstimateTimeDownloader();
							esd.verbose = DEBUG;
							return esd.downloadRouteEstimates(
									routeIdOnline, outputFile, downloadQueue,
									syncKey, 1);
						}
					} else if (downloadSourceTypeKs == 5) {
						EstimateJsonBuilder jsonBuilder = new EstimateJsonBuilder();
						EstimateJsonBuilder.debug = DEBUG;
						if (jsonBuilder.downloadHost(
								routeIdOnline, outputFile,
								downloadQueue, syncKey, bForRetry, false,
								null, null, sameBatchStopList))
							return true;
						else 
							return motcBackup(cityName, routeIdOnline, downloadSourceTypeKs);
					} else {
						EstimateJsonBuilder jsonBuilder = new EstimateJsonBuilder();
						EstimateJsonBuilder.debug = DEBUG;
						if (jsonBuilder.downloadHostMerged(
								routeIdOnline, outputFile,
								downloadQueue, syncKey, bForRetry, false,
								null, sameBatchStopList))
							return true;
						else 
							return motcBackup(cityName, routeIdOnline, downloadSourceTypeKs);
					}
				} else if (cityName.equals("tch")) {
					if (isOverMaxDownloadTime(cityName, downloadSourceTypeTch)) {
						downloadSourceTypeTch = getMaxDownloadTimeAlternative(
								cityName, downloadSourceTypeTch);
					}
					if (downloadSourceTypeTch == -1) {
						setDownloadStatusComplete(routeIdOnline.split("@"));
						return true; // Disable City
					}
					if (downloadSourceTypeTch == 0) {
						EstimateTimeDownloader esd = new EstimateTimeDownloader();
						esd.verbose = DEBUG;
						if (esd.downloadRouteEstimates(
								routeIdOnline, outputFile, downloadQueue,
								syncKey, 1))
						{
							mUrl = esd.lastRequestUrl;
							mOutStr = esd.lastResponse;
							return true;
						}
						else
							return false;
					}
					else if (String.valueOf(downloadSourceTypeTch).startsWith("2")) {
						HttpUtil httpUtil = new HttpUtil();
						HttpUtil.debug = DEBUG;
						if(httpUtil.downloadFromHost(routeIdOnline, downloadQueue, syncKey, 2, downloadSourceTypeTch,"type2"))
							return true;
						return false ; 
					}
					else if (downloadSourceTypeTch == 3) {
						EstimateTimeDownloader esd = new EstimateTimeDownloader();
						esd.verbose = DEBUG;
						return esd.downloadRouteEstimates(
								routeIdOnline, outputFile, downloadQueue,
								syncKey, 1);
					} else if (downloadSourceTypeTch == 4) {
						EstimateTimeDownloader esd = new EstimateTimeDownloader();
						esd.verbose = DEBUG;
						return esd.downloadRouteEstimates(
								routeIdOnline, outputFile, downloadQueue,
								syncKey, 1);
					} else if (downloadSourceTypeTch == 5) {
						EstimateJsonBuilder jsonBuilder = new EstimateJsonBuilder();
						EstimateJsonBuilder.debug = DEBUG;	
						if (jsonBuilder.fetchTchStops(
								routeIdOnline, outputFile,
								downloadQueue, syncKey, bForRetry, false,
								null, sameBatchStopList)) {
							return true;
						} else {
							EstimateTimeDownloader esd = new EstimateTimeDownloader();
							esd.verbose = DEBUG;
							if (esd.downloadRouteEstimates(
									routeIdOnline, outputFile,
									downloadQueue, syncKey, 1))
								return true;
							else
								return false;
						}
					} else if (downloadSourceTypeTch == 6
						|| downloadSourceTypeTch == 7) {
						EstimateJsonBuilder jsonBuilder = new EstimateJsonBuilder();
						EstimateJsonBuilder.debug = DEBUG;	
						if(jsonBuilder.downloadByHostType(
								routeIdOnline, downloadSourceTypeTch+"", downloadQueue,
								syncKey, bForRetry, false,	null, sameBatchStopList))
							return true;
						else 
							return motcBackup(cityName, routeIdOnline, downloadSourceTypeTch);
					} else {
						EstimateJsonBuilder jsonBuilder = new EstimateJsonBuilder();
						EstimateJsonBuilder.debug = DEBUG;	
						if(jsonBuilder.downloadOnlineOffline(
									routeIdOnline, outputFile, downloadQueue,
									syncKey, bForRetry, false,
									null, sameBatchStopList))
						{
							return true;
						}
						else
							return motcBackup(cityName, routeIdOnline, downloadSourceTypeTch);
					}

				} else if (cityName.equals("tao")) {
					if (isOverMaxDownloadTime(cityName, downloadSourceTypeTao)) {
						downloadSourceTypeTao = getMaxDownloadTimeAlternative(
								cityName, downloadSourceTypeTao);
					}
					if (downloadSourceTypeTao == -1) {
						setDownloadStatusComplete(routeIdOnline.split("@"));
						return true; // Disable City
					}
					if (downloadSourceTypeTao == 0) {
						EstimateTimeDownloader esd = new EstimateTimeDownloader();
						esd.verbose = DEBUG;
						if (esd.downloadRouteEstimates(
								routeIdOnline, outputFile, downloadQueue,
								syncKey, 1))
						{
							mUrl = esd.lastRequestUrl;
							mOutStr = esd.lastResponse;
							return true;
						}
						else
							return false;
					}
					else if (String.valueOf(downloadSourceTypeTao).startsWith("2")) {
						HttpUtil httpUtil = new HttpUtil();
						HttpUtil.debug = DEBUG;
						if(httpUtil.downloadFromHost(routeIdOnline, downloadQueue, syncKey, 2, downloadSourceTypeTao,"type2"))
							return true;
						return false ; 
					}
					else if (downloadSourceTypeTao == 3) {
						EstimateTimeDownloader esd = new EstimateTimeDownloader();
						esd.verbose = DEBUG;
						if (esd.downloadRouteEstimates(
								routeIdOnline, outputFile, downloadQueue,
								syncKey, 1))
							return true;
						else
							return false;
					} else if (downloadSourceTypeTao == 4
						|| downloadSourceTypeTao == 5) {
						EstimateTimeDownloader esd = new EstimateTimeDownloader();
						esd.verbose = DEBUG;
						if (esd.downloadRouteEstimates(
								routeIdOnline, outputFile, downloadQueue,
								syncKey, 1))
							return true;
						else
							return false;
					} else if (downloadSourceTypeTao == 6) {
						EstimateJsonBuilder jsonBuilder = new EstimateJsonBuilder();
						EstimateJsonBuilder.debug = DEBUG;
						if(jsonBuilder.downloadHost(
								routeIdOnline, outputFile,
								downloadQueue, syncKey, bForRetry, false,
								null, null, sameBatchStopList))
							return true;
						else if (!bForRetry)
							return true;
						else {
							return motcBackup(cityName, routeIdOnline, downloadSourceTypeTao);
						}
					} else {
						EstimateJsonBuilder jsonBuilder = new EstimateJsonBuilder();
						EstimateJsonBuilder.debug = DEBUG;
						if(jsonBuilder.downloadHostMerged(
								routeIdOnline, outputFile, downloadQueue,
								syncKey, bForRetry, false, null, sameBatchStopList))
							return true;
						else
							return motcBackup(cityName, routeIdOnline, downloadSourceTypeTao);
					}

				} else if (cityName.equals("tai") || cityName.equals("hua")
						|| cityName.equals("yil") || cityName.equals("nan")
						|| cityName.equals("chc") || cityName.equals("cyc")
						|| cityName.equals("cyi") || cityName.equals("yun")
						|| cityName.equals("mia") || cityName.equals("hsn")
						|| cityName.equals("hsc") || cityName.equals("pin")) {
					if (isOverMaxDownloadTime(cityName, downloadSourceType)) {
						downloadSourceType = getMaxDownloadTimeAlternative(
								cityName, downloadSourceType);
					}
					if (downloadSourceType == -1) {
						setDownloadStatusComplete(routeIdOnline.split("@"));
						return true; // Disable City
					}
					if (downloadSourceType == 0) {
						EstimateTimeDownloader esd = new EstimateTimeDownloader();
						esd.verbose = DEBUG;
						if (esd.downloadRouteEstimates(
								routeIdOnline, outputFile, downloadQueue,
								syncKey, 1))
						{
							mUrl = esd.lastRequestUrl;
							mOutStr = esd.lastResponse;
							return true;
						}
						else
							return false;
					}
					else if (String.valueOf(downloadSourceType).startsWith("2")) {
						HttpUtil httpUtil = new HttpUtil();
						HttpUtil.debug = DEBUG;
						if(httpUtil.downloadFromHost(routeIdOnline, downloadQueue, syncKey, 2, downloadSourceType,"type2"))
							return true;
						return false ; 
					}
					else if (downloadSourceType == 3) {
						
						EstimateJsonBuilder jsonBuilder = new EstimateJsonBuilder();
						EstimateJsonBuilder.debug = DEBUG;
						if(jsonBuilder.downloadWithDirectionBatch(
								routeIdOnline, outputFile,
								downloadQueue, syncKey, bForRetry, null,
								getDownloadDirectionSet(routeIdOnline),
								sameBatchStopList))
							return true;
						else
							return motcBackup(cityName, routeIdOnline, downloadSourceType);
					} else {
						EstimateJsonBuilder jsonBuilder = new EstimateJsonBuilder();
						EstimateJsonBuilder.debug = DEBUG;
						if (jsonBuilder.downloadWithDirection(routeIdOnline, outputFile, downloadQueue,
								syncKey, bForRetry, null,
								getDownloadDirectionSet(routeIdOnline)))
							return true;
						else
							return motcBackup(cityName, routeIdOnline, downloadSourceType);
					}

				} else if (cityName.equals("pen")) {
					if (isOverMaxDownloadTime(cityName, downloadSourceTypePen)) {
						downloadSourceTypePen = getMaxDownloadTimeAlternative(
								cityName, downloadSourceTypePen);
					}
					if (downloadSourceTypePen == -1) {
						setDownloadStatusComplete(routeIdOnline.split("@"));
						return true; // Disable City
					}
					if (downloadSourceTypePen == 0) {
						EstimateTimeDownloader esd = new EstimateTimeDownloader();
						esd.verbose = DEBUG;
						if (esd.downloadRouteEstimates(
								routeIdOnline, outputFile, downloadQueue,
								syncKey, 1))
						{
							mUrl = esd.lastRequestUrl;
							mOutStr = esd.lastResponse;
							return true;
						}
						else
							return false;
					}
					else if (String.valueOf(downloadSourceTypePen).startsWith("2")) {
						HttpUtil httpUtil = new HttpUtil();
						HttpUtil.debug = DEBUG;
						if(httpUtil.downloadFromHost(routeIdOnline, downloadQueue, syncKey, 2, downloadSourceTypePen,"type2"))
							return true;
						return false ; 
					}
					else if (downloadSourceTypePen == 3) {
						EstimateJsonBuilder jsonBuilder = new EstimateJsonBuilder();
						EstimateJsonBuilder.debug = DEBUG;
						if(jsonBuilder.downloadWithDirectionBatch(
								routeIdOnline, outputFile,
								downloadQueue, syncKey, bForRetry, null,
								getDownloadDirectionSet(routeIdOnline),
								sameBatchStopList))
							return true;
						else 
							return motcBackup(cityName, routeIdOnline, downloadSourceTypePen);
					} else {
						EstimateJsonBuilder jsonBuilder = new EstimateJsonBuilder();
						EstimateJsonBuilder.debug = DEBUG;
						if(jsonBuilder.downloadWithDirection(
							routeIdOnline, outputFile, downloadQueue,
							syncKey, bForRetry, null,
							getDownloadDirectionSet(routeIdOnline)))
							return true;
						else 
							return motcBackup(cityName, routeIdOnline, downloadSourceTypePen);
					}

				} else if (cityName.equals("len")) {
					// len has no source-type switch: it always uses EstimateTimeDownloader and
					// returns false on failure, copying the debug fields unless DontRetry is set.
					EstimateTimeDownloader esd = new EstimateTimeDownloader();
					esd.verbose = DEBUG;
					if (esd.downloadRouteEstimates(
							routeIdOnline, outputFile, downloadQueue,
							syncKey, 1))
					{
						mUrl = esd.lastRequestUrl;
						mOutStr = esd.lastResponse;
						return true;
					}
					else
					{ 
						if(DontRetry)
							return false;
						mUrl = esd.lastRequestUrl;
						mOutStr = esd.lastResponse;
						return false;
					}
				}

				// Generic fetch with a 10-second timeout for TaiwanTrip, London and any other
				// mapped city not handled above. A null body fails the call except for London,
				// which may still try its backup feed.
				outStr = downloadHttpWithRetry(getDataUrl, outputFile, 10000);
				if(outStr == null && dCityName.equals("London")==false)
					return false;
				if (DEBUG) {
					mOutStr = outStr;
				}

				// London results are parsed by LondonBusDataFetcher. During London night hours a
				// missing or unparsed result deletes any file at outputFile and requests the
				// backup URL with a 3-second timeout; if that also returns nothing the id is
				// marked done and true returned.
				if (dCityName.equals("London")) {
					LondonBusDataFetcher rideBus = new LondonBusDataFetcher();
					
					success = false;
					if(!(outStr == null)){
						success = rideBus.parseArrival(cityName, routeIdOnline,
								outStr);
					}
					if (success == false && isLondonNightTime()) {
						File file = new File(outputFile);
						if (file.exists()) {
							file.delete();
						}
						outStr = downloadWithTimeout(LondonBusDataFetcher.getBackupArrivalUrl(onlineRouteId), outputFile);
						if (outStr == null) {
							setDownloadStatus(routeIdOnline);
							return true;
						} else
							rideBus.parseBackupArrival(cityName,
									routeIdOnline, outStr);
					}
					break;
				} else if (parseAndInsertEstimateTime(cityName, routeIdOnline,
						outStr)) { // Online data can be parsed
					break; // JSON Parse successfully
				} else {
					// Reached only when parseAndInsertEstimateTime returns false, meaning
					// getNewestUpdateTime rejected the data; the count then hits 0, the loop ends
					// and the id is still marked done below.
					onlineRetryCount--;
					ReadBusInfoDB.log("**** Try to re-download arrivaltime, routeId=" + routeIdOnline
							+ ", tryCount=" + onlineRetryCount);
				}
			} // onlineRetryCount
			long endTime = System.currentTimeMillis();

			// Marks the id done only if it is still in downloadQueue.
			setDownloadStatus(routeIdOnline);
			return true;
		}
	}

	/**
	 * Splits an id such as "abc123_0" into city "abc", stop code "123" and direction 0, sent as
	 * DirectionID 1 since the service counts from one. Returns the parsed list, or null for a
	 * malformed id, a failed request or any exception.
	 */
	public ArrayList downloadLondonStopArrivalTime(String stopIdOnline,
			String jsonPathFile) {
		try {
			String[] parse = stopIdOnline.split("_");
			if (parse.length == 2) {
				String cityName = parse[0].substring(0, 3);
				String stopCode = parse[0].substring(3);
				int dir = Integer.parseInt(parse[1]);
				dir = dir + 1;
				String getDataUrl = ApiHost.urlScheme(0)
						+ "countdown.api.tfl.gov.uk/interfaces/ura/instant_V1?"
						+ "StopID="
						+ stopCode
						+ "&DirectionID="
						+ dir
						+ "&VisitNumber=1&ReturnList=LineID,"
						+ "EstimatedTime,StopID,DirectionId,RegistrationNumber,StopPointIndicator,DestinationName";
				String outStr = downloadWithTimeout(getDataUrl, jsonPathFile);
				if (outStr != null) {
					LondonBusDataFetcher rideBus = new LondonBusDataFetcher();
					return rideBus.parseStopArrival(cityName, outStr);
				}
			}
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Returns a copy so callers can iterate without holding syncDirKey; null means no directions
	 * were recorded for the route, unlike an empty set.
	 */
	public HashSet getDownloadDirectionSet(String routeId) {
		HashSet retVal = new HashSet();
		try {
			synchronized (syncDirKey) {
				HashSet dirSet = (HashSet) downloadDirectionSet.get(routeId);
				if (dirSet == null) {
					return null;
				} else {
					retVal.addAll(dirSet);
				}
			}
		} catch (Exception e) {
		}
		return retVal;
	}

	/**
	 * True when no queued id has state 0; an empty queue gives true.
	 */
	public boolean getDownloadStatus() {
		boolean bAllDownloaded = true;
		synchronized (syncKey) {
			for (Iterator iterator = downloadQueue.keySet().iterator(); iterator
					.hasNext();) {
				String routeId = (String) iterator.next();
				int state = (Integer) downloadQueue.get(routeId);
				if (state == 0) {
					bAllDownloaded = false;
					break;
				}
			}
			return bAllDownloaded;
		}
	}

	/**
	 * An id not in the queue gives false, so it cannot be mistaken for a finished one.
	 */
	public boolean getDownloadStatus(String routeId) {
		boolean bAllDownloaded = true;
		synchronized (syncKey) {
			Integer state = (Integer) downloadQueue.get(routeId);
			if (state == null)
				return false;
			if (state == 0) {
				bAllDownloaded = false;
			}
			return bAllDownloaded;
		}
	}

	/**
	 * Looks every stop up by its per-stop key and gives false at the first one missing or not
	 * done; stops queued under a bare route id are not found and give false.
	 */
	public boolean getDownloadStatus(ArrayList stopInfoList) {
		boolean bAllDownloaded = true;
		synchronized (syncKey) {

			for (Iterator iterator = stopInfoList.iterator(); iterator
					.hasNext();) {
				StopInfo stopInfo = (StopInfo) iterator.next();
				String routeId = downloadQueueId(stopInfo);
				Integer state = (Integer) downloadQueue.get(routeId);
				if (state == null || state == 0) {
					bAllDownloaded = false;
					break;
				}
			}
			return bAllDownloaded;
		}
	}

	/**
	 * Finds the latest UpdateTime among records of this route by string comparison, which orders
	 * correctly for equal-length ISO-like timestamps. Returns false when that time is more than
	 * 300 seconds from the system clock in either direction, or older than the time already
	 * stored; otherwise stores it and returns true.
	 */
	public boolean getNewestUpdateTime(String cityName,
			String onlineRouteId, JSONArray jsonArray) {
		String currentTime = "";
		String newestRouteId = "";
		for (int i = 0; i < jsonArray.length(); i++) {
			try {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				String subRouteId = "";
				int subRouteLength = RouteDataPreparer.subRouteLength(cityName);
				if (subRouteLength != -1) {
					subRouteId = jsonObject.getString("SubRouteID");
					if (subRouteId.length() > subRouteLength) {
						subRouteId = subRouteId.substring(0, subRouteLength);
					}
					// onlineRouteId here is the id without its city prefix, compared with the
					// truncated SubRouteID.
					if (!subRouteId.equals(onlineRouteId)) {
						continue;
					}
				} else {
					subRouteId = jsonObject.getString("RouteID");
				}

				String updateTime = "";
				try {
					updateTime = jsonObject.getString("UpdateTime");
				} catch (Exception e) {
				}
				// Records without UpdateTime are ignored; if none has one, nothing is checked and
				// the data is accepted.
				if (updateTime.isEmpty())
					continue;
				if (updateTime.compareTo(currentTime) > 0) {
					currentTime = updateTime; // lastest time
					newestRouteId = cityName + subRouteId;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		if (!currentTime.isEmpty()) {
			// current system time
			Date sysDate = new Date();
			// Only values of at least 19 characters are checked against the clock; shorter ones
			// skip straight to the stored-time comparison.
			if (currentTime.length() > 18) {
				String timeStr = currentTime.substring(0, 19)
						.replace("T", " ");
				// SimpleDateFormat uses the JVM default time zone, so the 300-second window
				// assumes the feed's times are in that zone.
				SimpleDateFormat formatter = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				try {
					Date orgTime = formatter.parse(timeStr);
					// Example: data 400 s behind the clock gives diffSecond -400, made positive,
					// above 300, so the data is rejected.
					int diffSecond = (int) ((orgTime.getTime() - sysDate
							.getTime()) / 1000);
					if (diffSecond < 0)
						diffSecond = -1 * diffSecond;
					// Data more than 5 minutes away from system time is rejected
					if (diffSecond > 300) {
						return false;
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			String orgTime = EstimateTimeInfo.getRouteUpdateTime(newestRouteId);
			// Equal times pass, so a repeated response is accepted again.
			if (orgTime != null && currentTime.compareTo(orgTime) < 0)
				return false;
			EstimateTimeInfo.setRouteUpdateTime(newestRouteId, currentTime);
		}
		return true;
	}

	/**
	 * Backup used by the kernel after a primary source fails. A city listed in noMotcBackupCities
	 * gets false. Otherwise the request count is tagged with the city, type and path taken, then
	 * EstimateTimeDownloader is used, or the host when the server config is bad or the city is
	 * listed with "host"; any exception gives false.
	 */
	public boolean motcBackup(String cityName, String routeIdOnline,
			int onlineDataType) {
		try {
			if (noMotcBackupCities.contains(cityName))
				return false;
			if (bServerCfgOk && !noMotcBackupCities.contains(cityName+"host")) {
				MotcApiConfig.addRequestCount(cityName
						+ onlineDataType + ":fail2motc");
				// Backup On MOTC source
				EstimateTimeDownloader esd = new EstimateTimeDownloader();
				esd.verbose = DEBUG;
				return esd.downloadRouteEstimates(
						routeIdOnline, "", downloadQueue, syncKey, 1);
			} else {
				MotcApiConfig.addRequestCount(cityName
						+ onlineDataType + ":fail2host");
				HttpUtil httpUtil = new HttpUtil();
				return httpUtil.downloadFromHost(
						routeIdOnline, downloadQueue, syncKey, 1, 1, "typebackup");
			}
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Sets the global flag first, then marks every id now in the queue as paused; ids queued later
	 * start unpaused.
	 */
	public void pauseDownload() {
		pauseFlag = true;
		ReadBusInfoDB.log("PauseDownload");

		synchronized (syncKey) {
			for (Iterator iterator = downloadQueue.keySet().iterator(); iterator
					.hasNext();) {
				String routeId = (String) iterator.next();
				pauseQueue.put(routeId, true);
			}
		}
	}

	public void removeDownloadDirection(String routeId) {
		try {
			synchronized (syncDirKey) {
				downloadDirectionSet.remove(routeId);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Uses the same per-stop city list as addRouteIdToQueue so the key it removes matches the
	 * queued one.
	 */
	public void removeFromRouteIdDownloadQueue(StopInfo stopInfo) {
		synchronized (syncKey) {
			if (stopInfo.routeId.startsWith("hk")
					|| stopInfo.routeId.startsWith("bar")
					|| stopInfo.routeId.startsWith("bru")
					|| stopInfo.routeId.startsWith("ire")
					|| stopInfo.routeId.startsWith("sin")
					|| isNYCGroupCity(stopInfo.routeId)
					|| isCTAGroupCity(stopInfo.routeId)
					|| isOCTGroupCity(stopInfo.routeId)
					|| stopInfo.routeId.startsWith("cra")
					|| stopInfo.routeId.startsWith("lot")
					|| stopInfo.routeId.startsWith("ptl")) {
				downloadQueue.remove(stopInfo.routeId + "&"
						+ stopInfo.stopLocationId + "&" + stopInfo.stopId);
			} else {
				downloadQueue.remove(stopInfo.routeId);
			}
		}
	}

	/**
	 * Unpauses every id that has a pauseQueue entry and clears the global flag.
	 */
	public void resumeDownload() {
		pauseFlag = false;
		ReadBusInfoDB.log("ResumeDownload");

		synchronized (syncKey) {
			for (Iterator iterator = pauseQueue.keySet().iterator(); iterator
					.hasNext();) {
				String routeId = (String) iterator.next();
				pauseQueue.put(routeId, false);
			}
		}
	}

	/**
	 * Clears the global pauseFlag as well, so scheduled rounds resume for every unpaused id, not
	 * only this one.
	 */
	public void resumeDownload(String routeId) {
		pauseFlag = false;
		ReadBusInfoDB.log("ResumeDownload - "+routeId);

		synchronized (syncKey) {
			if (routeId != null)
				pauseQueue.put(routeId, false);
		}
	}

	/**
	 * Stores the path and interval, resets EstimateJsonBuilder's cookie list and cached routes,
	 * and starts a ScheduledDownloadThread. Each call starts a new thread without stopping an
	 * earlier one. When the first ";"-separated part names a GTFS city, a RealtimeFeed is also
	 * started with the interval in milliseconds.
	 */
	public void scheduleDownloadArrivalInfo(String cityName,
			String jsonPathFile, int schedule) {
		this.downloadFile = jsonPathFile;
		
		EstimateJsonBuilder.cookieList = null;
		EstimateJsonBuilder.cachedRoutes = null;
		
		DownloadEstimateTime.mDownloadInterval = schedule;
		this.mDownloadCityCode = cityName;
		new ScheduledDownloadThread(this, jsonPathFile, schedule).start();
		try {
			if (isSupportedGTFSCity(cityName.split(";")[0])) {
				gtfsScheduler = new RealtimeFeed();
				gtfsScheduler.start2(cityName, schedule * 1000);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Only ids already in the queue are set to 1; an id removed meanwhile is not added back.
	 */
	public void setDownloadStatus(String routeId) {
		synchronized (syncKey) {
			Integer state = (Integer) downloadQueue.get(routeId);
			if (state != null)
				downloadQueue.put(routeId, 1);
		}

	}

	/**
	 * Used with a group id split on "@", marking each member done; an exception stops the rest
	 * silently.
	 */
	public void setDownloadStatusComplete(String[] routeIds) {
		try {
			for (int i = 0; i < routeIds.length; i++) {
				String routeId = routeIds[i];
				setDownloadStatus(routeId);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Sets exitFlag and stops the GTFS feed, then waits at most 2 seconds, 20 checks of 100 ms,
	 * for the scheduled thread to report it ended. A thread in the middle of a download may still
	 * be running after the wait.
	 */
	public void terminateScheduledDownloadThread() {
		try {
			exitFlag = true;
			if(gtfsScheduler!=null)
				gtfsScheduler.stop();
			int count= 0;
			while (bDownloadThreadTerminated == false) {

				Thread.sleep(100);
				count += 100;
				if (count >= 2000) { // Only Wait 2 seconds
					break;
				}
			}
			ReadBusInfoDB.log("DownloadEstimateTime:bDownloadThreadTerminated is set");
		} catch (Exception e) {
		}
	}

	/**
	 * Refreshes every queued id that is not paused, once per interval (in seconds), until
	 * exitFlag is set. The first round waits one interval, since QueueDownloadThread already
	 * downloads the ids when they are queued.
	 */
	static class ScheduledDownloadThread extends Thread {
		DownloadEstimateTime owner;
		String jsonPathFile;
		int interval;

		ScheduledDownloadThread(DownloadEstimateTime owner, String jsonPathFile, int interval) {
			this.owner = owner;
			this.jsonPathFile = jsonPathFile;
			this.interval = interval;
			// Flags are set in the constructor, before start, so addRouteIdToQueue sees the thread
			// as running and does not start another.
			owner.exitFlag = false;
			owner.bDownloadThreadTerminated = false;
		}

		public void run() {
			try {
				while (!owner.exitFlag) {
					// Sleeps interval * 10 steps of 100 ms, checking exitFlag at each step: an
					// interval of 60 gives 600 steps, one minute.
					for (int i = 0; i < interval * 10 && !owner.exitFlag; i++) {
						Thread.sleep(100);
					}
					if (owner.exitFlag)
						break;
					if (owner.pauseFlag)
						continue;
					HashSet routeIds = new HashSet();
					// Copies the ids under syncKey and downloads outside it, so queue changes
					// during a round apply from the next round.
					synchronized (owner.syncKey) {
						routeIds.addAll(owner.downloadQueue.keySet());
					}
					QueueDownloadThread.download(owner, routeIds, jsonPathFile);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Set even after an exception, so addRouteIdToQueue can restart the thread.
			owner.bDownloadThreadTerminated = true;
		}
	}

	/**
	 * Downloads newly queued ids at once. Ids still not done afterwards are tried once more with
	 * bForRetry set, which lets the kernel fall back to the backup sources.
	 */
	static class QueueDownloadThread extends Thread {
		DownloadEstimateTime owner;
		HashSet routeIds;
		String outputFile;

		QueueDownloadThread(DownloadEstimateTime owner, HashSet routeIds, String outputFile) {
			this.owner = owner;
			this.routeIds = routeIds;
			this.outputFile = outputFile;
		}

		public void run() {
			download(owner, routeIds, outputFile);
		}

		/**
		 * Skips ids paused in pauseQueue, downloads the rest, then collects the ones whose state
		 * is still 0 and tries them once more with bForRetry true. Ids removed from the queue
		 * meanwhile are not retried.
		 */
		static void download(DownloadEstimateTime owner, HashSet routeIds, String outputFile) {
			HashSet downloadIds = new HashSet();
			synchronized (owner.syncKey) {
				for (Iterator iterator = routeIds.iterator(); iterator.hasNext();) {
					String routeId = (String) iterator.next();
					if (!Boolean.TRUE.equals(owner.pauseQueue.get(routeId)))
						downloadIds.add(routeId);
				}
			}
			if (downloadIds.isEmpty())
				return;
			// The result is ignored; the queue states decide what is retried.
			owner.multiThreadDownload(downloadIds, outputFile, false);

			HashSet retryIds = new HashSet();
			synchronized (owner.syncKey) {
				for (Iterator iterator = downloadIds.iterator(); iterator.hasNext();) {
					String routeId = (String) iterator.next();
					Integer state = (Integer) owner.downloadQueue.get(routeId);
					if (state != null && state == 0)
						retryIds.add(routeId);
				}
			}
			if (!retryIds.isEmpty()) {
				ReadBusInfoDB.log("Retry download: " + retryIds);
				owner.multiThreadDownload(retryIds, outputFile, true);
			}
		}
	}

	/**
	 * Wraps one kernel call so the pool can return its boolean through a Future.
	 */
	static class DownloadTask implements Callable<Boolean> {
		DownloadEstimateTime owner;
		String routeIdOnline;
		String outputFile;
		boolean bForRetry;

		DownloadTask(DownloadEstimateTime owner, String routeIdOnline, String outputFile, boolean bForRetry) {
			this.owner = owner;
			this.routeIdOnline = routeIdOnline;
			this.outputFile = outputFile;
			this.bForRetry = bForRetry;
		}

		public Boolean call() {
			return owner.downloadArrivalTimeKernel(routeIdOnline, outputFile, bForRetry);
		}
	}

	/**
	 * Plain string order, so "tch10" sorts before "tch9".
	 */
	static class RouteIdComparator implements Comparator {
		public int compare(Object o1, Object o2) {
			return ((String) o1).compareTo((String) o2);
		}
	}
}
