/*
 * Fetches bus data from the Bus Time API over HTTP and turns it into app structures: live vehicle
 * positions, per-stop arrival estimates rendered as HTML, plate numbers keyed by stop and
 * direction, route polylines, and (through prepareRouteData) an agency, route and stop dump
 * collected into three JSONArrays. Route IDs carry a three-character agency prefix before the
 * API's line reference, and stop keys are built as prefix + stop ID + "_" + direction. File
 * downloads run on a DownloadThread that the caller joins, and their outcome comes back through
 * the shared downloaded field rather than a return value. parseRouteAndStops writes into the
 * routes, stops, routeStops and seen-ID fields that prepareRouteData resets, so it relies on that
 * method having run. queryStopMonitoring keeps the flag map and lock it is given in fields that
 * markStopFlag later reads.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.googleplace.NearbyInfo;
import com.calretro.busquery.googleplace.NearbyQueryInfo;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquery.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusDataFetcher2 {

	/**
	 * Sent as the User-Agent header on every request this class makes.
	 */
	private static final String userAgent = "Mozilla/5.0";
	public final static String byteOrderMark = "\ufeff";


	/**
	 * Written by DownloadThread from downloadFile's result and by the fetch methods when they
	 * finish; readFeatures and downloadJsonObject read it right after the join. One instance
	 * should therefore run one download at a time, or the flag may describe another request.
	 */
	public boolean downloaded = false;
	public boolean verbose = false;
	public static int defaultLimit = 50;

	/**
	 * Appended as the key query parameter to every API URL built here.
	 */
	public static String apiKey = "YOUR_BUSTIME_API_KEY";

	/**
	 * Replaces the static key, so the change applies to all instances and to the static
	 * fetchVehicleLocations.
	 */
	public static void setApiKey( String key ) {
		try {
			apiKey = key;
		} catch( Exception e ) {}
	}

	/**
	 * Set by prepareRouteData; the value "ny2" switches parseRouteAndStops to shorter route and
	 * stop IDs and a different colour suffix.
	 */
	String agency = "";
	/**
	 * Route and stop IDs already written to routes and stops, so each appears once however many
	 * routes share it.
	 */
	HashSet seenRouteIds;
	HashSet seenStopIds;
	JSONArray routes;
	JSONArray stops;
	JSONArray routeStops;
	/**
	 * Stored by queryStopMonitoring and used by markStopFlag to guard stopFlags.
	 */
	Object lock;
	HashMap stopFlags;
	/**
	 * Demo run against the New York database: polylines for one route, ten stop-monitoring
	 * queries, then vehicles for one line.
	 */
	public static void main( String[] args ) {

		ReadBusInfoDB.initialize( "citydb/busnewyork", "En" );


		BusDataFetcher2 bf = new BusDataFetcher2();

		bf.verbose = true;
		String groupId = "0";
		// Group "0" keeps only the stop group whose id is 0; passing "*" would collect the
		// polylines of every direction group.
		ArrayList polylines = bf.fetchPolylines( "nycMTA NYCT_M22", groupId );
		System.out.println(polylines);

		// The ten identical queries below each call ResponseCache.get with the same URL before any
		// download.
		ResponseCache.enabled = true;
		ReadStopInfo.getStopInfoByRouteId( "nycMTA NYCT_B12" );

		for( int i = 0 ; i < 10 ; i++ ) {
			Object lock = new Object();
			HashMap flags = new HashMap();
			// Query format is route&stop&directionStop: the stop part loses its first three
			// characters ("MTA_307812") to become MonitoringRef, and the last "_" segment of the
			// third part ("0") is the direction matched against each visit.
			bf.queryStopMonitoring( "nycMTA NYCT_B65" + "&" + "nycMTA_307812" + "&" + "nycMTA_307812_0", flags, lock );

		}

		EstimateTimeInfo.printEstimateTime();
		String routeId = "nycMTA NYCT_M1";
		HashMap vehicleMap = new HashMap();
		// Route IDs keep the three-character agency prefix; "nycMTA NYCT_M1" splits into agency
		// "nyc" and line "MTA NYCT_M1".
		HashMap vehicles = bf.fetchVehiclesByLine( routeId, vehicleMap );
		System.out.println( vehicles + "\n" + vehicleMap );


		vehicleMap = new HashMap();

	}

	/**
	 * Downloads url into filename on a joined thread, then parses the file and returns its GeoJSON
	 * "features" array; returns null when the download flag is false or the file has no such
	 * array.
	 */
	public JSONArray readFeatures( String url, String filename ) {
		downloadInThread( url, filename );
		if( !downloaded ) return null;
		try {
			String data = FileUtil.read( filename, "UTF-8" );
			JSONObject json = new JSONObject( data );
			JSONArray features = json.getJSONArray("features");
			return features;
		} catch( Exception e ) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * Last URL handed to downloadFile or updateEstimateTimes.
	 */
	public String lastUrl = "";

	public BusDataFetcher2() {
		resultCache = new HashMap();
		nameCache = new HashMap();
		routeCache = new HashMap();
		knownIds = new HashSet();
	}


	/**
	 * Characters 11 to 15 of a stamp shaped yyyy-MM-ddTHH:mm:ss are the HH:mm part; an empty
	 * string gives "", and a non-empty one shorter than 16 characters throws.
	 */
	public String formatTime( String sGTM8Time ) {
		if( sGTM8Time.isEmpty() ) return "";
		String text = sGTM8Time.substring( 11, 16 );
		return text;
	}
	// Seconds from the first timestamp to the second (never negative); -3 if the second is too short, -1 if parsing fails.
	public static int minutesBetween( String sGTM8Time1, String sGTM8Time2 ) {

		// The second stamp needs something after the seconds (fraction or zone); the first is not
		// checked and throws outside the try if it has fewer than 19 characters.
		if( sGTM8Time2.length() <= 19 ) return -3;

		// Everything after the seconds, including any offset, is cut and "Z" added, so both stamps
		// are read as the same wall-clock zone; "T10:00:00.000-04:00" to "T10:07:30.000-04:00"
		// gives 450.
		sGTM8Time2 = sGTM8Time2.substring( 0, 19 ) + "Z";

		sGTM8Time1 = sGTM8Time1.substring( 0, 19 ) + "Z";

		SimpleDateFormat original = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss'Z'" );
		original.setTimeZone( TimeZone.getTimeZone( "GMT/UTC" ) );
		long seconds = -1;
		try {
			Date theDay = original.parse( sGTM8Time2 );
			Date lastDay = original.parse( sGTM8Time1 );
			long diff = ( theDay.getTime() - lastDay.getTime() ) / 1000;
			// An arrival already in the past yields 0, so callers' ">= 0" checks still accept it.
			if( diff < 0 ) diff = 0;
			seconds = diff;
		} catch ( Exception e ) {
			seconds = -1;
		}


		return (int) seconds;

	}
	/**
	 * Runs fetchVehicleLocations on a one-thread pool but blocks on get, so the caller still waits
	 * for the result; any failure in the task gives an empty list.
	 */
	public static ArrayList fetchVehicleLocationsInBackground( String lineNumber, HashMap map ) {


		ExecutorService executor = Executors.newFixedThreadPool(1);
		Future future = executor.submit( new VehicleLocationTask( lineNumber, map ) );

		ArrayList result = new ArrayList();
		try {
			result = (ArrayList) future.get();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Shutting the pool down lets its single worker thread end after the task.
		executor.shutdown();
		return result;


	}
	/**
	 * Returns one BusLocationInfo per active vehicle on the line and, when vehicleInfos is not
	 * null, fills it with vehicle ref to a map of stop-direction key to seconds until arrival.
	 */
	public static ArrayList fetchVehicleLocations( String routeId, HashMap vehicleInfos ) {

		String agency = routeId.substring( 0, 3 );
		String lineRef = routeId.substring( 3 );

		String param = "";
		// An empty line reference omits LineRef, so the request asks for every vehicle the key can
		// see.
		if( lineRef.isEmpty() == false ) {
			// URLEncoder writes spaces as "+", which is swapped for "%20"; "MTA NYCT_M1" becomes
			// "MTA%20NYCT_M1".
			param = "&LineRef=" + URLEncoder.encode( lineRef ).replace("+", "%20");
		}

		String url = ApiHost.urlScheme(1) + "bustime.mta.info/api/siri/vehicle-monitoring.json?key=" + apiKey + param;

		ArrayList result = new ArrayList();
		try {
			URL url2 = new URL(url);
			HttpURLConnection con = (HttpURLConnection) url2.openConnection();
			con.setRequestMethod( "GET" );
			con.setRequestProperty( "accept", "application/json" );
			con.setRequestProperty( "User-Agent", userAgent);

			int responseCode = con.getResponseCode();
			if ( responseCode == HttpURLConnection.HTTP_OK) {

				InputStream inputStream = con.getInputStream();
				InputStreamReader isr = new InputStreamReader( inputStream );
				BufferedReader in = new BufferedReader( isr );
				String inputLine;
				StringBuilder response = new StringBuilder();

				try {
					while( (inputLine = in.readLine()) != null) {
						response.append(inputLine);
					}
				} finally {
					in.close();
					isr.close();
					inputStream.close();
					con.disconnect();
				}

				JSONObject result2 = new JSONObject( response.toString() );
				// Only the first VehicleMonitoringDelivery element is read.
				JSONArray children = result2.getJSONObject( "Siri").
					getJSONObject( "ServiceDelivery").
					getJSONArray( "VehicleMonitoringDelivery");

				String responseTimestamp = "";
				if( children.length() > 0 ) {
					JSONArray activities = children.getJSONObject(0).getJSONArray("VehicleActivity");
					for( int i = 0;i < activities.length(); i++ ) {
						// Each activity has its own try, so one malformed vehicle is skipped while
						// the others are still returned.
						try {

							JSONObject node = activities.getJSONObject(i);
							JSONObject journey = node.getJSONObject("MonitoredVehicleJourney");
							String vehicleRef = journey.getString("VehicleRef");
							String journeyRef = journey.getString("LineRef");
							JSONObject vehicleLocation = journey.getJSONObject("VehicleLocation");
							double latitude = vehicleLocation.getDouble("Latitude");
							double longitude = journey.getJSONObject("VehicleLocation").getDouble("Longitude");
							// Computes 450 minus the bearing, wrapped below 360: bearing 90
							// becomes 0, 0 becomes 90 and 270 becomes 180; for bearings from 0 up
							// to 360 the result stays between 0 and 359.
							int bearing = 450 - Double.valueOf( journey.getDouble("Bearing") ).intValue();
							if( bearing >= 360 ) bearing -= 360;
							int directionRef = journey.getInt( "DirectionRef" );

							// Keeps the last "_" segment, so a ref such as "MTA NYCT_7582" becomes
							// "7582".
							String[] split = vehicleRef.split("_");
							if( split.length > 0 ) {
								vehicleRef = split[split.length - 1 ];
							}

							BusLocationInfo info = new BusLocationInfo( vehicleRef, latitude, longitude, directionRef, "", bearing + "" );
							// The route ID is rebuilt as "nyc" plus the reported LineRef whatever
							// prefix the argument had.
							info.routeId = "nyc" + journeyRef;
							result.add( info );


							if( vehicleInfos != null ) {

								String stopId = "";
								try {

									stopId = journey.getJSONObject("MonitoredCall").getString( "StopPointRef" );
								} catch(Exception e) {}


								responseTimestamp = result2.getJSONObject( "Siri").getJSONObject( "ServiceDelivery").getString( "ResponseTimestamp" );
								// A missing MonitoredCall or ExpectedArrivalTime throws into the
								// per-activity catch after the vehicle was already added, so it
								// stays in the list with no estimate.
								String expectedArrivalTime = journey.getJSONObject("MonitoredCall").getString( "ExpectedArrivalTime" );

								if( expectedArrivalTime.isEmpty() == false && stopId.isEmpty() == false ) {
									int estimateTime = minutesBetween( responseTimestamp, expectedArrivalTime );
									if( estimateTime >= 0 ) {
										HashMap remaingTimeMap = (HashMap) vehicleInfos.get( vehicleRef );
										if( remaingTimeMap == null ) {
											remaingTimeMap = new HashMap();
											vehicleInfos.put( vehicleRef, remaingTimeMap );
										}
										if( remaingTimeMap != null ) {
											// Key is agency + stop + "_" + direction, e.g. "nyc" +
											// "MTA_100" + "_" + 1 gives "nycMTA_100_1"; a later
											// call for the same vehicle and key overwrites the
											// seconds.
											remaingTimeMap.put( agency + stopId + "_" + directionRef, estimateTime );
										}
									}

								}
							}
						} catch( Exception e ) {

						}
					}

				}
			} else {

				// Printed whatever the verbose setting; the empty list is returned.
				System.out.println("No file to download. Server replied HTTP code: " + responseCode);
			}

			con.disconnect();

		} catch( MalformedURLException e) {
			e.printStackTrace();
		} catch(IOException e) {
			e.printStackTrace();
		} catch( JSONException e) {
			e.printStackTrace();
		}

		return result;
	}


	/**
	 * Builds one text line per GeoJSON feature as lat,lng,name,id,description, with commas removed
	 * from name and description so each line keeps exactly five fields; lines are joined by "\n"
	 * with no trailing newline.
	 */
	public String buildSpeedCameraLines( JSONArray features ) {
		StringBuilder sb = new StringBuilder();
		try {
			int count = 0;
			for( int i = 0; i < features.length(); i++ ) {
				JSONObject obj = features.getJSONObject(i);

				// Any failing feature ends the whole loop, so count always matches i and IDs run
				// speedcamera:0, speedcamera:1 and so on.
				String id = "speedcamera:" + count;

				JSONObject geometry = obj.getJSONObject( "geometry");
				JSONArray coordinates = geometry.getJSONArray("coordinates");

				double lng = coordinates.getDouble(0);
				double lat = coordinates.getDouble(1);

				JSONObject properties = obj.getJSONObject( "properties");
				String name = properties.getString( "name" );
				boolean isStationary = properties.getBoolean( "stationary" );
				double avgCount = properties.getDouble( "avgDay" );

				// avgDay is shown with one decimal, e.g. 12.345 becomes "12.3".
				String description = "Average Tickets: " + String.format( "%.1f", avgCount ) + " / Fixed: " + isStationary;
				String line = lat + "," + lng + "," + name.replace(",", "") + "," + id + "," + description.replace(",", "" );

				if( sb.toString().isEmpty() == false ) sb.append("\n" );
				sb.append( line );

				count++;
			}
		} catch( JSONException e) {
			e.printStackTrace();
		}
		return sb.toString();
	}
	/**
	 * Creates folder if needed, downloads the feature file into a cache file inside it, writes the
	 * converted lines to filename, then deletes the cache file.
	 */
	public void downloadSpeedCameras( String folder, String filename ) {
		try {
			File folder2 = new File( folder );
			if( folder2.exists() == false ) folder2.mkdirs();

			String source = ApiHost.urlScheme(1) + "project.wnyc.org/speed-cameras/data/final-locations.geo.json";
			String cachefile = folder + "/newyorkspeedcamera.json";

			JSONArray features = readFeatures( source, cachefile );

			String cameradata = buildSpeedCameraLines( features );

			FileUtil.writeFile( filename, cameradata );


			File cachefile2 = new File( cachefile );
			// The cache file is removed only when every step before succeeded; any exception skips
			// the rest silently.
			if( cachefile2.exists() ) cachefile2.delete();
		} catch(Exception e) {}

	}

	/**
	 * Collects data[i].agency.id strings; a null object gives an empty list, and a parse error
	 * returns the IDs read before it.
	 */
	public ArrayList parseAgencyIds( JSONObject jo ) {

		ArrayList list = new ArrayList();
		if( jo == null ) return list;
		try {

			JSONArray data = jo.getJSONArray( "data");
			for( int i = 0; i < data.length(); i++ ) {
				JSONObject obj = data.getJSONObject(i);
				JSONObject agency = obj.getJSONObject( "agency");
				String id = agency.getString( "id" );
				list.add( id );
			}
		} catch( Exception e ) {
			e.printStackTrace();
		}
		if( verbose ) System.out.println( list );
		return list;
	}
	/**
	 * For each ID requests urlPrefix + ID + ".json" and gathers the "data.list" strings; every
	 * response reuses filename, overwriting the previous one.
	 */
	public ArrayList downloadStopsFor( ArrayList agencies, String urlPrefix, String filename ) {
		ArrayList result = new ArrayList();
		try {
			for( Object o : agencies ) {
				String agencyid = (String)o;

				String url = urlPrefix + URLEncoder.encode( agencyid ) + ".json?key=" + apiKey;
				JSONObject jo = downloadJsonObject( url, filename );

				// A failed download gives null here, so the outer catch ends the loop and only the
				// strings from earlier IDs are returned.
				jo = jo.getJSONObject( "data");
				ArrayList subresult = parseStringList( jo );
				result.addAll( subresult );
			}
		} catch( Exception e ) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Reads the "list" array as strings; null gives an empty list and a parse error returns what
	 * was read so far.
	 */
	public ArrayList parseStringList( JSONObject jo ) {
		ArrayList list = new ArrayList();
		if( jo == null ) return list;
		try {
			JSONArray data = jo.getJSONArray( "list");
			for( int i = 0; i < data.length(); i++ ) {
				String id = data.getString(i);
				list.add( id );
			}
		} catch( Exception e ) {
			e.printStackTrace();
		}
		if( verbose ) System.out.println( list );
		return list;

	}

	// Always returns false; callers check the downloaded flag instead.
	public boolean downloadInThread( String url, String filename ) {

		// join makes this call block until downloadFile has finished and set downloaded; an
		// interrupt returns early with the flag possibly still holding an older value.
		DownloadThread thread = new DownloadThread( this, url, filename );
		thread.start();
		try {
			thread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}


		return false;



	}
	/**
	 * Reads the five-field lines as lat,lng,name,desc,placeId into NearbyInfo entries with rating
	 * 0; empty lines are skipped, but one short or non-numeric line makes the whole result null
	 * rather than partial.
	 */
	public NearbyQueryInfo parseNearbyInfo( String data ) {

		ArrayList nearbyList = new ArrayList();
		try {
			String[] lines = data.split("\n");
			for( int i = 0; i < lines.length; i++ ) {
				String line = lines[i];
				if( line.isEmpty() == false ) {
					String[] data2 = line.split( ",") ;
					double lat = Double.parseDouble( data2[0] );
					double lng = Double.parseDouble( data2[1] );
					String name = data2[2].toString();
					String desc = data2[3].toString();
					String googlePlaceId = data2[4].toString();
					double ratings = 0;
					NearbyInfo info = new NearbyInfo( lat, lng, name, "", desc, ratings, googlePlaceId );
					nearbyList.add( info );
				}
			}
			return new NearbyQueryInfo( null, nearbyList );
		} catch( Exception e ) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns null instead of throwing for any input that parseNearbyInfo cannot handle.
	 */
	public NearbyQueryInfo tryParseNearbyInfo( String data ) {

		NearbyQueryInfo info = null;
		try {
			info = parseNearbyInfo( data );
		} catch( Exception e ) {}

		return info;

	}

	/**
	 * Downloads url into filename, parses the body and returns null unless its integer "code" is
	 * 200; an unparseable body also gives null.
	 */
	public JSONObject downloadJsonObject( String url, String filename ) {
		downloadInThread( url, filename );
		if( downloaded == false ) return null;
		JSONObject result = null;
		try {
			String data = FileUtil.read( filename, "UTF-8" );
			result = new JSONObject( data );
			// When "code" is missing the exception is caught after result was assigned, so the
			// parsed object is still returned.
			int code = result.getInt( "code" );
			if( code != 200 ) return null;
		} catch( Exception e ) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Downloads stops-for-route for the line and returns the encoded "points" strings of every
	 * polyline in direction groups whose id equals groupId, or in all of them when groupId is "*".
	 */
	public ArrayList fetchPolylines( String routeId, String groupId ) {

		ArrayList result = new ArrayList();

		try {

			String lineRef = routeId.substring( 3 );

			String url = ApiHost.urlScheme(1) + "bustime.mta.info/api/where/stops-for-route/";
			url = url + URLEncoder.encode( lineRef ) + ".json?key=" + apiKey;
			// The "+" from URLEncoder is replaced after encoding so spaces reach the server as
			// "%20".
			url = url.replace( "+", "%20" );

			downloaded = false;


			try {
				if( verbose ) System.out.println( "[BUS] Downloading ...." + url );
				URL url2 = new URL( url );
				HttpURLConnection con = (HttpURLConnection) url2.openConnection();
				con.setRequestMethod( "GET" );
				con.setRequestProperty( "accept", "application/json" );
				con.setRequestProperty( "User-Agent", userAgent);

				int responseCode = con.getResponseCode();
				if ( responseCode == HttpURLConnection.HTTP_OK) {

					InputStream inputStream = con.getInputStream();
					InputStreamReader isr = new InputStreamReader( inputStream );
					BufferedReader in = new BufferedReader( isr );
					String inputLine;
					StringBuilder response = new StringBuilder();

					try {
						while( (inputLine = in.readLine()) != null) {
							response.append(inputLine);
						}
					} finally {
						in.close();
						isr.close();
						inputStream.close();
						con.disconnect();
					}
					if( verbose ) System.out.println( response.toString() );


					JSONObject result2 = new JSONObject( response.toString() );
					result2 = result2.getJSONObject( "data");
					JSONArray groupings = result2.getJSONArray( "stopGroupings");
					for( int i = 0; i < groupings.length(); i++ ) {
						JSONObject grouping = groupings.getJSONObject(i);
						if( grouping.getString( "type").equalsIgnoreCase( "direction")) {
							JSONArray stopGroups = grouping.getJSONArray( "stopGroups");


							for( int f = 0; f < stopGroups.length(); f++ ) {
								String groupIdFound = "";
								try {
									// The id may be numeric or textual in the JSON; toString makes
									// 0 compare equal to "0", and a missing id leaves "" which
									// only "*" matches.
									groupIdFound = stopGroups.getJSONObject(f).get( "id").toString();
								} catch( Exception e ) {}


								if( groupId.equals( "*" ) || groupId.equals( groupIdFound ) ) {

									JSONArray polyLines = stopGroups.getJSONObject(f).getJSONArray( "polylines");
									for( int x = 0; x < polyLines.length(); x++ ) {
										String polyLine = polyLines.getJSONObject(x).getString( "points");
										result.add( polyLine );
									}
								}
							}
						}
					}

				} else {
					if( verbose ) System.out.println("No file to download. Server replied HTTP code: " + responseCode);
				}
				con.disconnect();
				// Set after any response that did not throw, including non-200 codes, so it means
				// the request completed rather than that data arrived.
				downloaded = true;




			} catch( MalformedURLException e) {
				e.printStackTrace();
			} catch(IOException e) {
				e.printStackTrace();
			} catch( JSONException e) {
				e.printStackTrace();
			}



		} catch( Exception e ) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Passes query as a route ID to fetchVehiclesByLine on a one-thread pool and blocks until
	 * done; a failure returns null, unlike fetchVehicleLocationsInBackground's empty list.
	 */
	public HashMap fetchVehiclesInBackground( String query, HashMap stopDirToBus ) {

		HashMap result = null;
		ExecutorService executor = Executors.newFixedThreadPool(1);



		Future future = executor.submit( new StopEstimateTask( this, query, stopDirToBus ) );


		try {
			result = (HashMap) future.get();
		} catch (Exception e) {
			e.printStackTrace();
		}


		executor.shutdown();

		return result;
	}
	/**
	 * Returns stop-direction key to a HashSet of plate numbers for vehicles reporting a distance,
	 * fills stopDirToBus with seconds until arrival, and hands EstimateTimeInfo each key's set in
	 * string form for routeId.
	 */
	public HashMap fetchPlateNumsByStop( String agencyPrefix, String routeId, String url, HashMap stopDirToBus ) {
		downloaded = false;
		HashMap stopId_plateNums = new HashMap();
		try {

			JSONArray result = new JSONArray();
			if( verbose ) System.out.println( "[BUS] Downloading ...." + url );
			HttpURLConnection con = (HttpURLConnection) new URL( url ).openConnection();
			con.setRequestMethod( "GET" );
			con.setRequestProperty( "accept", "application/json" );
			con.setRequestProperty( "User-Agent", userAgent);

			int responseCode = con.getResponseCode();
			if ( responseCode == HttpURLConnection.HTTP_OK) {
				InputStream inputStream = con.getInputStream();
				InputStreamReader isr = new InputStreamReader( inputStream );
				BufferedReader in = new BufferedReader( isr );
				String inputLine;
				StringBuilder response = new StringBuilder();

				try {
					while( (inputLine = in.readLine()) != null) {
						response.append( inputLine );
					}
				} finally {
					in.close();
					isr.close();
					inputStream.close();
					con.disconnect();
				}

				if( verbose ) System.out.println( response.toString() );
				HashMap remaingTimeMap = new HashMap();
				JSONObject result2 = new JSONObject( response.toString() );
				String responseTimestamp = result2.getJSONObject( "Siri" ).getJSONObject( "ServiceDelivery" ).getString( "ResponseTimestamp" );


				JSONArray children = result2.getJSONObject( "Siri").getJSONObject( "ServiceDelivery").getJSONArray( "VehicleMonitoringDelivery");
				if( children.length() > 0 ) {
					JSONArray activities = children.getJSONObject(0).getJSONArray("VehicleActivity");
					for( int i = 0; i< activities.length(); i++ ) {
						try {

							JSONObject node = activities.getJSONObject(i);
							JSONObject journey = node.getJSONObject("MonitoredVehicleJourney");
							String lineRef = journey.getString( "LineRef" );
							String vehicleRef = journey.getString( "VehicleRef" );

							String presentDistances = "";
							String stopId = "";
							String directionRef = "";
							// The three reads share one try in this order, so a vehicle without
							// PresentableDistance also keeps an empty stopId and is skipped, while
							// a missing DirectionRef leaves a key ending in "_".
							try {
								presentDistances = journey.getJSONObject("MonitoredCall").getJSONObject("Extensions").getJSONObject("Distances").getString("PresentableDistance");
								stopId = journey.getJSONObject("MonitoredCall").getString( "StopPointRef" );
								directionRef = journey.getString( "DirectionRef" );
							} catch(Exception e) {}

							if( stopId.isEmpty() == false && presentDistances.isEmpty() == false ) {
								try {
									String stopidPref = agencyPrefix + stopId;
									String plateNum = presentDistances;
									String[] ss = vehicleRef.split("_");
									if( ss.length > 0 ) {
										plateNum = ss[ ss.length - 1 ];
									}
									if( stopDirToBus != null ) {
										try {
											String expectedArrivalTime = journey.getJSONObject("MonitoredCall").getString( "ExpectedArrivalTime" );
											if( expectedArrivalTime.isEmpty() == false ) {
												int remainTime = minutesBetween( responseTimestamp, expectedArrivalTime );

												if( remainTime >= 0 ) {
													if( stopDirToBus != null ) {
														// Several vehicles heading for the same stop and
														// direction overwrite each other, so the value comes
														// from the last activity in the response, not the
														// soonest.
														stopDirToBus.put( stopidPref + "_" + directionRef, remainTime );
													}
												}

											}
										} catch(Exception e) {}
									}
									// Plates accumulate per key; duplicates collapse because the
									// set holds each string once.
									HashSet set = (HashSet) stopId_plateNums.get( stopidPref + "_" + directionRef );
									if( set == null ) {
										set = new HashSet();
										set.add( plateNum );
										stopId_plateNums.put( stopidPref + "_" + directionRef, set );
									} else {
										set.add( plateNum );
									}
									// Stores the set's string form, e.g. "[7582, 7601]", rebuilt
									// each time a plate is added.
									remaingTimeMap.put( stopidPref + "_" + directionRef, set.toString() );
								} catch( Exception e ) {
									continue;

								}
							}



						} catch( Exception e ) {

						}
					}
				}
				// Cleared and replaced only after a 200 response; other codes leave the stored
				// plate data for the route as it was.
				EstimateTimeInfo.clearPlateNum( routeId );
				EstimateTimeInfo.setEstimatePlateNum( routeId, remaingTimeMap );
				if( verbose ) System.out.println( "StopIdPlateNumMap: " + remaingTimeMap );
			} else {
				if( verbose ) System.out.println( "No file to download. Server replied HTTP code: " + responseCode );
			}
			con.disconnect();
			downloaded = true;


		} catch( MalformedURLException e) {
			e.printStackTrace();
		} catch( IOException e) {
			e.printStackTrace();
		} catch( JSONException e) {
			e.printStackTrace();
		}
		return stopId_plateNums;
	}
	/**
	 * Splits routeId into a three-character agency prefix and the line reference, and queries
	 * vehicle monitoring for that line through fetchPlateNumsByStop.
	 */
	public HashMap fetchVehiclesByLine( String routeId, HashMap stopDirToBus ) {

		String agency = routeId.substring(0, 3);
		String lineRef = routeId.substring(3);


		String url = ApiHost.urlScheme(1) + "bustime.mta.info/api/siri/vehicle-monitoring.json?LineRef=" + URLEncoder.encode( lineRef ).replace( "+", "%20" ) + "&key=" + apiKey;

		return fetchPlateNumsByStop( agency, routeId, url, stopDirToBus );

	}

	HashMap resultCache;
	HashMap nameCache;
	HashMap routeCache;
	HashSet knownIds;

	/**
	 * Returns false unless query has exactly three "&" parts; otherwise requests stop monitoring
	 * for the stop and reports updateEstimateTimes' result.
	 */
	public boolean queryStopMonitoring( String query, HashMap _stopFlags, Object _lock ) {

		stopFlags = _stopFlags;
		lock = _lock;

		String[] ss = query.split("&");
		if( ss.length != 3 ) return false;

		String routeId = ss[0];
		String stopId = ss[1];
		String directionStopId = ss[2];

		String agency = routeId.substring( 0, 3 );
		String lineRef = routeId.substring( 3 );

		String url = ApiHost.urlScheme(1) + "bustime.mta.info/api/siri/stop-monitoring.json";

		// ApiParams.getSuffix is inserted after the path and before the query string.
		url = url + ApiParams.getSuffix();
		url = url + "?MonitoringRef=" + URLEncoder.encode( stopId.substring( 3 ) ).replace( "+", "%20" );

		url = url + "&key=" + apiKey;

		boolean ok = updateEstimateTimes( query, agency, url, directionStopId );

		// The flag is marked whether or not the update succeeded, and only when both a map and a
		// lock were passed.
		if( stopFlags != null && lock != null ) markStopFlag( query );

		return ok;
	}
	/**
	 * Only entries already in the map are set to 1; a query the caller did not register beforehand
	 * is never added.
	 */
	public void markStopFlag( String query ) {
		synchronized( lock ) {
			Integer obj = (Integer) stopFlags.get( query );
			if( obj != null ) {
				stopFlags.put( query, Integer.valueOf( 1 ) );
			}
		}
	}
	/**
	 * Gets the stop-monitoring JSON from ResponseCache or the network, then renders up to three
	 * visits of the query's line and direction as HTML and stores it with the earliest wait in
	 * EstimateTimeInfo.
	 */
	public boolean updateEstimateTimes( String query, String agency, String url, String directionStopId ) {


		lastUrl = url;

		boolean result = false;
		downloaded = false;
		try {
			new JSONArray();

			String text = ResponseCache.get( url );

			// A null cache result means a download; only 200 bodies are put back into the cache.
			if( text == null ) {
				if( verbose ) System.out.println( "[BUS] Downloading ...." + url );
				HttpURLConnection con = (HttpURLConnection) new URL( url ).openConnection();
				con.setRequestMethod( "GET" );
				con.setRequestProperty( "accept", "application/json" );
				con.setRequestProperty( "User-Agent", userAgent);

				int responseCode = con.getResponseCode();
				if ( responseCode == HttpURLConnection.HTTP_OK) {
					InputStream inputStream = con.getInputStream();
					InputStreamReader isr = new InputStreamReader( inputStream );
					BufferedReader in = new BufferedReader( isr );
					String inputLine;
					StringBuilder response = new StringBuilder();

					try {
						while( (inputLine = in.readLine()) != null) {
							response.append( inputLine );
						}
					} finally {
						in.close();
						isr.close();
						inputStream.close();
						con.disconnect();
					}
					if( verbose ) System.out.println( response.toString() );

					text = response.toString();
					ResponseCache.put( url, text );
				} else {
					if( verbose ) System.out.println( "No file to download. Server replied HTTP code: " + responseCode );
				}

				con.disconnect();

			}

			// Non-200 responses return false with downloaded still false.
			if( text == null ) return false;

			String[] qq = query.split("&");

			String qlineRef = "";
			String lineRef = "";
			String qdirectionStopId = "";
			String directionRef = "";
			if( qq.length == 3 ) {
				qlineRef = qq[0];
				lineRef = qlineRef.substring(3);

				String qstopId = qq[1];
				qdirectionStopId = qq[2];
				// The direction is the last "_" segment of the third query part: "nycMTA_307812_0"
				// gives "0".
				String[] ss = qdirectionStopId.split("_");
				if( ss.length > 0 ) {
					directionRef = ss[ss.length - 1 ];
				}

				// Called with -1 and nulls before parsing; the call after the loop supplies the
				// real text and time.
				EstimateTimeInfo.insertSingaporeEstimateTime( qlineRef, qdirectionStopId, null, null, null, -1, null );
			}

			JSONObject result2 = new JSONObject( text );

			String responseTimestamp = result2.getJSONObject( "Siri" ).getJSONObject( "ServiceDelivery" ).getString( "ResponseTimestamp" );

			JSONArray children = result2.getJSONObject( "Siri").getJSONObject( "ServiceDelivery").getJSONArray( "StopMonitoringDelivery");
			if( children.length() > 0 ) {

				JSONArray visits = null;
				try {

					// A delivery without MonitoredStopVisit returns false and skips the final
					// insert.
					visits = children.getJSONObject(0).getJSONArray("MonitoredStopVisit");

				} catch( Exception e ) {

				}

				if( visits == null ) return false;


				StringBuilder sb = new StringBuilder();
				StringBuilder sb2 = new StringBuilder();
				int count = 0;

				// 99999 marks no timed visit and is turned into -1 after the loop.
				int firstMin = 99999;

				for( int i = 0; i< visits.length(); i++ ) {
					// count grows only for visits that passed the line and direction filters, so
					// at most three matching buses are rendered.
					if( count >= 3 ) {

						break;
					}

					JSONObject node = visits.getJSONObject( i );

					JSONObject journey = node.getJSONObject( "MonitoredVehicleJourney");
					String foundNumber = journey.getString( "LineRef");

					if( foundNumber.equals( lineRef ) == false ) {
						continue;
					}

					String foundDirectionRef = journey.getString( "DirectionRef" );
					if( foundDirectionRef.equals( directionRef ) == false ) {
						continue;
					}

					String destination = "";
					try {
						destination = journey.getString( "DestinationName" );
						destination = Util.toCap(destination);
					} catch(Exception e) {}

					String expectedArrivalTime = "";
					try {
						expectedArrivalTime = journey.getJSONObject("MonitoredCall").getString( "ExpectedArrivalTime" );
					} catch(Exception e) {

					}

					// -3 marks a visit with no expected arrival; minutesBetween can also return a
					// negative value, and every negative goes to the untimed branch below.
					int duration = -3;

					if( expectedArrivalTime.isEmpty() == false ) {
						duration = minutesBetween( responseTimestamp, expectedArrivalTime );
					}


					String presentableDistances = "";
					try {
						presentableDistances = journey.getJSONObject("MonitoredCall").getJSONObject("Extensions").getJSONObject("Distances").getString("PresentableDistance");
					} catch(Exception e) {

					}
					// The distance text is escaped and shown in bold blue; an empty distance still
					// yields the empty styled span.
					presentableDistances = "<b><font color=\"#0000aa\">" + presentableDistances.replace( "<", "&lt;" ) + "</font></b>";
					String windshieldPresentableDistance = "";
					try {
						windshieldPresentableDistance = journey.getJSONObject("MonitoredCall").getJSONObject("Extensions").getJSONObject("Capacities").get("EstimatedPassengerCount").toString();
					} catch(Exception e) {
					}
					if( windshieldPresentableDistance.isEmpty() == false ) {
						// A count of "1" reads "1 passenger on bus", any other value uses the
						// plural.
						windshieldPresentableDistance = windshieldPresentableDistance + ( windshieldPresentableDistance.equals("1") ? " passenger" : " passengers" ) + " on bus";
						presentableDistances += ", " + windshieldPresentableDistance + "";
					}
					String vehicleRef = "";
					try {
						vehicleRef = journey.getString( "VehicleRef" );

						String split[] = vehicleRef.split("_");
						if( split.length > 0 ) {
							vehicleRef = split[split.length - 1 ];
						} else {
							vehicleRef = "";
						}
					} catch(Exception e) {}

					vehicleRef = vehicleRef.replace("", "");

					String progressRate = "";
					String aimedDepartureTime = "";
					try {
						// Both reads share one try: with no OriginAimedDepartureTime both stay
						// empty, and a missing ProgressRate after it leaves the layover wording.
						aimedDepartureTime = journey.getString( "OriginAimedDepartureTime" );
						progressRate = journey.getString( "ProgressRate" );
					} catch(Exception e) {}

					if( aimedDepartureTime.isEmpty() == false ) {
						String tt = formatTime( aimedDepartureTime );
						// "noProgress" means the bus is still at the terminal; any other rate is
						// treated as a scheduled layover.
						if( progressRate.equals( "noProgress" ) ) {
							tt = ", At terminal, expected to depart at " + tt + " ";
						} else {
							tt = ",+ scheduled layover, depart terminal at " + tt + " ";
						}
						aimedDepartureTime = tt;
					}

					String html = "";
					String layover = "";
					if( duration >= 0 ) {
						// Seconds are floored to whole minutes and written back: 450 gives min 7
						// and duration 420, so firstMin holds whole-minute seconds.
						int min = duration / 60;
						String arrivalTime = formatTime( expectedArrivalTime );
						duration = min * 60;
						// The first rendered visit gets large type and, further down, the
						// destination header; later ones are compact and also add a minutes chip
						// to the layover line.
						if( count == 0 ) {
							html = "●<b><font color=\"#0000aa\"><big><big>" + (min==0?"Now":min) + "</big></big>" + ( min == 0 ? "" : " min" ) + "</font></b>";
							html += " (" + ( vehicleRef.isEmpty() ? "" : ( "Veh:" + vehicleRef + " " ) ) + presentableDistances + aimedDepartureTime + ", Arrival at: " + arrivalTime + ")";
						} else {
							html = "●<b><font color=\"#0000aa\">" + (min==0?"Now":(min+" min")) + "</font></b>";
							html += " (" + ( vehicleRef.isEmpty() ? "" : ( "Veh:" + vehicleRef + " " ) ) + presentableDistances + aimedDepartureTime + ", Arrival at: " + arrivalTime + ")";
						}
						if( count > 0 ) {
							layover = "<font color=\"#007700\">●</font><b><font color=\"#000077\"> " + min + "min</font></b>";
						}
					} else {
						html = "●(" + ( vehicleRef.isEmpty() ? "" : ( "Veh:" + vehicleRef + " " ) ) + presentableDistances + aimedDepartureTime + ")";
					}

					if( duration >= 0 ) {
						if( duration < firstMin ) firstMin = duration;
					}


					if( html.isEmpty() == false ) {
						// count is 0 only for the first matching visit, so the destination appears
						// once at the top.
						if( count == 0 && destination.isEmpty() == false ) {
							html = "To " + destination + "<br>" + html;
						}
						if( sb.toString().isEmpty() == false ) sb.append( "<br>" );
						sb.append( html );
					}
					if( layover.isEmpty() == false ) {
						if( sb2.toString().isEmpty() == false ) sb2.append( "&emsp;" );
						sb2.append( layover );
					}
					count++;
				}
				if( firstMin == 99999 ) firstMin = -1;
				// Visits are joined with "<br>", and the layover chips are appended inside an HTML
				// comment after them.
				EstimateTimeInfo.insertSingaporeEstimateTime( qlineRef, directionStopId, null, "", "", firstMin, sb.toString() + ( "<!-- " + sb2.toString() + " -->") );
			}
			// True also when StopMonitoringDelivery is empty, in which case only the placeholder
			// call above was made.
			result = true;
			downloaded = true;
		} catch(MalformedURLException e) {
			e.printStackTrace();
		} catch(IOException e) {
			e.printStackTrace();
		} catch( JSONException e) {
			e.printStackTrace();
		}
		return result;


	}

	/**
	 * Resets the accumulators, then chains three downloads: agencies with coverage, route IDs for
	 * each agency, and stops-for-route for each route, each step caching into its own file under
	 * folder. The collected arrays are put under "result" in the caller's objects, and true is
	 * returned whatever happened.
	 */
	public boolean prepareRouteData( String agency, String folder, JSONObject stopsResult, JSONObject routeStopsResult, JSONObject routesResult ) {
		verbose = true;
		this.agency = agency;
		routeStops = new JSONArray();
		stops = new JSONArray();
		routes = new JSONArray();
		seenStopIds = new HashSet();
		seenRouteIds = new HashSet();

		String agencyFile = folder + "/Agency" + agency + ".json";
		String agencyRouteFile = folder + "/AgencyRoute" + agency + ".json";
		String routeStopFile = folder + "/RouteStop" + agency + ".json";

		ArrayList agencyIds = parseAgencyIds( downloadJsonObject( ApiHost.urlScheme(1) + "bustime.mta.info/api/where/agencies-with-coverage.json?key=" + apiKey, agencyFile ) );
		ArrayList routeIds = downloadStopsFor( agencyIds, ApiHost.urlScheme(1) + "bustime.mta.info/api/where/route-ids-for-agency/", agencyRouteFile );
		downloadStops( routeIds, ApiHost.urlScheme(1) + "bustime.mta.info/api/where/stops-for-route/", routeStopFile );

		try {
			stopsResult.put( "result", stops );
			routeStopsResult.put( "result", routeStops );
			routesResult.put( "result", routes );
		} catch( JSONException e ) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Despite its parameter name, the list holds route IDs; each response is parsed into the
	 * shared arrays, and a failed download gives null, which parseRouteAndStops ignores, so the
	 * loop goes on with the next route.
	 */
	public void downloadStops( ArrayList agencies, String urlPrefix, String filename ) {
		try {
			for( Object o : agencies ) {
				String agencyid = (String)o;

				String url = urlPrefix + URLEncoder.encode( agencyid ) + ".json?key=" + apiKey;
				JSONObject jo = downloadJsonObject( url, filename );

				parseRouteAndStops( jo );
			}
		} catch( Exception e ) {
			e.printStackTrace();
		}
	}


	/**
	 * Copies the body of a 200 response into filename and returns true only after the full copy;
	 * any URL containing "https" goes to downloadHttpsFile instead.
	 */
	public boolean downloadFile( String url, String filename ) {

		lastUrl = url;
		boolean ok = false;
		// The replacement applies to the whole URL, so every "+" becomes "%20".
		url = url.replace("+", "%20" );

		if( url.contains("https") ) return downloadHttpsFile( url, filename );

		try {

			if( verbose ) System.out.println( "[BUS] Downloading ...." + url );
			HttpURLConnection con = (HttpURLConnection) new URL( url ).openConnection();
			con.setRequestMethod( "GET" );
			con.setRequestProperty( "User-Agent", userAgent);

			int responseCode = con.getResponseCode();
			if ( responseCode == HttpURLConnection.HTTP_OK) {
				InputStream inputStream = con.getInputStream();

				FileOutputStream outputStream = new FileOutputStream( filename );
				byte[] buffer = new byte[ 8192 ];

				int len;
				try {
					// read returns -1 at end of stream, which ends the copy loop.
					while( ( len = inputStream.read( buffer ) ) > 0 ) {
						outputStream.write( buffer, 0, len );
					}
				} finally {
					outputStream.close();
					inputStream.close();
					con.disconnect();
				}
				ok = true;

				if( verbose ) System.out.println("File downloaded to " + filename );
			} else {
				if( verbose ) System.out.println("No file to download. Server replied HTTP code: " + responseCode);
			}
			con.disconnect();


		} catch( MalformedURLException e) {
			e.printStackTrace();
		} catch(IOException e) {
			e.printStackTrace();
		}


		return ok;
	}
	/**
	 * Same copy logic as downloadFile over an HttpsURLConnection; a non-200 response leaves
	 * filename untouched and returns false.
	 */
	public boolean downloadHttpsFile( String url, String filename ) {

		url = url.replace("+", "%20");
		boolean ok = false;
		try {


			if( verbose ) System.out.println( "[BUS] Downloading ...." + url );

			HttpsURLConnection con = (HttpsURLConnection) new URL( url ).openConnection();
			con.setRequestMethod( "GET" );
			con.setRequestProperty( "User-Agent", userAgent);

			int responseCode = con.getResponseCode();
			if ( responseCode == HttpURLConnection.HTTP_OK) {
				InputStream inputStream = con.getInputStream();

				FileOutputStream outputStream = new FileOutputStream( filename );
				byte[] buffer = new byte[ 8192 ];

				int len;
				try {
					while( ( len = inputStream.read( buffer ) ) > 0 ) {
						outputStream.write( buffer, 0, len );
					}
				} finally {
					outputStream.close();
					inputStream.close();
					con.disconnect();
				}
				ok = true;

				if( verbose ) System.out.println( "File downloaded to " + filename );
			} else {
				if( verbose ) System.out.println( "No file to download. Server replied HTTP code: " + responseCode );
			}



			con.disconnect();
		} catch( MalformedURLException e) {
			e.printStackTrace();
		} catch(IOException e) {
			e.printStackTrace();
		}

		return ok;
	}

	/**
	 * Turns one stops-for-route response into rows in routes, routeStops and stops; a null object
	 * does nothing, and any exception ends this route with the rows already added kept.
	 */
	public void parseRouteAndStops( JSONObject jo ) {

		if( jo == null ) return;
		try {
			ArrayList list = new ArrayList();

			JSONObject data = jo.getJSONObject("data");


			HashMap hashMap = new HashMap();

			JSONArray stops2 = data.getJSONArray( "stops");
			for( int i = 0; i< stops2.length(); i++ ) {
				JSONObject obj = stops2.getJSONObject(i);
				String stopId = obj.getString( "id" );
				String name = obj.getString( "name" ).replace(",", "");
				if( agency.equals( "ny2") == false ) name = name + "#" + stopId;

				String lat = obj.get( "lat").toString();
				String lon = obj.get( "lon").toString();
				String value = name + "@" + lat + "@" + lon;

				hashMap.put( stopId, value );
			}


			JSONObject route = data.getJSONObject( "route" );
			String routeId = route.getString( "id" );

			String routeColor = "";
			try {
				routeColor = route.getString( "color" );
			} catch( Exception e ) {

			}
			String routeTextColor = "";
			try {
				routeTextColor = route.getString( "textColor" );
			} catch( Exception e ) {

			}

			String busColors = "";
			// A colour suffix is added only when both colours are present: "##Bus#" + colour for
			// "ny2", otherwise "##C#" + colour + "#" + text colour.
			if( routeColor.isEmpty() == false && routeTextColor.isEmpty() == false ) {
				if( agency.equals( "ny2") ) busColors = "##Bus#" + routeColor;
				else busColors =  "##C#" + routeColor + "#" + routeTextColor;
			}
			String shortName = route.getString( "shortName" ).replace(",", "");
			String longName = route.getString( "longName" ).replace(",", "");

			String goDirectionName = "";
			String backDirectionName = "";

			JSONArray stopGroupings = data.getJSONArray( "stopGroupings");
			for( int i = 0; i< stopGroupings.length(); i++ ) {
				JSONObject obj = stopGroupings.getJSONObject(i);
				String type = obj.getString( "type" );

				if( type.equalsIgnoreCase( "direction") == false ) continue;
				JSONArray stopGroups = obj.getJSONArray( "stopGroups");
				for( int f = 0; f < stopGroups.length(); f++ ) {
					int id = -1;
					String stopName = "";
					try {
						id = stopGroups.getJSONObject(f).getInt( "id" );
						try {

							JSONObject name = stopGroups.getJSONObject(f).getJSONObject( "name");
							stopName = name.getString( "name" );
						} catch( Exception e ) {}
					} catch( Exception e ) {}
					// A group with a missing id or name is logged but still processed with id -1
					// or an empty name.
					if( stopName.isEmpty() || id == -1 ) {
						System.out.println( "***************** EMPTY name and id:" + routeId );
					}

					JSONArray stopIds = stopGroups.getJSONObject(f).getJSONArray( "stopIds");
					for( int z = 0; z < stopIds.length(); z++ ) {
						String stopId = stopIds.getString(z);
						// Entries are "group@sequence@stop" with a 1-based sequence, e.g.
						// "1@3@MTA_100" for the third stop of group 1.
						String stopInfo = id + "@" + (z+1) + "@" + stopId;
						list.add( stopInfo );
					}
					// Group 0 names the back direction and every other id names the go direction;
					// with several non-zero groups the last one wins.
					if( id == 0 ) {
						backDirectionName = stopName.replace(",", "");
					} else {
						goDirectionName = stopName.replace(",", "");
					}
				}
			}
			if( agency.equals( "ny2") ) {
				// For "ny2", "MTA NYCT_M1" becomes "M1" and "MTABC_Q10" becomes "Q10".
				routeId = routeId.replace( "MTA NYCT_", "" ).replace( "MTABC_", "" );
			}
			if( seenRouteIds.contains( routeId ) == false ) {
				JSONObject obj = new JSONObject();
				obj.put( "routeId", routeId );
				obj.put( "name", shortName );
				obj.put( "departure", goDirectionName );
				// The back direction name and the long name are joined with "@@".
				obj.put( "destination", backDirectionName + "@@" + longName );
				obj.put( "english", shortName + busColors );
				obj.put( "departureen", goDirectionName );
				obj.put( "destinationen", backDirectionName );
				routes.put( obj );
				seenRouteIds.add( routeId );
			}

			for( int i = 0; i<list.size(); i++ ) {
				String stopInfo = (String) list.get(i);
				String[] data2 = stopInfo.split( "@" );
				String stopId = data2[2];
				String stopValue = (String) hashMap.get( stopId );
				// A stop listed in a group but absent from the response's stops array is logged
				// and left out.
				if( stopValue == null ) {
					System.out.println( "Can't find, RouteId=" + routeId + ", stopId=" + stopId );
					continue;
				}
				String[] stopData = stopValue.split( "@");
				String name = stopData[0];
				String lat = stopData[1];
				String lng = stopData[2];

				int direction = 0;
				int seqNo = 0;
				direction = Integer.parseInt( data2[0] );
				seqNo = Integer.parseInt( data2[1] );

				if( agency.equals( "ny2") ) {
					// The lookup above uses the raw stop ID, so this shortening must stay after
					// it.
					stopId = stopId.replace( "MTA_", "" );
				}

				JSONObject obj = new JSONObject();
				obj.put( "goBack", direction );
				obj.put( "seqNo", seqNo );
				obj.put( "routeId", routeId );
				obj.put( "stationNameZh", name );
				// Station IDs combine stop and direction, e.g. "100" in group 1 gives "100_1".
				obj.put( "stationId", stopId + "_" + direction );
				obj.put( "longitude", lng );
				obj.put( "latitude", lat );
				obj.put( "stopLocationId", stopId );
				obj.put( "stationEn", name );
				// routeStops gets one row per stop on each route, while stops keeps only the first
				// name and coordinates seen for each stop ID.
				routeStops.put( obj );

				if( seenStopIds.contains( stopId ) == false ) {
					JSONObject obj2 = new JSONObject();
					obj2.put( "id", stopId );
					obj2.put( "lon", lng );
					obj2.put( "lat", lat );
					obj2.put( "name", name );
					obj2.put( "english", name );
					stops.put( obj2 );
					seenStopIds.add( stopId );
				}
			}

		} catch( Exception e ) {
			e.printStackTrace();
		}

	}

	/**
	 * Runs downloadFile for its owner and writes the result into the owner's downloaded field; the
	 * join in downloadInThread makes that write visible to the caller.
	 */
	static class DownloadThread extends Thread {
		BusDataFetcher2 owner;
		String url;
		String filename;

		DownloadThread( BusDataFetcher2 owner, String url, String filename ) {
			this.owner = owner;
			this.url = url;
			this.filename = filename;
		}

		public void run() {
			owner.downloaded = owner.downloadFile( url, filename );
		}
	}

	/**
	 * Callable that runs the static fetchVehicleLocations, for use with an executor.
	 */
	static class VehicleLocationTask implements Callable<ArrayList> {
		String lineNumber;
		HashMap map;

		VehicleLocationTask( String lineNumber, HashMap map ) {
			this.lineNumber = lineNumber;
			this.map = map;
		}

		public ArrayList call() {
			return fetchVehicleLocations( lineNumber, map );
		}
	}

	/**
	 * Callable that hands query to fetchVehiclesByLine as the route ID.
	 */
	static class StopEstimateTask implements Callable<HashMap> {
		BusDataFetcher2 owner;
		String query;
		HashMap stopDirToBus;

		StopEstimateTask( BusDataFetcher2 owner, String query, HashMap stopDirToBus ) {
			this.owner = owner;
			this.query = query;
			this.stopDirToBus = stopDirToBus;
		}

		public HashMap call() {
			return owner.fetchVehiclesByLine( query, stopDirToBus );
		}
	}
}
