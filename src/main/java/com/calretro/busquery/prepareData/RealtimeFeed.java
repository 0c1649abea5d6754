/*
 * Downloads realtime transit feeds for three-character feed prefixes, keeps the latest parsed feed
 * of each prefix in shared static maps, and turns them into per-trip minutes-to-stop maps, vehicle
 * location lists and stop-to-vehicle sets. A FeedDownloadThread started by start2 reloads every
 * listed feed in rounds through loadTripUpdateFeed and loadVehicleFeed, which open connections
 * through openSourceStream using the tripSources and vehicleSources tables; until start2 has run,
 * each getter call loads its feed synchronously. Readers such as getVehicleUpdates and
 * parseVehiclePositions wait for the cached feed under lock and filter entities by route. They
 * take directions and scheduled stop times from a remote service reached through ApiConfig, with
 * directions cached for two hours per route. Flags in each table entry's third field select
 * per-feed handling, a few prefixes are special-cased by name, and most methods swallow exceptions
 * and return empty or partial results.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquery.util.GPSDistance;
import com.google.protobuf.Descriptors;
import com.google.protobuf.TextFormat;
import com.google.transit.realtime.GtfsRealtime;
import com.google.transit.realtime.GtfsRealtime.FeedEntity;
import com.google.transit.realtime.GtfsRealtime.FeedHeader;
import com.google.transit.realtime.GtfsRealtime.FeedMessage;
import com.google.transit.realtime.GtfsRealtime.Position;
import com.google.transit.realtime.GtfsRealtime.TripDescriptor;
import com.google.transit.realtime.GtfsRealtime.TripUpdate;
import com.google.transit.realtime.GtfsRealtime.VehicleDescriptor;
import com.google.transit.realtime.GtfsRealtime.VehiclePosition;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class RealtimeFeed {
	/**
	 * Set to true by FeedDownloadThread when its loop starts and back to false when it exits;
	 * stop() waits on downloadFinished instead.
	 */
	public boolean running = false;

	/**
	 * When true, loaders read the dump file named by the base name plus prefix instead of the
	 * network; e.g. tripUpdate.txt with "wel" gives tripUpdate.txtwel. The JSON vehicle branch
	 * reads only from the network.
	 */
	public static boolean readFromFile = false;

	public final static String BOM = "\uFEFF";

	/**
	 * Set by stop(); this instance's download thread checks it before each feed and at every 100
	 * ms sleep step.
	 */
	boolean stopping = false;

	/**
	 * Base names of the dump files; the three-character prefix is appended. Loaders write these
	 * files when debug is on and read them when readFromFile is on.
	 */
	public static String tripUpdateFile = "tripUpdate.txt";
	public static String vehicleUpdateFile = "vehicleUpdate.txt";

	/**
	 * Cleared by start2 when none of its feed ids starts with a tripSources prefix; while false,
	 * openTripStream and the trip feed getters return null.
	 */
	public static boolean tripUpdatesEnabled = true;
	public static boolean vehicleUpdatesEnabled = true;
	/**
	 * Turns on console tracing, raises every reader's feed wait to 10000 ms, and makes the loaders
	 * write each fetched feed to the dump files.
	 */
	public static boolean debug = false;

	/**
	 * Default time in milliseconds that the readers poll the cache for a feed; with the 250 ms
	 * poll step, 10000 allows 40 checks.
	 */
	public static int maxWaitMs = 10000;

	private final static String userAgent = "Mozilla/5.0";
	/**
	 * Shared map from stop key (prefix + stop id + "_" + direction) to a HashSet of vehicle ids.
	 * It is cleared at the start of each vehicle-location query, and getStopVehicles returns this
	 * same map, so callers see its later changes.
	 */
	private static HashMap stopVehicles = new HashMap();
	private static HashMap pendingStops = new HashMap();
	/**
	 * Guards the four feed maps below, which the download thread writes and reader threads poll.
	 */
	private static Object lock = new Object();
	/**
	 * Latest parsed FeedMessage per prefix; the two JSON maps hold JSONObjects for the JSON
	 * prefixes instead.
	 */
	private static HashMap tripFeeds = new HashMap();
	private static HashMap vehicleFeeds = new HashMap();
	private static HashMap jsonTripFeeds = new HashMap();
	private static HashMap jsonVehicleFeeds = new HashMap();
	/**
	 * True once start2 has launched the download thread; while false, each getter call loads its
	 * feed in the calling thread before polling. stop() sets it back to false.
	 */
	private static boolean feedsLoaded = false;
	/**
	 * False while the download thread is inside a loading round; stop() waits up to 2000 ms for it
	 * to turn true.
	 */
	static boolean downloadFinished = true;
	/**
	 * Prefix to "@"-separated key list, rebuilt from apiKeys by loadApiKeys on every key pick.
	 */
	public static HashMap apiKeyMap = new HashMap();
	/**
	 * Route id to a map of tripId to direction, valid for two hours after the time stored for that
	 * route in tripDirectionTimes.
	 */
	public static HashMap tripDirectionCache = new HashMap();
	static HashMap tripDirectionTimes = new HashMap();
	private static volatile SSLSocketFactory trustAllFactory = null;

	// Comma separated "<prefix>:<key>@<key>..." entries; one key is picked at random per request
	public static String apiKeys = "dbn:YOUR_NTA_KEY_1@YOUR_NTA_KEY_2@YOUR_NTA_KEY_3@YOUR_NTA_KEY_4@YOUR_NTA_KEY_5," +
			"mmi:YOUR_SWIFTLY_MIAMI_KEY_1@YOUR_SWIFTLY_MIAMI_KEY_2," +
			"ny2:YOUR_MTA_BUSTIME_KEY_1@YOUR_MTA_BUSTIME_KEY_2";

	/**
	 * Reads the stream to its end in 8192-byte chunks and decodes the bytes as UTF-8. Any
	 * exception yields null and discards the bytes already read. The stream itself is left open,
	 * and the loaders close it.
	 */
	static public String readStream(InputStream is) {
		String output = null;

		try {
			if (RealtimeFeed.debug)
				System.out.println("Downloading feed");
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			while (true) {
				int nread = is.read(buffer);
				// With a non-empty buffer, read returns 0 never and -1 at end of stream, so this
				// ends the loop only when the data runs out.
				if (nread <= 0)
					break;
				bo.write(buffer, 0, nread);
			}
			byte[] barr = bo.toByteArray();
			output = new String(barr, "UTF-8");
			bo.close();
			if (RealtimeFeed.debug)
				System.out.println("Downloading complete");
		} catch (Exception ex) {
		}

		return output;
	}

	/**
	 * Returns the cached JSON trip feed of an exact prefix, polling every 250 ms for up to
	 * allow_wait_ms. An unknown prefix or disabled trip updates return null at once, and an
	 * allow_wait_ms of 0 or less returns null without looking at the cache.
	 */
	public static JSONObject getJsonTripFeed(String feedId, int allow_wait_ms) {

		try {
			if (!tripUpdatesEnabled)
				return null;
			boolean found = false;
			for (int i = 0; i < tripSources.length; i += 3) {
				if (feedId.equals(tripSources[i])) {
					found = true;
					break;
				}
			}
			if (!found)
				return null;

			if (!feedsLoaded) {
				// Without the download thread the feed is fetched in this thread first; the loader
				// uses only the first three characters of the padded id, which equal the matched
				// prefix.
				new RealtimeFeed().loadTripUpdateFeed(feedId + "123");
			}

			int total_wait_ms = 0;
			while (total_wait_ms < allow_wait_ms) {
				JSONObject feed;
				synchronized (lock) {
					feed = (JSONObject) jsonTripFeeds.get(feedId);
				}
				// Null means no load has stored this prefix yet, or the last JSON load stored null
				// because its read failed.
				if (feed != null)
					return feed;
				try {
					Thread.sleep(250);
					total_wait_ms += 250;
				} catch (Exception ex) {
					break;
				}
			}
		} catch (Exception ex) {
		}
		return null;
	}
	
	/**
	 * Same polling as getJsonTripFeed, checked against vehicleSources and the JSON vehicle map.
	 */
	public static JSONObject getJsonVehicleFeed(String feedId, int allow_wait_ms) {

		try {
			if (!vehicleUpdatesEnabled)
				return null;
			boolean found = false;
			for (int i = 0; i < vehicleSources.length; i += 3) {
				if (feedId.equals(vehicleSources[i])) {
					found = true;
					break;
				}
			}
			if (!found)
				return null;

			if (!feedsLoaded) {
				new RealtimeFeed().loadVehicleFeed(feedId + "123");
			}

			int total_wait_ms = 0;
			while (total_wait_ms < allow_wait_ms) {
				JSONObject feed;
				synchronized (lock) {
					feed = (JSONObject) jsonVehicleFeeds.get(feedId);
				}
				if (feed != null)
					return feed;
				try {
					Thread.sleep(250);
					total_wait_ms += 250;
				} catch (Exception ex) {
					break;
				}
			}
		} catch (Exception ex) {
		}
		return null;
	}

	/**
	 * Protobuf counterpart of getJsonTripFeed. A failed protobuf load stores nothing, so this
	 * returns the last successfully parsed FeedMessage of the prefix.
	 */
	public static GtfsRealtime.FeedMessage getTripFeed(String feedId, int allow_wait_ms) {

		try {
			if (!tripUpdatesEnabled)
				return null;
			boolean found = false;
			for (int i = 0; i < tripSources.length; i += 3) {
				if (feedId.equals(tripSources[i])) {
					found = true;
					break;
				}
			}
			if (!found)
				return null;

			if (!feedsLoaded) {
				new RealtimeFeed().loadTripUpdateFeed(feedId + "123");
			}

			int total_wait_ms = 0;
			while (total_wait_ms < allow_wait_ms) {
				GtfsRealtime.FeedMessage feed;
				synchronized (lock) {
					feed = (GtfsRealtime.FeedMessage) tripFeeds.get(feedId);
				}
				if (feed != null)
					return feed;
				try {
					Thread.sleep(250);
					total_wait_ms += 250;
				} catch (Exception ex) {
					break;
				}
			}
		} catch (Exception ex) {
		}
		return null;
	}

	/**
	 * Vehicle position counterpart of getTripFeed, keyed by the exact prefix from vehicleSources.
	 */
	public static GtfsRealtime.FeedMessage getVehicleFeed(String feedId, int allow_wait_ms) {

		try {
			if (!vehicleUpdatesEnabled)
				return null;
			boolean found = false;
			for (int i = 0; i < vehicleSources.length; i += 3) {
				if (feedId.equals(vehicleSources[i])) {
					found = true;
					break;
				}
			}
			if (!found)
				return null;

			if (!feedsLoaded) {
				new RealtimeFeed().loadVehicleFeed(feedId + "123");
			}

			int total_wait_ms = 0;
			while (total_wait_ms < allow_wait_ms) {
				GtfsRealtime.FeedMessage feed;
				synchronized (lock) {
					feed = (GtfsRealtime.FeedMessage) vehicleFeeds.get(feedId);
				}
				if (feed != null)
					return feed;
				try {
					Thread.sleep(250);
					total_wait_ms += 250;
				} catch (Exception ex) {
					break;
				}
			}
		} catch (Exception ex) {
		}
		return null;
	}

	//
	// Set maximum download wait time
	//
	public static void setMaxWaitMs(int wait_ms) {
		maxWaitMs = wait_ms;
	}

	//
	// Set api keys
	//
	public static void setApiKeys(String _apiKeys) {
		apiKeys = _apiKeys;
	}

	//
	// Start trip update and vehicle position feed reader thread
	//
	public void start2(String _feeds, int wait_ms) {

		// Check whether feedId is in tripSources
		// If it is not, disable trip feed reader
		boolean found = false;
		// A ';'-separated id only needs to start with a source prefix, e.g. "bos230" matches
		// "bos". If no id matches any trip prefix, trip updates are switched off for the whole
		// process, and likewise for vehicles below. start2 only ever clears these static flags.
		String[] feeds = _feeds.split(";");
		for (String feedId : feeds) {
			for (int i = 0; i < tripSources.length; i += 3) {
				if (feedId.startsWith(tripSources[i])) {
					found = true;
					break;
				}
			}
			if (found)
				break;
		}
		if (!found) {
			tripUpdatesEnabled = false;
		}

		// Check whether feedId is in vehicleSource
		found = false;
		for (String feedId : feeds) {
			for (int i = 0; i < vehicleSources.length; i += 3) {
				if (feedId.startsWith(vehicleSources[i])) {
					found = true;
					break;
				}
			}
			if (found)
				break;
		}
		if (!found) {
			vehicleUpdatesEnabled = false;
		}

		// Once feedsLoaded is true the getters stop loading feeds themselves and only poll what
		// the thread stores, so calls made before the first round ends may time out with null.
		FeedDownloadThread thr = new FeedDownloadThread(this, _feeds, wait_ms);
		thr.start();
		feedsLoaded = true;
	}

	/**
	 * Asks the download thread to end and waits at most 2000 ms, in 100 ms steps, for a running
	 * round to finish. Between rounds downloadFinished is already true, so this returns at once
	 * and the thread leaves its sleep within about 100 ms. Resetting feedsLoaded makes later
	 * getter calls load feeds synchronously again.
	 */
	public void stop() {
		try {
			stopping = true;
			feedsLoaded = false;
			int wait_ms = 0;
			while (!downloadFinished) {
				Thread.sleep(100);
				wait_ms += 100;
				if (wait_ms >= 2000)
					break;
			}
			ReadBusInfoDB.log("GetGTFSRealTimeFeed:bDownloadThreadTerminated is set");
		} catch (Exception ex) {

		}
	}

	// Entries come in threes: feed prefix, "<type>@<url>[@<method>[@<header>:<value>...]]" and a flag field.
	// Type 1 opens the URL directly, type 2 opens a connection with the given method and headers.
	// The flag field holds the GMT hour offset of the feed or options such as "id", "usedelay",
	// "skippeddirection", "fillstopupdate" and "trustall".
	// In a url with key= or appID=, the rest of the url is replaced with a key from apiKeys.
	public static String[] tripSources = new String[] {
			"aus", "1@" + ApiHost.urlScheme(1) + "data.texas.gov/download/rmk2-acnw/application%2Foctet-stream",
			"-5",
			"atl", "1@" + ApiHost.urlScheme(1) + "gtfs-rt.itsmarta.com/TMGTFSRealTimeWebService/tripupdate/tripupdates.pb",
			"skippeddirection",
			"mtr", "2@" + ApiHost.urlScheme(1)
					+ "api.stm.info/pub/od/gtfs-rt/ic/v2/tripUpdates@GET@apikey:YOUR_STM_API_KEY",
			"fillstopupdate",
			"pt2", "1@" + ApiHost.urlScheme(1) + "developer.trimet.org/ws/V1/TripUpdate?appID=YOUR_TRIMET_APP_ID",
			"usedelay",
			"hou", "2@" + ApiHost.urlScheme(1) + "api.ridemetro.org/GtfsRealtime/TripUpdates@GET@Ocp-Apim-Subscription-Key:YOUR_RIDEMETRO_KEY",
			"-5",
			"wel",
			"2@" + ApiHost.urlScheme(1)
					+ "api.opendata.metlink.org.nz/v1/gtfs-rt/tripupdates@GET@x-api-key:YOUR_METLINK_KEY",
			"13",
			"vcv",
			"2@" + ApiHost.urlScheme(1) + "gtfs.translink.ca/v2/gtfsrealtime?apikey=YOUR_TRANSLINK_KEY@GET",
			"-7",
			"bos",
			"2@" + ApiHost.urlScheme(1) + "cdn.mbta.com/realtime/TripUpdates.pb@GET",
			"-4",
			"den",
			"2@" + ApiHost.urlScheme(1) + "www.rtd-denver.com/files/gtfs-rt/TripUpdate.pb@GET",
			"-6",
			"twc",
			"2@" + ApiHost.urlScheme(1) + "svc.metrotransit.org/mtgtfs/tripupdates.pb@GET",
			"-5",
			"wd2",
			"2@" + ApiHost.urlScheme(1)
					+ "api.wmata.com/gtfs/bus-gtfsrt-tripupdates.pb@GET@api_key:YOUR_WMATA_KEY",
			"-4",
			"wt2",
			"2@" + ApiHost.urlScheme(1)
					+ "api.wmata.com/gtfs/rail-gtfsrt-tripupdates.pb@GET@api_key:YOUR_WMATA_KEY",
			"-4",
			"yrt", "2@" + ApiHost.urlScheme(1) + "rtu.york.ca/gtfsrealtime/TripUpdates@GET",
			"-4",
			"sde",
			"2@" + ApiHost.urlScheme(1)
					+ "realtime.sdmts.com/api/api/gtfs_realtime/trip-updates-for-agency/MTS.pb?key=YOUR_SDMTS_KEY@GET",
			"-4",
			"mmi",
			"2@" + ApiHost.urlScheme(1)
					+ "api.goswift.ly/real-time/miami/gtfs-rt-trip-updates@GET@Authorization:YOUR_SWIFTLY_MIAMI_KEY_1",
			"-4",
			"rom",
			"2@" + ApiHost.urlScheme(1)
					+ "dati.comune.roma.it/catalog/dataset/a7dadb4a-66ae-4eff-8ded-a102064702ba/resource/bf7577b5-ed26-4f50-a590-38b8ed4d2827/download/rome_trip_updates.pb@GET",
			"-4",
			"dbn", "2@" + ApiHost.urlScheme(1)
					+ "api.nationaltransport.ie/gtfsr/v2/TripUpdates@GET@x-api-key:YOUR_NTA_KEY_2",
			"usedelay@id",
			"pho",
			"1@" + ApiHost.urlScheme(1) + "app.mecatran.com/utw/ws/gtfsfeed/realtime/valleymetro?apiKey=YOUR_MECATRAN_KEY",
			"-4",
			"kic",
			"1@" + ApiHost.urlScheme(1) + "s3.amazonaws.com/kcm-alerts-realtime-prod/tripupdates.pb",
			"1",
			"com",
			"1@" + ApiHost.urlScheme(1) + "s3.amazonaws.com/commtrans-realtime-prod/tripupdates.pb",
			"29",
			"hel", "1@" + ApiHost.urlScheme(1) + "realtime.hsl.fi/realtime/trip-updates/v2/hsl",
			"-4",
			"mar",
			"2@" + ApiHost.urlScheme(1)
					+ "api.goswift.ly/real-time/mta-maryland/gtfs-rt-trip-updates@GET@Authorization:YOUR_SWIFTLY_MARYLAND_KEY",
			"-4",
			"las", "1@" + ApiHost.urlScheme(1) + "rtcws.rtcsnv.com/gtfrt/tripUpdates.pb",
			"id@usedelay",
			"dal", "1@" + ApiHost.urlScheme(1) + "www.ridedart.com/gtfs/real-time/feed",
			"-4",
			"pra", "1@" + ApiHost.urlScheme(1) + "api.golemio.cz/v2/vehiclepositions/gtfsrt/trip_updates.pb",
			"usedelay",
			"bud", "1@" + ApiHost.urlScheme(1) + "go.bkk.hu/api/query/v1/ws/gtfs-rt/full/TripUpdates.pb?key=YOUR_BKK_KEY",
			"trustall",
			"sfr", "1@" + ApiHost.urlScheme(1)
					+ "api.511.org/transit/tripupdates?api_key=YOUR_511_KEY&agency=RG",
			"-4",
			"lab",
			"2@" + ApiHost.urlScheme(1)
					+ "api.goswift.ly/real-time/lametro/gtfs-rt-trip-updates@GET@Authorization:YOUR_SWIFTLY_LAMETRO_KEY",
			"-4",
			"ny2",
			"1@" + ApiHost.urlScheme(1) + "gtfsrt.prod.obanyc.com/tripUpdates?key=YOUR_MTA_BUSTIME_KEY_2",
			"-4"
	};

	// Same layout as tripSources; a flag field containing "id" shows the vehicle id instead of its label
	public static String[] vehicleSources = new String[] {
			"aus", "1@" + ApiHost.urlScheme(1) + "data.texas.gov/download/eiei-9rpf/application%2Foctet-stream",
			null,
			"atl", "1@" + ApiHost.urlScheme(1) + "gtfs-rt.itsmarta.com/TMGTFSRealTimeWebService/vehicle/vehiclepositions.pb",
			null,
			"mtr", "2@" + ApiHost.urlScheme(1)
					+ "api.stm.info/pub/od/gtfs-rt/ic/v2/vehiclePositions@GET@apikey:YOUR_STM_API_KEY",
			null,
			"pt2", "1@" + ApiHost.urlScheme(1) + "developer.trimet.org/ws/V1/VehiclePositions?appID=YOUR_TRIMET_APP_ID",
			"id",
			"nyc", "1@" + ApiHost.urlScheme(1) + "gtfsrt.prod.obanyc.com/vehiclePositions?key=YOUR_MTA_BUSTIME_KEY_2",
			null,
			"wel",
			"2@" + ApiHost.urlScheme(1)
					+ "api.opendata.metlink.org.nz/v1/gtfs-rt/vehiclepositions@GET@x-api-key:YOUR_METLINK_KEY",
			null,
			"vcv",
			"2@" + ApiHost.urlScheme(1) + "gtfs.translink.ca/v2/gtfsposition?apikey=YOUR_TRANSLINK_KEY@GET",
			null,
			"bos", "2@" + ApiHost.urlScheme(1) + "cdn.mbta.com/realtime/VehiclePositions.pb@GET",
			null,
			"den",
			"2@" + ApiHost.urlScheme(1) + "www.rtd-denver.com/files/gtfs-rt/VehiclePosition.pb@GET",
			null,
			"twc", "2@" + ApiHost.urlScheme(1) + "svc.metrotransit.org/mtgtfs/vehiclepositions.pb@GET",
			null,
			"wd2",
			"2@" + ApiHost.urlScheme(1)
					+ "api.wmata.com/gtfs/bus-gtfsrt-vehiclepositions.pb@GET@api_key:YOUR_WMATA_KEY",
			null,
			"wt2",
			"2@" + ApiHost.urlScheme(1)
					+ "api.wmata.com/gtfs/rail-gtfsrt-vehiclepositions.pb@GET@api_key:YOUR_WMATA_KEY",
			null,
			"yrt",
			"2@" + ApiHost.urlScheme(1) + "rtu.york.ca/gtfsrealtime/VehiclePositions@GET",
			"id",
			"sde",
			"2@" + ApiHost.urlScheme(1)
					+ "realtime.sdmts.com/api/api/gtfs_realtime/vehicle-positions-for-agency/MTS.pb?key=YOUR_SDMTS_KEY@GET",
			"id",
			"mmi",
			"2@" + ApiHost.urlScheme(1)
					+ "api.goswift.ly/real-time/miami/gtfs-rt-vehicle-positions@GET@Authorization:YOUR_SWIFTLY_MIAMI_KEY_1",
			null,
			"rom",
			"2@" + ApiHost.urlScheme(1)
					+ "dati.comune.roma.it/catalog/dataset/a7dadb4a-66ae-4eff-8ded-a102064702ba/resource/d2b123d6-8d2d-4dee-9792-f535df3dc166/download/rome_vehicle_positions.pb@GET",
			null,
			"pho",
			"1@" + ApiHost.urlScheme(1)
					+ "app.mecatran.com/utw/ws/gtfsfeed/vehicles/valleymetro?apiKey=YOUR_MECATRAN_KEY",
			"id",
			"kic",
			"1@" + ApiHost.urlScheme(1) + "s3.amazonaws.com/kcm-alerts-realtime-prod/vehiclepositions.pb",
			null,
			"com",
			"1@" + ApiHost.urlScheme(1) + "s3.amazonaws.com/commtrans-realtime-prod/vehiclepositions.pb",
			null,
			"hel",
			"1@" + ApiHost.urlScheme(1) + "realtime.hsl.fi/realtime/vehicle-positions/v2/hsl",
			null,
			"mar",
			"2@" + ApiHost.urlScheme(1)
					+ "api.goswift.ly/real-time/mta-maryland/gtfs-rt-vehicle-positions@GET@Authorization:YOUR_SWIFTLY_MARYLAND_KEY",
			"id",
			"dal",
			"1@" + ApiHost.urlScheme(1) + "www.ridedart.com/gtfs/real-time/vehicle-positions",
			null,
			"pra",
			"1@" + ApiHost.urlScheme(1) + "api.golemio.cz/v2/vehiclepositions/gtfsrt/vehicle_positions.pb",
			null,
			"bud",
			"1@" + ApiHost.urlScheme(1) + "go.bkk.hu/api/query/v1/ws/gtfs-rt/full/VehiclePositions.pb?key=YOUR_BKK_KEY",
			null,
			"dbn",
			"2@" + ApiHost.urlScheme(1)
					+ "api.nationaltransport.ie/gtfsr/v2/Vehicles@GET@x-api-key:YOUR_NTA_KEY_2",
			null,
			"sfr",
			"1@" + ApiHost.urlScheme(1)
					+ "api.511.org/transit/vehiclepositions?api_key=YOUR_511_KEY&agency=RG",
			null,
			"lab",
			"2@" + ApiHost.urlScheme(1)
					+ "api.goswift.ly/real-time/lametro/gtfs-rt-vehicle-positions@GET@Authorization:YOUR_SWIFTLY_LAMETRO_KEY",
			null,
			"ny2",
			"1@" + ApiHost.urlScheme(1) + "gtfsrt.prod.obanyc.com/vehiclePositions?key=YOUR_MTA_BUSTIME_KEY_2",
			null
	};

	private static String buildFeedUrl(String rawUrl) {
		String url = rawUrl;
		url = url.replace("xx*", ".");
		url = url.replace("yy*", "/");
		url = url.replace("aa+", ".");
		url = url.replace("bb-", ".");
		url = url.replace("zz*", "/");
		String scheme = "ht" + "tp";
		return scheme + "://" + url;
	}

	/**
	 * Adds one entry per ','-separated item that has exactly one ':'; e.g. "abc:K1@K2" maps abc to
	 * "K1@K2". Items with no ':' or with several are skipped, and entries for prefixes that are no
	 * longer listed stay in the map.
	 */
	public static void loadApiKeys(String apiKeys) {
		try {
			String[] keys = apiKeys.split(",");
			for (int i = 0; i < keys.length; i++) {
				String[] prefixKeys = keys[i].split(":");
				if (prefixKeys.length == 2) {
					apiKeyMap.put(prefixKeys[0], prefixKeys[1]);
				}
			}
		} catch (Exception ex) {

		}
	}

	/**
	 * Cuts the URL right after the first "key=" or "appID=" and appends a randomly picked key of
	 * the feed, so later query parameters are dropped; e.g. "...?api_key=OLD&agency=X" becomes
	 * "...?api_key=NEW". Matching is case-sensitive, so "apiKey=" does not match. A prefix with no
	 * keys in apiKeyMap leaves the URL unchanged.
	 */
	public static String injectApiKey(String feedId, String url) {
		try {
			// Replace everything after key= or appID= with a key from apiKeys
			String[] keywords = new String[] { "key=", "appID=" };
			for (int i = 0; i < keywords.length; i++) {
				if (url.contains(keywords[i])) {
					int pos = url.indexOf(keywords[i]);
					if (pos >= 0) {
						String prefix = url.substring(0, pos);
						String apiKey = pickApiKey(feedId);
						if (apiKey != null) {
							url = prefix + keywords[i] + apiKey;
						}
					}
				}
			}
		} catch (Exception ex) {

		}
		return url;
	}

	/**
	 * Reloads apiKeys so that a setApiKeys call takes effect on the next pick, then uses index
	 * (int)(n * random). For example, 5 keys and a random value of 0.63 give 3.15 and index 3.
	 * Returns null when the prefix has no entry.
	 */
	private static String pickApiKey(String feedId) {
		String apiKey = null;
		// Pick one of the keys listed for the feed at random
		try {
			loadApiKeys(apiKeys);
			String keyField = (String) apiKeyMap.get(feedId);
			if (keyField == null)
				return apiKey;
			String[] keys = keyField.split("@");
			double dv = keys.length * Math.random();
			int index = (int) dv;
			if (index >= keys.length)
				index = 0;
			apiKey = keys[index];
			if (RealtimeFeed.debug)
				System.out.println("KEY: " + feedId + " #" + index);
		} catch (Exception _ex) {

		}
		return apiKey;
	}

	/**
	 * Opens the entry whose prefix equals the first three characters of feedId. Type 1 opens the
	 * URL with default settings. Type 2 sets the request method from the third '@' field, a
	 * User-Agent header, and one header for each later "name:value" field. An unknown prefix or
	 * type, or any failure, returns null; failures also print a stack trace.
	 */
	static public InputStream openSourceStream(String[] sources, String feedId) {
		InputStream is = null;
		try {
			String feedPrefix = feedId.substring(0, 3);
			boolean trustall = trustsAllCerts(feedPrefix);
			SSLSocketFactory sslFactory = null;
			if (trustall) {
				RealtimeFeed.disableSslCheck();
				sslFactory = trustAllFactory;
			}

			for (int i = 0; i < sources.length; i += 3) {
				if (sources[i].equals(feedPrefix)) {

					String fields[] = sources[i + 1].split("@");

					if (fields[0].equals("1")) {
						fields[1] = injectApiKey(feedPrefix, fields[1]);
						URL oracle = new URL(fields[1]);
						URLConnection conn = oracle.openConnection();
						if (sslFactory != null && conn instanceof HttpsURLConnection)
							((HttpsURLConnection) conn).setSSLSocketFactory(sslFactory);
						is = conn.getInputStream();
						return is; // Done
					} else if (fields[0].equals("2")) {
						fields[1] = injectApiKey(feedPrefix, fields[1]);
						URL url = new URL(fields[1]);
						HttpsURLConnection https = null;
						HttpURLConnection http = null;
						// The connection class is chosen from the URL text, because only a URL
						// starting with "https:" gives an HttpsURLConnection for the cast.
						boolean https_method = fields[1].startsWith("https:");
						if (https_method) {
							https = (HttpsURLConnection) url.openConnection();
							if (sslFactory != null)
								https.setSSLSocketFactory(sslFactory);
							https.setRequestMethod(fields[2]);
							https.setRequestProperty("User-Agent", userAgent);
						} else {
							http = (HttpURLConnection) url.openConnection();
							http.setRequestMethod(fields[2]);
							http.setRequestProperty("User-Agent", userAgent);
						}

						// Header fields start at index 3, after the type, URL and method. A header
						// whose name contains "key" or "authorization" in any case gets a random
						// key of the feed when apiKeyMap has one, and its listed value otherwise;
						// the value sent is the text between the first and any second ':'.
						for (int j = 3; j < fields.length; j++) {
							String[] tokens = fields[j].split(":");
							String token = tokens[1];
							if (tokens[0].toLowerCase().contains("key") || tokens[0].toLowerCase().contains("authorization")) {
								token = pickApiKey(feedPrefix);
								if(token == null)
									token = tokens[1];
							}
							
							if (https_method)
								https.setRequestProperty(tokens[0], token);
							else
								http.setRequestProperty(tokens[0], token);
						}

						if (https_method)
							is = https.getInputStream();
						else
							is = http.getInputStream();

						return is; // Done
					}
					// A matched entry with any type other than "1" or "2" ends the search and
					// returns null.
					return is;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return is;
	}

	/**
	 * Only the prefixes "tnk" and "wel" are handled as JSON; every other prefix is parsed as a
	 * protobuf FeedMessage. An id shorter than three characters throws inside and gives false.
	 */
	public static boolean isJsonFeed(String feedId) {
		try {
			String feedPrefix = feedId.substring(0, 3);
			if (feedPrefix.equals("tnk") || feedPrefix.equals("wel")) {
				return true;
			}
		} catch (Exception ex) {

		}
		return false;
	}

	/**
	 * Returns the type field ("1" or "2" in the tables) of the entry matching the first three
	 * characters of feedId, or null when nothing matches or the id is too short.
	 */
	public static String getFeedType(String[] af, String feedId) {
		try {
			String feedPrefix = feedId.substring(0, 3);
			for (int i = 0; i < af.length; i += 3) {
				if (af[i].equals(feedPrefix)) {
					return af[i + 1].split("@")[0];
				}
			}
		} catch (Exception ex) {

		}
		return null;
	}

	/**
	 * Returns null without connecting while trip updates are disabled.
	 */
	static public InputStream openTripStream(String feedId) {
		if (!tripUpdatesEnabled)
			return null;
		return openSourceStream(tripSources, feedId);
	}

	static public InputStream openVehicleStream(String feedId) {
		if (!vehicleUpdatesEnabled)
			return null;
		return openSourceStream(vehicleSources, feedId);
	}

	/**
	 * Fetches one trip update feed and stores it under its three-character prefix, as a JSONObject
	 * for JSON prefixes or a parsed FeedMessage otherwise. A null stream returns without touching
	 * the cache. For JSON, a failed read stores null; for protobuf, an exception leaves the
	 * previous feed cached. Any stream that was opened is closed after the try.
	 */
	public void loadTripUpdateFeed(String _feedId) {
		InputStream is = null;
		try {
			long startTime = System.currentTimeMillis();
			String feedId = _feedId;
			String feedPrefix = feedId.substring(0, 3);

			if (isJsonFeed(feedId)) {
				JSONObject feed = null;
				if (readFromFile) {
					String json = FileUtil.read(tripUpdateFile + feedPrefix, "UTF-8");
					feed = new JSONObject(json);
				} else {
					is = openTripStream(feedId);
					if (is == null)
						return;
					String json = RealtimeFeed.readStream(is);
					if (debug && !readFromFile && json != null) {
						FileUtil.writeFile(tripUpdateFile + feedPrefix, json);
					}
					if (json != null)
						feed = new JSONObject(json);
				}
				synchronized (lock) {
					jsonTripFeeds.put(feedPrefix, feed);
				}
			} else {
				GtfsRealtime.FeedMessage feed = null;
				if (readFromFile) {
					String json = FileUtil.read(tripUpdateFile + feedPrefix, "UTF-8");
					GtfsRealtime.FeedMessage.Builder builder = GtfsRealtime.FeedMessage.newBuilder();
					// Dump files hold protobuf text format, as written by feed.toString() in debug
					// mode, so TextFormat parses them back into a builder.
					TextFormat.getParser().merge(json, builder);
					feed = builder.build();
				} else {
					is = openTripStream(feedId);
					if (is == null)
						return;
					// parseFrom reads the binary stream to its end; a read or parse error skips
					// the put below and keeps the older feed.
					feed = GtfsRealtime.FeedMessage.parseFrom(is);
				}

				if (debug && !readFromFile && feed != null) {
					FileUtil.writeFile(tripUpdateFile + feedPrefix, feed.toString());
				}

				long endTime = System.currentTimeMillis();
				if (RealtimeFeed.debug)
					System.out.println("Getting feed: " + (endTime - startTime));
				synchronized (lock) {
					tripFeeds.put(feedPrefix, feed);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		if (is != null) {
			try {
				is.close();
			} catch (Exception _ex) {

			}
		}
	}

	/**
	 * Vehicle counterpart of loadTripUpdateFeed, storing into the vehicle maps; its JSON branch
	 * always reads from the network.
	 */
	public void loadVehicleFeed(String feedId) {
		InputStream is = null;
		try {
			long startTime = System.currentTimeMillis();
			String feedPrefix = feedId.substring(0, 3);

			if (isJsonFeed(feedId)) {
				is = openVehicleStream(feedId);
				if (is == null) {
					return;
				}
				String json = RealtimeFeed.readStream(is);
				if (RealtimeFeed.debug && !readFromFile && json != null) {
					FileUtil.writeFile(vehicleUpdateFile + feedPrefix, json);
				}
				JSONObject feed = new JSONObject(json);
				synchronized (lock) {
					jsonVehicleFeeds.put(feedPrefix, feed);
				}
			} else {
				GtfsRealtime.FeedMessage feed = null;
				if (readFromFile) {
					String json = FileUtil.read(vehicleUpdateFile + feedPrefix, "UTF-8");
					GtfsRealtime.FeedMessage.Builder builder = GtfsRealtime.FeedMessage.newBuilder();
					TextFormat.getParser().merge(json, builder);
					feed = builder.build();
				} else {
					is = openVehicleStream(feedId);
					if (is == null)
						return;
					feed = GtfsRealtime.FeedMessage.parseFrom(is);
				}
				if (debug && !readFromFile && feed != null) {
					FileUtil.writeFile(vehicleUpdateFile + feedPrefix, feed.toString());
				}
				long endTime = System.currentTimeMillis();
				if (RealtimeFeed.debug)
					System.out.println("Getting feed: " + (endTime - startTime));
				synchronized (lock) {
					vehicleFeeds.put(feedPrefix, feed);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		if (is != null) {
			try {
				is.close();
			} catch (Exception _ex) {

			}
		}
	}

	//
	// Returns the tripId to direction map of a route, cached for two hours
	//
	public static HashMap getTripDirections(String routeId) {
		HashMap tripIds = new HashMap();
		try {

			Date last = (Date) tripDirectionTimes.get(routeId);
			// A route's map is reused for 2 * 60 * 60 * 1000 = 7,200,000 ms after it was fetched;
			// an older or missing entry is fetched again.
			if (last != null && new Date().getTime() - last.getTime() < 2 * 60 * 60 * 1000) {
				tripIds = (HashMap) tripDirectionCache.get(routeId);
				if (tripIds != null)
					return tripIds;
			}

			tripIds = new HashMap();
			long startTime = System.currentTimeMillis();

			String pwd = ApiConfig.authParams();

			// The reply has one "tripId,direction" line per trip, e.g. "T1,0\nT2,1" gives T1 to 0
			// and T2 to 1. A line without a comma throws, which skips the caching below and
			// returns the trips read so far. A null reply caches an empty map for two hours.
			String responseStr = ApiConfig.fetchUrl(ApiConfig.decodeUrl(ApiHost.serverUrl() + ApiConfig.servicePrefix() + "yy*getGTFSTripDirection" + ApiConfig.serviceSuffix()) + "?routeid=" + routeId + "&gettripid=1" + pwd, 500, 2500);
			long endTime = System.currentTimeMillis();
			if (responseStr != null) {
				String[] lines = responseStr.split("\n");
				for (int j = 0; j < lines.length; j++) {
					String[] fields = lines[j].split(",");
					tripIds.put(fields[0], fields[1]);
				}
			}
			long fillTime = System.currentTimeMillis();
			
			tripDirectionCache.put(routeId, tripIds);
			tripDirectionTimes.put(routeId, new Date());
			
			if (RealtimeFeed.debug)
				System.out.println("Getting TRipDirection: " + (endTime - startTime) + " " + (fillTime - startTime));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return tripIds;
	}

	public static ArrayList fetchVehicleLocations(String routeId) {
		return getVehicleLocationsForRoute(routeId, null);
	}

	/**
	 * Requests the scheduled stop times of all listed trips at once and stores the j-th reply line
	 * under the j-th list element. The reply must therefore keep the request order, with one line
	 * per list element. Repeated ids in the list share one key, so the later line replaces the
	 * earlier one.
	 */
	public static HashMap fetchTripStopTimes(String routeId, ArrayList tripIdList) {
		HashMap hash = new HashMap();
		
		try {
			long startTime = System.currentTimeMillis();

			// Builds the comma-joined list, e.g. [T1, T2] gives "T1,T2". URLEncoder turns the
			// comma into %2C and a space into '+', which the replace below rewrites as %20.
			StringBuilder tripIds = new StringBuilder();
			for (String tripId : (ArrayList<String>) tripIdList) {
				if (!tripIds.toString().isEmpty())
					tripIds.append(",");
				tripIds.append(tripId);
			}
			
			String pwd = ApiConfig.authParams();

			String responseStr = ApiConfig.fetchUrl(ApiConfig.decodeUrl(ApiHost.serverUrl() + ApiConfig.servicePrefix() + "yy*getGTFSTripDirection" + ApiConfig.serviceSuffix()) + "?routeid="
					+ URLEncoder.encode(routeId) + "&gettripid=stoptimes&tripid=" + URLEncoder.encode(tripIds.toString()).replace("+", "%20")
					 + pwd, 500, 2500);
			long endTime = System.currentTimeMillis();
			if (responseStr != null) {
				String[] lines = responseStr.split("\n");
				for (int j = 0; j < lines.length; j++) {
					String[] fields = lines[j].split(",");
					hash.put(tripIdList.get(j), lines[j]);
				}
			}
			long fillTime = System.currentTimeMillis();
			if (RealtimeFeed.debug)
				System.out.println("Getting TRipStopTimes: " + (endTime - startTime) + " " + (fillTime - startTime));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return hash;
	}

	/**
	 * Requests one direction character per id for a comma-separated id list and writes them into
	 * tripIds. The reply length must equal the number of ids: ids "a,b,c" with reply "010" map a
	 * to 0, b to 1 and c to 0, and any other length leaves tripIds unchanged.
	 */
	public static void fillTripDirections(HashMap tripIds, String routeId, String ids) {

		try {
			long startTime = System.currentTimeMillis();

			String pwd = ApiConfig.authParams();

			String responseStr = ApiConfig.fetchUrl(ApiConfig.decodeUrl(ApiHost.serverUrl() + ApiConfig.servicePrefix() + "yy*getGTFSTripDirection" + ApiConfig.serviceSuffix()) + "?routeid=" + routeId + "&tripid="
					+ URLEncoder.encode(ids) + pwd, 500, 2500);
			long endTime = System.currentTimeMillis();
			if (responseStr != null) {
				// One direction character per trip id
				String[] ida = ids.split(",");
				if (ida.length == responseStr.length()) {
					int idx = 0;
					for (int i = 0; i < ida.length; i++) {
						String id = ida[i];
						tripIds.put(id, responseStr.substring(idx, idx + 1));
						idx++;
					}
				}
			}
			long fillTime = System.currentTimeMillis();
			if (RealtimeFeed.debug)
				System.out.println("Getting TRipDirection: " + (endTime - startTime) + " " + (fillTime - startTime));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return;
	}

	/**
	 * Refreshes the route's vehicle positions, filling vehicleIds with tripId to vehicle id pairs.
	 * It returns the shared static stopVehicles map itself, which the next vehicle query clears.
	 */
	public static HashMap getStopVehicles(String routeId, HashMap vehicleIds) {
		getVehicleLocationsForRoute(routeId, vehicleIds);
		return stopVehicles;
	}

	public static void overrideFeedUrls(String info) {
		try {
			String[] feedinfo = info.split("@@@");
			if (feedinfo.length != 3)
				return;

			String feedId = feedinfo[0];

			if (!feedinfo[1].equals("null")) {
				for (int j = 0; j < tripSources.length; j += 3) {
					if (tripSources[j].equals(feedId)) {
						String[] urlInfo = feedinfo[1].split("@@");
						tripSources[j + 1] = urlInfo[0];
						if (urlInfo[1].equals("null"))
							urlInfo[1] = null;
						tripSources[j + 2] = urlInfo[1];
						break;
					}
				}
			}

			if (!feedinfo[2].equals("null")) {
				for (int j = 0; j < vehicleSources.length; j += 3) {
					if (vehicleSources[j].equals(feedId)) {
						String[] urlInfo = feedinfo[2].split("@@");
						vehicleSources[j + 1] = urlInfo[0];
						if (urlInfo[1].equals("null"))
							urlInfo[1] = null;
						vehicleSources[j + 2] = urlInfo[1];
						break;
					}
				}
			}

		} catch (Exception ex) {

		}
		return;
	}

	/**
	 * Developer run: applies one override, runs runDemo, then prints the trip updates of one route
	 * id using stopVehicles as the vehicle map.
	 */
	public static void main(String[] _args) {
		overrideFeedUrls("sfr@@@1@" + ApiHost.urlScheme(1) + "api.511.org/transit/tripupdates?api_key=YOUR_511_KEY&agency=RG@@-4@@@"
				+ "1@" + ApiHost.urlScheme(1) + "api.511.org/transit/vehiclepositions?api_key=YOUR_511_KEY&agency=RG@@null");

		NotificationHintPicHelper.getTripDirection("bos230", "48709789x,48709789");

		runDemo();

		new RealtimeFeed();
		RealtimeFeed.debug = true;

		new HashMap();

		int timeOffset = getTimeOffset("praL960");
		HashMap tripToLabel = new HashMap();
		getVehicleUpdates("praL960", stopVehicles, timeOffset, null, tripToLabel);

		System.out.println(stopVehicles);
	}

	// Time offset from GMT in hours, taken from the third field of the trip source
	public static int getTimeOffset(String routeId) {
		// Parses the third field of the matching trip entry as whole hours, e.g. "-5" gives -5. A
		// flag word such as "usedelay", a null field or an unknown prefix yields 0.
		try {
			String feedPrefix = routeId.substring(0, 3);
			for (int i = 0; i < tripSources.length; i += 3) {
				if (feedPrefix.equals(tripSources[i])) {
					return Integer.parseInt(tripSources[i + 2]);
				}
			}
		} catch (Exception ex) {

		}
		return 0;
	}

	//
	// Returns a map of tripId to a map of stopId_direction to minutes until arrival
	// timeOffset is the hour offset of the feed from GMT
	//

	public static HashMap getVehicleUpdates(String routeId, HashMap stopToVehicle, int timeOffset, HashMap targetTripMap, HashMap tripToLabel) {

		HashMap tripSet = new HashMap();
		// routeName is the route id after its three-character prefix, with one fixed text prefix
		// removed; trip updates whose route id differs from it are skipped below.
		String routeName = routeId.substring(3).replace("MTA NYCT_", "");
		String feedId = routeId.substring(0, 3);

		// JSON prefixes and "usedelay" prefixes go to the schedule-based methods. These receive
		// tripToLabel as their vehicle propagation map and do not receive targetTripMap.
		if (isJsonFeed(routeId)) {
			return getJsonTripUpdates(routeId, stopToVehicle, timeOffset, tripToLabel);
		}

		if (usesDelay(feedId)) {
			return getTripUpdates(routeId, stopToVehicle, timeOffset, tripToLabel);
		}

		boolean fillStops = fillsStopUpdates(feedId);

		try {
			int wait_ms = maxWaitMs;
			if (RealtimeFeed.debug)
				wait_ms = 10000;
			// Waits up to maxWaitMs, or 10000 ms in debug mode, for the cached feed; if none
			// arrives, the result is an empty map.
			FeedMessage feed = getTripFeed(feedId, wait_ms);
			if (feed == null)
				return tripSet;

			SimpleDateFormat formatter2 = new SimpleDateFormat("yyyy MM dd HH:mm:ss");
			Date refDate2 = formatter2.parse("1970 01 01 00:00:00");

			FeedHeader header = feed.getHeader();
			long longtm = header.getTimestamp();
			long offsetTm = timeOffset * 60 * 60;
			Date formattedTimestamp = new Date((longtm + offsetTm) * 1000 + refDate2.getTime());

			longtm = header.getTimestamp();

			// With fill mode on, nMaxStop and nMinStop both hold a highest stop sequence: nMaxStop
			// for direction "0" and nMinStop for direction "1". A value of -1 means no stops,
			// which turns off filling after the last update in that direction.
			int nMaxStop = -1;
			int nMinStop = -1;
			ArrayList routeStops = null;
			if (fillStops) {
				// A failed stop lookup leaves routeStops null, which turns filling off for this
				// call.
				try {
					routeStops = ReadStopInfo.getStopInfoByRouteId(routeId);
					for (int i = 0; i < routeStops.size(); i++) {
						StopInfo info = (StopInfo) routeStops.get(i);
						if (info.goBack.equals("0") && info.sequenceNo > nMaxStop)
							nMaxStop = info.sequenceNo;
						if (info.goBack.equals("1") && info.sequenceNo > nMinStop)
							nMinStop = info.sequenceNo;
					}
				} catch (Exception ex) {

				}
			}

			// Set when any matching trip update has no vehicle id; the whole stopToVehicle map is
			// then emptied after the loop, including entries added in this pass.
			boolean clearStops = false;

			for (FeedEntity entity : feed.getEntityList()) {
				try {
					if (!entity.hasTripUpdate()) {
						continue;
					}

					TripUpdate tu = entity.getTripUpdate();
					long tu_longtm = tu.getTimestamp();
					// A trip update without its own timestamp falls back to the header timestamp.
					if (tu_longtm == 0)
						tu_longtm = longtm;

					TripDescriptor td = tu.getTrip();
					String thisRouteName = td.getRouteId();

					String tripId = td.getTripId();
					
					// For "sfr", colons are removed from the route, trip and stop ids, so the
					// route is compared with routeName without them.
					if (feedId.equals("sfr")) {
						if (thisRouteName != null)
							thisRouteName = thisRouteName.replace(":", "");
						if (tripId != null)
							tripId = tripId.replace(":", "");
					}

					// With a target map, a trip update that has no route id is kept only if its
					// trip id is a key of targetTripMap. Otherwise its route id must equal
					// routeName, which for "den" is cut at its first '_'.
					if (targetTripMap != null && thisRouteName.isEmpty()) {
						// Trips without a route id are matched by trip id
						if (!targetTripMap.containsKey(tripId))
							continue;
					} else {
						if (feedId.equals("den")) {
							routeName = routeName.split("_")[0];
						}

						if (!thisRouteName.equals(routeName))
							continue;
					}

					String directionId = null;
					// The feed's direction is used unless the prefix has the "skippeddirection"
					// flag; after that comes the target map's value for the trip, and finally "0".
					if (td.hasDirectionId() && !skipsDirection(feedId)) {
						directionId = "" + td.getDirectionId();
					} else {
						directionId = targetTripMap != null ? (String) targetTripMap.get(tripId) : null;
					}
					if (directionId == null)
						directionId = "0";
					String vehicleId = "";
					// The label is preferred, then the id for prefixes flagged "id", then the
					// license plate, and the two fixed text prefixes below are removed.
					// parseVehiclePositions uses a different order and tries the id first.
					try {
						GtfsRealtime.VehicleDescriptor vehicle = tu.getVehicle();
						if (vehicle.hasLabel()) {
							vehicleId = vehicle.getLabel();
						} else if (usesVehicleId(feedId) && vehicle.hasId()) {
							vehicleId = vehicle.getId();
						} else if (vehicle.hasLicensePlate()) {
							vehicleId = vehicle.getLicensePlate();
						}
						vehicleId = vehicleId.replace("MTA NYCT_", "");
						vehicleId = vehicleId.replace("MTABC_", "");
					} catch (Exception ee) {

					}

					if (RealtimeFeed.debug) {
						System.out.println("TripId: " + tripId + ", Vehicle: " + vehicleId);
					}
					
					if (vehicleId.isEmpty()) {
						clearStops = true;
					}

					int senCnt = tu.getStopTimeUpdateCount();
					// A trip update with no stop times is added as an empty map only when its trip
					// descriptor has schedule_relationship set to a value whose name contains
					// "CANCEL"; getAllFields lists only the fields that are set.
					if (senCnt == 0) {
						try {
							if (RealtimeFeed.debug) {
								System.out.println("NoStopTimeUpdate: routeId:" + routeId + " TripId:" + tripId);
							}

							// A cancelled trip is kept with no stop times
							Map m = td.getAllFields();
							if (m != null) {
								Iterator<Descriptors.FieldDescriptor> itr = m.keySet().iterator();
								while (itr.hasNext()) {
									Descriptors.FieldDescriptor desc = itr.next();
									String str = desc.getName();
									if (str != null) {
										if (str.equals("schedule_relationship")) {
											String cancel = m.get(desc).toString();
											if (cancel.contains("CANCEL")) {
												tripSet.put(tripId, new HashMap());
											}
											break;
										}
									}
								}
							}
						} catch (Exception ex) {

						}

					}

					// Counts the stops with a time; vehicles are only attached to the first one
					int stopCount = 0;
					for (int j = 0; j < senCnt; j++) {
						TripUpdate.StopTimeUpdate stopTimeUpdate;
						String stopId;
						// The arrival time wins, and the departure time is used only when the
						// arrival is absent or zero; a stop with neither is skipped and not
						// counted.
						long stopEventTimeSecond = 0;
						try {
							stopTimeUpdate = tu.getStopTimeUpdate(j);
							stopId = stopTimeUpdate.getStopId();
							if (stopId != null && feedId.equals("sfr"))
								stopId = stopId.replace(":", "");

							if (stopTimeUpdate.hasArrival())
								stopEventTimeSecond = stopTimeUpdate.getArrival().getTime();
							if (stopEventTimeSecond == 0 && stopTimeUpdate.hasDeparture())
								stopEventTimeSecond = stopTimeUpdate.getDeparture().getTime();
						} catch (Exception ee) {
							// An unreadable update ends this trip's stop loop instead of skipping
							// just that stop.
							break;
						}

						if (stopEventTimeSecond == 0)
							continue;

						int offsetMinute = 0;

						try {
							// Minutes from now to the event, truncated toward zero: 150 s ahead
							// gives 2, an event up to 59 s in the past gives 0 and is kept, and 60
							// s in the past gives -1 and is skipped.
							int currentTime = (int) ((new Date()).getTime() / 1000);
							int remedSec = (int) (stopEventTimeSecond - currentTime);
							offsetMinute = remedSec / 60;

							Date feedTime = new Date((tu_longtm + offsetTm) * 1000 + refDate2.getTime());
							Date dd = new Date((stopEventTimeSecond + offsetTm) * 1000 + refDate2.getTime());
							String tm = formatter2.format(dd);
							tm = tm.substring(11, 16);
							if (offsetMinute < 0)
								continue;

							String tripStopOffset = "" + offsetMinute;

							// Result keys are stopId_direction, e.g. stop 123 in direction 1 gives
							// "123_1", and "nyc" stop ids get an "MTA_" prefix. Keys in
							// stopToVehicle put the feed prefix in front.
							String stopCode = "";
							if (feedId.equals("nyc"))
								stopCode = "MTA_" + stopId + "_" + directionId;
							else
								stopCode = stopId + "_" + directionId;

							// The vehicle is attached only at the first stop that reaches this
							// point; stops skipped for having no time or a past time do not
							// advance stopCount.
							if (stopCount == 0 && !vehicleId.isEmpty() && stopToVehicle != null) {
								HashSet vehicleStops = (HashSet) stopToVehicle.get(feedId + stopCode);
								if (vehicleStops == null) {
									vehicleStops = new HashSet();
									vehicleStops.add(vehicleId);
									stopToVehicle.put(feedId + stopCode, vehicleStops);
								} else
									vehicleStops.add(vehicleId);
								if (RealtimeFeed.debug)
									System.out.println("Add veh: " + vehicleId);
								if (tripToLabel != null && !vehicleId.isEmpty())
									tripToLabel.put(tripId, vehicleId);
							}

							HashMap trip = (HashMap) tripSet.get(tripId);
							if (trip == null) {
								trip = new HashMap();
								trip.put(stopCode, tripStopOffset);
								tripSet.put(tripId, trip);
							} else {
								trip.put(stopCode, tripStopOffset);
							}

							// Gives the route stops between this update and the next one the same
							// offset. For example, an update at sequence 5 with offset 3, followed
							// by one at sequence 9, gives stops 6, 7 and 8 the value "3"; after
							// the last update the range runs to the direction's last stop. Filled
							// keys are stop ids without their first three characters, and existing
							// values are kept.
							if (fillStops && !tripStopOffset.contains(":") && routeStops != null && stopTimeUpdate.hasStopSequence()) {
								// Missing stops up to the next stop time update, or up to the last stop of the direction, get the same offset
								int nEndStopSeq = -1;
								if (j < senCnt - 1) {
									TripUpdate.StopTimeUpdate nextStop = tu.getStopTimeUpdate(j + 1);
									if (nextStop.hasStopSequence())
										nEndStopSeq = nextStop.getStopSequence() - 1;
								} else {
									if (directionId.equals("0")) {
										nEndStopSeq = nMaxStop;
									} else {
										nEndStopSeq = nMinStop;
									}
								}

								int nCurStopSeq = stopTimeUpdate.getStopSequence();
								// The break below expects routeStops in ascending sequence within
								// a direction; the first stop past nEndStopSeq ends the walk.
								if (nEndStopSeq != -1 && nEndStopSeq > nCurStopSeq) {
									for (int k = 0; k < routeStops.size(); k++) {
										StopInfo info = (StopInfo) routeStops.get(k);
										if (info.goBack.equals(directionId) && info.sequenceNo > nCurStopSeq) {
											if (info.sequenceNo > nEndStopSeq)
												break;

											String curStopId = info.stopId.substring(3);

											trip = (HashMap) tripSet.get(tripId);
											if (trip == null) {

												trip = new HashMap();
												trip.put(curStopId, tripStopOffset);
												tripSet.put(tripId, trip);
											} else {

												if (trip.get(curStopId) == null) {
													trip.put(curStopId, tripStopOffset);
												}
											}
										}
									}
								}

							}
						} catch (Exception ee) {

						}
						stopCount++;
					}

				} catch (Exception ex) {
					continue;
				}
			}

			if (clearStops) {
				stopToVehicle.clear();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		if (RealtimeFeed.debug) {
			System.out.println(tripSet.keySet());
		}
		return tripSet;

	}

	//
	// routeId is a feed prefix followed by an optional route name
	// targetTripMap receives tripId to vehicle id pairs when not null
	// parseVehiclePositions returns an ArrayList of BusLocationInfo
	public static ArrayList parseVehiclePositions(String routeId, HashMap targetTripMap) {

		ArrayList busses = new ArrayList();

		String feedId = routeId.substring(0, 3);
		String routeName = routeId.substring(3).replace("MTA NYCT_", "");

		if (isJsonFeed(routeId)) {
			return getVehicleLocations(routeId, targetTripMap);
		}

		try {
			int wait_ms = maxWaitMs;
			if (RealtimeFeed.debug)
				wait_ms = 10000;
			// Vehicle feeds are looked up by the exact prefix, and every vehicle entity is then
			// filtered by route below.
			FeedMessage feed = getVehicleFeed(routeId.substring(0, 3), wait_ms);
			if (feed == null)
				return busses;

			// Fetched lazily, at most once per call, and only when a route filter is set and a
			// vehicle lacks a route id or a direction.
			HashMap tripStops = null;
			for (FeedEntity entity : feed.getEntityList()) {
				try {
					if (!entity.hasVehicle()) {
						continue;
					}
					VehiclePosition vp = entity.getVehicle();
					TripDescriptor td = vp.getTrip();
					String thisRouteName = td.getRouteId();
					boolean isMosart = feedId.equals("sfr");
					if (isMosart)
						thisRouteName = thisRouteName.replace(":", "");

					// For "den", the wanted route name is cut at its first '_' before comparing.
					if (!routeName.isEmpty() && feedId.equals("den")) {
						routeName = routeName.split("_")[0];
					}

					// For "syd", the part after the first '_' of the feed's route id is looked up
					// in the route database. The first match, without its three-character prefix,
					// becomes the route name, and vehicles without such a part or a match are
					// dropped.
					if (!thisRouteName.isEmpty() && feedId.equals("syd")) {
						// The second part of the feed's route id is looked up in the route database
						String[] parts = thisRouteName.split("_");
						if (parts.length < 2)
							continue;
						ArrayList routeIds = ReadBusInfoDB.getRouteId(parts[1]);
						if (routeIds == null)
							continue;
						thisRouteName = ((String) routeIds.get(0)).substring(3);
					}

					// An empty routeName accepts every route; an empty feed route id passes here
					// and is resolved through the trip direction map below.
					if (!routeName.isEmpty() && !thisRouteName.isEmpty() && !thisRouteName.equals(routeName)) {
						continue; // Uninteresting route
					}

					String tripId = td.getTripId();
					
					// Every "hel" vehicle is given the trip id "X", so all of them share one
					// targetTripMap key.
					if(feedId.equals("hel"))
						tripId = "X";

					if(tripId == null || tripId.isEmpty())
						continue;
					if (feedId.equals("sfr")) {
						tripId = tripId.replace(":", "");
					}

					try {
						// A vehicle without a route id is kept in a route query only if its trip
						// is in that route's trip direction map, and it is then labeled with the
						// wanted route.
						if (!routeName.isEmpty() && thisRouteName.isEmpty()) {
							if (tripStops == null)
								tripStops = getTripDirections(routeId);
							if (!tripStops.containsKey(tripId))
								continue;
							thisRouteName = routeName;
						}
					} catch (Exception ex) {

					}

					Position pos = vp.getPosition();
					double Lat = pos.getLatitude();
					double Lon = pos.getLongitude();
					double Bearing = pos.getBearing();
					double Speed = pos.getSpeed();
					String stopId = vp.getStopId();
					if (stopId != null && feedId.equals("sfr"))
						stopId = stopId.replace(":", "");

					VehicleDescriptor vehicle = vp.getVehicle();
					String vehicleId = "";
					// Vehicle id order: the id for prefixes flagged "id", else the label, else the
					// license plate, else the id anyway.
					if (usesVehicleId(feedId) && vehicle.hasId()) {
						vehicleId = vehicle.getId();
					} else if (vehicle.hasLabel()) {
						vehicleId = vehicle.getLabel();
					} else if (vehicle.hasLicensePlate()) {
						vehicleId = vehicle.getLicensePlate();
					}
					if (vehicleId.isEmpty()) {
						vehicleId = vehicle.getId();
					}

					// For "nyc", the text before the first '_' of the vehicle id, plus '_', goes
					// into the bus route id; e.g. vehicle "AB_7001" gives "nyc" + "AB_" + route
					// name.
					String nycPrefix = "";
					if (feedId.equals("nyc")) {
						String[] fields = vehicleId.split("_");
						nycPrefix = fields[0] + "_";
					}
					vehicleId = vehicleId.replace("MTA NYCT_", "");
					vehicleId = vehicleId.replace("MTABC_", "");
					

					// For "syd", the vehicle id is replaced by the trip id.
					if (feedId.equals("syd")) {
						vehicleId = tripId;
					}

					if (targetTripMap != null && !vehicleId.isEmpty()) {
						targetTripMap.put(tripId, vehicleId);
					}

					int iBearing = (int) Bearing;
					// bHasDirection is false only when the feed gives no direction and no route
					// filter is set, and it stays null in every other case. A direction that
					// cannot be found defaults to "0".
					Boolean bHasDirection = null;
					String directionId = "0";
					if (td.hasDirectionId()) {
						directionId = "" + td.getDirectionId();
					} else if (routeName.isEmpty()) {
						bHasDirection = false;
					} else {
						if (tripStops == null) {
							tripStops = getTripDirections(routeId);
						}
						String tripDirection = (String) tripStops.get(tripId);
						if (tripDirection != null) {
							directionId = tripDirection;
						}
					}
					
					// A non-numeric direction from the trip direction map throws here and drops
					// this vehicle.
					int iDirection = Integer.parseInt(directionId);
					BusLocationInfo bus = new BusLocationInfo(vehicleId, Lat, Lon, iDirection, "" + Speed, "" + iBearing, tripId);

					bus.routeId = feedId + nycPrefix + thisRouteName;
					bus.bHasDirection = bHasDirection;
					busses.add(bus);

					if (!routeName.isEmpty()) {
						try {
							// With no stop id, the stop is taken from the route's stops in this
							// direction: the one whose sequence equals current_stop_sequence, or
							// else the nearest by GPSDistance. It is used only when the distance
							// is under 50.0, where a sequence match counts as 0. Its id then loses
							// its first three characters and everything from its first '_'.
							if (stopId.isEmpty() && directionId != null) {
								// Without a stop id, use the stop with the current sequence number or the nearest stop
								int nCurStopSeq = -1;
								if (vp.hasCurrentStopSequence()) {
									nCurStopSeq = vp.getCurrentStopSequence();
								}

								ArrayList routeStops = ReadStopInfo.getStopInfoByRouteId(bus.routeId);
								double dMinStopDist = 1E30;
								String curStopId = null;

								for (int j = 0; j < routeStops.size(); j++) {
									StopInfo stopInfo = (StopInfo) routeStops.get(j);

									if (!stopInfo.goBack.equals(directionId))
										continue;

									if (nCurStopSeq == -1) {
										double dDist = GPSDistance.GetDistance(stopInfo.lat(), stopInfo.log(), Lat, Lon);
										if (dDist < dMinStopDist) {
											dMinStopDist = dDist;
											curStopId = stopInfo.stopId;
										}
									} else {
										if (stopInfo.sequenceNo != nCurStopSeq)
											continue;
										curStopId = stopInfo.stopId;
										dMinStopDist = 0.0;
										break;
									}
								}
								if (curStopId != null && dMinStopDist < 50.0) {
									curStopId = curStopId.substring(3);

									String[] fields = curStopId.split("_");
									stopId = fields[0];
								}
							}
						} catch (Exception ex) {

						}

						try {
							// Stop keys add the feed prefix and the direction, e.g. stop "123" in
							// direction 1 of "bos" gives "bos123_1", while "nyc" adds "MTA_" after
							// its prefix. The key is stored both in stopVehicles and in
							// bus.stopId.
							if (!stopId.isEmpty() && vehicleId != null) {
								if (feedId.equals("nyc")) {
									stopId = feedId + "MTA_" + stopId + "_" + iDirection;
								} else {
									stopId = feedId + stopId + "_" + iDirection;
								}
								HashSet vehicleStops = (HashSet) stopVehicles.get(stopId);
								if (vehicleStops == null) {
									vehicleStops = new HashSet();
									vehicleStops.add(vehicleId);
									stopVehicles.put(stopId, vehicleStops);
								} else {
									vehicleStops.add(vehicleId);
								}
								bus.stopId = stopId;
							}
							if (RealtimeFeed.debug)
								System.out.println("find vehicle stopId: " + vehicleId + " -> " + stopId);
						} catch (Exception ex) {

						}
					}
				} catch (Exception ee) {

				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return busses;
	}

	/**
	 * Uses a prefix test, unlike the exact matches elsewhere, so "bos230" counts because it starts
	 * with "bos".
	 */
	public static boolean hasTripUpdates(String feedId) {
		try {
			for (int i = 0; i < tripSources.length; i += 3) {
				if (feedId.startsWith(tripSources[i])) {
					return true;
				}
			}
		} catch (Exception ex) {

		}
		return false;
	}

	/**
	 * Besides ids with a trip update prefix, ids starting with "nyc" or "cta" are accepted.
	 */
	public static boolean isSupportedCity(String feedId) {
		try {
			return feedId.startsWith("nyc") || feedId.startsWith("cta") || RealtimeFeed.hasTripUpdates(feedId);
		} catch (Exception ex) {

		}
		return false;
	}

	/**
	 * Needs an exact prefix match and excludes JSON prefixes, so "wel" gives false despite its
	 * vehicle entry. "sea" gives true while a "com" or "kic" vehicle entry exists;
	 * getVehicleLocationsForRoute merges those two feeds.
	 */
	public static boolean hasVehicleFeed(String feedId) {
		try {
			boolean hasSeaKic = false;
			for (int i = 0; i < vehicleSources.length; i += 3) {
				if (vehicleSources[i].equals("com") || vehicleSources[i].equals("kic")) {
					hasSeaKic = true;
				}
				if (feedId.equals(vehicleSources[i])) {
					if (!isJsonFeed(feedId))
						return true;
				}
			}
			if (feedId.equals("sea") && hasSeaKic)
				return true;
		} catch (Exception _ex) {

		}
		return false;
	}

	//
	// Trip updates of JSON feeds, where stop times are given as delays against the schedule
	//
	public static HashMap getJsonTripUpdates(String routeId, HashMap vehicleIdMap, int timeOffset, HashMap propagateVehiclesMap) {
		HashMap tripIds = new HashMap();

		String feedId = routeId.substring(0, 3);

		try {

			// Only trips present in this route's trip direction map are used; this is how feed
			// entities are limited to the route.
			HashMap tripStops = getTripDirections(routeId);

			int wait_ms = maxWaitMs;
			if (RealtimeFeed.debug)
				wait_ms = 10000;
			JSONObject feed = getJsonTripFeed(routeId.substring(0, 3), wait_ms);
			if (feed == null)
				return tripIds;

			JSONArray entities = feed.getJSONArray("entity");
			ArrayList tripIdList = new ArrayList();
			HashMap tripUpdateStops = new HashMap();
			for (int i = 0; i < entities.length(); i++) {
				String vehicleId = "";
				JSONObject tripUpdate;
				String tripId;
				try {
					tripUpdate = entities.getJSONObject(i).getJSONObject("trip_update");
					tripId = tripUpdate.getJSONObject("trip").getString("trip_id");
					if (!tripStops.containsKey(tripId))
						continue;
				} catch (Exception ex) {
					continue;
				}

				try {
					if (tripUpdate.has("vehicle")) {
						// The id is read with get(...).toString(), so both numeric and string ids
						// work.
						vehicleId = tripUpdate.getJSONObject("vehicle").get("id").toString();
					}
				} catch (Exception ex) {

				}

				JSONArray stopUpdates;
				try {
					// A single stop time update may come as an object instead of an array
					Object updates = tripUpdate.get("stop_time_update");
					stopUpdates = new JSONArray();
					if (updates instanceof JSONObject) {
						stopUpdates.put((JSONObject) updates);
					} else if (updates instanceof JSONArray) {
						stopUpdates = (JSONArray) updates;
					}
				} catch (Exception ex) {
					continue;
				}

				try {
					for (int j = 0; j < stopUpdates.length(); j++) {
						JSONObject stopUpdate = stopUpdates.getJSONObject(j);
						String stopId = stopUpdate.getString("stop_id");
						JSONObject event;
						if (stopUpdate.has("arrival"))
							event = stopUpdate.getJSONObject("arrival");
						else if (stopUpdate.has("departure"))
							event = stopUpdate.getJSONObject("departure");
						else
							continue;
						// Each stop update stores "stopId_delaySeconds_vehicleId", with a possibly
						// empty vehicle id, and adds the trip id to tripIdList again, so a trip
						// can repeat in the request. An update without a delay throws and ends
						// this trip's list.
						int delaySeconds = event.getInt("delay");
						tripIdList.add(tripId);

						ArrayList stopDelays = (ArrayList) tripUpdateStops.get(tripId);
						if (stopDelays == null) {
							stopDelays = new ArrayList();
							stopDelays.add(stopId + "_" + delaySeconds + "_" + vehicleId);
							tripUpdateStops.put(tripId, stopDelays);
						} else {
							stopDelays.add(stopId + "_" + delaySeconds + "_" + vehicleId);
						}
					}
					if (propagateVehiclesMap != null && !vehicleId.isEmpty()) {
						propagateVehiclesMap.put(tripId, vehicleId);
					}
				} catch (Exception ex) {

				}
			}

			// Schedules are requested only for trips that produced at least one delay entry.
			HashMap tripDirections = fetchTripStopTimes(routeId, tripIdList);
			ArrayList routeList = null;
			
			if(RealtimeFeed.debug) {
				RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(routeId);
				if(routeInfo != null) {
				System.out.println(routeInfo.name + " " + routeInfo.routeId);
				routeList = ReadStopInfo.getStopInfoByRouteId(routeId);
				}
			}

			// Only trips that the service returned a line for are processed, and trips without
			// delay entries are skipped.
			for (Iterator itr3 = tripDirections.keySet().iterator(); itr3.hasNext();) {
				String tripId = (String) itr3.next();

				ArrayList stopDelays = (ArrayList) tripUpdateStops.get(tripId);
				if (stopDelays == null)
					continue;
				HashMap tripData = new HashMap();
				HashMap possibleStops = new HashMap();
				
				for (int i = 0; i < stopDelays.size(); i++) {
					// Splitting on '_' gives the stop id in field 0, the delay in seconds in field
					// 1 and, when present, the vehicle id in field 2; an empty trailing vehicle id
					// drops out of the split.
					String[] fields = ((String) stopDelays.get(i)).split("_");
					String stopId = fields[0];
					Integer delaySeconds = Integer.parseInt(fields[1]);
					
					String vehicleId = "";
					
					if(fields.length > 2)
						vehicleId = fields[2];
					
					// Scheduled stop times come as "direction,seq*time*stopId@seq*time*stopId..."
					String[] ids = ((String) tripDirections.get(tripId)).split(",");
					String directionId = ids[0];
					String[] as = ids[1].split("@");
					
					String feedStopId = stopId + "_" + directionId;
					// Unlike getTripUpdates, every delayed stop of a trip that has a vehicle
					// registers that vehicle, under prefix + stopId_direction.
					if(!vehicleId.isEmpty()) {
						HashSet vehicles = (HashSet)vehicleIdMap.get(feedId + feedStopId);
						if(vehicles == null) {
							vehicles = new HashSet();
							vehicles.add(vehicleId);
							vehicleIdMap.put(feedId + feedStopId, vehicles);
						} else {
							vehicles.add(vehicleId);
						}
					}
					
					if(debug) {
						System.out.println("Fill delay: trip: " + tripId + " , fromStop: " + feedStopId + " delay=" + delaySeconds + " " + ids[1]);
					}
					
					// The delay applies from the updated stop onwards
					boolean doFill = false;
					// From the first schedule entry that equals the updated stop onward, each
					// stop's time is the scheduled time shifted through ApiParams.addMinutes by
					// delaySeconds / 60 whole minutes; 150 s gives 2 and -90 s gives -1. Later
					// delay entries of the trip overwrite the stops they reach.
					for (int m = 0; m < as.length; m++) {
						String[] asparts = as[m].split("\\*");
						String timeString = asparts[1];
						String stopTime = ApiParams.addMinutes(timeString, delaySeconds.intValue() / 60);
						String stopEntry = asparts[2] + "_" + directionId;
						if (feedStopId.equals(stopEntry)) {
							doFill = true;
						}
						if (doFill) {
							
							possibleStops.put(stopEntry, stopTime);
							if (debug) {
								StopInfo si = EstimateTimeInfo.findStopInfoByStopId(routeList, feedId + stopEntry);
								if(si == null) {
									System.err.println("Cant find stopid " + stopEntry);
									continue;
								}
								System.out.println(si.sequenceNo + " " + si.stopId + " " + si.name() + ", " + timeString + " -> " + stopTime);
							}
						}
					}

				}

				// The zone id is built from the hour offset, e.g. 13 gives "GMT+13" and -5 gives
				// "GMT-5", because plain concatenation would give "GMT+-5".
				TimeZone timezone = TimeZone.getTimeZone("GMT+" + timeOffset);
				if (timeOffset < 0)
					timezone = TimeZone.getTimeZone("GMT-" + (-timeOffset));
				Set stopDelayStopIds = possibleStops.keySet();
				if (RealtimeFeed.debug)
					System.out.println(stopDelayStopIds);

				for (Iterator itr2 = stopDelayStopIds.iterator(); itr2.hasNext();) {

					String id = (String) itr2.next();

					String stopTime = (String) possibleStops.get(id);
					Calendar cal = Calendar.getInstance(timezone);
					int hour = cal.get(Calendar.HOUR_OF_DAY);
					// Schedule times after midnight run past 24:00
					if (hour <= 3)
						hour += 24;
					int minute = cal.get(Calendar.MINUTE);
					// The current time is written as HH:mm in the feed's zone, so 01:30 becomes
					// "25:30" to line up with schedule times past 24:00. SimpleDateFormat is
					// lenient by default, so hour 25 rolls into the next day for both parsed times
					// alike. Results below zero are kept here.
					String nowTime = String.format("%02d", hour) + ":" + String.format("%02d", minute);
					Date dt = new Date();
					String dateString = String.format("%04d", 1900 + dt.getYear()) + "/" + String.format("%02d", dt.getMonth() + 1) + "/"
							+ String.format("%02d", dt.getDate());
					SimpleDateFormat formatter2 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
					int nRemaining = EstimateTimeDownloader.minutesBetween(formatter2.parse(dateString + " " + stopTime + ":00"), formatter2.parse(dateString + " " + nowTime + ":00"));
					tripData.put(id, nRemaining + "");
					if (RealtimeFeed.debug) {
						StopInfo si = EstimateTimeInfo.findStopInfoByStopId(routeList, feedId + id);
						if(si != null)
						System.out.println(si.sequenceNo + " " + id + " " + si.name() + " -> " + nRemaining);
					}
				}

				if (RealtimeFeed.debug)
					System.out.println("Put tripid: " + tripId);
				tripIds.put(tripId, tripData);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		if (RealtimeFeed.debug)
			System.out.println("Final tripset: " +  tripIds.keySet());
		return tripIds;
	}

	//
	// Trip updates of GTFS feeds that give delays, or arrival times turned into minute offsets
	//
	public static HashMap getTripUpdates(String routeId, HashMap vehicleIdMap, int timeOffset, HashMap propagateVehiclesMap) {
		HashMap tripIds = new HashMap();

		String feedId = routeId.substring(0, 3);

		try {

			HashMap tripStops = getTripDirections(routeId);

			int wait_ms = maxWaitMs;
			if (RealtimeFeed.debug)
				wait_ms = 10000;
			FeedMessage feed = getTripFeed(routeId.substring(0, 3), wait_ms);
			if (feed == null)
				return tripIds;

			HashMap tripUpdateStops = new HashMap();
			ArrayList tripIdList = new ArrayList();
			for (FeedEntity entity : feed.getEntityList()) {
				try {
					TripUpdate tripUpdate = entity.getTripUpdate();
					// The trip update's timestamp, or the header's when it is zero, is the base
					// for the time-based offsets below.
					long timestampFeed = tripUpdate.getTimestamp();
					if (timestampFeed == 0)
						timestampFeed = feed.getHeader().getTimestamp();
					String tripId = tripUpdate.getTrip().getTripId();

					if (!tripStops.containsKey(tripId))
						continue;

					String vehicleId = "";
					try {
						if (tripUpdate.hasVehicle()) {
							GtfsRealtime.VehicleDescriptor vehicle = tripUpdate.getVehicle();
							if (usesVehicleId(feedId) && vehicle.hasId()) {
								vehicleId = vehicle.getId();
							} else if (vehicle.hasLabel()) {
								vehicleId = vehicle.getLabel();
							} else if (vehicle.hasLicensePlate()) {
								vehicleId = vehicle.getLicensePlate();
							}
						}
					} catch (Exception ex) {

					}

					if (RealtimeFeed.debug) {
						System.out.println("TripId: " + tripId + ", Vehicle: " + vehicleId);
					}

					for (int j = 0; j < tripUpdate.getStopTimeUpdateCount(); j++) {
						TripUpdate.StopTimeUpdate stopTimeUpdate = tripUpdate.getStopTimeUpdate(j);
						String stopId = stopTimeUpdate.getStopId();
						// An update without a stop id is keyed "SEQ" plus its stop sequence, e.g.
						// sequence 7 gives "SEQ7", and is later matched against schedule sequence
						// numbers.
						if (stopId.isEmpty() && stopTimeUpdate.hasStopSequence())
							stopId = "SEQ" + stopTimeUpdate.getStopSequence();

						TripUpdate.StopTimeEvent event = null;
						if (stopTimeUpdate.hasArrival())
							event = stopTimeUpdate.getArrival();
						else if (stopTimeUpdate.hasDeparture())
							event = stopTimeUpdate.getDeparture();
						else
							continue; // Skip it
						// Two entry forms share tripUpdateStops: "stopId_delaySeconds" for events
						// with a delay and "stopId_offsetMinutes" for events with only an absolute
						// time. Only the first stop update (j == 0) carries the vehicle id as a
						// third field.
						if (event.hasDelay()) {
							int delaySeconds = event.getDelay();
							tripIdList.add(tripId);
							if (propagateVehiclesMap != null && !vehicleId.isEmpty()) {
								propagateVehiclesMap.put(tripId, vehicleId);
							}
							ArrayList<String> stopDelays = (ArrayList<String>) tripUpdateStops.get(tripId);
							if (stopDelays == null) {
								stopDelays = new ArrayList<String>();
								if (j == 0 && !vehicleId.isEmpty())
									stopDelays.add(stopId + "_" + delaySeconds + "_" + vehicleId);
								else
									stopDelays.add(stopId + "_" + delaySeconds);
								tripUpdateStops.put(tripId, stopDelays);
							} else {
								if (j == 0 && !vehicleId.isEmpty())
									stopDelays.add(stopId + "_" + delaySeconds + "_" + vehicleId);
								else
									stopDelays.add(stopId + "_" + delaySeconds);
							}
						} else {
							try {
								if (!event.hasTime())
									continue;
								SimpleDateFormat formatter2 = new SimpleDateFormat("yyyy MM dd HH:mm:ss");
								Date refDate2 = formatter2.parse("1970 01 01 00:00:00");
								FeedHeader header = feed.getHeader();
								long offsetSeconds = timeOffset * 60 * 60;
								Date feedTimestamp = new Date((header.getTimestamp() + offsetSeconds) * 1000 + refDate2.getTime());
								header.getTimestamp();
								long eventTime = event.getTime();
								if (eventTime == 0)
									continue;
								// Counts minutes from the trip update timestamp to the event, not
								// from the current time. An event 600 s after the timestamp gives
								// "offset10", and events 60 s or more before it are skipped.
								int delayMinutes = (int) (eventTime - timestampFeed) / 60;
								feedTimestamp = new Date((offsetSeconds + timestampFeed) * 1000 + refDate2.getTime());
								String tm = formatter2.format(new Date((eventTime + offsetSeconds) * 1000 + refDate2.getTime()));
								tm = tm.substring(11, 16);

								if (delayMinutes < 0)
									continue;

								String tripStopOffset = "" + delayMinutes;
								tripIdList.add(tripId);

								ArrayList<String> stopDelays = (ArrayList<String>) tripUpdateStops.get(tripId);
								if (stopDelays == null) {
									stopDelays = new ArrayList<String>();
									if (j == 0 && !vehicleId.isEmpty())
										stopDelays.add(stopId + "_offset" + tripStopOffset + "_" + vehicleId);
									else
										stopDelays.add(stopId + "_offset" + tripStopOffset);
									tripUpdateStops.put(tripId, stopDelays);
								} else {
									if (j == 0 && !vehicleId.isEmpty())
										stopDelays.add(stopId + "_offset" + tripStopOffset + "_" + vehicleId);
									else
										stopDelays.add(stopId + "_offset" + tripStopOffset);
								}
							} catch (Exception ex) {
								continue;
							}
						}
					}
				} catch (Exception ex) {
					continue;

				}
			}

			// Trips whose updates had neither a delay nor a usable time are not requested.
			HashMap tripDirections = fetchTripStopTimes(routeId, tripIdList);
			
			if(RealtimeFeed.debug) {
				RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(routeId);
				if(routeInfo != null) {
				System.out.println(routeInfo.name + " " + routeInfo.routeId);
				ReadStopInfo.getStopInfoByRouteId(routeId);
				}
			}

			for (Iterator itr3 = tripDirections.keySet().iterator(); itr3.hasNext();) {
				String tripId = (String) itr3.next();

				ArrayList stopDelays = (ArrayList) tripUpdateStops.get(tripId);
				if (stopDelays == null)
					continue;
				HashMap tripData = new HashMap();
				HashMap possibleStops = new HashMap();

				// Scheduled stop times come as "direction,seq*time*stopId@seq*time*stopId..."
				String[] ids = ((String) tripDirections.get(tripId)).split(",");
				String directionId = ids[0];
				String[] as = ids[1].split("@");
				String[] stopTimes = new String[as.length];
				String[] stopEntries = new String[as.length];
				int[] stopSeqs = new int[as.length];
				// Parses the schedule once per trip into parallel arrays; a sequence field that is
				// not a number falls back to the 1-based position, so the third entry gets 3.
				for (int m = 0; m < as.length; m++) {
					String[] asparts = as[m].split("\\*");
					stopTimes[m] = asparts[1];
					stopEntries[m] = asparts[2] + "_" + directionId;
					stopSeqs[m] = m + 1;
					try {
						stopSeqs[m] = Integer.parseInt(asparts[0]);
					} catch (Exception ex) {

					}
				}
				
				for (int i = 0; i < stopDelays.size(); i++) {
					String[] fields = ((String) stopDelays.get(i)).split("_");
					String stopId = fields[0];
					Integer delaySeconds = 0;
					String offsetMinutes;
					// Offset entries are copied as they are into the result under
					// stopId_direction, while delay entries shift the schedule below.
					if (fields[1].startsWith("offset")) {
						offsetMinutes = fields[1].substring(6);
					} else {
						delaySeconds = Integer.parseInt(fields[1]);
						offsetMinutes = "";
					}
					
					String vehicleId = "";
					
					if(fields.length > 2)
						vehicleId = fields[2];
					
					String feedStopId = stopId + "_" + directionId;
					// Stops keyed by SEQ register no vehicle, because they have no stop id to key
					// on.
					if(!vehicleId.isEmpty() && !feedStopId.startsWith("SEQ")) {
						HashSet vehicles = (HashSet)vehicleIdMap.get(feedId + feedStopId);
						if(vehicles == null) {
							vehicles = new HashSet();
							vehicles.add(vehicleId);
							vehicleIdMap.put(feedId + feedStopId, vehicles);
						} else {
							vehicles.add(vehicleId);
						}
					}
					
					if (offsetMinutes.isEmpty()) {
						// The delay applies from the updated stop onwards; stops given by sequence match on it
						boolean doFill = false;
						for (int m = 0; m < as.length; m++) {
							String stopTime = ApiParams.addMinutes(stopTimes[m], delaySeconds.intValue() / 60);
							String stopEntry = stopEntries[m];
							if (feedStopId.equals(stopEntry)) {
								doFill = true;
							} else if (feedStopId.startsWith("SEQ") && Integer.parseInt(feedStopId.split("_")[0].substring(3)) == stopSeqs[m]) {
								doFill = true;
							}
							if (doFill) {
								possibleStops.put(stopEntry, stopTime);
							}
						}
					} else {
						tripData.put(feedStopId, offsetMinutes);
					}

				}

				TimeZone timezone = TimeZone.getTimeZone("GMT+" + timeOffset);
				if (timeOffset < 0)
					timezone = TimeZone.getTimeZone("GMT-" + (-timeOffset));

				for (Iterator itr2 = possibleStops.keySet().iterator(); itr2.hasNext();) {

					String id = (String) itr2.next();

					String stopTime = (String) possibleStops.get(id);
					Calendar cal = Calendar.getInstance(timezone);
					int hour = cal.get(Calendar.HOUR_OF_DAY);
					// Schedule times after midnight run past 24:00
					if (hour <= 3)
						hour += 24;
					int minute = cal.get(Calendar.MINUTE);
					String nowTime = String.format("%02d", hour) + ":" + String.format("%02d", minute);
					Date dt = new Date();
					String dateString = String.format("%04d", 1900 + dt.getYear()) + "/" + String.format("%02d", dt.getMonth() + 1) + "/"
							+ String.format("%02d", dt.getDate());
					SimpleDateFormat formatter2 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
					int nRemaining = EstimateTimeDownloader.minutesBetween(formatter2.parse(dateString + " " + stopTime + ":00"), formatter2.parse(dateString + " " + nowTime + ":00"));
					// Results below zero are dropped here, unlike in getJsonTripUpdates.
					if (nRemaining >= 0)
						tripData.put(id, nRemaining + "");
				}

				if (RealtimeFeed.debug)
					System.out.println("Put tripid: " + tripId);
				tripIds.put(tripId, tripData);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		if (RealtimeFeed.debug)
			System.out.println("Final tripset: " +  tripIds.keySet());
		return tripIds;
	}

	/**
	 * Developer check with debug on: for each trip prefix and then each vehicle prefix, prints the
	 * result for route name "1", with a fixed offset of one hour for trip updates.
	 */
	public static boolean runAllFeeds() {
		for (int i = 0; i < tripSources.length; i += 3) {
			RealtimeFeed reader = new RealtimeFeed();

			RealtimeFeed.debug = true;

			String routeId = tripSources[i] + "1";
			new HashMap();
			HashMap vehicleIdMap = new HashMap();

			HashMap tripUpdates = getVehicleUpdates(routeId, stopVehicles, 1, null, vehicleIdMap);

			System.out.println(tripUpdates);
		}

		for (int i = 0; i < vehicleSources.length; i += 3) {
			RealtimeFeed reader = new RealtimeFeed();

			RealtimeFeed.debug = true;

			String routeId = vehicleSources[i] + "1";
			new HashMap();

			HashMap tripUpdates = getStopVehicles(routeId, new HashMap());

			System.out.println(tripUpdates);
		}

		return true;
	}

	/**
	 * Developer loop: initialises the route database, queries vehicle locations and trip updates
	 * of "wel" 100 times, then calls stop on reader.
	 */
	public static void runDemo() {
		RealtimeFeed reader = new RealtimeFeed();
		RealtimeFeed.debug = true;
		ReadBusInfoDB.initialize("citydb/buslabus", "Zh_tw");
		fetchVehicleLocations("wel");
		System.out.println(stopVehicles);
		int timeOffset = getTimeOffset("wel");
		HashMap tripToLabel = new HashMap();

		for (int i = 0; i < 100; i++) {
			new RealtimeFeed();
			RealtimeFeed.debug = true;
			HashMap vehicleIdMap = new HashMap();
			HashMap tripUpdates = getVehicleUpdates("wel", stopVehicles, timeOffset, null, tripToLabel);
			System.out.println(tripUpdates);
			System.out.println("TripIdVicle: " + tripToLabel);
			if (vehicleIdMap.size() > 0) {
				System.out.println(vehicleIdMap);
			}
			HashMap stops = getStopVehicles("wel", tripToLabel);
			System.out.println(stops);
		}
		reader.stop();
	}

	/**
	 * True when the flag field of the prefix in vehicleSources, or failing that in tripSources,
	 * contains the letters "id" anywhere, e.g. "usedelay@id" or "id@usedelay". A null or
	 * non-matching vehicle flag still lets the trip table decide.
	 */
	private static boolean usesVehicleId(String feedId) {
		for (int i = 0; i < RealtimeFeed.vehicleSources.length; i += 3) {
			if (RealtimeFeed.vehicleSources[i].equals(feedId)) {
				if (RealtimeFeed.vehicleSources[i + 2] != null) {
					if (RealtimeFeed.vehicleSources[i + 2].contains("id"))
						return true;
				}
				break;
			}
		}
		for (int i = 0; i < RealtimeFeed.tripSources.length; i += 3) {
			if (RealtimeFeed.tripSources[i].equals(feedId)) {
				if (RealtimeFeed.tripSources[i + 2] != null) {
					if (RealtimeFeed.tripSources[i + 2].contains("id"))
						return true;
				}
				break;
			}
		}
		return false;
	}

	/**
	 * Substring test on the third field of the first trip entry with exactly this prefix; a null
	 * flag or a missing prefix gives false.
	 */
	private static boolean usesDelay(String feedId) {
		for (int i = 0; i < RealtimeFeed.tripSources.length; i += 3) {
			if (RealtimeFeed.tripSources[i].equals(feedId)) {
				if (RealtimeFeed.tripSources[i + 2] != null) {
					if (RealtimeFeed.tripSources[i + 2].contains("usedelay"))
						return true;
				}
				break;
			}
		}
		return false;
	}

	private static boolean skipsDirection(String feedId) {
		for (int i = 0; i < RealtimeFeed.tripSources.length; i += 3) {
			if (RealtimeFeed.tripSources[i].equals(feedId)) {
				if (RealtimeFeed.tripSources[i + 2] != null) {
					if (RealtimeFeed.tripSources[i + 2].contains("skippeddirection"))
						return true;
				}
				break;
			}
		}
		return false;
	}

	private static boolean trustsAllCerts(String feedId) {
		for (int i = 0; i < RealtimeFeed.tripSources.length; i += 3) {
			if (RealtimeFeed.tripSources[i].equals(feedId)) {
				if (RealtimeFeed.tripSources[i + 2] != null) {
					if (RealtimeFeed.tripSources[i + 2].contains("trustall"))
						return true;
				}
				break;
			}
		}
		return false;
	}

	/**
	 * Optional extra switch for fill mode. "*" turns it on for every prefix; otherwise any prefix
	 * contained in the text, e.g. "mtr,bos", is on, in addition to prefixes flagged
	 * "fillstopupdate".
	 */
	public static String fillStopRoutes = "";

	private static boolean fillsStopUpdates(String feedId) {
		if (fillStopRoutes != null && !fillStopRoutes.isEmpty()) {
			if (fillStopRoutes.equals("*"))
				return true;
			if (fillStopRoutes.contains(feedId))
				return true;
		}

		for (int i = 0; i < RealtimeFeed.tripSources.length; i += 3) {
			if (RealtimeFeed.tripSources[i].equals(feedId)) {
				if (RealtimeFeed.tripSources[i + 2] != null) {
					if (RealtimeFeed.tripSources[i + 2].contains("fillstopupdate"))
						return true;
				}
				break;
			}
		}
		return false;
	}

	//
	// Vehicle locations of a JSON vehicle position feed
	//
	public static ArrayList getVehicleLocations(String routeId, HashMap propagateVehiclesMap) {
		ArrayList busses = new ArrayList();

		String feedId = routeId.substring(0, 3);

		// The shared stop map is emptied here and gets no entries from this method.
		stopVehicles.clear();

		try {
			int wait_ms = maxWaitMs;
			if (RealtimeFeed.debug)
				wait_ms = 10000;
			JSONObject jsonFeed = getJsonVehicleFeed(feedId, wait_ms);
			if (jsonFeed == null)
				return busses;
			
			HashMap tripUpdates = getTripDirections(routeId);

			JSONArray entities = jsonFeed.getJSONArray("entity");
			for (int i = 0; i < entities.length(); i++) {
				try {
					// Entities are kept only when their trip is in the route's trip direction map.
					// A missing position, bearing or vehicle id field throws and drops that
					// entity. Speed is reported as 0.0, and the route id is the query's routeId as
					// given.
					JSONObject vehicle = entities.getJSONObject(i).getJSONObject("vehicle");
					JSONObject trip = vehicle.getJSONObject("trip");
					String tripId = trip.getString("trip_id");
					if (!tripUpdates.containsKey(tripId))
						continue;
					double lat = vehicle.getJSONObject("position").getDouble("latitude");
					double lon = vehicle.getJSONObject("position").getDouble("longitude");
					double bearing = vehicle.getJSONObject("position").getDouble("bearing");
					String vehicleId = vehicle.getJSONObject("vehicle").getString("id");

					String directionId = (String) tripUpdates.get(tripId);
					if (directionId == null)
						directionId = "0";

					try {
						int iBearing = (int) bearing;
						BusLocationInfo bus = new BusLocationInfo(vehicleId, lat, lon, Integer.parseInt(directionId), "" + 0.0, "" + iBearing, tripId);
						bus.routeId = routeId;
						busses.add(bus);
						if (propagateVehiclesMap != null && !vehicleId.isEmpty()) {
							propagateVehiclesMap.put(tripId, vehicleId);
						}
					} catch (Exception ex) {

					}
				} catch (Exception ex2) {

				}
			}
			return busses;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return busses;
	}

	public static ArrayList getVehicleLocationsForRoute(String routeId, HashMap vehicleIdMap) {
		ArrayList busses = new ArrayList();

		// Emptied before parsing, so for the merged "sea" query both parses add to the same
		// freshly cleared map and to the same vehicle id map.
		stopVehicles.clear();

		try {
			String feedId = routeId.substring(0, 3);
			String routeName = routeId.substring(3);

			// "sea" without a route name combines the kic and com feeds
			if (routeName.isEmpty() && feedId.equals("sea")) {
				busses.addAll(parseVehiclePositions("kic", vehicleIdMap));
				busses.addAll(parseVehiclePositions("com", vehicleIdMap));
				return busses;
			}
		} catch (Exception ex) {

		}
		return parseVehiclePositions(routeId, vehicleIdMap);
	}

	private static void disableSslCheck() {
		// Create a trust manager that does not validate certificate chains
		TrustManager[] trustAllCerts = new TrustManager[] { new TrustAllManager() };

		// Keep the all-trusting socket factory for the connections of the feeds that ask for it
		SSLContext sc;
		try {
			if (trustAllFactory != null)
				return;
			sc = SSLContext.getInstance("TLS");
			sc.init(null, trustAllCerts, new SecureRandom());
			trustAllFactory = sc.getSocketFactory();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reloads the trip update and vehicle feeds of every ";"-separated feed id, then waits wait_ms,
	 * until the owner is stopped. downloadFinished is false while a round is loading.
	 */
	static class FeedDownloadThread extends Thread {
		RealtimeFeed owner;
		String feeds;
		int wait_ms;

		FeedDownloadThread(RealtimeFeed owner, String feeds, int wait_ms) {
			this.owner = owner;
			this.feeds = feeds;
			this.wait_ms = wait_ms;
		}

		public void run() {
			owner.running = true;
			try {
				while (!owner.stopping) {
					// Each round loads the trip feed and then the vehicle feed of every id in
					// order, checking stopping between ids. It then sleeps wait_ms in 100 ms steps
					// so that stop() is noticed within about 100 ms; a wait_ms of 30000 is 300
					// steps.
					downloadFinished = false;
					for (String feedId : feeds.split(";")) {
						if (owner.stopping)
							break;
						owner.loadTripUpdateFeed(feedId);
						owner.loadVehicleFeed(feedId);
					}
					downloadFinished = true;
					for (int waited = 0; waited < wait_ms && !owner.stopping; waited += 100) {
						Thread.sleep(100);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// Reset on every exit, including an exception, so stop() does not keep waiting on a
			// thread that has ended.
			downloadFinished = true;
			owner.running = false;
		}
	}

	private static class TrustAllManager implements X509TrustManager {
		public void checkClientTrusted(X509Certificate[] chain, String authType) {
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType) {
		}

		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}
	}
}
