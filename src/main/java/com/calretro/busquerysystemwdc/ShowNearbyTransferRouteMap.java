/*
 * Shows bus stops near a focus point on a Google Map, grouped into lettered transfer platforms,
 * and loads a platform's stops into the MainNearStop list when its marker is tapped.
 * showNearStopMapByGroup widens the search radius until stops appear, falling back to a city
 * centre or the nearest stop for listed cities. It optionally keeps only routes through a named
 * stop, sorts by distance and groups stops with getTransferRouteStopInfo. makeStopMarker then
 * redraws the markers, the radius circle and the label. Map taps and the search-area button reset
 * mFocusLat/mFocusLog and rerun the same path, and the marker tap sets mSelectedStopInfo, which
 * the bike, attraction, street view and walk-path buttons read.
 */
package com.calretro.busquerysystemwdc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.GPSDistance;
import com.calretro.busquery.util.LocationInfo;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystemwdc.image.IconGenerator;
import com.calretro.busquerysystemwdc.nearby.NearbyActivity;
import com.calretro.busquerysystemwdc.nearby.NearbyTypes;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.InfoWindowAdapter;
import com.google.android.gms.maps.GoogleMap.OnCameraMoveListener;
import com.google.android.gms.maps.GoogleMap.OnMapClickListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class ShowNearbyTransferRouteMap {
	Context mContext;
	Activity mActivity;
	String mLanguage;
	TextView mTvRadius;
	
	// 原始位置
	double oriLat;
	/**
	 * Start point for walk-path planning; it moves only when the search falls back to a city
	 * centre or nearest stop, not when the user taps or pans to a new focus.
	 */
	double oriLog;
	
	/**
	 * Current search centre; the map-click and search-area handlers overwrite it before searching
	 * again, and the camera listener measures distance from it.
	 */
	double mFocusLat;
	double mFocusLog;
	
	Button mBtnSearchArea;
	MainNearStop mMainNearStop;
	AdView mAdView;
	
	GoogleMap mMap;
	/**
	 * Stored with mShowCenter so setPassStopName can redraw with the arguments of the last
	 * showNearStopMapByGroup call.
	 */
	Boolean mMoveCamera;
	
	/**
	 * Kept in a field so the confirm button's listener can dismiss the dialog built in
	 * showNoStopOnMapAlertMessage.
	 */
	AlertDialog dialog;
	/**
	 * Text of the centre marker; null means no centre marker is drawn, as after a map tap or area
	 * search.
	 */
	String mShowCenter;
	
	/**
	 * Limits the no-stop alert to the first empty result of this instance.
	 */
	boolean bFirstTime = true;
	
	/**
	 * First stop of the last tapped platform; it stays null until a platform marker is tapped, so
	 * the four nearby buttons do nothing before that.
	 */
	StopInfo mSelectedStopInfo = null;
	
	/**
	 * Filtered stops sorted by distance from the focus; the marker click listener searches it by
	 * platform letter.
	 */
	ArrayList<StopInfo> stopInfoList;
	/**
	 * Maps a group key (stop name plus bearing or goBack suffix) to the stops of one platform.
	 */
	HashMap<String, ArrayList<StopInfo>> transferRouteStopInfo;
	LatLng transferRouteCenter;
	
	// null: 不過濾路線
	// other: 只顯示有經過 mPassStopName 站牌的路線
	String mPassStopName = null;
	
	/**
	 * The search-area button starts hidden and appears only after the camera moves more than 100 m
	 * from the focus.
	 */
	public ShowNearbyTransferRouteMap(Context context, Activity activity, 
			String language, double focusLat, double focusLog, TextView tvRadius, 
			Button btnSearchArea, MainNearStop mainNearStop, AdView ad) {
		mContext = context;
		mActivity = activity;
		mLanguage = language;
		mTvRadius = tvRadius;		
		mFocusLat = focusLat;
		mFocusLog = focusLog;
		oriLat = focusLat;
		oriLog = focusLog;
		mBtnSearchArea = btnSearchArea;
		mMainNearStop = mainNearStop;
		mAdView = ad;
		mPassStopName = null;
		mBtnSearchArea.setVisibility(View.GONE);
		mBtnSearchArea.setOnClickListener(clickSearchArea);
		
		setupNearbyInfoButton();
	}
	
	/**
	 * Needs an earlier showNearStopMapByGroup call, because the redraw reuses the stored map,
	 * camera flag and centre label.
	 */
	public void setPassStopName(String stopName) {
		mPassStopName = stopName;	
		
		if(mMainNearStop != null) {
			mMainNearStop.setPassStopName(mPassStopName);
		}
		
		// 重畫 stop marker
		showNearStopMapByGroup(mMap, mMoveCamera, mShowCenter);
	}
	
	/**
	 * Runs the full search-filter-sort-group-draw path and stores its arguments for later redraws;
	 * any exception ends it silently with the map unchanged.
	 */
	public void showNearStopMapByGroup(GoogleMap googleMap, boolean moveCamera, String showCenter) {
		try {
			double focusLat = mFocusLat;
			double focusLog = mFocusLog;
			mMap = googleMap;
			mMoveCamera = moveCamera;
			mShowCenter = showCenter; 
						
			
			mMap.setOnCameraMoveListener(onCameraMove); 
			mMap.setOnMapClickListener(clickOnMap);
			mMap.setInfoWindowAdapter(adapterInfoWindow);
			// Initial radius in metres; each empty normal attempt adds 500.
			double searchRadius = 300;
			
			ArrayList<StopInfo> nearStopList;
			
			// Trace with no stops: tries at 300, 800, 1300 and 1800 m make loopCount 1 to 4. For a
			// listed city, attempt five searches 500 m around the city centre and attempt six
			// searches 500 m around the nearest stop; loopCount 6 then exits. For other cities it
			// exits after the 1800 m try, and the list stays empty.
			for(int loopCount=0;;) {
				nearStopList = Util.getTransferStopInfo(focusLat, focusLog, searchRadius, false);
				if(nearStopList == null) {
					nearStopList = new ArrayList<StopInfo>();
				}
								
				if(nearStopList.size() != 0)
					break;
				
				loopCount++;					
				if(loopCount >= 4) {
					String cityCenterLocation = null;
					String nearestStopLocation = null;
					// 這些城市找不到站牌時 會直接用該城市市中心點 再搜尋一次
					if(loopCount == 4 && Config.locateToNearestLocationCity.contains(Config.cityId.get(0))) {
						// 查出所屬 city 的市中心
						cityCenterLocation = Util.getCityCenter(Config.cityId.get(0));
						if(cityCenterLocation!=null) {									
							// The location string is split on a comma as latitude then longitude;
							// oriLat/oriLog also move, so walk paths start from the fallback
							// point.
							focusLat = Double.parseDouble(cityCenterLocation.split(",")[0]);
							focusLog = Double.parseDouble(cityCenterLocation.split(",")[1]);
							oriLat = focusLat;
							oriLog = focusLog;
							searchRadius = 500;
						} else {
							break;
						}
					} else if(loopCount == 5 && Config.locateToNearestLocationCity.contains(Config.cityId.get(0))) {
						// 查出該城市最近的站牌位置
						nearestStopLocation = Util.getNearestStopLocation(Config.cityId.get(0), focusLat, focusLog);
						if(nearestStopLocation!=null) {									
							focusLat = Double.parseDouble(nearestStopLocation.split(",")[0]);
							focusLog = Double.parseDouble(nearestStopLocation.split(",")[1]);
							oriLat = focusLat;
							oriLog = focusLog;
							searchRadius = 500;
						} else {
							break;
						}				
					} else {
						break;
					}
					
					continue;
				}
				
				searchRadius += 500;
			}			
			
			// Stores the possibly relocated focus so the circle, camera and move detection use the
			// point that produced results.
			mFocusLat = focusLat;
			mFocusLog = focusLog;
			// Copies for the anonymous comparator, which can only capture effectively final
			// locals.
			final double latFinal = focusLat;
			final double logFinal = focusLog;
						
			// 過濾掉沒有經過 mPassStopName 的路線
			stopInfoList = filteredOutRoute(nearStopList, mPassStopName);
							
			// Sorts ascending by distance from the focus; a failed distance call treats the pair
			// as equal.
			Collections.sort(stopInfoList, new Comparator<StopInfo>() {

				@Override
				public int compare(StopInfo lhs, StopInfo rhs) {
					try {
						double disLhs = GPSDistance.GetDistance(latFinal, logFinal, lhs.lat(), lhs.log());
						double disRhs = GPSDistance.GetDistance(latFinal, logFinal, rhs.lat(), rhs.log());
						if(disLhs > disRhs)
							return 1;
						else if(disLhs < disRhs)
							return -1;
						else
							return 0;
					} catch(Exception ex) {
						
					}					
					return 0;
				}
				
			});

			// Runs after sorting, so the nearest stop's group gets label A.
			getTransferRouteStopInfo();			
						
			makeStopMarker(googleMap, moveCamera, searchRadius, showCenter);
		} catch(Exception ex) {
			
		}		
	}
	
	/**
	 * Groups stopInfoList into platforms. A stop joins an existing group when a stop there has the
	 * same name and lies within 5 m; otherwise it opens a new key and takes the next letter.
	 * Example: "X" bearing N gives key "X_N" and label A; a second "X" 3 m away with bearing S
	 * joins "X_N" as A; "Y" opens a new group as B.
	 */
	public void getTransferRouteStopInfo() {
		try {
			transferRouteStopInfo = new HashMap<String, ArrayList<StopInfo>>();
			transferRouteCenter = null;
			int stopCount = 0;
			for(StopInfo stopInfo: stopInfoList) {
				String routeDir = stopInfo.bearing();		
				String stopName = stopInfo.name();
				
				// Set from the first stop, but makeStopMarker replaces this with the focus point
				// before using it.
				if(stopCount == 0 && transferRouteCenter == null) {
					transferRouteCenter = new LatLng(stopInfo.lat(), stopInfo.log());
				}
				
				if(routeDir == null || routeDir.isEmpty()) {
					routeDir = String.valueOf(stopInfo.goBack);					
				}
				
				// 站名_站牌方向
				if(!routeDir.isEmpty()) {
					stopName = stopName + "_" + routeDir;
				}
								
				boolean isSameRoute = false;
				
				// Scans every stop of every existing group, so a match overrides the
				// name-and-direction key built above.
				for(String key: transferRouteStopInfo.keySet()) {
					ArrayList<StopInfo> processStopInfoList = transferRouteStopInfo.get(key);
					for(StopInfo processStopInfo: processStopInfoList) {
						if(GPSDistance.GetDistance(processStopInfo.lat(), 
								processStopInfo.log(), stopInfo.lat(), 
								stopInfo.log()) < 5 && stopInfo.name().equals(processStopInfo.name())) {
							stopName = key;
							isSameRoute = true;
							break;
						}
					}
					
					if(isSameRoute) {
						break;
					}
				}
				
				ArrayList<StopInfo> curTransferRoiute = transferRouteStopInfo.get(stopName);		
				if(curTransferRoiute == null) {
					curTransferRoiute = new ArrayList<StopInfo>();
					// stopCount+65 gives the letter: 0 gives 'A' and 1 gives 'B'.
					stopInfo.transferPlatform = String.format("%c", stopCount+65);
					stopCount++;
					curTransferRoiute.add(stopInfo);					
					transferRouteStopInfo.put(stopName, curTransferRoiute);
				} else {					
					// 同一月台的站牌沿用相同標籤
					stopInfo.transferPlatform = curTransferRoiute.get(0).transferPlatform;
					curTransferRoiute.add(stopInfo);
				}
			}
		} catch(Exception ex) {
			
		}		
	}
	
	/**
	 * Returns early when grouping has not run or there is no map; clear() also removes the old
	 * circle, so it is redrawn below.
	 */
	public void makeStopMarker(GoogleMap googleMap, boolean moveCamera, double searchRadius, String showCenter) {
		try {
			// 出現 轉站 標示 ==========================================================
			if(transferRouteStopInfo == null) {
				return;
			}
			
			if(googleMap == null) {
				return;
			}
			
			// 清除所有標示
			googleMap.clear();
			
			// The camera target and circle centre are the focus point, not the first stop.
			transferRouteCenter = new LatLng(mFocusLat, mFocusLog);
			
			int loopCount = 0;
			
			// HashMap iteration order decides the marker draw order; loopCount ends as the number
			// of platforms drawn.
			for(String stopName: transferRouteStopInfo.keySet()) {
				ArrayList<StopInfo> curTransferRoiute = transferRouteStopInfo.get(stopName);
				
				// The marker text uses the first stop's plain name; the map key may carry a
				// direction suffix.
				stopName = curTransferRoiute.get(0).name();
				
				MarkerOptions marker = new MarkerOptions();
				double centerLat, centerLog;
				
				// 計算重心點
				ArrayList<LocationInfo> stopLocalList = new ArrayList<>();				
				for(int i=0;i<curTransferRoiute.size();i++) {						
					stopLocalList.add(new LocationInfo(((double)curTransferRoiute.get(i).lat()), ((double)curTransferRoiute.get(i).log())));
				}
				LocationInfo centralLocal;
				// The marker sits at the central coordinate of all stops in the platform.
				centralLocal = GPSDistance.GetCentralGeoCoordinate(stopLocalList);
				centerLat = centralLocal.latitude;
				centerLog = centralLocal.longitude;
				
				String transferName = curTransferRoiute.get(0).transferPlatform;
				
				// Custom Icon						
				marker.position(new LatLng(centerLat, centerLog));
				
				IconGenerator icon = new IconGenerator(mContext);
				icon.setStyle(2);
				icon.setContentPadding(2, 0, 2, 0);				
				icon.setTextSize(12);
				icon.setTextColor(Color.parseColor("#32001f"));				
				
				marker.icon(BitmapDescriptorFactory.fromBitmap(icon.makeIcon(transferName, stopName)));	
				marker.title("");
				// marker 傳參數
				marker.snippet(transferName);
				
				googleMap.addMarker(marker);
				// 出現 轉站 標示 END ==========================================================
				loopCount++;
			}
			
			// The centre marker's snippet is empty, so tapping it matches no stop and loads
			// nothing.
			if(showCenter != null) {				
				MarkerOptions marker = new MarkerOptions();
				double centerLat, centerLog;
				
				centerLat = mFocusLat;
				centerLog = mFocusLog;
								
				// Custom Icon						
				marker.position(new LatLng(centerLat, centerLog));
				
				IconGenerator icon = new IconGenerator(mContext);
				icon.setStyle(6);
				icon.setContentPadding(2, 0, 2, 0);				
				icon.setTextSize(10);
				
				marker.icon(BitmapDescriptorFactory.fromBitmap(icon.makeIcon(showCenter)));	
				marker.title("");
				// marker 傳參數
				marker.snippet("");
				
				googleMap.addMarker(marker);
			}
						
			// Registered again on every redraw, so it always reads the current stopInfoList.
			googleMap.setOnMarkerClickListener(new OnMarkerClickListener() {

				@Override
				public boolean onMarkerClick(Marker view) {
					if(view == null)
						return true;
					
					try {					
						String transferPlatform = view.getSnippet();
						ArrayList<StopInfo> nearBusStop = new ArrayList<>();
						
						// Collects all stops sharing the tapped letter; the first in sorted order
						// becomes the selection and supplies the position for the download.
						for(StopInfo stopInfo: stopInfoList) {
							if(stopInfo.transferPlatform.equals(transferPlatform)) {
								nearBusStop.add(stopInfo);
							}
						}
						
						if(nearBusStop.size() > 0) {	
							StopInfo stopInfo = nearBusStop.get(0);
							mSelectedStopInfo = stopInfo;
							showOneStopActivity(mContext, stopInfo.name(), stopInfo.lat(), stopInfo.log(), nearBusStop);
						}
					
						view.showInfoWindow();
					} catch(Exception ex) {
						
					}			
					
					// if true, 那預設的動作就不會做
					return true;
				}
				
			});
					
			// For example, a radius of 1800 gives the label "Radius: 1800m"; %.0f drops the
			// fraction.
			if(transferRouteCenter != null) {
				if(moveCamera) {
					googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(transferRouteCenter, 17f));
				}
				
				drawCircle(googleMap, transferRouteCenter, searchRadius);
								
				String info = "";
				info = String.format("%.0f", searchRadius);
				mTvRadius.setText(Translation.translation(mLanguage, "方圓" + info + "公尺內", "Radius: " + info + "m"));
			}
			
			// With no platforms the ad becomes INVISIBLE, which keeps its layout space; an ad
			// already GONE is left alone.
			if(mAdView!=null && mAdView.getVisibility() != View.GONE) {
				if(loopCount == 0) {					
					mAdView.setVisibility(View.INVISIBLE);
				} else {	
					mAdView.setVisibility(View.VISIBLE);
				}
			}
			
			// The message depends on whether a pass-through stop filter is active; both are HTML
			// because the dialog parses the text with Html.fromHtml.
			if(loopCount == 0 && bFirstTime) {
				if(mPassStopName != null) {
					showNoStopOnMapAlertMessage(
							"地圖中心附近沒有公車站牌路線會經過<font color=\"#ff0000\">"+mPassStopName+"</font> ," +
									"您可以移動地圖並在地圖上任一個位置點一下," +
									"若有搜尋到路線即會出現該位置附近有經過<font color=\"#ff0000\">"+mPassStopName+"</font>的公車站牌", 
							"There is no bus stop to <font color=\"#ff0000\">"+mPassStopName+"</font> near current location. "
							+ "You can move the map and tap any location on the map, and the bus stops near the location "
									+ "will appear if there is any route to <font color=\"#ff0000\">"+mPassStopName+"</font>");
				} else {
					showNoStopOnMapAlertMessage(
							"目前位置為中心附近沒有公車站牌,您可以移動地圖並在地圖上任一個位置點一下,即會出現該位置附近的公車站牌", 
							"There is no bus stop near current location. You can move the map and tap any "
									+ "location on the map, and the bus stop near the location will appear");
				}				
				
				bFirstTime = false;
			}
		} catch(Exception ex) {
			
		}		
	}
	
	/**
	 * Only shows the button; the search-area and map-click handlers hide it again.
	 */
	OnCameraMoveListener onCameraMove = new OnCameraMoveListener() {

		@Override
		public void onCameraMove() {
			try {
				// 移動超過 100公尺就顯示 mapview_researcharea								
				LatLng cameraPoint = mMap.getCameraPosition().target;
				if(GPSDistance.GetDistance(cameraPoint.latitude, cameraPoint.longitude,mFocusLat, mFocusLog) > 100) {
					mBtnSearchArea.setVisibility(View.VISIBLE);
				}
			} catch(Exception ex) {				
			}
		}
		
	};
	
	/**
	 * Searches again at the camera centre; moveCamera false keeps the user's view where it was
	 * panned.
	 */
	OnClickListener clickSearchArea = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// 重新搜尋 所在位置
			try {		
				
				LatLng centerPoint = mMap.getCameraPosition().target;
				// 移動後的位置 當作新的搜尋中心
				mFocusLat = centerPoint.latitude;
				mFocusLog = centerPoint.longitude;
				
				mBtnSearchArea.setVisibility(View.GONE);
				showNearStopMapByGroup(mMap, false, null);
				
				// Hides the stop list and stops downloads and queued estimate-time requests for
				// the old area.
				if(mMainNearStop != null) {					
					mMainNearStop.hide();
					mMainNearStop.stopDownloadNearStop();
					Config.downloadEstimateTime.clearDownloadQueue();
				}
			} catch(Exception ex) {
				
			}
		}		
	};
	
    
	/**
	 * Same as the search-area button, but the tapped point becomes the new focus.
	 */
	OnMapClickListener clickOnMap = new OnMapClickListener() {
		@Override
		public void onMapClick(LatLng point) {
			try {
				mFocusLat = point.latitude;
				mFocusLog = point.longitude;
				
				mBtnSearchArea.setVisibility(View.GONE);
				showNearStopMapByGroup(mMap, false, null);
				
				if(mMainNearStop != null) {					
					mMainNearStop.hide();
					mMainNearStop.stopDownloadNearStop();
					Config.downloadEstimateTime.clearDownloadQueue();
				}
			} catch(Exception ex) {
				
			}
		}
	};
	
	/**
	 * getInfoWindow returns a full inflated layout for every marker, so the map uses it as the
	 * whole window and getInfoContents is not consulted.
	 */
	InfoWindowAdapter adapterInfoWindow = new GoogleMap.InfoWindowAdapter() {

        @Override
        public View getInfoContents(Marker marker) {
        	return null;
        }

		@Override
		public View getInfoWindow(Marker marker) {
			return mActivity.getLayoutInflater().inflate(R.layout.adaptor_infowindownearstop, null);
		}
    };
    
	/**
	 * Grey 1-pixel outline with a transparent fill, with the radius in metres.
	 */
	public void drawCircle(GoogleMap googleMap, LatLng mapCenter, double radius) {
		try {			
			CircleOptions circleOptions = new CircleOptions();

			circleOptions.center(mapCenter);
			circleOptions.radius(radius);
			circleOptions.strokeColor(Color.GRAY);
			circleOptions.fillColor(Color.TRANSPARENT);
			circleOptions.strokeWidth(1);
			googleMap.addCircle(circleOptions);
		} catch(Exception ex) {
			
		}	
	}
	
	/**
	 * Acts only with a MainNearStop and a non-empty list; it clears the estimate queue before
	 * resetting the list and downloading around the given position.
	 */
	public void showOneStopActivity(Context context, String stopName, double stopLat, double stopLog, ArrayList<StopInfo> nearestBusStop) {
		try {	
			if(mMainNearStop != null) {
				if(nearestBusStop!= null && nearestBusStop.size()>0) {
					Config.downloadEstimateTime.clearDownloadQueue();
					mMainNearStop.resetNearStop(nearestBusStop);
					mMainNearStop.startDownloadNearStop(stopLat, stopLog);
				}					
			}			
		} catch(Exception ex) {				
		}
	}
	
	public void showNoStopOnMapAlertMessage(String chineseMessage, String englishMessage) {
		try {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext); 
			View dialogView = mActivity.getLayoutInflater().inflate(R.layout.adaptor_confirmdialog, null);
			alertDialog.setView(dialogView);
			
			TextView tvText = (TextView) dialogView.findViewById(R.id.tvAdaptorConfirmText);
			tvText.setText(Html.fromHtml(Translation.translation(mLanguage, chineseMessage, englishMessage)));
			
			CheckBox cbDoNotShowAgain = (CheckBox) dialogView.findViewById(R.id.cbAdaptorConfigm);
			// The do-not-show-again option is hidden, so this alert has no suppression setting.
			cbDoNotShowAgain.setVisibility(View.GONE);
		
			Button btnConfirm = (Button) dialogView.findViewById(R.id.btnAdaptorConfirm);
			btnConfirm.setText(Translation.translation(mLanguage, "我瞭解了", "I understand that"));
			btnConfirm.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// dialog is assigned by show() before the user can press this button.
					dialog.dismiss();
				}				
			});
			
			// title
			View dialogViewTitle = mActivity.getLayoutInflater().inflate(R.layout.custom_dialog_title_main, null);		
			TextView tvTitle = (TextView) dialogViewTitle.findViewById(R.id.tvCustomDialogTitleMain);
			tvTitle.setText(Translation.translation(mLanguage, "注意", "Notice"));
			alertDialog.setCustomTitle(dialogViewTitle);
			
			dialog = alertDialog.show();
		} catch(Exception ex) {
			
		}
	}
	
	/**
	 * Each button is hidden or labelled by per-city or Config switches; the bike button shows only
	 * for cities in NearbyActivity.supportedBikeCity.
	 */
	public void setupNearbyInfoButton() {
		try {
			Button btnBike = (Button) mActivity.findViewById(R.id.btnAdaptorStopMapBike);
			btnBike.setOnClickListener(clickStopBike);
			if(NearbyActivity.supportedBikeCity.contains(Config.cityId.get(0))) {
				btnBike.setText(Translation.translation(mLanguage, "附近自行\n車租借站", "Nearby\nBike"));
			} else {
				btnBike.setVisibility(View.GONE);
			}
			
			Button btnAttraction = (Button) mActivity.findViewById(R.id.btnAdaptorStopMapLandmark);
			btnAttraction.setText(Translation.translation(mLanguage, "附近\n商店資訊", "Nearby\nAttractions"));
			btnAttraction.setOnClickListener(clickNearbyAttraction);	
			if(!Config.bEnableNearbyAttraction(0)) {
				btnAttraction.setVisibility(View.GONE);
			}
			
			// 街景	
			Button btnStreetView = (Button) mActivity.findViewById(R.id.btnAdaptorStopMapStreetView);
			btnStreetView.setOnClickListener(clickStopStreetView);				
			btnStreetView.setText(Translation.translation(mLanguage, "附近\n街景", "Street\nView"));	
			if(!Config.bEnableNearbyAttraction(1)) {
				btnStreetView.setVisibility(View.GONE);
			}
			
			// 步行規劃						
			Button btnWPP = (Button) mActivity.findViewById(R.id.btnAdaptorStopWalkPath);
			if(Config.enableWalkPathPlanMap) {
				btnWPP.setVisibility(View.VISIBLE);
				btnWPP.setOnClickListener(clickStopWalkPath);				
				btnWPP.setText(Translation.translation(mLanguage, "步行\n路線規劃", "Walk\nPath"));					
			} else {
				btnWPP.setVisibility(View.GONE);
			}
		} catch(Exception ex) {
			
		}
	}
	
	OnClickListener clickNearbyAttraction = new OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				if(mSelectedStopInfo == null)
					return;	
				
				Intent intent = new Intent(mContext, NearbyActivity.class);
				// Extras are read back by key, so these spellings must match what NearbyActivity
				// expects.
				intent.putExtra("lagitude", mSelectedStopInfo.lat());
				intent.putExtra("logitude", mSelectedStopInfo.log());			
				intent.putExtra("Title", mSelectedStopInfo.name());
				intent.putExtra("Language", mLanguage);
				intent.putExtra("query", NearbyTypes.nearbySightKeyword);
				if(NearbyTypes.nearbySightShowOnMap) {
					intent.putExtra("ShowOnMap", "1");
				}
			
				mContext.startActivity(intent);
			} catch(Exception ex) {
				
			}				
		}
		
	};
	
	OnClickListener clickStopBike = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if(mSelectedStopInfo == null)
				return;			
			
			ShowDetailInfo.showNearbyBikeInfo(mContext, mLanguage, mSelectedStopInfo.name(), mSelectedStopInfo.lat(), mSelectedStopInfo.log());			
		}
		
	};
	
	OnClickListener clickStopStreetView = new OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				if(mSelectedStopInfo == null)
					return;

				ShowDetailInfo.showGoogleStreetView(mContext, mLanguage, mSelectedStopInfo.lat(), mSelectedStopInfo.log());
			} catch(Exception ex) {
				
			}			
		}
		
	};
		
	OnClickListener clickStopWalkPath = new OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				if(mSelectedStopInfo == null)
					return;
				
				ShowStopWalkPath ssp = new ShowStopWalkPath();
				// The walk starts at oriLat/oriLog, the original or fallback start point, not the
				// focus of a later tap.
				ssp.processWalkPath(mContext, mActivity, 
						mSelectedStopInfo.name(),
						oriLat, oriLog, mSelectedStopInfo.lat(), mSelectedStopInfo.log(), 
						mLanguage);					
			} catch(Exception ex) {
				
			}
		}		
	};
	
	/**
	 * Keeps a stop when any stop on its route matches the name case-insensitively by equality or
	 * containment either way. Example: filter "main st" keeps a route with "Main St Station". A
	 * null filter returns the input list itself. An empty filter, or an empty route-stop name,
	 * matches every route.
	 */
	public static ArrayList<StopInfo> filteredOutRoute(ArrayList<StopInfo> inputStopInfoList, String mPassStopName) {
		if(mPassStopName == null)
			return inputStopInfoList;
		
		mPassStopName = mPassStopName.toLowerCase();
		ArrayList<StopInfo> returnList = new ArrayList<StopInfo>();
		
		for(StopInfo stopInfo: inputStopInfoList) {
			boolean mContain = false;
			// Loads the full stop list of each candidate's route, one lookup per input stop,
			// including stops that share a route.
			ArrayList<StopInfo> routeStops = ReadStopInfo.getStopInfoByRouteId(stopInfo.routeId);
			for(StopInfo routeStopInfo: routeStops) {
				String stopName = routeStopInfo.name();
				stopName = stopName.toLowerCase();
				
				// 名稱互相包含也算,例如 "智仁(復興街)" 跟 "智仁"
				
				if(stopName.equals(mPassStopName)) {
					mContain = true;
					break;
				} else if(stopName.contains(mPassStopName)) {
					mContain = true;
					break;
				} else if(mPassStopName.contains(stopName)) {
					mContain = true;
					break;
				}
			}
			
			if(mContain) {
				returnList.add(stopInfo);
			}
		}
		
		return returnList;
	}
	
}
