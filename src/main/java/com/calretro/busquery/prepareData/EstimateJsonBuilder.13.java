package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Groups routes that share a source prefix into one batched estimate request. Repeats of the same
 * batch within 6 seconds are suppressed across all callers.
 */
public class EstimateJsonBuilder {

	public static final String byteOrderMark = "\uFEFF";
	public static boolean debug;
	public boolean busy = false;
	public String lastError = "";
	public HashMap estimateMap = new HashMap();
	public Object lock = new Object();

	static Pattern routeRowPattern = Pattern.compile("<tr class=\"ttego\\d+\"><td><a.*?>(.*?)<\\/a><\\/td><td.*?>(.*?)<\\/td><\\/tr>");
	static Pattern backPattern = Pattern.compile("<tr class=\"tteback\\d+\"><td><a.*?>(.*?)<\\/a><\\/td><td.*?>(.*?)<\\/td><\\/tr>");
	static Pattern fontPattern = Pattern.compile("<font.*?>(.*?)<\\/font>");

	static HashMap cache2 = new HashMap();
	public static Long cacheTime = null;

	/**
	 * Batch key mapped to the time it was first processed. It is read and written only under
	 * batchLock.
	 */
	public static HashMap batchProcessTimes = new HashMap();
	public static Object batchLock = new Object();

	public static String routeSpec = "tch,ksn,tao,tch1,ksn1,tao1,int,hsn,hsc,yil,yun,chc,cyi,cyc,nan,mia,hua,tai,pin,tan,kin,kee,tpe,ntp";
	public static HashMap minStopCounts = new HashMap();

