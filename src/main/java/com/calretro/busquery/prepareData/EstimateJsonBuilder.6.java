package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.ActivityLogger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 此类用于获取公车动态资讯
 *
 */
@SuppressWarnings({"serial", "rawtypes", "unchecked", "unused"})
public class EstimateJsonBuilder{
	
	//UTF-8 档头标记
	public static final String BOM = "\ufeff";
	
	//是否输出除错讯息
	public static boolean debug;
	
	static Pattern rowPattern = Pattern.compile("<tr class=\"ttego\\d+\"><td><a.*?>(.*?)<\\/a><\\/td><td.*?>(.*?)<\\/td><\\/tr>");
	static Pattern fontPattern = Pattern.compile("<font.*?>(.*?)<\\/font>");
	static HashMap sharedCache = new HashMap();

	public boolean busy = false;
	public String lastError = "";
	public HashMap estimateMap = new HashMap();
	public Object lock = new Object();
	
	/**
	 * 将取得的标头设定到连线上
	 */
	public void applyRequestHeaders(HttpsURLConnection connection, String key){
		// Any exception is swallowed, so headers set before the failure remain on the connection.
		try{
			HashMap headers = getRequestHeaders(key);
			for(String name : (Set<String>)headers.keySet()){
				connection.setRequestProperty(name, (String)headers.get(name));
			}
		}catch(Exception e){
		}
	}

