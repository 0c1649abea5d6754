/*
 * Lists upcoming bus arrivals in tabs, either for the stops passed in the launching Intent or for
 * the user's saved favorite stops, routes and train trips. onCreate reads the Intent, builds the
 * favorite lists with prepareFavoriteStop, queues route ids on the shared
 * Config.downloadEstimateTime downloader, builds tabs with showTabSet and starts two timers.
 * showArrivalBus binds whichever list is current to an AdaptorArrivalBus. One timer posts a full
 * refresh every Config.RefreshTime seconds; the other ticks every half second to update the
 * countdown text and to refresh early while downloads are incomplete. bFavoriteStop chooses
 * between mFavoriteStop and mStopInfoList for every refresh, sort, tab change and context menu,
 * and mSortByTime chooses the ordering.
 */
package com.calretro.busquerysystemwdc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.text.Html;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.MotcConfig;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.NotificationHintPicHelper;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquery.util.GPSDistance;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystemwdc.adaptor.AdaptorArrivalBus;
import com.calretro.busquerysystemwdc.adaptor.AdaptorArrivalNotification;
import com.calretro.busquerysystemwdc.adaptor.AdaptorStopScheduleChoiceOne;
import com.calretro.busquerysystemwdc.adaptor.SelectMusic;
import com.calretro.busquerysystemwdc.recentinfo.FavoriteStop;
import com.calretro.busquerysystemwdc.recentinfo.FavoriteTrain;
import com.calretro.busquerysystemwdc.recentinfo.RecentArrivalOverlayWindow;
import com.calretro.busquerysystemwdc.recentinfo.RecentCustomRouteAlias;
import com.calretro.busquerysystemwdc.recentinfo.RecentFilterNearStopHint;
import com.calretro.busquerysystemwdc.recentinfo.RecentFontSize;
import com.calretro.busquerysystemwdc.recentinfo.RecentMusic;
import com.calretro.busquerysystemwdc.recentinfo.RecentSearchStop;
import com.calretro.busquerysystemwdc.service.BusArrivalNotification;
import com.calretro.busquerysystemwdc.service.FavoriteStopService;
import com.calretro.busquerysystemwdc.traininfo.AdaptorTrainInstruction;
import com.calretro.busquerysystemwdc.traininfo.TrainActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

public class ArrivalTimeActivity extends Activity
{
	/**
	 * Request codes handed to GetPermission; onRequestPermissionsResult matches them to rerun
	 * export or import once storage permission is granted.
	 */
	public static final int REQUEST_CODE_EXTERNAL_STORAGE_EXPORT = 108;
	public static final int REQUEST_CODE_EXTERNAL_STORAGE_IMPORT = 109;
	/**
	 * Single list view used as the content of every tab; showArrivalBus switches its adapter
	 * between arrival rows and the introduction text.
	 */
	ListView lv = null;
	AdaptorArrivalBus adapterArrivalBus;
	public Activity mActivity;
	public Context mContext;	
	/**
	 * Latitude and longitude from the launching Intent, 0 when absent; passed on to the adapter,
	 * the map, other screens and the route log.
	 */
	public double lag, log;
	/**
	 * Half-second tick counter that alternates between 0 and 1; refreshMsgHandler decrements
	 * refreshTimer only on the 0 tick, so the countdown drops once per second.
	 */
	int refreshTimerCount = 0;
	/**
	 * Seconds left until the next full refresh, shown in the countdown text; reset to
	 * Config.RefreshTime by refreshHandler, setupRefreshTimer and cancelTimer.
	 */
	int refreshTimer;
	/**
	 * timer1 drives the periodic full refresh and timer2 the half-second countdown; both are null
	 * while stopped.
	 */
	Timer timer1 = null, timer2 = null;
	public TabHost mTabHost;
	public String mRouteId;
	int mGoBack = 0;
	public ArrayList<String> stopLocationId;
	/**
	 * Stops from the Intent's StopInfoList extra after intercity filtering; this is the list shown
	 * when bFavoriteStop is false.
	 */
	ArrayList<StopInfo> mStopInfoList = null;
    /**
     * mFavoriteStop holds the favorites of the selected tab's group, mAllFavoriteStop those of all
     * groups; refresh updates arrival times on the full list and download completeness is checked
     * against it.
     */
    ArrayList<StopInfo> mFavoriteStop, mAllFavoriteStop;
	/**
	 * True while favorites are shown instead of the Intent's stops; decides tabs, menus, list
	 * source, hints and the notification-bar button.
	 */
	boolean bFavoriteStop = false;
	/**
	 * bFirstTime forces one extra refresh after downloads report complete; bFirstShowFavoriteStop
	 * does the same the first time favorites are shown from the menu toggle.
	 */
	boolean bFirstTime = true, bFirstShowFavoriteStop = true;
	/**
	 * Index into sortingTypeList: 0 arrival time, 1 route name, 2 stop name, 3 custom order, which
	 * is offered only in favorite mode.
	 */
	public int mSortByTime = 0;
	public String mLanguage;	
	ArrayList<String> allTabNames = null;
	/**
	 * Set by onCreate so that the onResume following it returns early instead of re-queuing data
	 * and starting a second pair of timers.
	 */
	private boolean onCreateFlag = false;
	/**
	 * Set when the Intent's Query is FAVORITESTOPONLY; hides map and filter items and makes
	 * onResume rebuild the tabs at the current tab.
	 */
	private boolean bFavoriteStopOnly = false;
	/**
	 * Initial favorite tab from the favoriteStopGroupIndex extra: 0 is All, 1..n the folders, n+1
	 * TRA and n+2 THSR.
	 */
	int mFavoriteStopGroupIndex = 0;
	ArrayList<FavoriteStop.FavoriteStopFolderInfo> favoriteStopFolderList;
	String mFavoriteStopGroupName = "";
	/**
	 * Cleared while showTabSet passes through tab 1, so the empty-group toast in clickTab appears
	 * only for the tab finally selected.
	 */
	boolean bShowPrompt = true;
	/**
	 * Display name of the selected favorite group, empty in the nearby list; a default group hides
	 * context menu group 0.
	 */
	String mGroupName = "";
	/**
	 * Whether the last showArrivalBus call had rows; gates the ad view and the notification-bar
	 * button.
	 */
	boolean bHasContent = true;
	/**
	 * Font index; replaced by the whole-route index for city hkb and compared with
	 * RecentFontSize.customIndex in groups of three.
	 */
	int mRecentFontIndex = 0;
    public final int IPAGE = 2;
	/**
	 * While true, tapping a row only selects it for the Up, Down, Copy and Delete buttons instead
	 * of opening another screen.
	 */
	boolean setFavoriteStopOrderMode = false;
	ArrayList<String> sortingTypeList;
	Dialog dialogSortingType, dialogHint;
	AdaptorArrivalNotification mAdaptorArrivalNotification;
	SelectMusic mSelectMusic;
	/**
	 * Lets setArrivalTimeNotification switch sound effects on only at its first call in this
	 * activity instance.
	 */
	boolean bFirstTimeSet = true;
	/**
	 * Ring type saved by selectMusic so the permission result with code 105 can continue with the
	 * same type.
	 */
	int mRingType;
	/**
	 * Stop name chosen through the route filter or voice search; when set, showArrivalBus keeps
	 * only routes passing that stop and shows a closable banner.
	 */
	String mPassStopName = null;
	/**
	 * Set after the first ad request loads so later showADS calls only re-show the view; onCreate
	 * resets it.
	 */
	public boolean mAdsShowed = false;
	Dialog dialogXiaoMi;
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
		onCreateFlag = true;
		setContentView(R.layout.activity_show_info);
		getActionBar().setBackgroundDrawable(new ColorDrawable(Config.getTitleColor(ArrivalTimeActivity.this)));
		getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        getActionBar().setDisplayHomeAsUpEnabled(true);
		mContext = this;
		mActivity = this;
		// Cleared here so the first showADS call in this instance loads an ad request.
		mAdsShowed = false;//for onResume
		
		Intent it = getIntent();		
		mLanguage = it.getStringExtra("Language");
		// Without a Language extra the screen uses "Zh_tw".
		if (mLanguage == null) mLanguage = "Zh_tw";
		ShowDetailInfo.checkDBStatusAndLoad(this, this, mLanguage);
		
		RecentFontSize.applyCustomColor(this, RecentFontSize.customIndex);
		lv = (ListView) findViewById(R.id.lvShowInfoDetaiInfo);
		
		try
		{
			// detect fontsize, use the hk whole route font index for hkb
			mRecentFontIndex = RecentFontSize.getFontIndex();
			// Only the first configured city id is checked; for hkb the whole-route font index
			// replaces the general one.
			if(Config.cityId != null && Config.cityId.size() > 0 && Config.cityId.get(0).equals("hkb"))
			{
				mRecentFontIndex = RecentFontSize.getHkWholeRouteFontIndex();
			}
			// reset stop name background color if it is in the same group
			if((RecentFontSize.customIndex/3 == mRecentFontIndex/3))
			{
				// Integer division compares groups of three indexes, e.g. customIndex 4 and font
				// index 5 both give group 1, so the custom stop-name background is applied; a null
				// colour leaves the list unchanged.
				Integer backgroundColor = RecentFontSize.getStopNameBackgroundColor(RecentFontSize.customIndex);
				if(backgroundColor != null) lv.setBackgroundColor(backgroundColor);
			}
		}
		catch(Exception e){}

		NotificationHintPicHelper.setHKRealtimeLanguage(mLanguage);

	    // Runs before the second prepareFavoriteStop call below, which needs
	    // mFavoriteStopGroupName set from the Intent.
	    getFavoriteStopGroupInfo(it);
		mStopInfoList = (ArrayList<StopInfo>)it.getSerializableExtra("StopInfoList");
		// Intercity filtering happens before the list is queued for download or displayed.
		mStopInfoList = ShowDetailInfo.filteroutMaxIntercityRoute(mStopInfoList);
		bFirstTime = true;
		
		// Both fields start with all groups; mAllFavoriteStop keeps this full list while
		// mFavoriteStop is narrowed to the chosen group at the next step.
		mAllFavoriteStop = mFavoriteStop = this.prepareFavoriteStop("");

		// For these realtime cities the shared download queue is emptied first, so only routes
		// queued by this screen are fetched.
		if(DownloadEstimateTime.isLOSGroupCity(Config.cityId.get(0)) || DownloadEstimateTime.isNYCGroupCity(Config.cityId.get(0)) ||
				Config.cityId.get(0).equals("hkb") || Config.cityId.get(0).equals("bru")||
                DownloadEstimateTime.isCTAGroupCity(Config.cityId.get(0)) ||
                DownloadEstimateTime.isOCTGroupCity(Config.cityId.get(0)) || Config.cityId.get(0).equals("bar")||
				Config.cityId.get(0).equals("ire") || Config.cityId.get(0).equals("wil"))
		{
			Config.downloadEstimateTime.clearDownloadQueue();
		}
		// The Intent's stops are queued first, then the favorites of cities that
		// filterRealStopInfo recognises.
		Config.downloadEstimateTime.addRouteIdToQueue(mStopInfoList);

		if(mFavoriteStop != null && mFavoriteStop.size() > 0)
		{
            // add favorite stops of known cities into download queue
            Config.downloadEstimateTime.addRouteIdToQueue(filterRealStopInfo(mFavoriteStop));
        }
		// Narrows the displayed favorites to the group taken from the Intent; an empty name means
		// all groups.
		mFavoriteStop = this.prepareFavoriteStop(mFavoriteStopGroupName);
		// With an empty stop list but existing favorites, the screen opens in favorite mode.
		if(mStopInfoList != null && mStopInfoList.size() == 0 && mFavoriteStop != null && mFavoriteStop.size() > 0)
			bFavoriteStop = true;

		// Extras are read under the keys "Lagitude" and "Logitude"; callers must use these exact
		// spellings.
		lag = it.getDoubleExtra("Lagitude", 0);
		log = it.getDoubleExtra("Logitude", 0);
		// detect favorite stop only
		String title = it.getStringExtra("Query");
		// The title extra doubles as a mode flag: FAVORITESTOPONLY switches to favorite-only mode,
		// any other value is translated and shown as the title.
		if(title != null && title.equals("FAVORITESTOPONLY"))
		{
			bFavoriteStopOnly = true;			
			bFavoriteStop = true;
			getActionBar().setTitle(Translation.translation(mLanguage, "常用站牌", "Favorite Stop"));
		}
		else if (title != null)
		{
			getActionBar().setTitle(Translation.translation(title));
		}

		try
		{
			// In cities where MainActivity hides the favorite tab, an empty list for the chosen
			// mode ends the activity after a toast.
			if(MainActivity.bHideFavoriteStopTabCity(Config.cityId.get(0)))
			{				
				if(bFavoriteStop)
				{
					// finish if favorite stop is empty
					if(mFavoriteStop == null || mFavoriteStop.size() == 0)
					{
						ToastCompat.makeText(mContext,
                                Translation.translation(mLanguage, "找不到常用站牌的相關資料", "No favorite stop information is found."),
                                Toast.LENGTH_SHORT).show();
						finish();
					}
				}
				else
				{
					// finish if stop info is empty
					if(mStopInfoList == null || mStopInfoList.size() == 0)
					{
						ToastCompat.makeText(mContext,
                                Translation.translation(mLanguage, "找不到最近一班公車的相關資料", "No next coming bus information is found."),
                                Toast.LENGTH_SHORT).show();
						finish();
					}
				}
			}
		}
		catch(Exception e){}

