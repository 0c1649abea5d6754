/*
 * Shows a Google map of bus stops around a location taken from the starting Intent, and lets the
 * user move the map, search for stops or addresses by typing or by voice, and filter stops to
 * those whose routes pass a chosen stop. The map arrives asynchronously: the first showNearbyStop
 * call only requests it, and onMapReady calls showNearbyStop again to build MainNearStop and
 * ShowNearbyTransferRouteMap, which then own the stop list and the map drawing. Searches go
 * through a dialog built by searchStop. Typed text, list picks, the Search button and speech
 * results all end in showStops, filterRoute, or clickStop on a caller-supplied activity, chosen by
 * the shared fields mIType and the two callback fields. onPause stops and clears downloads, and
 * onResume restarts them, except on the resume that directly follows onCreate.
 */
package com.calretro.busquerysystemwdc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.StopLocation;
import com.calretro.busquery.prepareData.NotificationHintPicHelper;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystemwdc.adaptor.AdaptorNearStopSearchStop;
import com.calretro.busquerysystemwdc.adaptor.AdaptorSimilarStop;
import com.calretro.busquerysystemwdc.nearby.NearbyActivity;
import com.calretro.busquerysystemwdc.recentinfo.RecentFilterNearStopHint;
import com.calretro.busquerysystemwdc.recentinfo.RecentSearchStop;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

import java.util.ArrayList;
import java.util.HashSet;