	/**
	 * 读取预估到站讯息
	 * @param para	公车路线代号列表
	 * @param userId	下载请求的附加参数
	 * @return	是否执行成功
	 */
	public boolean loadEstimateTimes(String para, String userId, HashMap map, Object lock){
		this.estimateMap = map;
		this.lock = lock;
		boolean result = true;
		// Route ids are separated by "@". The first three characters are the city prefix and the
		// rest is the keyword. A shorter id throws, which is caught and marks the result false.
		String[] rids = para.split("@");
		
		for(String rid : rids){
			try{
				String keyword = rid.substring(3);
				
				//组合请求网址
				String temp = findCachedId("ksn", "3");
				String url = buildHttpUrl(temp + "yy*buszz*newAPIyy*GetEstimateTime.ashx?type=web&routeid=" + ApiParams.routeIdPrefix() + keyword + "&lang=Cht");
				
				//读取逾时设定
				int timeout = readIntField1("ksn", "3");
				
				//取得所需数据
				ArrayList<StopInfo> stopInfoList = ReadStopInfo.getStopInfoByRouteId(rid);
				// Smallest sequence number among the stored return-direction (goBack "1") stops.
				// It stays 99999 when there are none; sgb1 is then 0, so any return row with stops
				// fails the count check before the offset is used.
				int First   = 99999;
				ActivityLogger.record("ksn" + "3");
				ArrayList<String> sendInfo_goBack = new ArrayList<String>();
				int sgb0 = 0, sgb1 = 0;
				for (StopInfo row : stopInfoList) {
					if ((row.sequenceNo < First) && (row.goBack.equals("1"))) {
						First = row.sequenceNo;
					}
					if (row.goBack.equals("0") && !sendInfo_goBack.contains("0")) {
						sendInfo_goBack.add("0");
					}
					if (row.goBack.equals("1") && !sendInfo_goBack.contains("1")) {
						sendInfo_goBack.add("1");
					}
					
					if(row.goBack.equals("0")){
						sgb0++;
					}
					if(row.goBack.equals("1")){
						sgb1++;
					}
				}
				
				//读取档案内容
				String sendMsg = url;
				String content = downloadText(sendMsg, userId, "GET", timeout);
				if (content == null) {
					if (debug) {
						System.err.println("download fail: " + sendMsg);
					}
					return false;
				}
				
				//解析读取到的档案内容
				JSONArray arrayJson = new JSONArray(content);
				if (debug) System.out.println(arrayJson);
				
				JSONArray filterArrayJson = arrayJson;
				boolean isDeleted = false;
				for(int j = 0; j < filterArrayJson.length(); j++){
					JSONObject row = filterArrayJson.getJSONObject(j);
					JSONArray subArrayJson = row.getJSONArray("cometime");
					
					String str1 = null;
					boolean isEarlyBreak = false;
					try{
						str1 = row.getString("lastInfo");
					}catch(Exception e){}
					if(str1 != null){
						isEarlyBreak = str1.equals("末班車已駛離");
					}
					
					String str2 = null;
					String backNo = null;
					try{
						str2 = row.getString("goback");
						// The response numbers directions from 1 and the stored stops from 0, so
						// "2" becomes "1". A missing or non-numeric value leaves backNo null and
						// ends the whole call.
						backNo = (Integer.parseInt(str2) - 1) + "";
					}catch(Exception e){}
					
					if(backNo == null){
						return false;
					}
					
					//站牌数量与站牌资料不符时视为失败
					if(backNo.equals("0") && subArrayJson.length() != sgb0){
						return false;
					}else if(backNo.equals("1") && subArrayJson.length() != sgb1){
						return false;
					}
					
					//删除资料表内同路线的资料
					if(isDeleted == false){
						EstimateTimeInfo.clear(rid);
						isDeleted = true;
					}

					ArrayList<StopEstimate> paramList = new ArrayList<StopEstimate>();
					// Seconds added across a run of consecutive arriving stops. Three "即將進站" in a
					// row give 35, 40 and 45. "進站中" followed by "即將進站" gives 15 and then 40.
					int startWaitDepartSec = 0;
					for(int k = 0; k < subArrayJson.length(); k++){
						JSONObject subrow = subArrayJson.getJSONObject(k);
						int sequence = Integer.parseInt(subrow.getString("seq"));
						String estTime = subrow.getString("cometime");
						String plate   = subrow.getString("carid"); 
						String hint    = "";
						
						//依到站讯息换算秒数
						boolean isReachablePlate = false;
						int timeSec = -1;
						if(estTime.contains("末班")){
							timeSec = -3;
						}else if(estTime.equals("未發車")){
							// After the last-bus notice, a not-departed stop is stored as -3, the
							// same as a last-bus status.
							if(isEarlyBreak == true){
								timeSec = -3;
							}else{
								timeSec = -1;
							}
						}else if(estTime.equals("即將進站")){
							isReachablePlate = true;
							timeSec = startWaitDepartSec + 35;
							startWaitDepartSec += 5;
						}else if(estTime.equals("進站中")){
							isReachablePlate = true;
							if(startWaitDepartSec == 0){
								timeSec = 15;
							}else{
								timeSec = startWaitDepartSec + 35;
							}
							startWaitDepartSec += 5;
						}else if(estTime.contains(":")){
							hint    = estTime;
							timeSec = -98;
						}else{
							Pattern minPattern = Pattern.compile("^(\\d+)$");
							Matcher minMatch = minPattern.matcher(estTime);
							if(minMatch.find()){
								try{
									int min = 0;
									String minStr = minMatch.group(1);
									if(minStr != null){
										min = Integer.parseInt(minStr);
									}
									// Bare minutes become seconds, so "5" gives 300.
									timeSec = min * 60;
								}catch(Exception e){
									timeSec = -1;
								}
							}else{
								hint    = estTime;
								timeSec = -98;
							}
						}
						
						//非进站状态时重置进站累计秒数
						if(isReachablePlate == false){
							startWaitDepartSec = 0;
						}
						
						//处理倒序路线站牌号码
						if(backNo.equals("1")){
							// The response counts return stops from 1. Adding First - 1 maps them
							// onto the stored numbering. With First = 21, seq 1 becomes 21.
							sequence = sequence + (First - 1);
						}
						
						String stopKeyword = findStopIdBySequence(stopInfoList, backNo + "", sequence);
						
						if(stopKeyword != null){
							paramList.add(new StopEstimate(stopKeyword, timeSec, hint, plate, "", sequence));
						}
					}
					
					saveRouteEstimates(rid, paramList);
				}
			}catch(Exception e){
				result = false;
			}
			// Runs after success and after caught exceptions, but not after the early returns
			// above.
			markStatus(rid);
		}
		return result;
	}
	
