package com.calretro.busquery.prepareData;
import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.util.ActivityLogger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

// Refreshes estimate times and stop names for bus routes and metro stations.
public class EstimateJsonBuilder {
	public static final String byteOrderMark = "\ufeff";
	public static boolean debug;
	static HashMap cache2 = new HashMap();
	public static boolean enabledFlag = true;
	public static Long cacheTime = null;
	public boolean busy = false;
	public String lastError = "";
	public HashMap estimateMap = new HashMap();
	public Object lock = new Object();

	public boolean updateEstimateTimes(String routeids, HashMap _estimateMap, Object lock) {
		this.estimateMap = _estimateMap;
		this.lock = lock;		
		JSONArray estimateInfo = new JSONArray();
		// Route ids shorter than 3 characters throw here. A prefix other than "tpe" or "ntp"
		// leaves the URL empty.
		String prefix = routeids.substring(0, 3);
		String urls = "";
		// Up to two download attempts. An empty body, a parse failure or an empty BusInfo array
		// moves on to the next attempt.
		for (int retry = 0; retry < 2; retry++) {
			if (prefix.equals("tpe")) {
				urls = buildHttpUrl(findCachedId("tpe", "30")) + "/blobbus/GetEstimateTime.gz";
			} else if (prefix.equals("ntp")) {
				urls = buildHttpUrl(findCachedId("tpe", "30")) + "/ntpcbus/GetEstimateTime.gz";
			}
			try {
				String data = "";
				
				if (debug)				
					System.out.println("Downloading " + urls);
				
				ActivityLogger.log(prefix + "30");
				EstimateTimeDownloader downloader = new EstimateTimeDownloader();
				data = downloader.downloadWithRetry(urls, "", 1);
				if (data != null && !data.isEmpty()) {
					JSONObject jsonObject = new JSONObject(data);		
					estimateInfo = jsonObject.getJSONArray("BusInfo");
				} else {
					continue;
				}
			} catch (Exception e) {
				estimateInfo = null;
			}
			if (estimateInfo == null || estimateInfo.length() == 0) {
				estimateInfo = null;
				continue;
			}
			break;
		}

		if (estimateInfo == null || estimateInfo.length() == 0)
			return false;

		String[] routeIDs = routeids.split("@");
		// Success is shared across routes: once set, later routes are marked too, unless one of
		// them throws.
		boolean success = false;

		for (String routeID : routeIDs) {
			try {
				// Feed RouteIDs have no prefix. For example, "tpe123" is compared as "123".
				String newRouteID = routeID.substring(3);
				ArrayList stopIDs = ReadStopInfo.getStopInfoByRouteId(routeID);
				boolean cleared = false;
				for (int j = 0; j < estimateInfo.length(); j++) {
					JSONObject obj = estimateInfo.getJSONObject(j);
					String tmpRouteID = obj.get("RouteID").toString();
					String tmpStopID = obj.get("StopID").toString();
					String estimateTime = obj.get("EstimateTime").toString();
					int arrivalTime = -1;
					if (tmpRouteID.equals(newRouteID)) {						
						// Stored stop ids start with the prefix, the feed StopID and "_", e.g.
						// "tpe456_".
						String id = findStopIdByPrefix(stopIDs, prefix + tmpStopID + "_");
						if (id == null)
							continue;
						try {
							arrivalTime = Integer.parseInt(estimateTime);
						} catch (Exception xe) {
							arrivalTime = -1;
						}
						// Old estimates are cleared only on the first matching stop, so a route
						// with no feed entries keeps its previous data.
						if (!cleared) {
							cleared = true;
							EstimateTimeInfo.clear(routeID);
						}
						EstimateTimeInfo.insertLondonEstimateTime(routeID, id, "", "",
											"", arrivalTime, null);
						success = true;
					}
				}
			} catch (Exception xe) {
				success = false;
			}
			if (success)
				markStatus(routeID);
		}

		return success;
	}