		try {
			prepareSortingTypeList();
			// Both button rows start hidden; showSortByTimeMsg reveals the set-order row in custom
			// mode and clickSetOrder reveals the Up/Down row.
			LinearLayout llAdaptorFavoriteStopUpDown = (LinearLayout) findViewById(R.id.llAdaptorFavoriteStopUpDown);
			llAdaptorFavoriteStopUpDown.setVisibility(View.GONE);
			LinearLayout llAdaptorFavoriteStopSetOrder = (LinearLayout) findViewById(R.id.llAdaptorFavoriteStopSetOrder);
			llAdaptorFavoriteStopSetOrder.setVisibility(View.GONE);
			setFavoriteStopOrderMode = false;
			if (bFavoriteStop) {

				// The favorite sort mode is stored as text under key 37 of
				// RecentFilterNearStopHint; with nothing stored it defaults to "3", custom order.
				String strSortMode = RecentFilterNearStopHint.readRecentMode(37);
				if(strSortMode == null) strSortMode = "3";
				mSortByTime = Integer.parseInt(strSortMode);
				if(mSortByTime == 3)
				{
					try
					{
						// Custom ordering is only applied when more than one favorite is present.
						if(mFavoriteStop.size() > 1)
							this.sortStopInfoByCustomOrder(mFavoriteStop);
					}
					catch(Exception e)
					{

					}
				}

				//  set order
				Button btnAdaptorFavoriteStopSetOrder = (Button)findViewById(R.id.btnAdaptorFavoriteStopSetOrder);
				btnAdaptorFavoriteStopSetOrder.setText(Translation.translation(mLanguage, "設定順序", "Set Order"));
				btnAdaptorFavoriteStopSetOrder.setOnClickListener(clickSetOrder);

				// down
				Button btnAdaptorFavoriteStopMoveDown = (Button)findViewById(R.id.btnAdaptorFavoriteStopMoveDown);
				btnAdaptorFavoriteStopMoveDown.setText(Translation.translation(mLanguage, "往下", "Down"));
				btnAdaptorFavoriteStopMoveDown.setOnClickListener(clickFavoriteStopOrderDown);

				// up
				Button btnAdaptorFavoriteStopMoveUp = (Button)findViewById(R.id.btnAdaptorFavoriteStopMoveUp);
				btnAdaptorFavoriteStopMoveUp.setText(Translation.translation(mLanguage, "往上", "Up"));
				btnAdaptorFavoriteStopMoveUp.setOnClickListener(clickFavoriteStopOrderUp);

				//  copy
				Button btnAdaptorFavoriteStopCopy = (Button)findViewById(R.id.btnAdaptorFavoriteStopCopy);
				btnAdaptorFavoriteStopCopy.setText(Translation.translation(mLanguage, "複製", "Copy"));
				btnAdaptorFavoriteStopCopy.setOnClickListener(clickFavoriteStopCopy);

				//  delete
				Button btnAdaptorFavoriteStopDelete = (Button)findViewById(R.id.btnAdaptorFavoriteStopDelete);
				btnAdaptorFavoriteStopDelete.setText(Translation.translation(mLanguage, "刪除", "Del"));
				btnAdaptorFavoriteStopDelete.setOnClickListener(clickFavoriteStopDelete);
			}

			// Toasts the active sort name and shows the set-order row when mode 3 applies to a
			// non-empty favorite list.
			showSortByTimeMsg();
		}
		catch (Exception e)
		{

		}

		try
		{
			// Config and MotcConfig each receive the banner ad unit string; a failure in either is
			// ignored.
			Config.setRouteCode(getResources().getString(R.string.banner_ad_unit_id));
		}
		catch(Exception e)
		{
			
		}
		
		mTabHost = (TabHost) findViewById(R.id.tabHost);
		// TabHost.setup must run before tabs are added to a TabHost obtained by id.
		mTabHost.setup();

		try
		{
			MotcConfig.setRouteCode(getResources().getString(R.string.banner_ad_unit_id));
		}
		catch(Exception e)
		{
			
		}

		try
		{
			Window window = getWindow();  
			// Keeps the display on while this window is visible.
			window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		catch(Exception e)
		{
			
		}

		// The button also requires bFavoriteStop, so it stays hidden in the nearby list.
		showFavoriteStopServiceButton(true);
		// Builds the tabs for the current mode, selects the group tab from the Intent and shows
		// its list.
		showTabSet(mFavoriteStopGroupIndex);
		// Sets nameEng to "0" or "2" on each stop by route id prefix before the first refresh.
		resetStopInfoArrivalTime();
		setupRefreshTimer();
		writeRouteLog();
		// The sort hint is requested before the arrival alarm hint; showArrivalAlarmHint returns
		// early while the sort hint is still unacknowledged, so only one dialog opens at a time.
		showSortTypeHint();
		showArrivalAlarmHint();
    }

	@Override
	public void onPause()
	{
		// Stops downloading, empties the queue and cancels both timers; onResume queues the lists
		// again and restarts the timers.
		super.onPause();
		try
		{
			// pause download estimate
			if(Config.downloadEstimateTime != null)
			{
				Config.downloadEstimateTime.pauseDownload();
				// clear download queue
				try
				{
					Config.downloadEstimateTime.clearDownloadQueue();
				}
				catch(Exception e){}
			}

			cancelTimer();
		}
		catch(Exception e)
		{
			
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();		// enable download
		if(Config.downloadEstimateTime != null)
		{
			// Downloads resume on every resume, including the one that directly follows onCreate.
			Config.downloadEstimateTime.resumeDownload();
		}

		// onCreate already queued the lists and started the timers; returning here avoids a second
		// timer pair, since setupRefreshTimer overwrites the timer fields without cancelling.
		if(onCreateFlag)	
		{
			onCreateFlag = false;
			return;
		}
		
		try
		{
			// Forces one more refresh once the re-queued downloads finish.
			bFirstTime = true;
			//re-populate stop info.
			if(mStopInfoList != null && mStopInfoList.size() > 0) {
                Config.downloadEstimateTime.addRouteIdToQueue(mStopInfoList);
            }
			// All favorites are read again from storage so changes made while paused are picked up
			// and queued.
			mAllFavoriteStop = this.prepareFavoriteStop("");
			if(mAllFavoriteStop != null && mAllFavoriteStop.size() > 0) {
                // add favorite stops of known cities into download queue
                Config.downloadEstimateTime.addRouteIdToQueue(filterRealStopInfo(mAllFavoriteStop));
			}
			try
			{
				// Only favorite-only mode rebuilds the tabs here, keeping the tab that was
				// selected.
				if(bFavoriteStopOnly)
				{
					showTabSet(mTabHost.getCurrentTab());
				}
			}
			catch (Exception ex){}			
			setupRefreshTimer();	}
		catch(Exception e){}
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
		// The English menu resource is used only when the language is exactly "En".
		if (mLanguage.equals("En")) 
        	inflater.inflate(R.menu.arrivalbusmenuen, menu);
		else 
			inflater.inflate(R.menu.arrivalbusmenu, menu);

		try
		{
			// remove favorite stop icon
			MenuItem item = menu.findItem(R.id.arrivalbusmenu_favorite);
			if(item != null)
			{
				item.setVisible(false);
			}
			// remove map icon for favorite stop-only case
			if(bFavoriteStopOnly)
			{
				item = menu.findItem(R.id.arrivalbusmenu_map);
				if(item != null) item.setVisible(false);
				item = menu.findItem(R.id.arrivalbusmenu_filter);
				if(item != null) item.setVisible(false);
			}

			// Delete, import and export act on favorite groups, so they are hidden outside
			// favorite-only mode, where the filter item gets a translated title instead.
			if(!bFavoriteStopOnly)
			{
				item = menu.findItem(R.id.arrivalbusmenu_delete);
				if(item != null)
				{
					item.setVisible(false);
				}
				item = menu.findItem(R.id.arrivalbusmenu_import);
				if(item != null)
				{
					item.setVisible(false);
				}
				item = menu.findItem(R.id.arrivalbusmenu_export);
				if(item != null)
				{
					item.setVisible(false);
				}

				item = menu.findItem(R.id.arrivalbusmenu_filter);
				if(item != null)
				{
					item.setTitle(Translation.translation(mLanguage, "篩選\n路線", "Route\nFilter"));
				}
			}
		}
		catch(Exception e){}

		return true;
    }	

	@Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
		switch (item.getItemId())
		{
			case android.R.id.home: // Respond to the action bar's Up/Home button
				finish();
				break;

			case R.id.arrivalbusmenu_delete:
				SelectFavoriteStopFolder folderDelete = new SelectFavoriteStopFolder();
				// SelectFavoriteStopFolder gets mode 1 here, 3 for export and 2 for import;
				// onDismissDeleteListener reloads favorites and tabs when the dialog closes.
				folderDelete.showFavoriteStopFolder(mActivity, mContext, mLanguage, "", "", onDismissDeleteListener, 1);
				break;

			case R.id.arrivalbusmenu_export:
				GetPermission getPermissionExport = new GetPermission();
				// When this returns false the export does not run now; onRequestPermissionsResult
				// calls exportFavoriteStop if the grant with this request code succeeds.
				if(getPermissionExport.requestWriteExternalStorage(mContext, mActivity, REQUEST_CODE_EXTERNAL_STORAGE_EXPORT))
				{
					exportFavoriteStop();
				}
				break;

			case R.id.arrivalbusmenu_import:
				GetPermission getPermissionImport = new GetPermission();
				if(getPermissionImport.requestWriteExternalStorage(mContext, mActivity, REQUEST_CODE_EXTERNAL_STORAGE_IMPORT))
				{
					importFavoriteStop();
				}
				break;
				
			case R.id.arrivalbusmenu_favorite:
				
				// Toggles between nearby and favorite lists; when no favorites exist the flag is
				// flipped back and a toast explains why.
				bFavoriteStop = !bFavoriteStop;
				mTabHost.getCurrentTab();
				if (bFavoriteStop)
				{					
					mFavoriteStop = this.prepareFavoriteStop(""); 
					if(mFavoriteStop.size() > 0)
					{
						if(bFirstShowFavoriteStop)
						{
							bFirstTime = true;
							bFirstShowFavoriteStop = false;
						}							
						ToastCompat.makeText(mContext,
                                Translation.translation(mLanguage, "長按路線名稱可移除常用路線/站牌", "Long click route/stop name to remove favorite route/stop"),
                                Toast.LENGTH_LONG).show();
						Util.refreshArrivalTime(mFavoriteStop);
						sortStopInfoByTime(mFavoriteStop);
						showTabSet();		
						
						showFavoriteStopServiceButton(true);
					}
					else
					{
						bFavoriteStop = !bFavoriteStop;
						ToastCompat.makeText(mContext,
                                Translation.translation(mLanguage, "尚未加入常用路線/站牌", "No favorite route/stop!"),
                                Toast.LENGTH_LONG).show();
						showTabSet();	
						showFavoriteStopServiceButton(false);
					}
				} 
				else 
				{
					Util.refreshArrivalTime(mStopInfoList);
					sortStopInfoByTime(mStopInfoList);
					showTabSet();
					showArrivalBus(mStopInfoList, lag, log, false, 0);
					showFavoriteStopServiceButton(false);
				}
				
				// The item title names the list that the next press will switch to.
				if(bFavoriteStop) 	item.setTitle(Translation.translation(mLanguage, "附近\n站牌", "Nearby\nStops"));
				else			item.setTitle(Translation.translation(mLanguage, "常用\n站牌", "Favorite\nStops"));					
                return true;

			case R.id.arrivalbusmenu_map:
				clickMap();
				return true;

            case R.id.arrivalbusmenu_sort:
            	selectSortingType();
                return true;

			case R.id.arrivalbusmenu_filter:
				{
					routeFilter();
				}
				return true;

			default:
				return true;
		}
		return true;
    }	
		
	
	public void clickMap()
	{
		// show all stop in map
		showNearStopMap(mContext, lag, log);
	}
	
	public void showNearStopMap(Context context, double lagitude, double logitude)
	{						
		// Index 0 of each array is the current position and the nearby stops follow at i + 1, so
		// three stops give arrays of length four.
		ArrayList<StopInfo> stop = Util.getNearestStopInfo(lagitude, logitude, Util.NearestThreshold);
		
		String stopName[] = new String[stop.size() + 1];
		double dLatitude[] = new double[stop.size() + 1];
		double dLogitude[] = new double[stop.size() + 1];
		stopName[0] = Translation.translation("目前位置");
		dLatitude[0] = lagitude;
		dLogitude[0] = logitude;
		
		for(int i=0; i < stop.size();i++)
		{
			stopName[i + 1] = stop.get(i).name();
			dLatitude[i + 1] = stop.get(i).lat();
			dLogitude[i + 1] = stop.get(i).log();
		}				
		Intent it = new Intent(context, BasicMapDemoActivity.class);
		it.putExtra("Title", Translation.translation("附近站牌位置"));
		it.putExtra("Language", mLanguage);
		it.putExtra("StopName", stopName);
		it.putExtra("Lagitude", dLatitude);
		it.putExtra("Logitude", dLogitude);
		it.putExtra("KeepSnippet", true);
		it.putExtra("DetailMarker", true);
		it.putExtra("LocationIcon", true);
		it.putExtra("ShowInstruction", Translation.translation("請點選站牌看公車資訊"));						
		// The map activity receives its font size as a string.
		it.putExtra("fontsize", "18");
		context.startActivity(it);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Cancels both timers so their tasks stop posting to the handlers after the activity is
		// gone.
		cancelTimer();								
	}

    /**
     * Shows stopInfo in the list, filtered by mPassStopName when set; with bSetData and an
     * existing adapter only the data is replaced, otherwise a new adapter is created and the list
     * is registered for the context menu.
     */
    public void showArrivalBus(ArrayList<StopInfo> stopInfo, double lagitude, final double logitude, boolean bSetData, int currentTabIndex)
    {
		boolean bDetectLOT = false;
    	ArrayList<StopInfo> busList;
		if(mPassStopName != null)
		{
			// With a pass-stop filter active, ShowNearbyTransferRouteMap keeps only routes that
			// run through that stop.
			busList = ShowNearbyTransferRouteMap.filteredOutRoute(stopInfo, mPassStopName);
		}
		else
		{
			busList = stopInfo;
		}

		//detect lot
		if(busList != null)
		{
			// A route id starting with "lot" makes the adapter use the realtime mode even when the
			// city check below would not.
			for(StopInfo s: busList)
			{
				if(s.routeId.startsWith("lot"))
					bDetectLOT = true;
			}
		}

		// detect secondary filtered stop
		try
		{
			final LinearLayout llOneStopFilteredStop = (LinearLayout) findViewById(R.id.llOneStopFilteredStop);
			// The banner row shows the filter stop; tapping the name reopens the route filter and
			// the close button clears it.
			if(mPassStopName != null)
			{
				llOneStopFilteredStop.setVisibility(View.VISIBLE);
				TextView tvOneStopFilteredStop = (TextView) findViewById(R.id.tvOneStopFilteredStop);
				tvOneStopFilteredStop.setText(Translation.translation(mLanguage, "只顯示行駛有經過", "Show only routes via"));

				TextView btnOneStopFilteredStopSetting = (TextView) findViewById(R.id.btnOneStopFilteredStopSetting);
				btnOneStopFilteredStopSetting.setText(mPassStopName);
				btnOneStopFilteredStopSetting.setTextColor(Color.parseColor("#ffffff"));

				btnOneStopFilteredStopSetting.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						routeFilter();
					}
				});

				TextView tvOneStopFilteredStopTail = (TextView) findViewById(R.id.tvOneStopFilteredStopTail);
				tvOneStopFilteredStopTail.setText(Translation.translation(mLanguage, "的公車路線", ""));