	public boolean loadTanEstimates(String para, String userId, HashMap map, Object lock, int apiType, boolean mainRoute){
		this.estimateMap = map;
		this.lock = lock;
		boolean result = true;
		String[] rids = para.split("@");
		
		for(String rid : rids){
			try{
				String cityName = rid.substring(0, 3);
				String keyword = rid.substring(3);
				
				//组合请求网址
				String temp1 = findCachedId("tan", "4");
				String url = buildHttpUrl(temp1 + "yy*NewTNBusWebyy*impProxy.aspx?targetUrl=ajax_routeinfo.jsp&id=" + ApiParams.routeIdPrefix() + keyword + "&lang=cht");
				
				int timeout = readIntField1("tan", "4");
				int readTimeout = readIntField2("tan", "4");
				
				ActivityLogger.record("tan" + "4");
				int retry;
				// Only non-main routes use readIntField4 as the timeout, and only when it is
				// non-zero. They also take their retry count from readIntField3. Main routes pass
				// a retry of 1.
				if(mainRoute == false){
					int timeoutf4 = readIntField4("tan", "4");
					if(timeoutf4 != 0){
						timeout = timeoutf4;
					}
								
					retry = readIntField3("tan", "4");
				}else{
					retry = 1;
				}
							
				//取得所需数据
				ArrayList<StopInfo> stopInfoList = ReadStopInfo.getStopInfoByRouteId(rid);
				
				int First   = 99999;
				ArrayList<String> sendInfo_goBack = new ArrayList<String>();
				for (StopInfo row : stopInfoList) {
					if ((row.sequenceNo < First) && (row.goBack.equals("1"))) {
						First = row.sequenceNo;
					}
					if (row.goBack.equals("0") && !sendInfo_goBack.contains("0")) {
						sendInfo_goBack.add("0");
					}
					if (row.goBack.equals("1") && !sendInfo_goBack.contains("1")) {
						sendInfo_goBack.add("1");
					}
				}
				
				//以每个goBack都送出一次需求讯息
				ArrayList<String> sendInfoList_html = new ArrayList<String>(); 
				// One request is sent for each direction that has stored stops. The direction is
				// appended both to the URL and to userId.
				for(String gb : sendInfo_goBack){
					String sendMsg = url + "&goback=" + Integer.parseInt(gb);
					String out = downloadWithRetries(sendMsg, userId + gb, "GET", timeout, readTimeout, retry);
					if (out == null) {
						if (debug) {
							System.err.println("download fail: " + sendMsg);
						}
						return false;
					}
					sendInfoList_html.add(out);
				}
				
				//以每个goBack回收资料
				int position = 0;		//判断资料是第几次的回传
				
				boolean isDeleted = false;
				for(String gb : sendInfo_goBack){
					position++;
					JSONObject json;
					
					//解析读取到的档案内容
					json = new JSONObject((String)sendInfoList_html.get(position-1));
					
					JSONArray arrayJson = json.getJSONArray("data");
					if (debug) System.out.println(arrayJson);
					if (arrayJson == null) {
						return false;
					}
					
					// Plates are de-duplicated per direction. A plate already seen at an earlier
					// stop is stored blank.
					HashSet<String> busNoSet = new HashSet<String>();
					int approachSec = 0;	//连续即将进站时累加的秒数
					for(int h = 0; h < arrayJson.length(); h++){
						JSONObject row = arrayJson.getJSONObject(h);
						String keywordObj = row.get("id").toString();
						String stopKeyword = cityName + keywordObj + "_" + gb;
						
						String sttaus = row.getString("stopStatus");
						int timeSec = -1;
						boolean isApproaching = false;
						if(sttaus.equals("即將進站")){
							// Consecutive approaching stops get 25, 40, 55 seconds. Statuses that
							// match no branch keep -1.
							timeSec = approachSec + 25;
							approachSec += 15;
							isApproaching = true;
						}else if(sttaus.contains("不停靠")){
							timeSec = -2;
						}else if(sttaus.endsWith("分鐘")){
							// "12分鐘" gives 720. A non-integer remainder throws and fails this
							// route.
							int min = Integer.parseInt(sttaus.replace("分鐘", ""));
							min = min * 60;
							timeSec = min;
						}else if(sttaus.contains("未營運")){
							timeSec = -4;
						}else if(sttaus.contains("末班")){
							timeSec = -3;
						}else if(sttaus.contains("未發車")){
							timeSec = -1;
						}
						if(isApproaching == false){
							approachSec = 0;
						}
						
						String busNo = "";
						try{
							busNo  	  = row.getString("busNo");
						}catch(Exception e){}
						
						if(busNo != null){
							busNo = ((busNo.equals("null"))? "" : busNo);
						}else{
							busNo = "";
						}
						
						//若车牌号码与前面站牌出现过的车牌号码重复,则暂时隐藏(仅存入空白)
						boolean isReused = false;
						if(busNoSet.contains(busNo)){
							isReused = true;
						}
						if(isReused == true){
							busNo = "";
						}
						
						//将车牌号码存入集合
						if(busNo.isEmpty() == false){
							busNoSet.add(busNo);
						}
						
						//删除资料表内同路线的资料
						if(isDeleted == false){
							EstimateTimeInfo.clear(rid);
							isDeleted = true;
						}
						EstimateTimeInfo.insertSingaporeEstimateTime(rid, stopKeyword, busNo, "", "", timeSec, "");
					}
				}
			}catch(Exception e){
				result = false;
			}
			markStatus(rid);
		}
		return result;
	}
	