	public boolean downloadSameBatch(String fetchType, HashMap sourceRouteMap,
			HashMap outputMap, Object resultLock, boolean localOnly,
			String subFetchType) {
		String fetchKey = fetchType;
		if (subFetchType != null) {
			fetchKey = fetchKey + subFetchType;
		}
		// This is a plain substring test on the comma list, so a key matches wherever its text
		// appears in routeSpec.
		if (routeSpec.contains(fetchKey) == false) {
			return false;
		}
		// Any of these markers moves the batch onto the local-only download branch.
		boolean localOnlyFlag = routeSpec.contains("usemotc=1");
		if (routeSpec.contains(fetchKey + "motc")) {
			localOnlyFlag = true;
		};
		if (routeSpec.contains(fetchKey + "host")) {
			localOnlyFlag = true;
		}; // force downloaded by host server
		StringBuilder routeBatchBuilder = new StringBuilder();
		HashSet processedRouteKeys = new HashSet();
		Iterator keyIt = sourceRouteMap.keySet().iterator();
		while (keyIt.hasNext()) {
			String routeKey = (String) keyIt.next();
			boolean startsWithPrefix = routeKey.startsWith(fetchType);
			if (startsWithPrefix == false) { continue; }
			String routeValue = (String) sourceRouteMap.get(routeKey);
			if (routeBatchBuilder.toString().isEmpty() == false) {
				routeBatchBuilder.append("@");
			}
			routeBatchBuilder.append(routeValue);
			processedRouteKeys.add(routeKey);
		}
		// Use 2 when minStopCounts is null or has no entry for fetchKey. A batch with fewer
		// matching routes than this is not handled here.
		Integer minStopCountObj = (minStopCounts != null)
				? ((Integer) minStopCounts.get(fetchKey))
				: Integer.valueOf(2);
		if (minStopCountObj == null) {
			minStopCountObj = 2;
		}

		if (processedRouteKeys.size() < minStopCountObj.intValue()) {
			return false;
		}

		String currentBatchKey = routeBatchBuilder.toString();
		if (currentBatchKey.isEmpty()) {
			return false;
		}

		boolean batchAlreadyProcessed = false;
		String encodedRouteList = null;
		// check whether the same batch was processed recently
		synchronized (batchLock) {
			Date batchProcessedDate = (Date) batchProcessTimes.get(currentBatchKey);
			if (batchProcessedDate != null) {
				long elapsedMs = (new Date()).getTime()
						- batchProcessedDate.getTime();
				if (elapsedMs < 6000L) {
					batchAlreadyProcessed = true;
					if (debug) {
					System.out.println(
						"sameBatch been processed: " + elapsedMs
								+ " " + currentBatchKey);
					}
				}
			}

			// The timestamp is written only when the batch is not a repeat, so the 6000 ms window
			// counts from the first run and is not extended by later duplicates.
			if (batchAlreadyProcessed == false) {
				batchProcessTimes.put(currentBatchKey, new Date());
			}

			// A null station JSON sends tch/tao/ksn down the local-only branch.
			if ((localOnlyFlag == false) && (subFetchType == null)
					&& ((fetchType.equals("tch"))
							|| (fetchType.equals("tao"))
							|| (fetchType.equals("ksn")))) {
				encodedRouteList = buildStationJson(currentBatchKey);
				if (encodedRouteList == null) {
					localOnlyFlag = true;
				}
			}

			if ((localOnlyFlag == false) && (subFetchType == null) && ((fetchType.equals("kee")) || (fetchType.equals("tan")))) {
				HashSet stopIdSet = this.collectStopNames(currentBatchKey);
				// Skip the batch when there are at least as many distinct stop names as routes.
				if (stopIdSet.size() >= processedRouteKeys.size()) {
					String skipLogMessage = "no process batch: kee/tan stopname list size >= routeId size: " + stopIdSet + "," + currentBatchKey;
					ReadBusInfoDB.log(skipLogMessage);
					if (debug) {
						System.out.println(skipLogMessage);
					}
					// Drop the timestamp recorded above, so this rejected batch is not treated as
					// already processed for the next 6 s.
					batchProcessTimes.remove(currentBatchKey);
					return false;
				}
			}

			if ((localOnlyFlag == false) && (subFetchType == null) && ((fetchType.equals("tpe")) || (fetchType.equals("ntp")))) {
				HashSet routeIdSet = this.collectStationIds(currentBatchKey);
				if (routeIdSet.size() >= processedRouteKeys.size()) {
					String skipLogMessage = "no process batch: tpe/ntp stopid list size >= routeId size: " + routeIdSet + "," + currentBatchKey;
					ReadBusInfoDB.log(skipLogMessage);
					if (debug) {
						System.out.println(skipLogMessage);
					}
					batchProcessTimes.remove(currentBatchKey);
					return false;
				}
			}

		} // synchronized
		
		// A recent duplicate still reports true, so the caller treats it as handled.
		if (batchAlreadyProcessed) {
			if (debug) {
				System.out.println("SameBatch the same not processed!!");
			}
			return true;
		} // same batchlist already being processed

		if (debug) {
			System.out.println("Process sameBatch:" + currentBatchKey);
		}
		ReadBusInfoDB.log("Processing sameBatch:" + currentBatchKey);

		// && binds tighter than ||, so the subFetchType "1" test applies only to the
		// kin/tch/tao/ksn group. The other listed prefixes, and any local-only batch, take this
		// branch whatever subFetchType is.
		if ((localOnlyFlag) || (fetchType.equals("int")) || (fetchType.equals("tai"))
				|| (fetchType.equals("hua")) || (fetchType.equals("yil"))
				|| (fetchType.equals("nan")) || (fetchType.equals("chc"))
				|| (fetchType.equals("cyc")) || (fetchType.equals("cyi"))
				|| (fetchType.equals("yun")) || (fetchType.equals("mia"))
				|| (fetchType.equals("hsn")) || (fetchType.equals("hsc"))
				|| (fetchType.equals("pin"))
				|| (subFetchType != null)
						&& (subFetchType.equals("1"))
						&& ((fetchType.equals("kin"))
								|| (fetchType.equals("tch"))
								|| (fetchType.equals("tao"))
								|| (fetchType.equals("ksn")))) {
			StringBuilder hostRouteBuilder = new StringBuilder();
			// This joins the route keys, not the values that make up currentBatchKey.
			Iterator hit = processedRouteKeys.iterator();
			while (hit.hasNext()) {
				String hostRouteStr = (String) hit.next();
				if ((hostRouteBuilder.toString().isEmpty() == false)) {
					hostRouteBuilder.append("@");
				}
				hostRouteBuilder.append(hostRouteStr);
			}

			ReadBusInfoDB.log(routeSpec);
			if ((DownloadEstimateTime.bServerCfgOk == false)
				|| (routeSpec.contains(fetchKey + "host"))
			) {
				ReadBusInfoDB
						.log("Download SameBatch from HostServer" + hostRouteBuilder);
				String hostCacheKey = "samebatchhost" + fetchKey;
				// A true result ends the call without downloading.
				boolean refreshed = refreshIfExpired(hostCacheKey, currentBatchKey,
						outputMap, resultLock);
				if (refreshed) {
					return true;
				}
				HttpUtil httpUtil = new HttpUtil();
				return httpUtil.downloadFromHost(hostRouteBuilder.toString(), outputMap,
						resultLock, 2, 1, "SameBatchHost");
			}
			else {
				String motcCacheKey = "samebatchmotc" + fetchKey;
				boolean refreshed = refreshIfExpired(motcCacheKey, currentBatchKey,
						outputMap, resultLock);
				if (refreshed) {
					return true;
				}
				EstimateTimeDownloader estimateDownloader = new EstimateTimeDownloader();
				estimateDownloader.verbose = debug;
				return estimateDownloader.downloadRouteEstimates(
						hostRouteBuilder.toString(), "", outputMap,
						resultLock, 1);
			}
		}
		else if (subFetchType == null && (fetchType.equals("kee"))) {
			return importKeeEstimateTimes(currentBatchKey, outputMap,
					resultLock, localOnly);
		} else if (subFetchType == null && (fetchType.equals("tan"))) {
			return this.downloadTanRoutes(currentBatchKey, outputMap,
					resultLock, localOnly);
		} else if (subFetchType == null && (fetchType.equals("tpe") || fetchType.equals("ntp"))) {
			return fetchStationBatch(currentBatchKey, outputMap,
			resultLock);
		} else if (subFetchType == null
				&& ((fetchType.equals("tch")) || (fetchType.equals("tao"))
				|| (fetchType.equals("ksn")))) {
			// These overwrite the instance fields that markStatus relies on further down.
			estimateMap = outputMap;
			lock = resultLock;
			String[] routeArr = currentBatchKey.split("@");
			// The request type comes from the first three characters of the first route value in
			// the batch.
			String types = currentBatchKey.substring(0, 3);
			JSONArray est2Arr = null;
			boolean downloaded = false;

			// read parameters
			String host;
			
			int connTimeout;
			int readTimeout;
			int dlTry;
			int httpRc;
			try {
				if (types.equals("tch")) {
					host = buildHttpUrl(findCachedId("tch", "5")
							+ StringDecoder
									.decode("ENytyk*denbcursyyhyc*tgurtagpvhiqclo"));
					connTimeout = readIntField1("tch", "5");
					readTimeout = readIntField2("tch", "5");
					// A local-only call always uses 2 tries. Otherwise a nonzero readIntField4
					// value replaces the connect timeout.
					if (localOnly) {
						dlTry = 2;
					} else {
						int dlRate = readIntField4("tch", "5");
						if (dlRate != 0) {
							connTimeout = dlRate;
						}
						dlTry = readIntField3("tch", "5");
					}
				} else if (types.equals("tao")) {
					host = buildHttpUrl(findCachedId("tao", "6")
							+ StringDecoder
									.decode("ENytyk*denbcursyyhyc*tgurtagpvhiqclo"));
					connTimeout = readIntField1("tao", "6");
					readTimeout = readIntField2("tao", "6");
					if (localOnly) {
						dlTry = 2;
					} else {
						int dlRate = readIntField4("tao", "6");
						if (dlRate != 0) {
							connTimeout = dlRate;
						}
						dlTry = readIntField3("tao", "6");
					}
				} else if (types.equals("ksn")) {
					host = buildHttpUrl(findCachedId("ksn", "5")
							+ StringDecoder
									.decode("ENybys*hicbgugsqybyq*igkrvajpthnqfli"));
					connTimeout = readIntField1("ksn", "5");
					readTimeout = readIntField2("ksn", "5");
					if (localOnly) {
						dlTry = 2;
					} else {
						int dlRate = readIntField4("ksn", "5");
						if (dlRate != 0) {
							connTimeout = dlRate;
						}
						dlTry = readIntField3("ksn", "5");
					}
				} else {
					return false;
				}

				String stopDataKey = "samebatch" + types;
				boolean refreshed = refreshIfExpired(stopDataKey, currentBatchKey,
						outputMap, resultLock);
				if (refreshed) {
					return true;
				}

				if ((types.equals("tch")
						&& (DownloadEstimateTime.downloadSourceTypeTch == 7))) {
					est2Arr = fetchStationRoutes(host, routeArr, encodedRouteList,
							connTimeout, readTimeout, dlTry);
				} else {
					String postData;

					postData = "{\"operationName\":\"QUERY_PASSED_ROUTES_ESTIMATE_TIMES\",\"variables\":{\"lang\":\"zh\",\"targets\":"
							+ encodedRouteList
							+ "},\"query\":\"query QUERY_PASSED_ROUTES_ESTIMATE_TIMES($targets: [EstimateStationInput!]!) {\\n  stationEstimates(targets: $targets) {\\n    ...estimateTimesFragment\\n    __typename\\n  }\\n}\\n\\nfragment estimateTimesFragment on StationEstimateConnection {\\n  edges {\\n    node {\\n      id\\n   sid\\n  xno\\n   goBack\\n      comeTime\\n      isSuspended\\n      isConstruction\\n      isEvent\\n      isOperationDay\\n      etas {\\n        etaTime\\n        isLast\\n        __typename\\n      }\\n      __typename\\n    }\\n    __typename\\n  }\\n  __typename\\n}\\n\"}";
					if (debug) {
						System.out.println(postData);
					}
					ReadBusInfoDB.log(postData);
					JSONObject dataObj;
					String httpData = null;
					// CDATA handling is turned on for tch and tao and off for ksn.
					boolean useCDATA = ((types.equals("ksn")) == false);
					httpData = fetch(host, "", "POST", connTimeout,
							readTimeout, dlTry, postData, useCDATA,
							"application/json");

					if (httpData == null) {
						if (debug) {
							System.err.println(
									"download fail: " + host);
						}
						httpRc = 0;
					} else {
						httpRc = 1;
					}

					// A failed download still marks the batch status and counts as handled.
					if (httpRc == 0) {
						markDownloadStatus(currentBatchKey, outputMap,
								resultLock);
						return true;
					}

					dataObj = new JSONObject(httpData);
					if (debug) {
						System.out.println(dataObj);
					}

					try {
						est2Arr = dataObj.getJSONObject("data")
								.getJSONObject("stationEstimates")
								.getJSONArray("edges");
					} catch (Exception ee) {
						ee.printStackTrace();
						est2Arr = null;
					}
				}
				downloaded = true;
			}
			catch (Exception e) {
				est2Arr = null;
			}

			// Missing "data.stationEstimates.edges" also marks the status and ends the call.
			if (downloaded && est2Arr == null) {
				try {
					markDownloadStatus(currentBatchKey, outputMap,
							resultLock);
					return true;
				} catch (Exception e) {
				}
			}
			
			// parse json
			HashSet routeSet = new HashSet();
			for (String routeArrElm : routeArr) {
				try {
					// A route value has the form "<prefix><routeId>&<3
					// chars><stopId>_...&<goBack>". For example, "tch123&tch456_0&0" gives route
					// id "123", stop "456" and goBack "0". Fewer than three parts throws, which
					// skips only this route.
					String[] elements = routeArrElm.split("&");
					String routeKeyPart = elements[0];
					String routePrefix = routeKeyPart.substring(0, 3);
					String routeIdPart = routeKeyPart.substring(3);
					String stopPart = elements[1].split("_")[0]
							.substring(3);
					String goBackPart = elements[2];
					// Estimates are cleared only once per route key in this batch, so several
					// stops of the same route add up instead of overwriting each other.
					if (routeSet.contains(routeKeyPart) == false) {
						EstimateTimeInfo.clear(routeKeyPart);
						routeSet.add(routeKeyPart);
					}

					boolean isLondon = DateDiff.isLondonRoute(routeKeyPart);
					ArrayList stopArr = ReadStopInfo
							.getStopInfoByRouteId(routeKeyPart);
					ArrayList etdArr = new ArrayList();
					HashMap stopNames = new HashMap();
					JSONObject obj;
					int seq = 1;
					for (int i = 0; i < est2Arr.length(); i++) {
						obj = est2Arr.getJSONObject(i);
						JSONObject node = obj.getJSONObject("node");
						int goBack = 0;
						try {
							// The response's goBack is 1-based and is shifted to match the 0-based
							// goBackPart. When the field is missing it stays 0.
							goBack = node.getInt("goBack") - 1;
						} catch (Exception e) {				
						}
						String stopno = "";
						try {
							stopno = node.get("sid").toString();
						} catch (Exception e) {				
						}
						if (node.get("xno").toString().equals(routeIdPart)
								&& (stopno.equals(stopPart)
										&& ((Integer.toString(goBack))
												.equals(goBackPart)))) {
							String comeTime = "";
							try {
								comeTime = node.getString("comeTime");
							} catch (Exception e) {				
							}
							Boolean isSuspended = null;
							try {
								isSuspended = node.getBoolean("isSuspended");
							} catch (Exception e) {				
							}
							String eta = null;
							JSONArray etaArr = node.getJSONArray("etas");
							if (etaArr.length() > 0) {
								JSONObject etaObj = etaArr.getJSONObject(0);
								eta = etaObj.get("etaTime").toString();
								Boolean isLast = etaObj
										.getBoolean("isLast");
								if (isLast) {
									eta = "-3"; // last bus
								}
							}

							if ((eta == null) && (comeTime.isEmpty())
									&& (isSuspended != null)
									&& (isSuspended == true)) {
								eta = "-3";
							}
							int min;
							// Result codes: -1 means no estimate, -98 means only comeTime is
							// known, and -3 means last bus or suspended. Positive minutes become
							// seconds, so eta "5" gives 300. Zero and negative values pass through
							// unchanged.
							if ((eta == null) || (eta.equals("null"))
									|| (eta.isEmpty())) {
								if ((comeTime == null)
										|| (comeTime.isEmpty())) {
									min = -1; // no eta
								} else {
									min = -98; // eta by comeTime
								}
							} else {
								min = -1;
								try {
									min = Integer.parseInt(eta);
								} catch (Exception e) {
								}
								if (min > 0) {
									min *= 60;
								}
							}
							// London routes do not use the comeTime-only code.
							if ((min == -98) && (isLondon)) {
								min = -1;
							}

							// The id has the form "<prefix><stopno>_<goBack>", for example
							// "ksn456_1". For ksn it is replaced by the matching stop's own id
							// when one is found.
							String id = routePrefix + stopno + "_"
									+ goBack;
							if ((routePrefix.equals("ksn"))) {
								// map to the stop id of this route
								StopInfo findStopInfo = findStopByPrefix(
										stopArr,
										Integer.toString(goBack), id);
								if (findStopInfo != null) {
									id = findStopInfo.stopId;
								}
							}
							String stopName = (String) stopNames
									.get(routePrefix + stopno);
							if (stopName != null) {
								stopNames.put(id, stopName);
								stopNames.remove(routePrefix + stopno);
							}
							StopEstimate etd = new StopEstimate(id,
									min, comeTime, "", "", seq++);
							etd.remark = "";
							etdArr.add(etd);
						}
					}
					// Status is marked even when no node matched this route.
					if (etdArr.size() > 0) {
						saveEstimates(routeKeyPart, etdArr, false, false, true);
					}

					if (lock != null && estimateMap != null) {
						markStatus(routeKeyPart);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return true;
		}
		return false;
	}

	public boolean parseLondonEstimates(ArrayList stopArr, String routeId,
			String json, ArrayList outBusLocList) {
		boolean isFound = false;
		JSONObject obj;
		JSONArray stopROArr = null;
		JSONArray busROArr = null;
		try {
			obj = new JSONObject(json);
			stopROArr = obj.getJSONArray("Stop");
			busROArr = obj.getJSONArray("Bus");
		} catch (Exception e1) {
			// Without both a "Stop" and a "Bus" array the result is false and nothing is changed.
			return isFound;
		}
		HashMap stopIdBusNum = new HashMap();
		try {
			for (int j = 0; j < busROArr.length(); j++) {
				JSONObject jB = busROArr.getJSONObject(j);
				String[] a1 = jB.getString("a1").split(",");
				String[] a2 = jB.getString("a2").split(",");
				// Skip buses whose a1 or a2 field 3 is "2" or field 4 is "99".
				if (a1[3].equals("2") || (a1[4].equals("99")) || a2[3].equals("2") || (a2[4].equals("99"))) {
					continue;
				}
				StopInfo stop = findStopByCode(stopArr, a2[7]);
				if (stop == null) {
					continue;
				}
				String stopId = stop.stopId;
				String busNumber = jB.getString("num");
				if (jB.getString("type").equals("1")) {
					// Buses of type "1" are tagged with "@@". The tag is removed again for
					// location entries.
					busNumber = "@@" + busNumber;
				}
				String idBusNum = (String) stopIdBusNum.get(stopId);
				// Several buses at one stop are joined with newlines.
				idBusNum = ((idBusNum != null) ? (idBusNum + "\n") : "")
							+ busNumber;
				stopIdBusNum.put(stopId, idBusNum);
				try {
					// Latitude comes from field 8 and longitude from field 7.
					double lat = Double.parseDouble(a1[8]);
					double lon = Double.parseDouble(a1[7]);
					if (outBusLocList != null) {
						if (busNumber != null && !busNumber.isEmpty()) {
							busNumber = busNumber.replace("@@", "");
							BusLocationInfo buslocation = new BusLocationInfo(
									busNumber, lat, lon, Integer.parseInt(stop.goBack), "0", "0");
							outBusLocList.add(buslocation);
						}
					}
				} catch (Exception ee) {
				}
			}
		} catch (Exception e) {
		}

		// A call that collects locations returns here and leaves the stored estimates untouched.
		if( outBusLocList != null) {
			return true;
		}

		boolean isFirst = false;
		for (int i = 0; i < stopROArr.length(); i++) {
			try {
				JSONObject stopObj = stopROArr.getJSONObject(i);
				String[] stopFields = stopObj.getString("n1").split(",");
				String rNo = stopFields[1];

				String sSeq = stopFields[7];
				int seq = -1;
				try {
					if(!sSeq.isEmpty()) {
						seq = Integer.parseInt(sSeq);
					}
					if( seq >= 0 ) {
						// The value is rounded down to a multiple of 60, so 125 gives 120. An
						// empty or unparsable value stays -1.
						seq = (int)Math.floor( seq/60) * 60; // round down to whole minutes
					}				
				}
				catch (Exception ex) {
				}
				// The route is cleared once, at the first stop entry that parses, even if that
				// stop is not found.
				if (isFirst == false) {
					EstimateTimeInfo.clear(routeId);
					isFirst = true;
				}
				StopInfo stop = findStopByCode(stopArr, rNo);
				if (stop != null) {
					String stopId = stop.stopId;
					String busNumbers = (String) stopIdBusNum.get(stopId);
					EstimateTimeInfo.insertLondonEstimateTime(routeId, stopId,
						busNumbers == null ? "" : busNumbers, "", "", seq,
						null);
					isFound = true;
				}
			} catch (Exception ee) {
			}
		}
		return isFound;
	}

	public HashMap fetchFareTable(String routeId, String fromStopId,
			String toStopId, String lang2) {
		HashMap fareMap = new HashMap();
		try {
			String routeIdPart = routeId.substring(3);
			String host;
			int connTimeout;
			int readTimeout;
			host = findCachedId("tao", "5")
					+ "yy*NewTaoyuanyy*NewAPIyy*APIyy*Fare_V2.ashx";
			host = buildHttpUrl(host);
			// The suffix after "_" and the 3-character prefix are removed to get the bare stop
			// number.
			String fromStopPart = fromStopId.split("_")[0].substring(3);
			String toStopPart = toStopId.split("_")[0].substring(3);
			String url = host + "?RouteId=" + routeIdPart + "&FromStopId="
					+ fromStopPart + "&ToStopId=" + toStopPart;
			connTimeout = readIntField1("tao", "5");
			readTimeout = readIntField2("tao", "5");
			String key = "taofare";
			// A true result returns an empty map without downloading.
			boolean refreshed = refreshIfExpired(key, null, null, null);
			if (refreshed) {
				return fareMap;
			}
			String httpData = this.downloadWithRetries(url, "f.base", "GET",
					connTimeout, readTimeout, 1);
			if (httpData == null) {
				if (debug) {
					System.err.println("download fail: " + host);
				}
				return null; // retry on next cycle
			}
			JSONObject obj = new JSONObject(httpData);
			int full = obj.getInt("full");
			int eFull = obj.getInt("e-full");			
			int reduced = obj.getInt("reduced");
			int eReduced = obj.getInt("e-reduced");
			int owl = obj.getInt("senior");
			int eOwl = obj.getInt("e-senior");
			ArrayList fareList = new ArrayList();
			// Any lang2 containing "en" gets English labels. Each of the six entries reads
			// "000<label>_<price>_0_@".
			if (lang2.toLowerCase().contains("en")) {
				fareList.add("000Cash Full_" + full + "_0_@");
				fareList.add("000Cash Reduced_" + reduced + "_0_@");
				fareList.add("000Cash Senior_" + owl + "_0_@");
				fareList.add("000Card Full_" + eFull + "_0_@");
				fareList.add("000Card Reduced_" + eReduced + "_0_@");
				fareList.add("000Card Senior_" + eOwl + "_0_@");
			} else {
				fareList.add("000投現全票_" + full + "_0_@");
				fareList.add("000投現半票_" + reduced + "_0_@");
				fareList.add("000投現敬老票_" + owl + "_0_@");
				fareList.add("000刷電子票證全票_" + eFull + "_0_@");
				fareList.add("000刷電子票證半票_" + eReduced + "_0_@");
				fareList.add("000刷電子票證敬老票_" + eOwl + "_0_@");
			}
			// Only the destination stop keys the result. A parse failure returns whatever was
			// filled so far.
			fareMap.put(toStopId, fareList);
		} catch (Exception ee) {
		}
		return fareMap;
	}
	
}