public class MainNearStopActivity extends FragmentActivity implements
		OnMapReadyCallback {

	/**
	 * Request code given to startActivityForResult when speech recognition starts;
	 * onActivityResult acts only on results carrying this code.
	 */
	static final int RESULT_SPEECH = 99;
	Activity activity;
	Context context;
	/**
	 * Stays null until the map is ready and showNearbyStop builds it, so onPause and
	 * doResumeAction do nothing before then.
	 */
	MainNearStop mainNearStop = null;
	ShowNearbyTransferRouteMap transferRouteMap;

	GoogleMap mMap = null;
	/**
	 * Set after the first getMapAsync request, so later showNearbyStop calls go straight to
	 * drawing instead of requesting the map again.
	 */
	boolean bMapInitialized = false;
	/**
	 * Centre of the nearby search. It starts from the Intent extras and is replaced when a similar
	 * stop or a search result is picked; doResumeAction, nearbySight, doClickJob and performQuery
	 * all read the current values.
	 */
	double latitude, longitude;
	String mAddress;
	String mLanguage;
	String mFromStation = null;
	/**
	 * True from onCreate until the first onResume, which clears it and returns, so downloads are
	 * not reset right after creation.
	 */
	boolean onCreateFlag = true;

	AdView mAdView;
	AlertDialog dialogRename;
	EditText edRename;
	ListView lvSearchStop;
	AdaptorNearStopSearchStop adaptorSearchStop;
	LinearLayout llSimilarStop;
	/**
	 * Re-entry guard for afterTextChanged while it rebuilds the suggestion list.
	 */
	boolean skipOnChange = false;

	/**
	 * Set by every searchStop call. When either callback is non-null, a chosen stop goes to that
	 * activity's clickStop instead of being shown on this map.
	 */
	ShowOneStopActivity mShowOneStopActivityCallback = null;
	ArrivalTimeActivity mArrivalTimeActivityCallback = null;
	/**
	 * Dialog mode of the last searchStop call: 0 for stop name, 1 for address or landmark, 2 for
	 * route filter, and -1 before any search.
	 */
	int mIType = -1;
	/**
	 * Page number handed to Config.isShowADS to decide whether this screen may show ads.
	 */
	public final int IPAGE = 8;
	Dialog dialogHint;
	/**
	 * Keeps showADS from loading the ad again once it has been loaded in this activity instance.
	 */
	boolean mAdsShowed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_near_stop);
		getActionBar().setBackgroundDrawable(
				new ColorDrawable(Config.getTitleColor(this)));
		getActionBar().setIcon(
				new ColorDrawable(getResources().getColor(
						android.R.color.transparent)));
		getActionBar().setDisplayHomeAsUpEnabled(true);
		onCreateFlag = true;
		mAdsShowed = false;
		try {
			Config.setRouteCode(getResources().getString(R.string.banner_ad_unit_id));
		} catch (Exception ex) {
		}

		Intent myIntent = getIntent();
		// A missing "Language" extra falls back to "Zh_tw", which selects the Chinese text in the
		// Translation.translation calls throughout.
		mLanguage = myIntent.getStringExtra("Language");
		if (mLanguage == null) {
			mLanguage = "Zh_tw";
		}

		ShowDetailInfo.checkDBStatusAndLoad(this, this, mLanguage);
		activity = this;
		context = this;
		// The extras use the keys "lagitude" and "logitude" and default to 0.0 when absent; the
		// same keys are sent to NearbyActivity and RouteInputActivity.
		latitude = myIntent.getDoubleExtra("lagitude", 0.0);
		longitude = myIntent.getDoubleExtra("logitude", 0.0);
		mAddress = myIntent.getStringExtra("address");
		mFromStation = myIntent.getStringExtra("fromStation");
		llSimilarStop = (LinearLayout) findViewById(R.id.llMainScreenSimilarStop);
		try {
			Config.setRouteCode(getPackageName());
		} catch (Exception e) {
		}

		getActionBar().setTitle(
				Translation.translation(mLanguage, "公車站牌地圖搜尋",
						"Bus Stop Map Search"));
		ShowDetailInfo.checkDBStatusAndLoad(this, this, mLanguage);
		showMainScreen();
		// When started from a station (fromStation set), no centre label is passed; otherwise the
		// centre is labelled as the current location. On this first call the method only requests
		// the map.
		showNearbyStop((mFromStation != null) ? null : Translation.translation(
				mLanguage, "目前位置", "My Location"));
		showFilterStopMapHint();
	}

	public void doResumeAction() {
		try {
			if (mainNearStop != null) {
				// Restart after a pause: clear the current stop list, resume the shared
				// estimate-time downloader paused in onPause, then fetch nearby stops again for
				// the current centre.
				mainNearStop.resetNearStop(null);
				Config.downloadEstimateTime.resumeDownload();
				mainNearStop.startDownloadNearStop(latitude, longitude);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// The first onResume comes right after onCreate, where showNearbyStop has already started
		// the work, so it is skipped once.
		if (onCreateFlag) {
			onCreateFlag = false;
			return;
		}
		try {
			doResumeAction();
		} catch (Exception e) {
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		try {
			if (mainNearStop != null) {
				// Stops the nearby-stop download and empties the shared estimate-time queue so no
				// requests keep running while the activity is hidden.
				mainNearStop.stopDownloadNearStop();
				Config.downloadEstimateTime.pauseDownload();
				Config.downloadEstimateTime.clearDownloadQueue();
			}
		} catch (Exception e) {
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		// The first three items open the search dialog in stop-name (0), address (1) or filter (2)
		// mode. The next three run preset queries or open route input, and the last opens nearby
		// places with a RADIUS of 2000.
		case R.id.mapsearchmenu_speechrecognition:
			searchStop(0, null, null);
			return true;
		case R.id.mapsearchmenu_address:
			searchStop(1, null, null);
			return true;
		case R.id.mapsearchmenu_filter:
			searchStop(2, null, null);
			return true;
		case R.id.mapsearchmenu_nearestbus:
			doClickJob(0);
			return true;
		case R.id.mapsearchmenu_nearstop:
			doClickJob(1);
			return true;
		case R.id.mapsearchmenu_routesearch:
			doClickJob(2);
			return true;
		case R.id.mapsearchmenu_nearby:
			nearbySight(null, 2000);
			return true;
		// Unknown items are also reported as handled.
		default:
			return true;

		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.mapsearchmenu, menu);
		try {
			// Each item is looked up and null-checked, so a menu resource lacking one of these ids
			// still loads; titles are set in the current language.
			MenuItem item3 = menu
					.findItem(R.id.mapsearchmenu_speechrecognition);
			if (item3 != null) {
				item3.setIcon(R.drawable.search48);
			}
			MenuItem item2 = menu.findItem(R.id.mapsearchmenu_address);
			if (item2 != null) {
				item2.setTitle(Translation.translation(mLanguage, "地址\n地標",
						"Address\nSearch"));
			}
			item2 = menu.findItem(R.id.mapsearchmenu_filter);
			if (item2 != null) {
				item2.setTitle(Translation
						.translation(mLanguage, "篩選\n站牌", "Stop\nFilter"));
			}
			item2 = menu.findItem(R.id.mapsearchmenu_nearestbus);
			if (item2 != null) {
				item2.setTitle(Translation.translation(mLanguage, "最近一班公車", "Nearest Bus"));
			}
			item2 = menu.findItem(R.id.mapsearchmenu_nearstop);
			if (item2 != null) {
				item2.setTitle(Translation.translation(mLanguage, "附近站牌", "Nearby Stops"));
			}
			item2 = menu.findItem(R.id.mapsearchmenu_routesearch);
			if (item2 != null) {
				item2.setTitle(Translation.translation(mLanguage, "路線搜尋", "Route Search"));
			}
			item2 = menu.findItem(R.id.mapsearchmenu_nearby);
			if (item2 != null) {
				item2.setTitle(Translation.translation(mLanguage, "附近商店資訊", "Nearby Attractions"));
			}
		} catch (Exception e) {
		}
		return true;
	}

	public void showMainScreen() {
		try {
			// The sub tab row in the layout is hidden on this screen; a failed lookup is ignored.
			LinearLayout llMainSubTab = (LinearLayout) findViewById(R.id.llMainSubTab);
			llMainSubTab.setVisibility(View.GONE);
		} catch (Exception ex) {
		}
	}

	public void nearbySight(String query, int RADIUS) {
		// Opens NearbyActivity centred on the current location. The query extra is sent only when
		// non-null, while RADIUS is always sent.
		Intent intent = new Intent(context, NearbyActivity.class);
		intent.putExtra("lagitude", latitude);
		intent.putExtra("logitude", longitude);
		intent.putExtra("Language", mLanguage);
		if (query != null) {
			intent.putExtra("query", query);
		}
		intent.putExtra("RADIUS", RADIUS);
		context.startActivity(intent);
	}

	public void doClickJob(int position) {

		// Positions 0 and 1 build a preset intention list from a fixed phrase and key and hand it
		// to performQuery; 2 opens RouteInputActivity with the current centre and language; any
		// other value does nothing.
		if (position == 0) {
			ArrayList<String> lIntent = DefaultIntention
					.getDefautIntention("最近一班公車何時來", "NearestBus");
			performQuery(lIntent, 1);

		} else if (position == 1) {
			ArrayList<String> lIntent = DefaultIntention
					.getDefautIntention("附近有什麼公車站牌", "NearStop");
			performQuery(lIntent, 1);

		} else if (position == 2) {
			Intent intent = new Intent(context, RouteInputActivity.class);
			intent.putExtra("lagitude", latitude);
			intent.putExtra("logitude", longitude);
			intent.putExtra("Language", mLanguage);
			startActivity(intent);
		}

	}

	public void performQuery(ArrayList<String> alStr, int position) {
		QueryTask queryTask = new QueryTask();

		// The list reaches QueryTask as its toString() form, for example "[a, b]", together with
		// the current centre and language.
		queryTask.doQuery(context, activity, position, alStr.toString(),
				latitude, longitude, mLanguage);

	}

	public void showADS() {
		try {
			// The ad is hidden when this page or the showads resource (anything other than "1")
			// forbids it, or when Config.SHOWADS is off or limittedAds is on. Otherwise it is
			// shown, the layout height is adjusted for it, and it is loaded once per instance.
			if (!Config.isShowADS(IPAGE)
					|| !getResources().getString(R.string.showads).equals("1")) {
				mAdView = (AdView) findViewById(R.id.adView);
				mAdView.setVisibility(View.GONE);
			} else {
				if (Config.SHOWADS && !Config.limittedAds) {
					if (!mAdsShowed) {
						mAdView = (AdView) findViewById(R.id.adView);
						mAdView.setVisibility(View.VISIBLE);
						ShowDetailInfo.adjustLayoutHeightForAds(activity,
								context, mAdView);
						AdRequest adRequest = Config.getAdquest();
						mAdView.loadAd(adRequest);
						mAdsShowed = true;
					}
				} else {
					mAdView = (AdView) findViewById(R.id.adView);
					mAdView.setVisibility(View.GONE);
				}
			}
		} catch (Exception e) {
		}
	}

	public void showNearbyStop(String strLocation) {
		try {
			// If the fragment lookup throws, bMapInitialized stays false and control falls into
			// the second block, which returns because mMap is still null.
			if (!bMapInitialized) {
				SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
						.findFragmentById(R.id.mapmainnearstop);
				mapFragment.getMapAsync(this);
				bMapInitialized = true;
				return;
			}
		} catch (Exception ex) {

		}
		try {
			// Until onMapReady sets mMap, nothing is drawn and mainNearStop stays null.
			if (mMap == null) {
				return;
			}

			TextView tv = (TextView) findViewById(R.id.tvMainScreenSimilarStopStopName);
			tv.setText(Translation
					.translation(mLanguage, "相似站牌", "Similar Stop"));
			RelativeLayout ll = (RelativeLayout) findViewById(R.id.llMainMap);
			tv = (TextView) findViewById(R.id.tvMainMapHint);
			tv.setText(Translation.translation(mLanguage,
					"移動地圖搜尋站牌或直接點站牌看到站時間",
					"Move map to search or click stop to show arrival time"));
			Button btn = (Button) findViewById(R.id.btnMainMapSearchArea);
			btn.setText(Translation.translation(mLanguage,
					"點一下地圖可顯示附近站牌",
					"Click map to search nearby bus stops"));

			TextView tvRadius = (TextView) findViewById(R.id.tvMainRadius);
			LinearLayout llMainScreenNearStop = (LinearLayout) activity
					.findViewById(R.id.llMainScreenNearStop);
			ListView lvMainScreenNearStop = (ListView) activity
					.findViewById(R.id.lvMainScreenNearStop);
			TextView tvMainScreenNearStopStopName = (TextView) activity
					.findViewById(R.id.tvMainScreenNearStopStopName);
			TextView tvMainScreenNearStopStopNameHead = (TextView) activity
					.findViewById(R.id.tvMainScreenNearStopStopNameHead);
			// Each call made after the map is ready builds a new MainNearStop and
			// transferRouteMap, replacing the ones from earlier calls.
			mainNearStop = new MainNearStop(context, activity, mLanguage, ll,
					lvMainScreenNearStop, llMainScreenNearStop,
					tvMainScreenNearStopStopName,
					tvMainScreenNearStopStopNameHead, llSimilarStop);
			LinearLayout llMainScreenNearStopInfo = (LinearLayout) activity
					.findViewById(R.id.llMainScreenNearStopInfo);
			mainNearStop.setNearStopInfoLayout(llMainScreenNearStopInfo);

			// showADS assigns mAdView in each branch, and the map helper built next receives that
			// view.
			showADS();
			transferRouteMap = new ShowNearbyTransferRouteMap(context, activity,
					mLanguage, latitude, longitude, tvRadius, btn, mainNearStop,
					mAdView);

			// strLocation becomes the label for the centre marker; null means no label.
			transferRouteMap.showNearStopMapByGroup(mMap, true, strLocation);

		} catch (Exception e) {
		}
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		mMap = googleMap;
		// Applies the stored map style, then repeats the showNearbyStop call now that mMap is set,
		// so this second call builds the stop list and draws the map.
		Config.setGMapStyleTry(mMap, "NEARBYSTOPMAP");
		showNearbyStop((mFromStation != null) ? null : Translation.translation(
				mLanguage, "目前位置", "My Location"));
	}

	public void speechRecognition(int iType) {
		try {
			// Starts the system recognizer. mLanguage containing "en" in any case selects "en-US",
			// otherwise "zh-tw". Up to three results come back through onActivityResult under
			// RESULT_SPEECH.
			Intent intent = new Intent(
					RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			if (mLanguage.toLowerCase().contains("en")) {
				intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US");
			} else {
				intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE,
						"zh-tw");
			}
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
					RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
			// define max result to display
			intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);
			// Mode 1 prompts for an address; every other mode prompts for a stop name or keyword.
			if (iType == 1) {
				intent.putExtra(RecognizerIntent.EXTRA_PROMPT, Translation
						.translation(mLanguage, "請說出部份或完整地址",
								"Say address to search"));
			} else {
				intent.putExtra(RecognizerIntent.EXTRA_PROMPT, Translation
						.translation(mLanguage, "請說出站牌或關鍵字",
								"Say bus stop name to search"));
			}
			activity.startActivityForResult(intent, RESULT_SPEECH);

		} catch (ActivityNotFoundException a) {
			// When no app handles the recognizer action, a short toast is shown; other exceptions
			// are swallowed.
			ToastCompat.makeText(context,
					"Recognizer not present", Toast.LENGTH_SHORT).show();
		} catch (Exception ex) {

		} catch (Throwable ex) {
			ex.printStackTrace();
		}

	}

	AdapterView.OnItemClickListener clickSimilarStop = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> l, View v, int position, long id) {

			// A picked similar stop becomes the new centre, and the map is redrawn around it with
			// no centre label.
			StopLocation fav = (StopLocation) l.getItemAtPosition(position);

			latitude = fav.lat;
			longitude = fav.lon;
			showNearbyStop(null);

		}
	};

	public void showHideSimilarStop(boolean bShow,
			ArrayList<StopLocation> similarStop) {
		try {
			// When hiding, similarStop is not read. When showing, a new adapter and the click
			// listener are attached each time.
			if (!bShow) {
				llSimilarStop.setVisibility(View.GONE);
			} else {
				llSimilarStop.setVisibility(View.VISIBLE);
				ListView lv = (ListView) findViewById(R.id.lvMainScreenSimilarStop);
				AdaptorSimilarStop adaptor = new AdaptorSimilarStop(activity,
						context, mLanguage, similarStop);
				lv.setAdapter(adaptor);
				lv.setOnItemClickListener(clickSimilarStop);
			}
		} catch (Exception e) {
		}
	}

	public void showStops(String query) {
		StopLocation stopAddress = null;
		try {
			// The query is tried both as an address and as a stop name. The geocoder result is a
			// "lat,lon" string split on the comma, so "25.04,121.5" gives 25.04 and 121.5. An
			// address hit is wrapped as a StopLocation with id "ADDRESS" and put first.
			String strLatLng = ShowDetailInfo.getLocationFromAddress(context,
					query);
			if (strLatLng != null) {
				double xLatLng = Double.parseDouble(strLatLng.split(",")[0]);
				double yLatLng = Double.parseDouble(strLatLng.split(",")[1]);
				String address = Translation.translation(mLanguage, "接近的地址",
						"Matched Address");
				stopAddress = new StopLocation("ADDRESS", address, address,
						address, xLatLng, yLatLng);
			}
		} catch (Exception ex) {
		}
		try {
			// Stop-name matches follow the address hit, if there is one.
			ArrayList<StopLocation> alStops = Util.matchStopName(query);
			if (stopAddress != null) {
				alStops.add(0, stopAddress);
			}
			if (alStops.size() > 0) {
				ToastCompat.makeText(context, query, Toast.LENGTH_SHORT).show();

			} else {
				ToastCompat.makeText(
						context,
						query
								+ " - "
								+ Translation.translation(mLanguage, "查無站牌",
										"no stop found!"), Toast.LENGTH_SHORT)
						.show();
			}

			// only the first match is shown on the map
			for (StopLocation stop : alStops) {
				// If the list is empty, the loop body never runs: the centre is unchanged and
				// nothing is redrawn.
				latitude = stop.lat;
				longitude = stop.lon;
				// An address hit gets a target-address label on the map; a stop hit gets none.
				if (stop.locationId.equals("ADDRESS")) {
					showNearbyStop(Translation.translation(mLanguage, "目標地點",
							"Target Address"));
				} else {
					showNearbyStop(null);
				}
				break;
			}
			// With two or more candidates, such as an address hit plus one stop, the whole list,
			// including the one already shown, is offered as similar stops; otherwise the panel is
			// hidden.
			if (alStops.size() > 1) {
				showHideSimilarStop(true, alStops);
			} else {
				showHideSimilarStop(false, null);
			}

		} catch (Exception ex) {
		}

	}

	/**
	 * Handle the results from the recognition activity.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only successful speech results are handled. The top match is saved in recent queries,
		// then routed as a picked item would be: to a callback activity first, else filterRoute in
		// mode 2, else showStops.
		if (requestCode == RESULT_SPEECH && resultCode == RESULT_OK) {
			ArrayList<String> matches = data
					.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			if (matches == null || matches.size() == 0) {
				return;
			}
			String target = matches.get(0);
			RecentSearchStop.addRecentQuery(RecentSearchStop.readRecentQuery(),
					target);
			if (mShowOneStopActivityCallback != null) {
				mShowOneStopActivityCallback.clickStop(target);
			} else if (mArrivalTimeActivityCallback != null) {
				mArrivalTimeActivityCallback.clickStop(target);
			} else {
				if (mIType == 2) {
					filterRoute(target);
				} else {
					showStops(target);
				}
			}
		}
	}

	TextWatcher twChanged = new TextWatcher() {
		// Refreshes suggestions after each edit. searchStop registers this watcher only outside
		// mode 1, so typing an address does not trigger stop-name lookups.
		public void afterTextChanged(Editable s) {
			if (skipOnChange) {
				return;
			}
			skipOnChange = true;
			try {
				String query = edRename.getText().toString();
				showPossibleStops(query);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				skipOnChange = false;
			}
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	};

	AdapterView.OnItemClickListener clickStop = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> l, View v, int position, long id) {
			try {
				// Adapter items are plain strings. The dialog is dismissed and the choice saved
				// before routing it the same way as a speech result.
				String fav = (String) adaptorSearchStop.getItem(position);
				dialogRename.dismiss();
				RecentSearchStop.addRecentQuery(RecentSearchStop
						.readRecentQuery(), fav);
				if (mShowOneStopActivityCallback != null) {
					mShowOneStopActivityCallback.clickStop(fav);
				} else if (mArrivalTimeActivityCallback != null) {
					mArrivalTimeActivityCallback.clickStop(fav);
				} else {
					if (mIType == 2) {
						filterRoute(fav);
					} else {
						showStops(fav);
					}
				}
			} catch (Exception ex) {

			}
		}
	};

	public void searchStop(final int iType,
			final ShowOneStopActivity mShowOneStopActivity,
			final ArrivalTimeActivity mArrivalTimeActivity) {
		try {
			// The mode and callbacks are stored in fields because the list clicks, the Search
			// button and speech results run after this method returns and read them to decide
			// where the result goes.
			mIType = iType;
			Activity activity = this.activity;
			mShowOneStopActivityCallback = mShowOneStopActivity;
			mArrivalTimeActivityCallback = mArrivalTimeActivity;

			LayoutInflater inflater = activity.getLayoutInflater();

			View dialogView = inflater.inflate(
					R.layout.adaptor_nearstopsearchstop, null);

			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
					context, R.style.CustomAlertDialog);
			Rect displayRectangle = new Rect();
			Window window = this.activity.getWindow();
			window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
			// The minimum size is set to the full visible frame; after show, setLayout resizes the
			// window to 90% of width and 60% of height.
			int w = (int) ((displayRectangle.width()) * 1.0f);
			int h = (int) ((displayRectangle.height()) * 1.0f);
			dialogView.setMinimumWidth(w);
			dialogView.setMinimumHeight(h);
			dialogBuilder.setView(dialogView);

			edRename = (EditText) dialogView
					.findViewById(R.id.edAdaptorNearStopSearchStop);
			edRename.setText("");
			edRename.requestFocus();
			// The keyboard search action only refreshes the suggestion list; it does not submit.
			edRename.setOnEditorActionListener(new OnEditorActionListener() {

				@Override
				public boolean onEditorAction(TextView v, int actionId,
						KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_SEARCH) {
						String query = edRename.getText().toString();
						showPossibleStops(query);
						return true;
					}
					return false;
				}
			});
			// Address mode gets only a hint and no text watcher. The other modes get live
			// suggestions and a hint that depends on whether the result is used to look up a stop
			// or to filter routes.
			if (iType == 1) {
				edRename.setHint(Translation.translation(mLanguage,
						"輸入部份或完整地址或地標名稱", "Input Address or Landmark"));
			} else {
				edRename.addTextChangedListener(twChanged);
				if (mArrivalTimeActivity == null
						&& mShowOneStopActivity == null && iType != 2) {
					edRename.setHint(Translation.translation(mLanguage,
							"輸入想搜尋的站牌名稱", "Input Bus Stop Name"));
				} else {
					edRename
							.setHint(Html
									.fromHtml("<small>"
											+ Translation
													.translation(mLanguage,
															"輸入或選擇行駛會經過的站牌或關鍵字",
															"Input stop Name for filtered routes")
											+ "</small>"));
				}
			}

			final Button ok = (Button) dialogView
					.findViewById(R.id.btnAdaptorNearStopSearchStopOk);
			ok.setText(Translation.translation(mLanguage, "搜尋", "Search"));
			// In mode 0 the Search button appears only when a callback activity is set; without
			// one, a stop is chosen through the suggestion list. Every other mode uses
			// clickAddressSearch.
			if (iType == 0) {
				if (mShowOneStopActivity != null
						|| mArrivalTimeActivity != null) {
					ok.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							String target = edRename.getText().toString();
							// Empty text is ignored and the dialog stays open.
							if (!target.isEmpty()) {
								dialogRename.dismiss();
								RecentSearchStop.addRecentQuery(
										RecentSearchStop.readRecentQuery(),
										target);
								// The two callbacks are checked separately here, so if both are
								// set, both receive the target.
								if (mShowOneStopActivityCallback != null) {
									mShowOneStopActivityCallback
											.clickStop(target);
								}
								if (mArrivalTimeActivityCallback != null) {
									mArrivalTimeActivityCallback
											.clickStop(target);
								}
							}
						}
					});
				} else {
					ok.setVisibility(View.GONE);
				}
			} else {
				ok.setOnClickListener(clickAddressSearch);
			}

			Button speechRecognition = (Button) dialogView
					.findViewById(R.id.btnAdaptorNearStopSearchStopSpeechRecognition);

			if (iType == 1) {
				speechRecognition.setText(Translation.translation(mLanguage,
						"語音輸入", "Voice Search"));
			} else {
				speechRecognition.setText(Translation.translation(mLanguage,
						"語音搜尋", "Voice Search"));
			}
			// Closes the dialog and starts recognition in the same mode; the result arrives in
			// onActivityResult, which reads the fields set above.
			speechRecognition.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialogRename.dismiss();
					speechRecognition(iType);
				}
			});
			// Voice input is hidden when the language contains "en".
			if (mLanguage.toLowerCase().contains("en")) {
				speechRecognition.setVisibility(View.GONE);
			}
			final Button cancel = (Button) dialogView
					.findViewById(R.id.btnAdaptorNearStopSearchStopCancel);
			cancel.setText(Translation.translation(mLanguage, "取消", "Cancel"));
			cancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialogRename.dismiss();
				}
			});
			// The list starts with recent queries and is replaced by suggestions once text is
			// typed.
			ArrayList<String> alRecentQuery = RecentSearchStop
					.readRecentQuery();
			adaptorSearchStop = new AdaptorNearStopSearchStop(this.activity,
					context, alRecentQuery);

			lvSearchStop = (ListView) dialogView
					.findViewById(R.id.lvAdaptorNearStopSearch);
			lvSearchStop.setAdapter(adaptorSearchStop);
			lvSearchStop.setOnItemClickListener(clickStop);
			// dialogRename is assigned here; the listeners above read it only when clicked, which
			// happens after show returns.
			dialogRename = dialogBuilder.show();

			// For example, a 1080x1920 display gives a 972x1152 dialog.
			int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
			screenWidth = (int) (screenWidth * 0.9);
			int screenHeight = context.getResources().getDisplayMetrics().heightPixels;
			screenHeight = (int) (screenHeight * 0.6);

			dialogRename.getWindow().setLayout(screenWidth, screenHeight);

		} catch (Exception ex) {

		}
	}

	OnClickListener clickAddressSearch = new OnClickListener() {

		@Override
		public void onClick(View v) {
			String target = edRename.getText().toString();
			if (!target.isEmpty()) {
				dialogRename.dismiss();
				RecentSearchStop.addRecentQuery(RecentSearchStop
						.readRecentQuery(), target);

				if (mIType == 2) {
					filterRoute(target);
				} else {
					showStops(target);
				}
			}
		}
	};

	public void showPossibleStops(String query) {
		try {
			// An empty query leaves the list unchanged. Names come from the first city in
			// Config.cityId.
			if (!query.isEmpty()) {
				HashSet<String> hsPossible = ReadBusInfoDB.getPossibleStopName(
						Config.cityId.get(0), query);
				ArrayList<String> alRecentQuery = new ArrayList<String>();
				for (String str : hsPossible) {
					// Only the part before "#" is kept, so "X#123" shows as "X". Entries that
					// differ only after "#" yield the same name twice. The HashSet gives no fixed
					// order.
					alRecentQuery.add(str.split("#")[0]);
				}
				adaptorSearchStop.setData(alRecentQuery);
				adaptorSearchStop.notifyDataSetChanged();
			}
		} catch (Exception ex) {

		}
	}

	public void filterRoute(String str) {
		try {
			// The name reaches transferRouteMap only if the map has been built; before that, only
			// the filter bar is updated.
			if (transferRouteMap != null) {
				transferRouteMap.setPassStopName(str);
			}
			final LinearLayout llFilteredStop = (LinearLayout) findViewById(R.id.llMainNearStopFilteredStop);
			// A non-null name shows the filter bar. Its name button reopens the dialog in mode 2,
			// and its close button hides the bar and clears the filter on the map. A null name
			// just hides the bar.
			if (str != null) {
				llFilteredStop.setVisibility(View.VISIBLE);
				TextView tvHint = (TextView) findViewById(R.id.tvMainNearStopFilteredStop);
				tvHint.setTextColor(Color.parseColor("#eeeeee"));
				tvHint.setText(Translation.translation(mLanguage,
						"只顯示公車路線有經過", "Show only bus stops their routes via"));
				TextView btnSetting = (TextView) findViewById(R.id.btnMainNearStopFilteredStopSetting);
				btnSetting.setTextColor(Color.parseColor("#ffffff"));
				btnSetting.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						searchStop(2, null, null);
					}
				});
				tvHint = (TextView) findViewById(R.id.tvMainNearStopFilteredStopTail);
				tvHint.setTextColor(Color.parseColor("#eeeeee"));
				tvHint.setText(Translation.translation(mLanguage, "的站裨", ""));

				ImageButton btnDisable = (ImageButton) findViewById(R.id.btnMainNearStopFilteredStop);
				btnDisable.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						llFilteredStop.setVisibility(View.GONE);
						setPassedStopText(null);
						if (transferRouteMap != null) {
							transferRouteMap.setPassStopName(null);
						}
					}
				});
				setPassedStopText(str);
			} else {
				llFilteredStop.setVisibility(View.GONE);
			}

		} catch (Exception ex) {

		}
	}

	public void setPassedStopText(String str) {
		try {
			TextView btnSetting = (TextView) findViewById(R.id.btnMainNearStopFilteredStopSetting);
			// Shows the chosen name, or a click-to-set placeholder when null. The close button is
			// visible only while a name is set.
			btnSetting.setText((str != null) ? str : Translation.translation(
					mLanguage, "<按此設定>", "<Click to set>"));
			ImageButton btnDisable = (ImageButton) findViewById(R.id.btnMainNearStopFilteredStop);
			btnDisable.setVisibility((str == null) ? View.GONE : View.VISIBLE);
		} catch (Exception ex) {
		}
	}

	public void showFilterStopMapHint() {
		try {
			// Counter kept in slot 1 of RecentFilterNearStopHint; null counts as 0, and
			// non-numeric text throws, is caught, and shows no hint.
			String currentMode = RecentFilterNearStopHint.readRecentMode(1);
			int iCurrentMode = 0;
			if (currentMode != null) {
				iCurrentMode = Integer.parseInt(currentMode);
			}
			// The count is written before the check, so it grows on every creation of this screen.
			RecentFilterNearStopHint.writeRecentMode("" + (iCurrentMode + 1), 1);

			// the hint is shown only once, on the third visit
			if (iCurrentMode != 2) {
				return;
			}
			String msg = Translation
					.translation(
							mLanguage,
							"點右上角<font color=\"#ff0000\">篩選站牌</font>功能可顯示地圖中心點附近的站牌，而站牌上的公車路線會經過<font color=\"#ff0000\">另一個目的地站牌</font>，加速您找到要搭的公車。",
							"Click on the stop filter function to show bus stops that their routes traveling via a specific stop.");

			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			LayoutInflater inflater = getLayoutInflater();
			// Not cancelable, so only the OK button closes the hint.
			builder.setCancelable(false);
			View dialogView = inflater.inflate(R.layout.adaptor_confirmdialog,
					null);
			builder.setView(dialogView);

			TextView tv = (TextView) dialogView
					.findViewById(R.id.tvAdaptorConfirmText);
			tv.setText(Html.fromHtml(msg));

			final CheckBox cbConfirm = (CheckBox) dialogView
					.findViewById(R.id.cbAdaptorConfigm);

			Button btnConfirm = (Button) dialogView
					.findViewById(R.id.btnAdaptorConfirm);

			btnConfirm.setText(Translation.translation(mLanguage, "瞭解了", "OK"));
			// The checkbox is ticked, hidden and attached to the button as its tag.
			btnConfirm.setTag(cbConfirm);
			cbConfirm.setChecked(true);
			cbConfirm.setVisibility(View.GONE);

			try {
				// A picture is added only when Config has hint pictures and the helper returns a
				// path for this language; failures here leave the text-only dialog.
				if (Config.notificationHintPicture != null) {
					String filePath = Config.getNotificationHintPicture("stopfilter");
					filePath = NotificationHintPicHelper.getNotificationHintPicPath(
							filePath, mLanguage);
					if (filePath != null) {
						LinearLayout llMessage = (LinearLayout) dialogView
								.findViewById(R.id.llConfirmDialogWebView);
						llMessage.setVisibility(View.VISIBLE);
						WebView wv = (WebView) dialogView
								.findViewById(R.id.wvConfirmDialog);
						ShowDetailInfo.showWebView(wv, filePath);
					}
				}
			} catch (Exception ex) {
			}
			btnConfirm.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// dialogHint is set by builder.show below, before any click can occur.
					dialogHint.dismiss();
				}
			});
			View title = getLayoutInflater().inflate(
					R.layout.custom_dialog_title_main, null);
			TextView tvTitle = (TextView) title
					.findViewById(R.id.tvCustomDialogTitleMain);

			tvTitle.setText(Translation.translation(mLanguage, "溫馨提示 - 篩選公車站牌", "Hint - Bus stop filter"));
			tvTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.alarm24yellow, 0, 0, 0);
			
			builder.setCustomTitle(title);

			dialogHint = builder.show();
		} catch (Exception ex) {
		}

	}

}
