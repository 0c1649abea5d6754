package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.ActivityLogger;
import com.calretro.busquery.util.GPSDistance;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class EstimateFetcher {

	public static final String byteOrderMark = "\uFEFF";

	public static boolean debug = false;
	public static boolean suspendedFlag = true;
	static HashMap routeCache = new HashMap();

	static Pattern routeRowPattern = Pattern
			.compile("<tr class=\"ttego\\d+\"><td><a.*?>(.*?)<\\/a><\\/td><td.*?>(.*?)<\\/td><\\/tr>");

	static Pattern fontPattern = Pattern.compile("<font.*?>(.*?)<\\/font>");

	public boolean busy = false;

	public String lastError = "";

	public HashMap estimateMap = new HashMap();
	public Object lock = new Object();

	// Maps each "carId,lon,lat,..." entry to the id of the nearest stop in the given direction.
	public HashMap matchStopsByGps(ArrayList stops, String[] gpsList, String goBack) {
		HashMap result = new HashMap();

		try {
			for (int i = 0; i < gpsList.length; i++) {
				// Each entry is "carId,lon,lat,x". Entries that are empty or do not have exactly
				// four fields are skipped.
				if (gpsList[i].isEmpty()) {
					continue;
				}

				String[] entry = gpsList[i].split(",");
				if ((entry == null) || (entry.length != 4)) {
					continue;
				}

				String carId = entry[0];
				double lt = Double.parseDouble(entry[2]);
				double lg = Double.parseDouble(entry[1]);

				String bestStopId = null;
				double bestDistance = 999999999999.0;

				for (Iterator iterator = stops.iterator(); iterator.hasNext();) {
					StopInfo details = (StopInfo) iterator.next();

					if (!details.goBack.equals(goBack)) {
						continue;
					}

					// Only stops in the requested direction are compared.
					Double d = GPSDistance.GetDistance(lt, lg, details.lat(), details.log());

					if (d < bestDistance) {
						bestDistance = d;
						bestStopId = details.stopId;
					}
				}

				if (bestStopId != null) {
					// Keyed by stop id, so when two cars share a nearest stop the later one
					// overwrites the earlier.
					result.put(bestStopId, carId);
				}

			}
		} catch (Exception e) {
		}

		// If parsing throws, the matches collected so far are still returned.
		return result;
	}

	/**
	 * Returns true only when the download time limit has been exceeded. Any exception counts as
	 * not expired.
	 */
	public boolean refreshIfExpired(String id, String downloadKey, HashMap map, Object mapLock) {
		try {
			boolean overTime = DownloadEstimateTime.isOverMaxDownloadTime(id, 0);
			if (overTime) {
				if (debug)
					System.out.println("Over maxdownloadtime: " + id);

				markDownloadStatus(downloadKey, map, mapLock);
				return true;
			} else {
				ActivityLogger.record(id + "0");
			}
		} catch (Exception e) {
		}
		return false;

	}

	public boolean loadKinEstimates(String id, String downloadKey, HashMap map, Object mapLock, boolean asyncMode) {
		// Each call replaces the shared map and lock that markStatus and the save methods use.
		this.estimateMap = map;
		this.lock = mapLock;

		String[] ids = id.split("@");
		boolean anyFailure = false;

		for (String kinId : ids) {
			try {
				// The first three characters are the route code and the rest is the route number.
				// An id shorter than three characters throws and counts as a failure.
				String kinRouteCode = kinId.substring(0, 3);
				String routeNumber = kinId.substring(3);
				String esturl = findCachedId("kin", "1")
						+ "yy*apizz*routezz*" + routeNumber
						+ "zz*estimate";
				esturl = buildHttpUrl(esturl);

				int connectTimeout = getConnectTimeout("kin", "1");
				int readTimeout = getReadTimeout("kin", "1");
				// Async calls try once. Synchronous calls use the configured connect timeout and
				// retry count.
				int retryAttempts = 1;
				ActivityLogger.record("kin1");
				if (!asyncMode) {
					int queuedTimeout = getSyncConnectTimeout("kin", "1");
					if (queuedTimeout != 0) {
						connectTimeout = queuedTimeout;
					}
					int limit = getRetryCount("kin", "1");
					retryAttempts = limit;
				}

				ArrayList stopList = ReadStopInfo.getStopInfoByRouteId(kinId);

				int go0Count = 0;
				int go1Count = 0;
				// lowest sequence number of the return direction
				int minBackSequenceNo = 99999;

				ArrayList uniqueGoBackList = new ArrayList();
				for (Iterator iterator = stopList.iterator(); iterator.hasNext();) {
					StopInfo stop = (StopInfo) iterator.next();

					if (stop.sequenceNo < minBackSequenceNo && stop.goBack.equals("1")) {
						minBackSequenceNo = stop.sequenceNo;
					}

					if (stop.goBack.equals("0")) {
						if (!uniqueGoBackList.contains("0"))
							uniqueGoBackList.add("0");
					}
					if (stop.goBack.equals("1")) {
						if (!uniqueGoBackList.contains("1"))
							uniqueGoBackList.add("1");
					}

					if (stop.goBack.equals("0"))
						go0Count++;

					if (stop.goBack.equals("1"))
						go1Count++;
				}

				boolean success = true;

				String body = downloadWithRetries(esturl, downloadKey, "GET", connectTimeout, readTimeout, retryAttempts);
				if (body == null) {
					if (debug)
						System.err.println("download fail: " + esturl);
					success = false;
				}

				if (!success) {
					return false;
				}

				JSONArray estArray = new JSONArray(body);

				if (debug)
					System.out.println(estArray);

				// Every stop in both directions must have exactly one entry. On a mismatch the
				// method returns at once, so markStatus is not called and the remaining ids in the
				// list are not processed.
				if (estArray.length() != go0Count + go1Count) {
					return false;
				}

				ArrayList tmpLists = new ArrayList();
				HashMap tmpmap = new HashMap();
				boolean clearTemp = false;

				for (int i = 0; i < estArray.length(); i++) {
					try {
						JSONObject singleStop = estArray.getJSONObject(i);
						singleStop.getString("StopId");

						int estSeqNo = singleStop.getInt("SeqNo");

						String comeTime = singleStop.getString("ComeTime");
						String dir = "0";
						try {
							// GoBack 1 and 2 become directions "0" and "1". If the field is
							// missing, direction "0" is used.
							dir = singleStop.getInt("GoBack") - 1 + "";
						} catch (Exception e) {
						}

						Integer value = null;
						try {
							value = singleStop.getInt("Value");
						} catch (Exception e) {
						}

						// A non-negative Value is in minutes and is stored in seconds (3 becomes
						// 180). The status codes -2 to -5 pass through unchanged. Any other
						// negative value, or a missing one, stays -1.
						int estValue = -1;
						if (value != null) {
							if (value >= 0)
								estValue = value * 60;
							if (value == -3)
								estValue = -3;
							else if (value == -2)
								estValue = -2;
							else if (value == -4)
								estValue = -4;
							else if (value == -5)
								estValue = -5;
						}

						String carId = "";
						try {
							carId = singleStop.getString("CarId");
						} catch (Exception e) {
						}

						// A car id is kept only alongside a real, non-negative arrival time.
						if (!carId.isEmpty() && (value == null || value < 0))
							carId = "";

						// When there is no estimate but a scheduled ComeTime exists, -98 marks
						// "scheduled time only".
						if (estValue == -1) {
							if (!comeTime.isEmpty())
								estValue = -98;
						}

						// return-direction sequence numbers restart, shift them after the first direction
						if (dir.equals("1")) {
							// The return direction's sequence numbers restart at 1, so they are
							// shifted to follow on from its lowest stored sequence. Example:
							// lowest return sequence 21, SeqNo 3 gives 23. With no
							// return-direction stops the base stays 99999.
							estSeqNo = minBackSequenceNo - 1 + estSeqNo;
						}

						String stopId = findStopIdBySequence(stopList, dir + "", estSeqNo);

						String comeCarId = singleStop.getString("ComeCarId");

						String routeInfoString = "";

						{
							String stopKey = kinRouteCode + stopId;
							try {
								routeInfoString = buildRouteString(stopKey, tmpmap, singleStop, comeCarId, comeTime, carId, value + "", "ESTs",
										"CarId", "est", false);
							} catch (Exception e) {

							}
						}

						// Stored estimates are cleared once, when the first element has parsed
						// this far. An empty array never clears them. A later element that fails
						// leaves them cleared but not replaced.
						if (!clearTemp) {
							EstimateTimeInfo.clear(kinId);
							clearTemp = true;
						}

						if (stopId != null) {
							StopEstimate se = new StopEstimate(stopId,
									estValue, comeTime, carId, "", estSeqNo);
							if (routeInfoString != null
									&& !routeInfoString.isEmpty()) {
								se.routeInfo = routeInfoString;
							}
							tmpLists.add(se);
						}

					} catch (Exception e) {
						// One malformed element discards the whole route's list, so a route is
						// never saved in part.
						success = false;
						break;
					}
				}

				if (success) {
					saveRouteEstimates(kinId, tmpLists);
				} else {
					anyFailure = true;
				}

			} catch (Exception e) {
				anyFailure = true;
			}

			// Runs for every id, including ones whose processing failed.
			markStatus(kinId);
		}

		return !anyFailure;
	}

	public boolean loadTchEstimates(String id, String version, HashMap map,
			Object mapLock, boolean asyncMode, boolean hashOnly, ArrayList busLocations,
			HashMap routeGroups) {
		// The shared map and lock are taken only for a full estimate load, not for hash-only or
		// bus-location calls.
		if (!hashOnly && null == busLocations) {
			this.estimateMap = map;
			this.lock = mapLock;
		}

		if (debug)
			System.out.println("TCH6 Process RouteID:" + id);

		// Grouped plate updates are tried first. Per-route fetching runs only if they report
		// failure or there is at most one group.
		if (routeGroups != null && routeGroups.size() > 1) {
			boolean result = updateEstimatePlates("tch", routeGroups, map,
					mapLock, asyncMode);
			if (result)
				return true;
		}

		ReadBusInfoDB
				.log("TCH6/7 Process Using Single Route:" + id);

		String[] ids = id.split("@");
		boolean failed = false;

		for (String tchId : ids) {
			try {
				boolean isLocalRoute = DateDiff.isLocalRoute(tchId);

				String tchRouteCode = tchId.substring(0, 3);
				String tchRouteId = tchId.substring(3);

				ArrayList stopList = ReadStopInfo.getStopInfoByRouteId(tchId);

				String esturl = findCachedId("tch", "5")
						+ StringDecoder.decode("ENypyc*wexblubsvybyq*lgkrxakpuhnqtll");
				esturl = buildHttpUrl(esturl);

				String body = "{\"operationName\":\"QUERY_DYNAMIC_ROUTE_DATA\",\"variables\":{\"routeId\":"
						+ tchRouteId
						+ ",\"lang\":\"zh\"},\"query\":\"query QUERY_DYNAMIC_ROUTE_DATA($routeId: Int!, $lang: String!) {\\n  route(xno: $routeId, lang: $lang) {\\n    estimateTimes {\\n      ...estimateTimesInfoFragment\\n      __typename\\n    }\\n    buses {\\n      ...busesFragment\\n      __typename\\n    }\\n    __typename\\n  }\\n}\\n\\nfragment estimateTimesInfoFragment on EstimateTimeConnection {\\n  edges {\\n    node {\\n      id\\n      sid\\n      comeTime\\n      goBack\\n      isOperationDay\\n      isSuspended\\n      isConstruction\\n      isEvent\\n      etas {\\n        isLast\\n        busId\\n        etaTime\\n        __typename\\n      }\\n      __typename\\n    }\\n    __typename\\n  }\\n  __typename\\n}\\n\\nfragment busesFragment on RouteBusConnection {\\n  edges {\\n    goBack\\n    node {\\n      id\\n      lat\\n      lon\\n      azimuth\\n      type\\n      driverId\\n      dataTime\\n      status\\n      provider {\\n        id\\n        __typename\\n      }\\n      __typename\\n    }\\n    __typename\\n  }\\n  __typename\\n}\\n\"}";

				if (version.equals("7")) {
					body = "{\"query\":\"\\n\\t\\t{\\n\\t\\t\\troute(xno: "
							+ tchRouteId
							+ ", lang: \\\"zh\\\") {\\n\\t\\t\\t\\testimateTimes {\\n\\t\\t\\t\\t\\tedges {\\n\\t\\t\\t\\t\\t\\tnode {\\n\\t\\t\\t\\t\\t\\t\\tid\\n\\t\\t\\t\\t\\t\\t\\tsid\\n\\t\\t\\t\\t\\t\\t\\tgoBack\\n\\t\\t\\t\\t\\t\\t\\torderNo\\n\\t\\t\\t\\t\\t\\t\\txno\\n\\t\\t\\t\\t\\t\\t\\tcomeTime\\n\\t\\t\\t\\t\\t\\t\\tcomeBusId\\n\\t\\t\\t\\t\\t\\t\\tisSuspended\\n\\t\\t\\t\\t\\t\\t\\tisOperationDay\\n\\t\\t\\t\\t\\t\\t\\tclogType\\n\\t\\t\\t\\t\\t\\t\\tetas {\\n\\t\\t\\t\\t\\t\\t\\t\\tetaTime\\n\\t\\t\\t\\t\\t\\t\\t\\tbusId\\n\\t\\t\\t\\t\\t\\t\\t\\tcountdownTime\\n\\t\\t\\t\\t\\t\\t\\t\\tisLast\\n\\t\\t\\t\\t\\t\\t\\t}\\n\\t\\t\\t\\t\\t\\t}\\n\\t\\t\\t\\t\\t}\\n\\t\\t\\t\\t}\\n\\t\\t\\t\\tbuses {\\n\\t\\t\\t\\t\\tedges {\\n\\t\\t\\t\\t\\t\\tgoBack\\n\\t\\t\\t\\t\\t\\tnode {\\n\\t\\t\\t\\t\\t\\t\\tid\\n\\t\\t\\t\\t\\t\\t\\tlat\\n\\t\\t\\t\\t\\t\\t\\tlon\\n\\t\\t\\t\\t\\t\\t\\ttype\\n\\t\\t\\t\\t\\t\\t\\tdriverId\\n\\t\\t\\t\\t\\t\\t\\tcapacity\\n\\t\\t\\t\\t\\t\\t\\tdataTime\\n\\t\\t\\t\\t\\t\\t\\tstatus\\n\\t\\t\\t\\t\\t\\t\\tdutyStatus\\n\\t\\t\\t\\t\\t\\t\\tisCrowded\\n\\t\\t\\t\\t\\t\\t\\tazimuth\\n\\t\\t\\t\\t\\t\\t\\tprovider {\\n\\t\\t\\t\\t\\t\\t\\t\\tid\\n\\t\\t\\t\\t\\t\\t\\t\\tname\\n\\t\\t\\t\\t\\t\\t\\t}\\n\\t\\t\\t\\t\\t\\t}\\n\\t\\t\\t\\t\\t}\\n\\t\\t\\t\\t}\\n\\t\\t\\t}\\n\\t\\t}\\n\\t\\t\"}";
				}

				if (debug) {
					System.out.println(body);
				}

				boolean success = true;
				String responseJson;

				int connectTimeoutMs = getConnectTimeout("tch", "5");
				int readTimeoutMs = getReadTimeout("tch", "5");
				// Async calls allow three attempts. Synchronous calls use the configured retry
				// count.
				int retries = 3;
				if (!asyncMode) {
					int limit = getSyncConnectTimeout("tch", "5");
					if (limit != 0) {
						connectTimeoutMs = limit;
					}
					limit = getRetryCount("tch", "5");
					retries = limit;
				}
				ActivityLogger.record("tch" + version);

				responseJson = fetch(esturl, "", "POST", connectTimeoutMs,
						readTimeoutMs, retries, body, true,
						"application/json");
				if (responseJson == null) {
					if (debug)
						System.err.println("download fail: " + esturl);
					success = false;
				}
				if (!success)
					return false;

				JSONObject busInfo = new JSONObject(responseJson);

				if (debug)
					System.out.println(busInfo);

				String nodeKey = "estimateTimes";
				// Bus-location mode reads the buses edges instead of estimate times.
				if (busLocations != null)
					nodeKey = "buses";

				JSONArray nodeArray = null;
				try {
					nodeArray = busInfo.getJSONObject("data")
							.getJSONObject("route").getJSONObject(nodeKey)
							.getJSONArray("edges");
				} catch (Exception e) {
				}
				if (nodeArray == null)
					return false;

				// Stored estimates are cleared only after a usable response arrives, and only in
				// full mode.
				if (!hashOnly && null == busLocations)
					EstimateTimeInfo.clear(tchId);

				ArrayList tmpLists = new ArrayList();
				HashMap plateMap = new HashMap();
				HashMap tmpmap = new HashMap();

				int seqNo = 1;

				for (int i = 0; i < nodeArray.length(); i++) {
					JSONObject request = nodeArray.getJSONObject(i).getJSONObject("node");

					if (busLocations != null) {
						try {
							String busId = request.getString("id");
							double lt = request.getDouble("lat");
							double lg = request.getDouble("lon");
							// Direction comes from the edge rather than the node and is shifted
							// from 1/2 to 0/1.
							int go = Integer.parseInt(nodeArray.getJSONObject(i)
									.get("goBack").toString()) - 1;

							String azimuth = request.get("azimuth").toString();
							BusLocationInfo bi = new BusLocationInfo(busId, lt,
									lg, go, "0", azimuth);
							busLocations.add(bi);
						} catch (Exception e) {

						}
						continue;
					}

					int goBackInt = 0;
					try {
						goBackInt = request.getInt("goBack") - 1;
					} catch (Exception e) {

					}
					String stopId = "";
					try {
						stopId = request.get("sid").toString();
					} catch (Exception e) {

					}

					// the first eta entry gives the arriving bus and its time
					String etaBusId = "";
					String etaStr = null;
					try {
						JSONArray etaArray = request.getJSONArray("etas");
						if (etaArray.length() > 0) {
							JSONObject etaObj = etaArray.getJSONObject(0);
							etaBusId = etaObj.getString("busId");
							try {
								etaStr = etaObj.get("etaTime").toString();
							} catch (Exception e) {

							}
						}
					} catch (Exception e) {

					}

					String comeTime = request.getString("comeTime");

					int timeCompact = -1;
					// If isSuspended is missing, the operation-day check is skipped as well.
					boolean checkOperationDay = true;
					try {
						boolean isSuspended = request.getBoolean("isSuspended");
						// The come time is blanked so that a suspended stop is not later turned
						// into -98.
						if (isSuspended && suspendedFlag) {
							timeCompact = -3;
							comeTime = "";
						}
					} catch (Exception e) {
						checkOperationDay = false;
					}
					if (checkOperationDay && timeCompact == -1) {
						try {
							boolean isOperationDay = request
									.getBoolean("isOperationDay");
							if (!isOperationDay)
								timeCompact = -4;
						} catch (Exception e) {

						}
					}

					String routeInfoString = "";
					try {
						routeInfoString = buildRouteString(tchRouteCode + stopId, plateMap, request, "", comeTime, etaBusId, etaStr, "etas",
								"busId", "etaTime", false);
					} catch (Exception e4) {

					}

					// A real eta overrides the suspended and non-operating codes. Positive minutes
					// become seconds (5 becomes 300), while 0 and negatives are kept. If parsing
					// fails, the earlier code stays.
					if (etaStr != null && !etaStr.equals("null") && !etaStr.isEmpty()) {
						try {
							timeCompact = Integer.parseInt(etaStr);
						} catch (Exception e) {

						}
						if (timeCompact > 0)
							timeCompact *= 60;
					} else if (comeTime != null) {
						if (!comeTime.isEmpty()) {
							timeCompact = -98;
						}
					}

					// Local routes report "no estimate" instead of "scheduled time only".
					if (timeCompact == -98 && isLocalRoute)
						timeCompact = -1;

					String carId = etaBusId == null ? "" : etaBusId;

					// The key adds the direction, for example route code + sid + "_1", so the same
					// sid in both directions stays separate.
					String stopKey = tchRouteCode + stopId + "_" + goBackInt;
					containsStop(stopList, stopKey);
					tmpmap.put(stopKey, routeInfoString);
					// A plate entry stored under the key without direction is moved to the key
					// with direction.
					String v = (String) plateMap.get(tchRouteCode + stopId);
					if (v != null) {
						plateMap.put(stopKey, v);
						plateMap.remove(tchRouteCode + stopId);
					}
					StopEstimate se = new StopEstimate(stopKey, timeCompact, comeTime,
							carId, "", seqNo);
					se.routeInfo = routeInfoString;
					tmpLists.add(se);
					seqNo++;
				}

				// bus locations are only read for the first route
				if (busLocations != null) {
					return true;
				}

				if (!hashOnly) {
					saveEstimateTimelatest(tchId, tmpLists, false, false, true);
				}

				// The cache is updated even in hash-only mode.
				putCache(tchId, tmpmap);

				EstimateTimeInfo.clearEstimatePlateNum(tchId);
				EstimateTimeInfo.setEstimatePlateNum(tchId, plateMap);

			} catch (Exception e) {
				e.printStackTrace();
				failed = true;
			}
			// Status is marked only when a map and lock were supplied by an earlier full load.
			if (!hashOnly && this.lock != null && this.estimateMap != null) {
				markStatus(tchId);
			}
		}

		return !failed;
	}
}
