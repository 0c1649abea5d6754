package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.ActivityLogger;
import com.calretro.busquery.util.FileUtil;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class EstimateJsonBuilder {
	public static final String byteOrderMark="\uFEFF";
	public static boolean debug;
	static Pattern routeRowPattern = Pattern.compile("<tr class=\"ttego\\d+\"><td><a.*?>(.*?)<\\/a><\\/td><td.*?>(.*?)<\\/td><\\/tr>");
	static Pattern fontPattern = Pattern.compile("<font.*?>(.*?)<\\/font>");
	static HashMap sharedCache = new HashMap();

	public boolean busy = false;
	public String lastError = "";
	public HashMap estimateMap = new HashMap();
	public Object lock = new Object();

	/**
	 * Downloads estimates for each route in urls, separated by '@'. Each route is a three-letter
	 * city code followed by the route id. Outside the timer thread and location mode, the caller's
	 * map and lock replace the instance fields before anything is saved. With locationList set, it
	 * fills bus positions instead of saving estimates.
	 */
	public boolean processRoutes(String urls,String userAgent,HashMap busEstimateTimeRouteID,Object eList,boolean isBackground,boolean isTimerThread,ArrayList locationList,HashMap busEstimateTimeRouteID2){
		if(!isTimerThread && locationList==null){
			estimateMap = busEstimateTimeRouteID;
			lock = eList;		
		}
		if(busEstimateTimeRouteID2!=null && busEstimateTimeRouteID2.size()>1){
			// Only the first three characters of urls are passed as the city. When this cached
			// path reports true, no route is downloaded at all.
			if(downloadMuteRoutesCached(urls.substring(0,3),busEstimateTimeRouteID2, busEstimateTimeRouteID, eList, isBackground,"1")){
				return true;
			}
		}
		String routeList[] = urls.split("@");
		boolean ret = true;
		for(String route : routeList){
			try{
				String city = route.substring(0, 3);
				String routeId = route.substring(3);
				ArrayList stopInfo = ReadStopInfo.getStopInfoByRouteId(route);
				ArrayList goBackFlag=new ArrayList();
				Iterator itr = stopInfo.iterator();
				// 99999 is a sentinel. If the route has no goBack "1" stop, it stays 99999, and
				// the direction-1 offsets below add 99998 to the sequence.
				int minGoSequence = 99999;
				while (itr.hasNext()) {
					StopInfo info = (StopInfo) itr.next();
					if(info.sequenceNo < minGoSequence && info.goBack.equals("1")){
						minGoSequence = info.sequenceNo;
					}
					if(info.goBack.equals("0") && !goBackFlag.contains("0"))
						goBackFlag.add("0");
					if(info.goBack.equals("1") && !goBackFlag.contains("1"))
						goBackFlag.add("1");
				}
				ActivityLogger.recordAccess(city+"1");

				String urlString;
				int connect;
				int read;
				int retry;
				if(city.equals("kin")){
					String host = findCachedId("kin", "1");
					urlString = buildHttpUrl(host+"yy*apizz*routezz*"+routeId+"zz*estimate");
					connect=getConnectTimeout("kin", "1");
					read=getReadTimeout("kin", "1");
					if(isBackground){
						retry=1;
					}else{
						int conn2 = getForegroundConnectTimeout("kin", "1");
						// A non-zero foreground connect timeout replaces the normal one.
						// Background calls always get a single attempt.
						connect = (conn2!=0)?conn2: connect;
						retry = getRetryCount("kin", "1");
					}
				}else if(city.equals("tao")){
					String host = findCachedId("tao", "1");
					urlString = buildHttpUrl(host+"yy*OPD-iozz*bus4zz*GetEstimateTime.json?routeIds"+ApiParams.routeKeySuffix()+"="+routeId);
					Date now = new Date();
					connect=getConnectTimeout("tao", "1");
					read=getReadTimeout("tao", "1");
					if(isBackground){
						retry=1;
					}else{
						int conn2 = getForegroundConnectTimeout("tao", "1");
						connect = (conn2!=0)?conn2: connect;
						retry = getRetryCount("tao", "1");
					}
				}else if(city.equals("ksn")){
					String host = findCachedId("ksn", "1");
					urlString = buildHttpUrl(host+"yy*xmlbuszz*GetEstimateTime.json?routeIds"+ApiParams.routeKeySuffix()+"="+routeId);
					Date now = new Date();
					connect=getConnectTimeout("ksn", "1");
					read=getReadTimeout("ksn", "1");
					if(isBackground){
						retry=1;
					}else{
						int conn2 = getForegroundConnectTimeout("ksn", "1");
						connect = (conn2!=0)?conn2: connect;
						retry = getRetryCount("ksn", "1");
					}
				}else if(!city.equals("tch")){
					urlString = "";
					read = 0;
					connect = 0;
					retry = 1;
				}else{
					String host = findCachedId("tch", "1");
					urlString = buildHttpUrl(host+"zz*cmsyy*apiyy*routeyy*"+ApiParams.routeKeySuffix()+routeId+"zz*estimate");
					connect=getConnectTimeout("tch", "1");
					read=getReadTimeout("tch", "1");
					if(isBackground){
						retry=1;
					}else{
						int conn2 = getForegroundConnectTimeout("tch", "1");
						connect = (conn2!=0)?conn2: connect;
						retry = getRetryCount("tch", "1");
					}
				}
				// read timeout is capped at 3 seconds
				String data = downloadWithRetries(urlString, userAgent,"GET",
						connect,read>3000?3000:read,retry);
				boolean status =true;
				if(data==null){
					if(debug)
						System.err.println("download fail: "+urlString);
					status = false;
				}
				// Returns at once. Later routes in urls are not processed, and markStatus is not
				// called for this route.
				if(!status) return false;

				// tch and kin answer with a plain array, the others with an object keyed by route id
				int direction;
				JSONArray array;
				if(city.equals("tch") || city.equals("kin")){
					direction = 0;
					array = new JSONArray(data);
				}else{
					JSONObject json = new JSONObject(data);
					if(debug)
						System.out.println(json);
					array = null;
					try{
						array = json.getJSONArray(routeId);
					}catch(Exception e){}
					direction = 0;
					// Same early return when the response object has no array under this route id.
					if(array == null) return false;
				}
				if(!isTimerThread && locationList==null){
					EstimateTimeInfo.clear(route);
				}
				ArrayList preSaveArray=new ArrayList();
				HashMap plateNumMap = new HashMap();
				HashMap remarkMap = new HashMap();
				HashSet carIdSet = new HashSet();
				for(int bd=0;bd<array.length();bd++){
					JSONObject busInfo = array.getJSONObject(bd);
					String stopName = "";
					try{
						stopName= busInfo.getString("StopName");
					}catch(Exception e){}
					try{
						// GoBack is 1-based in the response, so 1 becomes direction 0 and 2
						// becomes 1. When the field is missing, direction keeps its reset value 0.
						direction = busInfo.getInt("GoBack") - 1;
					}catch(Exception e){}

					String sid;
					if(city.equals("kin")){
						try{
							sid = busInfo.get("StopId").toString();
						}catch(Exception e){
							e.printStackTrace();
							sid = "";
						}
					}else{
						try{
							sid = busInfo.get("SID").toString();
						}catch(Exception e){
							e.printStackTrace();
							sid = "";
						}
					}

					int time = -1;
					String remark;
					String procTime;
					int sequenceNo;
					String carId;
					if(locationList!=null){
						if(!city.equals("tch") && !city.equals("kin")){
							carId = busInfo.getString("carId");
							sequenceNo = busInfo.getInt("seqNo");
						}else{
							carId = busInfo.getString("CarId");
							sequenceNo = busInfo.getInt("SeqNo");
						}
						remark = "";
						procTime = "";
						time = -1;
					}else{
						String value = null;
						if(!city.equals("tch") && !city.equals("kin")){
							procTime = busInfo.getString("comeTime");
							String comeCarId = busInfo.getString("comeCarid");
							carId = busInfo.getString("carId");
							try{
								value = busInfo.get("Value").toString();
							}catch(Exception e){}
							sequenceNo = busInfo.getInt("seqNo");
							remark = "";
							try{
								remark = buildRouteString(city+sid, plateNumMap, busInfo,
										comeCarId, procTime, carId, value, "ests", "carid", "est", false);
							}catch(Exception e){}
						}else{
							procTime = busInfo.getString("ComeTime");
							String comeCarId = busInfo.getString("ComeCarId");
							carId = busInfo.getString("CarId");
							try{
								value = busInfo.get("Value").toString();
							}catch(Exception e){}
							sequenceNo = busInfo.getInt("SeqNo");
							remark = "";
							try{
								remark = buildRouteString(city+sid, plateNumMap, busInfo,
										comeCarId, procTime, carId, value, "ESTs", "CarId", "est", false);
							}catch(Exception e){}
						}
						// Value holds minutes; otherwise a come time marks an arriving bus
						if(value!=null && !value.equals("null") && !value.isEmpty()){
							try{
								time = Integer.parseInt(value);
							}catch(Exception e){}
							// Value is in minutes and is stored as seconds: 3 becomes 180. Zero
							// and negative codes are kept as sent. An unparsable value leaves -1.
							if(time>0){
								time=time*60;
							}
						}else if(procTime!=null && !procTime.isEmpty()){
							// -98 marks a record that has a come time but no minute value.
							time=-98;
						}else{
							time=-1;
						}
					}
					if(carId==null)
						carId="";

					String sequence = String.valueOf(direction);
					String candidate;
					if(city.equals("kin")){
						// Back-direction sequence numbers are shifted past the go stops. With
						// minGoSequence 20, sequenceNo 3 becomes 22.
						int seq = direction==1 ? minGoSequence -1 + sequenceNo : sequenceNo;
						candidate=findStopIdBySequence(stopInfo,sequence,seq);
					}else if(!city.equals("tao") && !city.equals("tch")){
						candidate=city+sid+"_"+direction+"_"+sequenceNo;
					}else{
						candidate=city+sid+"_"+direction;
					}
					String stopid;
					// Lookup order is the built candidate, then direction plus stop name, then
					// direction plus city+sid prefix. If none match, the unmatched candidate is
					// used.
					if(!containsStop(stopInfo,candidate) && !stopName.isEmpty()){
						//Try to find stopID use Direction and stopName
						stopid = findStopIdByDirectionAndName(stopInfo,sequence,stopName);
						if(stopid == null){
							//Try to find stopID use Direction and prefix
							stopid = findStopIdByPrefix(stopInfo,sequence,city+sid);
							if(stopid == null)
								stopid = candidate;
						}
					}else{
						stopid = candidate;
					}
					if(locationList==null){
						remarkMap.put(stopid, remark);
						// The plate number was stored under city+sid while building the remark. It
						// is moved to the resolved stop id.
						String plateNum = (String) plateNumMap.get(city+sid);
						if(plateNum!=null){
							plateNumMap.put(stopid, plateNum);
							plateNumMap.remove(city+sid);
						}
						if(direction==1){
							// Same offset as the kin sequence lookup, applied here for every city.
							sequenceNo += minGoSequence -1;
						}
						EstimateRecord est = new EstimateRecord(stopid,time,procTime,carId,"",sequenceNo);
						est.remark = remark;
						preSaveArray.add(est);
					}else if(carId!=null){
						try{
							// Each car is placed once, at the first stop that reports it.
							if(!carId.isEmpty() && !carIdSet.contains(carId)){
								carIdSet.add(carId);
								StopInfo stopInfo2 = findStopByPrefix(stopInfo,sequence,stopid);
								if(stopInfo2!=null){
									double la = stopInfo2.lat();
									double ln = stopInfo2.log();
									locationList.add(new BusLocationInfo(carId,la,ln,direction,"0","0"));
								}
							}
						}catch(Exception e){}
					}
					// Reset so a record without GoBack does not inherit the previous record's
					// direction.
					direction = 0;
				}
				// In location mode only the first route of urls is processed.
				if(locationList!=null){
					return true;
				}
				// The timer thread does not save estimates, but it still refreshes the remark
				// cache and plate numbers.
				if(!isTimerThread){	
					saveEstimates(route,preSaveArray,false,false,true);
				}
				putCache(route, remarkMap);
				EstimateTimeInfo.clearEstimatePlateNum(route);
				EstimateTimeInfo.setEstimatePlateNum(route, plateNumMap);
			}catch(Exception e){
				e.printStackTrace();
				ret= false;
			}
			if(!isTimerThread){
				markStatus(route);
			}
		}
		return ret;
	}

	public boolean downloadMuteRoutes(String urls,HashMap busEstimateTimeRouteID,Object eList){
		estimateMap = busEstimateTimeRouteID;
		lock = eList;		
		
		if(debug){
			System.out.println("Process Mute Download RouteID:"+urls);
		}
		String routeList[] = urls.split("@");
		boolean ret = true;
		for(String route : routeList){
			try{
				ArrayList stopInfo = ReadStopInfo.getStopInfoByRouteId(route);
				ArrayList preSaveArray=new ArrayList();
				Iterator itr = stopInfo.iterator();
				int index = 0;
				while(itr.hasNext()){	
					StopInfo sinfo = (StopInfo) itr.next();
					// Every stop gets the -6 estimate code. The sequence follows the order of the
					// stop list, starting at 0.
					preSaveArray.add(new EstimateRecord(sinfo.stopId,-6,"","","",index));
					index++;
				}
				saveEstimates(route,preSaveArray,false,false,true);
			}catch(Exception e){
				e.printStackTrace();
				ret= false;
			}
			markStatus(route);
		}
		return ret;
	}
	
	/**
	 * Each '@' entry is route&stopKey. Characters 3 onward of stopKey must form StopID_GoBack to
	 * match the keys built below. Every path returns true.
	 */
	public boolean downloadTanRoutes(String urls,HashMap busEstimateTimeRouteID,Object eList,boolean isTimerThread){
		estimateMap = busEstimateTimeRouteID;
		lock = eList;		
		
		try{
			String tanurl = buildHttpUrl(findCachedId("tan", "6")
					+ApiUrlBuilder.decode("EN/xNdetwvTiNwBouqsxAyPrIp_iVo2z/yAzPqIe/rClrlotsjsdRgobuitzeosmVp2v.maasjhoxe"));
			int timeout = getConnectTimeout("tan", "6");
			int readtimeout = getReadTimeout("tan", "6");
			int retry;
			if(!isTimerThread){
				int conn2 = getForegroundConnectTimeout("tan", "6");
				timeout = (conn2!=0)?conn2: timeout;
				retry = getRetryCount("tan", "6");
			}else{
				retry = 1;
			}
			
			String requestMethod = lookupEncodedField("tan","6", 5);
			if(requestMethod==null)
				requestMethod="POST";
			String refer = lookupEncodedField("tan","6", 6);
			String routeList[] = urls.split("@");
			HashSet stopNameList = collectStopNames(urls);
			HashSet processStopNameList = new HashSet();
			if(debug)
				System.out.println("StopNameList: "+stopNameList);
			ReadBusInfoDB.log("TanStopNameList: "+stopNameList);

			// When this check reports true, no stop is downloaded.
			if(refreshIfExpired("TanStopBatch", urls, busEstimateTimeRouteID, eList)){
				return true;
			}
			// estimates keyed by RouteID_StopID_GoBack
			HashMap estimateByStopName=new HashMap();
			Iterator itr = stopNameList.iterator();
			while(itr.hasNext())
			{
				String stopName =(String) itr.next();
				String arg="stopnamecht="+URLEncoder.encode(stopName)+"&Lang=cht&Types=1";
				if(debug)
					System.out.println(arg);
				ReadBusInfoDB.log(arg);
				String urlString =tanurl+"?"+arg;
				String estimateRawData =null;
				// In debug mode a saved stopName.json file is used instead of the network. A
				// downloaded response is written back to that file below.
				if(debug){
					estimateRawData =FileUtil.read(stopName+".json", "UTF-8");
				}
				if(estimateRawData==null){
					// POST sends arg as the form body. Other methods append it to the URL.
					if(requestMethod.equals("POST")){
						estimateRawData=fetch(tanurl,refer,"POST",timeout,readtimeout,retry,arg,false,"application/x-www-form-urlencoded");
					}else{
						estimateRawData= downloadWithRetries(urlString, refer,requestMethod,
								timeout,readtimeout,retry);
					}
				}
				
				if(debug && estimateRawData!=null && !estimateRawData.isEmpty())
					FileUtil.writeFile(stopName+".json", estimateRawData);
				if(estimateRawData==null){
					if(debug)
						System.err.println("download fail: "+tanurl);
				}else{
					try{
						JSONArray raw = new JSONArray(estimateRawData);
						for(int aw=0;aw<raw.length();aw++){
							JSONArray infoArray = raw.getJSONObject(aw).getJSONArray("info");
							for(int xb=0;xb<infoArray.length();xb++){
								JSONObject info = infoArray.getJSONObject(xb);
								String RouteID = info.getString("RouteID");
								String GoBack = info.get("GoBack").toString();
								String StopID = info.get("StopID").toString();
								estimateByStopName.put(RouteID+"_"+StopID+"_"+GoBack,info);
							}
						}
					}catch(Exception e){}
				}
			}

			for(String singleRoute2 : routeList ){
				String routeidString[] = singleRoute2.split("&");
				String singleRoute=routeidString[0];
				// An entry without '&' throws here. The outer catch then ends processing of the
				// remaining entries, and the method still returns true.
				String stopKey=routeidString[1];
				String routeDirection = stopKey.substring(3);
				ArrayList singleRouteList = new ArrayList();

				JSONObject xxb = (JSONObject) estimateByStopName.get(singleRoute.substring(3)+"_"+routeDirection);
				if(xxb!=null){
					try{
						// TimeId is minutes and becomes seconds when non-negative: 5 becomes 300.
						int ei = xxb.getInt("TimeId");
						if(ei>=0)
							ei = ei*60;
						String carId = xxb.get("CarId").toString();
						String remark;
						try{
							remark = xxb.getString("Time");
							try{
								// Time is kept as a remark only when it is a clock time containing
								// ':'. Such a time turns TimeId -1 into -98.
								if(!remark.contains(":"))
									remark = "";
								if(!remark.isEmpty() && ei==-1)
									ei = -98;
							}catch(Exception e){}
						}catch(Exception e){
							remark = "";
						}
						singleRouteList.add(new EstimateRecord(stopKey, ei, remark, carId, "", 1));
					}catch(Exception e){}
					// Each route is cleared only once per call, so a second stop of the same route
					// does not wipe the first stop's saved estimate.
					if(!processStopNameList.contains(singleRoute)){
						EstimateTimeInfo.clear(singleRoute);
						processStopNameList.add(singleRoute);
					}
					if(singleRouteList.size()>0){
						saveEstimates(singleRoute,singleRouteList,false,false,true);
					}
					if(lock!=null && estimateMap!=null){
						markStatus(singleRoute);
					}
				}
			}
			return true;
		}catch(Exception e){}
		return true;
	}

	/**
	 * Returns an empty map when the refresh check fires or parsing fails. Returns null when the
	 * download fails. Otherwise it maps `to` to four fare rows.
	 */
	public HashMap fetchFareTable2(String route,String from,String to,String lang){
		HashMap ht = new HashMap();
		try {
			String id=route.substring(3);
			String url = buildHttpUrl(findCachedId("tan", "3")+"yy*NewTNBusAPI_V2yy*APIyy*FareV1.ashx");
			String fareUrl = url+"?pathid="+id+"&sname="+from+"&ename="+to+"&Lang="+"cht";
			
			if(refreshIfExpired("tanfare", null, null, null)){
				return ht;
			}
			
			String doc=downloadWithRetries(fareUrl,"f.base","GET",1000,2000,1);

			if(doc==null){
				if(debug)
					System.err.println("download fail: "+url);
				return null;
			}

			JSONObject jb=new JSONObject(doc);
			int fareCash=jb.getInt("fareCash");
			int fareIc=jb.getInt("fareIc");
			int fareCashHalf=jb.getInt("fareCashHalf");
			int fareIcHalf=jb.getInt("fareIcHalf");
			
			ArrayList fareTable = new ArrayList();

			// Any lang containing "en", in any case, selects English labels. Row format is
			// 000label_amount_0_@.
			if(lang.toLowerCase().contains("en"))
			{
			fareTable.add("000Cash Full_"+fareCash+"_0_@");
			fareTable.add("000Cash Reduced_"+fareCashHalf+"_0_@");
			fareTable.add("000Card Full_"+fareIc+"_0_@");
			fareTable.add("000Card Reduced_"+fareIcHalf+"_0_@");
			}else
			{
			fareTable.add("000投現全票_"+fareCash+"_0_@");
			fareTable.add("000投現半票_"+fareCashHalf+"_0_@");
			fareTable.add("000刷卡全票_"+fareIc+"_0_@");
			fareTable.add("000刷卡半票_"+fareIcHalf+"_0_@");
			}
			
			ht.put(to, fareTable);										
		} catch (Exception e) {
		}
		return ht;
		
	}

	/**
	 * Decodes encodedTables, then applies comma-separated name#value entries in order. An entry
	 * replaces the first existing entry whose name matches. Items without exactly one '#' are
	 * ignored.
	 */
	public void updateRouteFilter(String routeFilter) {
		try {
			ArrayList encodedTableList = new ArrayList();
			for(int x=0;x<encodedTables.length;x++){
				String routeName = ApiUrlBuilder.decode(encodedTables[x]);
				encodedTableList.add(routeName);
			}
			// entries are name#value; "empty" removes the named entry
			String rs[] =routeFilter.split(",");
			for(int x=0;x<rs.length;x++){
				String r = rs[x];
				String v[] = r.split("\\#");
				if(v.length==2){		
					String routeName = v[0];
					String inEnable = v[1];
					for(int y=0;y<encodedTableList.size();y++){
						String rName = (String) encodedTableList.get(y);
						if(rName.startsWith(routeName+"#")){
							encodedTableList.remove(y);
							break;
						}
					}
					if(!inEnable.equals("empty"))
						encodedTableList.add(r);
				}
			}
			// encodedTables is replaced only here, so an exception thrown earlier leaves it
			// unchanged.
			encodedTables= new String[encodedTableList.size()];
			for(int x=0;x<encodedTables.length;x++){
				encodedTables[x] = (String) encodedTableList.get(x);
			}
		} catch (Exception e) {
		}
		
	}
}
