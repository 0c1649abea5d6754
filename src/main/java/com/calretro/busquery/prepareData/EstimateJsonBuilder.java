/*
 * Downloads bus arrival estimates, bus positions, fares and stop mappings from several per-city
 * web sources, and turns them into per-stop values in seconds stored through EstimateTimeInfo.
 * Each source's host and settings live in encodedTables: findCachedId and lookupEncodedField
 * decode an entry by a city-plus-key token, buildHttpUrl rebuilds the URL, and later fields of the
 * same entry give timeouts, retries, method and headers. Requests go through downloadWithRetry,
 * downloadHttps or fetch, and each one checks ResponseCache first. A download method first copies
 * the caller's status map and lock into estimateMap and lock; markStatus then sets each handled
 * route to 1. Batched requests pass through downloadSameBatch, which throttles repeats using
 * static state guarded by batchLock.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.apiai.DBBusInfoToApiAi;
import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.ActivityLogger;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquery.util.GPSDistance;
import com.calretro.busquery.util.ZipUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 此类用于获取公车动态资讯
 *
 * Builds bus estimate, fare, schedule and station data from downloaded text and JSON. Most methods
 * swallow errors and return whatever they collected before the failure.
 */
@SuppressWarnings({"serial", "rawtypes", "unchecked", "unused"})
public class EstimateJsonBuilder {
	
	// Browser identification string. The request methods below send an identical literal inline in
	// their User-Agent header.
	private final static String userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/69.0.3497.100 Safari/537.36";
	public final static String byteOrderMark = "\uFEFF";
	//是否输出除错讯息
	public static boolean debug = false;
	
    // Matches one outbound row of the route table. Group 1 is the link text, read as the stop
    // name, and group 2 is the next cell, read as the estimate text. downloadByType applies it to
    // direction "0". The lazy .*? parts end each match at the first matching closing tags.
    static Pattern routeRowPattern = Pattern.compile("<tr class=\"ttego\\d+\"><td><a.*?>(.*?)<\\/a><\\/td><td.*?>(.*?)<\\/td><\\/tr>");
    
    // Same shape as routeRowPattern, but for rows whose class starts with "tteback".
    // downloadByType applies it to direction "1".
    static Pattern backPattern = Pattern.compile("<tr class=\"tteback\\d+\"><td><a.*?>(.*?)<\\/a><\\/td><td.*?>(.*?)<\\/td><\\/tr>");
    
    // Captures the digits before 分. downloadByType multiplies them by 60, so an estimate text
    // "12分" becomes 720 seconds; text without this form falls back to -1.
    static Pattern minutesPattern = Pattern.compile("(\\d+)分");
    
    // Captures the inner text of each font element. For city code 13, downloadByType reads each
    // match as one plate number inside the estimate cell.
    static Pattern fontPattern = Pattern.compile("<font.*?>(.*?)<\\/font>");
    
    public static HashMap routeCache = new HashMap();
    
	// Per-source settings, one entry per city and key. Each entry goes through
	// StringDecoder.decode. The decoded text starts with a token such as city + key + "#", or city
	// + key + "s#" for an HTTPS host. The rest splits on '@' into fields read by position: 0 host,
	// 1 connect timeout, 2 read timeout, 3 retry count, 4 replacement connect timeout, 5 HTTP
	// method, 6 extra header string. updateRouteFilter rebuilds the array at run time.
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
	
	// City prefixes whose per-direction responses downloadWithDirection and
	// downloadWithDirectionBatch may reuse for cacheTime2 milliseconds. The test is
	// String.contains, so any prefix that occurs as a substring of this text counts.
	// setUseCachedArrivalTime can replace the whole list.
	static String cacheablePrefixes = "int@tai@hua@yil@nan@chc@cyc@cyi@yun@mia@hsn@hsc@pin";
	
    // Monitor for cacheTimes, cache2, directionCache and responseCache. Every read and write of
    // those four maps in this class holds it, because several download threads may share them.
    static Object cacheLock = new Object();
    // downloadWithDirectionBatch keys cacheTimes and cache2 by routeId + "_" + direction.
    // cacheTimes holds when the body was stored and cache2 holds the body itself.
    static HashMap cacheTimes = new HashMap();
    static HashMap cache2 = new HashMap();
    // downloadWithDirection's counterpart to cacheTimes and cache2, keyed the same way.
    // directionCache holds the store time and responseCache the body.
    static HashMap directionCache = new HashMap();
    static HashMap responseCache = new HashMap();
    // Maximum age in milliseconds for reusing a cached direction response. With 30000, a body
    // stored 29 s ago is reused and one stored 31 s ago is downloaded again.
    static int cacheTime2 = 30000;
    
    // Maps a route id to a map from stop number to the source's own stop id. fetchFares2 fills it
    // through downloadHost and keeps each non-empty map for the life of the process.
    public static HashMap fareCache = new HashMap();
    
    public static String currentRoute = null;
    public static Long currentRouteId = null;
    
    public static Object sharedLock = new Object();
    public static boolean bEnableDetail = true;
    public static boolean bSingleRouteQueue = false;
    // when set, downloads are attempted only once
    public static boolean bSingleRetry = true;
    public static HashMap sharedMap = new HashMap();
    
    public boolean started = false;
    public boolean stopped = false;
    public String resultText = "";
    public HashMap resultMap = new HashMap();
    public Object resultLock = new Object();
    
    // While bSingleRetry is set, as it is initially, every caller gets a single attempt; a
    // configured retry count of 3 still yields 1. Otherwise the requested count passes through
    // unchanged, so all retry settings below go through this method.
    private int resolveAttemptCount(int requestedAttempts) {
        return (bSingleRetry)?1:requestedAttempts;
    }
    
    // returns the index-th '@' separated field of the decoded entry that starts with prefix + fieldName + "#"
    private String lookupEncodedField(String prefix, String fieldName, int index) {
    	// Decodes table entries one by one until one matches, so a lookup costs up to one decode
    	// per entry. Any exception, for example from a malformed entry, ends the search with null.
    	try {
    	    // The token includes the separator. City "tan" with key "4" searches for entries
    	    // starting with "tan4#", so an HTTPS entry starting "tan4s#" is not matched here.
    	    prefix += fieldName + "#";
    		for (int i = 0; i < encodedTables.length; i++) {
    	    	String value = StringDecoder.decode(encodedTables[i]);
    			if (value.startsWith(prefix)) {
    				value = value.substring(prefix.length());
    				// Field positions after the token: 0 is the host, 1 to 4 are the numbers read
    				// by the timeout and retry getters, 5 is the method and 6 is a header string.
    				String[] tk = value.split("@");
    				// When the matching entry has too few fields, the loop keeps scanning. A later
    				// entry with the same token can still answer; if none does, the result is
    				// null.
    				if (tk.length>index)
    				  return tk[index];
    			}	
    	    }    			
    	} catch (Exception e) { }
    	return null;
    }
    
    private String downloadText(final String requestUrl, final String header, final String method, final int connectTimeout) {
    	// A read timeout of 0 leaves the connection's own read timeout in place. The request makes
    	// one attempt, sends no cookies and adds no realtime headers.
    	return download(requestUrl, header, method, null, false, connectTimeout, 0, 1);
    }
    
    private String downloadWithTimeouts(String requestUrl, String header, String method, int connectTimeout, int readTimeout) {
    	return download(requestUrl, header, method, null, false, connectTimeout, readTimeout, 1);
    }
    
    private String downloadWithRetries(String requestUrl, String header, String method, int connectTimeout, int readTimeout, int attempts) {
    	return download(requestUrl, header, method, null, false, connectTimeout, readTimeout, attempts);
    }
    
    private String downloadHttps(String requestUrl, String header, String method, List cookies, int connectTimeout, int readTimeout, int attempts, List receivedCookies) {
    	// The attempt count after resolveAttemptCount. Each attempt opens a fresh connection and
    	// repeats the whole request.
    	int maxAttempts = resolveAttemptCount(attempts);
    	String requestMethod = method;
    	int attempt = 0;
    	String content = null;
    	while (attempt < maxAttempts) {
    		// Random number that tags this attempt's log lines, so the request line can be paired
    		// with its result or failure line.
    		int requestId = (int) (Math.random() * 10000.0);
    		try {
    			if (debug)
    				System.out.println("[BUS] Downloading ...." + requestUrl);
    			ReadBusInfoDB.log("[HTTPSDOWNLOAD ID#" + requestId + "] " + connectTimeout + " " + readTimeout + " " + requestUrl);
    			URL url = new URL(requestUrl);
    			// a method containing "NOTRUST" skips the trust setup
    			if (!requestMethod.contains("NOTRUST"))
    				trustAllCertificates();
    			// "GETNOTRUST" only skips the trust setup above. It is rewritten to "GET" so that
    			// setRequestMethod receives a standard verb; other method texts pass through
    			// unchanged.
    			if (requestMethod.equals("GETNOTRUST"))
    				requestMethod = "GET";
    			// Opened after the optional trust setup, so this connection uses the default
    			// socket factory that trustAllCertificates may just have installed.
    			HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
    			// Zero timeouts are left unset, so the connection keeps its defaults; the same
    			// rule applies to the read timeout below.
    			if (connectTimeout != 0)
    				con.setConnectTimeout(connectTimeout);
    			if (readTimeout != 0)
    				con.setReadTimeout(readTimeout);
    			con.setRequestMethod(requestMethod);
    			// header is a "Name::Value;Name::Value" string parsed by parseKeyValues. Strings
    			// without "::" set no header.
    			if (header != null)
    				applyRequestHeaders(con, header);
    			// gzip is requested. The body below is wrapped in GZIPInputStream only when the
    			// reply's Content-Encoding is exactly "gzip"; any other reply is read as sent.
    			con.setRequestProperty("Accept-Encoding", "gzip");
    			con.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/69.0.3497.100 Safari/537.36");
    			if (cookies != null) {
    				try {
    					for (String cookie : (List<String>) cookies) {
    						// Only the part of each stored Set-Cookie line before its first ';' is
    						// sent. "sid=42; Path=/" becomes the header value "sid=42", and one
    						// Cookie header is added per list entry.
    						con.addRequestProperty("Cookie", cookie.split(";", 2)[0]);
    					}
    				} catch (Exception e) { }
    			}
    			// A non-200 reply leaves content null, so the attempt counts as failed and the
    			// loop may retry.
    			if (con.getResponseCode() != 200) {
    				if (debug)
    					System.out.println("No file to download. Server replied HTTP code: ");
    			} else {
    				try {
    					// Set-Cookie lines of a 200 reply are appended to receivedCookies when the
    					// caller supplied a list, so the caller can send them with a later
    					// request.
    					List<String> cookieTemp = con.getHeaderFields().get("Set-Cookie");
    					if (receivedCookies != null && cookieTemp != null) {
    						for (String cookie : cookieTemp) {
    							receivedCookies.add(cookie);
    						}
    					}
    				} catch (Exception e) { }
    				InputStream in = con.getInputStream();
    				GZIPInputStream gzipIn = null;
    				try {
    				String contentEncoding = con.getContentEncoding();
    				if (contentEncoding != null && "gzip".equals(contentEncoding))
    					gzipIn = new GZIPInputStream(in);
    				InputStream source = (gzipIn != null) ? gzipIn : in;
    				ByteArrayOutputStream out = new ByteArrayOutputStream();
    				byte[] buffer = new byte[8192];
    				// Reads until read returns 0 or -1. The collected bytes are then decoded as
    				// UTF-8 regardless of any charset the server declares.
    				while (true) {
    					int read = source.read(buffer);
    					if (read <= 0)
    						break;
    					out.write(buffer, 0, read);
    				}
    				content = new String(out.toByteArray(), "UTF-8");
    				out.close();
    				} finally {
    				// Runs even when reading throws. The exception then reaches the catch blocks
    				// below, content stays null and the attempt counts as failed.
    				if (gzipIn != null)
    					gzipIn.close();
    				in.close();
    				con.disconnect();
    				}
    				// Logs at most the first 300 characters of the body, under the same request
    				// id.
    				if (ReadBusInfoDB.enableLog) {
    					try {
    						int max = content.length();
    						if (max > 300) max = 300;
    						ReadBusInfoDB.log("[HTTPSRESULT ID#" + requestId + "] " + content.substring(0, max));
    					} catch (Exception e) { }
    				}
    			}
    			// Also reached on the non-200 path, which has not released the connection yet.
    			con.disconnect();
    		} catch (MalformedURLException e) {
    			e.printStackTrace();
    		} catch (IOException e) {
    			e.printStackTrace();
    		} catch (Exception e) {
    		}
    		// Success ends the loop. Otherwise a 500 ms pause comes before the next attempt but
    		// not after the last one, so 3 attempts mean at most two pauses.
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
	
	// Builds a text describing the upcoming buses at one stop from the array obj[key]. Each item's
	// keyStopName and keyStopTime values become "name@time", and entries are joined by "@@". An
	// item whose name equals backName is recorded in conn under routeName instead of being listed.
	// goName@goCost is appended last when valid. Example: etas [{A,3},{B,10}] with backName "A",
	// goName "C", goCost "12:30" and backCost "3" gives conn[routeName]="A" and the text
	// "B@10@@C@12:30". Any exception returns the text built so far.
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
		    		   // Minute mode treats the value as seconds and keeps whole minutes by
		    		   // integer division, so 540 gives "9" and 59 gives "0".
		    		   timeStamp = String.valueOf(busInfoObject.getInt(keyStopTime) / 60);
		    		} else
		    		   timeStamp =busInfoObject.get(keyStopTime).toString();
		    	} catch (Exception e){	    		
		    	}
		    	