	/**
	 * Each HTML table is one direction, and table_index is appended to the ids. This always
	 * returns true, and markStatus runs even after an exception.
	 */
	public boolean updateEstimatePlates(String routeID, HashMap _estimateMap, Object lock, boolean simple) {
		this.estimateMap = _estimateMap;
		this.lock = lock;
		
		int maxRetries = 2;
		if (simple)
			maxRetries = 1;
		
		try {
			
			HashMap data = new HashMap();
			
			String prefix = routeID.substring(0, 3);
			Pattern p = Pattern.compile("(.*?)\\((.*?)\\)");
			Pattern p1 = Pattern.compile("<div.*?>((.*?) \u5206\u9418|(.*?))<\\/div>");
			Pattern p2 = Pattern.compile("<div.*?>(.*?)<\\/div>");			
			
			String urls = "trainsmonitorxx*ntmetroxx*comxx*tw/";
			urls = buildHttpUrl(urls);
			String content = downloadWithRetries(urls, "", "GET", 3000, 3000, maxRetries);
			
			int start = 0;
			int table_index = 0;
			String id = "";
			boolean cleared = false;
			ArrayList dirInfo;
			ArrayList estimateList;
			String table;
			int tb_end;
			Pattern p3, p4;
			Matcher m3, m4;
			
			// Each pass consumes one table. Moving start past its end keeps the same table from
			// matching again.
			while ((start = content.indexOf("<table class=\"table table-striped\"", start)) >= 0 &&
				(tb_end = content.indexOf("</table>", start)) >= 0) {
				table = content.substring(start, tb_end);
				// Line breaks are removed because "." in these patterns does not match line
				// terminators.
				table = table.replace("\r\n", "");
				table = table.replace("\n", "");
				
				start = tb_end + 1;
				p3 = Pattern.compile("<tr.*?>(.*?)<\\/tr>");
				m3 = p3.matcher(table);
				
				dirInfo = new ArrayList();
				
				while (m3.find()) {
					String stopInfo = m3.group(1);					
					p4 = Pattern.compile("<td.*?>(.*?)<\\/td>");					
					m4 = p4.matcher(stopInfo);
					
					ArrayList row_data = new ArrayList();

					while (m4.find()) {
						row_data.add(m4.group(1));
					}

					dirInfo.add(row_data);
				}

				Iterator it = dirInfo.iterator();
				int count = 1;
				
				estimateList = new ArrayList();
				
				while (it.hasNext()) {
					String stopName1 = null;
					String stopName2 = null;
					Integer arrival1 = null;
					Integer arrival2 = null;
					String estimate1 = "";
					String estimate2 = "";
					// Kept across the cells of a row: a cell that does not match keeps the previous value
					String stopName = "";
					// Both estimate cells of a row share etime, so a cell that fails to parse
					// reuses the earlier value, or -1.
					int etime = -1;
					int j = 0;					
					ArrayList stopInfo = (ArrayList)it.next();
					int size = stopInfo.size();
					// Rows have 5 or 6 columns: station ids at the edges, estimates and stop names between
					for (Object info : stopInfo) {
						if ((size == 5 && (j == 0 || j == 4)) || 
							(size == 6 && (j == 0 || j == 5))) {
							Matcher m = p.matcher((String) info);
							if (m.find()) {
								// For example, a cell "X(R05)" with prefix "abc" in table 1 gives
								// "abc" + "R05" + "_1".
								id = prefix + m.group(2) + "_" + table_index;
								if (j == 4 || j == 5)
									estimate2 = id;
								else
									estimate1 = id;
							}
						} else if ((size == 5 && j == 2) || 
							(size == 6 && (j == 2 || j == 3))) {
							Matcher m1 = p1.matcher((String) info);
							if (m1.find()) {
								String estimate = m1.group(2);
								if (estimate == null || estimate.isEmpty())
								   estimate = m1.group(3);
								
								if (estimate.equals("即將進站")) {
									// This text maps to 29 seconds, below the smallest
									// whole-minute value of 60.
									etime = 29;
								} else {
									try {
										// Minutes become seconds, e.g. "3" gives 180.
										etime = Integer.parseInt(estimate) * 60;
									} catch (Exception ex) { }
								}

								if (j == 2)
									arrival1 = etime;
								else
									arrival2 = etime;
							}
						} else if ((size == 5 && (j == 1 || j == 3)) ||
							(size == 6 && (j == 1 || j == 4))) {
							Matcher m1 = p2.matcher((String) info);
							if (m1.find())
								stopName = m1.group(1).replace(" ", "");
							
							if (!stopName.isEmpty()) {
								if (j == 1)
									stopName1 = stopName + (table_index == 0 ? "\n往崁頂" : "");
								else
									stopName2 = stopName + (table_index == 0 ? "\n往漁人碼頭" : "");
							}
						}
						j++;
					}
					
					if (!cleared) {
						cleared = true;
						EstimateTimeInfo.clear(routeID);
					}

					if (stopName1 == null)
						stopName1 = "";

					if (stopName2 == null)
						stopName2 = "";
					
					if (!estimate1.isEmpty()) {
						// When both edge ids name the same station, one entry is added, using
						// whichever stop name was found.
						if (estimate2.equals(estimate1) && stopName1.isEmpty() && !stopName2.isEmpty())
							stopName1 = stopName2;
						
						// A row with an id but no matched estimate cell throws here, which
						// abandons the remaining tables.
						estimateList.add(new StopEstimate(estimate1, arrival1.intValue(), "", stopName1, "", count));
						if (stopName1 != null && !stopName1.isEmpty())
							data.put(estimate1, stopName1);
						// Entries are numbered in row order across both columns, restarting at 1
						// for each table.
						count++;
					}
					
					if (!estimate2.isEmpty() && !estimate2.equals(estimate1)) {
						estimateList.add(new StopEstimate(estimate2, arrival2.intValue(), "", stopName2, "", count));
						if (stopName2 != null && !stopName2.isEmpty())
							data.put(estimate2, stopName2);
						count++;
					}
				}
				
				if (estimateList.size() > 0)
					saveEstimates(routeID, estimateList, true, true, false);

				table_index++;
			}
			// The plate map is replaced even when no table was found.
			EstimateTimeInfo.clearEstimatePlateNum(routeID);
			EstimateTimeInfo.setEstimatePlateNum(routeID, data);
		} catch (Exception xe) {
			xe.printStackTrace();
		}
		markStatus(routeID);

		return true;
	}

	public boolean updateRouteEstimates(String routeids, HashMap map, HashMap map1, Object lock, boolean simple) {
		return downloadSameBatch(routeids, map, map1, lock, simple, null);
	}
}
