/*
 * Shows the bus routes serving one stop, or a cluster of nearby stops grouped into lettered
 * platforms, with live arrival estimates, an optional map, tabs and a route filter. onCreate reads
 * the intent extras, builds stopInfoList, groups it into platforms through
 * getTransferRouteStopInfo when mShowTransferRoute is set, and queues the routes for arrival
 * downloads. It then builds the tabs, and that step fills the list through showStopInfo. Two
 * timers post to handlers on the main thread: one periodically calls refresh, and the other ticks
 * every 500 ms to count down and refresh until downloads finish. The platform maps,
 * mCurrentPlateform and platformMarker are shared by the list, the tab listener and the map
 * markers. onPause cancels the timers and download queue, and onResume restores them.
 */
package com.calretro.busquerysystemwdc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.MotcConfig;
import com.calretro.busquery.prepareData.NotificationHintPicHelper;
import com.calretro.busquery.util.GPSDistance;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystemwdc.adaptor.AdaptorBusStop;
import com.calretro.busquerysystemwdc.adaptor.AdaptorNearStop;
import com.calretro.busquerysystemwdc.image.IconGenerator;
import com.calretro.busquerysystemwdc.nearby.ExtendedViewPager;
import com.calretro.busquerysystemwdc.recentinfo.RecentCustomRouteAlias;
import com.calretro.busquerysystemwdc.recentinfo.RecentFilterNearStopHint;
import com.calretro.busquerysystemwdc.recentinfo.RecentFontSize;
import com.calretro.busquerysystemwdc.recentinfo.RecentSearchStop;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import static com.calretro.busquery.prepareData.DownloadEstimateTime.isLOSGroupCity;
import static com.calretro.busquery.prepareData.DownloadEstimateTime.isNYCGroupCity;
import static com.calretro.busquerysystemwdc.Translation.translation;

public class ShowOneStopActivity extends FragmentActivity implements OnMapReadyCallback {

