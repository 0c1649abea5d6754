package com.calretro.busquery.prepareData;

import com.calretro.busquery.apiai.DBBusInfoToApiAi;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.StopInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class EstimateJsonBuilder {
	
	private final static String userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/69.0.3497.100 Safari/537.36";
	public final static String byteOrderMark = "\uFEFF";
	public static boolean debug = false;
	
    static Pattern routeRowPattern = Pattern.compile("<tr class=\"ttego\\d+\"><td><a.*?>(.*?)<\\/a><\\/td><td.*?>(.*?)<\\/td><\\/tr>");
    
    static Pattern backPattern = Pattern.compile("<tr class=\"tteback\\d+\"><td><a.*?>(.*?)<\\/a><\\/td><td.*?>(.*?)<\\/td><\\/tr>");
    
    static Pattern minutesPattern = Pattern.compile("(\\d+)分");
    
    static Pattern fontPattern = Pattern.compile("<font.*?>(.*?)<\\/font>");
    
    public static HashMap routeCache = new HashMap();
    
	public static String[] encodedTables = new String[] { "ENtkpges1q2s#sptdtaixsxf*x5j2w8z4fxixd*ggnolvqxvxu*utsakicpeesiq@x1h0j0q@m2y0s0l0q@f1t@n0j@qGdEjTuNaObTkRvUtSsTy", 
			                                              "ENtqpveq1z3x#kptdqaxxexd*l5z2y8d4wxexu*xgjohvexkxq*ithafibpdezij@j1l0h0y@x2n0u0e0e@v1r@t0w@cGrEbToNzOoTwRcUvSlTt",
			                                              "ENtkpeew1i4s#hpcdrahxzxu*r5l2b8j4uxwxy*rgtoivhxjxn*ttxamikpmeqip@v1n0h0a@a2s0o0j0x@d1s@o0e@lGoEnTkNwOtTaRaUzSpTh",
			                                              "ENtepeeu1t5l#tpldlapxkxt*n5t2e8e4uxgxn*bgvovvexzxa*htpacihpqeqij@k1v0n0k@v2i0k0k0x@l1c@n0a@hGyEjTdNaOjTvRgUlStTh",
			                                              "ENkfexel1z#aexbeufskbnbu-ukhlicpbxamxzxi*pgzosvjawal+rtlwd@o5b0r0u@d2g0t0r0e",
			                                              "ENifnytz1b#bwowewbacaa+ntbatiqwhapnpbduhsjxaxx*stmwf@i5i0m0q@q2z0u0w0e@j1h@h0p@vGeEkTeNtOgTxRrUjSqTq",
			                                              "ENtzcvha3p#yceiztnyqbrutswaaam+jtqakiecghtuznugybvbt-aghorvtxgxw*atvwg@l1i0p0x0w@a3g0q0c0o@p4r@r1l0m0f0l",
			                                              "ENtjcdhu4i#e1s1a7uavaz+b5k6takai+d1s0zbabx-p1l9v6u",
			                                              "ENtschhr5v#kchistaycbmuasgaaar+ztcauidcdhquynqghbqbr-qgjolvoaxae+ytfwg@z1q0u0o0a@v3x0u0j0q@j4l@c1i0o0e0r",
			                                              "ENtdcqhd1d#kcgirtwyfbluosaayav+xtuayiscbhfumnxgqbjbs-dgiolvgxtxz*ctpwt@s1o0x0w0o@o3s0p0n0z@w4g@y1e0c0j0e",
			                                              "ENtyppem1z1x#ywmwzwixqxa*ktgamiqpaevihbbuhsrxlxi*ogqoxvkxvxp*utmasiapwenit",
			                                              "ENnotopt1q#krmozuntveqsuxvxh*o5g2o8v4vxvxd*mcaoammxgxl*otgwl",
			                                              "ENtypcep1q#gwvwvwsajai+yet-qbwuyslbabt-vgborvdxpxk*qteayirpneoin",
			                                              "ENtxprep5f#kebbhulsnajac+sglovvwbzbs-ktuapiopdeeii@d5h0p0r@n2p0v0k0a@y3x@c5u0l0l@uGxEvTjNnOvTwRbUoSzTw",
			                                              "ENthpiew5tst#wejbkuvsbadak+zgtomvsbbbj-ztdaiicpkelid",
			                                              "ENkaihnu1d#nenbauasvxsxg*ckeignpmnefniakay+ggtogvxbwbe-ntjwl@y5u0g0i@v2y0s0r0d@t3j@n5f0m0n",
			                                              "ENkgsqnd3l#nicbmumsrxrxk*ntcbjkzcuaham+bgposvnxexs*ftiwb",
			                                              "ENknszno3ism#liibpunskxyxk*ctobekicnatap+egnocvwxmxo*ytkwy",
			                                              "ENknszno5ism#liibpunskxyxk*ctobekicnatap+egnocvwxmxo*ytkwy",
			                                              "ENtuaknj1p#g2s3m8s4vxmxe*ettawitnjaunybjbu-ngsodvubcbs-ttnwg@t5h0j0j@n2z0g0c0g@w3g@c5a0l0p@hGiEmTzNgOkThRhUzSzTo",
			                                              "ENtbahnu3psv#z2l3p8v4zxfxg*stlasifnqaqnrbgbq-hgeorvgbubo-ltnwi@j5y0r0b@a2a0v0a0m@r3i@x5t0s0l@wGzErTnNbOhTxRrUfSmTw",
			                                              "ENtuapnm4osu#n2q3o8i4dxsxh*utuamidnealngbsbi-lgvouvfbkbn-stqwc@l5p0u0z@y2r0n0t0z",
			                                              "ENtgatoc1b#uacpaiudnalthajxgxi*ntsyrcxggxsxc*fgzolvyabau+utlwf@o1s0d0t0i@k5q0p0d0i@s1h@o1c0l0y0x",
			                                              "ENtbapog3y#o1r1c7qxfxu*b5p6oxlxu*m1n5m1valac+t2e4l0c@w5j0t0k@x2j0q0c0d@b3o@n5y0q0t",
			                                              "ENtmajop4i#lerbuudsvazac+mthytccgebsbl-rgjokvyaiax+ltrwo@a5p0l0s@l2k0p0e0r@p3h@n5u0g0n",
			                                              "ENtuavor5j#gesbpuosyaraj+atxydcygsbbbs-vgpotvzaeat+ztkwi@x5d0m0s@q2d0s0g0o@b3j@y5s0v0x",
			                                              "ENtgaiod6l#aesblutsuacao+vtwyzcjgqbaba-oghocvrafaz+htbwt@b1x0e0v0g@z3e0u0t0g@q4a@a1a0b0g0a",
			                                              "ENkxsbnc1x#wiobpuhssxmxr*ptlbhklccxexi*zgnojvmxpxw*ttzww@a1k0s0z0s@h5o0i0g0m@p3k@a1d0d0q0h@ugjzeijpp",
			                                              "ENkesanv1lsj#eizbqussexkxu*ttpbikachxsxr*qgyoovsxwxu*pthwk",
			                                              "ENignmtm1hsi#pwbwdwpamat+xtqaciswzaknibtuqskxfxt*pthwf",			                                              
			                                              "ENtcpsew1i2psx#zpsdoawxixe*b5w2p8j4uxwxf*ygxouvixdxz*dtrabirpzejie",
			                                              "ENtwpqer1s3hsl#apudjaaxtxj*u5o2k8d4dxgxx*ygjobvxxwxz*stjapiqpmewic",
			                                              "ENtopjec1b4usi#vpwdlagxdxx*n5q2x8t4fxuxp*ogaohvkxfxn*ztcatiwplecii",
			                                              "ENtnpweh1r5tsn#dpsdoaoxpxh*u5l2j8h4gxxxm*ngdosvwxfxm*otuamicpiefic",
			                                              "ENitnqtk3i#owjwjwhayao+xtmamiawtaqnrbpuwsbbobo-atkwj@u5w0p0i@g2o0k0y0o@z3w@t0w@lGbEiTsNaOmTrRcUvSaTb",
			                                              "ENitnzth3msm#swvwswyasas+mtoacirwmahnwbbupstbrbp-stcwy",
			                                              "ENtwatok6isv#reebluhslaiab+fttyucmglbobk-bgwolvmavaj+xtpwj",
			                                              "ENtcpoed3y0zsu#fticpgxbsuwsafqstaual+lbblsolbkbebg-dcmozrzeaanap+qwciknjdqoxwksibfbo-jneexth",
			                                              "ENtucbhu3esg#kckicthyxbtuksuasaa+ntuavilcxhgutnbgsbqbv-tgsoyvtxaxt*dtfww",
			                                              "ENtkcphl4ysk#j1p1k7ranau+s5h6napaq+m1o0rbdba-u1t9i6e",
			                                              "ENtscxhl5ism#yciiktfyobcunsqataa+wtnayizcnhiuynegqbubf-dgqoxvhaxam+itmwc",
			                                              "ENtpcyhq1rso#rcdiztlysbguqsuarax+itxaviucrhyuenugxbjby-qgaonvzxnxo*ftdwp",
			                                              "ENtbalnq1qsq#z2t3i8i4vxdxk*xtoaaixnqaonxbkbf-cgnoivrbibv-gtiwp",
			                                              "ENkyegem4y#peubnursvxaxa*bkulbcebxaybibk-qgroovbabai+htrwn@d5s0k0j@j8z0y0g0y@p1d@g5o0d0k@iGjExTlNwOjTxRhUjSnTp@dReehfdetryesrn:j:ohvtjtjpdsm:p/z/oeybbuqss.hkilhcgbzan.qgzoqvq.ztnwa/rKlLiBmumsuRvWoDlWzebbd/lswtjogpeIxnlfvon.vhptfmplp",
			                                              "ENkfebes4ssu#teqbxuasuxzxx*mkzlzcsbvambfbm-egeolvqadar+itwwt",
			                                              "ENttagnm6gsx#p2l3l8c4zxzxd*atyaciznvagnxbgbs-hgnolvkbybk-mtzwa",
			                                              "ENtbabnz6b#n2h3g8e4sxdxv*ftjaoiunhannrbobz-hgzoivabcbi-vtewt@d5z0f0i@u1o0j0f0i0o@n3k@w5n0q0r@dPfOpSfTq@xRzeefxerruevre:v:dhwtgtcprsy:c/z/i2c3f8s4j.ktmabimnhalnm.pgyomvx.vtaws/cNbeiwwTpNwBxugssWzefbx/zsbtfocpvIonzfhoi.ahftsmely?kLzaunxgj=qcthrtc" };
	
	static String cacheablePrefixes = "int@tai@hua@yil@nan@chc@cyc@cyi@yun@mia@hsn@hsc@pin";
	
    static Object cacheLock = new Object();
    static HashMap cacheTimes = new HashMap();
    static HashMap cache2 = new HashMap();
    static HashMap directionCache = new HashMap();
    static HashMap responseCache = new HashMap();
    static int cacheTime2 = 30000;
    
    public static HashMap fareCache = new HashMap();
    
    public static String currentRoute = null;
    public static Long currentRouteId = null;
    
    public static Object sharedLock = new Object();
    public static boolean optionEnabled = true;
    // when set, downloads are attempted only once
    public static boolean enabledFlag = true;
    public static HashMap sharedMap = new HashMap();
    
    public boolean started = false;
    public boolean stopped = false;
    public String resultText = "";
    public HashMap resultMap = new HashMap();
    public Object resultLock = new Object();
    
    private int resolveAttemptCount(int requestedAttempts) {
        return (enabledFlag)?1:requestedAttempts;
    }
    
    // returns the index-th '@' separated field of the decoded entry that starts with prefix + fieldName + "#"
    private String decodeEncodedField(String prefix, String fieldName, int index) {
    	try {
    	    prefix += fieldName + "#";
    		for (int i = 0; i < encodedTables.length; i++) {
    	    	String value = StringDecoder.decode(encodedTables[i]);
    			if (value.startsWith(prefix)) {
    				value = value.substring(prefix.length());
    				String[] tk = value.split("@");
    				if (tk.length>index)
    				  return tk[index];
    			}	
    	    }    			
    	} catch (Exception e) { }
    	return null;
    }
    
    private String downloadContent(final String requestUrl, final String header, final String method, final int connectTimeout) {
    	return download(requestUrl, header, method, null, false, connectTimeout, 0, 1);
    }
    
    private String downloadWithTimeouts(String requestUrl, String header, String method, int connectTimeout, int readTimeout) {
    	return download(requestUrl, header, method, null, false, connectTimeout, readTimeout, 1);
    }
    
    private String downloadWithRetries(String requestUrl, String header, String method, int connectTimeout, int readTimeout, int attempts) {
    	return download(requestUrl, header, method, null, false, connectTimeout, readTimeout, attempts);
    }
    
    private String httpsDownload(String requestUrl, String header, String method, List cookies, int connectTimeout, int readTimeout, int attempts, List receivedCookies) {
    	int maxAttempts = resolveAttemptCount(attempts);
    	String requestMethod = method;
    	int attempt = 0;
    	String content = null;
    	while (attempt < maxAttempts) {
    		int requestId = (int) (Math.random() * 10000.0);
    		try {
    			if (debug)
    				System.out.println("[BUS] Downloading ...." + requestUrl);
    			ReadBusInfoDB.log("[HTTPSDOWNLOAD ID#" + requestId + "] " + connectTimeout + " " + readTimeout + " " + requestUrl);
    			URL url = new URL(requestUrl);
    			// a method containing "NOTRUST" skips the trust setup
    			if (!requestMethod.contains("NOTRUST"))
    				setupTrust();
    			if (requestMethod.equals("GETNOTRUST"))
    				requestMethod = "GET";
    			HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
    			if (connectTimeout != 0)
    				con.setConnectTimeout(connectTimeout);
    			if (readTimeout != 0)
    				con.setReadTimeout(readTimeout);
    			con.setRequestMethod(requestMethod);
    			if (header != null)
    				applyRequestHeader(con, header);
    			con.setRequestProperty("Accept-Encoding", "gzip");
    			con.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/69.0.3497.100 Safari/537.36");
    			if (cookies != null) {
    				try {
    					for (String cookie : (List<String>) cookies) {
    						con.addRequestProperty("Cookie", cookie.split(";", 2)[0]);
    					}
    				} catch (Exception e) { }
    			}
    			if (con.getResponseCode() != 200) {
    				if (debug)
    					System.out.println("No file to download. Server replied HTTP code: ");
    			} else {
    				try {
    					List<String> cookieTemp = con.getHeaderFields().get("Set-Cookie");
    					if (receivedCookies != null && cookieTemp != null) {
    						for (String cookie : cookieTemp) {
    							receivedCookies.add(cookie);
    						}
    					}
    				} catch (Exception e) { }
    				InputStream in = con.getInputStream();
    				String contentEncoding = con.getContentEncoding();
    				GZIPInputStream gzipIn = null;
    				if (contentEncoding != null && "gzip".equals(contentEncoding))
    					gzipIn = new GZIPInputStream(in);
    				InputStream source = (gzipIn != null) ? gzipIn : in;
    				ByteArrayOutputStream out = new ByteArrayOutputStream();
    				byte[] buffer = new byte[8192];
    				while (true) {
    					int read = source.read(buffer);
    					if (read <= 0)
    						break;
    					out.write(buffer, 0, read);
    				}
    				content = new String(out.toByteArray(), "UTF-8");
    				out.close();
    				if (gzipIn != null)
    					gzipIn.close();
    				in.close();
    				if (ReadBusInfoDB.enableLog) {
    					try {
    						int max = content.length();
    						if (max > 300) max = 300;
    						ReadBusInfoDB.log("[HTTPSRESULT ID#" + requestId + "] " + content.substring(0, max));
    					} catch (Exception e) { }
    				}
    			}
    			con.disconnect();
    		} catch (MalformedURLException e) {
    			e.printStackTrace();
    		} catch (IOException e) {
    			e.printStackTrace();
    		} catch (Exception e) {
    		}
    		if (content != null) break;
    		ReadBusInfoDB.log("[HTTPSRESULT ID#" + requestId + "] Failed!!");
    		attempt++;
    		if (attempt == maxAttempts) break;
    		try {
    			Thread.sleep(500L);
    		} catch (Exception e) {
    		}
    		ReadBusInfoDB.log("Retry: " + attempt);
    	}
    	return content;
    }
    
    private String downloadWithCookies(String requestUrl, String header, String method, List cookies, boolean flag) {
    	return download(requestUrl, header, method, cookies, flag, 0, 0, 1);
    }
    
    private String downloadWithFlag(String requestUrl, String header, String method, boolean flag) {
    	return downloadWithCookies(requestUrl, header, method, null, flag);
    }
	
	public static String buildRouteString(String routeName, HashMap conn, JSONObject obj,String goName ,String goCost, String backName, String backCost, String key, String keyStopName, String keyStopTime, boolean minute){
		StringBuilder descBuilder = new StringBuilder();
		try {
		    JSONArray busCurrentStatus = obj.getJSONArray(key);
		    HashSet directGoSet =new HashSet();
		    JSONObject busInfoObject;
		    for(int j=0;j<busCurrentStatus.length();j++){
		    	busInfoObject = busCurrentStatus.getJSONObject(j);
		    	String name = busInfoObject.getString(keyStopName);	
		    	String timeStamp = "";
		    	try {
		    		if (minute) {
		    		   timeStamp = String.valueOf(busInfoObject.getInt(keyStopTime) / 60);
		    		} else
		    		   timeStamp =busInfoObject.get(keyStopTime).toString();
		    	} catch (Exception e){	    		
		    	}
		    	
		    	if (backName.equals(name)) {
		    		String oldstr = (String)(conn.get(routeName));
		    		if (oldstr!=null) name = oldstr + "$" +  name;
		    		conn.put(routeName, name);
		    	} else if (!timeStamp.isEmpty()) {
		    		if (!descBuilder.toString().isEmpty()){
			    		descBuilder.append("@@");
			    	}
			    	descBuilder.append(name+"@"+timeStamp);
			    	directGoSet.add(name);
		    	}
		    }
		    if (busCurrentStatus.length()>0 && goName!=null && !goName.equals("null") && !goName.isEmpty() && !goCost.isEmpty()  && backCost!=null && !backCost.equals("null") && !backCost.isEmpty()) {
		    	if (!directGoSet.contains(goName) && !goName.equals(backName)) {
		    		if (!descBuilder.toString().isEmpty()){
		    		   descBuilder.append("@@");
		    		}		    		
		    	   descBuilder.append(goName+"@"+goCost);
		    	}
		    }
		    
		} catch(Exception e) {}
		return descBuilder.toString();
	}
		
	private String stackTraceToString(Throwable e) {
		StringBuilder sb = new StringBuilder();
		try {
          for (StackTraceElement element : e.getStackTrace()) {
            sb.append(element);
            sb.append("\n");
          }
        } catch (Exception e2){}
        return sb.toString();
	}
	
	private String findStopId(ArrayList list, String isGoBackID, String stopName, String secondStopName) {
		try {
		  stopName = DBBusInfoToApiAi.removeSpecialChar(stopName);
		  secondStopName = DBBusInfoToApiAi.removeSpecialChar(secondStopName);
	      StopInfo temp;
		  for (Iterator it = list.iterator(); it.hasNext();) {
			 temp = (StopInfo) it.next();
			 
			 String stopnumber = temp.name();
			 if (stopnumber.endsWith("返"))
				 stopnumber = stopnumber.substring(0, stopnumber.length() - 1);
			 if (isGoBackID.equals(temp.goBack)) {
	   	        if (stopnumber.equals(stopName) || stopnumber.toLowerCase().equals(secondStopName.toLowerCase())) {
	   	             return temp.stopId;
	   	        }
	         }   	      
		  }
		  
		} catch (Exception e) {}
		return null;
	}
	
	public static ArrayList cachedRoutes = null;
	public static Long cacheTime = null;
	public static String cacheToken = null;
	
	public static ArrayList cookieList = null;
	public static Long cookieTime = null;
	public static boolean stale = false;
	
	public static void resetState() {
		cachedRoutes = null;
		cacheTime = null;
		cacheToken = null;
		cookieList = null;
		cookieTime = null;
		stale = false;
		currentRoute = null;
		currentRouteId = null;
	}
	
	public static boolean enableCrossLookup = true;
	
	public static boolean enableMappingCache = true;
	
	public static HashMap batchProcessTimes = new HashMap();
	
	public static Object batchLock = new Object();
	
	public static String routeSpec = "tch,ksn,tao,tch1,ksn1,tao1,int,hsn,hsc,yil,yun,chc,cyi,cyc,nan,mia,hua,tai,pin,tan,kin,kee,tpe,ntp";
	
	public static HashMap minStopCounts = new HashMap();
	
	public static void setRouteTable(String table) {
		routeSpec = table;
		
		try {
			minStopCounts.clear();
			
			String[] trips = routeSpec.split(",");
			for(int i=0; i < trips.length; i++) {
			    String[] halves = trips[i].replace("host", "").replace("motc", "").split("=");
			    if (halves.length>1)
			    minStopCounts.put(halves[0], Integer.parseInt(halves[1]));
			}
		} catch (Exception e) {
		}
	}
	
}