	/**
	 * 读取预估到站讯息,或收集车辆所在站牌的位置
	 * @param para	公车路线代号列表
	 * @param userId	下载请求的附加参数
	 * @return	是否执行成功
	 */
	public boolean loadBusLocations(String para, String userId, HashMap map, Object lock, int apiType, boolean mainRoute, ArrayList escapePlateList_fromEta, HashMap locationCache){
		// With a plate list given, the shared map and lock are not replaced. Rows are collected
		// into the list instead of the table, and the call returns after the first route without
		// markStatus.
		if(escapePlateList_fromEta == null){
			this.estimateMap = map;
			this.lock = lock;
		}
		// The location cache is used only when it holds more than one entry. The city is taken
		// from the first route in para, and a successful update skips all downloads.
		if(locationCache != null && locationCache.size() > 1){
			String cityName = para.substring(0, 3);
			boolean cacheSuccess = updateEstimatePlates(cityName, locationCache, map, lock, mainRoute);
			if(cacheSuccess){
				return true;
			}
		}
		boolean result = true;
		String[] rids = para.split("@");
		
		for(String rid : rids){
			try{
				String cityName = rid.substring(0, 3);
				String keyword = rid.substring(3);
				
				//组合请求网址
				String temp1 = "";
				String url = "";
				// Any apiType other than 1 or 3 leaves the URL empty.
				if(apiType == 1){
					String temp2 = findCachedId("tan", "1");
					temp1 = temp2 + "yy*NewTNBusAPIyy*APIzz*GoAndBackWithTime.ashx?id=" + ApiParams.routeIdPrefix() + keyword;		
					url = buildHttpUrl(temp1);
				}else if(apiType == 3){
					temp1 = findCachedId("tan", "3");
					url = buildHttpUrl(temp1 + "yy*NewTNBusAPI_V2yy*APIzz*GoAndBackWithTimeV2.ashx?id=" + ApiParams.routeIdPrefix() + keyword + "&Lang=cht");	
				}
				
				//读取逾时设定
				int timeout = readIntField1("tan", "1");
				int readTimeout = readIntField2("tan", "1");
				
				ActivityLogger.record("tan" + apiType);
				int retry;
				if(mainRoute == false){
					int timeoutf4 = readIntField4("tan", "1");
					if(timeoutf4 != 0){
						timeout = timeoutf4;
					}
					
					retry = readIntField3("tan", "1");
				}else{
					retry = 1;
				}
			
				//取得所需数据
				ArrayList<StopInfo> stopInfoList = ReadStopInfo.getStopInfoByRouteId(rid);
				
				int First   = 99999;
				ArrayList<String> sendInfo_goBack = new ArrayList<String>();
				for (StopInfo row : stopInfoList) {
					if ((row.sequenceNo < First) && (row.goBack.equals("1"))) {
						First = row.sequenceNo;
					}
					if (row.goBack.equals("0") && !sendInfo_goBack.contains("0")) {
						sendInfo_goBack.add("0");
					}
					if (row.goBack.equals("1") && !sendInfo_goBack.contains("1")) {
						sendInfo_goBack.add("1");
					}
				}
				
				//送出需求讯息(一次取得去返程资料)
				ArrayList<String> sendInfoList_html = new ArrayList<String>(); 

				String sendMsg = url;
				String out = downloadWithRetries(sendMsg, userId + "", "GET", timeout, readTimeout, retry);
				if (out == null) {
					if (debug) {
						System.err.println("download fail: " + sendMsg);
					}
					// A failed download ends the whole call and returns the result so far. That is
					// true unless an earlier route failed.
					return result;
				}
				sendInfoList_html.add(out);
				
				boolean isDeleted = false;		//判断是否已清空资料表
				// A single response holds both directions, so one plate set covers the whole
				// route.
				for(String html : sendInfoList_html){
					//解析读取到的档案内容
					JSONArray arrayJson = new JSONArray(html);
					if (debug) System.out.println(arrayJson);
					
					JSONArray filterArrayJson = arrayJson;
					
					HashSet<String> busNoSet = new HashSet<String>();
					for(int j = 0; j < filterArrayJson.length(); j++){
						JSONObject row = filterArrayJson.getJSONObject(j);
						int sequence = 0;
						try{
							sequence = Integer.parseInt(row.getString("Seq"));
						}catch(Exception e){}
						
						String goback	 = row.getString("GoBack");
						String stopKeyword  = row.getString("StopId");
						// The direction suffix keeps stop ids that repeat across directions
						// distinct.
						stopKeyword = cityName + stopKeyword + "_" + goback;	//若站牌代号有重覆的话,在属性栏位要记录其去返程代号
						
						int min = -1;
						String timeId = row.getString("TimeId");
						try{
							min = Integer.parseInt(timeId);
						}catch(Exception e){}
						
						String plate = "";
						try{
							plate = row.getString("CarId"); 
						}catch(Exception e){}
						
						plate = ((plate != null)? ((plate.equals("null"))? "" : plate) : "");
						
						//若车牌号码与前面站牌出现过的车牌号码重复,则暂时隐藏(仅存入空白)
						boolean isReused = false;
						if(busNoSet.contains(plate)){
							isReused = true;
						}
						if(isReused == true){
							plate = "";
						}
						
						//将车牌号码存入集合
						if(plate.isEmpty() == false){
							busNoSet.add(plate);
						}
						
						if(escapePlateList_fromEta != null){		
							//收集车牌与所在站牌的坐标
							if((plate != null)? !plate.isEmpty() : false){
								try{
									StopInfo eachStop = findStopByPrefix(stopInfoList, goback, stopKeyword);
									if(eachStop != null){
										BusLocationInfo temp = new BusLocationInfo(plate, eachStop.lat().doubleValue(), eachStop.log().doubleValue(), Integer.parseInt(goback), "0", "0");
										escapePlateList_fromEta.add(temp);
									}
								}catch(Exception e){}
							}
						}else{							
							String type = "";
							try{
								type  = row.getString("CarType"); 
							}catch(Exception e){}
							
							if(type != null){
								if(type.equals("1") && plate.isEmpty() != true){
									// A non-empty plate with CarType "1" is stored with an "@@"
									// prefix.
									plate = "@@" + plate;
								}
							}
							// An unparsed TimeId stays -1. Valid minutes become seconds, so 3
							// gives 180.
							if(min >= 0){
								min = min * 60;
							}
							
							//删除资料表内同路线的资料
							if(isDeleted == false){
								EstimateTimeInfo.clear(rid);
								isDeleted = true;
							}
							EstimateTimeInfo.insertSingaporeEstimateTime(rid, stopKeyword, plate, "", "", min, "");
						}
					}
				}
				if(escapePlateList_fromEta != null){
					return true;
				}
			}catch(Exception e){
				result = false;
			}
			markStatus(rid);
		}
		return result;
	}
}
