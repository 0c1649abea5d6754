/*
 * Supplies the rows of a list of bus arrivals, one StopInfo per row, showing route, destination,
 * stop and arrival time. The constructor reads the user's display settings (bold face, font index,
 * next-bus flag, custom route colours and aliases, favourite stops) and then calls setData, which
 * filters the incoming list by direction. getView inflates one of three layouts according to
 * mShowType, keeps the found views in a ViewHolder stored as the view's tag, and fills them by
 * testing route id prefixes. Callers share state through setSetOrderMode and setSelectedItem: in
 * set-order mode, clicks on the stop name and on the expand area do nothing, and the selected row
 * gets a grey background. Each row's expanded or collapsed state lives in its StopInfo's nameEng
 * field ("0" collapsed, "2" expanded), and the click listener set by showExpandContent flips it.
 */
package com.calretro.busquerysystemwdc.adaptor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.NotificationHintPicHelper;
import com.calretro.busquerysystemwdc.ArrivalTimeColor;
import com.calretro.busquerysystemwdc.Config;
import com.calretro.busquerysystemwdc.FontFace;
import com.calretro.busquerysystemwdc.R;
import com.calretro.busquerysystemwdc.ShowDetailInfo;
import com.calretro.busquerysystemwdc.ShowOneStopActivity;
import com.calretro.busquerysystemwdc.Translation;
import com.calretro.busquerysystemwdc.recentinfo.FavoriteStop;
import com.calretro.busquerysystemwdc.recentinfo.RecentBoldFace;
import com.calretro.busquerysystemwdc.recentinfo.RecentCustomRouteAlias;
import com.calretro.busquerysystemwdc.recentinfo.RecentCustomRouteColor;
import com.calretro.busquerysystemwdc.recentinfo.RecentFontSize;
import com.calretro.busquerysystemwdc.recentinfo.RecentShowNextBus;

import java.util.ArrayList;
import java.util.HashMap;

public class AdaptorArrivalBus extends BaseAdapter {

	/**
	 * Used for resources, display metrics, fonts and starting the single-stop activity.
	 */
	Context mContext;
	/**
	 * Passed to FontFace and Translation. The company-name lines lower-case it and pick the
	 * English name when it contains "en", so "en_US" becomes "en_us" and matches.
	 */
	String mLanguage ;
	/**
	 * Source of the layout inflater and drawables, and the target for custom colour changes
	 * through RecentFontSize.
	 */
	Activity activity ;
	/**
	 * Selects the row layout: 3 uses the near-stop layout, 2 the favourite-stop layout, and any
	 * other value the full arrival-bus layout. Inside the full layout, 0 differs from other
	 * values. Within this class it is assigned only in the constructor, so a recycled row always
	 * comes from the same layout branch.
	 */
	int mShowType ;
	double mLat, mLog;
	/**
	 * Favourite stops keyed as "stopId:routeId". getView reads only the keys, to decide whether to
	 * put the favourite icon beside a route name. It may be null, and getView checks for that.
	 */
	HashMap<String, String> favoriteStop ;
	
	/**
	 * Shown as the expanded message when a row has no platform text, or when its platform text has
	 * fewer "@@" parts than the message needs. The field is public and static, so other code may
	 * replace the text for every adapter.
	 */
	public static String noService = "No Current Prediction" ;
	public static String noEnRoute = "No Current Prediction" ;
	
	/**
	 * Backing list for getCount, getItem and getView. setData replaces it with a new list on each
	 * call and never reuses the caller's list.
	 */
	public ArrayList<StopInfo> stopInfoList ;
	/**
	 * User setting for showing the next buses. Routes starting with sin and LOS-group routes show
	 * them even when this is false.
	 */
	boolean mShowNextBusFlag = false ;
	/**
	 * Passed to FontFace for the arrival time and the main line text, so only those two use the
	 * bold setting.
	 */
	boolean bBoldFace = false ;

    /**
     * Index into the RecentFontSize style tables. Some settings use it divided by 3, so indices 3,
     * 4 and 5 all read group 1.
     */
    int mRecentFontIndex ;
    /**
     * Position of the row highlighted in set-order mode. -1 means no row, because getView only
     * compares it with non-negative positions.
     */
    int mSelectedItemIndex = -1 ;
    boolean mSetOrderMode = false ;
    /**
     * When true, the favourite icon is never drawn, and a recycled row keeps whatever compound
     * drawable it already had.
     */
    boolean bShowingFavoriteStop ;
	/**
	 * Settings are read before setData and before any getView call, so every row drawn by this
	 * adapter uses the same font index, bold flag and next-bus flag until a new adapter is built.
	 * If the first configured city id is "hkb", the Hong Kong whole-route font index replaces the
	 * normal one. A null or empty cityId list skips that check.
	 */
	public AdaptorArrivalBus(Context c,Activity a, double lat, double log, ArrayList<StopInfo> list, String language, int showType, int goBackFlag, boolean showFavoriteStop){
		bBoldFace = RecentBoldFace.getBoldFace() ;
        mRecentFontIndex = RecentFontSize.getFontIndex() ;

        if ((Config.cityId != null) && (Config.cityId.size() > 0) && (Config.cityId.get(0).equals("hkb"))) {
            mRecentFontIndex = RecentFontSize.getHkWholeRouteFontIndex() ;
        }
		mShowNextBusFlag = RecentShowNextBus.bShowNextBus() ;
		
		// Loads the custom route colours and aliases once per adapter. getView then reads the
		// aliases through RecentCustomRouteAlias.routeName for every route label.
		RecentCustomRouteColor.readRouteColor() ;
		RecentCustomRouteAlias.readRouteAlias() ;
		
		mContext = c ;
		activity = a ;
		mLat = lat ;
		mLog = log ;
		mLanguage = language ;
        mShowType = showType ;
        bShowingFavoriteStop = showFavoriteStop ;
		mSelectedItemIndex = -1 ;
		mSetOrderMode = false ;

        // Applies the chosen colour set to the activity before any row is inflated. getView also
        // calls applyCustomColorRuntime for each row.
        RecentFontSize.applyCustomColor(activity, RecentFontSize.customIndex) ;
		readFavoriteStop() ;
		setData(list, goBackFlag) ;

	}
	
	/**
	 * Reloads the favourite map, for example after favourites change. It does not redraw the list;
	 * rows pick up the new map the next time getView binds them.
	 */
	public void readFavoriteStop() {		
		
		favoriteStop = FavoriteStop.readFavoriteStop() ;
		
	}
	
	/**
	 * Rebuilds stopInfoList from the given list. A null list leaves the adapter empty rather than
	 * keeping the old rows. goBackFlag 0 keeps every entry, 1 keeps entries whose goBack is "0", 2
	 * keeps those whose goBack is "1", and any other value keeps none. For example, entries with
	 * goBack "0", "1", "0" and flag 1 give two rows. The method does not call
	 * notifyDataSetChanged, so the caller must refresh the list.
	 */
	public void setData(ArrayList<StopInfo> list, int goBackFlag) {
		stopInfoList = new ArrayList<StopInfo>() ;
        if (list == null)
            return ;

		for (StopInfo stopInfo : list) {

			try {
                if (stopInfo == null) {
                    continue ;
                }

				// Only routes starting with wil are de-duplicated. checkExistStopInfo compares the
				// entry with the rows kept so far, so the first occurrence wins and later copies
				// are dropped.
				if (stopInfo.routeId.startsWith("wil")) {
					if (ShowDetailInfo.checkExistStopInfo(stopInfoList, stopInfo)) {
						continue ;
					}
				}
				if (goBackFlag == 0) {
					stopInfoList.add(stopInfo) ;
				} else if ((goBackFlag == 1) && (stopInfo.goBack.equals("0"))) {
					stopInfoList.add(stopInfo) ;
				} else if ((goBackFlag == 2) && (stopInfo.goBack.equals("1"))) {
					stopInfoList.add(stopInfo) ;
				}
			} catch (Exception e1) {}
		}
	}
	
	@Override
	public int getCount() {
		return stopInfoList.size();
	}

	@Override
	public Object getItem(int position) {
		return stopInfoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Uses the position as the id, so ids are not stable when setData reorders or filters
		// rows.
		return position;
	}

    /**
     * Converts dp to pixels by multiplying by the screen density and truncating. For example, 3 dp
     * at density 2.75 gives 8.25, which becomes 8. If the metrics cannot be read, the dp value is
     * returned unchanged.
     */
    public int toPixel(int value_dp) {
        int value_px = value_dp ;
        try {
            DisplayMetrics metrics = mContext.getResources().getDisplayMetrics() ;
            float density = metrics.density ;

            value_px = (int) (value_dp * density) ;
        } catch (Exception e) {}

        return value_px  ;
    }
    /**
     * Only stores the index. getView uses it only while set-order mode is on, and the caller must
     * trigger a redraw for the highlight to move.
     */
    public void setSelectedItem(int selectedIndex) {
        mSelectedItemIndex = selectedIndex ;
    }

    /**
     * While true, the stop-name and expand click listeners return at once and the selected row is
     * drawn grey.
     */
    public void setSetOrderMode(boolean setOrderMode) {
        mSetOrderMode = setOrderMode ;
    }

