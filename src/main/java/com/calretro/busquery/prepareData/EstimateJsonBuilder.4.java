package com.calretro.busquery.prepareData;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class EstimateJsonBuilder {

	public static boolean debug = false;
	public final static String byteOrderMark = "\ufeff";
	static Pattern fontPattern = Pattern.compile("<font.*?>(.*?)<\\/font>");
	static HashMap dataMap = new HashMap<>();
	public boolean enabled = false;
	public String message = "";

	public String downloadWithRetry(String urlStr, String requestProperty,
			String responseContentType, List<String> cookies,
			boolean realtimeQuery, int connectTimeoutMS, int readTimeoutMS,
			int retryCount, List<String> newCookies) {
		// urlStr stays the cache key; currentUrlStr follows redirects
		String currentUrlStr = urlStr;
		int retry = getRetryCount(retryCount);
		// The cache is checked before any network call and is keyed by the URL as passed in, so a
		// hit skips both the HTTPS and plain paths.
		String htmlText = ResponseCache.get(urlStr);
		if (htmlText != null)
			return htmlText;
		// Any URL that contains "https" anywhere, even in its query, goes to the HTTPS downloader
		// with the full retry count and is cached only when it returns text.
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
			// A random id from 0 to 9999 ties together the request, result and failure log lines
			// of one attempt.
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
				connection = (HttpURLConnection) (new URL(currentUrlStr))
						.openConnection();
				// Zero leaves the connection's default timeout in place.
				if (connectTimeoutMS != 0)
					connection.setConnectTimeout(connectTimeoutMS);
				if (readTimeoutMS != 0)
					connection.setReadTimeout(readTimeoutMS);

				if (cookies != null) {
					try {
						String string;
						// Only the name=value part before the first ';' of each stored cookie is
						// sent. Any error here is ignored and the request goes on.
						for (Iterator iterator = cookies.iterator(); iterator
								.hasNext(); connection.addRequestProperty(
										"Cookie", string.split(";", 2)[0]))
							string = ((String) iterator.next());
					} catch (Exception cookieException) {
					}
				}
				// Any mode containing "GET", such as "GETNOTRUST", is sent as a plain GET. Other
				// modes are passed to setRequestMethod unchanged.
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
				// Because gzip is requested, the body must be unwrapped when the server answers
				// with that encoding.
				connection.setRequestProperty("Accept-Encoding", "gzip");
				if (realtimeQuery) {
					connection.setRequestProperty("Pragma", "no-cache");
					connection.setRequestProperty("X-Requested-With",
							"XMLHttpRequest");
				}
				int responseCode = connection.getResponseCode();

				// A plain redirect leaves htmlText null, so it uses up one attempt. The next pass
				// requests the new location, and if it was the last attempt the method returns
				// null.
				if (responseCode == 301 || responseCode == 302) {
					String newURLStr = connection.getHeaderField("Location");

					// A plain redirect is retried on the next pass; an HTTPS one goes to the HTTPS downloader
					if (newURLStr != null) {
						currentUrlStr = newURLStr;
						if (newURLStr.toLowerCase().contains("https")) {
							// The normalised mode is passed on, so "GETNOTRUST" arrives as "GET".
							String newhtmlText = downloadHttps(newURLStr,
									requestProperty, mode, cookies, connectTimeoutMS,
									readTimeoutMS, retry, newCookies);

							if (newhtmlText != null) {
								htmlText = newhtmlText;
								// The result is cached under the original URL, not the redirect
								// target, so later calls with the same URL hit the cache.
								ResponseCache.put(urlStr, htmlText);
							}

							return newhtmlText;
						}
					}
				} else if (responseCode == 200) {
					try {
						List<String> list = connection.getHeaderFields().get(
								"Set-Cookie");
						// Set-Cookie values are collected only on a 200 response, and only when
						// the caller supplies a list.
						if (newCookies != null && list != null)
							for (Iterator iterator2 = list.iterator(); iterator2
									.hasNext(); newCookies.add((String) iterator2
									.next()))
								;
					} catch (Exception ef) {

					}

					InputStream stream = connection.getInputStream();
					InputStream inputStreamForContentEncoding = null;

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
					// The body is always decoded as UTF-8, whatever charset the server declares.
					htmlText = new String(abyte1, "UTF-8");

					outstr.close();
					if (inputStreamForContentEncoding != null)
						inputStreamForContentEncoding.close();
					stream.close();
					ResponseCache.put(urlStr, htmlText);
					if (ReadBusInfoDB.enableLog)
						try {
							int logLen = htmlText.length();
							// Only the first 300 characters of the body are logged.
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
			// There is no pause after the last attempt. Between attempts there is a 500 ms wait.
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
	/**
	 * Returns the first stop in list order whose id starts with the prefix. It returns null on no
	 * match or on any error.
	 */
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
	/**
	 * The index counts only stops of the given direction and starts at zero, so index 2 is the
	 * third stop in that direction. An out-of-range index gives null.
	 */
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

	/**
	 * Skipping ids already used lets repeated stop names on one route map to different ids, in
	 * list order.
	 */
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
	public ArrayList<BusLocationInfo> fetchKsnBusLocations(String routeId, String direction, ArrayList<BusLocationInfo> result)
	{
		try
		{
			// substring(3) drops the three-letter city prefix from the route id.
			String url = resolveUrl(getServerAddress("ksn", "1") + "yy*busyy*NewAPIyy*RealRoute.ashx?" + "type=GetBusInfo&Data=" + routeId.substring(3) + "&Lang=Cht");

			if (direction != null)
			{
				// Direction "11" switches to a different endpoint for the same route.
				if (direction.equals("11")) {
					url = resolveUrl(getServerAddress("ksn", "1") + "yy*xmlbusyy*GetBusData.json?routeids=" + routeId.substring(3));
				}
			}

			int connectTimeout = getConnectTimeout("ksn", "1");
			int readTimeout = getReadTimeout("ksn", "1");
			// When the query is disabled, the caller's list is returned unchanged.
			if (isQueryDisabled("ksncarinfo", null, null, null))
			{
				return result;
			}
			String mystring = downloadWithRetryCount(url, "", "GET", connectTimeout, readTimeout, 1);

			// A download or parse failure here returns null rather than the list. An entry that
			// fails to parse is skipped alone.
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
					String str1 = jObj.getString("GoBack");
					// GoBack is shifted to start at zero, so "1" becomes 0.
					int goBack = Integer.parseInt(str1) - 1;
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
	public ArrayList<BusLocationInfo> fetchTanBusLocations(String routeId, ArrayList<BusLocationInfo> result)
	{
		try
		{
			String url = resolveUrl(getServerAddress("tan", "3") + "yy*" + "NewTNBusWebyy*APIsyy*CarInfo.ashx?pathId=" + routeId.substring(3));

			int connectTimeout = getConnectTimeout("tan", "3");
			int readTimeout = getReadTimeout("tan", "3");
			if (isQueryDisabled("tancarinfo", null, null, null))
			{
				return result;
			}
			String mystring = downloadWithRetryCount(url, "", "GET", connectTimeout, readTimeout, 1);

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
					String str1 = jObj.getString("GoBack");
					// Unlike the ksn feed, GoBack is kept as sent.
					int goBack = Integer.parseInt(str1);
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
	/**
	 * Maps the position of each stop name on the page, starting at 1, to a stop id. It returns
	 * null when nothing matched or the download failed.
	 */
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
				tempUrl = resolveUrl(getServerAddress("ntp", "1") + "yy*ntpcebusyy*Twyy*Map?rid=" + ApiParams.getToken() + routeId.substring("ntp".length()) + "&sec=" + direction);
				connectTimeout = getConnectTimeout("ntp", "1");
				readTimeout = getReadTimeout("ntp", "1");
			}
			else if (routeId.startsWith("kee"))
			{
				tempUrl = resolveUrl(getServerAddress("kee", "1") + "zz*klebusyy*dmapzz*twyy*map?rid=" + ApiParams.getToken() + routeId.substring("kee".length()) + "&sec=" + direction);
				connectTimeout = getConnectTimeout("kee", "1");
				readTimeout = getReadTimeout("kee", "1");
			}
			else if (routeId.startsWith("tpe"))
			{
				tempUrl = resolveUrl(getServerAddress("tpe", "1") + "yy*newmapzz*Twyy*Map?rid=" + ApiParams.getToken() + routeId.substring("tpe".length()) + "&sec=" + direction);
				connectTimeout = getConnectTimeout("tpe", "1");
				readTimeout = getReadTimeout("tpe", "1");
			}
			java.util.Date d = new java.util.Date();

			String tempInfo = download(tempUrl, "", "GET", connectTimeout, readTimeout);
			if (tempInfo == null) {
				return null;
			}
			HashSet<String> usedStops = new HashSet<>();
			String regex = "<div class=\"stopName\"><span.*?>(.*?)</span></div>";
			Matcher mather = Pattern.compile(regex).matcher(tempInfo);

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
				// The index advances even for names with no stop id, so keys can skip numbers; if
				// the second name is unmatched, the keys are "1" and "3".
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
		}