    /**
     * Page identifier passed to Config.isShowADS when deciding whether the ad banner is loaded.
     */
    public final int IPAGE = 16;
    /**
     * Map height in dp, set in onCreate to 170, or to 200 when opened in transfer mode; showImage
     * may add 7, and expand mode 1 adds 140. It is converted to pixels in the map size methods.
     */
    int defaultMapHeight;
    /**
     * Alternates 0, 1, 0, … on each 500 ms tick so the countdown in refreshTimer drops only once
     * per second.
     */
    int refreshTimerCount = 0;
    /**
     * Periodic full-refresh timer; cancelTimer cancels it and sets it back to null.
     */
    Timer timer1 = null;
    /**
     * 500 ms tick timer driving refreshMsgHandler; cancelTimer cancels it and sets it back to
     * null.
     */
    Timer timer2 = null;
    /**
     * While true, the tick handler runs one more refresh after downloads report complete, then
     * clears it. It is set back to true whenever the download queue is refilled.
     */
    boolean bFirstTime = true;
    public AdaptorNearStop adapter;
    public AdaptorBusStop adapterBusStop;
    public Activity mActivity;
    public Context mContext;
    /**
     * Routes shown for this stop; onCreate replaces null with an empty list, so later loops can
     * iterate it.
     */
    public ArrayList<StopInfo> stopInfoList;
    /**
     * Latitudes from the intent: index 1 is the stop, used for the route screen and map centre,
     * and index 0 is drawn as "My Location" and written to the route log.
     */
    public double[] lag;
    public double[] log;
    /**
     * Only index 1 is read, as the displayed stop name.
     */
    public String[] mStopName;
    public ArrayList<String> stopLocationId;
    /**
     * Index into streetPhotoReference; neither is read anywhere in this class.
     */
    public int mCurrentPhotoIndex = 0;
    public ArrayList<String> streetPhotoReference = new ArrayList<String>();
    Dialog dialogHint;
    /**
     * Non-null puts the screen into platform mode; showImage may set it to "1" for an ordinary
     * stop so the same map and platform code draws it.
     */
    public String mShowTransferRoute = null;
    /**
     * Keeps the intent's original value, so code can tell a real transfer screen from a stop that
     * showImage switched into map mode.
     */
    public String mShowTransferRouteSrc = null;
    /**
     * Key is the stop name plus "_" plus bearing or goBack, and the value is the stops grouped
     * into that platform.
     */
    public HashMap<String, ArrayList<StopInfo>> transferRouteStopInfo = new HashMap<String, ArrayList<StopInfo>>(); //用於Google Map標定轉運站點
    //Marker相應的轉運站台路線
    public HashMap<String, String> transferRouteStopInfoPlateform = new HashMap<String, String>();
    /**
     * Camera target for the map, taken from the first grouped stop; makeStopMarker may override it
     * with the focus point or the stop coordinate.
     */
    public LatLng transferRouteCenter = null;
    public ExtendedViewPager extendedPageViewer;
    GoogleMap mMap = null;
    /**
     * True sorts by arrival estimate and false by route name; the choice is persisted under recent
     * mode 21.
     */
    boolean mSortbyTime = true;
    int mRecentFontIndex = 0;
    /**
     * Location ids seen while building the list; narrowed to the single requested id when one was
     * passed in.
     */
    HashSet<String> stopLocationIdList = null;
    String mPassStopName = null; //要顯示的有經過站名之公車路線
    boolean bShowADSFlag = true;
    /**
     * Set by showImage when an ordinary stop is drawn as a map, which changes marker styles,
     * titles and centring.
     */
    boolean mShowStopLocationMap = false;
    ListView lv;
    String mStopLocationId;
    int refreshTimer;
    TextView tvStopName;
    TextView tvRadius;
    ImageView mExpandModeRestore;
    TextView mExpandModeView;
    private boolean onCreateFlag = false;
    /**
     * Opens the route screen for the tapped row; goBack is stored as a string on StopInfo and is
     * parsed to an int here. The stop coordinate at index 1 is passed along.
     */
    AdapterView.OnItemClickListener lvClickBusRoute = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
            StopInfo stopInfo = (StopInfo) adapterView.getItemAtPosition(pos);
            int goBack = Integer.parseInt(stopInfo.goBack);
            String routeId = stopInfo.routeId;
            showRouteStopActivity(mContext, routeId, stopInfo.stopId, stopInfo.stopLocationId, lag[1], log[1], goBack);
        }
    };
    String mLanguage;
    public TabHost mTabHost;
    ArrayList<String> allTabNames = null;
    double mFocusLat = 0;
    double mFocusLog = 0;  //=0    An mFocusLat,mFocusLog combo has no effect (nearby station is focused)
    double mRadius = 0; //=0    No radius
    /**
     * Stop coordinate, set only when both arrays have more than one entry; if it stays null, the
     * map menu item is hidden.
     */
    Double logStop = null;
    Double latStop = null;
    /**
     * Runs on the main thread for each 500 ms tick: it updates the countdown text, which stays
     * hidden, and keeps refreshing until arrival downloads are done.
     */
    public Handler refreshMsgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String message = "";
            TextView tv = (TextView) findViewById(R.id.tvOneStopUpdateMsg);
            message += translation("離下次資料更新") + " " + refreshTimer + translation("秒");
            tv.setText(message);

            tv.setVisibility(View.GONE);
            // Decrements only on ticks where the counter is 0. The counter cycles 0, 1, 0, so with
            // ten seconds left the value reaches nine after two ticks, one second later.
            if (refreshTimer > 0 && refreshTimerCount == 0) {
                refreshTimer--;
            }
            refreshTimerCount++;
            if (refreshTimerCount == 2) {
                refreshTimerCount = 0;
            }
            // Cities outside this list use the global completion flag; cities in the list check
            // completion against the specific stop list being shown.
            if (!isLOSGroupCity(Config.cityId.get(0)) &&
                    !Config.cityId.get(0).equals("ptl") &&
                    !Config.cityId.get(0).equals("sin") &&
                    !isNYCGroupCity(Config.cityId.get(0)) &&
                    !Config.cityId.get(0).equals("hkb") &&
                    !Config.cityId.get(0).equals("bru") &&
                    !DownloadEstimateTime.isCTAGroupCity(Config.cityId.get(0)) &&
                    !DownloadEstimateTime.isOCTGroupCity(Config.cityId.get(0)) &&
                    !Config.cityId.get(0).equals("bar") &&
                    !Config.cityId.get(0).equals("ire") &&
                    !Config.cityId.get(0).equals("wil")) {
                if (!Config.getDownloadComplete()) { //尚未完成所有下載
                    refresh();
                } else if (bFirstTime) {  //已完成所有下載
                    refresh();
                    bFirstTime = false;
                }
            } else {
                ArrayList<StopInfo> tmpStopInfoList = stopInfoList;
                // In platform mode, completion is judged only for the currently selected
                // platform's stops, matching what addRouteIdToQueue put in the queue.
                if (!Config.getDownloadComplete(mShowTransferRoute != null ? getCurrentPlatformStopList() : tmpStopInfoList)) { //尚未完成所有下載
                    refresh();
                } else if (bFirstTime) {  //已完成所有下載
                    refresh();
                    bFirstTime = false;
                }
            }
        }
    };
    /**
     * Full refresh from timer1; it also restarts the countdown at Config.RefreshTime.
     */
    public Handler refreshHandler = new Handler() {
        public void handleMessage(Message msg) {
            refresh();
            refreshTimer = Config.RefreshTime;
        }
    };
    /**
     * Tab ids are the tab names, so in platform mode the id is a platform letter such as "B".
     * Otherwise, the position among the three direction tabs is passed to the adapter.
     */
    TabHost.OnTabChangeListener clickTab = new TabHost.OnTabChangeListener() {
        @Override
        public void onTabChanged(String tabId) {

            // A tab id missing from allTabNames is ignored.
            final int swipePosition = allTabNames.indexOf(tabId);
            if (swipePosition >= 0) {
                if (mShowTransferRoute != null) {
                    mCurrentPlateform = tabId;

                    // With all platforms listed, the whole list is refreshed and scrolled to the
                    // first row of the chosen platform. Otherwise, downloads are restarted for
                    // that platform alone.
                    if (bShowAllPlatform) {
                        showStopInfo(true, mSortbyTime, 0);

                        //jump to mCurrentPlatform bus stop
                        int selectIndex = -1;
                        // In platform mode showStopInfo always builds an AdaptorNearStop, so
                        // adapter is the live adapter here.
                        List<StopInfo> stopInfoListPlate = adapter.getStopInfoList();
                        for (int i = 0; i < stopInfoListPlate.size(); i++) {
                            if (!stopInfoListPlate.get(i).transferPlatform.equals(mCurrentPlateform)) {
                                continue;
                            }
                            selectIndex = i;
                            break;
                        }
                        if (selectIndex != -1) {
                            lv.setSelection(selectIndex); //scroll to the first bus stop of platform
                        }
                    } else {
                        // The queue is cleared before re-adding so only the chosen platform's
                        // routes download; bFirstTime ensures a final refresh once they finish.
                        Config.downloadEstimateTime.clearDownloadQueue();
                        bFirstTime = true;
                        addRouteIdToQueue();

                        //进行刷新显示对应的bus stop
                        showStopInfo(false, mSortbyTime, 0);
                    }

                    //show the corresponding transfer marker
                    if (bAlreadyShowInfoWindow) {
                        // A marker tap already showed its info window and switched the tab, so the
                        // camera move is skipped once.
                        bAlreadyShowInfoWindow = false;
                    } else {
                        try {
                            // The marker is missing until the map has been drawn; the exception
                            // that follows is swallowed.
                            Marker marker = platformMarker.get(mCurrentPlateform);
                            marker.showInfoWindow();
                            LatLng newPos = new LatLng(marker.getPosition().latitude, marker.getPosition().longitude);
                            CameraPosition cPos = new CameraPosition.Builder().target(newPos).zoom(17).build();
                            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cPos));
                        } catch (Exception e) {

                        }
                    }
                } else {
                    showStopInfo(false, mSortbyTime, swipePosition);
                }
            }
        }
    };
    /**
     * Platform letters are assigned from "A" in getTransferRouteStopInfo, so "A" is the first
     * group.
     */
    String mCurrentPlateform = "A";
    boolean bShowAllPlatform = true;
    /**
     * Platform letter to its map marker, filled in makeStopMarker and read by the tab listener.
     */
    HashMap<String, Marker> platformMarker = new HashMap<String, Marker>(); //用於Google Map標定轉運站點
    /**
     * Supplies a complete custom info window; because getInfoWindow returns a view,
     * getInfoContents is not used by the map.
     */
    GoogleMap.InfoWindowAdapter adapterInfoWindow = new GoogleMap.InfoWindowAdapter() {
        @Override
        public View getInfoWindow(Marker arg0) {
            return mActivity.getLayoutInflater().inflate(R.layout.adaptor_infowindownearstop, null);
        }

        @Override
        public View getInfoContents(Marker arg0) {
            return null;
        }
    };
    /**
     * Set by the marker click listener and consumed once by the tab listener.
     */
    boolean bAlreadyShowInfoWindow = false;
    boolean bShowSeqCircle = false;
    /**
     * Cycles expand mode 0 → 1 → 2 → 0. Mode 1 sets the map to the default height plus 140 dp, for
     * example 170 + 140 = 310. Mode 2 leaves mapHeight at 0 and collapses the map.
     */
    View.OnClickListener clickExpandButton = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                mExpandMode++;
                mExpandMode %= 3;
                showExpandMode();

                int mapHeight = 0;
                if (mExpandMode == 0) {
                    mapHeight = defaultMapHeight;
                } else if (mExpandMode == 1) {
                    mapHeight = defaultMapHeight + 140;
                }

                // setTransferRouteStopMapSize does nothing while mShowTransferRoute is null, so
                // screens not opened in transfer mode use the unconditional reset variant.
                if (mShowTransferRouteSrc == null) {
                    resetTransferRouteStopMapSize(mapHeight);
                } else {
                    setTransferRouteStopMapSize(mapHeight);
                }

                int swipePosition = mTabHost.getCurrentTab();
                // The list is redrawn with refreshed data because the visible area changed.
                showStopInfo(true, mSortbyTime, swipePosition);
            } catch (Exception e) {

            }
        }
    };
    /**
     * Current expand mode, always 0, 1 or 2 after the modulo in the click listener.
     */
    private int mExpandMode = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Setup order matters: the list is built first, then platforms are grouped and queued,
        // then the map is prepared, then the tabs are built and the first list is drawn, and
        // finally the timers start.
        super.onCreate(savedInstanceState);

        // Lets the first onResume after creation return early, since onCreate already queued the
        // downloads and started the timers.
        onCreateFlag = true;

        setContentView(R.layout.activity_show_one_stop);

        getActionBar().setBackgroundDrawable(new ColorDrawable(Config.getTitleColor(this)));
        getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        getActionBar().setDisplayHomeAsUpEnabled(true);

        stopLocationIdList = new HashSet<String>();

        mContext = this;
        mActivity = this;
        // Enabled while this screen is visible; onPause turns it off again.
        DownloadEstimateTime.setEnableMuteDownloadRoutes(true);

        try {
            mRecentFontIndex = RecentFontSize.getFontIndex();
            // The hkb city uses a separate font index setting.
            if (Config.cityId != null && Config.cityId.size() > 0 && Config.cityId.get(0).equals("hkb")) {
                mRecentFontIndex = RecentFontSize.getHkWholeRouteFontIndex();
            }

            // Mode 21 holds the sort choice; missing or "1" means sort by arrival time.
            String modeStr = RecentFilterNearStopHint.readRecentMode(21);
            modeStr = modeStr == null ? "1" : modeStr;
            if (modeStr.equals("1")) {
                mSortbyTime = true;  //顯示按到站時間排序
            } else {
                mSortbyTime = false; //顯示按路線名稱排序
            }
            // Font indexes are grouped in threes; the group number selects the sequence-circle
            // setting.
            bShowSeqCircle = RecentFontSize.getShowSeqCircle(mRecentFontIndex / 3);
        } catch (Exception e) {

        }

        try {
            tvRadius = (TextView) findViewById(R.id.tvRadius);

            mExpandModeView = (TextView) findViewById(R.id.ivExpand);
            mExpandModeView.setOnClickListener(clickExpandButton);
            mExpandModeRestore = (ImageView) findViewById(R.id.ivExpand2);
            mExpandModeRestore.setOnClickListener(clickExpandButton);
        } catch (Exception e) {

        }

        try {
            Config.setRouteCode(this.getResources().getString(R.string.banner_ad_unit_id));
        } catch (Exception e) {

        }

        tvStopName = (TextView) findViewById(R.id.tvOneStopName);
        lv = (ListView) findViewById(R.id.lvOneStopDetaiInfo);
        try {
            RecentFontSize.applyCustomColor(this, RecentFontSize.customIndex);

            // The custom list background is applied only when the custom style belongs to the same
            // group of three as the current font index.
            if (RecentFontSize.customIndex / 3 == mRecentFontIndex / 3) {
                Integer customColor = RecentFontSize.getStopNameBackgroundColor(RecentFontSize.customIndex);
                if (customColor != null) {
                    lv.setBackgroundColor(customColor);
                }
            }
        } catch (Exception e) {
        }

        Intent intent = this.getIntent();
        mShowTransferRoute = intent.getStringExtra("ShowTransferRoute");
        mShowTransferRouteSrc = mShowTransferRoute;
        defaultMapHeight = 170;
        if (mShowTransferRoute != null) {
            //轉運站
            defaultMapHeight = 200;
        }

        // 0 means no radius circle is drawn on the map.
        mRadius = intent.getDoubleExtra("Radius", 0);
        mStopLocationId = intent.getStringExtra("RouteID");
        mStopName = intent.getStringArrayExtra("StopName");
        lag = intent.getDoubleArrayExtra("Lagitude");
        log = intent.getDoubleArrayExtra("Logitude");

        try {
            // If either array is missing, the resulting exception is caught and the stop
            // coordinate stays null.
            if (lag.length > 1 && log.length > 1) {
                latStop = lag[1];
                logStop = log[1];
            }
        } catch (Exception e) {

        }

        // A zero pair means no focus point, and the map then centres on the stops.
        mFocusLat = intent.getDoubleExtra("FocusLagitude", 0);
        mFocusLog = intent.getDoubleExtra("FocusLogitude", 0);

        mLanguage = intent.getStringExtra("Language");
        // Default language when none is passed.
        if (mLanguage == null) {
            mLanguage = "Zh_tw";
        }
        NotificationHintPicHelper.setHKRealtimeLanguage(mLanguage);
        ShowDetailInfo.checkDBStatusAndLoad(this, this, mLanguage);

        ArrayList<StopInfo> stopInfoListMap = (ArrayList<StopInfo>) intent.getSerializableExtra("StopInfoList");
        // The incoming list is filtered before it is used.
        stopInfoListMap = ShowDetailInfo.filteroutMaxIntercityRoute(stopInfoListMap);

        //clear the pending download
        if (Config.cityId != null && Config.cityId.size() > 0 &&
                Config.downloadEstimateTime != null &&
                (isLOSGroupCity(Config.cityId.get(0)) ||
                        isNYCGroupCity(Config.cityId.get(0)) ||
                        Config.cityId.get(0).equals("hkb") ||
                        Config.cityId.get(0).equals("bru") ||
                        DownloadEstimateTime.isCTAGroupCity(Config.cityId.get(0)) ||
                        DownloadEstimateTime.isOCTGroupCity(Config.cityId.get(0)) ||
                        Config.cityId.get(0).equals("bar") ||
                        Config.cityId.get(0).equals("ire") ||
                        Config.cityId.get(0).equals("wil"))) {
            Config.downloadEstimateTime.clearDownloadQueue();
        }

        String recentStopLocationId = null;
        if (mStopLocationId != null) {
            recentStopLocationId = mStopLocationId;
        }

        // Builds the list from the passed StopInfoList when present. Otherwise the stops are
        // looked up again by the name at index 1 among those nearest the stop coordinate.
        if (stopInfoListMap != null) {
            //一般下圖是從這個點下來
            stopInfoList = new ArrayList<StopInfo>();
            for (StopInfo stopInfo : stopInfoListMap) {
                // With a location id, only that location's rows are kept, and rows from "wil"
                // routes that already exist are skipped. Without an id every row is kept, and the
                // last row's id becomes the id written to the log.
                if (mStopLocationId != null && !mStopLocationId.isEmpty()) {
                    if (stopInfo.stopLocationId.equals(mStopLocationId)) {
                        if (stopInfo.routeId.startsWith("wil")) {
                            if (ShowDetailInfo.checkExistStopInfo(stopInfoList, stopInfo)) {
                                continue;
                            }
                        }
                        stopInfoList.add(stopInfo);
                    }
                } else {
                    stopInfoList.add(stopInfo);
                    recentStopLocationId = stopInfo.stopLocationId;
                }

                // All ids are collected here, even from rows that were filtered out; the block
                // further down narrows the set when an id was given.
                stopLocationIdList.add(stopInfo.stopLocationId);
            }

            removeDuplicateStop(stopInfoList);
            if (stopInfoList.size() > 0) {
                // Platform grouping must come before queueing: addRouteIdToQueue may ask for the
                // current platform's list, which needs the grouping maps.
                getPlatformStopInfo(); //轉運站點
                addRouteIdToQueue();
            }
        } else { //只用站名來查詢其他出發站
            //只顯示指定站牌名稱（不含同站名的公車）（附近下車如果有兩個同站名，需要顯示的一起）
            //用站名再匹配一次，退回來在搜尋模式下，由於camera有過轉，所以要用stop name重新抓取（要顯示stop name其他出發站的公車路線）
            HashMap<String, ArrayList<StopInfo>> destPosMap = Util.getNearestStop(lag[1], log[1]);
            if (destPosMap != null) {
                ArrayList<StopInfo> stopInfoTmpList = destPosMap.get(mStopName[1]);
                if (stopInfoTmpList != null) {
                    stopInfoTmpList = ShowDetailInfo.filteroutMaxIntercityRoute(stopInfoTmpList);
                    bFirstTime = true;

                    //一般下圖是從這個點下來
                    stopInfoList = new ArrayList<StopInfo>();
                    for (StopInfo stopInfo : stopInfoTmpList) {
                        if (mStopLocationId != null && !mStopLocationId.isEmpty()) {
                            if (stopInfo.stopLocationId.equals(mStopLocationId)) //只顯示稍定站牌名稱（不含同站名的公車）
                            {
                                stopInfoList.add(stopInfo);
                            }
                        } else {
                            recentStopLocationId = stopInfo.stopLocationId;
                            stopInfoList.add(stopInfo);
                        }
                        stopLocationIdList.add(stopInfo.stopLocationId);
                    }

                    removeDuplicateStop(stopInfoList);
                    if (stopInfoList.size() > 0) {
                        getPlatformStopInfo(); //轉運站點
                        addRouteIdToQueue();
                    }
                }
            }
        }

        try {
            // A single id in the set lets showStopInfo build the "sin" title from it.
            if (mStopLocationId != null) {
                stopLocationIdList.clear();
                stopLocationIdList.add(mStopLocationId);
            }
        } catch (Exception e) {

        }

        try {
            MotcConfig.setRouteCode(Config.getRouteCode());
        } catch (Exception e) {

        }

        // In map mode showImage also runs the platform grouping, so showTabSet afterwards builds
        // platform-letter tabs.
        showImage(); //要在adapter之前，因為此function會影響mShowTransferRoute


        // On the name-lookup path the list may never have been created.
        if (stopInfoList == null) {
            stopInfoList = new ArrayList<StopInfo>();
        }
        // The ad loads about 50 ms later on the UI thread, so creation is not held up.
        setupTimerShowADS();

        // Must run after stopInfoList is non-null, since it iterates it.
        resetStopInfoArrivalTime();

        mTabHost = (TabHost) findViewById(R.id.tabHost);
        // TabHost needs setup before tabs are added from showTabSet.
        mTabHost.setup();
        showTabSet();

        try {
            Config.setRouteCode(getPackageName());
        } catch (Exception e) {

        }

        setupRefreshTimer();

        // The log is written only when a second name entry exists.
        if (mStopName != null && mStopName.length > 1) {
            writeRouteLog(recentStopLocationId, mStopName[1]);
        }

        showFilterNearStopHint();
    }

    @Override
    public void onPause() {

        super.onPause();
        try {
            if (Config.downloadEstimateTime != null) {
                Config.downloadEstimateTime.pauseDownload();

                try {
                    Config.downloadEstimateTime.clearDownloadQueue();
                } catch (Exception e) {
                }
            }
            DownloadEstimateTime.setEnableMuteDownloadRoutes(false);
            cancelTimer();
        } catch (Exception e) {
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        if (Config.downloadEstimateTime != null) {
            Config.downloadEstimateTime.resumeDownload();
        }
        DownloadEstimateTime.setEnableMuteDownloadRoutes(true);

        if (onCreateFlag) {
            onCreateFlag = false;
            return;
        }

        try {
            bFirstTime = true;
            if (stopInfoList != null && stopInfoList.size() > 0) {
                addRouteIdToQueue();
            }

            if (mMap != null) {
                makeStopMarker(mMap);
            }
            setupRefreshTimer();
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        cancelTimer();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.showonestopmenu, menu);

        try {
            MenuItem item = menu.findItem(R.id.showonestopmenu_map);
            if (item != null && (latStop == null || logStop == null)) {
                item.setVisible(false); //隱藏地圖圖示
            }

            item = menu.findItem(R.id.showonestopmenu_filter);
            if (item != null) {
                item.setTitle(translation(mLanguage, "篩選\n路線", "Route\nFilter"));
            }
        } catch (Exception e) {

        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // The timers are stopped before finishing so no tick touches the screen after it
                // closes.
                cancelTimer();
                finish();
                return true;

            case R.id.showonestopmenu_map:
                showMapSearch();
                return true;

            case R.id.showonestopmenu_filter:
                routeFilter();
                return true;

            case R.id.showonestopmenu_sort:
                // The new choice is persisted under mode 21 and the list is rebuilt, with a new
                // adapter, on the current tab.
                mSortbyTime = !mSortbyTime;
                RecentFilterNearStopHint.writeRecentMode(mSortbyTime ? "1" : "0", 21);

                int currentTab = mTabHost.getCurrentTab();
                showStopInfo(false, mSortbyTime, currentTab);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * In platform mode, time sorting is forced and the map is sized before the stops are grouped
     * into lettered platforms.
     */
    public void getPlatformStopInfo() {
        try {
            if (mShowTransferRoute != null) {
                //轉運站
                mSortbyTime = true; //一定要照時間排序

                setTransferRouteStopMapSize(defaultMapHeight);

                getTransferRouteStopInfo();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Resolves the selected letter to its grouping key and then to that group's stops. For
     * example, "B" maps to a key such as "Main_1" and then to its list. Whenever a lookup misses,
     * the whole stopInfoList is returned.
     */
    public ArrayList<StopInfo> getCurrentPlatformStopList() {
        ArrayList<StopInfo> tmpStopInfoList = stopInfoList;

        if (!bShowAllPlatform) {
            String platformName = "A";
            try {
                platformName = transferRouteStopInfoPlateform.get(mCurrentPlateform);
                if (platformName == null) {
                    return tmpStopInfoList;
                }

                tmpStopInfoList = transferRouteStopInfo.get(platformName);
                if (tmpStopInfoList == null) {
                    tmpStopInfoList = stopInfoList;
                }
                return tmpStopInfoList;
            } catch (Exception e) {
                return tmpStopInfoList;
            }
        }

        return tmpStopInfoList;
    }

    /**
     * Queues either every route or, when a single platform is selected, only that platform's
     * routes. A missing download object is swallowed by the catch.
     */
    public void addRouteIdToQueue() {
        try {
            ArrayList<StopInfo> tmpStopInfoList = stopInfoList;
            if (mShowTransferRoute != null && !bShowAllPlatform) {
                tmpStopInfoList = getCurrentPlatformStopList();
            }
            Config.downloadEstimateTime.addRouteIdToQueue(tmpStopInfoList);
        } catch (Exception e) {

        }
    }

    /**
     * The stop location id and the route filter stop are added only when present, so the route
     * screen can highlight them.
     */
    public void showRouteStopActivity(Context context, String routeId, String stopId, String stopLocationId, double lagitude, double logitude, int goBack) {
        Intent intent = new Intent(context, RouteStopActivity.class);

        intent.putExtra("GoBack", goBack);
        intent.putExtra("RouteID", routeId);
        intent.putExtra("StopID", stopId);
        if (stopLocationId != null) {
            intent.putExtra("HIGHLIGHTSTOPLO", stopLocationId);
        }
        if (mPassStopName != null) {
            intent.putExtra("SecondHighlighStop", mPassStopName);
        }
        intent.putExtra("Lagitude", lagitude);
        intent.putExtra("Logitude", logitude);
        intent.putExtra("Language", mLanguage);
        context.startActivity(intent);
    }

    /**
     * Rebuilds the title and the list. bRefreshData true updates the existing adapter in place and
     * requires it to have been created by an earlier call; false creates a new adapter. The
     * adapter type depends on the mode and the city.
     */
    public void showStopInfo(boolean bRefreshData, boolean mSortbyTime, int swipePosition) {
        //mSortbyTime: 按照estimated time排序
        final boolean fsortByTime = mSortbyTime;

        ArrayList<StopInfo> tmpStopInfoList = stopInfoList;

        if (mShowTransferRoute != null) {
            tmpStopInfoList = getCurrentPlatformStopList();
            // Platform tabs are letters, not directions, so the adapter always gets position 0 in
            // platform mode.
            swipePosition = 0;
        }

        // Drops routes that do not pass mPassStopName when that filter is set.
        final ArrayList<StopInfo> finalStopInfoList = ShowNearbyTransferRouteMap.filteredOutRoute(tmpStopInfoList, mPassStopName);
        int totalDisplayBusNumber = finalStopInfoList.size();

        String name = translation("經過") + " " + mStopName[1] + " " + translation("的公車");
        if (mStopLocationId != null && Config.cityId != null &&
                Config.cityId.size() > 0 && (Config.cityId.get(0).equals("ire") || Config.cityId.get(0).equals("wil"))) {
            // For these cities the location id without its first three characters is put in the
            // title; for example "abc123" gives "123".
            name = translation("經過") + " " + mStopLocationId.substring(3) + " " + mStopName[1] + " " + translation("的公車");
        }

        try {
            // With exactly one location id the "sin" title becomes that id (minus three
            // characters) followed by the stop name.
            if (stopLocationIdList != null && stopLocationIdList.size() == 1 &&
                    Config.cityId != null && Config.cityId.size() > 0 && Config.cityId.get(0).equals("sin")) {
                for (String locId : stopLocationIdList) {
                    name = locId.substring(3) + " " + mStopName[1];
                    break;
                }
            }

            // The filter banner is shown only while a via-stop filter is active; its text opens
            // the filter again and its button clears the filter.
            LinearLayout llFilteredStop = (LinearLayout) findViewById(R.id.llOneStopFilteredStop);
            if (mPassStopName != null) {
                llFilteredStop.setVisibility(View.VISIBLE);

                TextView tvFiltered = (TextView) findViewById(R.id.tvOneStopFilteredStop);
                String showText = translation(mLanguage, "只顯示行駛有經過", "Show only routes via");
                tvFiltered.setText(showText);

                TextView tvFilteredStop = (TextView) findViewById(R.id.btnOneStopFilteredStopSetting);
                tvFilteredStop.setText(mPassStopName);
                tvFilteredStop.setTextColor(Color.parseColor("#ffffff"));
                tvFilteredStop.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        routeFilter();
                    }
                });
                TextView tvFilteredStopTail = (TextView) findViewById(R.id.tvOneStopFilteredStopTail);
                tvFilteredStopTail.setText(translation(mLanguage, "的公車路線", ""));
                ImageButton ibFilteredStop = (ImageButton) findViewById(R.id.btnOneStopFilteredStop);
                ibFilteredStop.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Clearing the filter redraws through the in-place update path, keeping
                        // the current adapter.
                        llFilteredStop.setVisibility(View.GONE);
                        mPassStopName = null;

                        int currentTab = mTabHost.getCurrentTab();
                        showStopInfo(true, ShowOneStopActivity.this.mSortbyTime, currentTab);
                    }
                });
            } else {
                llFilteredStop.setVisibility(View.GONE);
            }
        } catch (Exception e) {

        }

        // The literal prefix is removed from the displayed name.
        String showDetailText = name.replace("MTA_", "");

        if (mStopLocationId != null && Config.cityId != null && (Config.cityId.contains("wil") || Config.cityId.contains("ptl"))) {
            showDetailText = mStopLocationId.substring(3) + "\n" + mStopName[1];
        }
        // The two transfer modes get their own titles, but not when an ordinary stop was switched
        // into map mode.
        if (!mShowStopLocationMap && mShowTransferRoute != null && mShowTransferRoute.equals("1")) {
            showDetailText = mStopName[1].replace("MTA_", "") + "  " + translation(mLanguage, "附近公車轉乘資訊", " Nearby Bus Routes");
        } else if (!mShowStopLocationMap && mShowTransferRoute != null && mShowTransferRoute.equals("nearby")) {
            showDetailText = mStopName[1].replace("MTA_", "") + "  " + translation(mLanguage, "附近公車站牌", " Nearby Bus Routes");
        }

        getActionBar().setTitle(showDetailText);

        // Flags whether any shown route id starts with "lot" or with "lon"; only "lot" without
        // "lon" selects the bus-stop adapter.
        boolean bHITAXI = false;
        boolean bHITAXI2 = false;
        for (StopInfo stopInfo : finalStopInfoList) {
            if (stopInfo.routeId.startsWith("lot")) {
                bHITAXI = true;
            }
            if (stopInfo.routeId.startsWith("lon")) {
                bHITAXI2 = true;
            }
        }

        if (mStopLocationId != null && !mStopLocationId.isEmpty() && Config.cityId != null &&
                Config.cityId.size() > 0 && (Config.cityId.get(0).startsWith("sin") || Config.cityId.get(0).startsWith("ptl"))) {
            tvStopName.setText(mStopName[1] + " #" + mStopLocationId.substring(3));
        } else {
            tvStopName.setText(mStopName[1]);
        }

        // Chooses AdaptorBusStop for screens outside platform mode in the listed cities. Because
        // showImage may set mShowTransferRoute, every map-mode screen falls through to
        // AdaptorNearStop.
        if (mShowTransferRoute == null &&
                ((bHITAXI && !bHITAXI2) || isLOSGroupCity(Config.cityId.get(0)) || isNYCGroupCity(Config.cityId.get(0)) ||
                        Config.cityId.get(0).equals("bru") || DownloadEstimateTime.isCTAGroupCity(Config.cityId.get(0)) ||
                        DownloadEstimateTime.isOCTGroupCity(Config.cityId.get(0)) || Config.cityId.get(0).equals("bar") ||
                        Config.cityId.get(0).equals("ire") || Config.cityId.get(0).equals("wil"))) {
            tvStopName.setVisibility(View.GONE);

            // Name sort compares custom route aliases from RecentCustomRouteAlias, not raw ids.
            if (!fsortByTime) {
                if (mShowTransferRoute != null) {
                    try {
                        //轉運站sort
                        Collections.sort(finalStopInfoList, new Comparator<StopInfo>() {
                            @Override
                            public int compare(StopInfo lhs, StopInfo rhs) {
                                if (lhs.transferPlatform.equals(rhs.transferPlatform)) {
                                    String lhsName = RecentCustomRouteAlias.routeName(lhs.routeId);
                                    String rhsName = RecentCustomRouteAlias.routeName(rhs.routeId);
                                    return lhsName.compareTo(rhsName);
                                }
                                return lhs.transferPlatform.compareTo(rhs.transferPlatform);
                            }
                        });
                    } catch (Exception e) {

                    }
                } else {
                    //依路線名排序
                    Collections.sort(finalStopInfoList, new Comparator<StopInfo>() {
                        @Override
                        public int compare(StopInfo lhs, StopInfo rhs) {
                            String lhsName = RecentCustomRouteAlias.routeName(lhs.routeId);
                            String rhsName = RecentCustomRouteAlias.routeName(rhs.routeId);
                            return lhsName.compareTo(rhsName);
                        }
                    });
                }
            } else {
                //依estimated time公車抵達的時間排序
                Date dt = new Date();
                int hours = dt.getHours();
                int minutes = dt.getMinutes();
                String curTime = String.format("%02d", hours) + ":" + String.format("%02d", minutes);
                final String fcurTime = curTime;

                // 暫時把特殊的負值移到排序最後面
                for (StopInfo stopInfo : finalStopInfoList) {
                    if (stopInfo.estimateTime == -98) {
                        stopInfo.estimateTime = 99999;
                    } else if (stopInfo.estimateTime < 0) {
                        stopInfo.estimateTime += 999999;
                    }
                }

                if (mShowTransferRoute != null) {
                    try {
                        //轉運站sort
                        Collections.sort(finalStopInfoList, new Comparator<StopInfo>() {
                            @Override
                            public int compare(StopInfo lhs, StopInfo rhs) {
                                if (lhs.transferPlatform.equals(rhs.transferPlatform)) {
                                    int et1 = lhs.estimateTime;
                                    int et2 = rhs.estimateTime;
                                    if (et1 == 99999 && lhs.platform != null && !lhs.platform.isEmpty()) {
                                        et1 = ShowDetailInfo.diffHHMM(fcurTime, lhs.platform);
                                    }

                                    if (et2 == 99999 && rhs.platform != null && !rhs.platform.isEmpty()) {
                                        et2 = ShowDetailInfo.diffHHMM(fcurTime, rhs.platform);
                                    }

                                    if (et1 > et2) {
                                        return 1;
                                    } else if (et1 < et2) {
                                        return -1;
                                    } else {
                                        return 0;
                                    }
                                }
                                return lhs.transferPlatform.compareTo(rhs.transferPlatform);
                            }
                        });
                    } catch (Exception e) {

                    }
                } else {
                    //一般站點sort
                    Collections.sort(finalStopInfoList, new Comparator<StopInfo>() {
                        // Rows marked 99999 that carry platform text are ranked by minutes until
                        // that time from diffHHMM. Explicit comparisons avoid the overflow a
                        // subtraction could cause on the large sentinel values.
                        @Override
                        public int compare(StopInfo lhs, StopInfo rhs) {
                            int et1 = lhs.estimateTime;
                            int et2 = rhs.estimateTime;
                            if (et1 == 99999 && lhs.platform != null && !lhs.platform.isEmpty()) {
                                et1 = ShowDetailInfo.diffHHMM(fcurTime, lhs.platform);
                            }

                            if (et2 == 99999 && rhs.platform != null && !rhs.platform.isEmpty()) {
                                et2 = ShowDetailInfo.diffHHMM(fcurTime, rhs.platform);
                            }

                            if (et1 > et2) {
                                return 1;
                            } else if (et1 < et2) {
                                return -1;
                            } else {
                                return 0;
                            }
                        }
                    });
                }

                // Restores the values changed before the sort: 99999 goes back to -98, and values
                // above 900000 lose 999999, so 999996 becomes -3 again.
                for (StopInfo stopInfo : finalStopInfoList) {
                    if (stopInfo.estimateTime == 99999) {
                        stopInfo.estimateTime = -98;
                    } else if (stopInfo.estimateTime > 900000) {
                        stopInfo.estimateTime -= 999999;
                    }
                }
            }

            tvStopName.setSingleLine(false);
            tvStopName.setEllipsize(null);

            // A fresh adapter is needed when the list shape changes, for example on a sort, filter
            // or tab switch; refreshes reuse the existing one.
            if (!bRefreshData) {
                adapterBusStop = new AdaptorBusStop(null, mContext, mActivity, finalStopInfoList,
                        new ArrayList<>(), "", new HashMap<>(),
                        new ArrayList<>(), 1, mLanguage, null);
                lv.setAdapter(adapterBusStop);

                int fontIndex = mRecentFontIndex;
                // Dividers are removed for middle or extra font styles, or when the first route
                // uses linked-line arrivals.
                if (finalStopInfoList != null && finalStopInfoList.size() > 0 &&
                        (RecentFontSize.isMiddleType(fontIndex) || RecentFontSize.isExtraStyle(fontIndex) ||
                                RouteStopActivity.bUsedLinkedLineArrival(finalStopInfoList.get(0).routeId))) {
                    lv.setDivider(null);
                    lv.setDividerHeight(0);
                }
            } else {
                adapterBusStop.setData(finalStopInfoList, new ArrayList<>(), "", new HashMap<>(),
                        new ArrayList<>(), null);
                adapterBusStop.notifyDataSetChanged();
            }
        } else {
            if (!bRefreshData) {
                adapter = new AdaptorNearStop(mActivity, mContext, finalStopInfoList, mSortbyTime, swipePosition, mLanguage, mShowTransferRoute);
                lv.setAdapter(adapter);
                adapter.setSelectedPlatform(mCurrentPlateform);
                adapter.setStopLocationMap(mShowStopLocationMap);

                // In platform mode, dividers are hidden unless near-stop dividers are enabled, or
                // unless both sequence-circle settings are on.
                if (!Config.bShowNearStopDivider && mShowTransferRoute != null && (!bShowSeqCircle || !Config.bShowGoBackCircleNearStop)) {
                    lv.setDivider(null);
                    lv.setDividerHeight(0);
                }
            } else {
                adapter.setSelectedPlatform(mCurrentPlateform);
                adapter.setData(finalStopInfoList, mSortbyTime, swipePosition);
                adapter.notifyDataSetChanged();
            }
        }

        // The click listener and single choice mode are reapplied after each rebuild, whichever
        // adapter is in use.
        lv.setOnItemClickListener(lvClickBusRoute);

        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        lv.setItemsCanFocus(true);

    }

    /**
     * Also resets the countdown, so the next setupRefreshTimer starts from a full interval.
     */
    public void cancelTimer() {
        refreshTimer = Config.RefreshTime;
        if (timer1 != null) {
            timer1.cancel();
            timer1 = null;
        }
        if (timer2 != null) {
            timer2.cancel();
            timer2 = null;
        }
    }

    /**
     * Overwrites timer1 and timer2 without cancelling them, so cancelTimer must run first, as
     * onPause does. With RefreshTime 30, the first full refresh comes 30000 ms after the start.
     */
    public void setupRefreshTimer() {
        refreshTimer = Config.RefreshTime;
        timer1 = new Timer();
        timer1.schedule(new timerRefresh(), refreshTimer * 1000, refreshTimer * 1000);
        timer2 = new Timer();
        timer2.schedule(new timerUpdateMsg(), 500, 500);
        refreshTimerCount = 0;
    }

    /**
     * Updates arrival times on the list in view, which is the current platform's list in platform
     * mode, then redraws in place on the current tab.
     */
    public void refresh() {
        ArrayList<StopInfo> tmpStopInfoList = stopInfoList;
        if (mShowTransferRoute != null) {
            tmpStopInfoList = getCurrentPlatformStopList();
        }

        Util.refreshArrivalTime(tmpStopInfoList);
        int swipePosition = mTabHost.getCurrentTab();
        showStopInfo(true, mSortbyTime, swipePosition);
    }

    /**
     * The one-shot timer thread only hops back to the UI thread through timerAds.
     */
    public void setupTimerShowADS() {
        Timer timerShowADS = new Timer();
        timerAds timerads = new timerAds();
        timerShowADS.schedule(timerads, 50);
    }

    public void showADS() {
        // The banner loads only if the page is enabled, bShowADSFlag is set, the showads string
        // resource is "1" and Config.SHOWADS holds; otherwise it is hidden.
        if (Config.isShowADS(IPAGE) && bShowADSFlag && (this.getResources().getString(R.string.showads).equals("1")) && Config.SHOWADS) {
            AdView mAds = (AdView) findViewById(R.id.adView);
            ShowDetailInfo.adjustLayoutHeightForAds(mActivity, mContext, mAds);

            AdRequest adRequest = Config.getAdquest();
            mAds.loadAd(adRequest);
        } else {
            ((AdView) findViewById(R.id.adView)).setVisibility(View.GONE);
        }
    }

    /**
     * Sets nameEng to "2" for routes with the listed prefixes. The GTFS or LOS check runs second,
     * so a route matching both ends up with "0".
     */
    public void resetStopInfoArrivalTime() {
        for (StopInfo stopInfo : stopInfoList) {
            if (isNYCGroupCity(stopInfo.routeId) ||
                    stopInfo.routeId.startsWith("hk") ||
                    stopInfo.routeId.startsWith("bru") ||
                    DownloadEstimateTime.isCTAGroupCity(stopInfo.routeId) ||
                    DownloadEstimateTime.isOCTGroupCity(stopInfo.routeId) ||
                    stopInfo.routeId.startsWith("bar") ||
                    stopInfo.routeId.startsWith("ire") ||
                    stopInfo.routeId.startsWith("wil") ||
                    stopInfo.routeId.startsWith("lot")) {
                stopInfo.nameEng = "2";
            }

            if (DownloadEstimateTime.isSupportedGTFSCity(stopInfo.routeId) || isLOSGroupCity(stopInfo.routeId)) {
                stopInfo.nameEng = "0";
            }
        }
    }

    /**
     * For ordinary stops it either hides the map (mode 19 value "2", or the city default) and
     * returns early, or switches to map mode. In every case not hidden, it sizes the map, sets up
     * the expand control and radius text, and requests the map.
     */
    public void showImage() {
        try {
            LinearLayout llWebView = (LinearLayout) findViewById(R.id.llOneStopWebView);
            WebView wvStreetMap = (WebView) findViewById(R.id.wvStreetMap);

            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.mapshowonestopmap);

            if (mShowTransferRoute == null) {
                mapFragment.getView().setVisibility(View.GONE);
                ProgressBar progressBar = (ProgressBar) findViewById(R.id.ivOneStopProgress);
                progressBar.setVisibility(View.GONE);


                try {
                    String showMode = RecentFilterNearStopHint.readRecentMode(19);
                    // With no stored choice, the first city's default display mode is used.
                    if (showMode == null) {
                        showMode = Config.defaultShowOneStopMode.get(Config.cityId.get(0));
                    }

                    if (showMode != null && showMode.equals("2")) {
                        RelativeLayout llMap = (RelativeLayout) findViewById(R.id.llOneStopMap);
                        llMap.setVisibility(View.GONE);
                        // Returning here leaves mShowTransferRoute null, so the screen stays a
                        // plain list with direction tabs.
                        return;
                    }

                } catch (Exception e) {

                }

                mapFragment.getView().setVisibility(View.VISIBLE);
                // From here on the ordinary stop is treated like a one-group transfer screen with
                // stop-location marker styles.
                mShowTransferRoute = "1";
                mShowStopLocationMap = true;

                tvRadius.setVisibility(View.INVISIBLE);

                getTransferRouteStopInfo();
                // With more than one platform the map gets 7 dp more height.
                if (transferRouteStopInfo != null && transferRouteStopInfo.size() > 1) {
                    defaultMapHeight += 7;
                }
                resetTransferRouteStopMapSize(defaultMapHeight);
            }

            wvStreetMap.setVisibility(View.GONE);
            ProgressBar progressBar = (ProgressBar) findViewById(R.id.ivOneStopProgress);
            progressBar.setVisibility(View.GONE);

            showExpandMode();

            try {
                // The radius and hint text appear only on screens opened in transfer mode.
                if (mShowTransferRouteSrc != null) {
                    tvRadius.setVisibility(View.VISIBLE);

                    // Formats the radius with no decimals; for example 300.0 becomes "300".
                    String radius = String.format("%.0f", mRadius);
                    tvRadius.setText(translation(mLanguage, "方圓" + radius + "公尺內", "Radius: " + radius + "m"));

                    TextView tvHint = (TextView) findViewById(R.id.tvOneStopHint);
                    tvHint.setVisibility(View.VISIBLE);
                    tvHint.setText(translation(mLanguage, "點站牌可直接看到站時間", "Click stop name to show arrival time"));
                }
            } catch (Exception e) {

            }

            // The map arrives asynchronously through onMapReady, which draws the markers.
            mapFragment.getMapAsync(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Platform mode gets one tab per platform letter, in the key set's iteration order, and the
     * marker listener picks tabs by letter offset, so the two orders must agree. Other screens get
     * All, Outbound and Return tabs.
     */
    public void showTabSet() {
        allTabNames = new ArrayList<String>();
        if (mShowTransferRoute != null) {
            //轉運站
            allTabNames.addAll(transferRouteStopInfoPlateform.keySet());
        } else {
            allTabNames.add(translation("全部"));
            allTabNames.add(translation("去程"));
            allTabNames.add(translation("返程"));
        }
        for (int i = 0; i < allTabNames.size(); i++) {
            String tab = allTabNames.get(i);
            TabHost.TabSpec spec = mTabHost.newTabSpec(tab);
            spec.setIndicator(tab); //顯示Tab名稱
            spec.setContent(R.id.lvOneStopDetaiInfo); //實際的Layout id

            mTabHost.addTab(spec);
        }

        for (int i = 0; i < allTabNames.size(); i++) {
            TextView tv = (TextView) mTabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
            mTabHost.getTabWidget().getChildAt(i).getLayoutParams().height = ShowDetailInfo.toPixel(mContext, 27);
            tv.setTextColor(Color.parseColor("#55aabb"));
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            tv.setAllCaps(false); // use this method for making it false
            tv.setSingleLine(true);
            tv.setTypeface(null, Typeface.NORMAL);
            tv.setBackground(mActivity.getResources().getDrawable(R.drawable.selectorwhite));
        }

        // These calls happen before the listener is attached, so they do not trigger clickTab;
        // with a single tab, index 1 does not exist.
        mTabHost.setCurrentTab(1);
        mTabHost.setCurrentTab(0);
        mTabHost.setOnTabChangedListener(clickTab);

        try {
            MotcConfig.setRouteCode(this.getResources().getString(R.string.banner_ad_unit_id));
        } catch (Exception e) {
        }

        //是否要顯示tab set
        boolean showTabSet = false;
        try {
            // Platform tabs are shown only when there are several platforms and the city is in the
            // configured list or one of the named cities.
            if (allTabNames.size() > 1 && mShowTransferRoute != null) {//只顯示包含站名的Tab set（轉運站一定要顯示，因為全部=A B C D.....）
                if (Config.showOneStopTabSet.contains(Config.cityId.get(0)) || DownloadEstimateTime.isSupportedGTFSCity(Config.cityId.get(0)) ||
                        Config.cityId.get(0).equals("syd") || Config.cityId.get(0).equals("sin") || Config.cityId.get(0).equals("cta") ||
                        Config.cityId.get(0).equals("nyc")) {
                    showTabSet = true;
                }
            }
        } catch (Exception e) {

        }

        // For the listed cities, the tab row is hidden unless the platform rule above chose to
        // show it.
        if (!showTabSet && Config.cityId != null && (DownloadEstimateTime.isSupportedGTFSCity(Config.cityId.get(0)) || isLOSGroupCity(Config.cityId.get(0)) ||
                isNYCGroupCity(Config.cityId.get(0)) || Config.cityId.get(0).equals("bru") || DownloadEstimateTime.isCTAGroupCity(Config.cityId.get(0)) ||
                DownloadEstimateTime.isOCTGroupCity(Config.cityId.get(0)) || Config.cityId.get(0).equals("bar") || Config.cityId.get(0).equals("ire") ||
                Config.cityId.get(0).equals("wil") || Config.cityId.get(0).equals("sin") || Config.cityId.get(0).equals("ptl"))) {//皆一律站名

            //隱藏主畫面上方Tab set
            mTabHost.getTabWidget().setVisibility(View.GONE);
        }
        // The first list is drawn here with a new adapter on tab 0.
        showStopInfo(false, mSortbyTime, 0);
    }

    /**
     * Logs the visit with the index 0 coordinate; nothing is logged without a location id or a
     * city.
     */
    public void writeRouteLog(String stopLocationId, String stopName) {
        try {
            if (Config.cityId != null && Config.cityId.size() > 0) {
                if (stopLocationId != null) {
                    MotcConfig.writeRouteLog(2, Config.cityId.get(0), Config.mSerialNo, stopName, stopLocationId, lag[0], log[0]);
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Converts dp to pixels with rounding, for example 170 dp at density 2.0 gives 340.5,
     * truncated to 340. It does nothing when not in platform mode.
     */
    public void setTransferRouteStopMapSize(int h) {
        try {
            if (mShowTransferRoute == null) {
                return;
            }

            int px = (int) (h * this.getResources().getDisplayMetrics().density + 0.5f);
            RelativeLayout rlMap = (RelativeLayout) findViewById(R.id.llOneStopMap);
            rlMap.getLayoutParams().height = px;
        } catch (Exception e) {

        }
    }

    /**
     * Same conversion as setTransferRouteStopMapSize, but applied whatever the mode.
     */
    public void resetTransferRouteStopMapSize(int h) {
        try {
            int px = (int) (h * this.getResources().getDisplayMetrics().density + 0.5f);
            RelativeLayout rlMap = (RelativeLayout) findViewById(R.id.llOneStopMap);
            rlMap.getLayoutParams().height = px;
        } catch (Exception e) {
        }
    }

    /**
     * Groups stops into platforms. A stop joins an existing group when it has the same name as,
     * and lies within 5 m of, any member; otherwise its name-plus-bearing key (or name-plus-goBack
     * key) starts a new group. New groups get letters in order of creation: "A", "B", and so on.
     */
    public void getTransferRouteStopInfo() {
        try {
            if (mShowTransferRoute == null) {
                return;
            }

            transferRouteStopInfo = new HashMap<String, ArrayList<StopInfo>>();
            transferRouteStopInfoPlateform = new HashMap<String, String>();
            transferRouteCenter = null;
            for (StopInfo stopInfo : stopInfoList) {
                // When the bearing is missing, the stop's goBack value is used in its place.
                String stopKey = stopInfo.bearing();
                String name = stopInfo.name();
                if (transferRouteCenter == null) {
                    transferRouteCenter = new LatLng(stopInfo.lat(), stopInfo.log());
                }
                if (stopKey == null || stopKey.isEmpty()) {
                    stopKey = "" + stopInfo.goBack;
                }
                if (!stopKey.isEmpty()) {
                    stopKey = name + "_" + stopKey;
                } else {
                    stopKey = name;
                }
                // 同名且距離5公尺內的站牌歸為同一站台
                for (String key : transferRouteStopInfo.keySet()) {
                    // This local shadows the field, so the inner loop walks the group's members
                    // rather than the whole stop list.
                    ArrayList<StopInfo> stopInfoList = transferRouteStopInfo.get(key);
                    boolean bExistSameName = false;
                    for (StopInfo stopInfo2 : stopInfoList) {
                        double distance = GPSDistance.GetDistance(stopInfo2.lat(), stopInfo2.log(), stopInfo.lat(), stopInfo.log());
                        if (distance < 5.0 && stopInfo.name().equals(stopInfo2.name())) {
                            stopKey = key;
                            bExistSameName = true;
                            break;
                        }
                    }

                    if (bExistSameName) {
                        break;
                    }
                }
                ArrayList<StopInfo> arrayList = transferRouteStopInfo.get(stopKey);
                if (arrayList == null) {
                    arrayList = new ArrayList<StopInfo>();
                    // The letter is 65 plus the current group count, so the first group is "A" and
                    // the third is "C". After 26 groups the codes continue past "Z" with "[".
                    stopInfo.transferPlatform = String.format("%c", 65 + transferRouteStopInfo.size());

                    arrayList.add(stopInfo);
                    transferRouteStopInfo.put(stopKey, arrayList);
                    transferRouteStopInfoPlateform.put(stopInfo.transferPlatform, stopKey);
                } else {
                    // Members inherit the letter of the group's first stop.
                    stopInfo.transferPlatform = arrayList.get(0).transferPlatform;
                    arrayList.add(stopInfo);
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Places one labelled marker per platform at its first stop, and adds a "My Location" marker
     * when there is a focus point or in stop-location map mode. It wires marker taps to tab
     * switching and centres the camera, drawing the radius circle when one was given.
     */
    public void makeStopMarker(GoogleMap mMap) {
        try {
            if (transferRouteStopInfo == null || transferRouteStopInfo.size() == 0) {
                return;
            }

            platformMarker.clear();

            for (String key : transferRouteStopInfo.keySet()) {
                ArrayList<StopInfo> arrayList = transferRouteStopInfo.get(key);
                String title = arrayList.get(0).name();
                double lat = arrayList.get(0).lat();
                double lon = arrayList.get(0).log();
                String stopName = arrayList.get(0).transferPlatform;

                MarkerOptions options = new MarkerOptions();
                options.position(new LatLng(lat, lon));

                IconGenerator iconGenerator = new IconGenerator(mContext);
                // Platform "A" gets a distinct style only on real transfer screens without a focus
                // point.
                if (!mShowStopLocationMap && stopName.equals("A") && mFocusLat == 0 && mFocusLog == 0) {
                    iconGenerator.setStyle(6);
                } else {
                    iconGenerator.setStyle(5);
                }

                iconGenerator.setContentPadding(2, 0, 2, 0);
                iconGenerator.setTextSize(12);
                options.icon(BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon(stopName, title)));
                options.title("");
                options.snippet(stopName);

                Marker marker = mMap.addMarker(options);
                platformMarker.put(stopName, marker);
            }

            LatLng locationLatLng = null;
            if (mFocusLat != 0 && mFocusLog != 0) {
                locationLatLng = new LatLng(mFocusLat, mFocusLog);
                transferRouteCenter = locationLatLng;
            }

            // In stop-location mode, index 0 is drawn as the user and the camera centres on the
            // stop at index 1.
            if (mShowStopLocationMap && lag.length > 1 && log.length > 1) {
                locationLatLng = new LatLng(lag[0], log[0]);
                transferRouteCenter = new LatLng(lag[1], log[1]);
            }

            if (locationLatLng != null) {
                //draw self location on the map
                String title = translation(mLanguage, "目前位置", "My Location");
                MarkerOptions options = new MarkerOptions();
                options.position(new LatLng(locationLatLng.latitude, locationLatLng.longitude));
                IconGenerator iconGenerator = new IconGenerator(mContext);
                iconGenerator.setStyle(3);
                iconGenerator.setContentPadding(2, 0, 2, 0);
                iconGenerator.setTextSize(10);
                options.icon(BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon(title)));
                options.title("");
                options.snippet("");

                mMap.addMarker(options);
            }

            mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    if (marker != null) {
                        bAlreadyShowInfoWindow = true;

                        try {
                            // The snippet holds the platform letter, so subtracting 65 gives the
                            // tab index; for example "C" gives 2.
                            Character c = marker.getSnippet().charAt(0);
                            int index = c - 65;
                            if (index >= 0) {
                                mTabHost.setCurrentTab(index);

                                //會自動觸發onTabChanged
                                scrollToCurrentTab();
                            }
                            marker.showInfoWindow();
                        } catch (Exception e) {

                        }
                    }

                    // Returning true stops the default marker handling, so the camera does not
                    // jump.
                    return true; //return false代表繼續call其他on marker click事件
                }
            });

            // Setting a custom info window adapter for the google map
            try {
                mMap.setInfoWindowAdapter(adapterInfoWindow);
            } catch (Exception e) {

            }

            if (transferRouteCenter != null) {
                // Zoom 17 is used both here and when a tab selects a platform.
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(transferRouteCenter, 17.0f));

                if (mRadius != 0) {
                    drawCircle(mMap, transferRouteCenter, mRadius);
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Draws a thin grey ring with no fill at the given radius, which the map treats as meters.
     */
    public void drawCircle(GoogleMap mMap, LatLng location, double radius) {
        try {
            CircleOptions circleOptions = new CircleOptions()
                    .center(location)
                    .radius(radius)
                    .strokeColor(Color.GRAY)
                    .fillColor(Color.TRANSPARENT)
                    .strokeWidth(1);             //線寬

            mMap.addCircle(circleOptions);
        } catch (Exception e) {
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        makeStopMarker(mMap);
    }

    /**
     * Centres the selected tab in the scroll view. For example, a tab at left 300 and width 100 in
     * a 400-wide view scrolls to 300 - (400 - 100) / 2 = 150.
     */
    public void scrollToCurrentTab() {
        View view = mTabHost.getCurrentTabView();
        HorizontalScrollView hsv = (HorizontalScrollView) findViewById(R.id.svNearby);
        int x = (int) (view.getLeft() - (hsv.getWidth() - view.getWidth()) / 2);
        hsv.smoothScrollTo(x, 0);
    }

    /**
     * Opens the nearby-stop map at this stop's coordinate, passing the name array and a
     * from-station flag.
     */
    public void showMapSearch() {
        try {
            Intent intent = new Intent(mContext, MainNearStopActivity.class);
            intent.putExtra("Language", mLanguage);
            intent.putExtra("lagitude", latStop);
            intent.putExtra("logitude", logStop);
            if (mStopName != null) {
                intent.putExtra("address", mStopName);
            }
            intent.putExtra("fromStation", "FROMSTATION");
            startActivity(intent);
        } catch (Exception e) {

        }
    }

    /**
     * Hands this activity to a MainNearStopActivity instance so its stop search can run on this
     * screen.
     */
    public void routeFilter() {
        try {
            MainNearStopActivity mainNearStop = new MainNearStopActivity();
            mainNearStop.activity = mActivity;
            mainNearStop.context = mContext;
            mainNearStop.mLanguage = mLanguage;
            mainNearStop.searchStop(0, this, null);
        } catch (Exception e) {

        }
    }

    /**
     * Applies a chosen via-stop as the route filter and redraws with a new adapter on the current
     * tab.
     */
    public void clickStop(String query) {
        try {
            mPassStopName = query;

            int currentTab = mTabHost.getCurrentTab();
            showStopInfo(false, mSortbyTime, currentTab);
        } catch (Exception e) {

        }
    }

    /**
     * Counts screen openings under mode 0 and shows the filter hint only when the stored count was
     * 2. For example, null is written as 1, then 1 becomes 2, and the third opening, reading 2,
     * shows the dialog.
     */
    public void showFilterNearStopHint() {
        try {
            int recentCount = 0;
            String modeStr = RecentFilterNearStopHint.readRecentMode(0);
            recentCount = modeStr == null ? 0 : Integer.parseInt(modeStr);
            RecentFilterNearStopHint.writeRecentMode("" + (recentCount + 1), 0);

            if (recentCount != 2) {
                return;
            }

            String hintMessage = translation(mLanguage, "點右上角<font color=\"#ff0000\">篩選路線</font>功能可進一步過濾此站牌附近公車路線有行駛經過<font color=\"#ff0000\">另一個目的地站牌</font>的路線。",
                    "Click on the route filter function to show bus routes traveling via a specific stop.");

            AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
            LayoutInflater inflater = getLayoutInflater();
            dialog.setCancelable(false);

            View sview = inflater.inflate(R.layout.adaptor_confirmdialog, null);
            dialog.setView(sview);

            TextView tvContent = (TextView) sview.findViewById(R.id.tvAdaptorConfirmText);
            tvContent.setText(Html.fromHtml(hintMessage));


            final CheckBox cbIsConfirmDeleteShowOneStop = (CheckBox) sview.findViewById(R.id.cbAdaptorConfigm);
            final Button btnConfirmDeleteShowOneStop = (Button) sview.findViewById(R.id.btnAdaptorConfirm);
            btnConfirmDeleteShowOneStop.setText(translation(mLanguage, "瞭解了", "OK"));
            btnConfirmDeleteShowOneStop.setTag(cbIsConfirmDeleteShowOneStop);



            // The checkbox is preset and hidden, so the dialog offers only the OK button.
            cbIsConfirmDeleteShowOneStop.setChecked(true);
            cbIsConfirmDeleteShowOneStop.setVisibility(View.GONE);

            try {
                if (Config.notificationHintPicture != null) {
                    // A help picture for the current language is shown when one is configured.
                    String url = NotificationHintPicHelper.getNotificationHintPicPath(Config.getNotificationHintPicture("routefilter"), mLanguage); //依語系回傳正確的url
                    if (url != null) {
                        LinearLayout llConfirmDialogWebView = (LinearLayout) sview.findViewById(R.id.llConfirmDialogWebView);
                        llConfirmDialogWebView.setVisibility(View.VISIBLE);

                        WebView wvConfirmDialog = (WebView) sview.findViewById(R.id.wvConfirmDialog);
                        ShowDetailInfo.showWebView(wvConfirmDialog, url);
                    }
                }
            } catch (Exception e) {

            }

            btnConfirmDeleteShowOneStop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // dialogHint is assigned when the dialog is shown, before the button can be
                    // pressed.
                    dialogHint.dismiss();
                }
            });

            LayoutInflater inflater2 = getLayoutInflater();
            View dialoglayout = inflater2.inflate(R.layout.custom_dialog_title_main, null);
            TextView tvCustomDialogTitle = (TextView) dialoglayout.findViewById(R.id.tvCustomDialogTitleMain);
            tvCustomDialogTitle.setText(translation(mLanguage, "溫馨提示 - 篩選公車路線", "Hint - Bus route filter"));
            tvCustomDialogTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.alarm24yellow, 0, 0, 0);

            dialog.setCustomTitle(dialoglayout);

            dialogHint = dialog.show();
        } catch (Exception e) {

        }
    }

    /**
     * Request code 99 carries speech results; the first phrase is saved to recent queries and
     * applied as the via-stop filter. Empty results are ignored.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        //handle speech recognition result
        if (requestCode == 99 && resultCode == RESULT_OK) {
            ArrayList<String> thingsYouSaid = data
                    .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (thingsYouSaid == null || thingsYouSaid.size() == 0) {
                return;
            }
            String query = thingsYouSaid.get(0);
            RecentSearchStop.addRecentQuery(RecentSearchStop.readRecentQuery(), query);
            clickStop(query);
        }
    }

    /**
     * Mode 1 shows the collapse label, mode 2 shows the restore label and the extra restore icon,
     * and mode 0 shows the enlarge label.
     */
    public void showExpandMode() {
        try {
            if (mExpandMode == 1) {
                mExpandModeView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.collapse482, 0, 0);
                mExpandModeView.setText(translation(mLanguage, "縮小", "S"));

                mExpandModeRestore.setVisibility(View.GONE);
            } else if (mExpandMode == 2) {
                mExpandModeView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.expand482, 0, 0);
                mExpandModeView.setText(translation(mLanguage, "還原", "N"));

                mExpandModeRestore.setVisibility(View.VISIBLE);
            } else {
                mExpandModeView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.expand482, 0, 0);
                mExpandModeView.setText(translation(mLanguage, "放大", "L"));

                mExpandModeRestore.setVisibility(View.GONE);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Keeps the first of any duplicates that ShowDetailInfo.checkExistStopInfo detects, preserving
     * order, and rewrites the caller's list in place.
     */
    public void removeDuplicateStop(ArrayList<StopInfo> tmpStopInfoList) {
        ArrayList<StopInfo> kept = new ArrayList<StopInfo>();
        for (StopInfo stopInfo : tmpStopInfoList) {
            if (!ShowDetailInfo.checkExistStopInfo(kept, stopInfo))
                kept.add(stopInfo);
        }
        tmpStopInfoList.clear();
        tmpStopInfoList.addAll(kept);
    }

    /**
     * Runs on the timer thread and only posts to refreshHandler, so the view work happens on the
     * main thread.
     */
    public class timerRefresh extends TimerTask {
        @Override
        public void run() {
            refreshHandler.obtainMessage(1).sendToTarget();
        }

    }

    /**
     * Posts each 500 ms tick to refreshMsgHandler on the main thread.
     */
    public class timerUpdateMsg extends TimerTask {
        @Override
        public void run() {
            refreshMsgHandler.obtainMessage(1).sendToTarget();
        }
    }

    /**
     * Ad views must be touched on the UI thread, so the timer hops there before calling showADS.
     */
    public class timerAds extends TimerTask {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showADS();
                }
            });
        }
    }

}