	/**
	 * Reads the style values first, then inflates and wires a new row only when no recycled view
	 * is given. For the full arrival-bus layout it fills the row and returns early. Near-stop and
	 * favourite-stop rows fall through to the short fill block at the end. Most setters below also
	 * reset a recycled row, because a row can move between routes that show or hide different
	 * views.
	 */
	@SuppressLint("ResourceAsColor") @Override
	public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder ;
        View view = convertView ;
        LayoutInflater inflater = activity.getLayoutInflater() ;

        boolean extraStyle = RecentFontSize.isExtraStyle(mRecentFontIndex) ;
        boolean bubbleType = RecentFontSize.isBubbleType(mRecentFontIndex) ;

        float circleDigitFontSize = RecentFontSize.getCircleDigitFontSize(mContext, mRecentFontIndex) ;

        String[] circleDigits = RecentFontSize.getArrivalTimeText(mLanguage , mRecentFontIndex) ;
        Integer[] trianglePointerType = RecentFontSize.getTrianglePointerType(mRecentFontIndex) ;

        Integer stopColor = RecentFontSize.getStopNameColor(mRecentFontIndex) ;
        // Runs on every bind, so colour changes made elsewhere apply to rows as they are redrawn.
        RecentFontSize.applyCustomColorRuntime(activity, mRecentFontIndex, 1) ;

        // These settings are indexed by font group (index / 3), not by the font index itself.
        boolean showSeqCircleFilled = RecentFontSize.getShowSeqCircleFilled(mRecentFontIndex / 3) ;
        boolean showSeqCircle = RecentFontSize.getShowSeqCircle(mRecentFontIndex / 3) ;
        
        // Config flags can force the direction circle on, or force it filled, whatever the font
        // setting says.
        if (Config.forceShowGoBackCircleArrivalBus) {
        	showSeqCircle = true ;
        }
        if (Config.forceShowGoBackCircleArrivalBusFilled) {
        	showSeqCircleFilled = true ;
        }
        Float timeFontSize = RecentFontSize.getTimeDigitFontSize(mContext, mRecentFontIndex) ;

