/*
 * Drives a bottom panel that lists live arrival estimates for a group of nearby stops shown over a
 * map. startDownloadNearStop takes the stop list stored by resetNearStop, shows and sizes the
 * panel, queues the stops with Config.downloadEstimateTime, sorts them and binds them to the list
 * through AdaptorArrivalBus. Two timers then post messages to the handlers, which re-sort and
 * rebind the same shared mFavoriteStop list. bFirstTime decides whether one more refresh runs
 * after downloads finish. stopDownloadNearStop and hide end the cycle.
 */
package com.calretro.busquerysystemwdc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystemwdc.adaptor.AdaptorArrivalBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class MainNearStop {
	AdaptorArrivalBus adapterArrivalBus;
	Context	    mContext;
	Activity mActivity; 
	ListView mListView;
	LinearLayout mLayout;
	TextView mTvStopName;
	TextView mTvStopNameHead;
	RelativeLayout mLayoutMap;
	LinearLayout mLlSimilarStop;
	String mLanguage;
	ArrayList<StopInfo> mFavoriteStop = null;
	Timer    timer1;
	Timer    timer2;
	int				refreshTimer;
	boolean bFirstTime = true;
	boolean mSortByTime = true;
	double mLat;
	double mLog;
	LinearLayout mLlNearbyInfo = null;
	/**
	 * When set, it is shown in yellow under the stop name and passed to RouteStopActivity as a
	 * second stop to highlight.
	 */
	public String mPassStopName = null;
	
	public MainNearStop(Context context, Activity activity, String language, RelativeLayout layoutMap, ListView listView, LinearLayout layout, TextView tvStopName, TextView tvStopNameHead, LinearLayout llSimilarStop)
	{
		// The panel stays hidden until startDownloadNearStop is called.
		mContext = context;
		mActivity = activity;
		mLanguage = language;
		mListView = listView;
		mLayout = layout;
		mTvStopName = tvStopName;
		mTvStopNameHead = tvStopNameHead;
		mLayoutMap = layoutMap;
		mLlSimilarStop = llSimilarStop;
		
		//make the nearstop info layout disappear first
		mLayout.setVisibility(View.GONE);
	}

	public void setNearStopInfoLayout(LinearLayout layout){
		mLlNearbyInfo = layout;
	}
	public void resetNearStop(ArrayList<StopInfo> info){
		// Setting this makes the one-second handler refresh once more, even if the downloads are
		// already complete. A null list keeps the previous stops.
		bFirstTime = true;
		if (info != null)
			mFavoriteStop = info;
	} 
	
	public void hide(){
		try {
			if (mLayout != null){
				// The scroll-down animation plays only when the panel was visible, so hiding an
				// already hidden panel does not animate.
				boolean bAnimate = mLayout.getVisibility() == View.VISIBLE;
				if (bAnimate){
					Animation translation = AnimationUtils.loadAnimation(mContext, R.anim.scrolldown);			
					mLayout.startAnimation(translation);
				}
				mLayout.setVisibility(View.GONE);
				mLlSimilarStop.setVisibility(View.GONE);
				if (mLlNearbyInfo != null)
					mLlNearbyInfo.setVisibility(View.GONE);
			}
		}
		catch (Exception e){}
	}
	
	public void startDownloadNearStop(double lat, double log)
	{
		try {
			// Nothing is shown or queued until resetNearStop has supplied a non-empty list.
			if (mFavoriteStop == null || mFavoriteStop.size() <= 0)
				return;
	
			mFavoriteStop = ShowDetailInfo.filteroutMaxIntercityRoute(mFavoriteStop);
			
			boolean bAnimate = mLayout.getVisibility() != View.VISIBLE;
			mLayout.setVisibility(View.VISIBLE);
			mLlSimilarStop.setVisibility(View.GONE);			
			int scrWidth = mLayoutMap.getMeasuredWidth();
			int scrHeight = mLayoutMap.getMeasuredHeight();
			int layoutWidth = mLayout.getLayoutParams().width;
			int layoutHeight = mLayout.getLayoutParams().height;
			
			// Only explicit sizes above 200 px are adjusted. MATCH_PARENT and WRAP_CONTENT are
			// negative and are left alone. Both sides must be below the minimum before it is
			// raised. For a 1080x1920 map, a 400x600 panel becomes 540x822, since (1920*3)/7 =
			// 822. A 600x600 panel is left unchanged.
			if (layoutWidth > 200 && layoutHeight > 200){
				if (layoutWidth < scrWidth/2 && layoutHeight < (scrHeight*3)/7) { //set it to minimum value
					mLayout.getLayoutParams().width = scrWidth/2;
					mLayout.getLayoutParams().height = (scrHeight*3)/7;
				}
			}
			
			if (bAnimate){
				Animation translation = AnimationUtils.loadAnimation(mContext, R.anim.scrollup);			
				mLayout.startAnimation(translation);
				if (mLlNearbyInfo != null){
					mLlNearbyInfo.setVisibility(View.VISIBLE);
					Animation zoomTranslation = AnimationUtils.loadAnimation(mContext, R.anim.zoomoutshort);			
					mLlNearbyInfo.startAnimation(zoomTranslation);
				}
			}
			
			// The heading comes from the first stop of the filtered list, read before the list is
			// sorted below.
			String stopName0 = mFavoriteStop.get(0).transferPlatform;
			String stopName  = mFavoriteStop.get(0).name();
			mTvStopNameHead.setText(stopName0);
			
			if(mPassStopName != null)
				mTvStopName.setText(Html.fromHtml(stopName + "<br>" + Translation.translation(mLanguage, "- 經過 ","- Via ") + "<font color=\"#ffff00\">" + mPassStopName + "</font>"));
			else
				mTvStopName.setText(stopName);
			
			mLat = lat;
			mLog = log;
		
			// For routes whose id matches these groups or prefixes, nameEng is set to "0" before
			// the stops are queued.
			for (StopInfo info : mFavoriteStop)
			{	
				if (DownloadEstimateTime.isLOSGroupCity(info.routeId) || info.routeId.startsWith("lot") || DownloadEstimateTime.isNYCGroupCity(info.routeId)
					|| info.routeId.startsWith("syn") || info.routeId.startsWith("bru") || DownloadEstimateTime.isCTAGroupCity(info.routeId)
					|| DownloadEstimateTime.isOCTGroupCity(info.routeId) || info.routeId.startsWith("bar") || info.routeId.startsWith("ire")|| info.routeId.startsWith("wil"))
				{
					info.nameEng = "0";
				}
			}
			
			Config.downloadEstimateTime.resumeDownload();
			bFirstTime = true;
			
		    if(    DownloadEstimateTime.isLOSGroupCity(Config.cityId.get(0)) 
		    	|| Config.cityId.get(0).equals("hkb") 
		    	|| DownloadEstimateTime.isNYCGroupCity(Config.cityId.get(0)) 
		    	|| Config.cityId.get(0).equals("bru")
		    	|| DownloadEstimateTime.isCTAGroupCity(Config.cityId.get(0))
		    	|| DownloadEstimateTime.isOCTGroupCity(Config.cityId.get(0))
		    	|| Config.cityId.get(0).equals("bar")
				|| Config.cityId.get(0).equals("ire")
				|| Config.cityId.get(0).equals("wil"))
		    {
		    	//drop the current queue for these cities before queueing the stops again
		    	Config.downloadEstimateTime.clearDownloadQueue();
		    }
			
			// The queue is filled only after the optional clear above, so these cities keep only
			// the current stops.
			Config.downloadEstimateTime.addRouteIdToQueue(mFavoriteStop);
			
			sortStopInfoByStop(mFavoriteStop);
			showArrivalBus(mFavoriteStop, mLat, mLog, false, 0);
			
			// The timers start last, so their first messages find the adapter that showArrivalBus
			// just created.
			setupRefreshTimer();
		}
		catch (Exception e){}
	}
	
	public void stopDownloadNearStop()
	{
		try {
			if(this.timer1 != null)
	            this.timer1.cancel();
	        
			if(this.timer2 != null)
	            timer2.cancel();
		}
		catch (Exception e){}
	}
	
    public void setupRefreshTimer()
    {
    	try {
	        // Cancelling first keeps repeated calls from piling up timers. A RefreshTime of zero
	        // or less makes Timer.schedule throw, and the catch then leaves both timers
	        // unscheduled.
	        stopDownloadNearStop();
	        refreshTimer    = Config.RefreshTime;
	        this.timer1     = new Timer();
	        this.timer1.schedule(new timerRefresh(), refreshTimer*1000, refreshTimer*1000);
	        
	        this.timer2     = new Timer();
	        this.timer2.schedule(new timerUpdateMsg(), 1000, 1000);
	    }
		catch (Exception e){}
    }

	/**
	 * Sorts in place by estimateTime ascending and restores the original codes afterwards. -98 is
	 * mapped to 99999 while sorting. Any other negative value is shifted by 999999 so it sorts
	 * after every real time, for example -1 becomes 999998 and then -1 again.
	 */
	public void sortStopInfoByStop(ArrayList<StopInfo> stopInfoData)
	{		
		try {
		  	if(stopInfoData == null) return;
	    	if(stopInfoData.size() == 0) return;
	    	
	    	for(StopInfo info : stopInfoData)
	    	{
	    		if(info.estimateTime == -98) info.estimateTime = 99999;
	    		else if(info.estimateTime < 0) info.estimateTime += 999999;
	    	}
	    	
	    	Date date = new Date();
	    	final String curTime = String.format("%02d", date.getHours())+":"+String.format("%02d", date.getMinutes());
	    	
	    	Collections.sort(stopInfoData, new Comparator<StopInfo>() {
	    	    @Override public int compare(StopInfo p1, StopInfo p2) {
	    	    	int t1 = p1.estimateTime;
	    	    	int t2 = p2.estimateTime;
	    	    			
	    	    	// A stop coded 99999 that has a non-empty platform text is ranked by
	    	    	// ShowDetailInfo.diffHHMM between the current HH:mm and that text. Without
	    	    	// that text it stays at 99999.
	    	    	if (t1 == 99999){
	    	    		if (p1.platform != null && !p1.platform.isEmpty())
	    	    			t1 = ShowDetailInfo.diffHHMM(curTime, p1.platform);
	    	    	}
					
	    	    	if (t2 == 99999){
	    	    		if (p2.platform != null && !p2.platform.isEmpty())
	    	    			t2 = ShowDetailInfo.diffHHMM(curTime, p2.platform);
	    	    	}
					
	    	        if(t1 > t2) return  1;
	    	    	if(t1 < t2) return -1;
	    	    	return 0;
	    	    }
	    	});
	    	
	    	for(StopInfo info : stopInfoData)
	    	{
	    		// Undoes the shift. 999998 is above 900000 and returns to -1, and 99999 returns to
	    		// -98.
	    		if(info.estimateTime == 99999) info.estimateTime = -98;
	    		else if(info.estimateTime > 900000) info.estimateTime -= 999999;
	    	}
		}
		catch (Exception e){}
	}
	
    /**
     * Runs on the looper of the thread that created this object. timer2 posts here once a second.
     * While downloads are incomplete it refreshes every tick. After they complete it refreshes
     * only once, on the first tick after a reset or start.
     */
    public Handler refreshMsgHandler = new Handler()
    {
    	@Override public void handleMessage(Message msg)
    	{  
    		boolean bDownloadComplete = Config.getDownloadComplete(mFavoriteStop);
    				
    		if (!bDownloadComplete)
    			refresh();
    		else if (bFirstTime)
    			refresh();
    		
			bFirstTime = false;
    	}  
    };  
    
    /**
     * Updates the arrival times, re-sorts and rebinds through the existing adapter. If
     * startDownloadNearStop has not created the adapter yet, the null adapter throws and the catch
     * skips the update.
     */
    public void refresh()
    {
    	try {
	  		Util.refreshArrivalTime(mFavoriteStop);	
	  		sortStopInfoByStop(mFavoriteStop);
			showArrivalBus(mFavoriteStop, mLat, mLog, true, 0);
    	}
		catch (Exception e){}
    }
    
    /**
     * timer1 posts here every RefreshTime seconds, and it refreshes whether or not downloads are
     * complete.
     */
    public Handler refreshHandler = new Handler()
    { 
		@Override 
		public void handleMessage(Message msg)
		{ 
			refresh();
			refreshTimer    = Config.RefreshTime;
		}
	};
	
	AdapterView.OnItemClickListener lvclickNearStopRoute = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id)
		{
			try {
	    		StopInfo info = (StopInfo)parent.getItemAtPosition(position);
	    		// goBack is stored as text. A non-numeric value throws, and the catch then skips
	    		// opening the activity.
	    		int goBack = Integer.parseInt(info.goBack);
	    		
	    		showRouteStopActivity(mContext, info.routeId, info.stopId, info.stopLocationId, mLat, mLog, goBack);
			}
			catch (Exception e){}
		}
	};
	/**
	 * Runs on the Timer thread. It only posts a message, so refresh runs on the handler's thread.
	 */
	public class timerRefresh extends TimerTask  
	{ 
		@Override
		public void run()
		{ 
			MainNearStop.this.refreshHandler.obtainMessage(1).sendToTarget();
		} 
	}
	
	public class timerUpdateMsg extends TimerTask 
	{
		@Override
		public void run()
		{
			MainNearStop.this.refreshMsgHandler.obtainMessage(1).sendToTarget();
		}
	}
	
	/**
	 * With bRefresh false, a new adapter is built, showing at most 3 routes per entry. With true,
	 * the existing adapter gets the new data, which keeps the list in place between timer ticks.
	 */
	public void showArrivalBus(ArrayList<StopInfo> stopInfoData, double lat, double log, boolean bRefresh, int sortOption)
	{
		try {
			int maxRouteShow = 3;
			if (!bRefresh)	{
				adapterArrivalBus = new AdaptorArrivalBus(mContext, mActivity, lat, log, stopInfoData, mLanguage, maxRouteShow, sortOption, false);
	            mListView.setAdapter(adapterArrivalBus);
        	}
			else	{
				adapterArrivalBus.setData(stopInfoData, sortOption);
	            adapterArrivalBus.notifyDataSetChanged();
	        }
		
			mListView.setItemsCanFocus(false);
			mListView.setOnItemClickListener(lvclickNearStopRoute);
		}
		catch (Exception e){}
	}
	
	public void showRouteStopActivity(Context context, String routeId, String stopId, String stopLocationId, double lat, double log, int goBack)
	{
		try {
			Intent intent = new Intent(context, RouteStopActivity.class);
			intent.putExtra("GoBack", goBack);
			intent.putExtra("RouteID", routeId);
			// The optional extras are added only when present, so the receiving activity must
			// allow them to be absent.
			if (stopLocationId != null)
				intent.putExtra("HIGHLIGHTSTOPLO",    stopLocationId);
			if (mPassStopName != null)
				intent.putExtra("SecondHighlighStop", mPassStopName);
			
			intent.putExtra("StopID"  ,    stopId);
			intent.putExtra("Lagitude",	     lat); 
			intent.putExtra("Logitude",      log); 
			intent.putExtra("Language", mLanguage);
		
			context.startActivity(intent);
		}
		catch (Exception e){}
	}

	public void setPassStopName(String passStopName) {
		mPassStopName = passStopName;
	}
}
