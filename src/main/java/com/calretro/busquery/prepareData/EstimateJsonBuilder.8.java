package com.calretro.busquery.prepareData;
import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.ActivityLogger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class EstimateJsonBuilder {

	public static final String byteOrderMark = "\uFEFF";

	// ************************* testing variable *************************
	public static boolean debug;
	// ************************* testing variable *************************

	public boolean busy = false;
	public String lastError = "";
	public HashMap estimateMap = new HashMap();
	public Object lock = new Object();
	static Pattern routeRowPattern = Pattern
			.compile("<tr class=\"ttego\\d+\"><td><a.*?>(.*?)<\\/a><\\/td><td.*?>(.*?)<\\/td><\\/tr>");
	static Pattern fontPattern = Pattern.compile("<font.*?>(.*?)<\\/font>");
	static HashMap cache2 = new HashMap();
	public static ArrayList cachedRoutes = null;
	public static Long cacheTime = null;
	public static String cacheToken = null;

	public boolean refreshEstimates(String routeId, String section,
			HashMap estimateMap, Object lock, boolean fastRefresh,
			ArrayList buslocation) {
		// Only the estimate mode replaces the instance's map and lock.
		if (buslocation == null) {
			this.estimateMap = estimateMap;
			this.lock = lock;
		}

		boolean success = true;
		// routeId may join several ids with "@". An exception in one id sets success to false, and
		// the next id is still processed.
		for (String id : routeId.split("@")) {
			try {
				// bus names already assigned to a stop of this route
				HashSet nameSet = new HashSet();

				// 1.Top List Prepare
				String etaUrl = buildHttpUrl(findCachedId("tpe", "5")
						+ ApiUrlBuilder.decode("ENyryn*iErBrufspysyh*dGcectbSwtookpaDqyfnhse"));
				int timeout = getConnectTimeout("tpe", "5");
				int readTimeout = getReadTimeout("tpe", "5");
				int retryCount;
				if (!fastRefresh) {
					int alternateTimeout = getAlternateTimeout("tpe", "5");
					if (alternateTimeout != 0) {
						timeout = alternateTimeout;
					}
					retryCount = getRetryCount("tpe", "5");
				} else {
					retryCount = 3;
				}

				// An id shorter than three characters throws here; that id is then counted as
				// failed.
				String company = id.substring(0, 3);
				ActivityLogger.logQuery(company + "5");

				ArrayList cookies = new ArrayList();
				long currentTime = (new Date()).getTime();
				String token;
				// Cookies and token are static, so every instance shares them for 5 minutes
				// (1000*60*5 = 300000 ms) before the page is fetched again.
				if (cachedRoutes != null && cacheTime != null
						&& currentTime - cacheTime < 1000 * 60 * 5) { // 緩存5分鐘
					cookies = cachedRoutes;
					token = cacheToken;
				} else { // 發送網絡請求1次, 獲取cookies, token
					ArrayList responseCookies = new ArrayList();
					String topListData = downloadWithRetry(buildHttpUrl(findCachedId("tpe", "5")),
							"", "GET", null, false, timeout, readTimeout,
							1, responseCookies);
					// On a failed download the cache is left untouched, so the next call fetches
					// again; the ETA requests still go out without a token.
					if (topListData == null) {
						token = "";
					} else {
						for (Object cookie : responseCookies)
							cookies.add(cookie);

						Pattern pToken = Pattern
								.compile("input name=\""
										+ "__RequestVerificationToken"
										+ "\".*?value=\"(.*?)\"");
						Matcher mToken = pToken.matcher(topListData);
						// The token is kept as a ready form fragment,
						// "&__RequestVerificationToken=value", so it can be appended straight to
						// urlpara; it is empty when the field is absent.
						if (mToken.find())
							token = "&"
									+ "__RequestVerificationToken"
									+ "=" + mToken.group(1);
						else
							token = "";
						cacheTime = (new Date()).getTime();
						cookies = cachedRoutes = cookies;
						cacheToken = token;
						if (debug)
							System.out.println(responseCookies + "\n" + cacheToken);
					}
				}

				// 2.Combine StopData
				ArrayList stopData = ReadStopInfo.getStopInfoByRouteId(id);
				int goBack1Len = 99999;
				int userLen0 = 0;
				int userLen1 = 0;
				ArrayList goBacks = new ArrayList();
				for (Iterator iterator = stopData.iterator(); iterator
						.hasNext();) {
					StopInfo stopInfo1 = (StopInfo) iterator.next();

					if (stopInfo1.sequenceNo < goBack1Len
							&& stopInfo1.goBack.equals("1"))
						goBack1Len = stopInfo1.sequenceNo;
					if (stopInfo1.goBack.equals("0")
							&& !goBacks.contains("0"))
						goBacks.add("0");
					if (stopInfo1.goBack.equals("1")
							&& !goBacks.contains("1"))
						goBacks.add("1");

					if (stopInfo1.goBack.equals("0"))
						userLen0++;
					if (stopInfo1.goBack.equals("1"))
						userLen1++;
				}

				// 3.Combine ID, urlBuilder, request for ETA
				HashMap stopTag = new HashMap();
				String londonRouteId = (String) ReadBusInfoDB.londonLaptIdStopId
						.get(id);
				// A missing mapping or a failed POST ends the whole call with false, so later ids
				// are skipped.
				if (londonRouteId == null)
					return false;

				String urlpara = "";
				ArrayList jsonString = new ArrayList();
				for (Iterator iterator2 = goBacks.iterator(); iterator2
						.hasNext();) {
					String goBack = (String) iterator2.next();
					urlpara = "routeid=" + londonRouteId + "&gb=" + goBack
							+ token;

					String r = postWithRetry(etaUrl, "", "POST", timeout,
							readTimeout, retryCount, urlpara, false,
							"application/x-www-form-urlencoded", cookies);
					if (r != null)
						jsonString.add(r);
					else
						return false;
				}

				int userLenCount = -1;
				boolean etaCleared = false;
				// jsonString was filled in goBacks order, so userLenCount indexes it only while
				// both loops walk goBacks identically.
				for (Iterator iterator3 = goBacks.iterator(); iterator3
						.hasNext();) {
					String goBack = (String) iterator3.next();
					userLenCount++;

					// 4.Check with Stop Count
					JSONArray json = new JSONArray((String) jsonString.get(userLenCount));
					if (debug)
						System.out.println(json);
					HashMap stopIdMap = null;
					// When the feed's stop count differs from the local count for this direction,
					// stops are matched by ids scraped from the map page. If that count also
					// differs, lookup falls back to stop position.
					if ((goBack.equals("0") && json.length() != userLen0)
							|| (goBack.equals("1") && json.length() != userLen1)) {
						String stopEtaUrl = buildHttpUrl(findCachedId("tpe", "5") + "yy*EBusyy*VsSimpleMap?");
						String response = fetch(stopEtaUrl
										+ "routeid=" + londonRouteId + "&gb=" + goBack,
								"", "GET", timeout, readTimeout, retryCount,
								null, true, "application/html");
						if (response != null) {
							ArrayList stopIdList = parseStopIds(response);
							stopIdMap = mapStopIndexes(stopData, goBack,
									stopIdList);
							if (stopIdList.size() != json.length())
								stopIdMap = null; // Failed, go back ETA
													// positions
						}
					}

					// 5.Store as stopId
					HashMap stopTextMap = new HashMap();
					for (int k = 0; k < json.length(); k++) {
						JSONObject jStop = json.getJSONObject(k);
						int stopIdx = jStop.getInt("sn");

						try {
							for (String keys : new String[] { "bo", "bi" }) {
								JSONArray banks = null;
								try {
									banks = jStop.getJSONArray(keys);
								} catch (Exception e1) {
								}
								if (banks != null) {
									for (int i = 0; i < banks.length(); i++) {
										String stopTXT = banks.getJSONObject(i).getString("bn").trim();
										// nameSet spans both directions of this id, so each bus
										// name is attached to one stop only.
										if (!stopTXT.isEmpty() && !nameSet.contains(stopTXT)) {
											String cleanTXT = stopTXT.replaceAll("⓪|①|②|③|④|⑤|⑥|⑦|⑧|⑨", "");
											String btype = "";
											try {
												btype = banks.getJSONObject(i).get("bt").toString();
											} catch (Exception e) {
											}
											String prefix = "";
											// A bt of "1" marks the name with "@@". The marker is
											// stripped before it goes to stopTag or a bus name.
											if (!btype.isEmpty() && btype.equals("1"))
												prefix = "@@";

											String stopTTT = "";
											// Several buses at one stop are joined by newlines.
											if (stopTextMap.get(stopIdx) != null)
												stopTTT = (String) stopTextMap.get(stopIdx) + "\n";
											stopTextMap.put(stopIdx, stopTTT + prefix + cleanTXT);

											nameSet.add(cleanTXT);
										}
									}
								}
							}
						} catch (Exception e) {
						}
					}
					int eta0Count = 0;
					for (int k = 0; k < json.length(); k++) {
						JSONObject jStop = json.getJSONObject(k);
						int stopIdx = jStop.getInt("sn");
						String stopTxt = (String) stopTextMap.get(stopIdx);
						if (stopTxt == null) stopTxt = "";

						// 6.Store ETA Time
						int rawEta = jStop.getInt("eta");
						int eta;
						// The -2 and -3 codes are swapped between the feed and the stored value.
						if (rawEta == -2)
							eta = -3;
						else if (rawEta == -3)
							eta = -2;
						else
							eta = rawEta;

						// Consecutive zero-ETA stops are spread 15 seconds apart, and positive
						// values go from minutes to seconds: raw 0,0,0,4 gives 0,15,30,240. Any
						// non-zero raw value restarts the spacing.
						if (eta == 0) {
							eta = eta + (eta0Count) * 15;
							eta0Count++;
						} else if (eta > 0) {
							eta = eta * 60;
						}
						if (rawEta != 0)
							eta0Count = 0;

						// 7.Insert ETAs
						goBack.equals("1");
						String cachedStopId;
						if (stopIdMap != null)
							cachedStopId = (String) stopIdMap.get(stopIdx);
						else
							cachedStopId = findStopIdByDirectionIndex(stopData, goBack, stopIdx);
						if (cachedStopId != null) {
							if (buslocation == null) {
								// Old estimates for this id are cleared once, just before the
								// first resolved stop is written. If no stop resolves, they stay.
								if (!etaCleared) {
									EstimateTimeInfo.clear(id);
									etaCleared = true;
								}
								if (stopTxt != null && !stopTxt.isEmpty())
									stopTag.put(cachedStopId, stopTxt.replace("@@", ""));

								EstimateTimeInfo.insertLondonEstimateTime(id, cachedStopId, stopTxt, "", "", eta,
										null);
							} else {
								try {
									if (!stopTxt.isEmpty()) {
										String busName = stopTxt.replace("@@", "");
										StopInfo sInfo = findStopByPrefix(stopData, goBack, cachedStopId);
										if (sInfo != null) {
											BusLocationInfo busInfo = new BusLocationInfo(busName, sInfo
															.lat().doubleValue(),
													sInfo.log().doubleValue(),
													Integer.parseInt(goBack), "0", "0");
											buslocation.add(busInfo);
										}
									}
								} catch (Exception e) {
								}
							}
						}
					}
				}
				// Bus-location mode returns after the first id and skips markStatus.
				if (buslocation != null)
					return true;

			} catch (Exception e6) {
				success = false;
			}
			markStatus(id);
		}
		return success;
	}

}