				final ImageButton ibOneStopFilteredStopClose = (ImageButton) findViewById(R.id.btnOneStopFilteredStop);
				ibOneStopFilteredStopClose.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View arg0)
					{
						// Closing the banner clears the filter and redraws the Intent's stops at
						// the current tab.
						llOneStopFilteredStop.setVisibility(View.GONE);
						mPassStopName = null;

						//refresh as no filter
						int currentTab = mTabHost.getCurrentTab();
						showArrivalBus(mStopInfoList, lag, logitude, false, currentTab);
					}
				});
			}
			else
			{
				llOneStopFilteredStop.setVisibility(View.GONE);
			}
		}
		catch(Exception e){}
		// bAnyTime is true only for cities outside this realtime list and without a "lot" route;
		// the adapter then receives mode 0 instead of 1.
		boolean bAnyTime = false;
		if(!Config.cityId.get(0).equals("hkb") && !DownloadEstimateTime.isSupportedGTFSCity(Config.cityId.get(0))
				&& !bDetectLOT && !DownloadEstimateTime.isNYCGroupCity(Config.cityId.get(0)) && !Config.cityId.get(0).equals("ptl") && !Config.cityId.get(0).equals("sin") &&
				!Config.cityId.get(0).equals("lon") && !DownloadEstimateTime.isLOSGroupCity(Config.cityId.get(0)) && !Config.cityId.get(0).equals("bru") &&
                !DownloadEstimateTime.isCTAGroupCity(Config.cityId.get(0)) &&
                !DownloadEstimateTime.isOCTGroupCity(Config.cityId.get(0)) &&
				!Config.cityId.get(0).equals("bar") && !Config.cityId.get(0).equals("ire") && !Config.cityId.get(0).equals("wil"))
		{
			bAnyTime = true;			
		}

    	// An empty or missing list shows an introduction text from a raw resource; favorites and
    	// an active pass-stop filter pick their own resource.
    	if(busList == null) 
    		busList = new ArrayList<StopInfo>();    	
    	if (busList == null || busList.size() == 0)
    	{
			String introResName = "arrivaltimeintro";
			String introType = "ARRIVALTIME";
			if(bFavoriteStop)
			{
				introResName = "favoritestopintro";
				introType = "FAVORITESTOP";
			}
			else if(mPassStopName != null)
			{
				introResName = "noarrivaltimeintro";
			}
    		showFavoriteStopIntroduction(lv, introResName, introType);
    	}	    								
    	else
    	{
			// Periodic refreshes pass bSetData true so the existing adapter receives the new rows
			// and the current tab index instead of being rebuilt.
			if(bSetData && adapterArrivalBus != null)
			{
				adapterArrivalBus.setData(busList, currentTabIndex); // add current tab index
				adapterArrivalBus.notifyDataSetChanged();
			}
			else
			{
		    	// show estimate time info
    			adapterArrivalBus = new AdaptorArrivalBus(mContext, mActivity, lagitude, logitude, busList, mLanguage, bAnyTime ? 0 : 1, currentTabIndex, bFavoriteStop);    					 			
	    		lv.setAdapter(adapterArrivalBus);
	    		registerForContextMenu(lv);
				// A new adapter starts with the current set-order mode so selection behaviour
				// survives a rebuild.
				adapterArrivalBus.setSetOrderMode(setFavoriteStopOrderMode);	    					    	    		
			}
    	}                
    	
    	try
		{
    		// show ads according to app configuration
			if(busList == null || busList.size() == 0) 
				bHasContent = false;
			else
				bHasContent = true;
			
    		showADS();
    		showFavoriteStopServiceButton(bHasContent);
		}
		catch(Exception e)
		{
			
		}
    	 		    
		if (busList == null || busList.size() == 0)
		{
			// The introduction text gets no click handler.
			lv.setOnItemClickListener(null);
		}
		else
			lv.setOnItemClickListener(lvclickArrivalRoute);
		
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lv.setItemsCanFocus(true);		
    }
    
    /**
     * Row tap handler; the row kind is encoded in routeId as STOPNAME, ROUTENAME, TRA, THSR or a
     * real route id.
     */
    AdapterView.OnItemClickListener lvclickArrivalRoute 
    	= new AdapterView.OnItemClickListener()
    {  
        @Override
        public void onItemClick(AdapterView<?> l, View v, int position, long id)
        {
        	try
            {        		
                StopInfo stp = (StopInfo) l.getItemAtPosition(position);

				// In set-order mode a tap only marks the row for the Up, Down, Copy and Delete
				// buttons.
				if(setFavoriteStopOrderMode)
				{
					adapterArrivalBus.setSelectedItem(position);
					adapterArrivalBus.notifyDataSetChanged();
					return;
				}
				// STOPNAME rows carry the stop position as text: latitude in platform and
				// longitude in plateNum.
				if(stp != null && stp.routeId.equals("STOPNAME"))
				{
					double lat = Double.parseDouble(stp.platform);
					double log = Double.parseDouble(stp.plateNum);
					// For ire, wil and ptl the stop location id is passed on as a route filter for
					// the single-stop screen.
					if(Config.cityId != null && Config.cityId.size() > 0 && (Config.cityId.get(0).equals("ire") || Config.cityId.get(0).equals("wil") || Config.cityId.get(0).equals("ptl")) )
					{
						showOneStopActivity(mContext, stp.stopId, lat, log, stp.stopLocationId);
					}
					else
					{

						showOneStopActivity(mContext, stp.stopId, lat, log, null);
					}
					return;
				}
				// ROUTENAME rows keep the route id in stopId; an unparsable goBack stays -1, which
				// omits the GoBack extra.
				if(stp != null && stp.routeId.equals("ROUTENAME"))
				{
					String routeName = stp.stopId;
					int iGoBack = -1;
					try
					{
						iGoBack = Integer.parseInt(stp.goBack);
					}
					catch (Exception ex)
					{

					}
					showRouteStopActivity(mContext, routeName, null, null, lag, log, iGoBack);
					return;
				}
				// Train rows open the train schedule built from their encoded stopLocationId.
				if(stp != null && (stp.routeId.equals("TRA") || stp.routeId.equals("THSR")))
				{
					startTrainScheudle(stp);
					return;
				}
            }
            catch (Exception e) 
            {
            	
            }
        	// Ordinary bus rows, and rows whose checks above threw, open the route screen with
        	// this stop highlighted; goBack is parsed here without a guard.
        	TextView etp = (TextView) v.findViewById(R.id.tvAdaptorArrivalBusRouteNameDestinationName);
            String routeDest = etp.getText().toString();
            if (routeDest.split(" - ").length > 0)
            {
                //get stop id/route id
            	StopInfo info = (StopInfo)l.getItemAtPosition(position);                
				int iGoBack = Integer.parseInt(info.goBack);
                showRouteStopActivity(mContext, info.routeId, info.stopId, info.stopLocationId, lag, log, iGoBack);
            }            
        }
    };
    
	/**
	 * A goBack of -1 leaves out the GoBack extra, and a null stop id or location id leaves out the
	 * highlight extras; an active pass-stop name is sent as a second highlight.
	 */
	public void showRouteStopActivity(Context context, String routeId, String stopId, String stopLo, double lat, double log, int goBack)
	{
		Intent it = new Intent(context, RouteStopActivity.class);
		if(goBack != -1) it.putExtra("GoBack", goBack);
		it.putExtra("RouteID", routeId);
		if(stopId != null)
			it.putExtra("StopID",stopId);
		if(stopLo != null)
			it.putExtra("HIGHLIGHTSTOPLO",stopLo);
		if(mPassStopName != null)
			it.putExtra("SecondHighlighStop", mPassStopName);
		it.putExtra("Lagitude", lat);
		it.putExtra("Logitude", log);
		it.putExtra("Language", mLanguage);
		context.startActivity(it);
	}

	/**
	 * Builds two-point arrays, index 0 the current position and index 1 the stop; the log
	 * parameter hides the field, so the current longitude is read as this.log.
	 */
	public  void showOneStopActivity(Context context, String stopId, double lat, double log, String routIdFilter)
	{		
		Intent it = new Intent(context, ShowOneStopActivity.class);					
		String stopName[] = new String[2];
		stopName[0] = Translation.translation("目前位置");
		stopName[1] = stopId;
		double dLatitude[] = new double[2];
		double dLogitude[] = new double[2];
		dLatitude[0] = lag;
		// The current longitude comes from the field; the parameter log is the stop's longitude
		// used at index 1.
		dLogitude[0] = this.log;
		dLatitude[1] = lat;
		dLogitude[1] = log;
		it.putExtra("StopName", stopName);
		it.putExtra("Lagitude", dLatitude);
		it.putExtra("Logitude", dLogitude);
		it.putExtra("Language", mLanguage);
		if(routIdFilter != null) it.putExtra("RouteID", routIdFilter);
		context.startActivity(it);		
	}

	/**
	 * Builds display rows from stored favorites: an empty name reads every group, the names 台鐵/TRA
	 * and 高鐵/THSR read FavoriteTrain lists, any other name reads that group; stored keys are split
	 * on ':'.
	 */
	public ArrayList<StopInfo> prepareFavoriteStop(String favoriteName)
	{				
		ArrayList<StopInfo> favoriteStop = new ArrayList<StopInfo>();
        HashMap<String, String> favoriteRouteStop;
        // Records route and stop pairs already added so each pair enters the result at most once.
        HashSet<String> cacheArrivalBus = new HashSet<String>();
		if(favoriteName.isEmpty())
		{
			favoriteRouteStop = FavoriteStop.readFavoriteStop();
		}
		else
		{
			favoriteRouteStop = FavoriteStop.readFavoriteStop(favoriteName);
		}

        boolean bTARFavoriteList = false;
		if (favoriteName.equals("台鐵") || favoriteName.equals("TRA"))
			bTARFavoriteList = true;
		boolean bTHSRFavoriteList = false;
		if (favoriteName.equals("高鐵") || favoriteName.equals("THSR"))
			bTHSRFavoriteList = true;
		
		if(!bTARFavoriteList && !bTHSRFavoriteList)
		{
			for(String key: favoriteRouteStop.keySet())
			{
				String llInfo[];
				String routeId, stopId;

				llInfo = key.split(":");
				// Train trips kept in the general map have keys starting with TRA or THSR; a
				// stored value that differs from the current language skips the entry.
				if (llInfo[0].startsWith("TRA") || llInfo[0].startsWith("THSR"))
				{
					try
					{
						// not add for inconsistent language
						String strDetail = favoriteRouteStop.get(key);
						if(strDetail !=null && !strDetail.equals(mLanguage))
						{
							continue;
						}
						// The text before the first '|' is the train type, TRA or THSR.
						String strPlateNum = llInfo[0].split("\\|")[0];
						String locationId = FavoriteTrain.encodeTrainFavoriteString(strPlateNum, key);
						// The encoded value must be from@to@details; anything other than three
						// parts is skipped.
						String cs[] = locationId.split("@");
						if(cs.length != 3) continue;

						strDetail = cs[0] + Translation.translation(mLanguage, " 到 ", " to ") + cs[1];
						String detailArr[] = cs[2].split("\\$");
						// The first '$' piece of details is split on '#': part 0 is the time, part
						// 1 an estimate and part 2 a train number, the last two optional, e.g.
						// "T#E#N" yields "N", newline, the train-number label, then "T E".
						String arrTime = detailArr[0].split("#")[0];
						String trainNumber = "";
						String firstEstimateTime = "";

						try
						{
							firstEstimateTime = detailArr[0].split("#")[1];
						}
						catch(Exception e){}

						try
						{
							trainNumber = detailArr[0].split("#")[2];
							// A '%' in the stored train number is shown as ':'.
							trainNumber = trainNumber.replace("%", ":");
							if(!trainNumber.isEmpty()) trainNumber += "\n";
						}
						catch(Exception e){}

						// goBack is 2 for TRA and 3 for THSR; other types keep 0.
						int goBack = 0;
						if(strPlateNum.equals("TRA"))
							goBack = 2;
						else if (strPlateNum.equals("THSR"))
							goBack = 3;

						StopInfo stp = new StopInfo(strPlateNum, strDetail, locationId, trainNumber + Translation.translation(mLanguage, "車次 ", "TrainNo ") + arrTime + " " + firstEstimateTime, goBack, 0, "", "");
						favoriteStop.add(stp);
					}
					catch(Exception e){}
					
				}
				else
				{
					// Keys with a single part carry no stop or route and are skipped.
					if(llInfo.length < 2) continue;
					routeId = llInfo[0];
					stopId = llInfo[1];
					if(routeId.equals("STOPNAME"))
					{
						// STOPNAME keys have a third part naming the language and only entries for
						// the current language are shown; the value split on "@@" must give four
						// parts, and "^^" in the fourth becomes a comma.
						if(llInfo.length == 3 && llInfo[2].equals(mLanguage))
						{
							String strStopDetail = favoriteRouteStop.get(key);
							String strStopInfo[] = strStopDetail.split("@@");
							if(strStopInfo.length == 4)
							{
								StopInfo stp = new StopInfo("STOPNAME", stopId, strStopInfo[0], strStopInfo[3].replace("^^", ","), 0, 0, ""+strStopInfo[1], ""+strStopInfo[2]);
								stp.estimateTime = 1;
								// The whole stored value is kept in nameEng; clickFavoriteStopCopy
								// passes it on when a stop-name favorite is copied to another
								// group.
								String nameEng = strStopDetail;
								stp.nameEng = nameEng;
								favoriteStop.add(stp);
							}
						}
					}
					else if(routeId.equals("ROUTENAME"))
					{
						// ROUTENAME keys have exactly two parts; the second ':' part of the stored
						// value is used when present, otherwise "0".
						if(llInfo.length == 2)
						{
							String strStopDetail = favoriteRouteStop.get(key);
							String strStopInfo[];
							if(strStopDetail != null && (strStopInfo = strStopDetail.split(":")).length > 1)
							{
								StopInfo stp = new StopInfo("ROUTENAME", stopId, "" , strStopInfo[1], 0, 0, "", "");
								stp.estimateTime = 0;
								favoriteStop.add(stp);
							}
							else
							{
								StopInfo stp = new StopInfo("ROUTENAME", stopId, "" , "0", 0, 0, "", "");
								stp.estimateTime = 0;
								favoriteStop.add(stp);
							}								
						}
					}
					else
					{
						// Ordinary keys are stored as stop id then route id, so the local routeId
						// holds the stop id and stopId the route id; the route's stops are loaded
						// and the one whose ids match is added.
						ArrayList<StopInfo> stopInfo = ReadStopInfo.getStopInfoByRouteId(stopId);
						if ( null == stopInfo || stopInfo.isEmpty() ){
							continue;
						}

						for (StopInfo info : stopInfo)
						{
							String cachekey = routeId + ":" + stopId;
							if (cacheArrivalBus.contains(cachekey))
							{
								// already added
								continue;
							}

							if (info.stopId.equals(routeId) && info.routeId.equals(stopId))
							{
								favoriteStop.add(info);
								cacheArrivalBus.add(cachekey);
								break;
							}
						}
					}
				}
			}
		}
		else
		{	
			try
			{
				// Train groups read FavoriteTrain's list for the current language; entries must be
				// from@to@details with at least two '$' pieces in details, the second being the
				// shown time.
				ArrayList<String> favoriteList = FavoriteTrain.getFavoriteStopList(mLanguage, (bTARFavoriteList) ? "TRA":"THSR");
				for(int i=0;i < favoriteList.size();i++)
				{
					
					String cs[] = favoriteList.get(i).split("@");
					if (cs.length == 3 && cs[2].split("\\$").length > 1)
					{							
						String arrTime = cs[2].split("\\$")[1];
						String strDetail = "";
						boolean isStationTimeTableRequest = false;
						// An empty destination, or one equal to the origin, marks a station
						// timetable favorite, which shows no time.
						if(cs[1].isEmpty() || cs[0].equals(cs[1]))
						{
							isStationTimeTableRequest = true;
							strDetail = cs[0] + Translation.translation(mLanguage, "站時刻表 ", " Station Time Table");
							arrTime = "";
						}
						else
						{
							strDetail = cs[0] + Translation.translation(mLanguage, " 到 ", " to ") + cs[1];
						}
						StopInfo stp = new StopInfo((bTARFavoriteList) ? "TRA" : "THSR", strDetail, favoriteList.get(i), arrTime, isStationTimeTableRequest ? 1 : 0, 0, "", "");							
						// Negative values fix the order: with three entries, timetables get
						// -10203, -10202, -10201 and trips -10103, -10102, -10101; mode 0 sorting
						// maps them to 999999 plus the value, so timetables come before trips,
						// saved order is kept and all follow real arrivals.
						if(isStationTimeTableRequest)
							stp.estimateTime = -10200 - (favoriteList.size() - i);
						else
							stp.estimateTime = -10100 - (favoriteList.size() - i);
						
						favoriteStop.add(stp);
					}
				}
			}
			catch(Exception e){}
		}
		return favoriteStop;
	}
	
	/**
	 * Runs after the add-to-group folder dialog closes: reloads all favorites, re-sorts them and
	 * makes the adapter re-read which rows are favorites.
	 */
	OnDismissListener onDismissListener = new OnDismissListener()
	{
		@Override
		public void onDismiss(DialogInterface arg0)
		{
			try
			{
				mFavoriteStop = prepareFavoriteStop(""); //reload favorite stop list				
				Util.refreshArrivalTime(mFavoriteStop);
				sortStopInfoByTime(mFavoriteStop);
				if (adapterArrivalBus != null)
				{
					adapterArrivalBus.readFavoriteStop();
					adapterArrivalBus.notifyDataSetChanged();
				}
			}
			catch(Exception e){}
		}
	};
	
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo)
    {
    	// The header, icon and menu resource depend on the mode: the nearby list offers add or
    	// remove, favorites offer remove.
    	if(!bFavoriteStop)
    		menu.setHeaderTitle(Translation.translation(mLanguage, "常用站牌", "Favorite stop"));
    	else
    		menu.setHeaderTitle(Translation.translation(mLanguage, "常用路線/站牌", "Favorite route/stop"));
        super.onCreateContextMenu(menu, v, menuInfo);
        if (v.getId() == R.id.lvShowInfoDetaiInfo)
        {        	
        	if(!bFavoriteStop)
        		menu.setHeaderIcon(R.drawable.favorite48);
        	else
        		menu.setHeaderIcon(R.drawable.favoriteempty48);
    		MenuInflater inflater = getMenuInflater();
    		if (mLanguage.equals("En"))
    		{
    			if(bFavoriteStop)
    				inflater.inflate(R.menu.arrivalbusitemmenuen, menu);
    			else
    				inflater.inflate(R.menu.arrivalbusadditemmenuen, menu);
    		}
    		else
    		{
    			if(bFavoriteStop)
    				inflater.inflate(R.menu.arrivalbusitemmenu, menu);
    			else 
    				inflater.inflate(R.menu.arrivalbusadditemmenu, menu);
    		}

			try
			{
				// Default groups hide every item in menu group 0.
				if(!mGroupName.isEmpty() && Translation.isDefaultGroup(mGroupName))
				{
					menu.setGroupVisible(0, false);
				}

				// The arrival notification item starts hidden and is shown only for ordinary bus
				// rows, never for stop-name, route-name or train rows.
				MenuItem arrivalalarm = menu.findItem(R.id.arrivalbusitemmenu_arrivalnotification);
				if(arrivalalarm != null)
				{
					arrivalalarm.setVisible(false);
				}
				// show arrival notification only for bus stops
				if (adapterArrivalBus != null)
				{
					// The pressed row comes from the adapter by position in the context menu info.
					AdapterContextMenuInfo inf = (AdapterContextMenuInfo) menuInfo;
					StopInfo favorite = (StopInfo) adapterArrivalBus.getItem(inf.position);
					if (!favorite.routeId.startsWith("STOPNAME") && !favorite.routeId.startsWith("ROUTENAME") && !favorite.routeId.equals("TRA") && !favorite.routeId.equals("THSR"))
					{
						arrivalalarm.setVisible(true);
						arrivalalarm.setIcon(R.drawable.alarm48);
						if(Config.cityId.get(0).equals("hkb"))
						{
							arrivalalarm.setTitle(Translation.translation(mLanguage, "巴士到站提醒", "Bus Arrival Notification"));
						}
					}
				}
			}
			catch (Exception e){}

			try
			{
				if(!bFavoriteStop)
				{
					if(adapterArrivalBus != null)
					{
						//set mark correctly
						MenuItem item = menu.findItem(R.id.arrivalbusitemmenu_add);
						if(item != null)
						{
							HashMap<String, String> favoriteRouteStop = FavoriteStop.readFavoriteStop();
							AdapterContextMenuInfo inf = (AdapterContextMenuInfo)menuInfo;
							StopInfo info = (StopInfo) adapterArrivalBus.getItem(inf.position);
							// The add item's title reflects whether the stopId:routeId key is
							// already stored.
							if(favoriteRouteStop.keySet().contains(info.stopId + ":" + info.routeId))
							{
								item.setTitle(Translation.translation(mLanguage, "刪除常用站牌", "Remove Favorite Stop"));
							}
							else
							{
								item.setTitle(Translation.translation(mLanguage, "加入常用站牌", "Add to Favorite Stop"));
							}								
						}
					}                                        
				}
			}
			catch (Exception e){}
    	}
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
    	AdapterContextMenuInfo menuInf = (AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId())
        {    
        	case R.id.arrivalbusitemmenu_add:
        		// In the nearby list the add item toggles: an existing key is removed at once,
        		// otherwise the folder dialog opens and onDismissListener reloads afterwards.
        		if(!bFavoriteStop)
        		{
					if(adapterArrivalBus != null)
					{
						StopInfo stopInfo = (StopInfo)adapterArrivalBus.getItem(menuInf.position);
						if(stopInfo != null)
						{
							//add/remove stop info
							HashMap<String, String> favoriteRouteStop = FavoriteStop.readFavoriteStop();
							if(favoriteRouteStop != null && favoriteRouteStop.keySet().contains(stopInfo.stopId + ":" + stopInfo.routeId))
							{
								//remove it 
								FavoriteStop.remove(stopInfo.stopId + ":" + stopInfo.routeId);
								adapterArrivalBus.readFavoriteStop();
								adapterArrivalBus.notifyDataSetChanged();
							}
							else
							{								
								//add it to specific groups
								SelectFavoriteStopFolder folder = new SelectFavoriteStopFolder();
								folder.showFavoriteStopFolder(mActivity, mContext, mLanguage, stopInfo.stopId + ":" + stopInfo.routeId, stopInfo.stopLocationId, onDismissListener);
							}							
						}
					}                                        
        		}     
        		return true;
        	case R.id.arrivalbusitemmenu_remove:
               	// Removal is handled only in favorite mode, through deleteFavoriteStop.
               	if(bFavoriteStop)
            	{
            		if(adapterArrivalBus != null)
            		{
            			StopInfo stopInfo = (StopInfo) adapterArrivalBus.getItem(menuInf.position);
            			if (stopInfo != null)
            			{
							deleteFavoriteStop(stopInfo);
            			}
            		}
            	}
               	return true;
            
        	case R.id.arrivalbusitemmenu_arrivalnotification:
        		// Without an adapter there is no row to attach a notification to.
        		if (adapterArrivalBus == null)
    			{
    				return true;
    			}
    			StopInfo stopInfo = (StopInfo) adapterArrivalBus.getItem(menuInf.position);
    			setArrivalTimeNotification(stopInfo);
        		return true;
                      
            default:
                return super.onContextItemSelected(item);
        }                
    }
	
	/**
	 * Runs on the Timer's thread and only posts a message, so refresh runs on the thread of
	 * refreshHandler, created with the activity.
	 */
	public class timerRefresh extends TimerTask
    {		
		@Override
		public void run()
		{
			refreshHandler.obtainMessage(1).sendToTarget();			
		}		
    }	
	
	public class timerUpdateMsg extends TimerTask
    {		
		@Override
		public void run()
		{
			refreshMsgHandler.obtainMessage(1).sendToTarget();
		}		
    }	
	
	/**
	 * Runs every 500 ms: shows the countdown, then decides whether to refresh early; e.g.
	 * refreshTimer 30 with counter 0 becomes 29 and counter 1, the next tick leaves 29 and resets
	 * the counter.
	 */
	public Handler refreshMsgHandler = new Handler() 
	{
        @Override
        public void handleMessage(Message msg) 
        {   
        	((TextView) findViewById(R.id.tvShowInfoUpdateMsg)).setText(Translation.translation("離下次資料更新") + " " + refreshTimer + Translation.translation("秒"));
        	if(refreshTimer > 0 && refreshTimerCount == 0)
        		refreshTimer --;
        	refreshTimerCount ++;
        	if(refreshTimerCount == 2) refreshTimerCount = 0;
        	
        	// cities with realtime download check the listed stops only
    		if	(DownloadEstimateTime.isLOSGroupCity(Config.cityId.get(0))  ||  
    				Config.cityId.get(0).equals("ptl") ||
    				Config.cityId.get(0).equals("sin") ||
    				DownloadEstimateTime.isNYCGroupCity(Config.cityId.get(0)) || 
    				Config.cityId.get(0).equals("hkb") || 
                    Config.cityId.get(0).equals("bru") ||
                    DownloadEstimateTime.isCTAGroupCity(Config.cityId.get(0)) ||
                    DownloadEstimateTime.isOCTGroupCity(Config.cityId.get(0)) ||
                    Config.cityId.get(0).equals("bar") ||
					Config.cityId.get(0).equals("ire")||
					Config.cityId.get(0).equals("wil")
					)
    		{
				// For these realtime cities completeness is checked against the listed stops only,
				// all favorites or the Intent's stops; while incomplete every tick refreshes, and
				// once complete one more refresh runs while bFirstTime or the first favorite
				// display is pending.
				if(bFavoriteStop)
				{
					if(!Config.getDownloadComplete(mAllFavoriteStop))
					{
						refresh();
					}
					else if (bFirstTime || (bFavoriteStop && bFirstShowFavoriteStop))
					{
						// got all favorite stop
						refresh();
						bFirstTime = false;
						if(bFavoriteStop && bFirstShowFavoriteStop)
							bFirstShowFavoriteStop = false;
					}
				}
				else
				{
					if(!Config.getDownloadComplete(mStopInfoList))
					{
						refresh();
					}
					else if (bFirstTime || (bFavoriteStop && bFirstShowFavoriteStop))
					{
						refresh();
						bFirstTime = false;
						if(bFavoriteStop && bFirstShowFavoriteStop)
							bFirstShowFavoriteStop = false;
					}
				}
    		}
    		else
    		{
    			// Other cities use Config's global completion flag with the same
    			// refresh-until-ready rule.
    			if(!Config.getDownloadComplete())	//if data is not ready, then refresh and wait data is ready
				{
    				refresh();
				}
    			else if(bFirstTime || (bFavoriteStop && bFirstShowFavoriteStop))		//if data is ready, force to refresh
				{
					
					refresh();
					bFirstTime = false;
					if(bFavoriteStop && bFirstShowFavoriteStop)
						bFirstShowFavoriteStop = false;
				}
    		}
        }
	};
	
	/**
	 * Full refresh posted by timer1, after which the countdown restarts at Config.RefreshTime.
	 */
	public Handler refreshHandler = new Handler() 
	{
        @Override
        public void handleMessage(Message msg) 
        {   
           refresh();
           refreshTimer = Config.RefreshTime;
        }
	};

	/**
	 * Loads the list for the selected tab; favorite tabs are laid out as 0 All, 1..n folders, n+1
	 * TRA and n+2 THSR, the same layout showTabSet builds.
	 */
	TabHost.OnTabChangeListener clickTab = new TabHost.OnTabChangeListener()
	{
		@Override
		public void onTabChanged(String tabId)
		{
			try
			{
				int currentTab = mTabHost.getCurrentTab();
				if(currentTab >= 0)
				{
					if(bFavoriteStop)
					{
						// With three folders, TRA is tab 4 and THSR tab 5.
						int tabTRA = favoriteStopFolderList.size() + 1;
						int tabTHSR = favoriteStopFolderList.size() + 2;
						if(currentTab != tabTRA && currentTab != tabTHSR)
						{
							// Bus group tabs wait for the databases first; this sleeps on the
							// calling thread for at most about 22 seconds.
							waitForDBComplete();
						}
						String groupName;
						if(currentTab == 0)		// all
						{
							mFavoriteStop = prepareFavoriteStop("");
							if(mLanguage.toLowerCase().startsWith("en"))
								groupName = "All";
							else
								groupName = "全部";
						}
						else if(currentTab == tabTRA)
						{
							mFavoriteStop = prepareFavoriteStop("TRA");
							groupName = Translation.translation(mLanguage, "台鐵", "TRA");
						}
						else if(currentTab == tabTHSR)
						{
							mFavoriteStop = prepareFavoriteStop("THSR");
							groupName = Translation.translation(mLanguage, "高鐵", "THSR");
						}
						else
						{
							// Folder tabs start at 1, so tab 3 reads folder index 2.
							int folderIndex = currentTab - 1;
							mFavoriteStop = prepareFavoriteStop(favoriteStopFolderList.get(folderIndex).getFolder());
							if(mLanguage.toLowerCase().startsWith("en"))
								groupName = favoriteStopFolderList.get(folderIndex).getEnglish();
							else
								groupName = favoriteStopFolderList.get(folderIndex).getChinese();
						}

						mGroupName = groupName;
						try
						{
							if(mSortByTime == 3 && mFavoriteStop.size() > 1)
							{
								sortStopInfoByCustomOrder(mFavoriteStop);
							}
						}
						catch(Exception e){}
						// Favorite tabs pass tab index 0 to the adapter; the nearby list passes
						// the real tab index, which selects All, outbound or return.
						showArrivalBus(mFavoriteStop, lag, log, false, 0);
						// An empty group toasts only when bShowPrompt is set, which showTabSet
						// clears for its intermediate tab.
						if(mFavoriteStop.size() == 0 && bShowPrompt)
						{
							ToastCompat.makeText(mContext,
									Translation.translation(mLanguage, groupName + " 群組中尚未加入常用路線/站牌", "No favorite route/stop in group " + groupName),
									Toast.LENGTH_SHORT).show();
						}
					}
					else
					{
						mGroupName = "";
						showArrivalBus(mStopInfoList, lag, log, false, currentTab);
					}
				}
			}
			catch(Exception e){}
		}
	};
	
	/**
	 * Also resets the countdown, so a later setupRefreshTimer starts from the full interval.
	 */
	public void cancelTimer()
	{
		refreshTimer = Config.RefreshTime;
		if(timer1 != null)
		{
			timer1.cancel();
			timer1 = null;
		}		
		if(timer2 != null)
		{
			timer2.cancel();
			timer2 = null;
		}		
	}
	
	/**
	 * Callers pair this with cancelTimer; calling it twice overwrites timer1 and timer2 while the
	 * earlier timers keep running.
	 */
	public void setupRefreshTimer()
	{
		//start timer
		refreshTimer = Config.RefreshTime;
		timer1 = new Timer();
		timerRefresh t = new timerRefresh();						
		// Delay and period are in milliseconds, so a RefreshTime of 30 gives the first refresh
		// after 30000 ms and one every 30000 ms after that.
		timer1.schedule(t, refreshTimer*1000, refreshTimer*1000);
		timer2 = new Timer();
		timerUpdateMsg tUpdate = new timerUpdateMsg();
		// The countdown timer starts after 500 ms and repeats every 500 ms.
		timer2.schedule(tUpdate, 500, 500);
		refreshTimerCount = 0;
	}
	
	/**
	 * Sorts in place by mSortByTime: 3 custom order, 0 arrival time, anything else through
	 * sortByRouteNameOrStopId.
	 */
	public void sortStopInfoByTime(ArrayList<StopInfo> stopInfo)
	{
		if(stopInfo != null && stopInfo.size() != 0)
		{
			if(mSortByTime == 3)
			{
				sortStopInfoByCustomOrder(stopInfo);
			}
			else if(mSortByTime == 0) // by arrival time
			{
				// change -98 as 99999, move other negative values to the end
				for(StopInfo s: stopInfo)
				{
					// -98 becomes 99999 and other negatives 999999 plus the value, e.g. -3 becomes
					// 999996, so real arrival times sort first; the loop after the sort maps them
					// back.
					if(s.estimateTime < 0)
					{
						if(s.estimateTime == -98) s.estimateTime = 99999;
						else
							s.estimateTime = 999999 + s.estimateTime;
					}
				}

				// get current time
				Date date = new java.util.Date();
				// Current time as HH:MM; rows at 99999 with a non-empty platform are ranked by
				// ShowDetailInfo.diffHHMM between now and the platform value instead.
				final String curTime = String.format("%02d", date.getHours()) + ":" + String.format("%02d", date.getMinutes());
				Collections.sort(stopInfo, new Comparator<StopInfo>()
		        {
		            public int compare(StopInfo left, StopInfo right)
		            {
						int t1 = left.estimateTime;
						int t2 = right.estimateTime;

						if(t1 == 99999 && left.platform != null && !left.platform.isEmpty())
						{
							t1 = ShowDetailInfo.diffHHMM(curTime, left.platform);
						}
						if(t2 == 99999 && right.platform != null && !right.platform.isEmpty())
						{
							t2 = ShowDetailInfo.diffHHMM(curTime, right.platform);
						}

		                if (t1 > t2)
		                {
		                    	return 1;
		                }
		                else if (t1 < t2)
		                {
		                    return -1;
		                }
		                else
		                {
		                    return 0;
		                }
		            }
		        });

				//change 99999 as -98
				for(StopInfo s: stopInfo)
				{
					// Restores the original codes: 99999 back to -98 and values above 900000 back
					// to their negatives, e.g. 999996 returns to -3.
					if(s.estimateTime == 99999)
					{
						s.estimateTime = -98;
					}
					else if(s.estimateTime > 900000)
					{
						s.estimateTime = s.estimateTime - 999999;
					}

				}
			}
			else
			{
			//sortRouteName
				Collections.sort(stopInfo, new Comparator<StopInfo>()
		        {
		            // Modes 1 and 2 compare through sortByRouteNameOrStopId, but only when
		            // RecentCustomRouteAlias returns a name for both route ids; otherwise, or on
		            // an exception, the pair compares equal.
		            public int compare(StopInfo left, StopInfo right)
		            {	
		        	    try
		        	    {
			            	if(left != null && right != null)
			            	{
			            		String leftRouteId = left.routeId;
			            		if(leftRouteId.equals("ROUTENAME"))
			            		{
			            			leftRouteId = left.stopId;
			            		}

								String rightRouteId = right.routeId;
								if(rightRouteId.equals("ROUTENAME"))
								{
									rightRouteId = right.stopId;
								}

			            		String leftRouteName = RecentCustomRouteAlias.routeName(leftRouteId);
			            		String rightRouteName = RecentCustomRouteAlias.routeName(rightRouteId);
			            		if(leftRouteName != null && rightRouteName != null)
			            		{
									return sortByRouteNameOrStopId(left, right);
			            		}           
			            	}     
		        	    }
		        	    catch(Exception e){}
		                return 0;
		        
		            }
		        });
			}
			}
		}

    /**
     * Orders by the stored custom order map and does nothing unless mSortByTime is 3, even when
     * called directly.
     */
    public void sortStopInfoByCustomOrder(ArrayList<StopInfo> stopInfo)
	{
			if(stopInfo != null && stopInfo.size() != 0)
			{
				if(mSortByTime == 3)
				{
					// The map is read once per sort; keys come from getFavoriteStopOrderKey.
					HashMap<String, Integer> orderMap = FavoriteStop.readFavoriteStopOrder();
					Collections.sort(stopInfo, new Comparator<StopInfo>()
					{
						public int compare(StopInfo left, StopInfo right)
						{
							try
							{
								String keyRoute1 = getFavoriteStopOrderKey(left);
								String keyRoute2 = getFavoriteStopOrderKey(right);
								Integer order1 = orderMap.get(keyRoute1);
                                Integer order2 = orderMap.get(keyRoute2);

								// Rows without a stored order compare equal to every row, and
								// Collections.sort is stable, so such rows keep their relative
								// order.
								if(order1 != null && order2 != null)
								{
									if(order1 > order2)
										return 1;
									else if(order1 < order2)
										return -1;
								}
							}
							catch(Exception e)
							{
							}
							return 0;
						}
					});
				}
			}
	}


	/**
	 * Refreshes arrival times and redraws the visible list with bSetData true so the adapter is
	 * reused.
	 */
	public void refresh()
	{		
		ArrayList<StopInfo> stopInfo;

		if(bFavoriteStop) 
		{
			// In favorite mode times are refreshed on mAllFavoriteStop, while mFavoriteStop is the
			// list that is sorted and shown.
			Util.refreshArrivalTime(mAllFavoriteStop);
			stopInfo = mFavoriteStop;
		}
		else
		{
			Util.refreshArrivalTime(mStopInfoList);
			stopInfo = mStopInfoList;
		}
		
		if(bFavoriteStop) sortStopInfoByTime(stopInfo);
		else sortStopInfoByTime(stopInfo);
    			    			    							    										
    	int currentTab = mTabHost.getCurrentTab();
		// Favorite mode always passes tab 0 to the adapter; the nearby list passes the current
		// tab.
		if(bFavoriteStop)
		{
			showArrivalBus(mFavoriteStop, lag, log, true, 0);
		}
		else
			showArrivalBus(stopInfo, lag, log, true, currentTab);
	}
		
	public void showADS()
	{
		// Ads need all four conditions: Config.isShowADS for page IPAGE, the showads resource
		// equal to "1", Config.SHOWADS and a non-empty list.
		if(Config.isShowADS(IPAGE) && getResources().getString(R.string.showads).equals("1") && Config.SHOWADS && bHasContent)
		{		
			// load advertisement
			if(!mAdsShowed)
			{
				// The first call in this instance adjusts the layout height and loads a request;
				// later calls only make the view visible again.
				AdView mAdView = (AdView) findViewById(R.id.adView);
				ShowDetailInfo.adjustLayoutHeightForAds(mActivity, mContext, mAdView);
				mAdView.setVisibility(View.VISIBLE);	        
				AdRequest adReq = Config.getAdquest();
				mAdView.loadAd(adReq);
				mAdsShowed = true;
			}
			else
			{
				try
				{
					AdView ad = (AdView) findViewById(R.id.adView);
					if(ad.getVisibility() != View.VISIBLE)
						ad.setVisibility(View.VISIBLE);
				}
				catch(Exception e){}
			}
		}
		else
		{
			((AdView) findViewById(R.id.adView)).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Sets nameEng to "0" for route ids of the first group of cities and to "2" for the second;
	 * the second check runs last, so a route matching both, such as one starting with "bar", ends
	 * with "2".
	 */
	public void resetStopInfoArrivalTime()
	{
		if(mStopInfoList != null)
		{
			for(StopInfo busArrival: mStopInfoList)
			{
				if(DownloadEstimateTime.isSupportedGTFSCity(busArrival.routeId) ||
						DownloadEstimateTime.isLOSGroupCity(busArrival.routeId) || busArrival.routeId.startsWith("lot")
					|| DownloadEstimateTime.isNYCGroupCity(busArrival.routeId) || busArrival.routeId.startsWith("ptl")
					|| busArrival.routeId.startsWith("sin")
						|| DownloadEstimateTime.isCTAGroupCity(busArrival.routeId)
						|| DownloadEstimateTime.isOCTGroupCity(busArrival.routeId)
						|| busArrival.routeId.startsWith("bar") || busArrival.routeId.startsWith("bru") || busArrival.routeId.startsWith("ire")
					|| busArrival.routeId.startsWith("wil"))
				{
					busArrival.nameEng = "0";
				}
				
				// Applied after the "0" check and overrides it.
				if(busArrival.routeId.startsWith("bar") || busArrival.routeId.startsWith("hk") ||
						busArrival.routeId.startsWith("ire") || DownloadEstimateTime.isCTAGroupCity(busArrival.routeId) ||
						DownloadEstimateTime.isOCTGroupCity(busArrival.routeId) ||
						DownloadEstimateTime.isSupportedGTFSCity(busArrival.routeId))
				{
					busArrival.nameEng = "2";
				}
			}
		}
		
		if(mFavoriteStop != null)
		{
			for(StopInfo busArrival: mFavoriteStop)
			{
				if(DownloadEstimateTime.isSupportedGTFSCity(busArrival.routeId) ||
						DownloadEstimateTime.isLOSGroupCity(busArrival.routeId) || busArrival.routeId.startsWith("lot")
						|| DownloadEstimateTime.isNYCGroupCity(busArrival.routeId) || busArrival.routeId.startsWith("syn")
						|| DownloadEstimateTime.isCTAGroupCity(busArrival.routeId)
						|| DownloadEstimateTime.isOCTGroupCity(busArrival.routeId)
						|| busArrival.routeId.startsWith("bar") || busArrival.routeId.startsWith("bru") || busArrival.routeId.startsWith("ire")
						|| busArrival.routeId.startsWith("wil"))
				{
					busArrival.nameEng = "0";
				}
				if(busArrival.routeId.startsWith("bar") || busArrival.routeId.startsWith("hk") ||
						busArrival.routeId.startsWith("ire") || DownloadEstimateTime.isCTAGroupCity(busArrival.routeId) ||
						DownloadEstimateTime.isOCTGroupCity(busArrival.routeId) ||
						DownloadEstimateTime.isSupportedGTFSCity(busArrival.routeId))
				{
					busArrival.nameEng = "2";
				}
			}
		}		
	}
	
	/**
	 * The tab listener is detached while tabs are removed so clickTab does not reload lists for
	 * each removal, then reattached.
	 */
	public void clearTab()
	{
		try
		{
			mTabHost.setOnTabChangedListener(null);

			while(mTabHost.getTabWidget().getTabCount() != 0)
			{
				// Tab 0 is selected before each removal so the first child can be removed.
				mTabHost.setCurrentTab(0);
				mTabHost.getTabWidget().removeView(mTabHost.getTabWidget().getChildTabViewAt(0));
			}

			mTabHost.setOnTabChangedListener(clickTab);
		}
		catch(Exception e){}
	}
	
	public void showTabSet()
	{
		showTabSet(0);
	}

	/**
	 * Builds tab names for the mode: favorites get All, one tab per folder and, only when the
	 * first city id is "any", TRA and THSR; the nearby list gets All, outbound and return. With
	 * two folders in "any", TRA is tab 3 and THSR tab 4.
	 */
	public void showTabSet(int currentTabIndex)
	{		

		try
		{			
			allTabNames = new ArrayList<String>();
			int tabTRA = -1, tabTHSR = -1;
			if(bFavoriteStop)
			{
				favoriteStopFolderList = FavoriteStop.getFolder();
				allTabNames.add(Translation.translation(mLanguage, "全部", "All"));
				for(FavoriteStop.FavoriteStopFolderInfo folder: favoriteStopFolderList)
				{
					if(mLanguage.toLowerCase().startsWith("en"))
					{
						allTabNames.add(folder.getEnglish());
					}
					else
					{
						allTabNames.add(folder.getChinese());
					}
				}

                if(Config.cityId != null && Config.cityId.size() > 0 && Config.cityId.get(0).equals("any"))
                {
                    tabTRA = allTabNames.size();
                    allTabNames.add(Translation.translation(mLanguage, "台鐵", "TRA"));
                    tabTHSR = allTabNames.size();
                    allTabNames.add(Translation.translation(mLanguage, "高鐵", "THSR"));
                }
				// An index beyond the built tabs falls back to All.
				if(currentTabIndex >= allTabNames.size()) currentTabIndex = 0;
			}     
			else
			{
				allTabNames.add(Translation.translation("全部"));
				allTabNames.add(Translation.translation("去程"));
				allTabNames.add(Translation.translation("返程"));
			}
			
			if(mTabHost.getTabWidget().getTabCount() > 0)
			{				
				clearTab();
			}

			for(int i = 0;i < allTabNames.size();i ++)
			{
				String tabName = allTabNames.get(i);
	              
		        TabHost.TabSpec spec = mTabHost.newTabSpec(tabName);
		        spec.setIndicator(tabName);
		        spec.setContent(R.id.lvShowInfoDetaiInfo);
		        mTabHost.addTab(spec);
			}

			TabWidget tw = mTabHost.getTabWidget();
			tw.setDividerDrawable(null);			
			tw.setBackground(new ColorDrawable(Config.getTitleColor(ArrivalTimeActivity.this)));
			for(int i = 0;i < allTabNames.size();i ++)
			{				
				 View tabView = tw.getChildAt(i);
				 TextView tv = (TextView)tabView.findViewById(android.R.id.title);
				 LayoutParams tabLayoutParams = tabView.getLayoutParams();
				 // Each tab indicator is 50 dp high, converted to pixels.
				 tabLayoutParams.height = ShowDetailInfo.toPixel(mContext, 50);

				 tv.setTextColor(Color.parseColor("#ffffff"));
				 if(mLanguage.toLowerCase().startsWith("en"))
				 {
					 tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.abc_text_size_small_material));
				 }
				 else
				 {
					 tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_medium_material));
				 }
				 if(bFavoriteStop)
				 {
					// update icon
					 if(i == 0 || i == tabTRA || i == tabTHSR) // all 
					 {
						 // All, TRA and THSR get the favorite icon; FavoriteStop.bShowIconOnLeft
						 // puts it left of the text, otherwise above it with smaller text.
						 if(FavoriteStop.bShowIconOnLeft)
						 {
							tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.favorite48, 0, 0, 0);
						 }
						 else
						 {
							 tv.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.favorite48, 0, 0);
							 tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.abc_text_size_small_material));
						 }
					 }
					 else if(i <= favoriteStopFolderList.size())
					 {
						 // Folder tabs use their folder's icon; a null icon becomes 0, which sets
						 // no drawable.
						 Integer res =  favoriteStopFolderList.get(i-1).getIcon();
						 if(res == null) res = 0;
						 if(FavoriteStop.bShowIconOnLeft)
							 tv.setCompoundDrawablesWithIntrinsicBounds(res, 0, 0, 0);
						 else
						 {
							 tv.setCompoundDrawablesWithIntrinsicBounds(0, res, 0, 0);
							 tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.abc_text_size_small_material));
						 }
					 }
				 }
				 tv.setGravity(Gravity.CENTER);
				 tv.setAllCaps(false);
				 tv.setTypeface(null, Typeface.NORMAL);
			}
	                			       			
			try
			{
				// Passing through tab 1 with the empty-group toast muted makes the final
				// setCurrentTab a change from another tab, so an attached clickTab loads the
				// requested tab.
				bShowPrompt = false;
				mTabHost.setCurrentTab(1);			//not to show group name
				bShowPrompt = true;
				mTabHost.setCurrentTab(currentTabIndex);			//current tag for favorite stop
			}
			catch(Exception e){}
	        mTabHost.setOnTabChangedListener(clickTab);
	        if(bFavoriteStop)
				MainActivity.showHideTabWidget(mTabHost, mLanguage, tabTRA, tabTHSR);

			// In the LOS city group the nearby list hides the tab strip.
			if(Config.cityId != null && DownloadEstimateTime.isLOSGroupCity(Config.cityId.get(0)) && !bFavoriteStop)//los angeles no tab
			{
				mTabHost.getTabWidget().setVisibility(View.GONE);
			}			

			// Shows the list directly with tab index 0 as well, since clickTab only runs when the
			// listener was attached while the tab changed.
			if (bFavoriteStop)
			{
				showArrivalBus(mFavoriteStop, lag, log, false, 0);					
			}
			else
				showArrivalBus(mStopInfoList, lag, log, false, 0);
			
			// After 100 ms the selected tab is scrolled into view once and the one-shot timer is
			// cancelled.
			final Timer timerScroll = new Timer();
			timerScroll.schedule(new TimerScrollToCurrentTab()
			{
				@Override
				public void run()
				{
					super.run();
					timerScroll.cancel();
				}
			}, 100);
		}
		catch(Exception e){}
	}
	
	/**
	 * Timer task that moves the scroll onto the UI thread, since views may only be touched there.
	 */
	public class TimerScrollToCurrentTab extends TimerTask
	{
		@Override
		public void run()
		{
			runOnUiThread(new Runnable() 
			{
				public void run() 
				{
					scrollToCurrentTab();
				}
			});			
		}		
	}
	
	public void scrollToCurrentTab()
	{
		try
		{
			View currentTabView = mTabHost.getCurrentTabView();
			HorizontalScrollView scrollView = (HorizontalScrollView) findViewById(R.id.svArrivalBus);
			// Centres the selected tab: x = tab left - (scroll width - tab width) / 2, e.g. left
			// 600, scroll width 400 and tab width 100 give 450.
			scrollView.smoothScrollTo(currentTabView.getLeft() - (scrollView.getWidth() - currentTabView.getWidth()) / 2, 0);
		}
		catch (Exception e){}
	}
	
	public void writeRouteLog()
	{
		try
		{
			if(Config.cityId != null && Config.cityId.size() > 0)
			{
				// Logs the first city id, serial number and position through MotcConfig; failures
				// are ignored.
				MotcConfig.writeRouteLog(1, Config.cityId.get(0), Config.mSerialNo, "", "", lag, log);
			}
		}
		catch(Exception e){}
	}
	
	public void showFavoriteServiceAlertMessage(String msg, String msgEn)
	{
		try
		{
			// A stored value under key 35 means the user chose never to see this dialog again, and
			// only a short toast is shown.
			String notShowService = RecentFilterNearStopHint.readRecentMode(35);
			if(notShowService == null)
			{
				// show dialog
				AlertDialog.Builder mbuilder = new AlertDialog.Builder(mContext);
				LayoutInflater i = getLayoutInflater();

				mbuilder.setCancelable(false);
				mbuilder.create();

				View v = i.inflate(R.layout.adaptor_confirmdialog, null);
				mbuilder.setView(v); 				
				TextView tv = (TextView) v.findViewById(R.id.tvAdaptorConfirmText);				
	
				tv.setText(Translation.translation(mLanguage, msg, msgEn));
					
				CheckBox cb = (CheckBox) v.findViewById(R.id.cbAdaptorConfigm);
				cb.setText(Translation.translation(mLanguage, "下次不再顯示", "Never show again"));
				
				Button btnConfirm = (Button)v.findViewById(R.id.btnAdaptorConfirm);
				btnConfirm.setText(Translation.translation(mLanguage, "我瞭解了", "I understand that"));
				btnConfirm.setTag(cb);
				btnConfirm.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						 CheckBox cb = (CheckBox)v.getTag();
						 if(cb.isChecked())
						 {
							 RecentFilterNearStopHint.writeRecentMode("1", 35);
						 }
						 
						 // dialogXiaoMi is assigned by mbuilder.show below, before any click can
						 // reach this handler.
						 dialogXiaoMi.dismiss();
					}																			
				});									
				
				// custom title
				LayoutInflater li = getLayoutInflater();
            	View customTitle = li.inflate(R.layout.custom_dialog_title_main, null);
            	TextView tvTitle = (TextView) customTitle.findViewById(R.id.tvCustomDialogTitleMain);
            	tvTitle.setText(Translation.translation(mLanguage, "注意", "Notice"));        	
    						
				mbuilder.setCustomTitle(customTitle);

				dialogXiaoMi = mbuilder.show();
			}
			else
			{
				ToastCompat.makeText(mContext,
                        Translation.translation(mLanguage, "常用站牌資訊加入通知狀態列", "Add favorite stop info to notification toolbar"),
                        Toast.LENGTH_SHORT).show();
			}
		}
		catch(Exception e){}
	}
	
	public void showFavoriteStopServiceButton(boolean bFavoriteStopInfo)
	{
		// shown only while favourites are on screen
		Button btnFavoriteStopService = (Button) findViewById(R.id.btnFavoriteStopService);
		btnFavoriteStopService.setText(Translation.translation(mLanguage, "顯示在通知列", "Show on Notification Bar"));
		btnFavoriteStopService.setOnClickListener(clickFavoriteStopService);
		// Visible only when the caller reports content and favorites are on screen.
		btnFavoriteStopService.setVisibility(bFavoriteStopInfo && bFavoriteStop ? View.VISIBLE : View.GONE);
	}

	public void getFavoriteStopGroupInfo(Intent it)
	{
		try
		{
			mFavoriteStopGroupIndex = it.getIntExtra("favoriteStopGroupIndex", 0);
			ArrayList<FavoriteStop.FavoriteStopFolderInfo> folderInfoList = FavoriteStop.getFolder();
			// Outside city "any" there are no train tabs, so an index beyond the folders falls
			// back to All; with two folders, index 3 becomes 0 there.
			if(mFavoriteStopGroupIndex > folderInfoList.size() && Config.cityId != null && Config.cityId.size() > 0 && !Config.cityId.get(0).equals("any"))
			{
				mFavoriteStopGroupIndex = 0;
			}
			// Folder indexes map to name index - 1; in city "any" folder count + 1 selects TRA and
			// + 2 selects THSR.
			if(mFavoriteStopGroupIndex > 0 && mFavoriteStopGroupIndex <= folderInfoList.size())
			{
				int nGroupIndex = mFavoriteStopGroupIndex;
				mFavoriteStopGroupName = folderInfoList.get(nGroupIndex-1).getFolder();
			}
            else if(mFavoriteStopGroupIndex == folderInfoList.size() + 1)
            {
                mFavoriteStopGroupName = "TRA";
            }

            else if(mFavoriteStopGroupIndex == folderInfoList.size() + 2)
            {
                mFavoriteStopGroupName = "THSR";
            }
			else
			{
				mFavoriteStopGroupName = "";
			}
		}
		catch(Exception e){}
	}
	
	public void startTrainScheudle(StopInfo stp)
	{
		String strPlateNum = stp.routeId;
		try
		{
			// stopLocationId is from@to@details; the first '$' piece of details is the type
			// specification.
			String cs[] = stp.stopLocationId.split("@");
			if (cs.length == 3 )
			{
				String typeSpec = cs[2].split("\\$")[0];
				String fromStop = cs[0];
				String toStop = cs[1];
				// A destination equal to the origin is sent as empty.
				if(toStop.equals(fromStop)) toStop = "";
				// from and to station which is pre-saved.
				Intent it = new Intent(mContext, TrainActivity.class);
				it.putExtra("TRAILTYPE", strPlateNum);
				it.putExtra("Language", mLanguage);
				it.putExtra("lagitude", lag);
				it.putExtra("logitude", log);
				it.putExtra(TrainActivity.SPECIFYFROMSTATION, fromStop);
				it.putExtra(TrainActivity.SPECIFYTOSTATION, toStop);
				it.putExtra(TrainActivity.SPECIFYTYPE, typeSpec);
				// Values other than "0", "1" and "2" start with a train number, taken up to the
				// first '#'.
				if(!typeSpec.equals("0") && !typeSpec.equals("1") && !typeSpec.equals("2")) // specific train number
				{
					String trainNo = typeSpec.split("#")[0];
					it.putExtra(TrainActivity.SPECIFICTRAINNO, trainNo);
				}
				startActivity(it);	
			}
		}
		catch(Exception e){}
	}

	/**
	 * Sleeps the calling thread in 20 ms steps, up to 1000 steps for the bus database and then up
	 * to 100 for the source type data, returning as soon as the latter is initialised.
	 */
	public void waitForDBComplete()
	{
		try
		{
			int sourceWaitCount = 0;
			int dbWaitCount = 0;
			// wait for bus info db, at most 1000 times
			while(!ReadBusInfoDB.isInitialized())
			{
				try
				{
					Thread.sleep(20);
				}
				catch(InterruptedException e){}
				if(++dbWaitCount >= 1000) break;
			}
			// wait for source type info, at most 100 times
			do
			{
				if(ShowEventAndMotcSourceType.bInitialized) return;
				try
				{
					Thread.sleep(20);
				}
				catch(InterruptedException e){}
			}
			while(++sourceWaitCount < 100);
		}
		catch(Exception e){}
	}
	
	public void showFavoriteStopIntroduction(ListView lv, String resName, String introType)
	{
		try
		{
			String streamName[] = FileUtil.readLine(mContext.getResources().openRawResource(mContext.getResources().getIdentifier(resName,"raw", mContext.getPackageName())));

			if(streamName.length != 4) return;
			for(int i=0;i < streamName.length;i ++)
			{
				// A literal backslash-n in the resource becomes a real line break.
				streamName[i] = streamName[i].replace("\\n", "\n");
			}
			
			String word = "\n"; 
			word += Translation.translation(mLanguage, streamName[0], streamName[2]);			
			word += "\n\n";
			word += Translation.translation(mLanguage, streamName[1], streamName[3]);
			
			lv.setAdapter(new AdaptorTrainInstruction(mActivity, introType, "\n", "", word, mLanguage));	
		}
		catch (Exception e){}						
	}

	/**
	 * Builds the key under which a favorite's custom order is stored, mirroring the stored key
	 * formats; returns an empty string for null or on failure.
	 */
	public String getFavoriteStopOrderKey(StopInfo favorite)
	{
		if(favorite == null) return "";
		try
		{
			String key = favorite.stopId + ":" + favorite.routeId;
			if(favorite.routeId.equals("TRA") || favorite.routeId.equals("THSR"))
			{
				String cs[] = favorite.stopLocationId.split("@");
				if (cs.length == 3 )
				{
					String typeSpec = cs[2].split("\\$")[0];
					// An empty destination is replaced by the origin, so from "A", to "" and type
					// "1" give "TRA|A@A@1".
					if(cs[1].isEmpty()) cs[1] = cs[0];
					String keyRoute = favorite.routeId + "|" + cs[0] + "@" + cs[1] + "@" + typeSpec;
					key = keyRoute;
				}
			}
			else if(favorite.routeId.equals("ROUTENAME"))
			{
				key = favorite.routeId + ":" + favorite.stopId;
			}					
			else if(favorite.routeId.equals("STOPNAME"))
			{
				key = favorite.routeId + ":" + favorite.stopId + ":" + mLanguage;
			}
			return key;
		}
		catch (Exception e){}
		return "";
	}
	/**
	 * Swaps the stored order values of the selected row and its neighbour at unit positions away,
	 * then re-sorts and redraws.
	 */
	public void moveFavoriteStopOrder(int unit)
	{
		try
		{
			if(adapterArrivalBus == null)
			{
				return;
			}
			int index = adapterArrivalBus.getSelectedItemIndex();
			if(index < 0)
			{
				ToastCompat.makeText(mContext,
                        Translation.translation(mLanguage, "請先選擇一個常用站牌/路線", "Please select a Stop/busRoute first."),
                        Toast.LENGTH_SHORT).show();
				return;
			}

			// Adapter positions equal mFavoriteStop indexes because this list is what the adapter
			// shows in favorite mode.
			StopInfo info1 = mFavoriteStop.get(index);
			index = index + unit;
			// Moves past either end are clamped, so moving the first row up compares it with
			// itself and returns without changes.
			if(index < 0) index = 0;
			if(index >= mFavoriteStop.size()) index = mFavoriteStop.size() - 1;
			StopInfo info2 = mFavoriteStop.get(index);
			HashMap<String, Integer> orderMap = FavoriteStop.readFavoriteStopOrder();
			String keyRoute1 = getFavoriteStopOrderKey(info1);
			String keyRoute2 = getFavoriteStopOrderKey(info2);
			// Rows with identical keys, or a target equal to the source, leave the order
			// unchanged.
			if(keyRoute1 == null || keyRoute2 == null || keyRoute1.equals(keyRoute2)) return;

			Integer order1 = orderMap.get(keyRoute1);
			Integer order2 = orderMap.get(keyRoute2);
			if(order1 != null && order2 != null)
			{
				orderMap.put(keyRoute1, order2);
				orderMap.put(keyRoute2, order1);
				// The MaxOrder entry is left out of what is written back.
				orderMap.remove("MaxOrder");
				FavoriteStop.writeFavoriteStopOrder(orderMap);
				this.sortStopInfoByCustomOrder(mFavoriteStop);
				adapterArrivalBus.setSelectedItem(index);
				showArrivalBus(mFavoriteStop, lag, log, true, 0);
			}
		}
		catch (Exception e)
		{

		}
	}

	View.OnClickListener clickFavoriteStopService = new View.OnClickListener()
	{

		@Override
		public void onClick(View view)
		{
			// Starts FavoriteStopService, then explains it or toasts depending on the stored
			// preference.
			FavoriteStopService.startService(mContext);
			showFavoriteServiceAlertMessage("常用站牌到站資訊已顯示在螢幕上方狀態列 即使關閉APP 您仍然可隨時檢視公車動態\n注意:不需此功能時,點選取消顯示來關閉本項背景服務",
					"Favorite stops arrival status are shown on notification tool bar. The arrival time is dynamically updated even if APP is closed.\nNote: Using this function will dynamically detect bus arrival status in background, so it will consume more power. Please turn off this function when you don't need this background service.");
		}
	};

	View.OnClickListener clickSetOrder = new View.OnClickListener()
	{

		@Override
		public void onClick(View view)
		{
			try
			{
				// Toggles set-order mode, shows or hides the Up/Down row, and clears the adapter's
				// selection.
				setFavoriteStopOrderMode = !setFavoriteStopOrderMode;
				LinearLayout llAdaptorFavoriteStopUpDown = (LinearLayout) findViewById(R.id.llAdaptorFavoriteStopUpDown);
				Button btnAdaptorFavoriteStopSetOrder = (Button) view;
				if (setFavoriteStopOrderMode)
				{
					llAdaptorFavoriteStopUpDown.setVisibility(View.VISIBLE);
					btnAdaptorFavoriteStopSetOrder.setText(Translation.translation(mLanguage, "完成", "Ok"));
					ToastCompat.makeText(mContext,
                            Translation.translation(mLanguage, "請選擇一個常用站牌/路線", "Please select a Stop/busRoute first."),
                            Toast.LENGTH_SHORT).show();
				}
				else
				{
					llAdaptorFavoriteStopUpDown.setVisibility(View.GONE);
					btnAdaptorFavoriteStopSetOrder.setText(Translation.translation(mLanguage, "設定順序", "Set Order"));
				}

				if(adapterArrivalBus != null)
				{
					adapterArrivalBus.setSelectedItem(-1);
					adapterArrivalBus.setSetOrderMode(setFavoriteStopOrderMode);
					adapterArrivalBus.notifyDataSetChanged();
				}
			}
			catch(Exception e){}

		}
	};

	View.OnClickListener clickFavoriteStopOrderUp = new View.OnClickListener()
	{

		@Override
		public void onClick(View view)
		{
			moveFavoriteStopOrder(-1);
		}
	};


	View.OnClickListener clickFavoriteStopOrderDown = new View.OnClickListener()
	{

		@Override
		public void onClick(View view)
		{
			moveFavoriteStopOrder(1);
		}
	};

	View.OnClickListener clickFavoriteStopCopy = new View.OnClickListener()
	{

		@Override
		public void onClick(View view)
		{
			try
			{
				if (adapterArrivalBus == null)
				{
					return;
				}
				int index = adapterArrivalBus.getSelectedItemIndex();
				if (index < 0)
				{
					ToastCompat.makeText(mContext,
                            Translation.translation(mLanguage, "請先選擇一個常用站牌/路線", "Please select a Stop/busRoute first."),
                            Toast.LENGTH_SHORT).show();
					return;
				}

				// Copies the selected favorite into another group using the same key format
				// prepareFavoriteStop reads; train rows are not copied.
				StopInfo busArrival = mFavoriteStop.get(index);
				SelectFavoriteStopFolder selectFolder = new SelectFavoriteStopFolder();
				// Train rows fall into an empty branch.
				if (busArrival.routeId.equals("TRA") || busArrival.routeId.equals("THSR"))
				{
					// train entries are not copied
				}
				else if (busArrival.routeId.startsWith("STOPNAME"))
				{
					selectFolder.showFavoriteStopFolder(mActivity, mContext, mLanguage, busArrival.routeId + ":" + busArrival.stopId + ":" + mLanguage, busArrival.nameEng, null);
				}
				else if (busArrival.routeId.startsWith("ROUTENAME"))
				{
					RouteInfo info = ReadBusInfoDB.getRouteInfo(busArrival.stopId);
					if (info != null)
					{
						selectFolder.showFavoriteStopFolder(mActivity, mContext, mLanguage, busArrival.routeId + ":" + busArrival.stopId, info.name, null);
					}
				}
				else
				{
					// Ordinary stops are copied under stopId:routeId with their stop location id.
					selectFolder.showFavoriteStopFolder(mActivity, mContext, mLanguage, busArrival.stopId + ":" + busArrival.routeId, busArrival.stopLocationId, null);
				}
			}
			catch (Exception e){}

		}
	};


	View.OnClickListener clickFavoriteStopDelete = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			try
			{
				if (adapterArrivalBus == null)
				{
					return;
				}
				int index = adapterArrivalBus.getSelectedItemIndex();
				if (index < 0)
				{
					ToastCompat.makeText(mContext,
                            Translation.translation(mLanguage, "請先選擇一個常用站牌/路線", "Please select a Stop/busRoute first."),
                            Toast.LENGTH_SHORT).show();
					return;
				}

				// Removes the selected row through deleteFavoriteStop, then clears the selection.
				StopInfo info = mFavoriteStop.get(index);
				deleteFavoriteStop(info);

				adapterArrivalBus.setSelectedItem(-1);

			}
			catch (Exception e) {}
		}
	};

	public void prepareSortingTypeList()
	{
		try
		{
			// Entry order matches mSortByTime 0, 1 and 2; the custom entry at index 3 is added
			// only in favorite mode.
			sortingTypeList = new ArrayList<String>(Arrays.asList("依到站時間排序", "依路線排序", "依站牌排序"));
			if (mLanguage.toLowerCase().contains("en"))
				sortingTypeList = new ArrayList<String>(Arrays.asList("Sort By Arrival Time", "Sort by route name", "Sort by stop name"));

			if(bFavoriteStop)
			{
				sortingTypeList.add(Translation.translation(mLanguage, "依自訂順序排序", "Sort by custom sorting order"));
			}
		}
		catch (Exception e){}
	}


	public void selectSortingType()
	{
		try
		{
			String dialogTitle = Translation.translation(mLanguage, "請選擇排序方式", "Select sorting type");
			AlertDialog.Builder mbuilder = new AlertDialog.Builder(mContext);
			AdaptorStopScheduleChoiceOne adapter = new AdaptorStopScheduleChoiceOne(this, mContext, sortingTypeList, mLanguage);
			// The dialog opens with the current sort mode selected.
			adapter.setSelectedIndex(mSortByTime);
			View view = getLayoutInflater().inflate(R.layout.activity_stopschedulearrivaltimelist, null);
			mbuilder.setView(view);

			ListView lvStopScheduleArrivalTime = (ListView)view.findViewById(R.id.lvStopScheduleArrivalTimeList);
			lvStopScheduleArrivalTime.setAdapter(adapter);
			lvStopScheduleArrivalTime.setOnItemClickListener(clickSelectSortingType);
			LayoutInflater li = getLayoutInflater();
			View customTitle = li.inflate(R.layout.custom_title_busschedule, null);
			LinearLayout llCustomDialogTitle = (LinearLayout) customTitle.findViewById(R.id.layoutCustomDialogTitle);
			llCustomDialogTitle.setBackgroundColor(Config.getTitleColor(mContext));
			TextView tvCustomTitle = (TextView)customTitle.findViewById(R.id.tvCustomTitle);
			tvCustomTitle.setText(dialogTitle);
			mbuilder.setCustomTitle(customTitle);
			dialogSortingType = mbuilder.show();
			tvCustomTitle.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					dialogSortingType.dismiss();
				}
			});
		}
		catch (Exception e)
		{

		}
	}

	AdapterView.OnItemClickListener clickSelectSortingType = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> adaptor, View view, int index, long time)
		{
			dialogSortingType.dismiss();
			// The tapped position becomes the sort mode; it is stored under key 37, which onCreate
			// reads, only in favorite mode.
			mSortByTime = index;
			if(bFavoriteStop)
				RecentFilterNearStopHint.writeRecentMode(mSortByTime + "", 37);

			showSortByTimeMsg();
			refresh();
		}
	};

	public void showSortTypeHint()
	{
		try
		{
			// Shown once, only in favorite mode with at least two favorites and while key 6 has no
			// stored value; confirming writes key 6.
			if(!bFavoriteStop || mFavoriteStop.size() < 2) return;

			String bHintDialogShow = RecentFilterNearStopHint.readRecentMode(6);
			if(bHintDialogShow != null)
			{
				return;
			}

			String str;
			str = Translation.translation(mLanguage, "點右上角排序圖示可設定常用站牌排序方式，例如:依到站時間排序/依路線名稱排序/<font color=\"#ff0000\">依自行設定順序排序</font>等。", "Click on the sorting icon to select sorting type for favorite stops. You can also defined your desired order.");

			// show dialog
			AlertDialog.Builder mbuilder = new AlertDialog.Builder(mContext);
			LayoutInflater i = getLayoutInflater();

			mbuilder.setCancelable(false);

			View v = i.inflate(R.layout.adaptor_confirmdialog, null);
			mbuilder.setView(v); 				
			TextView tv = (TextView) v.findViewById(R.id.tvAdaptorConfirmText);				

			tv.setText(Html.fromHtml(str));

			CheckBox cb = (CheckBox) v.findViewById(R.id.cbAdaptorConfigm);

			Button btnConfirm = (Button)v.findViewById(R.id.btnAdaptorConfirm);
			btnConfirm.setText(Translation.translation(mLanguage, "知道了", "OK"));
			btnConfirm.setTag(cb);

			try
			{
				String resTitle = "favoritesort";
				if(Config.notificationHintPicture != null)
				{
					String title = Config.getNotificationHintPicture(resTitle);
					String filted = NotificationHintPicHelper.getNotificationHintPicPath(title, mLanguage);	    				

					if(filted!=null)
					{
						//show picture
						LinearLayout llWebView = (LinearLayout)v.findViewById(R.id.llConfirmDialogWebView);
						llWebView.setVisibility(View.VISIBLE);
						WebView wv = (WebView) v.findViewById(R.id.wvConfirmDialog);
						ShowDetailInfo.showWebView(wv, filted);
					}
				}
			}
			catch(Exception e){}

			// The checkbox is checked and hidden, so the dialog offers no choice.
			cb.setChecked(true);

			cb.setVisibility(View.GONE);

			btnConfirm.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					RecentFilterNearStopHint.writeRecentMode("1", 6);
					dialogHint.dismiss();
				}																			
			});		

			// custom title with hint icon
			LayoutInflater li = getLayoutInflater();
			View customTitle = li.inflate(R.layout.custom_dialog_title_main, null);			
			TextView tvCustomDialogTitle = (TextView) customTitle.findViewById(R.id.tvCustomDialogTitleMain);			
			String titleName = "溫馨提示 - 常用站牌排序方式";
			tvCustomDialogTitle.setText(Translation.translation(mLanguage, titleName, "Hint - Favorite stop sorting type"));
			tvCustomDialogTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.alarm24yellow, 0, 0, 0);

			mbuilder.setCustomTitle(customTitle);

			dialogHint = mbuilder.show();
		}
		catch (Exception e)
		{

		}
	}

	public void showSortByTimeMsg()
	{
		try
		{
			// Out-of-range modes skip the toast.
			if(mSortByTime >= 0 && mSortByTime < sortingTypeList.size())
			{
				ToastCompat.makeText(mContext, sortingTypeList.get(mSortByTime), Toast.LENGTH_SHORT).show();
			}

			LinearLayout llAdaptorFavoriteStopSetOrder = (LinearLayout) findViewById(R.id.llAdaptorFavoriteStopSetOrder);
			llAdaptorFavoriteStopSetOrder.setVisibility(View.GONE);
			// The set-order row shows only in custom mode with at least one favorite.
			if(mSortByTime == 3 && mFavoriteStop.size() > 0) llAdaptorFavoriteStopSetOrder.setVisibility(View.VISIBLE);

		}
		catch (Exception e){}
	}

	/**
	 * Compares by route alias name in mode 1 or stop name in mode 2; ties fall back to stop
	 * location id for stops more than 7.0 apart by GPSDistance, then to arrival time.
	 */
	public  int sortByRouteNameOrStopId(StopInfo left, StopInfo right)
	{
		try
		{
			int compVal = 0;

			String leftRouteId = left.routeId;
			// ROUTENAME rows keep the route id in stopId.
			if(leftRouteId.equals("ROUTENAME"))
			{
				leftRouteId = left.stopId;
			}

			String rightRouteId = right.routeId;
			if(rightRouteId.equals("ROUTENAME"))
			{
				rightRouteId = right.stopId;
			}

			// sort by route name
			if(mSortByTime == 1)
			{
				String leftRouteName = RecentCustomRouteAlias.routeName(leftRouteId);
				String rightRouteName = RecentCustomRouteAlias.routeName(rightRouteId);
				compVal = leftRouteName.compareTo(rightRouteName);
			}
			else if(mSortByTime == 2)
			{
				String leftStopName = left.name();
				String rightStopName = right.name();
				compVal = leftStopName.compareTo(rightStopName);
			}

			if(compVal != 0)
			{
				return compVal;
			}

			// if distance between two stops is large, then sort by stop location id
			if(GPSDistance.GetDistance(left.lat(), left.log(),
					right.lat(), right.log()) > 7.0)
			{
				// Distant stops with different location ids are ordered by the location id string.
				if(!left.stopLocationId.equals(right.stopLocationId))
				{
					return left.stopLocationId.compareTo(right.stopLocationId);
				}
			}

			// if same route is in near stops, then sort by time
			// get current time
			Date date = new java.util.Date();
			final String curTime = String.format("%02d", date.getHours()) + ":" + String.format("%02d", date.getMinutes());

			// Here -98 maps to 99999 and every other negative to 999999, so all other negative
			// codes tie with each other.
			int l = left.estimateTime;
			int r = right.estimateTime;
			if(l == -98) l = 99999;
			else if (l < 0)	l = 999999;

			if (r == -98) r = 99999;
			else if (r < 0)	r = 999999;

			if(l == 99999 && left.platform != null && !left.platform.isEmpty())
			{
				l = ShowDetailInfo.diffHHMM(curTime, left.platform);
			}
			if(r == 99999 && right.platform != null && !right.platform.isEmpty())
			{
				r = ShowDetailInfo.diffHHMM(curTime, right.platform);
			}

			if (l > r)
			{
				return 1;
			}
			else if (l < r)
			{
				return -1;
			}
		}
		catch(Exception e){}
		// Full ties and exceptions return 0.
		return 0;
	}

	public void exportFavoriteStop()
	{
		// select group
		SelectFavoriteStopFolder folderDelete = new SelectFavoriteStopFolder();
		// Mode 3 opens the folder dialog for export, and onDismissDeleteListener reloads
		// afterwards.
		folderDelete.showFavoriteStopFolder(mActivity, mContext, mLanguage, "", "", onDismissDeleteListener, 3);
	}

	public void importFavoriteStop()
	{
		// select group
		SelectFavoriteStopFolder folderDelete = new SelectFavoriteStopFolder();
		folderDelete.showFavoriteStopFolder(mActivity, mContext, mLanguage, "", "", onDismissDeleteListener, 2);
	}

	/**
	 * After the folder dialog for delete, import or export closes, reloads all favorites, re-sorts
	 * them and rebuilds the tabs.
	 */
	OnDismissListener onDismissDeleteListener = new OnDismissListener()
	{
		@Override
		public void onDismiss(DialogInterface arg0)
		{
			try
			{
				mFavoriteStop = prepareFavoriteStop(""); //reload favorite stop list
				Util.refreshArrivalTime(mFavoriteStop);
				sortStopInfoByTime(mFavoriteStop);
				showTabSet();
			}
			catch (Exception e){}
		}
	};

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResult)
	{
		switch (requestCode)
		{
			case REQUEST_CODE_EXTERNAL_STORAGE_IMPORT:
			{
				if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED)
				{
					importFavoriteStop();
				}
				else
				{
					//permission denied
					ToastCompat.makeText(mContext, Translation.translation(mLanguage, "取消匯入", "Cancel importing"), Toast.LENGTH_SHORT).show();
				}
				return;
			}
			case REQUEST_CODE_EXTERNAL_STORAGE_EXPORT:
			{
				if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED)
				{
					exportFavoriteStop();
				}
				else
				{
					//permission denied
					ToastCompat.makeText(mContext, Translation.translation(mLanguage, "取消匯出", "Cancel exporting"), Toast.LENGTH_SHORT).show();
				}
				return;
			}
			// Code 105 comes from selectMusic; a denial is ignored without a toast.
			case 105:
			{
				try
				{
					if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED)
					{
						getMusicFolder(mRingType);
					}
				}
				catch (Exception e){}
			}
			break;
		}
	}

	public void showArrivalAlarmHint()
	{
		try
		{
			boolean bHintDialogShow = false;

			// In favorite mode the hint needs at least one favorite; with two or more, it waits
			// until the sort hint has been confirmed.
			if(bFavoriteStop && mFavoriteStop.size() >= 1)
			{
				// the sort type hint is shown first
				if(mFavoriteStop.size() >= 2 && RecentFilterNearStopHint.readRecentMode(6) == null)
				{
					return;
				}
				bHintDialogShow = true;
			}

			if(!bFavoriteStop && mStopInfoList.size() > 0)
			{
				bHintDialogShow = true;
			}

			if(!bHintDialogShow) return;

			// Key 8 records the hint as seen in favorite mode and key 9 in the nearby list.
			if(RecentFilterNearStopHint.readRecentMode(bFavoriteStop?8:9) != null)
			{
				return;
			}

			// The Chinese text names the vehicle 公車, or 巴士 for hkb.
			String selectedCity = "公車";
			try
			{
				if(Config.cityId.get(0).equals("hkb")) selectedCity = "巴士";
			}
			catch(Exception e){}

			String str;
			if(bFavoriteStop)
				str = Translation.translation(mLanguage, "<font color=\"#ff0000\">長按住</font>站牌名稱資訊約2秒鐘，待選單出現後，可移除常用站牌及設定<font color=\"#ff0000\">" + selectedCity + "到站提醒</font>。",
						"<font color=\"#ff0000\">Long pressing on stop name</font> to show a popup menu to remove favorite stop or to set <font color=\"#ff0000\">bus arrival notification</font>.");
			else
				str = Translation.translation(mLanguage, "<font color=\"#ff0000\">長按住</font>站牌名稱資訊約2秒鐘，待選單出現後，可新增常用站牌及設定<font color=\"#ff0000\">" + selectedCity + "到站提醒</font>。",
						"<font color=\"#ff0000\">Long pressing on stop name</font> to show a popup menu to add favorite stop or to set <font color=\"#ff0000\">bus arrival notification</font>.");

			// show dialog
			AlertDialog.Builder mbuilder = new AlertDialog.Builder(mContext);
			LayoutInflater i = getLayoutInflater();

			mbuilder.setCancelable(false);

			View v = i.inflate(R.layout.adaptor_confirmdialog, null);
			mbuilder.setView(v); 				
			TextView tv = (TextView) v.findViewById(R.id.tvAdaptorConfirmText);				

			tv.setText(Html.fromHtml(str));

			CheckBox cb = (CheckBox) v.findViewById(R.id.cbAdaptorConfigm);

			Button btnConfirm = (Button)v.findViewById(R.id.btnAdaptorConfirm);
			btnConfirm.setText(Translation.translation(mLanguage, "知道了", "OK"));
			btnConfirm.setTag(cb);

			try
			{
				String resTitle = "arrivalalarm";

				if(!bFavoriteStop)
					resTitle = "arrivalalarm2";

				if(Config.notificationHintPicture != null)
				{
					String title = Config.getNotificationHintPicture(resTitle);
					String filted = NotificationHintPicHelper.getNotificationHintPicPath(title, mLanguage);

					if(filted!=null)
					{
						//show picture
						LinearLayout llWebView = (LinearLayout)v.findViewById(R.id.llConfirmDialogWebView);
						llWebView.setVisibility(View.VISIBLE);
						WebView wv = (WebView) v.findViewById(R.id.wvConfirmDialog);
						ShowDetailInfo.showWebView(wv, filted);
					}
				}
			}
			catch(Exception e){}

			cb.setChecked(true);

			cb.setVisibility(View.GONE);

			btnConfirm.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					RecentFilterNearStopHint.writeRecentMode("1", bFavoriteStop?8:9);

					dialogHint.dismiss();
				}																			
			});		

			// custom title with hint icon
			LayoutInflater li = getLayoutInflater();
			View customTitle = li.inflate(R.layout.custom_dialog_title_main, null);			
			TextView tvCustomDialogTitle = (TextView) customTitle.findViewById(R.id.tvCustomDialogTitleMain);
			String titleName = "溫馨提示 - 設定到站提醒";
			tvCustomDialogTitle.setText(Translation.translation(mLanguage, titleName, "Hint - Set Bus Arrival Notification"));
			tvCustomDialogTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.alarm24yellow, 0, 0, 0);

			mbuilder.setCustomTitle(customTitle);

			dialogHint = mbuilder.show();
		}
		catch (Exception e){}
	}

	/**
	 * Finds the row matching stopInfo, removes its key from the storage of the current tab and
	 * rebuilds that tab's list; only the first match is handled.
	 */
	public void deleteFavoriteStop(StopInfo stopInfo)
	{
		try
		{
			// remove original information
			for (int i = 0; i < mFavoriteStop.size(); i++)
			{
				String kStopInfo;
				boolean bSimilar = false;
				// Train keys do not depend on i, so a well-formed train entry matches on the first
				// pass.
				if(stopInfo.routeId.equals("TRA") || stopInfo.routeId.equals("THSR"))
				{
					String cs[] = stopInfo.stopLocationId.split("@");
					if (cs.length == 3 )
					{
						String typeSpec = cs[2].split("\\$")[0];
						if(cs[1].isEmpty()) cs[1] = cs[0];
						String keyRoute = stopInfo.routeId + "|" + cs[0] + "@" + cs[1] + "@" + typeSpec;
						kStopInfo = keyRoute;
						bSimilar = true;
					}
					else
						kStopInfo = "";
				}
				else if(stopInfo.routeId.equals("ROUTENAME"))
				{
					kStopInfo = "ROUTENAME:" + stopInfo.stopId;
					if(("ROUTENAME:" + mFavoriteStop.get(i).stopId).equals(kStopInfo))
					{
						bSimilar = true;
					}
				}
				else if(stopInfo.routeId.equals("STOPNAME"))
				{
					kStopInfo = "STOPNAME:" + stopInfo.stopId + ":" + mLanguage;
					if(("STOPNAME:" + mFavoriteStop.get(i).stopId + ":" + mLanguage).equals(kStopInfo))
					{
						bSimilar = true;
					}
				}
				else
				{
					kStopInfo = stopInfo.stopId + ":" + stopInfo.routeId;
					if((mFavoriteStop.get(i).stopId + ":" + mFavoriteStop.get(i).routeId).equals(kStopInfo))
					{
						bSimilar = true;
					}
				}

				if(bSimilar)
				{
					// Tab 0 removes the key from all favorites, folder tabs from that folder, and
					// the two train tabs through FavoriteTrain.
					int currentTab = mTabHost.getCurrentTab();
					if(currentTab == 0 )					// all
					{
						FavoriteStop.remove(kStopInfo);
						mFavoriteStop = prepareFavoriteStop("");
					}
					else if(currentTab != (favoriteStopFolderList.size() + 1) && currentTab != (favoriteStopFolderList.size() + 2))
					{
						if(currentTab > 0 && currentTab <= favoriteStopFolderList.size())
						{
							String folderName = favoriteStopFolderList.get(currentTab - 1).getFolder();
							FavoriteStop.remove(folderName, kStopInfo);
							mFavoriteStop = prepareFavoriteStop(folderName);
						}
					}
					else
					{
						FavoriteTrain.remove(kStopInfo, mLanguage);
						mFavoriteStop = prepareFavoriteStop(stopInfo.routeId);
					}

					showArrivalBus(mFavoriteStop, lag, log, false, 0);
					ToastCompat.makeText(mContext,
                            Translation.translation(mLanguage, "移除常用路線/站牌", "Remove favorite route/stop"),
                            Toast.LENGTH_SHORT).show();
					break;
				}
			}
		}
		catch (Exception e){}
	}

	public void setArrivalTimeNotification(StopInfo stopInfo)
	{
		try
		{
			// Sound effects are switched on only at the first call in this activity.
			if(bFirstTimeSet)
			{
				BusArrivalNotification.bSoundEffect = true;
				bFirstTimeSet = false;
			}

			// The overlay setting is read before the adapter builds the notification.
			BusArrivalNotification.bOverlayNotification = RecentArrivalOverlayWindow.readRecentLanguage();
			mAdaptorArrivalNotification = new AdaptorArrivalNotification();
			mAdaptorArrivalNotification.clickBusStopArrivalNotification(mActivity, mContext, mLanguage, stopInfo, this);
		}
		catch(Exception e){}
	}

	public void getMusicFolder(int ringType)
	{
		try
		{
			mSelectMusic = new SelectMusic();
			mSelectMusic.selectMusic(mActivity, mContext, mLanguage, ringType);
		}
		catch(Exception e){}
	}

	public void selectMusic(int ringType)
	{
		try
		{
			mRingType = ringType;
			GetPermission getPermission = new GetPermission();
			// Without storage permission the music picker opens later from the result with code
			// 105.
			if (!getPermission.requestWriteExternalStorage(mContext, mActivity, 105))
			{
				return;
			}
			getMusicFolder(ringType);
		}
		catch(Exception e){}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Handles results for voice search (99), the overlay permission screen (101) and the music
		// picker (107).
		try
		{
			//voice search
			if (requestCode == 99)
			{
				// default search
				if (resultCode == RESULT_OK)
				{
					// The first recognised phrase is saved to recent queries and applied as the
					// pass-stop filter.
					ArrayList<String> commands = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
					if (commands == null || commands.size() == 0)
					{
						return;
					}

					String cmd = commands.get(0);

					// write voice command
					ArrayList<String> cmdList = RecentSearchStop.readRecentQuery();
					RecentSearchStop.addRecentQuery(cmdList, cmd);

					clickStop(cmd);
				}
				return;
			}

			// Before API 26 the settings check decides; on O and later a denied check is retried
			// by actually adding an overlay view.
			boolean bOverlayAllowed = true;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this))
			{
				bOverlayAllowed = false;
			}

			// on Android O and above, try adding an overlay view directly
			if (!bOverlayAllowed && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && canDrawOverlays(this))
			{
				bOverlayAllowed = true;
			}

			// With overlays allowed, the pending notification setup continues in the adapter.
			if (requestCode == 101)
			{
				if (!bOverlayAllowed)
				{
					ToastCompat.makeText(this, Translation.translation(mLanguage, "未開啟允許顯示在其它APP上層將無法使用本功能", "Permission is not allowed."), Toast.LENGTH_SHORT).show();
					return;
				}
				setArrivalTimeNotificationInside();
				return;
			}

			//dialog style
			if(requestCode == 107)
			{
				try
				{
					// The chosen file's path is stored for mRingType and the picker's file name is
					// refreshed.
					if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null)
					{
						Uri uri = data.getData();
						String mPath = SelectMusic.getPath(mContext, uri);
						if (mPath != null)
						{
							RecentMusic.writeRecentLanguage(mPath, mRingType);
						}

						if (mSelectMusic != null)
						{
							mSelectMusic.fillMusicFileName();
						}
					}
				}
				catch(Exception e){}
			}		
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void setArrivalTimeNotificationInside()
	{
		if(mAdaptorArrivalNotification!= null)
		{
			mAdaptorArrivalNotification.setArrivalTimeNotificationInside();
		}
	}

	/**
	 * Tests overlay permission by adding and removing a zero-size, untouchable overlay view; any
	 * exception means not allowed.
	 */
	public static boolean canDrawOverlays(Context mContext)
	{
		try
		{
			WindowManager manager = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
			if (manager == null)
			{
				return false;
			}

			View view = new View(mContext);

			WindowManager.LayoutParams params;
			if (Build.VERSION.SDK_INT >= 26)
			{
				// API 26 and later need TYPE_APPLICATION_OVERLAY; older versions use
				// TYPE_SYSTEM_ALERT.
				params = new WindowManager.LayoutParams(0, 0, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSPARENT);
			}
			else
			{
				//noinspection deprecation
				params = new WindowManager.LayoutParams(0, 0, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSPARENT);
			}

			view.setLayoutParams(params);
			manager.addView(view, params);
			manager.removeView(view);

			System.out.println("Pass show view");
			return true;
		}
		catch (WindowManager.BadTokenException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return false;
	}

	public ArrayList<StopInfo> filterRealStopInfo(ArrayList<StopInfo> stopInfo)
	{
		try
		{
			ArrayList<StopInfo> filterStopInfo = new ArrayList<StopInfo>();
			for(StopInfo info: stopInfo)
			{
				String routeId = info.routeId;
				// The first three characters of the route id select the city, e.g. "hkb123" gives
				// "hkb"; ids of three characters or fewer are dropped and rows whose city has an
				// empty name are left out.
				if(routeId.length() > 3)
				{
					String cityId = routeId.substring(0,3);
					String cityResName = NotificationHintPicHelper.getCityName(cityId);
					if(!cityResName.isEmpty())
					{
						filterStopInfo.add(info);
					}
				}
			}
			return filterStopInfo;
		}
		catch (Exception e){}
		// On an exception the unfiltered input list is returned.
		return stopInfo;
	}

	public void routeFilter()
	{
		try
		{
			MainNearStopActivity mainStop = new MainNearStopActivity();
			mainStop.activity = mActivity;
			mainStop.context = mContext;
			mainStop.mLanguage = mLanguage;
			// Creates a MainNearStopActivity object without starting it, copies the activity,
			// context and language into it and starts its stop search with this activity passed
			// along.
			mainStop.searchStop(0, null, this);
		}
		catch (Exception e){}
	}

	public void clickStop(String stopName)
	{
		try
		{
			// Sets the pass-stop filter and redraws the Intent's stops at the current tab.
			mPassStopName = stopName;
			int currentTab = mTabHost.getCurrentTab();
			showArrivalBus(mStopInfoList, lag, log, false, currentTab);
		}
		catch (Exception e){}
	}
}