        // Each branch looks up only the views that exist in its layout. The other ViewHolder
        // fields stay null, so the code filling a row must stay in the branch that matches
        // mShowType.
        if(view == null && mShowType == 3) {
            view = inflater.inflate(R.layout.adaptor_nearstopanel, null) ;
            holder = new ViewHolder() ;
            holder.mRouteName = (TextView) view.findViewById(R.id.tvAdaptorMainNearStopRouteName) ;
            holder.mDestination = (TextView) view.findViewById(R.id.tvAdaptorMainNearStopDestination) ;
            holder.mArrivalTime = (TextView) view.findViewById(R.id.tvAdaptorMainNearStopArrivalTime) ;
            holder.mCompanyName = (TextView) view.findViewById(R.id.tvAdaptorMainNearStopCompanyName) ;

            FontFace.setFontAller(mLanguage, mContext, holder.mRouteName) ;
            FontFace.setFontAller(mLanguage, mContext, holder.mDestination) ;
            FontFace.setFontAller(mLanguage, mContext, holder.mArrivalTime) ;
            FontFace.setFontAller(mLanguage, mContext, holder.mCompanyName) ;

            view.setTag(holder) ;
        } else if(view == null && mShowType == 2) {
			view = inflater.inflate(R.layout.adaptor_favoritestopanel, null) ;
        	holder = new ViewHolder() ;
			holder.mRouteName = (TextView) view.findViewById(R.id.tvAdaptorFavoriteStopRouteName) ;
			holder.mStopName = (TextView) view.findViewById(R.id.tvAdaptorFavoriteStopStopName) ;
			holder.mDestination = (TextView) view.findViewById(R.id.tvAdaptorFavoriteStopDestination) ;
			holder.mArrivalTime = (TextView) view.findViewById(R.id.tvAdaptorFavoriteStopArrivalTime) ;

			FontFace.setFontAller(mLanguage, mContext, holder.mStopName) ;
			FontFace.setFontAller(mLanguage, mContext, holder.mRouteName) ;
			FontFace.setFontAller(mLanguage, mContext, holder.mDestination) ;
			FontFace.setFontAller(mLanguage, mContext, holder.mArrivalTime) ;
            view.setTag(holder) ;
        } else if(view == null) {
            view = inflater.inflate(R.layout.adaptor_arrivalbus, null) ;
        	holder = new ViewHolder() ;
			holder.mRouteNameColorHead = (TextView) view.findViewById(R.id.tvAdaptorArrivalBusRouteNameColorHead) ;
			holder.mRouteNameColorTail = (TextView) view.findViewById(R.id.tvAdaptorArrivalBusRouteNameColorTail) ;
			holder.mRouteNameHead = (TextView) view.findViewById(R.id.tvAdaptorArrivalBusRouteName) ;
			holder.mRouteName = (TextView) view.findViewById(R.id.tvAdaptorArrivalBusRouteNameDestinationName) ;
			holder.mStopName = (TextView) view.findViewById(R.id.tvAdaptorArrivalBusStopName) ;
			holder.mStopNameMiddle = (TextView) view.findViewById(R.id.tvAdaptorArrivalBusStopNameMiddle) ;
			holder.mArrivalTime = (TextView) view.findViewById(R.id.tvAdaptorArrivalBusArrivalTime) ;
			holder.mArrivalTimeImgTriangleSrc = (ImageView) view.findViewById(R.id.ivAdaptorArrivalBusArrivalTimeTriangleSrc) ;
			holder.mPlatform = (TextView) view.findViewById(R.id.tvAdaptorArrivalBusPlatform) ;
			holder.mLlStopName = (LinearLayout) view.findViewById(R.id.llAdaptorArrivalBusStopName) ;
			holder.mLlExpand = (RelativeLayout) view.findViewById(R.id.llAdaptorArrivalBusExpand) ;
			holder.mLlNextBusInfo = (LinearLayout) view.findViewById(R.id.llAdaptorArrivalBusNextBusInfo) ;

			holder.mTvNextBusInfo1 = (TextView) view.findViewById(R.id.tvAdaptorArrivalBusNextBusInfo1) ;
			holder.mTvNextBusInfo2 = (TextView) view.findViewById(R.id.tvAdaptorArrivalBusNextBusInfo2) ;
			holder.mAdditionalMsg = (TextView) view.findViewById(R.id.tvAdaptorArrivalBusAdditionalMsg) ;
			holder.mIvExpand = (ImageView) view.findViewById(R.id.ivAdaptorArrivalBusExpand) ;

            holder.mArrivalTimeImgLine = (ImageView) view.findViewById(R.id.ivAdaptorArrivalArrivalTimeVerticalLine) ;
            holder.mArrivalTimeTvLine = (RelativeLayout) view.findViewById(R.id.tvAdaptorArrivalArrivalTimeVerticalLine) ;
            holder.mArrivalTimeTvLineMain = (TextView) view.findViewById(R.id.tvAdaptorArrivalArrivalTimeVerticalLineMain) ;
            holder.mArrivalTimeTvLineSub = (TextView) view.findViewById(R.id.tvAdaptorArrivalArrivalTimeVerticalLineSub) ;

            holder.mTvRouteNameExtra = (TextView) view.findViewById(R.id.tvAdaptorArrivalBusRouteNameExtra) ;

            holder.mLlLinkLine = (LinearLayout) view.findViewById(R.id.llLinkLine) ;
            holder.mLinkLine = (ImageView) view.findViewById(R.id.imgLinkLine) ;
            holder.mLinkLineHorizontal = (ImageView) view.findViewById(R.id.imgLinkLineHorizontal) ;
            holder.mTvSeqCircle = (TextView) view.findViewById(R.id.tvAdaptorArrivalBusSeqCircle) ;

            holder.mLlParentArrivalArrivalTime = (LinearLayout) view.findViewById(R.id.LinearLayoutParentArrivalArrivalTime) ;
            holder.mLlRoot = (LinearLayout) view.findViewById(R.id.LinearLayoutArrival) ;

			FontFace.setFont(mLanguage, mContext, holder.mRouteNameColorHead) ;
			FontFace.setFont(mLanguage, mContext, holder.mRouteName) ;
			FontFace.setFont(mLanguage, mContext, holder.mRouteNameHead) ;
			FontFace.setFont(mLanguage, mContext, holder.mStopName) ;
			FontFace.setFont(mLanguage, mContext, holder.mStopNameMiddle) ;
			FontFace.setFont(mLanguage, mContext, holder.mAdditionalMsg) ;

			FontFace.setFont(mLanguage, mContext, holder.mPlatform) ;

            // If setting any of these fonts fails, the exception is swallowed so the row is still
            // built. The views that follow the failing call keep their default font.
            try {
                FontFace.setFont(mLanguage, mContext, holder.mArrivalTimeTvLineMain, bBoldFace) ;
                FontFace.setFont(mLanguage, mContext, holder.mArrivalTime, bBoldFace) ;
                FontFace.setFont(mLanguage, mContext, holder.mArrivalTimeTvLineSub) ;
            } catch (Exception e) {}

			// Attached once when the row is inflated. It reads the StopInfo from the stop-name
			// view's tag, which every bind refreshes, so a recycled row opens the stop of the row
			// it shows now.
			holder.mStopName.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
                    if (mSetOrderMode) {
                        // is set order mode, can't do this
                        return ;
                    }
					StopInfo stop = (StopInfo) v.getTag() ;
					
					double lat = stop.lat() ;
					double log = stop.log() ;
					
					// The stop's own name, coordinates and location id go to the single-stop
					// screen.
					showOneStopActivity(mContext, stop.name(), lat, log, stop.stopLocationId) ;
					
				}
			});

            // The row view's tag holds the ViewHolder. The stop-name view's tag holds the
            // StopInfo, and the expand area and line container hold the ViewHolder, so each
            // listener reads the tag type it expects.
            view.setTag(holder) ;
        } else {
            holder = (ViewHolder) view.getTag() ;
        }

        // A stale position after the list shrank returns the row as it is, instead of reading past
        // the end of stopInfoList.
        if (position >= stopInfoList.size()) {
        	return view ;
        }
        StopInfo stopInfo = stopInfoList.get(position) ;
        // The expand click listener reads the bound StopInfo from here at click time.
        holder.item = stopInfo ;

        // Full arrival-bus layout. The transparent background first clears any grey selection left
        // by an earlier bind in set-order mode.
        if ((mShowType != 2) && (mShowType != 3)) {
            try {
                holder.mLlRoot.setBackgroundColor(0x00000000) ;

                // The extra style replaces the plain arrival text and the pointer with the
                // vertical-line block. The line image is set but left invisible, so it still takes
                // up space.
                if (extraStyle) {
                    try {
                        holder.mArrivalTimeTvLine.setVisibility(View.VISIBLE) ;
                        holder.mArrivalTimeTvLineSub.setVisibility(View.GONE) ;
                        holder.mArrivalTimeTvLineMain.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                mContext.getResources().getDimension(R.dimen.abc_text_size_medium_material)) ;

                        holder.mArrivalTime.setVisibility(View.GONE) ;
                        holder.mArrivalTimeImgTriangleSrc.setVisibility(View.GONE) ;

                        holder.mArrivalTimeImgLine.setImageDrawable(activity.getResources().getDrawable(R.drawable.linklineverticallong)) ;
                        holder.mArrivalTimeImgLine.setVisibility(View.INVISIBLE) ;
                    } catch (Exception e1) {}

                }

                // The plain style (neither bubble nor extra) hides the pointer and gives the
                // arrival text 3 dp on the left and 6 dp on the right, converted through toPixel.
                if ((!bubbleType) && (!extraStyle)) {
                    try {
                        holder.mArrivalTimeImgTriangleSrc.setVisibility(View.GONE) ;

                        android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT) ;

                        int left_px = toPixel(3) ;
                        int right_px = toPixel(6) ;
                        params.setMargins(left_px, 0, right_px, 0) ;
                        holder.mArrivalTime.setLayoutParams(params) ;
                    } catch (Exception e1) {}
                }
            } catch (Exception e1) {
            }

        	// These reset the views that later branches turn on for some routes, so a recycled row
        	// does not keep another route's labels or icons.
        	holder.mRouteName.setTextColor(Color.BLACK) ;
            holder.mAdditionalMsg.setVisibility(View.GONE) ;
			holder.mRouteNameColorHead.setVisibility(View.GONE) ;
			holder.mRouteNameColorTail.setVisibility(View.GONE) ;
			holder.mIvExpand.setVisibility(View.INVISIBLE) ;
			holder.mRouteName.setVisibility(View.VISIBLE) ;

			// if large / small, show color
            Drawable drawableColor = ArrivalTimeColor.getArrivalTimeBackgroundDrawable(activity, stopInfo.estimateTime, RecentFontSize.getBackgroundDrawableNearestArrivalAndNearestStop(mRecentFontIndex / 3)) ;

            if (extraStyle) {
                holder.mArrivalTimeTvLine.setBackground(drawableColor) ;
                holder.mArrivalTimeTvLine.setTag(holder) ;
            }

            // Route rows outside show type 0 take this branch, and it puts the stop name in the
            // middle text. Show type 0 and the marker rows STOPNAME, ROUTENAME, TRA and THSR take
            // the other branch, which uses the stop-name strip.
            if ((mShowType != 0) && !stopInfo.routeId.equals("STOPNAME")
                    && !stopInfo.routeId.equals("ROUTENAME")
                    && !stopInfo.routeId.equals("TRA")
                    && !stopInfo.routeId.equals("THSR")) {
				holder.mRouteNameHead.setVisibility(View.GONE) ;
				// Routes starting with lon or ptl get no expand icon. showExpandContent later
				// hides it again for hk, bru and sin routes.
				if ((!stopInfo.routeId.startsWith("lon")) && (!stopInfo.routeId.startsWith("ptl"))) {
					holder.mIvExpand.setVisibility(View.VISIBLE) ;
				}

				holder.mLlStopName.setVisibility(View.GONE) ;
				holder.mStopName.setVisibility(View.GONE) ;
				holder.mStopNameMiddle.setVisibility(View.VISIBLE) ;
				holder.mArrivalTime.setEms(4);

				// This colour and the black set before it are replaced further down, where the
				// route name always gets the style colour or black.
				holder.mRouteName.setTextColor(Color.parseColor("#55aabb")) ;
				holder.mRouteName.setTypeface(holder.mRouteName.getTypeface(), Typeface.BOLD) ;
				holder.mRouteName.setSingleLine(false) ;

				// Coloured head label with the route alias. When formatRouteColor returns true, a
				// leading space is added, so alias "12" becomes " 12 ". hk routes use
				// getRouteDestination; all other routes use getRouteDestinationFinal.
				if (Config.bShowRouteColor(stopInfo.routeId)) {
					holder.mRouteNameColorHead.setVisibility(View.VISIBLE) ;
					
					String headSpace = "" ;
					if (ShowDetailInfo.formatRouteColor(holder.mRouteNameColorHead, stopInfo.routeId)) {
						
						headSpace = " " ;
					}
					holder.mRouteNameColorHead.setTypeface(holder.mRouteNameColorHead.getTypeface(), Typeface.BOLD) ;
					holder.mRouteNameColorHead.setText(headSpace + RecentCustomRouteAlias.routeName(stopInfo.routeId) + " ") ;
					if (stopInfo.routeId.startsWith("hk")) {
                        holder.mRouteName.setText(ShowDetailInfo.getRouteDestination(stopInfo)) ;
                    } else {
                        holder.mRouteName.setText(ShowDetailInfo.getRouteDestinationFinal(stopInfo)) ;
                    }

                    // For hk routes, a grey tail shows the company name from the route table, in
                    // English when the language contains "en". A failed lookup is swallowed.
                    try {
						if (stopInfo.routeId.startsWith("hk")) {
                            holder.mRouteNameColorTail.setVisibility(View.VISIBLE) ;
                            holder.mRouteNameColorTail.setTextColor(Color.parseColor("#aaaaaa")) ;

                            RouteInfo route = ReadBusInfoDB.getRouteInfo(stopInfo.routeId) ;

                            if (mLanguage.toLowerCase().contains("en")) {
                                holder.mRouteNameColorTail.setText(route.companyNameEn) ;
                            } else {
                                holder.mRouteNameColorTail.setText(route.companyName) ;
                            }
                        }
                    } catch (Exception e) {}


				} else {
                    // These route groups get a separate head label. headSpace is added on both
                    // sides, so alias "12" with formatRouteColor true becomes " 12  ". Routes
                    // starting with vcv keep the destination on one line.
                    if (DownloadEstimateTime.isLOSGroupCity(stopInfo.routeId)
                            || DownloadEstimateTime.isSupportedGTFSCity(stopInfo.routeId)
                            || stopInfo.routeId.startsWith("bru")
                            || DownloadEstimateTime.isCTAGroupCity(stopInfo.routeId)
                            || DownloadEstimateTime.isOCTGroupCity(stopInfo.routeId)
                            || stopInfo.routeId.startsWith("bar")) {
						holder.mRouteNameHead.setVisibility(View.VISIBLE) ;
						
						String headSpace = "" ;
						if (ShowDetailInfo.formatRouteColor(holder.mRouteNameHead, stopInfo.routeId)) {
							
							headSpace = " " ;
						}
						holder.mRouteNameHead.setTypeface(holder.mRouteNameHead.getTypeface(), Typeface.BOLD) ;
						holder.mRouteNameHead.setText(headSpace + RecentCustomRouteAlias.routeName(stopInfo.routeId) + headSpace + " ") ;

                        holder.mRouteName.setText(ShowDetailInfo.getRouteDestinationFinal(stopInfo)) ;
						
						if (stopInfo.routeId.startsWith("vcv")) {
							holder.mRouteName.setSingleLine(true) ;
						}
						
					} else if (stopInfo.routeId.startsWith("lot")) {
                        holder.mRouteName.setText(RecentCustomRouteAlias.routeName(stopInfo.routeId)) ;
                    }   else if (stopInfo.routeId.startsWith("hk")) {
                        holder.mRouteName.setText(RecentCustomRouteAlias.routeName(stopInfo.routeId) + " " + ShowDetailInfo.getRouteDestination(stopInfo)) ;
                    } else {
						holder.mRouteName.setText(RecentCustomRouteAlias.routeName(stopInfo.routeId) + " " + ShowDetailInfo.getRouteDestinationFinal(stopInfo)) ;
					}

				}

                // Middle stop label. nyc routes drop "MTA_" from the name. The next group shows
                // the name with "#" and the location id from its fourth character on, so
                // stopLocationId needs at least three characters. Some of those routes then
                // overwrite that text below.
                if (stopInfo.routeId.startsWith("nyc")) {
                    holder.mStopNameMiddle.setText(Html.fromHtml("<b><big><font color=\"#1111ee\">" + stopInfo.name().replace("MTA_", "") + "</font></big></b>")) ;
                } else if (stopInfo.routeId.startsWith("vcv")
                            || stopInfo.routeId.startsWith("ptl")
                            || stopInfo.routeId.startsWith("wil")
                            || stopInfo.routeId.startsWith("ire")
                            || stopInfo.routeId.startsWith("sin")
                            || DownloadEstimateTime.isCTAGroupCity(stopInfo.routeId)
                            || DownloadEstimateTime.isOCTGroupCity(stopInfo.routeId)
                            || stopInfo.routeId.startsWith("bar")
                            || NotificationHintPicHelper.isShowStopLocationIdGTFSCity(stopInfo.routeId)) {
                    holder.mStopNameMiddle.setText(Html.fromHtml("<b><big><big><font color=\"#1111ee\">" + stopInfo.name()
                        + "</font></big></big></b> #" + stopInfo.stopLocationId.substring(3)
                                .replace("MTA_", ""))) ;
                    // wil and ire show the trimmed location id first in the accent colour, then
                    // the name in black.
                    if (stopInfo.routeId.startsWith("wil")
                        || stopInfo.routeId.startsWith("ire")) {
                        holder.mStopNameMiddle.setText(Html.fromHtml("<font color=\"#55aabb\">" + stopInfo.stopLocationId.substring(3)
                            .replace("MTA_", "") + "</font> <font color=\"#000000\">" + stopInfo.name() + "</font>")) ;
                    } else if (stopInfo.routeId.startsWith("bar")) {
                        // For bar routes, only the second dot-separated part of the trimmed id is
                        // shown. For example, "bar12.345" becomes "12.345" and then "345"; an id
                        // with no dot is shown whole.
                        String stopId = stopInfo.stopLocationId.substring(3) ;
                        String[] items = stopId.split("\\.") ;
                        if (items.length >= 2) {
                            stopId = items[1] ;
                        }
                        holder.mStopNameMiddle.setText(Html.fromHtml("<b><big><big><font color=\"#1111ee\">" + stopInfo.name()
                                + "</font></big></big></b><br><font color=\"#666666\"> #"
                                + stopId
                                + "</font>")) ;
                    } else if (NotificationHintPicHelper.isShowStopLocationIdGTFSCity(stopInfo.routeId)
                                || (DownloadEstimateTime.isOCTGroupCity(stopInfo.routeId))) {

                        // The trimmed id is swapped for its entry in londonLaptIdStopId when one
                        // exists. isShowStopLocationIdGTFSCity routes drop the "#" and allow
                        // several lines. When Config.bShowLocationId is false, the id line is left
                        // empty.
                        String location = stopInfo.stopLocationId.substring(3) ;
                        String newLocation = (String) ReadBusInfoDB.londonLaptIdStopId.get(location) ;
                        if (newLocation != null) {
                            location = newLocation ;
                        }
                        String stopIdStr = "#" + location ;
                        if (NotificationHintPicHelper.isShowStopLocationIdGTFSCity(stopInfo.routeId)) {
                            holder.mStopNameMiddle.setSingleLine(false) ;
                            stopIdStr = location ;
                        }

                        if (!Config.bShowLocationId) {
                            stopIdStr = "" ;
                        }
                        holder.mStopNameMiddle.setText(Html.fromHtml("<b><big><big><font color=\"#1111ee\">" + stopInfo.name()
                                + "</font></big></big></b><br><font color=\"#666666\"> "
                                + stopIdStr
                                + "</font>")) ;
                    }

                } else if (DownloadEstimateTime.isSupportedGTFSCity(stopInfo.routeId)) {
                    holder.mStopNameMiddle.setText(Html.fromHtml("<b><big><font color=\"#1111ee\">" + stopInfo.name() + "</font></big></b>")) ;
                } else {
                    holder.mStopNameMiddle.setText(stopInfo.name().replace("MTA_", "")) ;
                }

                holder.mRouteName.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        mContext.getResources().getDimension(R.dimen.abc_text_size_medium_material)) ;
                // hk routes replace whatever middle text was set above with just the large bold
                // name. Both cases end with the small text size.
                if (stopInfo.routeId.startsWith("hk")) {
                    holder.mStopNameMiddle.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            mContext.getResources().getDimension(R.dimen.abc_text_size_small_material)) ;
                    holder.mStopNameMiddle.setText(Html.fromHtml("<b><big><big><font color=\"#1111ee\">" + stopInfo.name().replace("MTA_", "")
                            + "</font></big></big></b>")) ;
                } else {

                    holder.mStopNameMiddle.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            mContext.getResources().getDimension(R.dimen.abc_text_size_small_material)) ;
                }

                // Draws the expanded or collapsed message for this row and, for most routes,
                // attaches the toggle listener.
                showExpandContent(holder, stopInfo) ;

			} else {

				// Show type 0 and marker rows. The stop-name strip is shown and the middle label
				// hidden. The extra route-name line is hidden here, and showRouteCompanyName turns
				// it back on only when there is text to show.
				holder.mRouteNameHead.setVisibility(View.GONE) ;
				holder.mAdditionalMsg.setVisibility(View.GONE) ;
				holder.mIvExpand.setVisibility(View.INVISIBLE) ;

				holder.mLlStopName.setVisibility(View.VISIBLE) ;
				holder.mStopName.setVisibility(View.VISIBLE) ;
				holder.mStopNameMiddle.setVisibility(View.GONE) ;

                try {
                    holder.mTvRouteNameExtra.setVisibility(View.GONE) ;
                } catch (Exception e) {}

				// STOPNAME rows show the stopId field as a grey head label and goBack as the route
				// line. goBack "-" hides the route line.
				if (stopInfo.routeId.equals("STOPNAME")) {
					try {
						holder.mRouteNameColorHead.setTypeface(holder.mRouteName.getTypeface(), Typeface.NORMAL) ;
						holder.mRouteNameColorHead.setVisibility(View.VISIBLE) ;
						holder.mRouteNameColorHead.setBackgroundColor(0x00000000) ;
						holder.mRouteNameColorHead.setTextColor(Color.parseColor("#333333")) ;
						holder.mRouteNameColorHead.setText(stopInfo.stopId) ;
						holder.mRouteName.setText(stopInfo.goBack) ;
						if (stopInfo.goBack.equals("-")) {
							holder.mRouteName.setVisibility(View.GONE) ;
						}
                    } catch (Exception e) {}
                } else if (stopInfo.routeId.equals("ROUTENAME")) {
                    try {
                        RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(stopInfo.stopId) ;
                        if (routeInfo != null) {
                            String routeName = null ;
                            if (routeInfo.longName != null) {
                                routeName = routeInfo.longName ;
                            } else {
                                routeName = ShowDetailInfo.getRouteDestinationFinal(routeInfo.routeId, stopInfo.goBack, false) ;
                            }

                            if (Config.bShowRouteColor(routeInfo.routeId)) {
                                holder.mRouteNameColorHead.setVisibility(View.VISIBLE) ;
                                String headSpace = "" ;
                                if (ShowDetailInfo.formatRouteColor(holder.mRouteNameColorHead, routeInfo.routeId)) {
                                    headSpace = " " ;
                                }

                                holder.mRouteNameColorHead.setTypeface(holder.mRouteNameColorHead.getTypeface(), Typeface.BOLD) ;
                                holder.mRouteNameColorHead.setText(headSpace + RecentCustomRouteAlias.routeName(routeInfo.routeId) + " ") ;
                                holder.mRouteName.setText(routeName);

                                if (routeInfo.routeId.startsWith("hk")) {
                                    holder.mRouteNameColorTail.setVisibility(View.VISIBLE) ;
                                    holder.mRouteNameColorTail.setTextColor(Color.parseColor("#aaaaaa")) ;
                                    RouteInfo route = ReadBusInfoDB.getRouteInfo(routeInfo.routeId) ;
                                    if (mLanguage.toLowerCase().contains("en")) {
                                        holder.mRouteNameColorTail.setText(route.companyNameEn) ;
                                    } else {
                                        holder.mRouteNameColorTail.setText(route.companyName) ;
                                    }
                                }
                            } else {

                                holder.mRouteName.setText(RecentCustomRouteAlias.routeName(routeInfo.routeId) + " - " + routeName);
                            }

                        }
                    } catch (Exception e) {}

                } else if (stopInfo.routeId.equals("TRA")
                            || stopInfo.routeId.equals("THSR")) {
                    try {
                        holder.mRouteNameColorHead.setTypeface(holder.mRouteName.getTypeface(), Typeface.BOLD) ;
                        holder.mRouteNameColorHead.setVisibility(View.VISIBLE) ;
                        holder.mRouteNameColorHead.setBackgroundColor(Color.parseColor("#ffffff")) ;
                        holder.mRouteNameColorHead.setTextColor(Color.parseColor("#55aabb")) ;
                        holder.mRouteNameColorHead.setText(stopInfo.stopId) ;
                        holder.mRouteName.setText(stopInfo.goBack) ;
                        if (stopInfo.goBack.isEmpty()) {
                            holder.mRouteName.setVisibility(View.GONE) ;
                        }
                    } catch (Exception e) {}
                } else if (Config.bShowRouteColor(stopInfo.routeId)) {
					holder.mRouteNameColorHead.setVisibility(View.VISIBLE) ;
					
					String headSpace = "" ;
					if (ShowDetailInfo.formatRouteColor(holder.mRouteNameColorHead, stopInfo.routeId)) {
						
						headSpace = " " ;
					}
					holder.mRouteNameColorHead.setTypeface(holder.mRouteNameColorHead.getTypeface(), Typeface.BOLD) ;
					holder.mRouteNameColorHead.setText(headSpace + RecentCustomRouteAlias.routeName(stopInfo.routeId) + " ") ;
					if (stopInfo.routeId.startsWith("hk")) {
                        holder.mRouteName.setText(ShowDetailInfo.getRouteDestination(stopInfo)) ;
                    } else {
                        holder.mRouteName.setText(ShowDetailInfo.getRouteDestinationFinal(stopInfo)) ;
                    }

                    // The icon is cleared first, because a recycled row may still carry it from
                    // another stop. The key joins stopId and routeId with a colon, so stop "100"
                    // on route "r5" is looked up as "100:r5".
                    try {
                        if ((!bShowingFavoriteStop) ) {
                            holder.mRouteName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0) ;

                            if ((favoriteStop != null) && (favoriteStop.keySet().contains(stopInfo.stopId + ":" + stopInfo.routeId))) {
                                holder.mRouteName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.favorite24, 0, 0, 0) ;
                                holder.mRouteName.setCompoundDrawablePadding(0) ;
                            }

                        }
                    } catch (Exception e) {}

                    showRouteCompanyName(holder, stopInfo) ;

					try {
						if (stopInfo.routeId.startsWith("hk")) {
							holder.mRouteNameColorTail.setVisibility(View.VISIBLE) ;
							holder.mRouteNameColorTail.setTextColor(Color.parseColor("#aaaaaa")) ;

							RouteInfo route = ReadBusInfoDB.getRouteInfo(stopInfo.routeId) ;

							if (mLanguage.toLowerCase().contains("en")) {
								holder.mRouteNameColorTail.setText(route.companyNameEn) ;
							} else {
								holder.mRouteNameColorTail.setText(route.companyName) ;
							}
						}
					} catch (Exception e) {}
				} else {
					holder.mRouteName.setText(RecentCustomRouteAlias.routeName(stopInfo.routeId) + " - " + ShowDetailInfo.getRouteDestinationFinal(stopInfo)) ;

				}

                // With the direction circle on and Config.bShowGoBackCircleArrivalTime set, the
                // link line is shown, the row padding is removed and the circle gets its text.
                // Every other case hides the link line and uses 5 dp row padding with 2 dp
                // margins.
                try {
                    if (showSeqCircle) {
                        if (Config.bShowGoBackCircleArrivalTime) {
                            holder.mLlExpand.setPadding(0, toPixel(7), 0, toPixel(7)) ;
                            holder.mLlLinkLine.setVisibility(View.VISIBLE) ;

                            holder.mLlRoot.setPadding(0, 0, 0, 0) ;

                            LinearLayout.LayoutParams paramsLlArrivalArrivalTime = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT) ;
                            paramsLlArrivalArrivalTime.setMargins(0, 0, 0, 0) ;
                            holder.mLlParentArrivalArrivalTime.setLayoutParams(paramsLlArrivalArrivalTime) ;

                            AdaptorBusStop.setSeqCircleAndVerticalLine(activity, mRecentFontIndex, showSeqCircleFilled, holder.mTvSeqCircle, holder.mLinkLine, R.drawable.circlebackgroundplatformempty2small,
                                    Config.forceShowGoBackCircleArrivalBusColor,
                                    Config.forceShowGoBackCircleArrivalBusCircleWidth
                            ) ;

                            holder.mLinkLineHorizontal.setImageResource(R.drawable.verticalline) ;
                            String content = null ;
                            // goBack "0" shows 去/Go. Any other value, including "1", shows 返/Bk.
                            if (stopInfo.goBack.equals("0")) {
                                content = Translation.translation(mLanguage, "去", "Go") ;
                            } else {
                                content = Translation.translation(mLanguage, "返", "Bk") ;
                            }
                            holder.mTvSeqCircle.setText(content) ;

                            if (Config.forceShowGoBackCircleArrivalBusBoldFace) {
                                holder.mTvSeqCircle.setTypeface(holder.mTvSeqCircle.getTypeface(), Typeface.BOLD) ;
                            }
                        } else {
                            holder.mLlLinkLine.setVisibility(View.GONE) ;
                            holder.mLlRoot.setPadding(0, toPixel(5), 0, toPixel(5)) ;

                            LinearLayout.LayoutParams paramsLlArrivalArrivalTime = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT) ;
                            paramsLlArrivalArrivalTime.setMargins(0, toPixel(2), 0, toPixel(2)) ;
                            holder.mLlParentArrivalArrivalTime.setLayoutParams(paramsLlArrivalArrivalTime) ;
                        }
                    } else {
                        holder.mLlLinkLine.setVisibility(View.GONE) ;
                        holder.mLlRoot.setPadding(0, toPixel(5), 0, toPixel(5)) ;

                        LinearLayout.LayoutParams paramsLlArrivalArrivalTime = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT) ;
                        paramsLlArrivalArrivalTime.setMargins(0, toPixel(2), 0, toPixel(2)) ;
                        holder.mLlParentArrivalArrivalTime.setLayoutParams(paramsLlArrivalArrivalTime) ;
                    }
                } catch (Exception e) {}
            }
            
            // Runs after both branches, so the route-name colour set above is always replaced by
            // the style's stop-name colour, or by black when the style gives none.
            if (stopColor != null) {
                try {
                    holder.mRouteName.setTextColor(stopColor) ;
                } catch (Exception e) {}
            } else {
                try {
                    holder.mRouteName.setTextColor(Color.BLACK) ;
                } catch (Exception e) {}
            }

            holder.mLlExpand.setTag(holder) ;
            holder.mPlatform.setVisibility(View.GONE);

            // The stop name is white on a selector background. Its tag carries the StopInfo read
            // by the stop-name click listener.
            holder.mStopName.setTextColor(Color.WHITE);
            holder.mStopName.setText(stopInfo.name());
            holder.mStopName.setTag(stopInfo);

            Drawable stopNameDrawable = activity.getResources().getDrawable(R.drawable.selectorstopname) ;

            holder.mStopName.setBackground(stopNameDrawable);

            // A colour from the style table wins. When it is null, the colour computed from the
            // estimate time is used.
            Integer stopArrivalTimeColor = RecentFontSize.getArrivalTimeColorNearestArrivalAndNearestStop(mRecentFontIndex, stopInfo.estimateTime) ;
            if (stopArrivalTimeColor == null) {
                stopArrivalTimeColor = ArrivalTimeColor.getArrivalTimeBackgroundColor(stopInfo.estimateTime) ;
            }

            holder.mArrivalTime.setTextColor(stopArrivalTimeColor) ;
            if (extraStyle) {
                holder.mArrivalTimeTvLineMain.setTextColor(stopArrivalTimeColor) ;
                holder.mArrivalTimeTvLineSub.setTextColor(stopArrivalTimeColor) ;
            } else {
                holder.mArrivalTime.setBackground(drawableColor);
            }

            // if large / small, show pointer
            if (bubbleType) {
                Drawable drawable = ArrivalTimeColor.getArrivalTimePointerBackgroundDrawable(activity, stopInfo.estimateTime, trianglePointerType) ;
                if (drawable == null) {
                    holder.mArrivalTimeImgTriangleSrc.setVisibility(View.INVISIBLE) ;
                } else {
                    holder.mArrivalTimeImgTriangleSrc.setVisibility(View.VISIBLE) ;
                    holder.mArrivalTimeImgTriangleSrc.setImageDrawable(drawable) ;
                }
            }

			// Arrival text. Only the first matching case runs, so the order matters. In this
			// group, an estimate of -98 with platform text shows the first five characters of the
			// first "@@" part, so "ABCDEFG@@x" shows "ABCDE". Other estimates go through the queue
			// id from downloadQueueId.
			if (stopInfo.routeId.startsWith("lot")) {
                if (extraStyle) {
                    holder.mArrivalTimeTvLineMain.setText("TUBE") ;
                } else {
                    holder.mArrivalTime.setText("TUBE");
                }
			} else if (stopInfo.routeId.startsWith("sin")
                    || DownloadEstimateTime.isNYCGroupCity(stopInfo.routeId)
                    || stopInfo.routeId.startsWith("bru")
                    || DownloadEstimateTime.isCTAGroupCity(stopInfo.routeId)
                    || DownloadEstimateTime.isOCTGroupCity(stopInfo.routeId)
                    || stopInfo.routeId.startsWith("bar")) {
				if (stopInfo.estimateTime == -98
						&& stopInfo.platform != null) {

                    if (timeFontSize != null) {
                        holder.mArrivalTimeTvLineMain.setTextSize(TypedValue.COMPLEX_UNIT_PX, timeFontSize) ;
                    }

                    if (extraStyle) {
                        holder.mArrivalTimeTvLineMain.setText(stopInfo.platform.split("@@")[0].substring(0, 5));
                    } else {
                        holder.mArrivalTime.setText(stopInfo.platform.split("@@")[0].substring(0, 5));
                    }
				}  else {
                    if (extraStyle) {
                        ArrivalTimeColor.showArrivalTimeTextCircle(mContext, holder.mArrivalTimeTvLineMain, holder.mArrivalTimeTvLineSub, stopInfo.estimateTime, DownloadEstimateTime.downloadQueueId(stopInfo),
                                circleDigitFontSize, circleDigits);
                    } else {
                        holder.mArrivalTime.setText(ShowDetailInfo.convertEstimateTime(stopInfo.estimateTime, DownloadEstimateTime.downloadQueueId(stopInfo)));
                    }

				}

			} else if (DownloadEstimateTime.isLOSGroupCity(stopInfo.routeId)) {
                if (extraStyle) {
                    ArrivalTimeColor.showArrivalTimeTextCircle(mContext, holder.mArrivalTimeTvLineMain, holder.mArrivalTimeTvLineSub, stopInfo.estimateTime, stopInfo.routeId,
                            circleDigitFontSize, circleDigits);
                } else {
                    holder.mArrivalTime.setText(ShowDetailInfo.convertEstimateTime(stopInfo.estimateTime, stopInfo.routeId));
                }
			} else if (stopInfo.routeId.startsWith("ire")
                        && (stopInfo.platform != null && (!stopInfo.platform.isEmpty()))) {
                if (extraStyle) {
                    holder.mArrivalTimeTvLineMain.setText(stopInfo.platform.split("@@")[1]);
                } else {
                    holder.mArrivalTime.setText(stopInfo.platform.split("@@")[1]);
                }
			} else if ((DownloadEstimateTime.isSupportedGTFSCity(stopInfo.routeId)
                            || DownloadEstimateTime.isCTAGroupCity(stopInfo.routeId)
                            || DownloadEstimateTime.isOCTGroupCity(stopInfo.routeId))
                            && (stopInfo.estimateTime == -98 && stopInfo.platform != null)) {
                if (timeFontSize != null) {
                    holder.mArrivalTimeTvLineMain.setTextSize(TypedValue.COMPLEX_UNIT_PX, timeFontSize) ;
                }
                if (extraStyle) {
                    holder.mArrivalTimeTvLineMain.setText(stopInfo.platform.split("@@")[0].substring(0, 5));
                } else {
                    holder.mArrivalTime.setText(stopInfo.platform.split("@@")[0].substring(0, 5));
                }

            } else if (stopInfo.estimateTime == -98) {

                if (stopInfo.routeId.startsWith("hk")) {
                    holder.mArrivalTime.setText("-");
                    holder.mArrivalTimeTvLineMain.setText("-");
                } else {
                    if (timeFontSize != null) {
                        holder.mArrivalTimeTvLineMain.setTextSize(TypedValue.COMPLEX_UNIT_PX, timeFontSize) ;
                    }
                    if (extraStyle) {
                        holder.mArrivalTimeTvLineMain.setText(stopInfo.platform);
                    } else {
                        holder.mArrivalTime.setText(stopInfo.platform);
                    }
                }

			} else if (stopInfo.routeId.startsWith("ptl")) {
                if (extraStyle) {
                    ArrivalTimeColor.showArrivalTimeTextCircle(mContext, holder.mArrivalTimeTvLineMain, holder.mArrivalTimeTvLineSub, stopInfo.estimateTime, DownloadEstimateTime.downloadQueueId(stopInfo),
                            circleDigitFontSize, circleDigits);
                } else {
                    holder.mArrivalTime.setText(ShowDetailInfo.convertEstimateTime(stopInfo.estimateTime, DownloadEstimateTime.downloadQueueId(stopInfo)));
                }

            } else {
                if (extraStyle) {
                    ArrivalTimeColor.showArrivalTimeTextCircle(mContext, holder.mArrivalTimeTvLineMain, holder.mArrivalTimeTvLineSub, stopInfo.estimateTime, stopInfo.routeId,
                            circleDigitFontSize, circleDigits);
                } else {
                    holder.mArrivalTime.setText(ShowDetailInfo.convertEstimateTime(stopInfo.estimateTime, stopInfo.routeId));
                }
            }

            // When the first city is "hkb" and Config.bShowHKArrivalTime is off, both arrival
            // views are hidden for every row.
            if ((!Config.bShowHKArrivalTime) && (Config.cityId != null) && (Config.cityId.size() > 0) && (Config.cityId.get(0).equals("hkb")) ) {
                holder.mArrivalTime.setVisibility(View.GONE) ;
                holder.mArrivalTimeTvLine.setVisibility(View.GONE) ;
            }

			// hk routes without realtime data always show "-", whatever text was set above.
			if (stopInfo.routeId.startsWith("hk")
					&& (!NotificationHintPicHelper.isHKRealtimeRoute(stopInfo.routeId))) {
                holder.mArrivalTime.setText("-");
                holder.mArrivalTimeTvLineMain.setText("-");
                holder.mArrivalTimeTvLineSub.setVisibility(View.GONE) ;
            }

            // The platform line is shown only for route prefixes outside this list, and only when
            // platform text is non-empty. GTFS routes and the "hkb" city then hide it again.
            if ((!stopInfo.routeId.startsWith("kee"))
                    && (!stopInfo.routeId.startsWith("htp"))
                    && (!stopInfo.routeId.startsWith("wil"))
                    && (!stopInfo.routeId.startsWith("ire"))
                    && (!stopInfo.routeId.startsWith("tpe"))
                    && (!stopInfo.routeId.startsWith("ntp"))
                    && (!stopInfo.routeId.startsWith("tao"))
                    && (!stopInfo.routeId.startsWith("tai"))
                    && (!stopInfo.routeId.startsWith("hua"))
                    && (!stopInfo.routeId.startsWith("yil"))
                    && (!stopInfo.routeId.startsWith("nan"))
                    && (!stopInfo.routeId.startsWith("chc"))
                    && (!stopInfo.routeId.startsWith("cyc"))
                    && (!stopInfo.routeId.startsWith("cyi"))
                    && (!stopInfo.routeId.startsWith("yun"))

                    && (!stopInfo.routeId.startsWith("mia"))
                    && (!stopInfo.routeId.startsWith("hsn"))
                    && (!stopInfo.routeId.startsWith("hsc"))
                    && (!stopInfo.routeId.startsWith("pin"))
                    && (!stopInfo.routeId.startsWith("pen"))
                    && (!stopInfo.routeId.startsWith("tch"))

                    && (!stopInfo.routeId.startsWith("ksn"))
                    && (!stopInfo.routeId.startsWith("tan"))
                    && (!stopInfo.routeId.startsWith("kin"))
                    && (!stopInfo.routeId.startsWith("int"))

                    && (!stopInfo.routeId.startsWith("lot"))
                    && (!DownloadEstimateTime.isNYCGroupCity(stopInfo.routeId))
                    && (!stopInfo.routeId.startsWith("ptl"))
                    && (!stopInfo.routeId.startsWith("sin"))
                    && (!stopInfo.routeId.startsWith("bru"))
                    && (!DownloadEstimateTime.isCTAGroupCity(stopInfo.routeId))
                    && (!DownloadEstimateTime.isOCTGroupCity(stopInfo.routeId))
                    && (!stopInfo.routeId.startsWith("bar"))
                    && (!DownloadEstimateTime.isLOSGroupCity(stopInfo.routeId)
                    && (stopInfo.platform != null)
                    && (!stopInfo.platform.isEmpty()))) {
                
            	holder.mPlatform.setVisibility(View.VISIBLE);
                holder.mPlatform.setText(stopInfo.platform);
            }

            if (DownloadEstimateTime.isSupportedGTFSCity(stopInfo.routeId)) {
            	holder.mPlatform.setVisibility(View.GONE);
            }

            if ((Config.cityId != null) && (Config.cityId.size() > 0) && (Config.cityId.get(0).equals("hkb")) ) {
                holder.mPlatform.setVisibility(View.GONE) ;
            }

        	// In show type 0, STOPNAME rows use the medium size and other rows use the size for
        	// the chosen font index.
        	if (mShowType == 0) {
                if (stopInfo.routeId.equals("STOPNAME")) {
                    holder.mRouteName.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_medium_material)) ;
                } else {
                    holder.mRouteName.setTextSize(TypedValue.COMPLEX_UNIT_PX, RecentFontSize.getFontSize(mContext, mRecentFontIndex)) ;

                }

				holder.mRouteNameColorHead.setTextSize(TypedValue.COMPLEX_UNIT_PX, RecentFontSize.getFontSize(mContext, mRecentFontIndex)) ;
			}

            if ((stopInfo.routeId.startsWith("sin")
                    || stopInfo.routeId.startsWith("ptl"))
                    && (stopInfo.plateNum != null)
                    && (!stopInfo.plateNum.isEmpty())) {
                int min = stopInfo.estimateTime ;

            }

			// Train marker rows replace the arrival text with a label chosen by sequenceNo: 2
			// gives 台鐵/TRA, 3 gives 高鐵/THSR, 0 gives 車班/Train, and any other value gives
			// 車站/Station.
			if (stopInfo.routeId.equals("TRA")
					  || stopInfo.routeId.equals("THSR")) {
                holder.mPlatform.setVisibility(View.GONE) ;
                holder.mLlStopName.setVisibility(View.GONE) ;

                String timeContent = "" ;
                if (stopInfo.sequenceNo == 2) {
                    timeContent = Translation.translation(mLanguage, "台鐵", "TRA") ;
                } else if (stopInfo.sequenceNo == 3) {
                    timeContent = Translation.translation(mLanguage, "高鐵", "THSR") ;
                } else if (stopInfo.sequenceNo == 0) {
                    timeContent = Translation.translation(mLanguage, "車班", "Train") ;
                } else {
                    timeContent = Translation.translation(mLanguage, "車站", "Station") ;
                }
                holder.mArrivalTime.setText(timeContent) ;
                holder.mArrivalTimeTvLineMain.setText(timeContent) ;

                holder.mRouteName.setSingleLine(false) ;
                holder.mRouteName.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_medium_material)) ;
            }

            // STOPNAME and ROUTENAME marker rows also replace the arrival text with a fixed label
            // and hide the platform and stop-name strip.
            if (stopInfo.routeId.equals("STOPNAME")) {
                holder.mPlatform.setVisibility(View.GONE) ;
                holder.mLlStopName.setVisibility(View.GONE) ;

                String timeContent = Translation.translation(mLanguage, "站牌", "STOP") ;
                holder.mArrivalTime.setText(timeContent) ;
                holder.mArrivalTimeTvLineMain.setText(timeContent) ;

                holder.mRouteName.setSingleLine(false) ;
            }

            if (stopInfo.routeId.equals("ROUTENAME")) {
                holder.mPlatform.setVisibility(View.GONE) ;
                holder.mLlStopName.setVisibility(View.GONE) ;

                String timeContent = Translation.translation(mLanguage, "路線", "ROUTE") ;
                holder.mArrivalTime.setText(timeContent) ;
                holder.mArrivalTimeTvLineMain.setText(timeContent) ;

                holder.mRouteName.setSingleLine(false) ;
            }

            // The next-bus strip starts hidden on every bind. The second part from getNextBusInfo
            // is cleared when the config value is "0" or the user flag is off, except for sin and
            // LOS-group routes.
            holder.mLlNextBusInfo.setVisibility(View.GONE) ;
        	String s[] = AdaptorBusStop.getNextBusInfo(stopInfo.plateNum) ;
            String nextBus = s[0] ;
            String nextBusNext = s[1] ;
            if ((Config.showNextBus.equals("0")
                    || (!mShowNextBusFlag))
                    && (!stopInfo.routeId.startsWith("sin"))
                    && (!DownloadEstimateTime.isLOSGroupCity(stopInfo.routeId))) {
                nextBusNext = null ;
            }

            if ((nextBusNext != null) && (!nextBusNext.isEmpty())) {
                String nextBus1 = "" ;
                String nextBus2 = "" ;
                String s2s[] = nextBusNext.split("@@") ;
                for (int j = 0; (j < 2) && (j < s2s.length); j++) {
                    String s2[] = s2s[j].split("@") ;
                    if (s2.length >= 2) {

                        if (j == 0) {
                            nextBus1 = AdaptorBusStop.formatNextBusString(mLanguage, s2[0], s2[1]) ;
                        } else {
                            nextBus2 = AdaptorBusStop.formatNextBusString(mLanguage, s2[0], s2[1]) ;
                        }
                    }
                }

                holder.mLlNextBusInfo.setVisibility(View.VISIBLE);
                holder.mTvNextBusInfo1.setText(Html.fromHtml(nextBus1)) ;
                holder.mTvNextBusInfo2.setText(Html.fromHtml(nextBus2)) ;
            }

            // In set-order mode the selected position turns grey. The next bind resets the
            // background to transparent.
            try {
                if ((mSetOrderMode) && (position == mSelectedItemIndex)) {
                    holder.mLlRoot.setBackgroundColor(Color.parseColor("#cccccc")) ;
                }
            } catch (Exception e) {}

            return view ;
		}

        // Short fill for the near-stop and favourite-stop layouts. ptl routes show the first
        // space-separated word of routeName; other routes show the alias. Any exception stops the
        // fill and leaves the remaining views as they were.
        try {

			if (stopInfo.routeId.startsWith("ptl")) {
				holder.mRouteName.setText(stopInfo.routeName().split(" ")[0]) ;
			} else {
				holder.mRouteName.setText(RecentCustomRouteAlias.routeName(stopInfo.routeId));
			}
        	// Only the favourite-stop layout has a stop-name view. ire, wil and ptl routes add the
        	// trimmed location id in yellow before the name.
        	if (mShowType == 2) {
        		holder.mStopName.setText(stopInfo.name().replace("MTA_", ""));

                if (stopInfo.routeId.startsWith("ire")
                        || (stopInfo.routeId.startsWith("wil"))
                        || (stopInfo.routeId.startsWith("ptl"))) {
                    holder.mStopName.setText(Html.fromHtml("<font color=\"#ffff00\">" + stopInfo.stopLocationId.substring(3) + "</font> " + stopInfo.name())) ;
                }
        	}
        	holder.mDestination.setText(ShowDetailInfo.getRouteDestinationFinal(stopInfo, false));

			// The time is shortened, so "5 min" becomes "5 m". The special cases below replace the
			// whole string, so they are not shortened.
			String timeArrival = ShowDetailInfo.convertEstimateTime(stopInfo.estimateTime, stopInfo.routeId);
			timeArrival = timeArrival.replace("min", "m");
			timeArrival = timeArrival.replace("sec", "s");
			if (stopInfo.routeId.startsWith("lot")) {
				timeArrival = "TUBE" ;
			} else if (stopInfo.routeId.startsWith("ire")
					&& (stopInfo.platform != null) && (!stopInfo.platform.isEmpty())) {

				timeArrival = stopInfo.platform.split("@@")[1] ;

			} else if ((DownloadEstimateTime.isSupportedGTFSCity(stopInfo.routeId)
                            || (DownloadEstimateTime.isCTAGroupCity(stopInfo.routeId)
                            || DownloadEstimateTime.isOCTGroupCity(stopInfo.routeId)))

					&& (stopInfo.estimateTime == -98
					&& stopInfo.platform != null)) {
				timeArrival = stopInfo.platform.split("@@")[0].substring(0, 5) ;
			} else if (stopInfo.estimateTime == -98
					&& stopInfo.platform != null) {
				timeArrival = stopInfo.platform;
			} else if (stopInfo.routeId.startsWith("ptl")) {
				timeArrival = ShowDetailInfo.convertEstimateTime(stopInfo.estimateTime, DownloadEstimateTime.downloadQueueId(stopInfo)) ;
			}
			holder.mArrivalTime.setText(timeArrival);

			// For the "hkb" city, the arrival time shows only for realtime routes with a
			// non-negative estimate. The near-stop layout also shows the company name in the
			// chosen language.
			if ((Config.cityId != null) && (Config.cityId.size() > 0)
                    && (Config.cityId.get(0).equals("hkb")) ) {
				if (NotificationHintPicHelper.isHKRealtimeRoute(stopInfo.routeId)) {
					if (stopInfo.estimateTime < 0) {
						holder.mArrivalTime.setVisibility(View.GONE) ;
					} else {
						holder.mArrivalTime.setVisibility(View.VISIBLE) ;
					}
				} else {
                    holder.mArrivalTime.setVisibility(View.GONE) ;
                }

                if (mShowType == 3) {
                    RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(stopInfo.routeId) ;
                    if (routeInfo != null) {
                        holder.mCompanyName.setVisibility(View.VISIBLE) ;
                        if (mLanguage.toLowerCase().contains("en")) {
                            holder.mCompanyName.setText(routeInfo.companyNameEn) ;
                        } else {
                            holder.mCompanyName.setText(routeInfo.companyName) ;
                        }
                    }
                }
			}
        } catch (Exception e) {
        }

		return view;
	}
	
	/**
	 * hk, bru and sin routes have no toggle. Their message is the platform text as HTML, shown
	 * directly, except on sin routes, which always hide it. Other routes get a click listener on
	 * the expand area, replaced on each call, and are drawn by the nameEng state. A nameEng other
	 * than "0" or "2" draws neither state, and a click does nothing.
	 */
	public void showExpandContent(ViewHolder holder, StopInfo stopInfo) {
		if (stopInfo.routeId.startsWith("hk")
                || stopInfo.routeId.startsWith("bru")
				|| stopInfo.routeId.startsWith("sin")) {
			holder.mIvExpand.setVisibility(View.GONE) ;
			if ((!stopInfo.routeId.startsWith("sin")) && (stopInfo.platform != null) && (!stopInfo.platform.isEmpty())) {
				if (stopInfo.routeId.startsWith("hk")) {
                    holder.mAdditionalMsg.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_medium_material)) ;
                }
				holder.mAdditionalMsg.setVisibility(View.VISIBLE);
				holder.mAdditionalMsg.setText(Html.fromHtml(stopInfo.platform));
			} else {
				holder.mAdditionalMsg.setVisibility(View.GONE) ;
			}
			
		} else {
			
			// The listener reads the ViewHolder from the expand area's tag at click time, not when
			// it is attached, so the tag set later in getView is in place by the time of any
			// click.
			holder.mLlExpand.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
                    if (mSetOrderMode) {
                        // is set order mode, can't do this
                        return ;
                    }
					ViewHolder holder = (ViewHolder) v.getTag() ;
					 
					StopInfo stopInfo = holder.item ;
					// The state is flipped on the StopInfo itself, so it stays with that object
					// through scrolling and recycling. Rows from a new setData call start with
					// whatever their objects carry.
					if (stopInfo.nameEng != null && stopInfo.nameEng.equals("0")) {
						stopInfo.nameEng = "2" ;
						showExpandContent(holder, stopInfo) ;
					} else if (stopInfo.nameEng != null && stopInfo.nameEng.equals("2")) {
						stopInfo.nameEng = "0" ;
						showExpandContent(holder, stopInfo) ;
					}
				}
			});
			// Collapsed: the message is hidden and the expand icon is shown.
			if (stopInfo.nameEng != null && stopInfo.nameEng.equals("0")) {
				holder.mAdditionalMsg.setVisibility(View.GONE) ;
                Drawable drawable = activity.getResources().getDrawable(R.drawable.expand) ;

                holder.mIvExpand.setBackground(drawable);

			} else if (stopInfo.nameEng != null && stopInfo.nameEng.equals("2")) {
				// Expanded: the message is filled from the platform text, or is noService when
				// that text is empty, and the icon switches to collapse.
				holder.mAdditionalMsg.setVisibility(View.VISIBLE) ;
				if (stopInfo.platform != null && (!stopInfo.platform.isEmpty())) {
					// wil and ire routes show only the first "@@" part, as HTML.
					if (stopInfo.routeId.startsWith("wil")
							|| (stopInfo.routeId.startsWith("ire"))) {
						holder.mAdditionalMsg.setText(Html.fromHtml(stopInfo.platform.split("@@")[0]));
					} else if ((stopInfo.routeId.startsWith("bar")
                                || DownloadEstimateTime.isSupportedGTFSCity(stopInfo.routeId)
                                || DownloadEstimateTime.isCTAGroupCity(stopInfo.routeId)
                                || DownloadEstimateTime.isOCTGroupCity(stopInfo.routeId)) && stopInfo.platform != null
							&& stopInfo.estimateTime == -98) {
						// Needs at least two "@@" parts; the second part is the message. For bar
						// and isSupportedGTFSCity routes it is cleaned by removebrArrivalTime. For
						// CTA-group and OCT-group routes, the first five characters of the first
						// part replace the time. Fewer parts show noService.
						String items[] = stopInfo.platform.split("@@") ;
						if (items.length > 1) {
							if ((!stopInfo.routeId.startsWith("bar"))
                                    && (!DownloadEstimateTime.isSupportedGTFSCity(stopInfo.routeId))) {
								holder.mAdditionalMsg.setText(Html.fromHtml(items[1]));
							} else {
								holder.mAdditionalMsg.setText(Html.fromHtml(ShowDetailInfo.removebrArrivalTime(items[1]))) ;
							}
                            if (DownloadEstimateTime.isCTAGroupCity(stopInfo.routeId)
                                || DownloadEstimateTime.isOCTGroupCity(stopInfo.routeId)
                            ) {
                                holder.mArrivalTime.setText(items[0].substring(0, 5)) ;
                            }
						} else {
							holder.mAdditionalMsg.setText(noService);
						}
						
					} else if ((!stopInfo.routeId.startsWith("bar"))
                            && (!DownloadEstimateTime.isSupportedGTFSCity(stopInfo.routeId))
                            && (!stopInfo.routeId.startsWith("hk"))
							&& (!stopInfo.routeId.startsWith("bru"))
                            && (!DownloadEstimateTime.isCTAGroupCity(stopInfo.routeId))
                            && (!DownloadEstimateTime.isOCTGroupCity(stopInfo.routeId))
                            && (!stopInfo.routeId.startsWith("bar"))
							&& (!stopInfo.routeId.startsWith("lot"))
                            && (!DownloadEstimateTime.isLOSGroupCity(stopInfo.routeId))
                            && (!DownloadEstimateTime.isNYCGroupCity(stopInfo.routeId))) {
						// Routes outside the listed groups show the platform text as plain text,
						// not HTML.
						holder.mAdditionalMsg.setText(stopInfo.platform);
                    } else {
                        // Everything else is shown as HTML. bar and GTFS routes are passed through
                        // removebrArrivalTime first.
                        if ((stopInfo.routeId.startsWith("bar"))
                                || (DownloadEstimateTime.isSupportedGTFSCity(stopInfo.routeId))) {
                            holder.mAdditionalMsg.setText(Html.fromHtml(ShowDetailInfo.removebrArrivalTime(stopInfo.platform))) ;
                        } else {
                            holder.mAdditionalMsg.setText(Html.fromHtml(stopInfo.platform));
                        }

                    }
				} else {
					holder.mAdditionalMsg.setText(noService) ;
				}

                Drawable drawable = activity.getResources().getDrawable(R.drawable.collapse) ;

			    holder.mIvExpand.setBackground(drawable);

			}
		}
	}
	
	/**
	 * Fills the extra route-name line with the route's headSign in blue, when it is non-empty. A
	 * missing route or an empty headSign leaves the line hidden, as getView set it, and any
	 * exception is swallowed.
	 */
	public void showRouteCompanyName(ViewHolder holder, StopInfo stopInfo) {
        try {
			RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(stopInfo.routeId) ;
			if (routeInfo == null) {
				return ;
			}

            String companyName = routeInfo.headSign ;
            if ((companyName != null) && (!companyName.isEmpty())) {
                String name = "<font color=\"#3388dd\">" + companyName + "</font>" ;

                holder.mTvRouteNameExtra.setText(Html.fromHtml(name)) ;
                holder.mTvRouteNameExtra.setVisibility(View.VISIBLE);
            }

        } catch (Exception e) {}

	}
	
	/**
	 * Starts ShowOneStopActivity. The stop name, latitude and longitude are each sent as
	 * two-element arrays holding the same value twice, under the keys spelled as shown.
	 * stopLocationId goes under "RouteID" only when it is not null. A failure to build or start
	 * the intent is swallowed.
	 */
	public void showOneStopActivity(Context content, String stopName, double lat, double log, String stopLocationId) {
		
		try {
			
			Intent intent = new Intent(content, ShowOneStopActivity.class) ;
	
			String stopNames[] = {stopName, stopName} ;
			double lag[] = {lat, lat} ;
			double lon[] = {log, log} ;
	        intent.putExtra("StopName", stopNames) ;
	        intent.putExtra("Lagitude", lag) ;
	        intent.putExtra("Logitude", lon) ;
	        
			intent.putExtra("Language", mLanguage) ;

            if (stopLocationId != null) {
            	intent.putExtra("RouteID", stopLocationId) ;
            }
	
	        content.startActivity(intent) ;
        } catch (Exception e) {
        	
        }
	}

    /**
     * Returns the stored index, -1 until setSelectedItem is called.
     */
    public int getSelectedItemIndex() {
        return mSelectedItemIndex ;
    }
	
	/**
	 * Holds one inflated row's views plus the StopInfo bound to it. Each layout fills only its own
	 * subset of fields, and the rest stay null.
	 */
	private class ViewHolder {
		
		TextView mRouteName ;
		TextView mRouteNameHead ;
		TextView mStopName ;
		TextView mStopNameMiddle ;
		TextView mArrivalTime ;
		TextView mPlatform ;
		LinearLayout mLlStopName ;
		RelativeLayout mLlExpand ;
		/**
		 * Set on every bind so the expand click listener can find the StopInfo whose state it
		 * flips.
		 */
		StopInfo item ;
		
		TextView mRouteNameColorHead ;
		TextView mRouteNameColorTail ;
		

		TextView mTvNextBusInfo1 ;
		TextView mTvNextBusInfo2 ;
		
		TextView mDestination ;
		TextView mCompanyName ;
		
		LinearLayout mLlNextBusInfo ;
		TextView mAdditionalMsg ;
		ImageView mIvExpand ;

        ImageView mArrivalTimeImgLine ;
        RelativeLayout mArrivalTimeTvLine ;
        TextView mArrivalTimeTvLineMain ;
        TextView mArrivalTimeTvLineSub ;

        ImageView mArrivalTimeImgTriangleSrc ;

        TextView mTvRouteNameExtra ;

        LinearLayout mLlLinkLine ;
        ImageView mLinkLine ;
        ImageView mLinkLineHorizontal ;
        TextView mTvSeqCircle ;

        LinearLayout mLlParentArrivalArrivalTime ;
        LinearLayout mLlRoot ;

	}
}