		    	// A name equal to backName goes into conn rather than the text. A second such item
		    	// chains after '$', giving "A$A".
		    	if (backName.equals(name)) {
		    		String oldstr = (String)(conn.get(routeName));
		    		// Reads any earlier value for this routeName, so several items naming the
		    		// current bus accumulate instead of overwriting.
		    		if (oldstr!=null) name = oldstr + "$" +  name;
		    		conn.put(routeName, name);
		    	} else if (!timeStamp.isEmpty()) {
		    		if (!descBuilder.toString().isEmpty()){
			    		descBuilder.append("@@");
			    	}
			    	// Only reached when a time was read, so items without one are dropped from the
			    	// description.
			    	descBuilder.append(name+"@"+timeStamp);
			    	directGoSet.add(name);
		    	}
		    }
		    // The trailing goName entry requires a non-empty array, goName set and not the text
		    // "null", a non-empty goCost, and backCost present and not "null".
		    if (busCurrentStatus.length()>0 && goName!=null && !goName.equals("null") && !goName.isEmpty() && !goCost.isEmpty()  && backCost!=null && !backCost.equals("null") && !backCost.isEmpty()) {
		    	// Skipped when goName already appears in the list or equals backName, so one bus
		    	// is not listed twice.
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
		
	// Joins the stack frames one per line. The exception's class and message are not included,
	// only the frames.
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
	
	// Finds the stop id in the given direction whose stored name, with one trailing 返 removed,
	// equals stopName exactly or equals secondStopName ignoring case. Both inputs first pass
	// through DBBusInfoToApiAi.removeSpecialChar. Example: stored name "市政府返" matches stopName
	// "市政府". Returns the first match in list order, or null when nothing matches or anything
	// throws.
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
	
	// Cookies from downloadMerged's last landing-page request. They are reused together with
	// cacheToken while cacheTime is less than five minutes old.
	public static ArrayList cachedRoutes = null;
	public static Long cacheTime = null;
	// Query fragment "&__RequestVerificationToken=<value>" taken from the landing page, or "" when
	// the page had no such input field.
	public static String cacheToken = null;
	
	// Cookies that downloadWithDirectionBatch fetches when stale is set. They are reused while
	// cookieTime is less than 600000 ms (ten minutes) old.
	public static ArrayList cookieList = null;
	public static Long cookieTime = null;
	// When true, downloadWithDirectionBatch first obtains cookies from a fixed page and sends them
	// along with a Referer header naming that page.
	public static boolean stale = false;
	
	// Drops the cached cookies, token and current route, so the next downloadMerged or
	// downloadWithDirectionBatch call requests fresh ones. These fields are plain statics and no
	// lock is taken.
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
	
	// This flag and enableMappingCache must both be true for downloadWithDirection and
	// downloadWithDirectionBatch to load schedules and substitute scheduled times.
	public static boolean enableCrossLookup = true;
	
	public static boolean enableMappingCache = true;
	
	// Maps a batch key to the time that batch was last started. Under batchLock, downloadSameBatch
	// skips a batch whose key was started less than 6000 ms ago.
	public static HashMap batchProcessTimes = new HashMap();
	
	public static Object batchLock = new Object();
	
	// Comma-separated fetch keys allowed to use downloadSameBatch. Matching uses String.contains,
	// so "tch" is also found inside "tch1". An entry may carry "host" or "motc" markers and an
	// "=N" minimum route count that setRealtimeCities parses. "usemotc=1" anywhere sends every key
	// down the host or EstimateTimeDownloader path.
	public static String routeSpec = "tch,ksn,tao,tch1,ksn1,tao1,int,hsn,hsc,yil,yun,chc,cyi,cyc,nan,mia,hua,tai,pin,tan,kin,kee,tpe,ntp";
	
	// Maps a fetch key to the minimum number of routes a batch needs. Keys without an entry
	// default to 2 in downloadSameBatch.
	public static HashMap minStopCounts = new HashMap();
	
	// Replaces routeSpec and rebuilds minStopCounts from it. Each comma item has "host" and "motc"
	// removed and, when it contains '=', maps its left part to the number: "tch=3,ksnhost=2" gives
	// {tch:3, ksn:2}. Items without '=' add nothing. A non-numeric count throws, and only the
	// counts parsed before it are kept.
	public static void setRealtimeCities(String table) {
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

	public static final String UTF8_BOM = "\ufeff";
	// Monitor for cache; putCache and getFreshCache hold it while reading or replacing entries.
	public static Object lock2 = new Object();
	// When true, downloadHost and downloadByHostType store -3 with an empty come time for
	// suspended stops. setSuspended sets it from a text flag.
	public static boolean suspendedFlag = true;
	// Maps a route id to the CacheEntry holding the latest stop-to-description map written by
	// putCache.
	public static HashMap cache = new HashMap();
	public boolean stateFlag = false;
	public String stateText = "";

	// Sorts entries with EstimateComparator and stores each through
	// EstimateTimeInfo.insertSingaporeEstimateTime, passing updateTime for both time arguments.
	// skipSameKey drops entries whose stopSeq was already stored; skipSameStop drops those whose
	// stopId was. adjustPlate lets EstimateTimeInfo.modifyStopPlateNum rewrite the plate when
	// DownloadEstimateTime.AdjustPlateNum is "1". Any exception ends the loop, and entries stored
	// before it stay.
	private void saveEstimates(String routeId, ArrayList entries, boolean skipSameStop, boolean skipSameKey, boolean adjustPlate) {
		try {
			Collections.sort(entries, new EstimateComparator(this));
			HashSet plateNums = new HashSet();
			HashSet keys = new HashSet();
			HashSet stopIds = new HashSet();
			String lastPlateNum = "";
			for (int i = 0; i < entries.size(); i++) {
				StopEstimate entry = (StopEstimate) entries.get(i);
				// && binds tighter than ||, so either duplicate test alone skips the entry.
				if (skipSameKey && keys.contains(entry.stopSeq) || skipSameStop && stopIds.contains(entry.stopId))
					continue;
				// 同一台車連續出現時只保留第一筆的車牌
				String plateNum = entry.plateNum;
				// After sorting, a run of plates A, A, B is stored as A, null, B, so a bus shown
				// at consecutive stops keeps its plate only at the first one.
				if (lastPlateNum.equals(entry.plateNum))
					plateNum = null;
				plateNums.add(entry.plateNum);
				lastPlateNum = entry.plateNum;
				try {
					// Plate adjustment applies only when the caller asks for it and the global
					// switch reads exactly "1".
					if (adjustPlate && DownloadEstimateTime.AdjustPlateNum != null
							&& DownloadEstimateTime.AdjustPlateNum.equals("1")) {
						// The minutes passed are estimateTime / 60 by integer division, so 150
						// seconds passes 2.
						plateNum = EstimateTimeInfo.modifyStopPlateNum(plateNums, plateNum, entry.extraPlateNums, entry.estimateTime / 60);
					}
					// Extra plates are appended after "<>"; plate A with extras B is stored as
					// "A<>B".
					if (entry.extraPlateNums != null && !entry.extraPlateNums.isEmpty()) {
						String prefix = null;
						if (plateNum == null || !plateNum.isEmpty())
							prefix = plateNum;
						plateNum = String.valueOf(prefix) + "<>" + entry.extraPlateNums;
					}
				} catch (Exception e) {
				}
				EstimateTimeInfo.insertSingaporeEstimateTime(routeId, entry.stopId, plateNum, entry.updateTime, entry.updateTime, entry.estimateTime, entry.stopStatus);
				keys.add(entry.stopSeq);
				stopIds.add(entry.stopId);
			}
		} catch (Exception e) {
		}
	}

	// Stores map under key. An existing entry is updated in place with a fresh timestamp, so
	// getFreshCache returns it for the next 45 s.
	public static void putCache(String key, HashMap map) {
		synchronized (lock2) {
			CacheEntry entry = (CacheEntry) cache.get(key);
			if (entry != null) {
				entry.update(map);
			} else {
				cache.put(key, new CacheEntry(map));
			}
		}
	}

	// Manual run. It loads one city database, turns on debug output and verbose ResponseCache
	// logging, calls downloadLegacy five times for one route, then prints the stored estimates.
	public static void main(String[] args) {
		ArrayList arr = new ArrayList();
		arr.add("citydb/buskeelungdb");
		ReadBusInfoDB.initialize(arr, "Zh_tw");
		EstimateJsonBuilder eb = new EstimateJsonBuilder();
		debug = true;
		ResponseCache.verbose = true;
		for (int i = 0; i < 5; i++)
			eb.downloadLegacy("tpe11156", "", new HashMap(), new Object(), false);
		EstimateTimeInfo.printEstimateTime();
	}

	// Returns the host field for city+key. An HTTPS entry (token city+key+"s#") takes precedence
	// and comes back as "s^"+host, which buildHttpUrl turns into an https URL. Otherwise it
	// returns the plain entry's host, or "" when neither exists or the lookup throws.
	private String findCachedId(String city, String key) {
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

	// Tries up to resolveAttemptCount(attemptSetting) single downloads with a 2000 ms read
	// timeout. The last try uses a 3000 ms connect timeout instead of timeout. While bSingleRetry
	// is set, the only try is also the last, so it always uses 3000. Example with bSingleRetry
	// off, 3 attempts and timeout 800: the tries use 800, 800 and 3000. Returns the first non-null
	// body, or null.
	private String fetchWithRetry(String urlStr, String data, String method, int timeout, int attemptSetting) {
		String result = null;
		try {
			for (int attempts = resolveAttemptCount(attemptSetting); attempts > 0; attempts--) {
				// 最後一次用較長的 time out
				if (attempts == 1) {
					// The counter counts down, so attempts == 1 marks the final try.
					timeout = 3000;
				}
				result = download(urlStr, data, method, null, false, timeout, 2000, 1);
				if (result != null) {
					return result;
				}
			}
			return result;
		} catch (Exception e) {
		}
		return result;
	}

	// First stop in list order that has this direction and sequence number; null when none does.
	private String findStopIdBySequence(ArrayList stops, String goBack, int sequenceNo) {
		for (StopInfo info : (ArrayList<StopInfo>) stops) {
			if (info.goBack.equals(goBack) && info.sequenceNo == sequenceNo)
				return info.stopId;
		}
		return null;
	}

	// First stop id in this direction that begins with prefix. Callers pass the city prefix plus a
	// stop number, so "tch12" also matches "tch123_0".
	private String findStopIdByPrefix(ArrayList stops, String goBack, String prefix) {
		for (StopInfo info : (ArrayList<StopInfo>) stops) {
			if (goBack.equals(info.goBack) && info.stopId.startsWith(prefix))
				return info.stopId;
		}
		return null;
	}

	// Manual check over every route of one city database. For each route it prints the name and
	// id, prints the stored estimate table and clears that route's entries.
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
	public static void setUseCachedArrivalTime(String settings) {
		// Example from the Javadoc: "cachetime:30000,city:int@tai" sets cacheTime2 to 30000 and
		// cacheablePrefixes to "int@tai". Unknown keys are ignored. A bad number, or a known key
		// without a value, throws and leaves the remaining items unread.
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

	// Deduplicates by stopSeq only and never adjusts plates; used by the sources that give one row
	// per sequence number.
	private void saveRouteEstimates(String routeId, ArrayList entries) {
		saveEstimates(routeId, entries, false, true, false);
	}

	// Field 1 of the city+key entry as an int; 0 when absent or not numeric. downloadWithRetry and
	// downloadHttps leave a 0 timeout unset, while fetch passes it on, and HttpURLConnection reads
	// 0 as no timeout.
	private int getConnectTimeout(String city, String key) {
		int value = 0;
		try {
			String text = lookupEncodedField(city, key, 1);
			if (text != null) {
				value = Integer.parseInt(text);
			}
		} catch (Exception e) {
		}
		return value;
	}

	// Like findStopIdByPrefix, but returns the StopInfo itself, whose coordinates the position
	// collectors read.
	private StopInfo findStopByPrefix(ArrayList stops, String goBack, String prefix) {
		for (StopInfo info : (ArrayList<StopInfo>) stops) {
			if (goBack.equals(info.goBack) && info.stopId.startsWith(prefix))
				return info;
		}
		return null;
	}

	// Manual check. It loads one database, downloads estimates for one route into a temporary
	// folder path, and prints the estimate recorded for one plate followed by the whole table.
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
		boolean success = eb.downloadWithDirection("int53500", "tmp" + "/estimateTimelon.json",
				new HashMap(), new Object(), false, null, new HashSet());
		HashMap plateNumEstimateTime = EstimateTimeInfo.getPlateNumEstimateTime("int53500", "677-U7");
		System.out.println(plateNumEstimateTime);
		if (!success) {
			System.out.println("Failed");
		}
		EstimateTimeInfo.printEstimateTime();
	}

	// Only the exact text "1" enables suspended handling; null or any other text disables it.
	public static void setSuspended(String value) {
		suspendedFlag = value != null && value.equals("1");
	}

	// True when stops holds stopId. The first three characters select the city. For cities listed
	// in ReadBusInfoDB.mergeVisitToStopIdMap, a stored id only has to start with stopId, so
	// "tch123_0" matches "tch123_0_1"; elsewhere the ids must be equal. stopId needs at least
	// three characters.
	private boolean containsStop(ArrayList stops, String stopId) {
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

	// Field 2 of the city+key entry as an int; 0 when absent or not numeric.
	private int getReadTimeout(String city, String key) {
		int value = 0;
		try {
			String text = lookupEncodedField(city, key, 2);
			if (text != null) {
				value = Integer.parseInt(text);
			}
		} catch (Exception e) {
		}
		return value;
	}

	// Matches on the stop number, which is the part of the stop id before the first '_' with its
	// three-character city prefix removed. "tpe1234_0" matches number "1234". Returns the first
	// match, or null.
	private StopInfo findStopByCode(ArrayList stops, String number) {
		for (StopInfo info : (ArrayList<StopInfo>) stops) {
			if (info.stopId.split("_")[0].substring(3).equals(number))
				return info;
		}
		return null;
	}

	// Manual check of a cookie-protected endpoint. It collects Set-Cookie lines from a first page,
	// keeps the parts naming the session and verification-token cookies joined by "; ", sends them
	// as one cookie entry with a second request and prints the reply.
	public static void testELandBus() {
		EstimateJsonBuilder eb = new EstimateJsonBuilder();
		List responses = new ArrayList();
		eb.downloadWithRetry(ApiHost.urlScheme(1) + "e-landbus.tw/eLandBus/", "", "GET", null,
				false, 1000, 3000, 1, responses);
		StringBuilder cookies = new StringBuilder();
		for (Iterator it = responses.iterator(); it.hasNext();) {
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
		String result = eb.downloadWithCookies(ApiHost.urlScheme(1)
				+ "e-landbus.tw/eLandBus/Map/time/ws/getRunPredictionTime.ashx?hash=224469558&run_id=10709",
				"", "GET", responses, false);
		System.out.println(result);
	}

	// Field 4 of the city+key entry as an int; 0 when absent. Callers use a non-zero value as the
	// connect timeout for requests that are not high-priority.
	private int readIntField4(String city, String key) {
		int value = 0;
		try {
			String text = lookupEncodedField(city, key, 4);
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

	// Builds a TLS context with null key and trust managers, which selects the JDK defaults. Its
	// socket factory becomes the default for every HttpsURLConnection created afterwards in the
	// process. On failure the stack trace is printed and the previous default stays.
	private static void trustAllCertificates() {
		try {
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, null, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Field 3 of the city+key entry as an int, defaulting to 1 when absent or not numeric.
	// Callers' counts still pass through resolveAttemptCount before use.
	private int getRetryCount(String city, String key) {
		int value = 1;
		try {
			String text = lookupEncodedField(city, key, 3);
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
		// Example: "tch300&tch1234_0&0" builds the lookup key "tch300&1234&1". If that key maps to
		// station 77, the element is {"xno":300,"stationId":77,"goBack":1}. Entries without a
		// station are left out. A non-numeric direction throws out of the method, since there is
		// no catch here.
		String[] items = stops.split("@");
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < items.length; i++) {
			String[] fields = items[i].split("&");
			// Batch entries use 0-based directions, while the station map and the JSON sent use
			// 1-based values.
			int goBack = Integer.parseInt(fields[2]) + 1;
			String key = fields[0] + "&" + fields[1].split("_")[0].substring(3) + "&" + goBack;
			String stationId = (String) ReadBusInfoDB.stopIdStationIdMap.get(key);
			if (stationId != null) {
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
					// Only an age strictly over 45000 ms counts as stale, so an entry exactly 45 s
					// old is still returned. The stored map itself is returned, not a copy.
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

	// Route ids are '@'-joined. Each route with a fresh cached map gets its next-bus times filled
	// from that map; routes without one are skipped, and any exception ends the loop.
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

	// Returns field 0 of the first decoded entry starting with token (the token includes the '#'),
	// or "" when none matches or decoding throws.
	private String lookupDecodedEntry(String token) {
		try {
			for (int i = 0; i < encodedTables.length; i++) {
				String block = StringDecoder.decode(encodedTables[i]);
				if (block.startsWith(token)) {
					return block.substring(token.length()).split("@")[0];
				}
			}
		} catch (Exception e) {
		}
		return "";
	}
	
	// 將編碼過的 . 與 / 還原
	private String buildHttpUrl(String value) {
		// A "s^" mark from findCachedId switches the scheme to https.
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

	// Same separator restoration as buildHttpUrl, with an https scheme.
	private String buildHttpsUrl(String value) {
		return ("ht" + "tps" + "://" + value)
				.replace("xx*", ".")
				.replace("yy*", "/")
				.replace("aa+", ".")
				.replace("bb-", ".")
				.replace("zz*", "/");
	}

	// Convenience form without cookies. The argument order matches the full fetch below: connect
	// timeout, read timeout, attempts, body, flag, content type.
	public String fetch(String urlStr, String data, String method, int timeout1, int timeout2, int times, String extra, boolean flag, String option) {
		return fetch(urlStr, data, method, timeout1, timeout2, times, extra, flag, option, null);
	}

    public String lastError = "";

    // Sends a request with an optional body and returns the UTF-8 reply, or null when every
    // attempt fails. The cache key is url + "@" + params, so a null body gives "...@null", and a
    // cached reply returns with no request. Unlike downloadWithRetry, it always sets both
    // timeouts, sends JSON accept and contentType headers, joins cookies into one "c1;c2;" header,
    // does not follow redirects and retries without pausing.
    public String fetch(String url, String referer, String method, int connTimeout, int readTimeout, int nTry, String params, boolean enableSSL, String contentType, ArrayList cookies) {
        int attempts = resolveAttemptCount(nTry);
        String theurls = url + "@" + params;
        String retVal = ResponseCache.get(theurls);

        if (retVal != null) {
            return retVal;
        }

        InputStream is;
        while (attempts > 0) {
            int requestId = (int) (Math.random() * 10000.0);
            try {
                try {
                    // HTTPS is chosen when the text "https" appears anywhere in the URL, not only
                    // in the scheme; this test is case-sensitive.
                    boolean secure = url.contains("https");

                    if (debug) {
                        System.out.println("[BUS] Downloading ...." + url);
                    }

                    ReadBusInfoDB.log("[HTTPPOST ID#" + requestId + "] " + url + " " + params);
                    URL requestUrl = new URL(url);

                    byte[] doutbytes = null;
                    int doutlength = 0;
                    if (params != null){
                        // String.getBytes() uses the platform default charset, and Content-Length
                        // is that byte count.
                        doutbytes = params.getBytes();
                        doutlength = doutbytes.length;
                    }
                    HttpURLConnection connection = null;
                    HttpsURLConnection httpsConnection = null;
                    boolean checkoutput = true;
                    int responseCode;
                    if (!secure) {
                        connection = (HttpURLConnection) requestUrl.openConnection();

                        connection.setRequestMethod(method);

                        connection.setConnectTimeout(connTimeout);

                        connection.setReadTimeout(readTimeout);

                        connection.setRequestProperty("accept", "application/json");
                        connection.setRequestProperty("Content-Type", contentType);
                        connection.setRequestProperty("charset", "utf-8");
                        connection.setRequestProperty("Accept-Encoding", "gzip");

                        if (referer != null){
                            // referer is a "Name::Value;..." header string. Strings without "::",
                            // such as a plain empty string, set nothing.
                            applyRequestHeaders(connection, referer);
                        }

                        connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/69.0.3497.100 Safari/537.36");

                        if (cookies != null){
                            try {
                                StringBuilder sb = new StringBuilder();
                                for(Object cookie: cookies){
                                    sb.append(((String)cookie) + ";");
                                }

                                connection.addRequestProperty("Cookie", sb.toString());
                            } catch (Exception ex){
                            }
                        }

                        // The body is written before getResponseCode, which sends the request and
                        // reads the status.
                        if (doutbytes != null){
                            connection.setDoOutput(true);
                            connection.setRequestProperty("Content-Length", "" + doutlength);
                            connection.getOutputStream().write(doutbytes);
                        }
                        responseCode = connection.getResponseCode();
                        // Only 200 is read. Any other code leaves retVal null, and the attempt
                        // counts as failed.
                        checkoutput = !(responseCode != HttpURLConnection.HTTP_OK);
                    } else {
                        httpsConnection = (HttpsURLConnection) requestUrl.openConnection();

                        httpsConnection.setRequestMethod(method);

                        httpsConnection.setConnectTimeout(connTimeout);

                        httpsConnection.setReadTimeout(readTimeout);

                        httpsConnection.setRequestProperty("accept", "application/json");
                        httpsConnection.setRequestProperty("Content-Type", contentType);
                        httpsConnection.setRequestProperty("charset", "utf-8");
                        httpsConnection.setRequestProperty("Accept-Encoding", "gzip");

                        if (referer != null){
                            applyRequestHeaders(httpsConnection, referer);
                        }

                        httpsConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/69.0.3497.100 Safari/537.36");

                        if (cookies != null){
                            try {
                                StringBuilder sb = new StringBuilder();
                                for(Object cookie: cookies){
                                    sb.append(((String)cookie) + ";");
                                }

                                httpsConnection.addRequestProperty("Cookie", sb.toString());
                            } catch (Exception ex){
                            }
                        }

                        if (doutbytes != null){
                            checkoutput = true;
                            httpsConnection.setDoOutput(true);
                            httpsConnection.setRequestProperty("Content-Length", "" + doutlength);

                            httpsConnection.getOutputStream().write(doutbytes);
                        }
                        responseCode = httpsConnection.getResponseCode();
                        checkoutput = !(responseCode != HttpURLConnection.HTTP_OK);
                    }


                    if (checkoutput) {
                        if (secure) {
                            is = httpsConnection.getInputStream();
                        } else {
                            is = connection.getInputStream();
                        }

                        GZIPInputStream gzipInputStream = null;
                        try {
                        if (secure) {
                            String encoding = httpsConnection.getContentEncoding();
                            if (encoding != null) {
                                if ("gzip".equals(encoding)) {
                                    gzipInputStream = new GZIPInputStream(is);
                                }
                            }
                        } else {
                            String encoding = connection.getContentEncoding();
                            if (encoding != null) {
                                if ("gzip".equals(encoding)) {
                                    gzipInputStream = new GZIPInputStream(is);
                                }
                            }
                        }
                        //get body
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        byte[] buffer = new byte[8192];
                        int bytesRead;
                        // Reads through the gzip wrapper only when the reply declared gzip
                        // encoding; otherwise the raw stream is copied.
                        if (gzipInputStream == null) {
                            while ((bytesRead = is.read(buffer)) > 0) {
                                bos.write(buffer, 0, bytesRead);
                            }
                        } else {
                            while ((bytesRead = gzipInputStream.read(buffer)) > 0) {
                                bos.write(buffer, 0, bytesRead);
                            }
                        }
                        byte[] bytes = bos.toByteArray();
                        retVal = new String(bytes, "UTF-8");

                        bos.close();
                        } finally {
                        if (gzipInputStream != null) {
                            gzipInputStream.close();
                        }
                        is.close();
                        if (secure) {
                            httpsConnection.disconnect();
                        } else {
                            connection.disconnect();
                        }
                        }

                        // zapis do cache wyniku
                        ResponseCache.put(theurls, retVal);

                        if (ReadBusInfoDB.enableLog) {
                            // log at most the first 300 characters of the response
                            try {
                                int len = retVal.length();
                                if (len > 300) {
                                    len = 300;
                                }
                                ReadBusInfoDB.log("[HTTPPOSTRESULT ID#" + requestId + "] " + retVal.substring(0, len));
                            } catch (Exception elog) {
                            }
                        }

                    } else {
                        if (debug) {
                            System.out.println("No file to download. Server replied HTTP code: " + responseCode);
                        }

                    }

                    if (secure) {
                        httpsConnection.disconnect();
                    } else {
                        connection.disconnect();
                    }

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException ie) {
                    ie.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A failed attempt decrements the counter and the next one starts at once, with no
            // pause.
            if (retVal == null) {
                ReadBusInfoDB.log("[HTTPPOST ID#" + requestId + "] Failed");
                attempts--;
                if (debug) {
                    System.err.println("Retry downloading http, nTry=" + attempts);
                }
            } else {
                break; //success
            }
        }

        return retVal;
    }

    // Adapter that puts the method name in the token slot and does not collect Set-Cookie lines.
    public String download(String url, String referer, String token, List cookies, boolean enableSSL, int connTimeout, int readTimeout, int nTry) {
        return downloadWithRetry(url, referer, token, cookies, enableSSL, connTimeout, readTimeout, nTry, null);
    }

	static HashMap dataMap = new HashMap<>();
	public boolean enabled = false;
	public String message = "";

	// Downloads urlStr and returns its UTF-8 body, or null. ResponseCache is consulted first and
	// filled on success, always under the original urlStr. URLs containing "https" go straight to
	// downloadHttps with all attempts. Over HTTP, a 301 or 302 moves the next attempt to the
	// Location target; an HTTPS target is handed to downloadHttps and its result returned at once.
	// Received Set-Cookie lines are appended to newCookies when given.
	public String downloadWithRetry(String urlStr, String requestProperty,
			String responseContentType, List<String> cookies,
			boolean realtimeQuery, int connectTimeoutMS, int readTimeoutMS,
			int retryCount, List<String> newCookies) {
		// urlStr stays the cache key; currentUrlStr follows redirects
		String currentUrlStr = urlStr;
		int retry = resolveAttemptCount(retryCount);
		String htmlText = ResponseCache.get(urlStr);
		if (htmlText != null)
			return htmlText;
		if (urlStr.toLowerCase().contains("https"))
		{
			htmlText = downloadHttps(urlStr, requestProperty, responseContentType,
					cookies, connectTimeoutMS, readTimeoutMS, retry, newCookies);
			if (htmlText != null)
				ResponseCache.put(urlStr, htmlText);
			return htmlText;
		}
		String mode = responseContentType;
		for (int t = 0; t < retry; t++) {
			int id = (int) (Math.random() * 10000D);
			HttpURLConnection connection = null;
			try {
				if (debug)
					System.out.println((new StringBuilder("[BUS] Downloading ...."))
							.append(urlStr).toString());
				ReadBusInfoDB.log((new StringBuilder("[HTTPDOWNLOAD ID#"))
						.append(id).append("] ").append(connectTimeoutMS)
						.append(" ").append(readTimeoutMS).append(" ")
						.append(urlStr).toString());
				// currentUrlStr may already be a redirect target picked up by the previous
				// attempt.
				connection = (HttpURLConnection) (new URL(currentUrlStr))
						.openConnection();
				if (connectTimeoutMS != 0)
					connection.setConnectTimeout(connectTimeoutMS);
				if (readTimeoutMS != 0)
					connection.setReadTimeout(readTimeoutMS);

				if (cookies != null) {
					try {
						String string;
						for (Iterator iterator = cookies.iterator(); iterator
								.hasNext(); connection.addRequestProperty(
										"Cookie", string.split(";", 2)[0]))
							string = ((String) iterator.next());
					} catch (Exception cookieException) {
					}
				}
				// Any method text containing "GET" becomes "GET", and mode keeps the rewritten
				// value for later attempts and for the HTTPS hand-off.
				if (mode.equals("GETNOTRUST"))
					mode = "GET";
				if (mode.contains("GET"))
					mode = "GET";
				if (requestProperty != null)
					applyRequestHeaders(connection, requestProperty);
				connection.setRequestMethod(mode);
				connection
						.setRequestProperty(
								"User-Agent",
								"Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/69.0.3497.100 Safari/537.36");
				connection.setRequestProperty("Accept-Encoding", "gzip");
				if (realtimeQuery) {
					connection.setRequestProperty("Pragma", "no-cache");
					connection.setRequestProperty("X-Requested-With",
							"XMLHttpRequest");
				}
				int responseCode = connection.getResponseCode();

				// With one attempt, a redirect to another HTTP URL ends the loop with null,
				// because the new target would only be tried on the next pass.
				if (responseCode == 301 || responseCode == 302) {
					String newURLStr = connection.getHeaderField("Location");

					// A plain redirect is retried on the next pass; an HTTPS one goes to the HTTPS downloader
					if (newURLStr != null) {
						currentUrlStr = newURLStr;
						if (newURLStr.toLowerCase().contains("https")) {
							// The HTTPS downloader receives the normalised method and the full
							// attempt count, and its result is cached under the original URL.
							String newhtmlText = downloadHttps(newURLStr,
									requestProperty, mode, cookies, connectTimeoutMS,
									readTimeoutMS, retry, newCookies);

							if (newhtmlText != null) {
								htmlText = newhtmlText;
								ResponseCache.put(urlStr, htmlText);
							}

							return newhtmlText;
						}
					}
				} else if (responseCode == 200) {
					try {
						List<String> list = connection.getHeaderFields().get(
								"Set-Cookie");
						if (newCookies != null && list != null)
							for (Iterator iterator2 = list.iterator(); iterator2
									.hasNext(); newCookies.add((String) iterator2
									.next()))
								;
					} catch (Exception ef) {

					}

					InputStream stream = connection.getInputStream();
					InputStream inputStreamForContentEncoding = null;
					try {

					String contentEncoding = connection.getContentEncoding();
					if (contentEncoding != null
							&& "gzip".equals(contentEncoding)) {
						inputStreamForContentEncoding = new GZIPInputStream(
								stream);
					}
					ByteArrayOutputStream outstr = new ByteArrayOutputStream();
					byte abyte0[] = new byte[8192];

					if (inputStreamForContentEncoding != null) {
						int nread;
						while ((nread = inputStreamForContentEncoding
								.read(abyte0)) > 0)
							outstr.write(abyte0, 0, nread);
					} else {
						int nread;
						while ((nread = stream.read(abyte0)) > 0)
							outstr.write(abyte0, 0, nread);
					}

					byte abyte1[] = outstr.toByteArray();
					htmlText = new String(abyte1, "UTF-8");

					outstr.close();
					} finally {
					if (inputStreamForContentEncoding != null)
						inputStreamForContentEncoding.close();
					stream.close();
					connection.disconnect();
					}
					// Cached under the original URL, not the redirect target, so the next lookup
					// by urlStr hits.
					ResponseCache.put(urlStr, htmlText);
					if (ReadBusInfoDB.enableLog)
						try {
							int logLen = htmlText.length();
							if (logLen > 300)
								logLen = 300;
							ReadBusInfoDB.log((new StringBuilder(
									"[HTTPRESULT ID#")).append(id)
									.append("] ")
									.append(htmlText.substring(0, logLen))
									.toString());
						} catch (Exception exception) {
						}
				} else if (debug)
					System.out
							.println((new StringBuilder(
									"No file to download. Server replied HTTP code: "))
									.append(responseCode).toString());
				connection.disconnect();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				if (ReadBusInfoDB.enableLog)
					ReadBusInfoDB.log(stackTraceToString(e));
			} catch (Exception e) {
				e.printStackTrace();
				if (ReadBusInfoDB.enableLog)
					ReadBusInfoDB.log(stackTraceToString(e));
			}
			if (htmlText != null)
				break;
			ReadBusInfoDB.log((new StringBuilder("[HTTPRESULT ID#")).append(id)
					.append("] Failed!!").toString());
			// No pause after the final attempt; between attempts there is a 500 ms pause.
			if (t + 1 == retry)
				break;
			try {
				Thread.sleep(500L);
			} catch (Exception exception2) {
			}
			ReadBusInfoDB.log((new StringBuilder("Retry: "))
					.append(t + 1).toString());
		}

		return htmlText;
	}
	// First stop id starting with prefix, in any direction. Callers end prefix with '_', so
	// "tpe12_" cannot match "tpe123_0". Exceptions give null.
	public String findStopIdByPrefix(ArrayList<StopInfo> arraylist,String prefix)
	{
		try
		{
			Iterator<StopInfo> iterator=arraylist.iterator();
			while(iterator.hasNext())
			{
				StopInfo stopInfo=(StopInfo)iterator.next();
				if(stopInfo.stopId.startsWith(prefix))
				{
					return stopInfo.stopId;
				}
			}
		}
		catch(Exception exception)
		{

		}
		return null;
	}
	// Returns the index-th stop, counting from 0, among this direction's stops in list order.
	// Direction "1" with index 2 returns the third return-direction stop. An index out of range or
	// any exception gives null.
	public String findStopIdByDirectionIndex(ArrayList<StopInfo> arraylist, String direction, int index)
	{
		try
		{
			ArrayList<StopInfo> subList = new ArrayList<StopInfo>();
			for (int i = 0; i < arraylist.size(); i++)
			{
				if (((StopInfo)arraylist.get(i)).goBack.equals(direction))
				{
					subList.add((StopInfo)arraylist.get(i));
				}
			}
			if (index < subList.size()) {
				return ((StopInfo)subList.get(index)).stopId;
			}
		}
		catch (Exception localException)
		{
		}

		return null;
	}
	// First stop in this direction whose nameSrc equals stopName exactly, or null.
	public String findStopIdByDirectionAndName(ArrayList<StopInfo> stopList, String direction, String stopName)
	{
		Iterator<StopInfo> iterator=stopList.iterator();
		while (iterator.hasNext())
		{
			StopInfo stopInfo=(StopInfo)iterator.next();

			if (stopInfo.goBack.equals(direction) && stopInfo.nameSrc().equals(stopName)) {
				return stopInfo.stopId;
			}

		}
		return null;
	}

	// Like findStopIdByDirectionAndName, but skips ids in usedStopIds. When a route passes two
	// stops of the same name, the caller gets the first one, adds it to the set, and gets the
	// second on the next match.
	public String findUnusedStopId(ArrayList<StopInfo> stopList, String direction, String stopName, HashSet<String> usedStopIds)
	{
		Iterator<StopInfo> iterator=stopList.iterator();
		while (iterator.hasNext())
		{
			StopInfo stopInfo=(StopInfo)iterator.next();
			if ((stopInfo.goBack.equals(direction)) && (stopInfo.nameSrc().equals(stopName)) && (!usedStopIds.contains(stopInfo.stopId))) {
				return stopInfo.stopId;
			}
		}
		return null;
	}
	// Fetches bus positions for one route and appends them to result. direction "11" selects a
	// second endpoint; other values keep the first. When refreshIfExpired reports the limit
	// reached, result is returned unchanged. Each item's 1-based GoBack becomes 0-based and
	// Azimuth is passed as the last argument. Items missing a field are skipped. A failed download
	// or an unparseable body gives null.
	public ArrayList<BusLocationInfo> fetchKsnBusLocations(String routeId, String direction, ArrayList<BusLocationInfo> result)
	{
		try
		{
			String url = buildHttpUrl(findCachedId("ksn", "1") + "yy*busyy*NewAPIyy*RealRoute.ashx?" + "type=GetBusInfo&Data=" + routeId.substring(3) + "&Lang=Cht");

			if (direction != null)
			{
				if (direction.equals("11")) {
					url = buildHttpUrl(findCachedId("ksn", "1") + "yy*xmlbusyy*GetBusData.json?routeids=" + routeId.substring(3));
				}
			}

			int connectTimeout = getConnectTimeout("ksn", "1");
			int readTimeout = getReadTimeout("ksn", "1");
			// Over the download limit: no request is made, and the caller gets its list back
			// untouched.
			if (refreshIfExpired("ksncarinfo", null, null, null))
			{
				return result;
			}
			String mystring = downloadWithRetries(url, "", "GET", connectTimeout, readTimeout, 1);

			JSONArray jArr = new JSONArray(mystring);
			int length = jArr.length();
			for (int i = 0; i < length; i++)
			{
				JSONObject jObj = jArr.getJSONObject(i);
				try
				{
					String busID = jObj.getString("BusID");
					String lat = jObj.getString("Latitude");
					String lon = jObj.getString("Longitude");
					String rst = jObj.getString("Azimuth");
					String goBackText = jObj.getString("GoBack");
					int goBack = Integer.parseInt(goBackText) - 1;
					BusLocationInfo bfi=new BusLocationInfo(busID, Double.parseDouble(lat), Double.parseDouble(lon), goBack, "", rst);
					result.add(bfi);
				}
				catch (Exception localException)
				{
				}
			}
			return result;
		}
		catch (Exception e)
		{
		}
		return null;
	}
	// Same flow as fetchKsnBusLocations for the tan source. GoBack is used as given, without
	// shifting, and Speed and Angle fill the two text fields.
	public ArrayList<BusLocationInfo> fetchTanBusLocations(String routeId, ArrayList<BusLocationInfo> result)
	{
		try
		{
			String url = buildHttpUrl(findCachedId("tan", "3") + "yy*" + "NewTNBusWebyy*APIsyy*CarInfo.ashx?pathId=" + routeId.substring(3));

			int connectTimeout = getConnectTimeout("tan", "3");
			int readTimeout = getReadTimeout("tan", "3");
			if (refreshIfExpired("tancarinfo", null, null, null))
			{
				return result;
			}
			String mystring = downloadWithRetries(url, "", "GET", connectTimeout, readTimeout, 1);

			JSONArray jArr = new JSONArray(mystring);
			int length = jArr.length();
			for (int i = 0; i < length; i++)
			{
				JSONObject jObj = jArr.getJSONObject(i);
				try
				{
					String busID = jObj.getString("No");
					String lat = jObj.getString("Lat");
					String lon = jObj.getString("Lon");
					String rst = jObj.getString("Speed");
					String rst1 = jObj.getString("Angle");
					String goBackText = jObj.getString("GoBack");
					int goBack = Integer.parseInt(goBackText);
					BusLocationInfo bfi=new BusLocationInfo(busID, Double.parseDouble(lat), Double.parseDouble(lon), goBack, rst, rst1);
					result.add(bfi);
				}
				catch (Exception localException)
				{
				}
			}
			return result;
		}
		catch (Exception e)
		{
		}
		return null;
	}
	// Maps page positions to stop ids for one route direction by scraping the route's map page.
	// Names come out in page order, and each is matched to the next unused stop of that name and
	// direction, keyed by its 1-based position. Example: names A, B, A on a route with two A stops
	// give {"1":first A, "2":B, "3":second A}. Prefixes other than ntp, kee and tpe leave the URL
	// empty. Returns null when the download fails or nothing matched.
	public HashMap<String, String> buildStopNameMap(String routeId, String direction)
	{
		HashMap<String, String> map = new HashMap();
		try
		{
			ArrayList<StopInfo> stopList = ReadStopInfo.getStopInfoByRouteId(routeId);
			String tempUrl = "";
			int connectTimeout = 0;
			int readTimeout = 0;
			if (routeId.startsWith("ntp"))
			{
				tempUrl = buildHttpUrl(findCachedId("ntp", "1") + "yy*ntpcebusyy*Twyy*Map?rid=" + ApiParams.getToken() + routeId.substring("ntp".length()) + "&sec=" + direction);
				connectTimeout = getConnectTimeout("ntp", "1");
				readTimeout = getReadTimeout("ntp", "1");
			}
			else if (routeId.startsWith("kee"))
			{
				tempUrl = buildHttpUrl(findCachedId("kee", "1") + "zz*klebusyy*dmapzz*twyy*map?rid=" + ApiParams.getToken() + routeId.substring("kee".length()) + "&sec=" + direction);
				connectTimeout = getConnectTimeout("kee", "1");
				readTimeout = getReadTimeout("kee", "1");
			}
			else if (routeId.startsWith("tpe"))
			{
				tempUrl = buildHttpUrl(findCachedId("tpe", "1") + "yy*newmapzz*Twyy*Map?rid=" + ApiParams.getToken() + routeId.substring("tpe".length()) + "&sec=" + direction);
				connectTimeout = getConnectTimeout("tpe", "1");
				readTimeout = getReadTimeout("tpe", "1");
			}
			java.util.Date d = new java.util.Date();

			String tempInfo = downloadWithTimeouts(tempUrl, "", "GET", connectTimeout, readTimeout);
			if (tempInfo == null) {
				return null;
			}
			HashSet<String> usedStops = new HashSet<>();
			String regex = "<div class=\"stopName\"><span.*?>(.*?)</span></div>";
			Matcher mather = Pattern.compile(regex).matcher(tempInfo);

			// Numbering starts at 1 and advances for every name, matched or not, so keys stay
			// aligned with page positions.
			int index = 1;
			while (mather.find())
			{
				String stopName = mather.group(1);
				String stopId = findUnusedStopId(stopList, direction, stopName, usedStops);
				if (stopId != null)
				{
					map.put(index + "", stopId);
					usedStops.add(stopId);
				}
				index++;
			}
		}
		catch (Exception localException)
		{
		}
		if (map.size() == 0) {
			return null;
		}
		return map;
	}

    // Status map of the current caller. markStatus sets a route's value to 1 when its key is
    // present. Download methods replace this field with their argument before processing.
    public HashMap estimateMap = new HashMap();
    // Monitor guarding estimateMap in markStatus; download methods replace it together with
    // estimateMap.
    public Object lock = new Object();
    public boolean busy = false;

    // Asks the fare service for the fare between two stops of a route and returns {endId: six
    // lines}. Stop ids are reduced to their number, so "tch1234_0" becomes 1234. Each line reads
    // "000<label>_<amount>_0_@", for example "000Cash Full_15_0_@", with English labels when lang
    // contains "en". Returns an empty map when refreshIfExpired hits the limit or parsing fails,
    // and null when the download fails.
    public HashMap fetchFares(String routeId, String startId, String endId, String lang) {
        HashMap result = new HashMap();
        try {
            String xno = routeId.substring(3);
            String purl = findCachedId("tch", "5") + StringDecoder.decode("ENywyd*vcimdspybyk*aglrxafpqhpqblg");
            String url = buildHttpUrl(purl);
            String st = startId.split("_")[0];
            String et = endId.split("_")[0];
            st = st.substring(3);
            et = et.substring(3);
            String post = "{\"operationName\":\"QUERY_FARES\",\"variables\":{\"routeId\":" + xno + ",\"fromStopId\":" + st + ",\"toStopId\":" + et + "},\"query\":\"query QUERY_FARES($routeId: Int!, $fromStopId: Int, $toStopId: Int) {  fares(xno: $routeId, fromStopId: $fromStopId, toStopId: $toStopId) { edges { node { id goBack fromStopId toStopId full eFull reduced eReduced priority ePriority boardingEFull  boardingEReduce  boardingEPriority   }  } }}\"}";
            int connectTimeout = getConnectTimeout("tch", "5");
            int readTimeout = getReadTimeout("tch", "5");
            if (refreshIfExpired("tchfare", null, null, null)) {
                return result;
            }
            String text = fetch(url, "", "POST", connectTimeout, readTimeout, 1, post, true, "application/json");
            if (text == null) {
                if (debug) {
                    System.err.println("download fail: " + url);
                }
                return null;
            }
            JSONObject root = new JSONObject(text);
            JSONObject data = root.getJSONObject("data");
            JSONObject faresObj = data.getJSONObject("fares");
            JSONArray edges = faresObj.getJSONArray("edges");
            // Only the first fare edge is read; a reply without edges throws into the catch and
            // the empty map is returned.
            JSONObject node = edges.getJSONObject(0);
            JSONObject nodeObj = node.getJSONObject("node");
            int full = nodeObj.getInt("full");
            int eFull = nodeObj.getInt("eFull");
            int reduced = nodeObj.getInt("reduced");
            int eReduced = nodeObj.getInt("eReduced");
            int priority = nodeObj.getInt("priority");
            int ePriority = nodeObj.getInt("ePriority");
            ArrayList list = new ArrayList();
            if (lang.toLowerCase().contains("en")) {
                list.add("000Cash Full_" + full + "_0_@");
                list.add("000Cash Reduced_" + reduced + "_0_@");
                list.add("000Cash Priority_" + priority + "_0_@");
                list.add("000Card Full_" + eFull + "_0_@");
                list.add("000Card Reduced_" + eReduced + "_0_@");
                list.add("000Card Priority_" + ePriority + "_0_@");
            } else {
                list.add("000\u6295\u73fe\u5168\u7968_" + full + "_0_@");
                list.add("000\u6295\u73fe\u534a\u7968_" + reduced + "_0_@");
                list.add("000\u6295\u73fe\u512a\u5f85\u7968_" + priority + "_0_@");
                list.add("000\u5237\u96fb\u5b50\u7968\u8b49\u5168\u7968_" + eFull + "_0_@");
                list.add("000\u5237\u96fb\u5b50\u7968\u8b49\u534a\u7968_" + eReduced + "_0_@");
                list.add("000\u5237\u96fb\u5b50\u7968\u8b49\u512a\u5f85\u7968_" + ePriority + "_0_@");
            }
            result.put(endId, list);
        } catch (Exception e) {
            // on a parse or download error the map collected so far is returned
        }
        return result;
    }

    // Reads a pipe-delimited estimate page per direction for tpe and ntp routes. Any other prefix
    // returns null before downloading, and so does a failed direction. With loaderOnly, estimates
    // are not stored; the result instead maps each stop id to the set of names found for it.
    // Otherwise the result stays empty, estimates go to EstimateTimeInfo, and the name map is
    // stored as the route's plate numbers.
    public HashMap downloadLegacy(String routeIdList, String hashPrefix, HashMap plateMap, Object lockObj, boolean loaderOnly) {
        this.estimateMap = plateMap;
        this.lock = lockObj;
        String[] routes = routeIdList.split("@");
        HashMap result = new HashMap();
        for (String routeId : routes) {
            try {
                HashMap map = new HashMap();
                String routeName = ReadBusInfoDB.getRouteInfo(routeId).getNameSrc();
                int connectTimeout = getConnectTimeout("tpe", "11");
                String hash;
                if (routeId.startsWith("tpe") || routeId.startsWith("ntp")) {
                    // A trailing 跳蛙 (two characters) is removed before the name is URL-encoded
                    // into the page address.
                    if (routeName.endsWith("\u8df3\u86d9")) {
                        routeName = routeName.substring(0, routeName.length() - 2);
                    }
                    String query = URLEncoder.encode(routeName);
                    query = query.replace(" ", "%20");
                    String turl = findCachedId("tpe", "11") + "zz*Aspxzz*dybuszz*dybusRoute.aspx?route=" + ApiParams.routePrefix() + query + "&lang=cht";
                    hash = buildHttpUrl(turl);
                } else {
                    hash = "";
                }
                ActivityLogger.record(routeId.substring(0, 3) + "11");
                // An empty hash ends the whole call with null, so routes later in the list are not
                // processed.
                if (hash.isEmpty()) {
                    return null;
                }
                ArrayList<StopInfo> all = ReadStopInfo.getStopInfoByRouteId(routeId);
                ArrayList<String> goBackList = new ArrayList<>();
                int minOrderNo = 99999;
                for (StopInfo s : all) {
                    if (s.sequenceNo < minOrderNo && s.goBack.equals("1")) {
                        minOrderNo = s.sequenceNo;
                    }
                    if (s.goBack.equals("0") && !goBackList.contains("0")) {
                        goBackList.add("0");
                    }
                    if (!s.goBack.equals("1") || goBackList.contains("1")) continue;
                    goBackList.add("1");
                }
                ArrayList<String> responses = new ArrayList<>();
                boolean success = true;
                for (String gb : goBackList) {
                    // The cache key leaves out the random ts parameter, so a cached page serves
                    // later calls whatever ts they would have sent. hashPrefix + direction is
                    // passed as the header string.
                    String cacheKey = hash + "&goback=" + gb;
                    String cache = ResponseCache.get(cacheKey);
                    if (cache == null) {
                        // Random value appended to the request URL, so each request URL differs
                        // while the cache key stays stable.
                        int id = (int) (Math.random() * 9.9999999E7);
                        cache = downloadText(cacheKey + "&ts=" + id, hashPrefix + gb, "GET", connectTimeout);
                        if (cache != null) {
                            ResponseCache.put(cacheKey, cache);
                        }
                    }
                    if (cache != null) {
                        responses.add(cache);
                        continue;
                    }
                    success = false;
                    break;
                }
                // One failed direction aborts the whole call with null before anything is stored
                // for this route.
                if (!success) {
                    return null;
                }
                int index = 0;
                int clearOldData = 0;
                for (String gb : goBackList) {
                    int id = index++;
                    String text = responses.get(id);
                    // stop names come before "@_|", bus entries after it
                    String[] lines = text.split("@_\\|");
                    if (debug) {
                        System.out.println(responses.get(id));
                    }
                    HashMap seq2Name = new HashMap();
                    try {
                        // Name entries are "text,sep,number,direction". Only this direction's
                        // entries are kept, and sep "l" prefixes the text with "@@". Example:
                        // "A1,l,3,0" stores 3 → "@@A1" for direction "0".
                        String[] elements = lines[0].split("\\|");
                        for (String str : elements) {
                            String[] details = str.split(",");
                            if (details.length < 4) continue;
                            String name = details[0];
                            String sep = details[1];
                            int no = Integer.parseInt(details[2]);
                            String sgb = details[3];
                            if (sgb.equals(gb)) {
                                if (sep.equals("l")) {
                                    name = "@@" + name;
                                }
                                seq2Name.put(no, name);
                            }
                        }
                    } catch (Exception ex) {
                        // keep the names read so far
                    }
                    // Bus entries split on "_,". The text of part 0 before '_' is matched as a
                    // stop name, and part 2 before '_' is the estimate, stored unchanged.
                    String[] elements = lines[1].split("\\|");
                    HashSet hashSet = new HashSet();
                    int busSeq = 0;
                    for (String string : elements) {
                        String plate;
                        int min;
                        try {
                            String[] parts = string.split("_,");
                            // Entries with fewer than three parts still advance busSeq. Entries
                            // that throw while parsing are skipped without advancing it.
                            if (parts.length < 3) {
                                ++busSeq;
                                continue;
                            }
                            plate = parts[0].split("_")[0];
                            min = Integer.parseInt(parts[2].split("_")[0]);
                        } catch (Exception ex) {
                            continue;
                        }
                        // busSeq counts bus entries in order and selects this entry's text from
                        // seq2Name.
                        int id2 = busSeq++;
                        try {
                            String name = (String) seq2Name.get(id2);
                            if (name == null) {
                                name = "";
                            }
                            // Each stop id is used once per direction, so repeated stop names map
                            // to successive stops.
                            String stopId = this.findUnusedStopId(all, gb, plate, hashSet);
                            if (stopId == null) continue;
                            hashSet.add(stopId);
                            if (loaderOnly) {
                                if (!name.isEmpty()) {
                                    String plateName = name.replace("@@", "");
                                    HashSet plates = (HashSet) result.get(stopId);
                                    if (plates == null) {
                                        plates = new HashSet();
                                        result.put(stopId, plates);
                                    }
                                    plates.add(plateName);
                                }
                                continue;
                            }
                            // The route's old estimates are cleared once, just before the first
                            // new one is stored.
                            if (clearOldData == 0) {
                                EstimateTimeInfo.clear(routeId);
                                clearOldData = 1;
                            }
                            if (name != null && !name.isEmpty()) {
                                // Only non-empty texts are kept for the route's plate map.
                                map.put(stopId, name);
                            }
                            try {
                                EstimateTimeInfo.insertLondonEstimateTime(routeId, stopId, name, "", "", min, null);
                            } catch (Exception ex) {
                                // skip this estimate
                            }
                        } catch (Exception ex) {
                            // skip this bus entry
                        }
                    }
                }
                // The collected stop-to-text map replaces the route's plate numbers even when the
                // text map is empty.
                EstimateTimeInfo.clearEstimatePlateNum(routeId);
                EstimateTimeInfo.setEstimatePlateNum(routeId, map);
            } catch (Exception ex) {
                // a failing route is skipped
            }
            if (!loaderOnly) {
                this.markStatus(routeId);
            }
        }
        return result;
    }

    // For each position i in concacheStops, finds the first stop in direction dir with the same
    // nameSrc whose sequence number has not been used yet, and maps i to its id. Example: names
    // [A, A] with A stops at sequences 3 and 9 give {0: id at 3, 1: id at 9}. Names with no match
    // leave their position out. An exception returns what was mapped so far.
    public HashMap collectStopIndexes(ArrayList allStops, String dir, ArrayList concacheStops) {
        HashMap order2StopId = new HashMap();
        try {
            HashSet uniqIds = new HashSet();
            int i = 0;
            while (i < concacheStops.size()) {
                for (StopInfo stop : (ArrayList<StopInfo>) allStops) {
                    if (!stop.goBack.equals(dir) || uniqIds.contains(stop.sequenceNo) || !stop.nameSrc().equals(concacheStops.get(i))) continue;
                    order2StopId.put(i, stop.stopId);
                    uniqIds.add(stop.sequenceNo);
                    break;
                }
                ++i;
            }
        }
        catch (Exception e) {
            // return the indexes matched so far
        }
        return order2StopId;
    }

    // For each entry split on "_," into exactly five parts, finds the nearest stop of direction
    // dir by GPSDistance and maps that stop id to the entry's name (part 0). Part 3 is read as
    // latitude and part 2 as longitude. When two entries are nearest the same stop, the later one
    // wins. Entries of other shapes are skipped.
    public HashMap mapStopsByDistance(ArrayList allStops, String[] concacheStops, String dir) {
        HashMap order2StopId = new HashMap();
        try {
            int i = 0;
            while (i < concacheStops.length) {
                String[] details = concacheStops[i].split("_,");
                if (details == null || details.length != 5) {
                    ++i;
                    continue;
                }
                String name = details[0];
                double lat = Double.parseDouble(details[3]);
                double log = Double.parseDouble(details[2]);
                double minDist = 999999999999.0;
                String minStopId = null;
                for (StopInfo stop : (ArrayList<StopInfo>) allStops) {
                    if (!stop.goBack.equals(dir)) continue;
                    Double dist = GPSDistance.GetDistance(lat, log, stop.lat(), stop.log());
                    if (dist < minDist) {
                        minDist = dist;
                        minStopId = stop.stopId;
                    }
                }
                if (minStopId != null) {
                    order2StopId.put(minStopId, name);
                }
                ++i;
            }
        }
        catch (Exception e) {
            // return the stops matched so far
        }
        return order2StopId;
    }

    // Collects every estimate edge of every route at the stations named in plate_body, a JSON
    // array of objects with a stationId. Duplicate stations are requested once, one request each.
    // Failed downloads are skipped, and any parse error returns null for the whole call.
    public JSONArray fetchStationRoutes(String url, String[] stopIds, String plate_body, int interval, int connectTimeout, int readTimeout) {
        try {
            HashSet<String> stopIds2 = new HashSet<String>();
            JSONArray plate_array = new JSONArray(plate_body);
            int i = 0;
            while (i < plate_array.length()) {
                JSONObject juser = plate_array.getJSONObject(i);
                String stopId = juser.get("stationId").toString();
                stopIds2.add(stopId);
                ++i;
            }
            JSONArray jsonArrayAll = new JSONArray();
            for (String stopId2 : stopIds2) {
                String post = "{\"query\":\"\\n\\t\\t{\\n\\t\\t\\tstation(id: " + stopId2 + ", lang: \\\"zh\\\") {\\n\\t\\t\\t\\tid\\n\\t\\t\\t\\tlat\\n\\t\\t\\t\\tlon\\n\\t\\t\\t\\tname\\n\\t\\t\\t\\troutes {\\n\\t\\t\\t\\t\\tedges {\\n\\t\\t\\t\\t\\t\\tnode {\\n\\t\\t\\t\\t\\t\\t\\tid\\n\\t\\t\\t\\t\\t\\t\\tname\\n\\t\\t\\t\\t\\t\\t\\tdescription\\n\\t\\t\\t\\t\\t\\t\\tdeparture\\n\\t\\t\\t\\t\\t\\t\\tdestination\\n\\t\\t\\t\\t\\t\\t\\testimateTimes {\\n\\t\\t\\t\\t\\t\\t\\t\\tedges {\\n\\t\\t\\t\\t\\t\\t\\t\\t\\tnode {\\n\\t\\t\\t\\t\\t\\t\\t\\t\\t\\tid\\n\\t\\t\\t\\t\\t\\t\\t\\t\\t\\tsid\\n\\t\\t\\t\\t\\t\\t\\t\\t\\t\\tgoBack\\n\\t\\t\\t\\t\\t\\t\\t\\t\\t\\torderNo\\n\\t\\t\\t\\t\\t\\t\\t\\t\\t\\txno\\n\\t\\t\\t\\t\\t\\t\\t\\t\\t\\tcomeTime\\n\\t\\t\\t\\t\\t\\t\\t\\t\\t\\tcomeBusId\\n\\t\\t\\t\\t\\t\\t\\t\\t\\t\\tisSuspended\\n\\t\\t\\t\\t\\t\\t\\t\\t\\t\\tisOperationDay\\n\\t\\t\\t\\t\\t\\t\\t\\t\\t\\tclogType\\n\\t\\t\\t\\t\\t\\t\\t\\t\\t\\tetas {\\n\\t\\t\\t\\t\\t\\t\\t\\t\\t\\t\\tetaTime\\n\\t\\t\\t\\t\\t\\t\\t\\t\\t\\t\\tbusId\\n\\t\\t\\t\\t\\t\\t\\t\\t\\t\\t\\tcountdownTime\\n\\t\\t\\t\\t\\t\\t\\t\\t\\t\\t\\tisLast\\n\\t\\t\\t\\t\\t\\t\\t\\t\\t\\t}\\n\\t\\t\\t\\t\\t\\t\\t\\t\\t}\\n\\t\\t\\t\\t\\t\\t\\t\\t}\\n\\t\\t\\t\\t\\t\\t\\t}\\n\\t\\t\\t\\t\\t\\t}\\n\\t\\t\\t\\t\\t}\\n\\t\\t\\t\\t}\\n\\t\\t\\t}\\n\\t\\t}\\n\\n\\t\\t\"}";
                if (debug) {
                    System.out.println(post);
                }
                ReadBusInfoDB.log(post);
                ActivityLogger.record("samebatchtch7");
                // The nine-argument fetch receives interval as its connect timeout, connectTimeout
                // as its read timeout and readTimeout as its attempt count. This is the order in
                // which downloadSameBatch supplies them.
                String text = this.fetch(url, "", "POST", interval, connectTimeout, readTimeout, post, true, "application/json");
                if (text == null) {
                    if (debug) {
                        System.err.println("download fail: " + url);
                    }
                    continue;
                }
                JSONObject root = new JSONObject(text);
                if (debug) {
                    System.out.println(root);
                }
                JSONObject data = root.getJSONObject("data");
                JSONObject station = data.getJSONObject("station");
                JSONObject routes = station.getJSONObject("routes");
                JSONArray edges = routes.getJSONArray("edges");
                for (int i2 = 0; i2 < edges.length(); ++i2) {
                    JSONObject jsonObjectRoute = edges.getJSONObject(i2);
                    JSONObject node = jsonObjectRoute.getJSONObject("node");
                    JSONObject estimateTimes = node.getJSONObject("estimateTimes");
                    JSONArray estimateTimesEdges = estimateTimes.getJSONArray("edges");
                    for (int i3 = 0; i3 < estimateTimesEdges.length(); ++i3) {
                        JSONObject jsonObjectEstimateTimesEdge = estimateTimesEdges.getJSONObject(i3);
                        jsonArrayAll.put(jsonObjectEstimateTimesEdge);
                    }
                }
            }
            return jsonArrayAll;
        }
        catch (Exception e) {
            return null;
        }
    }

    // Fills two maps from HttpFetcher.downloadSchedules for the comma-separated route ids.
    // schedule1 gets, per direction "d", the time of a stop flagged s=1, and the last such stop
    // wins. schedule2 gets, per direction, a map from prefix + stop id + "_" + direction to time;
    // prefix is the first three characters of routeIds. Direction "0", stop "123" and time "06:30"
    // on an int route give "int123_0" → "06:30". Errors keep what was filled.
    public void downloadRouteSchedule(String routeIds, HashMap schedule1, HashMap schedule2) {
        try {
            if (EstimateJsonBuilder.debug) {
                System.out.println("Download route schedule...ser");
            }
            ReadBusInfoDB.log("Download route schedule...ser");
            String[] segs = routeIds.split(",");
            String prefix = routeIds.substring(0, 3);
            JSONArray array = HttpFetcher.downloadSchedules(segs, null, null, null, null, null, null);
            int i = 0;
            while (i < array.length()) {
                JSONObject object = array.getJSONObject(i);
                String dir = object.get("d").toString();
                JSONArray stops = object.getJSONArray("s");
                int j = 0;
                while (j < stops.length()) {
                    JSONObject stop = stops.getJSONObject(j);
                    String time = stop.getString("t");
                    String stopid = stop.getString("i");
                    if (stop.getInt("s") == 1) {
                        schedule1.put(dir, time);
                    }
                    HashMap map = (HashMap) schedule2.get(dir);
                    if (map == null) {
                        HashMap newMap = new HashMap();
                        newMap.put(prefix + stopid + "_" + dir, time);
                        schedule2.put(dir, newMap);
                    } else {
                        map.put(prefix + stopid + "_" + dir, time);
                    }
                    ++j;
                }
                ++i;
            }
        }
        catch (Exception e) {
            // keep what was filled in so far
        }
    }

    public void applyRequestHeaders(HttpURLConnection conn, String str_header) {
        try {
            HashMap map = this.parseKeyValues(str_header);
            for (String key : (Set<String>) map.keySet()) {
                conn.setRequestProperty(key, (String) map.get(key));
            }
        }
        catch (Exception e) {
            // headers that could not be parsed are not set
        }
    }

	//UTF-8 档头标记
	public static final String BOM = "\ufeff";

	static Pattern rowPattern = Pattern.compile("<tr class=\"ttego\\d+\"><td><a.*?>(.*?)<\\/a><\\/td><td.*?>(.*?)<\\/td><\\/tr>");
	static HashMap sharedCache = new HashMap();

	/**
	 * 将取得的标头设定到连线上
	 */
	public void applyRequestHeaders(HttpsURLConnection connection, String key){
		try{
			HashMap headers = parseKeyValues(key);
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
	public boolean downloadDirect(String para, String userId, HashMap map, Object lock){
		// The caller's status map and lock become this instance's target for markStatus.
		this.estimateMap = map;
		this.lock = lock;
		boolean result = true;
		String[] rids = para.split("@");
		
		for(String rid : rids){
			try{
				// Route number without the three-character city prefix.
				String keyword = rid.substring(3);
				
				//组合请求网址
				String temp = findCachedId("ksn", "3");
				String url = buildHttpUrl(temp + "yy*buszz*newAPIyy*GetEstimateTime.ashx?type=web&routeid=" + ApiParams.routeIdPrefix() + keyword + "&lang=Cht");
				
				//读取逾时设定
				int timeout = getConnectTimeout("ksn", "3");
				
				//取得所需数据
				ArrayList<StopInfo> stopInfoList = ReadStopInfo.getStopInfoByRouteId(rid);
				// Lowest sequence number among return-direction stops. Return-direction rows in
				// the reply count from 1 and are shifted by First - 1.
				int First   = 99999;
				ActivityLogger.record("ksn" + "3");
				ArrayList<String> sendInfo_goBack = new ArrayList<String>();
				// Stop counts per direction, compared below with the number of rows in each
				// direction of the reply.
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
				String content = downloadText(url, userId, "GET", timeout);
				// A failed download ends the whole call with false, so later routes are neither
				// processed nor marked.
				if (content == null) {
					if (debug) {
						System.err.println("download fail: " + url);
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
					
					String lastInfo = null;
					boolean isEarlyBreak = false;
					try{
						lastInfo = row.getString("lastInfo");
					}catch(Exception e){}
					if(lastInfo != null){
						// A "last bus departed" notice turns this direction's 未發車 rows into -3
						// instead of -1.
						isEarlyBreak = lastInfo.equals("末班車已駛離");
					}
					
					String goBackText = null;
					String backNo = null;
					try{
						goBackText = row.getString("goback");
						// Replies number directions from 1, and backNo is the 0-based direction. A
						// missing or non-numeric goback ends the call with false.
						backNo = (Integer.parseInt(goBackText) - 1) + "";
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
						// Text mapping: 末班 gives -3; 未發車 gives -1 or -3; 即將進站 gives 35, then 40,
						// 45 for a consecutive run; 進站中 gives 15 at the start of a run, otherwise
						// the next run value. Text with ':' keeps the time as hint with -98. Bare
						// digits are minutes × 60. Anything else becomes a -98 hint.
						if(estTime.contains("末班")){
							timeSec = -3;
						}else if(estTime.equals("未發車")){
							if(isEarlyBreak == true){
								timeSec = -3;
							}else{
								timeSec = -1;
							}
						}else if(estTime.equals("即將進站")){
							isReachablePlate = true;
							// Example run 即將進站, 即將進站, 進站中 gives 35, 40, 45; any other row resets
							// the run.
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
							// With return stops starting at sequence 21, row sequence 1 becomes
							// 21.
							sequence = sequence + (First - 1);
						}
						
						String stopKeyword = findStopIdBySequence(stopInfoList, backNo + "", sequence);
						
						if(stopKeyword != null){
							paramList.add(new StopEstimate(stopKeyword, timeSec, hint, plate, "", sequence));
						}
					}
					
					// Each direction's rows are saved separately, deduplicated by sequence number.
					saveRouteEstimates(rid, paramList);
				}
			}catch(Exception e){
				result = false;
			}
			// Marked even after an exception for this route, so the caller sees it as handled.
			markStatus(rid);
		}
		return result;
	}
	
	// Downloads per-direction route info for tan routes, one request per direction with "&goback="
	// and header string userId + direction, and stores each stop's estimate. Non-main routes may
	// use field 4 as the connect timeout plus the configured retry count; main routes try once. A
	// failed download returns false at once. An exception marks the call failed but later routes
	// still run.
	public boolean downloadWithSourceSimple(String para, String userId, HashMap map, Object lock, int apiType, boolean mainRoute){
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
				
				int timeout = getConnectTimeout("tan", "4");
				int readTimeout = getReadTimeout("tan", "4");
				
				ActivityLogger.record("tan" + "4");
				int retry;
				// Only non-main routes use readIntField4 as the timeout, and only when it is
				// non-zero. They also take their retry count from getRetryCount. Main routes pass
				// a retry of 1.
				if(mainRoute == false){
					int timeoutf4 = readIntField4("tan", "4");
					if(timeoutf4 != 0){
						timeout = timeoutf4;
					}
								
					retry = getRetryCount("tan", "4");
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
					
					HashSet<String> busNoSet = new HashSet<String>();
					int approachSec = 0;	//连续即将进站时累加的秒数
					for(int h = 0; h < arrayJson.length(); h++){
						JSONObject row = arrayJson.getJSONObject(h);
						String keywordObj = row.get("id").toString();
						// Stop key is city + source id + "_" + direction, for example "tan1234_0".
						String stopKeyword = cityName + keywordObj + "_" + gb;
						
						String sttaus = row.getString("stopStatus");
						int timeSec = -1;
						boolean isApproaching = false;
						// Mapping: 即將進站 gives 25, then 40, 55 for consecutive stops; 不停靠 gives -2;
						// "N分鐘" gives N × 60; 未營運 gives -4; 末班 gives -3; 未發車 and anything else
						// give -1. 不停靠 is tested before the minutes form.
						if(sttaus.equals("即將進站")){
							timeSec = approachSec + 25;
							approachSec += 15;
							isApproaching = true;
						}else if(sttaus.contains("不停靠")){
							timeSec = -2;
						}else if(sttaus.endsWith("分鐘")){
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
							// The text "null" is treated as no bus.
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
	public boolean downloadWithSource(String para, String userId, HashMap map, Object lock, int apiType, boolean mainRoute, ArrayList escapePlateList_fromEta, HashMap locationCache){
		// With a position list, the status map and lock stay as they were, since only positions
		// are collected.
		if(escapePlateList_fromEta == null){
			this.estimateMap = map;
			this.lock = lock;
		}
		// More than one entry in locationCache makes it try the batched path for para's city
		// first; success ends the call.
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
				// apiType 1 and 3 select different endpoints. Timeouts and retries come from the
				// tan 1 entry in both cases, and any other apiType leaves the URL empty.
				if(apiType == 1){
					String temp2 = findCachedId("tan", "1");
					temp1 = temp2 + "yy*NewTNBusAPIyy*APIzz*GoAndBackWithTime.ashx?id=" + ApiParams.routeIdPrefix() + keyword;		
					url = buildHttpUrl(temp1);
				}else if(apiType == 3){
					temp1 = findCachedId("tan", "3");
					url = buildHttpUrl(temp1 + "yy*NewTNBusAPI_V2yy*APIzz*GoAndBackWithTimeV2.ashx?id=" + ApiParams.routeIdPrefix() + keyword + "&Lang=cht");	
				}
				
				//读取逾时设定
				int timeout = getConnectTimeout("tan", "1");
				int readTimeout = getReadTimeout("tan", "1");
				
				ActivityLogger.record("tan" + apiType);
				int retry;
				if(mainRoute == false){
					int timeoutf4 = readIntField4("tan", "1");
					if(timeoutf4 != 0){
						timeout = timeoutf4;
					}
					
					retry = getRetryCount("tan", "1");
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

				// One request returns both directions, so the list below holds a single body.
				String out = downloadWithRetries(url, userId + "", "GET", timeout, readTimeout, retry);
				if (out == null) {
					if (debug) {
						System.err.println("download fail: " + url);
					}
					// A failed download ends the call, returning result as it stands: true unless
					// an earlier route threw.
					return result;
				}
				sendInfoList_html.add(out);
				
				boolean isDeleted = false;		//判断是否已清空资料表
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
						stopKeyword = cityName + stopKeyword + "_" + goback;	//若站牌代号有重覆的话,在属性栏位要记录其去返程代号
						
						// TimeId holds minutes, and a non-numeric value keeps -1. Non-negative
						// minutes are multiplied by 60 below; negative codes pass unchanged.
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
						
						// Position mode: each plate not hidden above is placed at its stop's
						// coordinates, with the direction taken from GoBack.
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
								// CarType "1" marks the plate with a "@@" prefix; empty plates
								// stay empty.
								if(type.equals("1") && plate.isEmpty() != true){
									plate = "@@" + plate;
								}
							}
							// Example: TimeId 4 is stored as 240, TimeId -3 as -3.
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
				// Position mode returns after the first route without marking it.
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

    /**
     * Builds per-stop arrival estimates for one or more routes, either from an HTML page or from a
     * JSON feed, and stores them through EstimateTimeInfo.
     *
     * routeId may join several ids with "@"; the first three characters of each id are the city
     * prefix. Returns true only when some estimate was stored and not every stored estimate was
     * -3. An exception in one id still lets later ids run.
     */
    public boolean downloadByType(String routeId, String throttleKey, HashMap estimateMap, Object lock, String cityCode, ArrayList busLocations, HashMap estimateCache) {
        // With a position list, the status map and lock are left alone.
        if (busLocations == null) {
            this.estimateMap = estimateMap;
            this.lock = lock;
        }
        if (estimateCache != null && estimateCache.size() > 1 && updateEstimatePlates(routeId.substring(0, 3), estimateCache, estimateMap, lock, false)) {
            return true;
        }
        String[] routeIds = routeId.split("@");
        HashMap directionPatterns = new HashMap();
        directionPatterns.put("0", routeRowPattern);
        directionPatterns.put("1", backPattern);
        boolean allLastBus = true;
        boolean receivedData = false;
        boolean success = true;
        for (String currentRouteId : routeIds) {
            try {
                RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(currentRouteId);
                if (routeInfo == null) {
                    continue;
                }
                // Runs exactly once; break and continue both end it.
                for (int attempt = 1; attempt > 0; attempt--) {
                    String nameSrc = routeInfo.nameSrc;
                    // A trailing 跳蛙 is removed from the source name before it goes into the URL.
                    if (nameSrc.endsWith("跳蛙")) {
                        nameSrc = nameSrc.substring(0, nameSrc.length() - 2);
                    }
                    String encodedName = URLEncoder.encode(nameSrc);
                    String parsedRouteName = ApiParams.routeIdPrefix() + encodedName.replace(" ", "%20");
                    String requestUrl = buildHttpUrl(findCachedId("tpe", cityCode) + "zz*MQSzz*businfo2.jsp?routeId=" + parsedRouteName + "&routename=" + parsedRouteName);
                    String cacheUrl = requestUrl;
                    // Codes 14 and 15 use a route-number endpoint. The request adds a nocache
                    // timestamp, while the cache key leaves it out.
                    if (cityCode.equals("14") || cityCode.equals("15")) {
                        String routeNo = currentRouteId.substring(3);
                        long time = new Date().getTime();
                        cacheUrl = buildHttpUrl(findCachedId("tpe", cityCode) + "zz*MQSzz*RouteDyna?routeid=" + routeNo);
                        requestUrl = cacheUrl + "&nocache=" + time;
                    }
                    ActivityLogger.record(currentRouteId.substring(0, 3) + cityCode);
                    int requestTimeout = getConnectTimeout("tpe", cityCode);
                    String httpMethod = lookupEncodedField("tpe", cityCode, 5);
                    if (httpMethod == null) {
                        httpMethod = "GET";
                    }
                    // Holds getRetryCount's value, which fetchWithRetry receives as its attempt
                    // setting.
                    int connectTimeout = getRetryCount("tpe", cityCode);
                    ArrayList routeStops = ReadStopInfo.getStopInfoByRouteId(currentRouteId);
                    int minStopOrder = 99999;
                    ArrayList<String> goBackDirections = new ArrayList<>();
                    Iterator stopIterator = routeStops.iterator();
                    while (stopIterator.hasNext()) {
                        StopInfo routeStop = (StopInfo) stopIterator.next();
                        if (routeStop.sequenceNo < minStopOrder && routeStop.goBack.equals("1")) {
                            minStopOrder = routeStop.sequenceNo;
                        }
                        if (routeStop.goBack.equals("0") && !goBackDirections.contains("0")) {
                            goBackDirections.add("0");
                        }
                        if (routeStop.goBack.equals("1") && !goBackDirections.contains("1")) {
                            goBackDirections.add("1");
                        }
                    }
                    String response = ResponseCache.get(cacheUrl);
                    if (response == null) {
                        response = fetchWithRetry(requestUrl, throttleKey, httpMethod, requestTimeout, connectTimeout);
                        if (response != null) {
                            ResponseCache.put(cacheUrl, response);
                        }
                    }
                    // A failed download ends the call with false, so later routes are not
                    // processed or marked.
                    if (response == null) {
                        return false;
                    }
                    if (debug) {
                        System.out.println(response);
                    }
                    // Cities 14 and 15 use a different endpoint whose response is parsed separately
                    if (cityCode.equals("14") || cityCode.equals("15")) {
                        // A false from parseLondonEstimates leaves receivedData unchanged, and
                        // processing moves on to markStatus.
                        if (parseLondonEstimates(routeStops, currentRouteId, response, busLocations)) {
                            allLastBus = false;
                            receivedData = true;
                            break;
                        }
                        continue;
                    }
                    boolean cleared = false;
                    boolean inserted = false;
                    for (String currentDirection : goBackDirections) {
                        Matcher matcher = ((Pattern) directionPatterns.get(currentDirection)).matcher(response);
                        HashSet assignedStopIds = new HashSet();
                        boolean seenImmediate = false;
                        while (matcher.find()) {
                            String stopName = matcher.group(1);
                            String estimateText = matcher.group(2);
                            int secCount1;
                            // Mapping: 未發車 gives -1, 不停 -2, 末班 -3, 未營運 -4; 將到站 gives 29 for the
                            // first of a run and 60 for each following one; 進站中 gives 15; "N分"
                            // gives N × 60; anything else gives -1. The run 將到站, 將到站, 8分 gives 29,
                            // 60, 480.
                            if (estimateText.contains("未發車")) {
                                secCount1 = -1;
                            } else if (estimateText.contains("不停")) {
                                secCount1 = -2;
                            } else if (estimateText.contains("末班")) {
                                secCount1 = -3;
                            } else if (estimateText.contains("未營運")) {
                                secCount1 = -4;
                            } else if (estimateText.contains("將到站")) {
                                secCount1 = seenImmediate ? 60 : 29;
                                seenImmediate = true;
                            } else if (estimateText.contains("進站中")) {
                                secCount1 = 15;
                            } else {
                                Matcher minuteMatcher = minutesPattern.matcher(estimateText);
                                secCount1 = minuteMatcher.find() ? Integer.parseInt(minuteMatcher.group(1)) * 60 : -1;
                            }
                            if (!estimateText.contains("將到站")) {
                                seenImmediate = false;
                            }
                            // Stop names are matched to the next unused stop of this direction,
                            // and unmatched rows are dropped.
                            String stopId = findUnusedStopId(routeStops, currentDirection, stopName, assignedStopIds);
                            if (stopId == null) {
                                continue;
                            }
                            assignedStopIds.add(stopId);
                            String plateText = "";
                            // City code 13 reads plate numbers from font elements in cells showing
                            // a bus image. Plates are joined by newlines, and the first one gets
                            // "@@" when the cell mentions bus1.
                            if (cityCode.equals("13")) {
                                try {
                                    if (estimateText.contains("<img") && estimateText.contains("bus")) {
                                        Matcher plateMatcher = fontPattern.matcher(estimateText);
                                        while (plateMatcher.find()) {
                                            String plate = plateMatcher.group(1).replaceAll("<.*?>.*?<\\/.*?>", "");
                                            if (estimateText.contains("bus1") && plateText.isEmpty()) {
                                                plate = "@@" + plate;
                                            }
                                            if (!plateText.isEmpty()) {
                                                plateText = plateText + "\n";
                                            }
                                            plateText = plateText + plate;
                                        }
                                    }
                                } catch (Exception e) {
                                }
                            }
                            if (!cleared) {
                                EstimateTimeInfo.clear(currentRouteId);
                                cleared = true;
                            }
                            EstimateTimeInfo.insertLondonEstimateTime(currentRouteId, stopId, plateText, "", "", secCount1, null);
                            // Any stored value other than -3 clears allLastBus, which lets the
                            // final result follow success.
                            if (secCount1 != -3) {
                                allLastBus = false;
                            }
                            inserted = true;
                            receivedData = true;
                        }
                    }
                    // Stored rows end the single attempt for this route.
                    if (inserted) {
                        break;
                    }
                }
            } catch (Exception e) {
                success = false;
            }
            if (busLocations == null) {
                markStatus(currentRouteId);
            }
        }
        if (allLastBus) {
            System.err.println("ALl Last Bus ");
        }
        if (receivedData && !allLastBus) {
            return success;
        }
        return false;
    }

    // Reads per-direction JSON with Buses and Etas arrays for ntp, kee and tpe routes and stores
    // estimates. With busLocations set, it instead appends bus positions at their stops and
    // returns after the first route. Other prefixes return false, as does any failed download.
    // Exceptions set the result to false but let later routes run.
    public boolean downloadBatch(String routeId, String throttleKey, HashMap estimateMap, Object lock, ArrayList busLocations, HashMap estimateCache) {
        if (busLocations == null) {
            this.estimateMap = estimateMap;
            this.lock = lock;
        }
        // More than one cached entry makes it try the batched path for this city first.
        if (estimateCache != null && estimateCache.size() > 1 && updateEstimatePlates(routeId.substring(0, 3), estimateCache, estimateMap, lock, false)) {
            return true;
        }
        String[] routeIds = routeId.split("@");
        boolean success = true;
        for (String currentRouteId : routeIds) {
            try {
                String cityPrefix = currentRouteId.substring(0, 3);
                String url;
                int requestTimeout;
                int connectTimeout;
                if (currentRouteId.startsWith("ntp")) {
                    // requestTimeout takes the connect timeout and connectTimeout takes the read
                    // timeout, in the order downloadWithTimeouts expects.
                    url = buildHttpUrl(findCachedId("ntp", "1") + "yy*ntpcebusyy*Jsyy*RouteInfo?rid=" + ApiParams.routeIdPrefix() + currentRouteId.substring(3));
                    requestTimeout = getConnectTimeout("ntp", "1");
                    connectTimeout = getReadTimeout("ntp", "1");
                } else if (currentRouteId.startsWith("kee")) {
                    url = buildHttpUrl(findCachedId("kee", "1") + "zz*klebusyy*dmapzz*Jsyy*RouteInfo?rid=" + ApiParams.routeIdPrefix() + currentRouteId.substring(3));
                    requestTimeout = getConnectTimeout("kee", "1");
                    connectTimeout = getReadTimeout("kee", "1");
                } else if (currentRouteId.startsWith("tpe")) {
                    url = buildHttpUrl(findCachedId("tpe", "1") + "yy*newmapzz*Jsyy*RouteInfo?rid=" + ApiParams.routeIdPrefix() + currentRouteId.substring(3));
                    requestTimeout = getConnectTimeout("tpe", "1");
                    connectTimeout = getReadTimeout("tpe", "1");
                } else {
                    url = "";
                    requestTimeout = 0;
                    connectTimeout = 0;
                }
                if (url.isEmpty()) {
                    return false;
                }
                ArrayList stops = ReadStopInfo.getStopInfoByRouteId(currentRouteId);
                int minStopOrder = 99999;
                int secCount0 = 0;
                int secCount1 = 0;
                ArrayList<String> goBackDirections = new ArrayList<>();
                Iterator stopIterator = stops.iterator();
                while (stopIterator.hasNext()) {
                    StopInfo stop = (StopInfo) stopIterator.next();
                    if (stop.sequenceNo < minStopOrder && stop.goBack.equals("1")) {
                        minStopOrder = stop.sequenceNo;
                    }
                    if (stop.goBack.equals("0") && !goBackDirections.contains("0")) {
                        goBackDirections.add("0");
                    }
                    if (stop.goBack.equals("1") && !goBackDirections.contains("1")) {
                        goBackDirections.add("1");
                    }
                    if (stop.goBack.equals("0")) {
                        secCount0++;
                    }
                    if (stop.goBack.equals("1")) {
                        secCount1++;
                    }
                }
                ArrayList<String> data = new ArrayList<>();
                for (String goBack : goBackDirections) {
                    String sectionUrl = url + "&sec=" + goBack;
                    Date currentDate = new Date();
                    long time = currentDate.getTime();
                    String response = ResponseCache.get(sectionUrl);
                    if (response == null) {
                        ActivityLogger.record(cityPrefix + "1");
                        // The request carries a timestamp parameter, while the cache key is
                        // sectionUrl without it. throttleKey + direction is passed as the header
                        // string.
                        String dataUrl = sectionUrl + "&_=" + time;
                        response = downloadWithTimeouts(dataUrl, throttleKey + goBack, "GET", requestTimeout, connectTimeout);
                        if (response != null) {
                            ResponseCache.put(sectionUrl, response);
                        }
                    }
                    if (response == null) {
                        return false;
                    }
                    data.add(response);
                }
                boolean cacheCleared = false;
                int dataIndex = 0;
                for (String goBack : goBackDirections) {
                    int index = dataIndex + 1;
                    JSONObject json = new JSONObject(data.get(dataIndex));
                    if (debug) {
                        System.out.println(json);
                    }
                    JSONArray jsonArray = new JSONArray();
                    HashMap<Integer, String> busMap = new HashMap<>();
                    try {
                        jsonArray = json.getJSONArray("Buses");
                    } catch (Exception e) {
                    }
                    for (int i = 0; i < jsonArray.length(); i++) {
                        String busNumber = jsonArray.getJSONObject(i).getString("bn");
                        int busId = jsonArray.getJSONObject(i).getInt("idx");
                        String helpStatus;
                        try {
                            helpStatus = jsonArray.getJSONObject(i).getString("fl");
                        } catch (Exception e) {
                            helpStatus = "";
                        }
                        // fl "l" marks the bus with a "@@" prefix. Buses are keyed by their idx so
                        // each ETA row can find its bus.
                        if (helpStatus.equals("l")) {
                            busNumber = "@@" + busNumber;
                        }
                        busMap.put(busId, busNumber);
                    }
                    JSONArray etaArray = json.getJSONArray("Etas");
                    HashMap stopNameMap = null;
                    // When the row count differs from the stored stop count, stops are located
                    // through buildStopNameMap by page position idx + 1 instead of by sequence.
                    if (goBack.equals("0") && etaArray.length() != secCount0) {
                        stopNameMap = buildStopNameMap(currentRouteId, goBack);
                    }
                    if (goBack.equals("1") && etaArray.length() != secCount1) {
                        stopNameMap = buildStopNameMap(currentRouteId, goBack);
                    }
                    int soonCount = 0;
                    for (int i = 0; i < etaArray.length(); i++) {
                        JSONObject etaObj = etaArray.getJSONObject(i);
                        int sequence = etaObj.getInt("idx");
                        int eta = etaObj.getInt("eta");
                        boolean isImminent = eta == 1;
                        // Map eta codes to the same status values used for the HTML estimates
                        int minutes;
                        // Codes: 255 → -1, 254 → -3, 253 → -2, 252 → -4, 251 → -5, 242–250 → -99,
                        // 1 → 29 and then 60 for consecutive ones; otherwise minutes × 60, so 0
                        // stays 0.
                        if (eta == 255) {
                            minutes = -1;
                        } else if (eta == 254) {
                            minutes = -3;
                        } else if (eta == 253) {
                            minutes = -2;
                        } else if (eta == 252) {
                            minutes = -4;
                        } else if (eta == 251) {
                            minutes = -5;
                        } else if (eta >= 242) {
                            minutes = -99;
                        } else if (isImminent) {
                            minutes = soonCount > 0 ? 60 : 29;
                            soonCount = 1;
                        } else {
                            minutes = eta * 60;
                        }
                        if (!isImminent) {
                            soonCount = 0;
                        }
                        // The plate is the bus whose idx equals this row's idx, read before the
                        // sequence shift.
                        String plate = busMap.get(sequence);
                        // Return direction: idx + lowest return sequence, so idx 0 with return
                        // stops from 30 gives 30. Outbound idx 0 gives sequence 1.
                        if (goBack.equals("1")) {
                            sequence += minStopOrder;
                        } else {
                            sequence++;
                        }
                        String stopId;
                        if (stopNameMap != null) {
                            stopId = (String) stopNameMap.get("" + (etaObj.getInt("idx") + 1));
                        } else {
                            stopId = findStopIdBySequence(stops, goBack, sequence);
                        }
                        if (stopId == null) {
                            continue;
                        }
                        if (busLocations == null) {
                            if (!cacheCleared) {
                                EstimateTimeInfo.clear(currentRouteId);
                                cacheCleared = true;
                            }
                            EstimateTimeInfo.insertLondonEstimateTime(currentRouteId, stopId, plate, "", "", minutes, null);
                        } else if (plate != null) {
                            try {
                                if (!plate.isEmpty()) {
                                    String plateNumber = plate.replace("@@", "");
                                    StopInfo stopInfo = findStopByPrefix(stops, goBack, stopId);
                                    if (stopInfo != null) {
                                        busLocations.add(new BusLocationInfo(plateNumber, stopInfo.lat().doubleValue(), stopInfo.log().doubleValue(), Integer.parseInt(goBack), "0", "0"));
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                    dataIndex = index;
                }
                if (busLocations != null) {
                    return true;
                }
            } catch (Exception e2) {
                success = false;
            }
            markStatus(currentRouteId);
        }
        return success;
    }

	// Posts per-direction ETA queries for routes that have an entry in
	// ReadBusInfoDB.londonLaptIdStopId. The requests carry cookies and a verification token from a
	// landing page. It stores estimates with bus names or, with buslocation set, bus positions. A
	// route without that entry, or a failed ETA request, returns false at once. fastRefresh asks
	// for 3 attempts; otherwise the configured count and the optional field-4 connect timeout
	// apply.
	public boolean downloadMerged(String routeId, String section,
			HashMap estimateMap, Object lock, boolean fastRefresh,
			ArrayList buslocation) {
		if (buslocation == null) {
			this.estimateMap = estimateMap;
			this.lock = lock;
		}

		boolean success = true;
		for (String id : routeId.split("@")) {
			try {
				// bus names already assigned to a stop of this route
				HashSet nameSet = new HashSet();

				// 1.Top List Prepare
				String etaUrl = buildHttpUrl(findCachedId("tpe", "5")
						+ StringDecoder.decode("ENyryn*iErBrufspysyh*dGcectbSwtookpaDqyfnhse"));
				int timeout = getConnectTimeout("tpe", "5");
				int readTimeout = getReadTimeout("tpe", "5");
				int retryCount;
				if (!fastRefresh) {
					int alternateTimeout = readIntField4("tpe", "5");
					if (alternateTimeout != 0) {
						timeout = alternateTimeout;
					}
					retryCount = getRetryCount("tpe", "5");
				} else {
					retryCount = 3;
				}

				String company = id.substring(0, 3);
				ActivityLogger.record(company + "5");

				ArrayList cookies = new ArrayList();
				long currentTime = (new Date()).getTime();
				String token;
				if (cachedRoutes != null && cacheTime != null
						&& currentTime - cacheTime < 1000 * 60 * 5) { // 緩存5分鐘
					cookies = cachedRoutes;
					token = cacheToken;
				} else { // 發送網絡請求1次, 獲取cookies, token
					ArrayList responseCookies = new ArrayList();
					String topListData = downloadWithRetry(buildHttpUrl(findCachedId("tpe", "5")),
							"", "GET", null, false, timeout, readTimeout,
							1, responseCookies);
					// A failed landing page gives an empty token and no cookies, and leaves the
					// cached values untouched.
					if (topListData == null) {
						token = "";
					} else {
						for (Object cookie : responseCookies)
							cookies.add(cookie);

						// Pulls the value attribute of the __RequestVerificationToken input. It is
						// sent as an extra form field on every ETA request.
						Pattern pToken = Pattern
								.compile("input name=\""
										+ "__RequestVerificationToken"
										+ "\".*?value=\"(.*?)\"");
						Matcher mToken = pToken.matcher(topListData);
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
				// Lowest return-direction sequence number. userLen0 and userLen1 count the stops
				// per direction.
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
				if (londonRouteId == null)
					return false;

				String urlpara = "";
				ArrayList jsonString = new ArrayList();
				for (Iterator iterator2 = goBacks.iterator(); iterator2
						.hasNext();) {
					String goBack = (String) iterator2.next();
					// Form body: routeid=<id>&gb=<direction>, followed by the token fragment.
					urlpara = "routeid=" + londonRouteId + "&gb=" + goBack
							+ token;

					String r = fetch(etaUrl, "", "POST", timeout,
							readTimeout, retryCount, urlpara, false,
							"application/x-www-form-urlencoded", cookies);
					if (r != null)
						jsonString.add(r);
					else
						return false;
				}

				int userLenCount = -1;
				boolean etaCleared = false;
				for (Iterator iterator3 = goBacks.iterator(); iterator3
						.hasNext();) {
					String goBack = (String) iterator3.next();
					userLenCount++;

					// 4.Check with Stop Count
					JSONArray json = new JSONArray((String) jsonString.get(userLenCount));
					if (debug)
						System.out.println(json);
					HashMap stopIdMap = null;
					// When the reply length differs from the stop count, the simple map page is
					// read and its data-stop names are matched to stops. If that count also
					// differs, it falls back to position lookup.
					if ((goBack.equals("0") && json.length() != userLen0)
							|| (goBack.equals("1") && json.length() != userLen1)) {
						String stopEtaUrl = buildHttpUrl(findCachedId("tpe", "5") + "yy*EBusyy*VsSimpleMap?");
						String response = fetch(stopEtaUrl
										+ "routeid=" + londonRouteId + "&gb=" + goBack,
								"", "GET", timeout, readTimeout, retryCount,
								null, true, "application/html");
						if (response != null) {
							ArrayList stopIdList = parseStopIds(response);
							stopIdMap = collectStopIndexes(stopData, goBack,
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
							// Bus names come from the bo and bi arrays, trimmed and stripped of
							// circled digits; bt "1" adds "@@"; several buses at one stop are
							// newline-joined. nameSet spans both directions, so each bus is listed
							// once per route.
							for (String keys : new String[] { "bo", "bi" }) {
								JSONArray banks = null;
								try {
									banks = jStop.getJSONArray(keys);
								} catch (Exception e1) {
								}
								if (banks != null) {
									for (int i = 0; i < banks.length(); i++) {
										String stopTXT = banks.getJSONObject(i).getString("bn").trim();
										if (!stopTXT.isEmpty() && !nameSet.contains(stopTXT)) {
											String cleanTXT = stopTXT.replaceAll("⓪|①|②|③|④|⑤|⑥|⑦|⑧|⑨", "");
											String btype = "";
											try {
												btype = banks.getJSONObject(i).get("bt").toString();
											} catch (Exception e) {
											}
											String prefix = "";
											if (!btype.isEmpty() && btype.equals("1"))
												prefix = "@@";

											String stopTTT = "";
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
						// Raw -2 and -3 are swapped to -3 and -2; other negatives pass unchanged.
						int eta;
						if (rawEta == -2)
							eta = -3;
						else if (rawEta == -3)
							eta = -2;
						else
							eta = rawEta;

						// Consecutive zeros are spread 15 s apart, so raw 0, 0, 5 give 0, 15, 300.
						// Positive values are minutes × 60.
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
						// Without a name map, the stop is the stopIdx-th of this direction,
						// counting from 0.
						if (stopIdMap != null)
							cachedStopId = (String) stopIdMap.get(stopIdx);
						else
							cachedStopId = findStopIdByDirectionIndex(stopData, goBack, stopIdx);
						if (cachedStopId != null) {
							if (buslocation == null) {
								if (!etaCleared) {
									EstimateTimeInfo.clear(id);
									etaCleared = true;
								}
								// stopTag collects the bus names without "@@" for each stop.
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
				if (buslocation != null)
					return true;

			} catch (Exception e6) {
				success = false;
			}
			markStatus(id);
		}
		return success;
	}

    // Downloads per-direction stop predictions for routes served by the int 1 entry and stores
    // them, or with locationList set collects vehicle positions and returns after the first route.
    // Responses for cities in cacheablePrefixes are reused for cacheTime2 ms. A failed download,
    // or a reply without stopInfo, returns false immediately. Other exceptions set the result to
    // false and continue with later routes.
    public boolean downloadWithDirection(final String routeId, final String tmplate, final HashMap map, final Object lock, final boolean addLocation, final ArrayList locationList, final HashSet onlyDirection) {
        if (locationList == null) {
            this.estimateMap = map;
            this.lock = lock;
        }
        final String[] routeIds = routeId.split("@");
        final HashMap<String, HashMap> allSchedule = new HashMap<>();
        final HashMap<String, String> allResolvedPlateNumber = new HashMap<>();
        if (EstimateJsonBuilder.enableCrossLookup && EstimateJsonBuilder.enableMappingCache && locationList == null) {
            // Schedules are loaded only when storing estimates: per direction, a first-stop time
            // and a stop-to-time map.
            this.downloadRouteSchedule(routeId, allResolvedPlateNumber, allSchedule);
        }
        boolean ok = true;
        for (int length = routeIds.length, i = 0; i < length; ++i) {
            String route = routeIds[i];
            try {
                final HashMap<String, String> busPlateNumber = new HashMap<>();
                String cityPrefix = route.substring(0, 3);
                String routeNo = route.substring(3);
                int subRouteLength = RouteDataPreparer.subRouteLength(cityPrefix);
                String branch;
                // Route number and branch: subRouteLength -1 gives branch "0". Otherwise the first
                // four characters are the number and the rest is the branch, only one character
                // when the length is 6. Example: "123405" with length 6 gives "1234" and "0".
                if (subRouteLength != -1) {
                    String head = routeNo.substring(0, 4);
                    branch = routeNo.substring(4);
                    if (subRouteLength == 6) {
                        branch = routeNo.substring(4, 5);
                    }
                    routeNo = head;
                }
                else {
                    branch = "0";
                }
                String baseUrl = buildHttpUrl(String.valueOf(findCachedId("int", "1")) + "yy*app_apizz*" + StringDecoder.decode("ENSwPg_gPvrdeqdfidcstkiaownjTwivmyej_jVt3h.uahschoxx?wrlozuwtbepNcop=u") + ApiParams.getToken() + routeNo + "&branch=" + branch + "&Lang=&Source=w");
                if (locationList != null) {
                    baseUrl = buildHttpUrl(String.valueOf(findCachedId("int", "1")) + "yy*app_apizz*" + StringDecoder.decode("ENCxaorgPkofsridseipomna.ravsbhhxs?drwokuwtieoNqod=i") + ApiParams.getToken() + routeNo + "&routeBranch=" + branch + "&Lang=&Source=w");
                }
                int connectTimeout = getConnectTimeout("int", "1");
                int readTimeout = getReadTimeout("int", "1");
                String method = lookupEncodedField("int", "1", 5);
                if (method == null) {
                    method = "GET";
                }
                int retryCount = getRetryCount("int", "1");
                final ArrayList stopInfoByRouteId = ReadStopInfo.getStopInfoByRouteId(route);
                final ArrayList<String> directions = new ArrayList<>();
                // An empty or missing direction filter means both directions
                boolean withOutbound = !(onlyDirection != null && onlyDirection.size() != 0 && !onlyDirection.contains("0"));
                boolean withReturn = !(onlyDirection != null && onlyDirection.size() != 0 && !onlyDirection.contains("1"));
                int minReturnSeq = 99999;
                for (final Object item : stopInfoByRouteId) {
                    final StopInfo stopInfo = (StopInfo) item;
                    if (stopInfo.sequenceNo < minReturnSeq && stopInfo.goBack.equals("1")) {
                        minReturnSeq = stopInfo.sequenceNo;
                    }
                    if (stopInfo.goBack.equals("0") && !directions.contains("0") && withOutbound) {
                        directions.add("0");
                    }
                    if (stopInfo.goBack.equals("1") && !directions.contains("1") && withReturn) {
                        directions.add("1");
                    }
                    if (stopInfo.goBack.equals("0")) {}
                    if (stopInfo.goBack.equals("1")) {}
                }
                ActivityLogger.record("int1" + cityPrefix);
                ActivityLogger.record("int1");
                final ArrayList<String> responses = new ArrayList<>();
                for (final String direction : directions) {
                    // The endpoint numbers directions from 1.
                    final String url = String.valueOf(baseUrl) + "&goBack=" + (Integer.parseInt(direction) + 1);
                    final String cacheKey = String.valueOf(route) + "_" + direction;
                    boolean cached = false;
                    String response = null;
                    Date cachedAt;
                    synchronized (EstimateJsonBuilder.cacheLock) {
                        cachedAt = (Date) EstimateJsonBuilder.directionCache.get(cacheKey);
                    }
                    // Reuse a recent response for the regions that allow caching
                    if (EstimateJsonBuilder.cacheablePrefixes.contains(cityPrefix) && cachedAt != null && new Date().getTime() - cachedAt.getTime() < EstimateJsonBuilder.cacheTime2) {
                        synchronized (EstimateJsonBuilder.cacheLock) {
                            response = (String) EstimateJsonBuilder.responseCache.get(cacheKey);
                        }
                        cached = response != null;
                        if (EstimateJsonBuilder.debug) {
                            System.out.println("UseCache: " + cachedAt);
                        }
                    }
                    // Fresh bodies are stored with the current time only for cacheable cities.
                    if (!cached) {
                        new Date();
                        response = this.downloadWithRetries(url, String.valueOf(tmplate) + direction, method, connectTimeout, readTimeout, retryCount);
                        if (response == null) {
                            if (debug) {
                                System.err.println("download fail: " + url);
                            }
                            return false;
                        }
                        if (EstimateJsonBuilder.cacheablePrefixes.contains(cityPrefix)) {
                            synchronized (EstimateJsonBuilder.cacheLock) {
                                EstimateJsonBuilder.responseCache.put(cacheKey, response);
                                EstimateJsonBuilder.directionCache.put(cacheKey, new Date());
                            }
                        }
                    }
                    responses.add(response);
                }
                boolean cleared = false;
                int responseIndex = 0;
                for (final String direction : directions) {
                    final String response = responses.get(responseIndex++);
                    final JSONArray jsonArray = new JSONArray(response);
                    if (EstimateJsonBuilder.debug) {
                        System.out.println(jsonArray);
                    }
                    if (locationList != null) {
                        for (int j = 0; j < jsonArray.length(); ++j) {
                            try {
                                final JSONObject carJson = jsonArray.getJSONObject(j);
                                final String carNo = carJson.getString("car_no");
                                final String carDirection = carJson.getString("direction");
                                final String lat = carJson.getString("lat");
                                final String lon = carJson.getString("lon");
                                locationList.add(new BusLocationInfo(carNo, Double.parseDouble(lat), Double.parseDouble(lon), Integer.parseInt(direction), "0", carDirection));
                            }
                            catch (Exception ex) {}
                        }
                        continue;
                    }
                    String alertInfo = null;
                    try {
                        alertInfo = jsonArray.getJSONObject(0).getString("alertInfo");
                    }
                    catch (Exception ex3) {}
                    if (alertInfo != null && !alertInfo.isEmpty()) {}
                    JSONArray stopInfos = null;
                    try {
                        stopInfos = jsonArray.getJSONObject(0).getJSONArray("stopInfo");
                    }
                    catch (Exception ex4) {}
                    // A direction without stopInfo ends the whole call with false.
                    if (stopInfos == null) {
                        return false;
                    }
                    final ArrayList<StopEstimate> estimates = new ArrayList<>();
                    final HashMap<String, Integer> stopRepeats = new HashMap<>();
                    final HashSet<String> set = new HashSet<>();
                    final String resolvedValue = allResolvedPlateNumber.get(direction);
                    final HashMap schedule = allSchedule.get(direction);
                    // Schedule substitution needs both flags and both schedule values for this
                    // direction.
                    boolean useSchedule = EstimateJsonBuilder.enableCrossLookup && EstimateJsonBuilder.enableMappingCache && resolvedValue != null && schedule != null;
                    // Offset that spreads consecutive "arriving soon" stops apart
                    int soonOffset = 0;
                    for (int l = 0; l < stopInfos.length(); ++l) {
                        final JSONObject stopJson = stopInfos.getJSONObject(l);
                        int seq = stopJson.getInt("seq");
                        String timeText = stopJson.getString("predictionTime");
                        String plate = stopJson.getString("carNo");
                        String carLow = "";
                        try {
                            carLow = stopJson.getString("carLow");
                        }
                        catch (Exception ex5) {}
                        if (carLow.equals("Y")) {
                            plate = "@@" + plate;
                        }
                        int seconds;
                        boolean arrivingSoon = false;
                        // Mapping: 末班 gives -3, 未發車 -1, 即將進站 35 then 40, 45 for a run, 進站中 15.
                        // Text with ':' is a clock time kept with 發車 removed, stored with -98.
                        // "H時M分" gives seconds, so "1時5分" is 3900. Anything else keeps its text
                        // with -98.
                        if (timeText.contains("末班")) {
                            timeText = "";
                            seconds = -3;
                        }
                        else if (timeText.equals("未發車")) {
                            timeText = "";
                            seconds = -1;
                        }
                        else if (timeText.equals("即將進站")) {
                            seconds = soonOffset + 35;
                            soonOffset += 5;
                            timeText = "";
                            arrivingSoon = true;
                        }
                        else if (timeText.equals("進站中")) {
                            timeText = "";
                            seconds = 15;
                        }
                        else if (timeText.contains(":")) {
                            timeText = timeText.replace("發車", "");
                            seconds = -98;
                        }
                        else {
                            final Matcher matcher = Pattern.compile("^((\\d+)時)?((\\d+)分)?$").matcher(timeText);
                            if (matcher.find()) {
                                try {
                                    final String hours = matcher.group(2);
                                    final String minutes = matcher.group(4);
                                    seconds = (hours != null ? Integer.parseInt(hours) : 0) * 3600 + (minutes != null ? Integer.parseInt(minutes) : 0) * 60;
                                    timeText = "";
                                }
                                catch (Exception ex6) {
                                    timeText = "";
                                    seconds = -1;
                                }
                            }
                            else {
                                seconds = -98;
                            }
                        }
                        if (!arrivingSoon) {
                            soonOffset = 0;
                        }
                        // Return-direction sequences are shifted so that sequence 1 lands on the
                        // lowest return sequence number.
                        if (direction.equals("1")) {
                            seq += minReturnSeq - 1;
                        }
                        String stopId = this.findStopIdBySequence(stopInfoByRouteId, String.valueOf(direction), seq);
                        if (stopId != null) {
                            // The second and later rows for one stop get "_1", "_2" suffixes, so
                            // each keeps its own entry.
                            Integer repeat = stopRepeats.get(stopId);
                            if (repeat != null) {
                                stopRepeats.put(stopId, repeat + 1);
                                stopId = String.valueOf(stopId) + "_" + (repeat + 1);
                            }
                            else {
                                stopRepeats.put(stopId, 0);
                            }
                            if (!cleared) {
                                EstimateTimeInfo.clear(route);
                                cleared = true;
                            }
                            // When the first row carries a clock time that differs from the
                            // schedule's first-stop time, substitution stops for this direction.
                            // Otherwise later rows with a clock time take the scheduled time of
                            // their stop id.
                            if (useSchedule && seconds == -98 && !timeText.isEmpty()) {
                                if (l == 0 && (resolvedValue == null || !resolvedValue.equals(timeText))) {
                                    useSchedule = false;
                                }
                                if (useSchedule && schedule != null && l > 0) {
                                    final String scheduledTime = (String) schedule.get(stopId);
                                    if (scheduledTime != null) {
                                        timeText = scheduledTime;
                                    }
                                }
                            }
                            estimates.add(new StopEstimate(stopId, seconds, timeText, plate, "", seq));
                            if (plate != null && !plate.isEmpty()) {
                                busPlateNumber.put(stopId, plate);
                            }
                        }
                    }
                    // Rows are deduplicated by both sequence and stop id.
                    this.saveEstimates(route, estimates, true, true, false);
                }
                if (locationList != null) {
                    return true;
                }
                EstimateTimeInfo.clearEstimatePlateNum(route);
                EstimateTimeInfo.setEstimatePlateNum(route, busPlateNumber);
            }
            catch (Exception ex9) {
                ok = false;
            }
            this.markStatus(route);
        }
        return ok;
    }

    /**
     * Builds arrival estimates for '@'-joined route ids from per-direction JSON downloads, keeps
     * recent responses in a short cache, and stores the results through EstimateTimeInfo. It can also
     * collect bus positions instead of estimates.
     *
     * Each id in routeIds starts with a 3-character api key. With locationInfo set, bus positions
     * are added to it and the call returns true after the first route's directions. Otherwise
     * estimates are stored, and the result is false if any route had an empty direction or threw.
     * A failed download returns false at once.
     */
    public boolean downloadWithDirectionBatch(String routeIds, String referer, HashMap estimateMap, Object lock, boolean finalRound,
                                   ArrayList locationInfo, HashSet directionFilter, HashMap mapping) {

        // With a position list, the status map and lock stay as they were.
        if (locationInfo == null) {
            this.estimateMap = estimateMap;
            this.lock = lock;
        }
        if (mapping != null && mapping.size() > 1
                && updateEstimatePlates(routeIds.substring(0, 3), mapping, estimateMap, lock, finalRound)) {
            return true;
        }

        String[] routeParts = routeIds.split("@");
        boolean allUpdated = true;
        HashMap routeNameMap = new HashMap();
        HashMap mappedIdMap = new HashMap();
        if (enableCrossLookup && enableMappingCache && locationInfo == null) {
            downloadRouteSchedule(routeIds, mappedIdMap, routeNameMap);
        }

        for (String routeId : routeParts) {
            try {
                // Routes for which BusScheduleEstimator is enabled never keep -98; such rows
                // become -1 below.
                boolean isRoundTrip = BusScheduleEstimator.isEnabledRoute(routeId);
                HashMap plateMapping = new HashMap();
                String apiKey = routeId.substring(0, 3);
                String rawArgs = routeId.substring(3);
                String stopSeqNo = "0";
                int subRouteIdLen = RouteDataPreparer.subRouteLength(apiKey);
                if (subRouteIdLen != -1) {
                    stopSeqNo = rawArgs.substring(4);
                    if (subRouteIdLen == 6) {
                        stopSeqNo = rawArgs.substring(4, 5);
                    }
                    rawArgs = rawArgs.substring(0, 4);
                }
                // kee routes query by the mapped id with no branch. A route without a mapping is
                // skipped without being marked.
                if (apiKey.equals("kee")) {
                    stopSeqNo = "";
                    rawArgs = (String) ReadBusInfoDB.londonLaptIdStopId.get(routeId);
                    if (rawArgs == null) {
                        continue;
                    }
                }
                com.calretro.busquery.util.ActivityLogger.record("int3" + apiKey);
                com.calretro.busquery.util.ActivityLogger.record("int3");
                String apiUrl = findCachedId("int", "3");
                String baseUrl = buildHttpUrl(String.valueOf(apiUrl) + StringDecoder.decode("ENyfye*betBbUpSrPbanggezydyg*iQquuenrpyiycyu*bwrsfyuyr*bgjegtcRxDaadtoas.ualsohkxh?otnybpved=z4f&fkdeuyi=y") + rawArgs + stopSeqNo);

                int connectTimeout = getConnectTimeout("int", "3");
                int readTimeout = getReadTimeout("int", "3");
                String requestMethod = lookupEncodedField("int", "3", 5);
                if (requestMethod == null) {
                    requestMethod = "GET";
                }
                int retryCount = getRetryCount("int", "3");
                ArrayList stops = ReadStopInfo.getStopInfoByRouteId(routeId);
                ArrayList<String> directions = new ArrayList<>();
                boolean processedDir0 = false;
                boolean processedDir1 = false;
                if (directionFilter == null || directionFilter.size() == 0 || directionFilter.contains("0")) {
                    processedDir0 = true;
                }
                if (directionFilter == null || directionFilter.size() == 0 || directionFilter.contains("1")) {
                    processedDir1 = true;
                }
                int goBackBoundary = 99999;
                Iterator stopIter = stops.iterator();
                while (stopIter.hasNext()) {
                    StopInfo stop = (StopInfo) stopIter.next();
                    if (stop.sequenceNo < goBackBoundary && stop.goBack.equals("1")) {
                        goBackBoundary = stop.sequenceNo;
                    }
                    if (stop.goBack.equals("0") && !directions.contains("0") && processedDir0) {
                        directions.add("0");
                    }
                    if (stop.goBack.equals("1") && !directions.contains("1") && processedDir1) {
                        directions.add("1");
                    }
                }

                ArrayList contents = new ArrayList();
                for (String dir : directions) {
                    // The 1-based direction number is appended directly to the base URL.
                    String url = String.valueOf(baseUrl) + (Integer.parseInt(dir) + 1);
                    String cache = String.valueOf(routeId) + "_" + dir;
                    String jsonResult = null;
                    Date cacheDate = null;
                    boolean useCache = false;
                    synchronized (cacheLock) {
                        cacheDate = (java.util.Date) cacheTimes.get(cache);
                    }
                    if (cacheablePrefixes.contains(apiKey) && cacheDate != null
                            && (new Date().getTime() - cacheDate.getTime()) < cacheTime2) {
                        synchronized (cacheLock) {
                            jsonResult = (String) cache2.get(cache);
                            if (jsonResult != null) {
                                useCache = true;
                            }
                        }
                        if (debug) {
                            System.out.println("UseCache: " + cacheDate);
                        }
                    }
                    if (!useCache) {
                        new Date();
                        Date now = new Date();
                        String refererUrl = String.valueOf(referer) + dir;
                        ArrayList cookieJar = null;
                        // stale mode: cookies from a fixed page, cached for ten minutes, are sent
                        // with the request, and the header string becomes a Referer naming that
                        // page.
                        if (stale) {
                            ReadBusInfoDB.log("UseIntCookie");
                            long cur = now.getTime();
                            cookieJar = new ArrayList();
                            String cookieUrl = buildHttpUrl(String.valueOf(findCachedId("int", "3")) + StringDecoder.decode("EN/wekBzUdSuPjajgoea/lQiuwewriym/jRzopuutxehQbuseircyn.nazstpoxr"));
                            if (cookieList != null && cookieTime != null && cur - cookieTime < 600000L) {
                                cookieJar = cookieList;
                            } else {
                                ReadBusInfoDB.log("get intCookie");
                                List<String> responseCookies = new ArrayList<>();
                                String resp = downloadWithRetry(cookieUrl, "", "GET", null, false, connectTimeout, readTimeout, 1, responseCookies);
                                if (resp != null) {
                                    for (String c : responseCookies) {
                                        cookieJar.add(c);
                                    }
                                    cookieTime = new Date().getTime();
                                    cookieList = cookieJar;
                                    if (debug) {
                                        System.out.println(responseCookies);
                                    }
                                    ReadBusInfoDB.log(responseCookies.toString());
                                }
                            }
                            refererUrl = "Referer::" + cookieUrl;
                        }
                        jsonResult = downloadWithRetry(url, refererUrl, requestMethod, cookieJar, false, connectTimeout, readTimeout, retryCount, null);
                        if (jsonResult == null) {
                            if (debug) {
                                System.err.println("download fail: " + url);
                            }
                            return false;
                        }
                        if (cacheablePrefixes.contains(apiKey)) {
                            synchronized (cacheLock) {
                                cache2.put(cache, jsonResult);
                                cacheTimes.put(cache, new Date());
                            }
                        }
                    }
                    contents.add(jsonResult);
                }
                int routeIndex = 0;
                boolean estimateCleared = false;
                Iterator dirIter = directions.iterator();
                // Walks the directions through dirIter. When they run out, the plate map is stored
                // and the loop ends.
                while (true) {
                    String currentDir;
                    int dirSeqOffset;
                    JSONObject jsonObj;
                    JSONArray estimAry;
                    if (dirIter.hasNext()) {
                        currentDir = (String) dirIter.next();
                        dirSeqOffset = routeIndex + 1;
                        String connection = (String) contents.get(routeIndex);
                        jsonObj = new JSONObject(connection);
                        estimAry = jsonObj.getJSONArray("data");
                        if (debug) {
                            System.out.println(estimAry);
                        }
                        if (locationInfo != null) {
                            JSONArray cars = jsonObj.getJSONArray("cars");
                            for (int i = 0; i < cars.length(); i++) {
                                try {
                                    JSONObject car = cars.getJSONObject(i);
                                    String plate = car.getString("car");
                                    String directionNumberStr = car.getString("dir");
                                    try {
                                        // Direction codes become multiples of 45: "1" → "0", "3" →
                                        // "90". Non-numeric codes are kept.
                                        directionNumberStr = String.valueOf((Integer.parseInt(directionNumberStr) - 1) * 45);
                                    } catch (Exception ex) {
                                    }
                                    String lat = car.getString("lat");
                                    String lng = car.getString("lon");
                                    double latValue = Double.parseDouble(lat);
                                    double lngValue = Double.parseDouble(lng);
                                    locationInfo.add(new BusLocationInfo(plate, latValue, lngValue, Integer.parseInt(currentDir), "0", directionNumberStr));
                                } catch (Exception ex) {
                                }
                            }
                            routeIndex = dirSeqOffset;
                            continue;
                        }

                        StringBuilder routeEvents = new StringBuilder();
                        ArrayList est = new ArrayList();
                        HashMap occurreMap = new HashMap();
                        HashSet realPlate = new HashSet();
                        ArrayList estimateRound1 = new ArrayList();
                        String mappedFirst = (String) mappedIdMap.get(currentDir);
                        HashMap mappedNames = (HashMap) routeNameMap.get(currentDir);
                        boolean useMapping = enableCrossLookup && enableMappingCache && mappedFirst != null && mappedNames != null;

                        // Consecutive rows for the same stop are merged into the first one's "nextbus" list.
                        int prevSeqNo = -1;
                        JSONObject prevStop = null;
                        String prevSid = null;
                        int m = 0;
                        while (true) {
                            if (m >= estimAry.length()) {
                                break;
                            }
                            JSONObject carObj = estimAry.getJSONObject(m);
                            int seqNo = carObj.getInt("idx");
                            String sid = carObj.getString("sid");
                            // A row repeats the previous one when idx and sid match. Its car and
                            // time are appended to the first row's nextbus array, and it is not
                            // processed on its own.
                            if (prevSeqNo != -1 && seqNo == prevSeqNo && sid.equals(prevSid)) {
                                JSONObject newObj = new JSONObject();
                                newObj.put("car", carObj.getString("car"));
                                newObj.put("ptime", carObj.getString("ptime"));
                                JSONArray nextArray = null;
                                try {
                                    nextArray = prevStop.getJSONArray("nextbus");
                                } catch (Exception e) {
                                }
                                if (nextArray == null) {
                                    JSONArray arr = new JSONArray();
                                    arr.put(newObj);
                                    prevStop.put("nextbus", arr);
                                } else {
                                    nextArray.put(newObj);
                                }
                            } else {
                                estimateRound1.add(carObj);
                                prevStop = carObj;
                                prevSid = sid;
                            }
                            prevSeqNo = seqNo;
                            m++;
                        }

                        // Offset added to successive "arriving soon" stops so they keep their order.
                        int comingSoonOffset = 0;
                        int cnt = 0;
                        while (cnt < estimateRound1.size()) {
                            JSONObject estimateData = (JSONObject) estimateRound1.get(cnt);
                            int seqNo = estimateData.getInt("idx");
                            String estimateTimeStr = "";
                            String eta = estimateData.getString("ptime");
                            String car = estimateData.getString("car");
                            try {
                                estimateData.getString("alert");
                            } catch (Exception e) {
                            }
                            String fSid;
                            try {
                                fSid = String.valueOf(apiKey) + estimateData.getString("sid") + "_" + currentDir;
                            } catch (Exception e) {
                                fSid = null;
                            }
                            int inc;
                            boolean comingSoon = false;
                            // Same mapping as downloadWithDirection: 末班 -3, 未發車 -1, 即將進站 35, 40,
                            // ... for a run, 進站中 15, clock text -98 with 發車 removed, "H時M分" in
                            // seconds, other text kept with -98.
                            if (eta.contains("\u672B\u73ED")) {
                                inc = -3;
                            } else if (eta.contains("\u672A\u767C\u8ECA")) {
                                inc = -1;
                            } else if (eta.equals("\u5373\u5C07\u9032\u7AD9")) {
                                inc = comingSoonOffset + 35;
                                comingSoonOffset += 5;
                                comingSoon = true;
                            } else if (eta.equals("\u9032\u7AD9\u4E2D")) {
                                inc = 15;
                            } else if (eta.contains(":")) {
                                estimateTimeStr = eta.replace("\u767C\u8ECA", "");
                                inc = -98;
                            } else {
                                Pattern pattern = Pattern.compile("^((\\d+)\u6642)?((\\d+)\u5206)?$");
                                Matcher matcher = pattern.matcher(eta);
                                if (matcher.find()) {
                                    try {
                                        String hourStr = matcher.group(2);
                                        String minStr = matcher.group(4);
                                        inc = (hourStr != null ? Integer.parseInt(hourStr) : 0) * 3600
                                                + (minStr != null ? Integer.parseInt(minStr) : 0) * 60;
                                    } catch (Exception ex) {
                                        inc = -1;
                                    }
                                } else {
                                    estimateTimeStr = eta;
                                    inc = -98;
                                }
                            }
                            if (!comingSoon) {
                                comingSoonOffset = 0;
                            }
                            if (currentDir.equals("1")) {
                                seqNo += goBackBoundary - 1;
                            }
                            try {
                                // When the built id is not a stop of this route, the stop is
                                // looked up by the row's na and ena name fields.
                                if (!containsStop(stops, fSid)) {
                                    String na = estimateData.getString("na");
                                    String ena = estimateData.getString("ena");
                                    fSid = findStopId(stops, String.valueOf(currentDir), na, ena);
                                }
                            } catch (Exception e) {
                            }
                            if (inc == -98 && isRoundTrip) {
                                inc = -1;
                            }

                            StringBuilder allBusEvents = new StringBuilder();
                            if (fSid != null) {
                                Integer occ2 = (Integer) occurreMap.get(fSid);
                                if (occ2 != null) {
                                    occurreMap.put(fSid, occ2 + 1);
                                    fSid = String.valueOf(fSid) + "_" + (occ2 + 1);
                                } else {
                                    occurreMap.put(fSid, 0);
                                }
                                StringBuilder sb = new StringBuilder();
                                // A car already shown at an earlier stop is not repeated in the
                                // plate text. nextbus cars are appended on new lines and also
                                // listed as "car@eta" events with 分 and 發車 removed, for example
                                // "ABC@5".
                                if (car != null && !car.isEmpty() && !realPlate.contains(car)) {
                                    sb.append(car);
                                }
                                try {
                                    JSONArray nextBus = estimateData.getJSONArray("nextbus");
                                    for (int i = 0; i < nextBus.length(); i++) {
                                        String carNo = nextBus.getJSONObject(i).getString("car");
                                        if (!realPlate.contains(carNo)) {
                                            sb.append("\n" + carNo);
                                            realPlate.add(carNo);
                                        }
                                        String nextEta = nextBus.getJSONObject(i).getString("ptime");
                                        if (!allBusEvents.toString().isEmpty()) {
                                            allBusEvents.append("@@");
                                        }
                                        try {
                                            nextEta = nextEta.replace("\u5206", "").replace("\u767C\u8ECA", "");
                                        } catch (Exception e) {
                                        }
                                        allBusEvents.append(carNo + "@" + nextEta);
                                    }
                                } catch (Exception ex) {
                                }
                                // Same first-row check and schedule substitution as
                                // downloadWithDirection.
                                if (useMapping && inc == -98) {
                                    if (!estimateTimeStr.isEmpty()) {
                                        if (cnt == 0 && (mappedFirst == null || !mappedFirst.equals(estimateTimeStr))) {
                                            useMapping = false;
                                        }
                                        if (useMapping && mappedNames != null && cnt > 0) {
                                            String mapped = (String) mappedNames.get(fSid);
                                            if (mapped != null) {
                                                estimateTimeStr = mapped;
                                            }
                                        }
                                    }
                                }
                                StopEstimate ee = new StopEstimate(fSid, inc, estimateTimeStr, sb.toString(), "", seqNo);
                                est.add(ee);
                                ee.routeInfo = allBusEvents.toString();
                                if (car != null && !car.isEmpty()) {
                                    plateMapping.put(fSid, car);
                                    realPlate.add(car);
                                }
                            }
                            cnt++;
                        }
                        if (!estimateCleared && est.size() > 0) {
                            EstimateTimeInfo.clear(routeId);
                            estimateCleared = true;
                        }
                        // A direction with no stored rows makes the result false.
                        if (est.size() == 0) {
                            allUpdated = false;
                        }
                        saveEstimates(routeId, est, true, true, false);
                        if (!routeEvents.toString().isEmpty()) {
                            EstimateTimeInfo.setRouteEvent(routeId, routeEvents.toString());
                        }
                        routeIndex = dirSeqOffset;
                        continue;
                    }

                    if (locationInfo != null) {
                        return true;
                    }
                    EstimateTimeInfo.clearEstimatePlateNum(routeId);
                    EstimateTimeInfo.setEstimatePlateNum(routeId, plateMapping);
                    EstimateTimeInfo.AdjustEstmateTimeStructure(routeId);
                    break;
                }
            } catch (Exception e) {
                allUpdated = false;
            }
            markStatus(routeId);
        }
        return allUpdated;
    }

    // Posts one route query per id. It either stores per-stop estimates or, with
    // busLocationInfoList set, appends positions from busInfos and returns after the first route.
    // When stopPlateMap has more than one entry, a batched attempt through updateEstimatePlates
    // comes first. A failed request or missing edges returns false at once. With updateAllFlag
    // set, the estimate table is not touched, but the description cache and plate map are still
    // written.
    public boolean fetchTchStops(String routeId, String routeName, HashMap estimateMap, Object lockObject, boolean isTop, boolean updateAllFlag, ArrayList busLocationInfoList, HashMap stopPlateMap) {
        JSONArray edges;
        ArrayList busStopInfoList;
        HashMap caches;
        ArrayList estimateEntryList;
        if (!updateAllFlag && busLocationInfoList == null) {
            this.estimateMap = estimateMap;
            this.lock = lockObject;
        }

        if (debug) {
            System.out.println("TCH5 Process RouteID:" + routeId);
        }
        if (stopPlateMap != null && stopPlateMap.size() > 1 && updateEstimatePlates("tch", stopPlateMap, estimateMap, lockObject, isTop)) {
            return true;
        }
        ReadBusInfoDB.log("TCH5 Process Using Single Route:" + routeId);

        String[] routeList = routeId.split("@");
        boolean ok = true;
        for (String routeKey : routeList) {
            try {
                String routePrefix = routeKey.substring(0, 3);
                String routeNo = routeKey.substring(3);

                busStopInfoList = ReadStopInfo.getStopInfoByRouteId(routeKey);

                String url = findCachedId("tch", "5");
                url = buildHttpUrl(url + StringDecoder.decode("ENypyc*wclmbsvybyq*lgkrxakpuhnqtll"));

                String data = "{\"operationName\":\"Route\",\"variables\":{\"routeId\":" + routeNo + ",\"lang\":\"zh\"},\"query\":\"query Route($routeId: Int!, $lang: String!) {   route(xno: $routeId, lang: $lang) {     id     name   estimateStops {       ...estimateStopsInfo  }   busInfos {       ...busInfosInfo   }   }   }   fragment estimateStopsInfo on EstimateStopConnection {   edges {     node {       id       carId eta sid   carId comeCarId    stopName       comeTime       goBack       lat       lon       isOperationDay       isSuspended       isConstruction       isEvent       etas {   carId      eta    }   }   }  }  fragment busInfosInfo on RouteBusConnection {   edges {     goBack     node {       id       providerId       lat       lon       azimuth       carType       driverId       dataTime       busStatus    }    }  } \"}";
                if (debug) {
                    System.out.println(data);
                }

                int timeout = getConnectTimeout("tch", "5");
                int readTimeout = getReadTimeout("tch", "5");
                int readTimes;
                // High-priority calls ask for 3 attempts. Others take the configured count and an
                // optional field-4 connect timeout.
                if (!isTop) {
                    int t = readIntField4("tch", "5");
                    if (t != 0) {
                        timeout = t;
                    }
                    readTimes = getRetryCount("tch", "5");
                } else {
                    readTimes = 3;
                }
                com.calretro.busquery.util.ActivityLogger.record("tch5");
                String page = fetch(url, "", "POST", timeout, readTimeout, readTimes, data, true, "application/json");

                boolean downloaded;
                if (page == null) {
                    downloaded = false;
                    if (debug) {
                        System.err.println("download fail: " + url);
                    }
                } else {
                    downloaded = true;
                }

                if (!downloaded) return false;
                JSONObject obj = new JSONObject(page);
                if (debug) {
                    System.out.println(obj);
                }

                edges = null;
                String param = "estimateStops";
                if (busLocationInfoList != null) {
                    param = "busInfos";
                }
                try {
                    edges = obj.getJSONObject("data").getJSONObject("route").getJSONObject(param).getJSONArray("edges");
                } catch (Exception ex) {
                }

                if (edges == null) return false;

                if (!updateAllFlag && busLocationInfoList == null) {
                    EstimateTimeInfo.clear(routeKey);
                }

                estimateEntryList = new ArrayList();
                // plate numbers keyed by stop
                HashMap estiStops = new HashMap();
                // estimate text keyed by stop
                caches = new HashMap();

                HashSet taocarIdSet = new HashSet();

                int rn = 1;
                for (int i = 0; i < edges.length(); i++) {
                    JSONObject node = edges.getJSONObject(i).getJSONObject("node");
                    if (busLocationInfoList == null) {
                        String stopName = "";
                        try {
                            stopName = node.getString("stopName");
                        } catch (Exception ex) {
                        }
                        int goback = 0;
                        try {
                            goback = node.getInt("goBack") - 1;
                        } catch (Exception ex) {
                        }
                        String sid = "";
                        try {
                            sid = node.get("sid").toString();
                        } catch (Exception ex) {
                        }
                        int newTime = -1;
                        String sortTime = node.getString("comeTime");
                        String ct = node.get("comeCarId").toString();
                        String content2 = node.get("carId").toString();
                        String est = null;
                        try {
                            est = node.get("eta").toString();
                        } catch (Exception ex) {
                        }
                        String content = "";
                        try {
                            // Arguments in order: goName comeCarId, goCost comeTime, backName
                            // carId, backCost eta. The plate text for the stop lands in estiStops
                            // under prefix + sid.
                            content = buildRouteString(routePrefix + sid, estiStops, node, ct, sortTime, content2, est, "etas", "carId", "eta", false);
                        } catch (Exception ex) {
                        }

                        // eta is in minutes; -98 means only a come time is known
                        if (est != null && !est.equals("null") && !est.isEmpty()) {
                            try {
                                newTime = Integer.parseInt(est);
                            } catch (Exception ex) {
                            }
                            if (newTime > 0) {
                                newTime *= 60;
                            }
                        } else {
                            newTime = sortTime != null && !sortTime.isEmpty() ? -98 : -1;
                        }
                        if (content2 == null) {
                            content2 = "";
                        }

                        String busStopId = routePrefix + sid + "_" + goback;
                        // Stop id: prefix + sid + "_" + direction when that id is on the route.
                        // Otherwise it is found by name, then by prefix, and failing both the
                        // built id is used anyway.
                        if (!containsStop(busStopInfoList, busStopId) && !stopName.isEmpty()) {
                            busStopId = findStopIdByDirectionAndName(busStopInfoList, goback + "", stopName);
                            if (busStopId == null) {
                                busStopId = findStopIdByPrefix(busStopInfoList, goback + "", routePrefix + sid);
                                if (busStopId == null) {
                                    busStopId = routePrefix + sid + "_" + goback;
                                }
                            }
                        } else {
                            busStopId = routePrefix + sid + "_" + goback;
                        }
                        caches.put(busStopId, content);
                        // Plate text recorded under prefix + sid is moved to the resolved stop id.
                        String plateA2 = (String) estiStops.get(routePrefix + sid);
                        if (plateA2 != null) {
                            estiStops.put(busStopId, plateA2);
                            estiStops.remove(routePrefix + sid);
                        }

                        // rn numbers the rows 1, 2, ... in reply order and serves as the sequence.
                        StopEstimate entry = new StopEstimate(busStopId, newTime, sortTime, content2, "", rn);
                        entry.routeInfo = content;
                        estimateEntryList.add(entry);
                        rn++;
                    } else {
                        try {
                            String plate = node.getString("id");
                            double lat = node.getDouble("lat");
                            double lon = node.getDouble("lon");
                            int direction = Integer.parseInt(edges.getJSONObject(i).get("goBack").toString()) - 1;
                            String gps = "0";
                            String azi = node.get("azimuth").toString();

                            BusLocationInfo busLocation = new BusLocationInfo(plate, lat, lon, direction, gps, azi);
                            busLocationInfoList.add(busLocation);
                        } catch (Exception ex) {
                        }
                    }
                }
                if (busLocationInfoList != null) {
                    return true;
                }
                if (!updateAllFlag) {
                    // Saved with plate adjustment and without deduplication.
                    saveEstimates(routeKey, estimateEntryList, false, false, true);
                }
                putCache(routeKey, caches);
                EstimateTimeInfo.clearEstimatePlateNum(routeKey);
                EstimateTimeInfo.setEstimatePlateNum(routeKey, estiStops);

            } catch (Exception ex) {
                ex.printStackTrace();
                ok = false;
            }
            if (!updateAllFlag && this.lock != null && this.estimateMap != null) {
                markStatus(routeKey);
            }
        }

        return ok;
    }
    // Same flow as fetchTchStops against the tao endpoint, or the ksn one for ksn routes. With
    // stopIdMap set, it only fills sid → node id for the first route and returns true; fetchFares2
    // relies on this. Suspended stops become -3 when suspendedFlag is on, and stops outside an
    // operation day become -4. Routes flagged by DateDiff.needHandle turn -98 into -1.
    public boolean downloadHost(String routeId, String routeName, HashMap estimateMap, Object lockObject, boolean isTop, boolean updateAllFlag, ArrayList busLocationInfoList, HashMap stopIdMap, HashMap stopPlateMap) {
        JSONArray edges;
        ArrayList busStopInfoList;
        HashMap caches;
        ArrayList estimateEntryList;
        if (!updateAllFlag && busLocationInfoList == null && stopIdMap == null) {
            this.estimateMap = estimateMap;
            this.lock = lockObject;
        }

        if (debug) {
            System.out.println("TAO6 Process RouteID:" + routeId);
        }
        if (stopPlateMap != null && stopPlateMap.size() > 1 && updateEstimatePlates(routeId.substring(0, 3), stopPlateMap, estimateMap, lockObject, isTop)) {
            return true;
        }


        String[] routeList = routeId.split("@");
        boolean ok = true;
        for (String routeKey : routeList) {
            try {

                boolean needHandleTAO = DateDiff.needHandle(routeKey);

                String routePrefix = routeKey.substring(0, 3);
                String routeNo = routeKey.substring(3);


                busStopInfoList = ReadStopInfo.getStopInfoByRouteId(routeKey);

                String url = findCachedId("tao", "6");
                url = buildHttpUrl(url + StringDecoder.decode("ENykyp*vesbwugspyjyk*ygtrqanpghgqllq"));

                String data = "{\"operationName\":\"QUERY_ESTIMATE_TIMES\",\"variables\":{\"lang\":\"zh\",\"routeId\":" + routeNo + "},\"query\":\"query QUERY_ESTIMATE_TIMES($routeId: Int!, $lang: String!) {\\n  route(xno: $routeId, lang: $lang) {\\n    id\\n    departure\\n    destination\\n    buses {\\n      ...busesInEstimateTimeFragment\\n      __typename\\n    }\\n    estimateTimes {\\n      ...estimateTimesFragment\\n      __typename\\n    }\\n    __typename\\n  }\\n}\\n\\nfragment busesInEstimateTimeFragment on RouteBusConnection {\\n  edges {\\n    goBack node {\\n      id\\n  lat\\n lon\\n azimuth\\n    type\\n      __typename\\n    }\\n    __typename\\n  }\\n  __typename\\n}\\n\\nfragment estimateTimesFragment on EstimateTimeConnection {\\n  edges {\\n    node {\\n      id\\n  sid\\n    goBack\\n      comeTime\\n  isSuspended\\n      isConstruction\\n      isEvent\\n      isOperationDay\\n      etas {\\n        busId\\n        etaTime\\n  isLast\\n        __typename\\n      }\\n      __typename\\n    }\\n    __typename\\n  }\\n  __typename\\n}\\n\"}";


                if (routePrefix.equals("ksn")) {
                    url = findCachedId("ksn", "5");
                    url = buildHttpUrl(url + StringDecoder.decode("ENyryi*riwbauxsqyeya*nglrhapprhkqglo"));

                    data = "{\"operationName\":\"QUERY_ESTIMATE_TIMES\",\"variables\":{\"lang\":\"zh\",\"routeId\":" + routeNo + "},\"query\":\"query QUERY_ESTIMATE_TIMES($routeId: Int!, $lang: String!) {\\n  route(xno: $routeId, lang: $lang) {\\n    departure\\n    destination\\n    estimateTimes {\\n      ...estimateTimesFragment\\n      __typename\\n    }\\n  buses {\\n      ...busesFragment\\n      __typename\\n    }\\n    __typename\\n  }\\n}\\n\\nfragment estimateTimesFragment on EstimateTimeConnection {\\n  edges {\\n    node {\\n      id\\n  sid\\n    goBack\\n      comeTime\\n      isSuspended\\n      clogType\\n      isOperationDay\\n      etas {\\n        busId\\n        etaTime\\n        isLast\\n        __typename\\n      }\\n      __typename\\n    }\\n    __typename\\n  }\\n  __typename\\n}\\n\\nfragment busesFragment on RouteBusConnection {\\n  edges {\\n    goBack\\n    node {\\n      id\\n      type\\n      lat\\n      lon\\n      type\\n      azimuth\\n      status\\n      capacity\\n      isCrowded\\n      __typename\\n    }\\n    __typename\\n  }\\n  __typename\\n}\\n\"}";
                }



                if (debug) {
                    System.out.println(data);
                }
                ReadBusInfoDB.log(data);

                int timeout;
                int readTimeout;
                int readTimes;
                if (routePrefix.equals("ksn")) {
                    com.calretro.busquery.util.ActivityLogger.record("ksn5");
                    timeout = getConnectTimeout("ksn", "5");
                    readTimeout = getReadTimeout("ksn", "5");
                    // High-priority calls use 4 attempts.
                    readTimes = 4;
                    if (!isTop) {
                        int t = readIntField4("ksn", "5");
                        if (t != 0) {
                            timeout = t;
                        }
                        readTimes = getRetryCount("ksn", "5");
                    }
                } else {
                    com.calretro.busquery.util.ActivityLogger.record("tao6");
                    timeout = getConnectTimeout("tao", "6");
                    readTimeout = getReadTimeout("tao", "6");
                    readTimes = 4;
                    if (!isTop) {
                        int t = readIntField4("tao", "6");
                        if (t != 0) {
                            timeout = t;
                        }
                        readTimes = getRetryCount("tao", "6");
                    }
                }
                com.calretro.busquery.util.ActivityLogger.record("tao6" + routePrefix);
                String page = fetch(url, "", "POST", timeout, readTimeout, readTimes, data, true, "application/json");
                boolean downloaded;
                if (page == null) {
                    downloaded = false;
                    if (debug) {
                        System.err.println("download fail: " + url);
                    }
                } else {
                    downloaded = true;
                }

                if (!downloaded) return false;
                JSONObject obj = new JSONObject(page);
                if (debug) {
                    System.out.println(obj);
                }

                edges = null;
                String param = "estimateTimes";
                if (busLocationInfoList != null) {
                    param = "buses";
                }
                try {
                    edges = obj.getJSONObject("data").getJSONObject("route").getJSONObject(param).getJSONArray("edges");

                } catch (Exception ex) {
                }

                if (edges == null) return false;


                if (stopIdMap != null) {
                    for (int i = 0; i < edges.length(); i++) {
                        try {
                            JSONObject node = edges.getJSONObject(i).getJSONObject("node");
                            int goback = 0;
                            try {
                                goback = node.getInt("goBack");
                            } catch (Exception ex) {
                            }
                            String sid = "";
                            sid = node.get("sid").toString();
                            String id = node.get("id").toString();
                            stopIdMap.put(sid, id);
                        } catch (Exception ex) {
                        }
                    }
                    return true;
                }

                if (!updateAllFlag && busLocationInfoList == null) {
                    EstimateTimeInfo.clear(routeKey);
                }
                estimateEntryList = new ArrayList();
                // estimate text keyed by stop
                caches = new HashMap();
                // plate numbers keyed by stop
                HashMap estiStops = new HashMap();

                HashSet taocarIdSet = new HashSet();
                int rn = 1;
                for (int i = 0; i < edges.length(); i++) {
                    JSONObject node = edges.getJSONObject(i).getJSONObject("node");
                    if (busLocationInfoList == null) {
                        int goback = 0;
                        try {
                            goback = node.getInt("goBack") - 1;
                        } catch (Exception ex) {
                        }
                        String sid = "";
                        try {
                            sid = node.get("sid").toString();
                        } catch (Exception ex) {
                        }
                        String sortTime = node.getString("comeTime");
                        // -3: suspended, -4: not an operation day
                        int estimateTime;
                        try {
                            if (node.getBoolean("isSuspended") && suspendedFlag) {
                                estimateTime = -3;
                                sortTime = "";
                            } else {
                                estimateTime = -1;
                            }
                            if (estimateTime == -1) {
                                try {
                                    boolean isOperationDay = node.getBoolean("isOperationDay");
                                    if (!isOperationDay) {
                                        estimateTime = -4;
                                    }
                                } catch (Exception ex) {
                                }
                            }
                        } catch (Exception ex) {
                            estimateTime = -1;
                        }
                        JSONArray etas;
                        String est = null;
                        String plate = "";
                        try {
                            etas = node.getJSONArray("etas");
                            if (etas.length() > 0) {
                                // Only the first eta gives the bus and its time.
                                JSONObject etaObj = etas.getJSONObject(0);
                                plate = etaObj.getString("busId");
                                try {
                                    est = etaObj.get("etaTime").toString();
                                } catch (Exception ex) {
                                }
                            }
                        } catch (Exception ex) {
                        }
                        String plateNum = plate;
                        String content = "";
                        try {
                            content = buildRouteString(routePrefix + sid, estiStops, node, "", sortTime, plateNum, est, "etas", "busId", "etaTime", false);
                        } catch (Exception ex) {
                        }

                        // etaTime is in minutes; -98 means only a come time is known
                        int newTime = estimateTime;
                        // An eta replaces the status value. Without one, a come time gives -98.
                        if (est != null && !est.equals("null") && !est.isEmpty()) {
                            try {
                                newTime = Integer.parseInt(est);
                            } catch (Exception ex) {
                            }
                            if (newTime > 0) {
                                newTime *= 60;
                            }
                        } else if (sortTime != null && !sortTime.isEmpty()) {
                            newTime = -98;
                        }
                        if (newTime == -98 && needHandleTAO) {
                            newTime = -1;
                        }


                        if (plateNum == null) {
                            plateNum = "";
                        }

                        String busStopId = routePrefix + sid + "_" + goback;
                        // ksn stops are looked up by an empty name first, then by prefix, then the
                        // built id. Other cities keep the built id.
                        if (routePrefix.equals("ksn")) {
                            busStopId = findStopIdByDirectionAndName(busStopInfoList, goback + "", "");
                            if (busStopId == null) {
                                busStopId = findStopIdByPrefix(busStopInfoList, goback + "", routePrefix + sid);
                                if (busStopId == null) {
                                    busStopId = routePrefix + sid + "_" + goback;
                                }
                            }
                        } else {
                            containsStop(busStopInfoList, busStopId);
                        }
                        caches.put(busStopId, content);
                        String plateA2 = (String) estiStops.get(routePrefix + sid);
                        if (plateA2 != null) {
                            estiStops.put(busStopId, plateA2);
                            estiStops.remove(routePrefix + sid);
                        }
                        StopEstimate entry = new StopEstimate(busStopId, newTime, sortTime, plateNum, "", rn);
                        entry.routeInfo = content;
                        estimateEntryList.add(entry);
                        rn++;

                    } else {
                        try {
                            String plate = node.getString("id");
                            double lat = node.getDouble("lat");
                            double lon = node.getDouble("lon");
                            int direction = Integer.parseInt(edges.getJSONObject(i).get("goBack").toString()) - 1;
                            String gps = "0";
                            String azi = node.get("azimuth").toString();

                            BusLocationInfo busLocation = new BusLocationInfo(plate, lat, lon, direction, gps, azi);
                            busLocationInfoList.add(busLocation);
                        } catch (Exception ex) {
                        }
                    }
                }
                if (busLocationInfoList != null) {
                    return true;
                }
                if (!updateAllFlag) {
                    saveEstimates(routeKey, estimateEntryList, false, false, true);
                }
                putCache(routeKey, caches);
                EstimateTimeInfo.clearEstimatePlateNum(routeKey);
                EstimateTimeInfo.setEstimatePlateNum(routeKey, estiStops);
            } catch (Exception ex) {
                ex.printStackTrace();
                ok = false;
            }
            if (!updateAllFlag && this.lock != null && this.estimateMap != null) {
                markStatus(routeKey);
            }
        }
        return ok;
    }

	// Refreshes estimate times and stop names for bus routes and metro stations.
	public boolean downloadGroup(String routeids, HashMap _estimateMap, Object lock) {
		// The caller's status map and lock become this instance's markStatus target.
		this.estimateMap = _estimateMap;
		this.lock = lock;		
		JSONArray estimateInfo = new JSONArray();
		String prefix = routeids.substring(0, 3);
		String urls = "";
		// Up to two tries of the bulk gzip file. A try fails on empty data, a parse error or an
		// empty BusInfo array. Prefixes other than tpe and ntp leave the URL empty.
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
				
				ActivityLogger.record(prefix + "30");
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
		boolean success = false;

		for (String routeID : routeIDs) {
			try {
				String newRouteID = routeID.substring(3);
				ArrayList stopIDs = ReadStopInfo.getStopInfoByRouteId(routeID);
				boolean cleared = false;
				// Scans the whole bulk array for each route. Rows of this route are matched to
				// stops by prefix + StopID + "_", and their EstimateTime is stored unchanged, or
				// -1 when not numeric.
				for (int j = 0; j < estimateInfo.length(); j++) {
					JSONObject obj = estimateInfo.getJSONObject(j);
					String tmpRouteID = obj.get("RouteID").toString();
					String tmpStopID = obj.get("StopID").toString();
					String estimateTime = obj.get("EstimateTime").toString();
					int arrivalTime = -1;
					if (tmpRouteID.equals(newRouteID)) {						
						String id = findStopIdByPrefix(stopIDs, prefix + tmpStopID + "_");
						if (id == null)
							continue;
						try {
							arrivalTime = Integer.parseInt(estimateTime);
						} catch (Exception xe) {
							arrivalTime = -1;
						}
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
			// success carries over from earlier routes, so a later route with no rows is still
			// marked. An exception sets it to false.
			if (success)
				markStatus(routeID);
		}

		return success;
	}

	// Scrapes a station page whose striped tables each form one direction, numbered by
	// table_index, and stores up to two station estimates per row. Rows have five or six cells.
	// Ids come from "name(id)" cells at the edges, times from "N 分鐘" cells ("即將進站" is 29), and
	// names from the inner cells. Always returns true, including after errors.
	public boolean downloadDlr(String routeID, HashMap _estimateMap, Object lock, boolean simple) {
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
			// Fixed 3000 ms timeouts; simple limits it to one attempt instead of two.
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
			
			while ((start = content.indexOf("<table class=\"table table-striped\"", start)) >= 0 &&
				(tb_end = content.indexOf("</table>", start)) >= 0) {
				table = content.substring(start, tb_end);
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
					// etime also carries across the cells of a row, so an unparseable time keeps
					// the previous value.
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
								// Station ids take the form prefix + id + "_" + table number.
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
									etime = 29;
								} else {
									try {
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
								// In the first table, the names get a direction suffix on a new
								// line.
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
						// When both edge cells gave the same id and only the second name was
						// found, the first entry takes that name.
						if (estimate2.equals(estimate1) && stopName1.isEmpty() && !stopName2.isEmpty())
							stopName1 = stopName2;
						
						// arrival1 must have been set in this row. A null would throw and end the
						// parse, leaving later tables unread.
						estimateList.add(new StopEstimate(estimate1, arrival1.intValue(), "", stopName1, "", count));
						if (stopName1 != null && !stopName1.isEmpty())
							data.put(estimate1, stopName1);
						count++;
					}
					
					// The second entry is skipped when its id equals the first.
					if (!estimate2.isEmpty() && !estimate2.equals(estimate1)) {
						estimateList.add(new StopEstimate(estimate2, arrival2.intValue(), "", stopName2, "", count));
						if (stopName2 != null && !stopName2.isEmpty())
							data.put(estimate2, stopName2);
						count++;
					}
				}
				
				// Each table is saved on its own with both deduplications.
				if (estimateList.size() > 0)
					saveEstimates(routeID, estimateList, true, true, false);

				table_index++;
			}
			EstimateTimeInfo.clearEstimatePlateNum(routeID);
			EstimateTimeInfo.setEstimatePlateNum(routeID, data);
		} catch (Exception xe) {
			xe.printStackTrace();
		}
		markStatus(routeID);

		return true;
	}

	// Batch entry point without a sub-type. map holds route key → batch entry string.
	public boolean updateEstimatePlates(String routeids, HashMap map, HashMap map1, Object lock, boolean simple) {
		return downloadSameBatch(routeids, map, map1, lock, simple, null);
	}

	// Tries to serve several routes with one batched request. Returns false when the caller should
	// fall back to per-route downloads: the fetch key is not in routeSpec, there are too few
	// routes, there is nothing to batch, or batching would not reduce requests. Returns true when
	// the batch was handled, skipped as a repeat within 6 s, or its download failed after the
	// routes were marked. sourceRouteMap maps route keys to entries of the form
	// "route&stopId&direction".
	public boolean downloadSameBatch(String fetchType, HashMap sourceRouteMap,
			HashMap outputMap, Object resultLock, boolean localOnly,
			String subFetchType) {
		String fetchKey = fetchType;
		if (subFetchType != null) {
			fetchKey = fetchKey + subFetchType;
		}
		// Substring test, so key "tch" is also allowed by an entry "tch1".
		if (routeSpec.contains(fetchKey) == false) {
			return false;
		}
		// localOnlyFlag sends the batch to the host or EstimateTimeDownloader path. "usemotc=1"
		// sets it for every key; "<key>motc" and "<key>host" set it for one key.
		boolean localOnlyFlag = routeSpec.contains("usemotc=1");
		if (routeSpec.contains(fetchKey + "motc")) {
			localOnlyFlag = true;
		};
		if (routeSpec.contains(fetchKey + "host")) {
			localOnlyFlag = true;
		}; // force downloaded by host server
		StringBuilder routeBatchBuilder = new StringBuilder();
		HashSet processedRouteKeys = new HashSet();
		// Only keys starting with fetchType are taken. Their values are joined with '@' into the
		// batch key.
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
		Integer minStopCountObj = (minStopCounts != null)
				? ((Integer) minStopCounts.get(fetchKey))
				: Integer.valueOf(2);
		if (minStopCountObj == null) {
			minStopCountObj = 2;
		}

		// Example: with a minimum of 2, a single matching route returns false.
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
				// Started under 6000 ms ago: report success without downloading. Otherwise the
				// start time is recorded now.
				if (elapsedMs < 6000L) {
					batchAlreadyProcessed = true;
					if (debug) {
					System.out.println(
						"sameBatch been processed: " + elapsedMs
								+ " " + currentBatchKey);
					}
				}
			}

			if (batchAlreadyProcessed == false) {
				batchProcessTimes.put(currentBatchKey, new Date());
			}

			if ((localOnlyFlag == false) && (subFetchType == null)
					&& ((fetchType.equals("tch"))
							|| (fetchType.equals("tao"))
							|| (fetchType.equals("ksn")))) {
				// tch, tao and ksn need the station JSON. A batch with no mapped station falls
				// back to the local path.
				encodedRouteList = buildStationJson(currentBatchKey);
				if (encodedRouteList == null) {
					localOnlyFlag = true;
				}
			}

			if ((localOnlyFlag == false) && (subFetchType == null) && ((fetchType.equals("kee")) || (fetchType.equals("tan")))) {
				HashSet stopIdSet = this.collectStopNames(currentBatchKey);
				// kee and tan batches are dropped when there are at least as many distinct stop
				// names as routes: the time record is removed and false is returned.
				if (stopIdSet.size() >= processedRouteKeys.size()) {
					String skipLogMessage = "no process batch: kee/tan stopname list size >= routeId size: " + stopIdSet + "," + currentBatchKey;
					ReadBusInfoDB.log(skipLogMessage);
					if (debug) {
						System.out.println(skipLogMessage);
					}
					batchProcessTimes.remove(currentBatchKey);
					return false;
				}
			}

			if ((localOnlyFlag == false) && (subFetchType == null) && ((fetchType.equals("tpe")) || (fetchType.equals("ntp")))) {
				// tpe and ntp apply the same rule with station ids.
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

		// These cities, local mode, or sub-type "1" for kin, tch, tao and ksn take the host or
		// EstimateTimeDownloader path. That path receives the route keys rather than the entries.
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
			Iterator hit = processedRouteKeys.iterator();
			while (hit.hasNext()) {
				String hostRouteStr = (String) hit.next();
				if ((hostRouteBuilder.toString().isEmpty() == false)) {
					hostRouteBuilder.append("@");
				}
				hostRouteBuilder.append(hostRouteStr);
			}

			ReadBusInfoDB.log(routeSpec);
			// The host path is used when the server configuration is not ready or the key is
			// marked host.
			if ((DownloadEstimateTime.bServerCfgOk == false)
				|| (routeSpec.contains(fetchKey + "host"))
			) {
				ReadBusInfoDB
						.log("Download SameBatch from HostServer" + hostRouteBuilder);
				String hostCacheKey = "samebatchhost" + fetchKey;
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
			// The batch's own map and lock become this instance's status target for markStatus.
			estimateMap = outputMap;
			lock = resultLock;
			String[] routeArr = currentBatchKey.split("@");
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
					connTimeout = getConnectTimeout("tch", "5");
					readTimeout = getReadTimeout("tch", "5");
					// localOnly asks for two attempts. Otherwise an optional field-4 connect
					// timeout and the configured retry count apply.
					if (localOnly) {
						dlTry = 2;
					} else {
						int dlRate = readIntField4("tch", "5");
						if (dlRate != 0) {
							connTimeout = dlRate;
						}
						dlTry = getRetryCount("tch", "5");
					}
				} else if (types.equals("tao")) {
					host = buildHttpUrl(findCachedId("tao", "6")
							+ StringDecoder
									.decode("ENytyk*denbcursyyhyc*tgurtagpvhiqclo"));
					connTimeout = getConnectTimeout("tao", "6");
					readTimeout = getReadTimeout("tao", "6");
					if (localOnly) {
						dlTry = 2;
					} else {
						int dlRate = readIntField4("tao", "6");
						if (dlRate != 0) {
							connTimeout = dlRate;
						}
						dlTry = getRetryCount("tao", "6");
					}
				} else if (types.equals("ksn")) {
					host = buildHttpUrl(findCachedId("ksn", "5")
							+ StringDecoder
									.decode("ENybys*hicbgugsqybyq*igkrvajpthnqfli"));
					connTimeout = getConnectTimeout("ksn", "5");
					readTimeout = getReadTimeout("ksn", "5");
					if (localOnly) {
						dlTry = 2;
					} else {
						int dlRate = readIntField4("ksn", "5");
						if (dlRate != 0) {
							connTimeout = dlRate;
						}
						dlTry = getRetryCount("ksn", "5");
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

				// tch with source type 7 requests per station instead of sending one combined
				// query.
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

					// A failed download marks every route of the batch and returns true.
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

			// A reply without stationEstimates edges is handled the same way.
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
				// Each entry "route&stopId&direction" picks the node with the same route number,
				// stop number and 0-based direction. Each route is cleared once.
				try {
					String[] elements = routeArrElm.split("&");
					String routeKeyPart = elements[0];
					String routePrefix = routeKeyPart.substring(0, 3);
					String routeIdPart = routeKeyPart.substring(3);
					String stopPart = elements[1].split("_")[0]
							.substring(3);
					String goBackPart = elements[2];
					if (routeSet.contains(routeKeyPart) == false) {
						EstimateTimeInfo.clear(routeKeyPart);
						routeSet.add(routeKeyPart);
					}

					boolean isLondon = DateDiff.needHandle(routeKeyPart);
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
							// Only the first eta is read; isLast turns it into -3.
							if (etaArr.length() > 0) {
								JSONObject etaObj = etaArr.getJSONObject(0);
								eta = etaObj.get("etaTime").toString();
								Boolean isLast = etaObj
										.getBoolean("isLast");
								if (isLast) {
									eta = "-3"; // last bus
								}
							}

							// No eta and no come time on a suspended stop also gives -3.
							if ((eta == null) && (comeTime.isEmpty())
									&& (isSuspended != null)
									&& (isSuspended == true)) {
								eta = "-3";
							}
							int min;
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
							// Routes flagged by DateDiff.needHandle never keep -98.
							if ((min == -98) && (isLondon)) {
								min = -1;
							}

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
							etd.routeInfo = "";
							etdArr.add(etd);
						}
					}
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

	// Parses a reply with Stop and Bus arrays of comma-separated fields. Buses are placed at the
	// stop whose number is a2 field 7, skipping those with field 3 "2" or field 4 "99" in either
	// a1 or a2; several at one stop are newline-joined. With outBusLocList set, it collects
	// positions from a1 (field 8 latitude, field 7 longitude) and returns true. Otherwise each
	// stop row stores its field 7 seconds, and the result is true if any stop matched.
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
			return isFound;
		}
		HashMap stopIdBusNum = new HashMap();
		try {
			for (int j = 0; j < busROArr.length(); j++) {
				JSONObject jB = busROArr.getJSONObject(j);
				String[] a1 = jB.getString("a1").split(",");
				String[] a2 = jB.getString("a2").split(",");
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
					busNumber = "@@" + busNumber;
				}
				String idBusNum = (String) stopIdBusNum.get(stopId);
				idBusNum = ((idBusNum != null) ? (idBusNum + "\n") : "")
							+ busNumber;
				stopIdBusNum.put(stopId, idBusNum);
				try {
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
				// seq holds seconds rounded down to whole minutes, so 125 becomes 120. Empty text
				// leaves -1, and a negative value is kept.
				int seq = -1;
				try {
					if(!sSeq.isEmpty()) {
						seq = Integer.parseInt(sSeq);
					}
					if( seq >= 0 ) {
						seq = (int)Math.floor( seq/60) * 60; // round down to whole minutes
					}				
				}
				catch (Exception ex) {
				}
				// The route is cleared once, before the first stop row, even if no stop then
				// matches.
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

	// Fetches fares between two stops for one tao route and returns {toStopId: six lines} in the
	// same "000<label>_<amount>_0_@" form. Returns an empty map when refreshIfExpired hits the
	// limit or parsing fails, and null when the download fails.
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
			String fromStopPart = fromStopId.split("_")[0].substring(3);
			String toStopPart = toStopId.split("_")[0].substring(3);
			String url = host + "?RouteId=" + routeIdPart + "&FromStopId="
					+ fromStopPart + "&ToStopId=" + toStopPart;
			connTimeout = getConnectTimeout("tao", "5");
			readTimeout = getReadTimeout("tao", "5");
			String key = "taofare";
			boolean refreshed = refreshIfExpired(key, null, null, null);
			if (refreshed) {
				return fareMap;
			}
			// "f.base" has no "::", so no extra header is set.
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
			fareMap.put(toStopId, fareList);
		} catch (Exception ee) {
		}
		return fareMap;
	}

	static HashMap dataCache = new HashMap();

	// Downloads a zipped CSV of estimates for ntp routes, unpacks it into the temporary folder and
	// stores each route's rows. Other prefixes leave the URL empty. It makes up to two tries, and
	// the CSV text is cached under the URL. Returns false when no CSV could be read.
	public boolean downloadGroupAlt(String routeId, HashMap estimateMap, Object lock) {
		this.estimateMap = estimateMap;
		this.lock = lock;
		String cityPrefix = routeId.substring(0, 3);
		String csv = null;
		String downloadUrl="";

		for (int downloadTryCount = 2; downloadTryCount > 0; downloadTryCount--) {
			if (cityPrefix.equals("ntp")) {
				downloadUrl = ApiHost.urlScheme(1) + "data.ntpc.gov.tw/api/datasets/07F7CCB3-ED00-43C4-966D-08E9DAB24E95/csv/zip";
			}
			ReadBusInfoDB.log("Downloading ..." + downloadUrl);
			csv = ResponseCache.get(downloadUrl);
			ActivityLogger.record(cityPrefix + "31");
			if (csv == null) {
				try {
					if (debug)
						System.out.println("Downloading " + downloadUrl);
					String zipFile = DownloadEstimateTime.tmpDownloadFolder + "/ntpestimatetime.zip";
					if (!HttpFetcher.downloadFile(downloadUrl, zipFile, 0)) {
						continue;
					}
					String unzipPath = DownloadEstimateTime.tmpDownloadFolder + "/ntp31";
					// The unpack folder is emptied first, so the first file listed is the new CSV.
					FileUtil.delete(unzipPath, true);
					ZipUtil.unzip(zipFile, unzipPath);
					File[] sub = new File(unzipPath).listFiles();
					if (sub.length == 0)
						return false;
					csv = FileUtil.read(sub[0].getAbsolutePath(), "UTF-8");
					if (csv != null)
						ResponseCache.put(downloadUrl, csv);
				} catch (Exception e) {
					csv = null;
				}
			}
			if (csv != null)
				break;
		}
		if (csv == null)
			return false;
		String[] aRouteId = routeId.split("@");
		boolean isImported = false;

		for (String route : aRouteId) {
			try {
				String routeNumber = route.substring(3);
				ArrayList stops = ReadStopInfo.getStopInfoByRouteId(route);
				String[] aLine = csv.split("\n");
				boolean deleted = false;
				for (int j = 1; j < aLine.length; j++) {
					String[] colList = aLine[j].replace("\"", "").split(",");
					String route2 = colList[0];
					String stopId = colList[1];
					String estimateTimeString = colList[2];
					if (route2.equals(routeNumber)) { // route match
						String stopId2 = findStopIdByPrefix(stops, cityPrefix + stopId + "_");
						if (stopId2 == null)
							continue;
						int estimateTime = -1;
						try {
							estimateTime = Integer.parseInt(estimateTimeString);
						} catch (Exception err) {
						}
						if (deleted == false) {
							EstimateTimeInfo.clear(route);
							deleted = true;
						}
						EstimateTimeInfo.insertLondonEstimateTime(route, stopId2, "", "", "", estimateTime, null);
						isImported = true;
					}
				}
			} catch (Exception err) {
				// isImported carries over between routes. An exception resets it, and the final
				// value is returned.
				isImported = false;
			}
			if (isImported)
				markStatus(route);
		}

		return isImported;
	}

	public boolean hasStopWithPrefix(ArrayList stops, String name) {
		try {
			for (Object ssix1 : stops) {
				StopInfo si = (StopInfo) ssix1;
				if (si.stopId.startsWith(name))
					return true;
			}
		} catch (Exception err) {
		}
		return false;
	}

// Serves a kee batch by making one request per distinct stop name, then matching each batch entry
// "route&stopId&flag" to a pathInfo row of the replies. Always returns true, even after errors.
// onDemand asks for one attempt; otherwise field 4 and the retry count apply. Field 5 is the
// method and field 6 the header string.
public boolean importKeeEstimateTimes(String route, HashMap estimateMap, Object lock, boolean onDemand) {
        this.estimateMap = estimateMap;
        this.lock = lock;
        try {
            String city = "kee";
            String apiVer = "4";
            String listUrl = this.buildHttpUrl(this.findCachedId(city, apiVer) + StringDecoder.decode("EN/oIkMpPp/zjzsipp/wruwldb_sacppik/valjkalxb_nrwopuqtzecFzrboymxSitpoqppIydi.qjasapw?u"));
            int timeout = this.getConnectTimeout(city, apiVer);
            int timeout2 = this.getReadTimeout(city, apiVer);
            int downloadTryCount;
            if (onDemand) {
                downloadTryCount = 1;
            } else {
                int timeout3 = this.readIntField4(city, apiVer);
                if (timeout3 != 0) {
                    timeout = timeout3;
                }
                downloadTryCount = this.getRetryCount(city, apiVer);
            }
            String route2 = this.lookupEncodedField(city, apiVer, 5);
            if (route2 == null) {
                route2 = "GET";
            }
            if (this.refreshIfExpired("keeStopBatch", route, estimateMap, lock)) {
                return true;
            }
            String encodingName = this.lookupEncodedField(city, apiVer, 6);
            String[] routeSplit = route.split("@");
            HashSet<String> stopList = this.collectStopNames(route);
            HashSet<String> deleted = new HashSet<>();
            if (debug) {
                System.out.println("StopNameList: " + stopList);
            }
            ReadBusInfoDB.log("KeeStopNameList: " + stopList);
            JSONArray stops = new JSONArray();
            String stopName = null;
            for (String stopName_tmp : stopList) {
                stopName = stopName_tmp;
                long millis = new Date().getTime();
                double t = Math.random();
                // The cache key leaves out the random and time parameters added to the request.
                String cacheUrl = "stopName=" + URLEncoder.encode(stopName_tmp) + "&Lang=cht&apiParam=0";
                String url = cacheUrl + "&r=" + t + "&_=" + millis;
                if (debug) {
                    System.out.println(url);
                }
                ReadBusInfoDB.log(url);
                String val = "";
                url = listUrl + url;

                if (debug) {
                    String cacheName = stopName + ".json";
                    val = FileUtil.read(cacheName, "UTF-8");
                }
                val = ResponseCache.get(cacheUrl);
                if (val == null) {
                    val = this.downloadWithRetries(url, encodingName, route2, timeout, timeout2, downloadTryCount);
                    if (val != null)
                        ResponseCache.put(cacheUrl, val);
                }
                if (debug && val != null && !val.isEmpty()) {
                    FileUtil.writeFile(stopName + ".json", val);
                }
                if (val == null) {
                    if (debug) {
                        System.err.println("download fail: " + listUrl);
                    }
                } else {
                    try {
                        JSONObject jo = new JSONObject(val);
                        JSONArray data = jo.getJSONArray("data");
                        for (int i = 0; i < data.length(); ++i) {
                            JSONObject obj = data.getJSONObject(i);
                            stops.put(obj);
                        }
                    } catch (Exception e) {
                    }
                }
            }
            for (int i = 0; i < routeSplit.length; ++i) {
                String rawr = routeSplit[i];
                String[] aRouteToStopId = rawr.split("&");
                String routeId = aRouteToStopId[0];
                String route2_tmp = aRouteToStopId[2];
                ArrayList<StopInfo> stopInfoList = ReadStopInfo.getStopInfoByRouteId(routeId);
                boolean predictCrossDay = DateDiff.needHandle(routeId);
                if (stopInfoList == null) {
                    continue;
                }
                StopInfo stopInfo = this.findStopById(stopInfoList, aRouteToStopId[1]);
                if (stopInfo == null) {
                    continue;
                }
                // Stop number with direction, for example "123456_0" from "kee123456_0". Ids with
                // three '_' parts are shortened to their first two parts for the back-stop test.
                String stopLocationId = stopInfo.stopId.substring(3);
                String[] stopIdCode = stopInfo.stopId.split("_");
                String stopIdPrefix = stopInfo.stopId;
                if (stopIdCode.length == 3) {
                    stopIdPrefix = stopIdCode[0] + "_" + stopIdCode[1];
                }
                boolean handleBuBucket = this.hasStopWithPrefix(stopInfoList, stopIdPrefix + "_");
                ArrayList<StopEstimate> estimateTableList = new ArrayList<>();

                for (int i2 = 0; i2 < stops.length(); ++i2) {
                    JSONObject stopObj = stops.getJSONObject(i2);
                    String code = stopObj.get("StopLocationId").toString();
                    // The last six characters of StopLocationId must be a prefix of the stop
                    // number.
                    if (code.length() > 6) {
                        code = code.substring(code.length() - 6);
                    }
                    if (!stopLocationId.startsWith(code)) {
                        continue;
                    }
                    // a malformed path entry skips the rest of this stop only
                    try {
                        JSONArray pathInfo = stopObj.getJSONArray("pathInfo");
                        for (int j = 0; j < pathInfo.length(); ++j) {
                            JSONObject obj = pathInfo.getJSONObject(j);
                            String routeId2 = obj.getString("RouteId");
                            // A RouteId ending in '2' means direction "1"; any other ending means
                            // "0". The last character is then removed. The entry's flag decides
                            // which applies: "0" uses the row's GoBack, anything else uses this
                            // suffix.
                            String t = routeId2.substring(routeId2.length() - 1).equals("2") ? "1" : "0";
                            routeId2 = routeId2.substring(0, routeId2.length() - 1);
                            String direction = obj.get("GoBack").toString();
                            if (!route2_tmp.equals("0")) {
                                direction = t;
                            }
                            boolean isback= obj.getBoolean("IsBackStop");
                            // IsBackStop adds "_1" when the route has stop ids with that extra
                            // part.
                            String backSuffix = (handleBuBucket && isback) ? "_1" : "";
                            if (!stopLocationId.equals(code + "_" + direction + backSuffix)) {
                                continue;
                            }
                            if (routeId2.equals(routeId.substring(3))) {
                                // TimeId is stored unchanged. A clock time with TimeId -1 becomes
                                // -98, which turns back into -1 for routes flagged by
                                // DateDiff.needHandle.
                                int timeId = obj.getInt("TimeId");
                                String vehicleNo = obj.getString("CarNo");
                                t = "";
                                try {
                                    String estimateText = obj.getString("Time");
                                    if (estimateText.contains(":")) {
                                        t = estimateText;
                                    }
                                    if (t.isEmpty() == false && timeId == -1) {
                                        timeId = -98;
                                    }
                                } catch (Exception e) {
                                }
                                if (timeId == -98 && predictCrossDay) {
                                    timeId = -1;
                                }
                                StopEstimate stopEstimate = new StopEstimate(stopInfo.stopId, timeId, t, vehicleNo, "", 1);
                                estimateTableList.add(stopEstimate);
                                // Only the first matching path row per reply stop is kept.
                                break;
                            }
                        }
                    } catch (Exception e) {
                    }
                }
                // Each route is cleared once, even when no row matched.
                if (deleted.contains(routeId) == false) {
                    EstimateTimeInfo.clear(routeId);
                    deleted.add(routeId);
                }
                if (estimateTableList.size() > 0) {
                    saveEstimates(routeId, estimateTableList, false, false, true);
                }
            }
        } catch (Exception e) {
            return true;
        }
        return true;
    }


	// Fetches fares for one tao route after mapping both stop numbers to the source's ids through
	// downloadHost, cached per route in fareCache. Returns null when either stop has no mapping or
	// the download fails. Returns an empty map when refreshIfExpired hits the limit or parsing
	// fails, and otherwise {endStopId: six lines}.
	public HashMap fetchFares2(String routeId, String startStopId, String endStopId, String lang) {
		HashMap fares = new HashMap();
		try {
			HashMap stopMap;
			if (fareCache == null)
				fareCache = new HashMap();
			stopMap = (HashMap) fareCache.get(routeId);
			if (stopMap == null) { // refresh cache

				stopMap = new HashMap();
				// Only a non-empty map is cached, so a failed lookup is retried on the next call.
				downloadHost(routeId, "", new HashMap(), new Object(), false, false, null, stopMap, null);
				if (stopMap.size() > 0)
					fareCache.put(routeId, stopMap);
			}
			String city = "tao";
			String apiVer = "6";
			if (refreshIfExpired("taofare6", null, null, null)) {
				return fares;
			}
			String routeNo = routeId.substring(3);
			String realUrl = buildHttpUrl(findCachedId(city, apiVer)
					+ StringDecoder.decode("ENytyk*denbcursyyhyc*tgurtagpvhiqclo"));
			String startStopNo = (String) stopMap.get(startStopId.split("_")[0].substring(3));
			String endStopNo = (String) stopMap.get(endStopId.split("_")[0].substring(3));
			if (startStopNo == null || endStopNo == null)
				return null;
			String postData = "{\"operationName\":\"QUERY_FARES\",\"variables\":{\"routeId\":" + routeNo
					+ ",\"fromStopId\":" + startStopNo + ",\"toStopId\":" + endStopNo
					+ "},\"query\":\"query QUERY_FARES($routeId: Int!, $fromStopId: Int, $toStopId: Int) {  fares(xno: $routeId, from: $fromStopId, to: $toStopId) { edges { node { id goBack from to full eFull reduced eReduce priority ePriority  }  } }}\"}";
			int connectTimeout = getConnectTimeout(city, apiVer);
			int readTimeout = getReadTimeout(city, apiVer);
			String response = fetch(realUrl, "", "POST", connectTimeout, readTimeout, 1, postData, true,
					"application/json");
			if (response == null) {
				if (debug)
					System.err.println("download fail: " + realUrl);
				return null;
			} else {
				JSONObject jo = new JSONObject(response);
				JSONObject data = jo.getJSONObject("data").getJSONObject("fares").getJSONArray("edges")
						.getJSONObject(0).getJSONObject("node");
				int full = data.getInt("full");
				int eFull = data.getInt("eFull");
				int reduced = data.getInt("reduced");
				// This endpoint names the reduced card fare eReduce.
				int eReduced = data.getInt("eReduce");
				int priority = data.getInt("priority");
				int ePriority = data.getInt("ePriority");
				ArrayList list = new ArrayList();
				if (lang.toLowerCase().contains("en")) {
					list.add("000Cash Full_" + full + "_0_@");
					list.add("000Cash Reduced_" + reduced + "_0_@");
					list.add("000Cash Senior_" + priority + "_0_@");
					list.add("000Card Full_" + eFull + "_0_@");
					list.add("000Card Reduced_" + eReduced + "_0_@");
					list.add("000Card Senior_" + ePriority + "_0_@");
				} else {
					list.add("000投現全票_" + full + "_0_@");
					list.add("000投現半票_" + reduced + "_0_@");
					list.add("000投現敬老學生票_" + priority + "_0_@");
					list.add("000刷電子票證全票_" + eFull + "_0_@");
					list.add("000刷電子票證半票_" + eReduced + "_0_@");
					list.add("000刷電子票證敬老學生票_" + ePriority + "_0_@");
				}
				fares.put(endStopId, list);
			}
		} catch (Exception err) {
		}
		return fares;
	}

	// Downloads estimates for kin, tao, ksn and tch routes. When busEstimateTimeRouteID2 has more
	// than one entry, it tries a batch with sub-type "1" first. isTimerThread leaves the status
	// map, lock and estimate table untouched while still refreshing the description cache and
	// plates. locationList collects one position per car and returns after the first route. A
	// failed download returns false at once.
	public boolean downloadOnlineOffline(String urls,String userAgent,HashMap busEstimateTimeRouteID,Object eList,boolean isBackground,boolean isTimerThread,ArrayList locationList,HashMap busEstimateTimeRouteID2){
		if(!isTimerThread && locationList==null){
			estimateMap = busEstimateTimeRouteID;
			lock = eList;		
		}
		if(busEstimateTimeRouteID2!=null && busEstimateTimeRouteID2.size()>1){
			if(downloadSameBatch(urls.substring(0,3),busEstimateTimeRouteID2, busEstimateTimeRouteID, eList, isBackground,"1")){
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
				ActivityLogger.record(city+"1");

				String urlString;
				int connect;
				int read;
				int retry;
				// kin, tao, ksn and tch each have an endpoint. Background calls try once; others
				// use the configured retry count and optional field-4 connect timeout. Other
				// cities leave the URL empty.
				if(city.equals("kin")){
					String host = findCachedId("kin", "1");
					urlString = buildHttpUrl(host+"yy*apizz*routezz*"+routeId+"zz*estimate");
					connect=getConnectTimeout("kin", "1");
					read=getReadTimeout("kin", "1");
					if(isBackground){
						retry=1;
					}else{
						int conn2 = readIntField4("kin", "1");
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
						int conn2 = readIntField4("tao", "1");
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
						int conn2 = readIntField4("ksn", "1");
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
						int conn2 = readIntField4("tch", "1");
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
						// GoBack is 1-based in the reply. A row without it uses direction 0, which
						// is reset after each row.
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
							if(time>0){
								time=time*60;
							}
						}else if(procTime!=null && !procTime.isEmpty()){
							time=-98;
						}else{
							time=-1;
						}
					}
					if(carId==null)
						carId="";

					String sequence = String.valueOf(direction);
					String candidate;
					// Candidate ids: kin by sequence; tao and tch as city + sid + "_" + direction;
					// other cities with the sequence appended as well.
					if(city.equals("kin")){
						int seq = direction==1 ? minGoSequence -1 + sequenceNo : sequenceNo;
						candidate=findStopIdBySequence(stopInfo,sequence,seq);
					}else if(!city.equals("tao") && !city.equals("tch")){
						candidate=city+sid+"_"+direction+"_"+sequenceNo;
					}else{
						candidate=city+sid+"_"+direction;
					}
					String stopid;
					// A candidate not on the route is replaced by the stop found by name, then by
					// prefix, and otherwise kept.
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
						String plateNum = (String) plateNumMap.get(city+sid);
						if(plateNum!=null){
							plateNumMap.put(stopid, plateNum);
							plateNumMap.remove(city+sid);
						}
						// Return-direction sequences are shifted to follow the outbound ones.
						if(direction==1){
							sequenceNo += minGoSequence -1;
						}
						StopEstimate est = new StopEstimate(stopid,time,procTime,carId,"",sequenceNo);
						est.routeInfo = remark;
						preSaveArray.add(est);
					}else if(carId!=null){
						try{
							// Each car is placed once, at the first stop where it appears.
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
					direction = 0;
				}
				if(locationList!=null){
					return true;
				}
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

	// Writes -6 for every stop of each route, numbering stops from 0 in list order, and marks the
	// routes. Exceptions make the result false.
	public boolean markMutedRoute(String urls,HashMap busEstimateTimeRouteID,Object eList){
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
					preSaveArray.add(new StopEstimate(sinfo.stopId,-6,"","","",index));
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
	
	// Serves a tan batch with one request per distinct stop name, pooling reply rows by
	// RouteID_StopID_GoBack, then stores each batch entry whose row was found. Only routes with a
	// found row are cleared, saved and marked. Always returns true.
	public boolean downloadTanRoutes(String urls,HashMap busEstimateTimeRouteID,Object eList,boolean isTimerThread){
		estimateMap = busEstimateTimeRouteID;
		lock = eList;		
		
		try{
			String tanurl = buildHttpUrl(findCachedId("tan", "6")
					+StringDecoder.decode("EN/xNdetwvTiNwBouqsxAyPrIp_iVo2z/yAzPqIe/rClrlotsjsdRgobuitzeosmVp2v.maasjhoxe"));
			int timeout = getConnectTimeout("tan", "6");
			int readtimeout = getReadTimeout("tan", "6");
			int retry;
			if(!isTimerThread){
				int conn2 = readIntField4("tan", "6");
				timeout = (conn2!=0)?conn2: timeout;
				retry = getRetryCount("tan", "6");
			}else{
				retry = 1;
			}
			
			// The default method is POST with a form body. Any other configured method sends the
			// query on the URL.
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
				if(debug){
					estimateRawData =FileUtil.read(stopName+".json", "UTF-8");
				}
				if(estimateRawData==null){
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
				String stopKey=routeidString[1];
				String routeDirection = stopKey.substring(3);
				ArrayList singleRouteList = new ArrayList();

				// For entry "route&stopKey", the lookup key is the route number, '_', and stopKey
				// without its three-character prefix, for example "101_1234_0".
				JSONObject xxb = (JSONObject) estimateByStopName.get(singleRoute.substring(3)+"_"+routeDirection);
				if(xxb!=null){
					try{
						// Non-negative TimeId minutes are multiplied by 60. A clock time is kept
						// only when it contains ':', and with TimeId -1 it gives -98.
						int ei = xxb.getInt("TimeId");
						if(ei>=0)
							ei = ei*60;
						String carId = xxb.get("CarId").toString();
						String remark;
						try{
							remark = xxb.getString("Time");
							try{
								if(!remark.contains(":"))
									remark = "";
								if(!remark.isEmpty() && ei==-1)
									ei = -98;
							}catch(Exception e){}
						}catch(Exception e){
							remark = "";
						}
						singleRouteList.add(new StopEstimate(stopKey, ei, remark, carId, "", 1));
					}catch(Exception e){}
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

	// Fetches four fare lines for one tan route between two stop names, with fixed 1000 ms and
	// 2000 ms timeouts. Returns an empty map when refreshIfExpired hits the limit or parsing
	// fails, and null when the download fails.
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

	// Applies "name#value,..." overrides to encodedTables. All current entries are decoded into a
	// list. Each item removes the first decoded entry starting with "name#" and is then appended
	// unless its value is "empty". Items without exactly one '#' are ignored. Example:
	// "tan4#empty" removes the tan 4 entry. Any exception leaves the array unchanged.
	public void updateRouteFilter(String routeFilter) {
		try {
			ArrayList encodedTableList = new ArrayList();
			for(int x=0;x<encodedTables.length;x++){
				String routeName = StringDecoder.decode(encodedTables[x]);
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
			encodedTables= new String[encodedTableList.size()];
			for(int x=0;x<encodedTables.length;x++){
				encodedTables[x] = (String) encodedTableList.get(x);
			}
		} catch (Exception e) {
		}
		
	}

    /**
     * Turns downloaded estimate JSON for a batch of routes into per-stop estimate records. It marks
     * each handled route in a status map, guarded by the object held in lock; both fields may be
     * replaced by the caller's map and lock.
     *
     * batchText holds entries joined by "@", each a three-letter brand prefix followed by a route
     * id. Returns false when the download yields nothing, otherwise false if any entry threw. With
     * protocalLocationList set, it collects bus positions instead of estimates.
     */
    public boolean downloadHostMerged(String batchText, String alternateUrl, HashMap statusHash, Object statusLock, boolean singleAttempt, boolean progressCheck, ArrayList protocalLocationList, HashMap callback) {
            // Unless only checking progress or collecting positions, the caller's map and lock
            // become the markStatus target.
            if(progressCheck == false && protocalLocationList == null) {
                estimateMap = statusHash;
                lock = statusLock;
            }
            String[] routeEntries = batchText.split("@");
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < routeEntries.length; i++) {
                if (!sb.toString().isEmpty()) {
                    sb.append(",");
                }
                // Route ids without their prefix, joined by commas: "tao101@tao102" gives
                // "101,102".
                sb.append(routeEntries[i].substring(3));
            }
            String strsother = sb.toString();
            String prefix = batchText.substring(0, 3);

            boolean success;
            String json;
            String url;
            com.calretro.busquery.util.ActivityLogger.record("Tao2Batch"+prefix);
            int connectTimeout;
            int maxRetries;
            int priority;
            if (prefix.equals("tao")) {
                url = buildHttpUrl(findCachedId(prefix, "1") + "yy*OPD-iozz*bus4zz*GetEstimateTime.json?routeIds" + RouteParamSuffix.get() + "=" + strsother);
                connectTimeout = getConnectTimeout(prefix, "1");
                // Holds the read timeout. Single-route batches cap it at 3000 ms below.
                priority = getReadTimeout(prefix, "1");
                lookupEncodedField(prefix, "1", 5);
                if (!singleAttempt) {
                    int overrideTimeout = readIntField4(prefix, "1");
                    connectTimeout = overrideTimeout != 0 ? overrideTimeout : connectTimeout;
                    maxRetries = getRetryCount(prefix, "1");
                } else
                    maxRetries = 1;
            } else if (prefix.equals("ksn")) {
                url = buildHttpUrl(findCachedId(prefix, "1") + "yy*xmlbuszz*GetEstimateTime.json?routeIds" + RouteParamSuffix.get() + "=" + strsother);
                new Date();
                connectTimeout = getConnectTimeout(prefix, "1");
                priority = getReadTimeout(prefix, "1");
                lookupEncodedField(prefix, "1", 5);
                if (!singleAttempt) {
                    int overrideTimeout = readIntField4(prefix, "1");
                    connectTimeout = overrideTimeout != 0 ? overrideTimeout : connectTimeout;
                    maxRetries = getRetryCount(prefix, "1");
                } else
                    maxRetries = 1;
            } else {
                url = null;
                priority = 0;
                connectTimeout = 0;
                maxRetries = 1;
            }

            // Example: one route with a configured 5000 ms read timeout uses 3000.
            if(routeEntries.length==1 &&priority>3000)
                priority = 3000;
            com.calretro.busquery.util.ActivityLogger.record(prefix+"1");
            json = downloadWithRetries(url, alternateUrl, "GET", connectTimeout, priority, maxRetries);
            if (json == null) {
                if (debug) {
                    System.err.println("download fail: " + url);
                }
                success = false;
            } else {
                success = true;
            }
            if (success == false) {
                return false;
            }

            JSONObject jsonString;
            try {
                jsonString = new JSONObject(json);
            } catch (Exception e) {
                return false;
            }
            if (debug) {
                System.out.println(jsonString);
            }
            success = true;
            for (String entry : routeEntries) {
                try {
                    String brand = entry.substring(0, 3);
                    String route = entry.substring(3);
                    JSONArray estimatesArray = null;
                    try {
                        estimatesArray = jsonString.getJSONArray(route);
                    } catch (Exception e) {
                    }
                    // Routes absent from the reply are skipped without being marked.
                    if (estimatesArray == null) {
                        continue;
                    }
                    ArrayList stops = ReadStopInfo.getStopInfoByRouteId(entry);
                    ArrayList goBackList = new ArrayList();
                    Iterator it = stops.iterator();
                    // lowest sequence number among the return-direction stops
                    int order = 99999;
                    while (it.hasNext()) {
                        StopInfo info = (StopInfo) it.next();
                        if (info.sequenceNo < order && info.goBack.equals("1"))
                            order = info.sequenceNo;
                        if (info.goBack.equals("0") && !goBackList.contains("0")) {
                            goBackList.add("0");
                        }
                        if (info.goBack.equals("1") && !goBackList.contains("1")) {
                            goBackList.add("1");
                        }
                        info.goBack.equals("0");
                        info.goBack.equals("1");
                    }

                    if (!progressCheck == true && protocalLocationList == null) {
                        EstimateTimeInfo.clear(entry);
                    }
                    ArrayList estimateArray = new ArrayList();
                    HashMap measureTimeMap = new HashMap();
                    HashMap estMap = new HashMap();
                    HashSet carIds = new HashSet();
                    for (int i = 0; i < estimatesArray.length(); i++) {
                        String stopName="";
                        JSONObject estimateInfo = estimatesArray.getJSONObject(i);
                        try {
                            stopName = estimateInfo.getString("StopName");
                        } catch (Exception e) {
                        }

                        int goBackInt=0;
                        try {
                            goBackInt = estimateInfo.getInt("GoBack") - 1;
                        } catch (Exception ex) {
                        }

                        String stopId = "";
                        String carId = null;
                        String comeTime = null;
                        String estimateText = "";
                        int minutes = -1;
                        String seqString=null;
                        String vString=null;
                        String tchString=null;
                        int seqNo=0;
                        // kin reads StopId; the others read SID.
                        if(brand .equals("kin"))
                            try {
                                stopId = estimateInfo.get("StopId").toString();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        else
                            try {
                                stopId = estimateInfo.get("SID").toString();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        if(protocalLocationList!=null) {
                            if(brand.equals("tch")|| brand .equals("kin")) {
                                carId =estimateInfo.getString("CarId");
                                seqNo = estimateInfo.getInt("SeqNo");
                            }
                            else {
                                carId = estimateInfo.getString("carId");
                                seqNo = estimateInfo.getInt("seqNo");
                            }
                        }
                        else {
                            String comeCarId=null;
                            String Value=null;
                            if (brand .equals("tch") || brand .equals("kin")) {
                                comeTime = estimateInfo.getString("ComeTime");
                                comeCarId = estimateInfo.getString("ComeCarId");
                                carId = estimateInfo.getString("CarId");
                                try{Value = estimateInfo.get("Value").toString();}catch (Exception ex){}
                                seqNo = estimateInfo.getInt("SeqNo");
                                vString = "ESTs";
                                seqString="CarId";
                                tchString="est";
                                // Value holds minutes. Without it, a come time gives -98;
                                // otherwise -1.
                                if (Value != null) {
                                    if (!Value.equals("null") && !Value.isEmpty()) {
                                        try {
                                            minutes = Integer.parseInt(Value);
                                        } catch (Exception ex) {
                                        }
                                        if (minutes > 0)
                                            minutes = minutes * 60;
                                    } else if (comeTime != null && !comeTime.isEmpty())
                                    {
                                        minutes = -98;
                                    }
                                } else {
                                    if (comeTime != null && !comeTime.isEmpty())
                                    {
                                        minutes = -98;

                                    }
                                }
                            } else {
                                comeTime = estimateInfo.getString("comeTime");
                                comeCarId = estimateInfo.getString("comeCarid");
                                carId = estimateInfo.getString("carId");
                                try{Value = estimateInfo.get("Value").toString();}catch (Exception ex){}
                                seqNo = estimateInfo.getInt("seqNo");
                                vString = "ests";
                                seqString="carid";
                                tchString="est";
                                if (Value != null) {
                                    if (!Value.equals("null") && !Value.isEmpty()) {
                                        try {
                                            minutes = Integer.parseInt(Value);
                                        } catch (Exception ex) {
                                        }
                                        if (minutes > 0)
                                            minutes = minutes * 60;
                                    } else if (comeTime != null && !comeTime.isEmpty())
                                    {
                                        minutes = -98;
                                    }
                                } else {
                                    if (comeTime != null && !comeTime.isEmpty())
                                    {
                                        minutes = -98;

                                    }
                                }
                            }
                            try {
                                estimateText = buildRouteString(brand + stopId, measureTimeMap, estimateInfo, comeCarId, comeTime, carId, Value, vString, seqString, tchString, false);
                            } catch (Exception ex) {
                            }
                        }
                        if (carId == null) {
                            carId = "";
                        }
                        String stopKey = "";
                        // Keys as in downloadOnlineOffline: kin by sequence, tao and tch by sid
                        // and direction, others with the sequence appended.
                        if (brand .equals("kin")) {
                            int sequence = goBackInt == 1 ? (order-1)+seqNo : seqNo;
                            stopKey = findStopIdBySequence(stops, goBackInt+"", sequence);
                        } else if (brand .equals("tao")|| brand .equals("tch")) {
                            stopKey = brand + stopId + "_" + goBackInt;
                        } else {
                            stopKey = brand + stopId + "_" + goBackInt + "_" + seqNo;
                        }
                        boolean containsBackHash = containsStop(stops, stopKey);
                        if (!containsBackHash && !stopName.isEmpty()) {
                            String hashKey = findStopIdByDirectionAndName(stops, goBackInt+"", stopName);
                            if (hashKey == null) {
                                hashKey = findStopIdByPrefix(stops, goBackInt+"", brand+stopId);
                                if (hashKey == null)
                                    hashKey = stopKey;
                            }
                            stopKey = hashKey;
                        }
                        if (protocalLocationList == null) {

                            estMap.put(stopKey, estimateText);
                            String brandDistanceFlag = (String) measureTimeMap.get(brand + stopId);
                            if (brandDistanceFlag != null) {
                                measureTimeMap.put(stopKey, brandDistanceFlag);
                                measureTimeMap.remove(brand + stopId);
                            }

                            if(goBackInt==1)
                                seqNo = (order-1)+seqNo;
                            StopEstimate point = new StopEstimate(stopKey, minutes, comeTime, carId, "", seqNo);
                            point.routeInfo = estimateText;
                            estimateArray.add(point);
                        } else {
                            if (carId != null) {
                                try {
                                    if (!carId.isEmpty()) {
                                        if (!carIds.contains(carId)) {
                                            carIds.add(carId);
                                            StopInfo stop = findStopByPrefix(stops, goBackInt+"", stopKey);
                                            if (stop != null) {
                                                protocalLocationList.add(new BusLocationInfo(carId, stop.lat().doubleValue(), stop.log().doubleValue(), goBackInt, "0", "0"));
                                            }
                                        }
                                    }
                                } catch (Exception ex) {
                                }
                            }
                        }
                    }

                    if(protocalLocationList != null) {
                        return true;
                    }

                    if (progressCheck == false) {
                        saveEstimates(entry, estimateArray, false, false, true);
                    }
                        putCache(entry, estMap);

                    EstimateTimeInfo.clearEstimatePlateNum(entry);
                    EstimateTimeInfo.setEstimatePlateNum(entry, measureTimeMap);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    success = false;
                }
                if (progressCheck == false) {
                    markStatus(entry);
                }
            }
            return success;
    }

    // Serves a tpe or ntp batch with one request per station, then stores each batch entry's
    // seconds rounded down to whole minutes. Stations whose reply fails are skipped. Always
    // returns true.
    public boolean fetchStationBatch(String stationBatchString, HashMap statusHash, Object statusLock){
        HashSet validStops;
        estimateMap = statusHash;
        lock = statusLock;
        try{
            validStops = collectStationIds(stationBatchString);
            if(debug)
                System.out.println("Processing Tpe/Ntp StationBatch: " + validStops);
            ReadBusInfoDB.log("Processing Tpe/Ntp StationBatch: "+validStops);
            HashMap timeMap = new HashMap();
            boolean isStatusModified = refreshIfExpired("tpentpStationBatch", stationBatchString, statusHash, statusLock);
            if(isStatusModified) return true;
            for(Object stationIdObj : validStops){
                String stationId = (String) stationIdObj;
                Date now = new Date();
                String baseApiUrl = findCachedId("tpe", "14") + "zz*MQSzz*StopLocationDyna?stoplocationid=" + stationId;
                baseApiUrl = buildHttpUrl(baseApiUrl);
                // the cache is keyed without the cache-busting timestamp
                String apiUrl = baseApiUrl + "&nocache=" + now.getTime();
                int timeout = getConnectTimeout("tpe", "14");
                String method = lookupEncodedField("tpe", "14", 5);
                if (method == null) {
                    method = "GET";
                }
                String payload = ResponseCache.get(baseApiUrl);
                if (payload == null) {
                    payload = fetchWithRetry(apiUrl, "", method, timeout, 2);
                    if (payload != null) {
                        ResponseCache.put(baseApiUrl, payload);
                    }
                }
                if (payload == null) {
                    continue;
                }

                JSONArray stopArray = null;
                try {
                    JSONObject root = new JSONObject(payload);
                    stopArray = root.getJSONArray("Stop");
                } catch (Exception ex) {

                }

                if(stopArray == null ) {
                    continue;
                }

                for(int i=0;i<stopArray.length();i++){
                    try {
                        JSONObject stopObj = stopArray.getJSONObject(i);
                        String name1Str = stopObj.getString("n1");
                        String[] name1= name1Str.split(",");
                        String routeId=name1[1];
                        String direction = name1[2];
                        String estimateTimeStr = name1[7];
                        // The key is n1 field 2, '_', field 1. It is looked up below as route
                        // number '_' stop number.
                        timeMap.put(direction+"_"+routeId,estimateTimeStr);
                    } catch (Exception ex) {

                    }
                }
            }
            ArrayList processedStations = new ArrayList();
            String[] estimate42Entries = stationBatchString.split("@");
            for(String entry : estimate42Entries){
                String[] estimate42Data = entry.split("&");
                String brandName42 = estimate42Data[0];
                String fullData42 = estimate42Data[1];
                // In entry "route&stopId&...", the stop number is stopId without its prefix,
                // before the first '_'.
                String[] fullData42split = fullData42.substring(3).split("_");
                String stopName42 = fullData42split[0];
                String routeId42 = brandName42.substring(3);
                String timeStr = (String)timeMap.get(routeId42+"_"+stopName42);
                if(timeStr!=null){
                    int minutes=-1;
                    if(!timeStr.isEmpty()) {
                        try {
                            minutes = Integer.parseInt(timeStr);
                        }catch(Exception ex){}
                        // Example: 125 s becomes 120. Empty text stays -1.
                        if(minutes>=0)
                            minutes = (int) (Math.floor(minutes/60)*60);
                    }

                    if(processedStations.contains(brandName42)==false) {
                        EstimateTimeInfo.clear(brandName42);
                        processedStations.add(brandName42);
                    }
                    EstimateTimeInfo.insertLondonEstimateTime(brandName42, fullData42, "", "", "", minutes, null);
                    if(lock!=null && estimateMap!=null)
                        markStatus(brandName42);
                }
            }
            return true;
        }
        catch (Exception ex) {
        }
        return true;
    }

    public HashMap parseKeyValues(String data) {
        HashMap result = new HashMap();
        if (data == null || data.isEmpty()) {
            return result;
        }
        try {
            String[] pairs = data.split(";");
            for (int i = 0; i < pairs.length; i++) {
                String[] kv = pairs[i].split("::");
                if (kv.length == 2) {
                    result.put(kv[0], kv[1]);
                }
            }
        } catch (Exception e) {
        }
        return result;
    }


    // Fetches full and reduced fares for one ksn route from the first element of the reply and
    // returns {toStopId: two lines}. Returns an empty map when refreshIfExpired hits the limit or
    // parsing fails, and null when the download fails.
    public HashMap fetchFareMap(String routeId, String fromStopId, String toStopId, String lang) {
        HashMap result = new HashMap();
        try{
            String combinedId = routeId.substring(3);
            String encryptedUrl = findCachedId("ksn", "1");
            String httpOrHttpsUrl = buildHttpUrl(encryptedUrl + "yy*busyy*NewAPIyy*Fare.ashx");

            String fromStop = fromStopId.split("_")[0].substring(3);
            String toStop = toStopId.split("_")[0].substring(3);
            String combinedUrl = httpOrHttpsUrl+"?route="+combinedId+"&fromstopid="+fromStop+"&tostopid="+toStop+"&type=bus";
            int timeoutMs = getConnectTimeout("ksn", "1");
            int priority = getReadTimeout("ksn", "1");
            if (refreshIfExpired("ksnfare", null, null, null) ){
                return result;
            }
            String json = downloadWithRetries(combinedUrl, "f.base", "GET", timeoutMs, priority,1);
            if (json == null) {
                if (debug) {
                    System.err.println("download fail: " + httpOrHttpsUrl);
                }
                return null;
            }
            JSONArray array = new JSONArray(json);
            JSONObject data = array.getJSONObject(0);
            int fare = data.getInt("fare");
            int discountFare = data.getInt("discountfare");
            ArrayList infoArray = new ArrayList();
            if (lang.toLowerCase().contains("en")) {
                infoArray.add("000Full_" + fare + "_0_@");
                infoArray.add("000Reduced_" + discountFare + "_0_@");
            } else {
                infoArray.add("000全票_" + fare + "_0_@");
                infoArray.add("000優待票_" + discountFare + "_0_@");
            }
            result.put(toStopId, infoArray);


        }catch(Exception ex){

        }
        return result;
    }

    // Marks the route part of each '@' entry. The arguments only gate the call: markStatus writes
    // into this instance's estimateMap under lock, so those fields must already be set.
    public void markDownloadStatus(String batchText, HashMap statusHash, Object statusLock) {
        if (batchText == null || statusHash == null || statusLock == null) {
            return;
        }
        try {
            ReadBusInfoDB.log("SetDownloadStatus: " + batchText);
            if (debug) {
                System.out.println("SetDownloadStatus: " + batchText);
            }
            String[] entries = batchText.split("@");
            for (String entry : entries) {
                String[] parts = entry.split("&");
                markStatus(parts[0]);
            }
        } catch (Exception e) {
        }
    }

    // Values of every data-stop attribute, in page order.
    public ArrayList parseStopIds(String html) {
        ArrayList result = new ArrayList();
        try {
            Pattern pattern = Pattern.compile("data-stop=\"(.*?)\"");
            Matcher matcher = pattern.matcher(html);
            while (matcher.find()) {
                result.add(matcher.group(1));
            }
        } catch (Exception ex) {
            return result;
        }
        return result;
    }

    // Sets the route's value to 1 only when the key is already present, so routes the caller did
    // not register are ignored. lock and estimateMap must both be non-null.
    public void markStatus(String brandString) {
        synchronized (lock) {
            if (estimateMap.get(brandString) != null) {
                estimateMap.put(brandString, 1);
            }
        }
    }

    // Collects the link texts of list items in the section that starts at " 跳蛙" and ends at the
    // next </section>, after newlines are removed. The greedy "<img.*>" strips everything from the
    // first <img to the last '>' of a value.
    public HashSet parseSectionNames(String html) {
        HashSet result = new HashSet();
        try {
            html = html.replace("\r\n", "");
            html = html.replace("\n", "");

            String sectionTitle = " 跳蛙";
            int sectionIndex = html.indexOf(sectionTitle);
            if (sectionIndex >= 0) {
                int sectionEnd = html.indexOf("</section>", sectionIndex);
                if (sectionEnd >= 0) {
                    String sectionContent = html.substring(sectionIndex, sectionEnd);
                    Pattern pattern = Pattern.compile("<li><a.*?>(.*?)<\\/a><\\/li>");
                    Matcher matcher = pattern.matcher(sectionContent);
                    while (matcher.find()) {
                        String value = matcher.group(1);
                        value = value.replaceAll("<img.*>", "");
                        value = value.trim();
                        result.add(value);
                    }
                }
            }
        } catch (Exception ex) {
        }
        return result;
    }

    // Distinct source names of the stops named in a batch. Entries whose route or stop is unknown
    // add nothing.
    public HashSet collectStopNames(String batchText) {
        HashSet result = new HashSet();
        try {
            String[] entries = batchText.split("@");
            for (String entry : entries) {
                String[] parts = entry.split("&");
                String routeKey = parts[0];
                String stopId = parts[1];
                ArrayList stops = ReadStopInfo.getStopInfoByRouteId(routeKey);
                if (stops == null) {
                    continue;
                }
                StopInfo stop = findStopById(stops, stopId);
                if (stop != null) {
                    result.add(stop.nameSrc());
                }
            }
        } catch (Exception e) {
        }
        return result;
    }

    // Distinct station ids for the stops of a batch. The map is keyed by the stop id before its
    // first '_', for example "tpe1234".
    public HashSet collectStationIds(String batchText) {
        HashSet result = new HashSet();
        try {
            String[] entries = batchText.split("@");
            for (String entry : entries) {
                String[] parts = entry.split("&");
                String fullDirectionStopId = parts[1];
                String stopId = fullDirectionStopId.split("_")[0];

                String stationId = (String) ReadBusInfoDB.stopIdStationIdMap.get(stopId);
                if (stationId != null && !result.contains(stationId)) {
                    result.add(stationId);
                }
            }
        } catch (Exception e) {
        }
        return result;
    }

    // Loads the given bus data and runs the matching estimate fetch for every route, reporting failures.
    public void testAllRoutes(String busDbName) {
        ArrayList<String> interestedRouteList = new ArrayList<String>();
        interestedRouteList.add(busDbName);

        ReadBusInfoDB.initialize(interestedRouteList, "Zh_tw");

        HashSet<String> interestedRouteListGet = ReadBusInfoDB.allRouteIdList;
        System.out.println("Total " + interestedRouteListGet.size() + " routes");

        for (String strInterestedRouteID : interestedRouteListGet) {
            RouteInfo r = ReadBusInfoDB.getRouteInfo(strInterestedRouteID);
            System.out.println("Testing : " + strInterestedRouteID + " " + r.nameSrc);
            String cityID = strInterestedRouteID.substring(0, 3);
            if ((strInterestedRouteID.startsWith("tpe"))|| (strInterestedRouteID.startsWith("ntp"))){
                ArrayList eAry = new ArrayList<>();

                // tpe and ntp pass a list, so those routes collect positions rather than store
                // estimates.
                if(!downloadByType(strInterestedRouteID, "", new HashMap<String, Integer>(), new Object(), "14", eAry, null)) System.err.println("No good!!");
            }
            else if(strInterestedRouteID.startsWith("kee")) {
                if (!downloadBatch(strInterestedRouteID, "", new HashMap<String, Integer>(), new Object(), null, null)) System.err.println("No Good!");
            }
            else if(strInterestedRouteID.startsWith("kin")) {
                if(!loadKinEstimates(strInterestedRouteID, "", new HashMap<String, Integer>(), new Object(), true)) System.err.println("No Good!");
            }
            else if(strInterestedRouteID.startsWith("tan")) {
                if (!downloadWithSource(strInterestedRouteID, "", new HashMap<String, Integer>(), new Object(), 1, true, null, null)) System.err.println("No Good!");
            }
            else if(strInterestedRouteID.startsWith("tch") || strInterestedRouteID.startsWith("tao")|| strInterestedRouteID.startsWith("ksn")) {
                if (!downloadOnlineOffline(strInterestedRouteID, "", new HashMap<String, Integer>(), new Object(), false, false, null, null)) System.err.println("No Good!");
            }
            else if((cityID.equals("int")) || (cityID.equals("tai")) || (cityID.equals("hua")) || (cityID.equals("yil"))
                    || (cityID.equals("nan")) || (cityID.equals("chc")) || (cityID.equals("cyc")) || (cityID.equals("cyi"))
                    || (cityID.equals("yun")) || (cityID.equals("mia")) || (cityID.equals("hsn")) || (cityID.equals("hsc"))
                    || (cityID.equals("pin"))){
                if (!downloadWithDirectionBatch(strInterestedRouteID, "", new HashMap<String, Integer>(), new Object(), false, null, new HashSet(), null))System.err.println("No Good!");
            }

        }

    }

    // Throws any Throwable without declaring it. T is erased, so the cast performs no check and
    // the original object is thrown as is.
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }

	// Maps each "carId,lon,lat,..." entry to the id of the nearest stop in the given direction.
	public HashMap matchStopsByGps(ArrayList stops, String[] gpsList, String goBack) {
		HashMap result = new HashMap();

		try {
			for (int i = 0; i < gpsList.length; i++) {
				if (gpsList[i].isEmpty()) {
					continue;
				}

				String[] entry = gpsList[i].split(",");
				// Entries need exactly four fields. Field 2 is read as latitude and field 1 as
				// longitude.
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

					Double d = GPSDistance.GetDistance(lt, lg, details.lat(), details.log());

					if (d < bestDistance) {
						bestDistance = d;
						bestStopId = details.stopId;
					}
				}

				if (bestStopId != null) {
					// A later car nearest to the same stop overwrites the earlier one.
					result.put(bestStopId, carId);
				}

			}
		} catch (Exception e) {
		}

		return result;
	}

	// Returns true when DownloadEstimateTime.isOverMaxDownloadTime says id has reached its limit,
	// after marking the batch in downloadKey; callers then skip their download. Otherwise it
	// records id + "0" with ActivityLogger and returns false. A null downloadKey only skips the
	// marking.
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

	// Downloads one estimate list per kin route. It stores the list only when the row count equals
	// the route's stop count and every row parsed. asyncMode tries once; otherwise field 4 and the
	// retry count apply. A failed download or a count mismatch returns false at once.
	public boolean loadKinEstimates(String id, String downloadKey, HashMap map, Object mapLock, boolean asyncMode) {
		this.estimateMap = map;
		this.lock = mapLock;

		String[] ids = id.split("@");
		boolean anyFailure = false;

		for (String kinId : ids) {
			try {
				String kinRouteCode = kinId.substring(0, 3);
				String routeNumber = kinId.substring(3);
				String esturl = findCachedId("kin", "1")
						+ "yy*apizz*routezz*" + routeNumber
						+ "zz*estimate";
				esturl = buildHttpUrl(esturl);

				int connectTimeout = getConnectTimeout("kin", "1");
				int readTimeout = getReadTimeout("kin", "1");
				int retryAttempts = 1;
				ActivityLogger.record("kin1");
				if (!asyncMode) {
					int queuedTimeout = readIntField4("kin", "1");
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
							dir = singleStop.getInt("GoBack") - 1 + "";
						} catch (Exception e) {
						}

						Integer value = null;
						try {
							value = singleStop.getInt("Value");
						} catch (Exception e) {
						}

						int estValue = -1;
						// Value: non-negative minutes × 60, so 4 → 240. -2 to -5 are kept; other
						// negatives become -1. A bus id is kept only with a non-negative value.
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

						if (!carId.isEmpty() && (value == null || value < 0))
							carId = "";

						// No usable value but a come time gives -98.
						if (estValue == -1) {
							if (!comeTime.isEmpty())
								estValue = -98;
						}

						// return-direction sequence numbers restart, shift them after the first direction
						if (dir.equals("1")) {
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

						// The table is cleared at the first row, so if a later row throws, this
						// route is left empty.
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

			markStatus(kinId);
		}

		return !anyFailure;
	}

	// Same flow as downloadHost for tch routes, with an alternative query text when version is
	// "7". asyncMode asks for 3 attempts. With busLocations set, it collects positions from buses
	// and returns true after the first route. hashOnly skips the estimate table and status, but
	// still writes the description cache and plates.
	public boolean downloadByHostType(String id, String version, HashMap map,
			Object mapLock, boolean asyncMode, boolean hashOnly, ArrayList busLocations,
			HashMap routeGroups) {
		if (!hashOnly && null == busLocations) {
			this.estimateMap = map;
			this.lock = mapLock;
		}

		if (debug)
			System.out.println("TCH6 Process RouteID:" + id);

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
				boolean isLocalRoute = DateDiff.needHandle(tchId);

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
				int retries = 3;
				if (!asyncMode) {
					int limit = readIntField4("tch", "5");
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
					// When isSuspended cannot be read, the operation-day test is skipped.
					boolean checkOperationDay = true;
					try {
						boolean isSuspended = request.getBoolean("isSuspended");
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

					if (timeCompact == -98 && isLocalRoute)
						timeCompact = -1;

					String carId = etaBusId == null ? "" : etaBusId;

					// The key is always city + sid + "_" + direction; it is not remapped against
					// the route's stop list.
					String stopKey = tchRouteCode + stopId + "_" + goBackInt;
					containsStop(stopList, stopKey);
					tmpmap.put(stopKey, routeInfoString);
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
					saveEstimates(tchId, tmpLists, false, false, true);
				}

				putCache(tchId, tmpmap);

				EstimateTimeInfo.clearEstimatePlateNum(tchId);
				EstimateTimeInfo.setEstimatePlateNum(tchId, plateMap);

			} catch (Exception e) {
				e.printStackTrace();
				failed = true;
			}
			if (!hashOnly && this.lock != null && this.estimateMap != null) {
				markStatus(tchId);
			}
		}

		return !failed;
	}

	// Holds a stop map together with the time it was last stored. putCache updates it under lock2,
	// and getFreshCache ignores it after 45 s.
	static class CacheEntry {
		Date time;
		HashMap data;

		CacheEntry(HashMap data) {
			update(data);
		}

		void update(HashMap data) {
			this.data = data;
			this.time = new Date();
		}
	}
}
