/*
 * Shows and drives a dialog of favorite stop/route groups that runs in one of four modes chosen by
 * the deleteGroup argument: 0 adds the given stop or route to a tapped or newly typed group, 1
 * manages groups (select a row, then delete, move, rename, set an icon or toggle display options),
 * 2 imports from a listed file or downloads a backup by ID, and 3 exports to a file or uploads a
 * backup. showFavoriteStopFolder must run first, because every listener reads the fields it fills:
 * the mode, the stop/route key, the list adapter, the inflated view and the main dialog. Group
 * changes go to static FavoriteStop methods and flags, and the adapter is updated to match. Server
 * transfers run in an AsyncTask that shows a progress dialog, and the main dialog is dismissed
 * when the task ends.
 */
package com.calretro.busquerysystemwdc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.NotificationHintPicHelper;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystemwdc.adaptor.AdaptorFavoriteStopFolderList;
import com.calretro.busquerysystemwdc.adaptor.AdaptorIconList;
import com.calretro.busquerysystemwdc.recentinfo.FavoriteStop;
import com.calretro.busquerysystemwdc.recentinfo.RecentFilterNearStopHint;

import java.io.InputStream;
import java.security.SecureRandom;
import java.util.ArrayList;

public class SelectFavoriteStopFolder {
	/**
	 * Caller-supplied state kept by showFavoriteStopFolder so the click listeners can read it
	 * after the dialog is shown.
	 */
	Activity mActivity;
	Context mContext;
	String mLanguage;
	/**
	 * Stop or route key; a value starting with "ROUTENAME" is handled as a route, and its second
	 * ":"-separated field is used as the route ID.
	 */
	String mStopIdRouteId;
	/**
	 * Location part of the stored entry; for routes, addToFavoriteStop appends ":0" or ":1" from
	 * the chosen direction.
	 */
	String mStopLocationId;
	View dialogView;
	Dialog dialog;
	/**
	 * Direction choice for routes; addToFavoriteStop reads its checked button.
	 */
	RadioGroup mRouteDirectionRg;
	View dialogViewRename;
	View dialogViewSetId;
	/**
	 * Shared by the rename, new-group and icon pickers, so only the most recently opened one can
	 * be dismissed through this field.
	 */
	Dialog dialogRename;
	Dialog dialogSetId;
	/**
	 * Dialog mode: 0 add to a group, 1 manage groups, 2 import/download, 3 export/upload; the
	 * title, visible rows and every listener branch on it.
	 */
	int mDeleteGroup=0;
	Dialog dialogUploadAlert;
	/**
	 * Set in the task's onPreExecute and dismissed in onPostExecute.
	 */
	ProgressDialog barProgressDialog;
	AdaptorFavoriteStopFolderList adapter;
	/**
	 * Text box of the latest rename or new-group dialog; clickRenameOk and clickNewOk read it.
	 */
	EditText edRename;

	/**
	 * Opens the dialog in mode 0, where tapping a group adds the stop or route to it.
	 */
	public void showFavoriteStopFolder( Activity activity, Context context, String language, String stopId, String location
										,OnDismissListener onDismissListener){
		showFavoriteStopFolder( activity, context, language, stopId, location, onDismissListener,0);
	}

	/**
	 * Builds the whole dialog from one layout, then sets labels, row visibility and listeners for
	 * the mode; the main dialog is stored in dialog, and any exception drops out silently, leaving
	 * no dialog shown.
	 */
	public void showFavoriteStopFolder( Activity activity, Context context, String language, String stopId, String location
			,OnDismissListener onDismissListener, int deleteGroup){
		try{
			mLanguage=language;
			mStopIdRouteId=stopId;
			mStopLocationId=location;
			mDeleteGroup=deleteGroup;
			mActivity=activity;
			mContext=context;
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			LayoutInflater inflater = mActivity.getLayoutInflater();
			dialogView = inflater.inflate(R.layout.activity_favoritestopfolderlist, null);
			builder.setView(dialogView);

			LinearLayout llRouteDirection= dialogView.findViewById(R.id.llAdaptorFavoriteStopFolderRouteDirection);
			// The direction row is kept only for route keys.
			if(!mStopIdRouteId.startsWith("ROUTENAME")){
				llRouteDirection.setVisibility(View.GONE);//for stop, hide direction
			}
			mRouteDirectionRg = dialogView.findViewById(R.id.rgFavoriteStopFolderRouteDirection);
			RadioButton rb0=dialogView.findViewById(R.id.rbFavoriteStopFolderRouteDirection0);
			rb0.setText(Translation.translation(mLanguage,"去程","Go"));
			RadioButton rb1=dialogView.findViewById(R.id.rbFavoriteStopFolderRouteDirection1);
			rb1.setText(Translation.translation(mLanguage,"返程","Back"));

			//for route, deciding the direction
			if(mStopIdRouteId.startsWith("ROUTENAME")){
				try{
					// For a key shaped like "ROUTENAME:<id>", index 1 holds the route ID; a key
					// without ":" throws here and the inner catch keeps the default labels.
					String[] routenameinfo=mStopIdRouteId.split(":");
					ReadBusInfoDB.getRouteInfo(routenameinfo[1]);

					int directions=getRouteDirections(mStopIdRouteId);
					if(directions==0) {
						rb1.setVisibility(View.GONE);
						rb0.setText(ShowDetailInfo.getRouteDestinationFinal(routenameinfo[1],"0",false));
					}
					else if(directions==1) {
						// Only direction 1 exists, so its button is checked to make
						// addToFavoriteStop store ":1".
						rb0.setVisibility(View.GONE);
						mRouteDirectionRg.check(R.id.rbFavoriteStopFolderRouteDirection1);
						rb1.setText(ShowDetailInfo.getRouteDestinationFinal(routenameinfo[1],"1",false));
					}
					else {
						rb0.setText(ShowDetailInfo.getRouteDestinationFinal(routenameinfo[1],"0",false));
						rb1.setText(ShowDetailInfo.getRouteDestinationFinal(routenameinfo[1],"1",false));
					}

				}
				catch (Exception e){}
			}

			TextView headerFolder=dialogView.findViewById(R.id.tvAdaptorFavoriteStopHeaderFolder);
			// Import and export modes list files, not groups, so the header changes.
			if(mDeleteGroup==2 || mDeleteGroup==3){
				headerFolder.setText(Translation.translation(mLanguage,"現有檔案","Existing Files"));
			}
			else {
				headerFolder.setText(Translation.translation(mLanguage, "群組名稱", "Group Name"));
			}

			TextView headerDelete=dialogView.findViewById(R.id.tvAdaptorFavoriteStopFolderHeaderDelete);
			// In manage mode the last column holds the action controls, not a delete mark.
			if(mDeleteGroup==1)
				headerDelete.setText(Translation.translation(mLanguage,"功能","Func."));
			else
				headerDelete.setText(Translation.translation(mLanguage,"刪除","Del"));

			ListView lvFolderList= dialogView.findViewById(R.id.lvFavoriteStopFolderList);
			// The adapter gets the mode as well, so its rows can differ per mode.
			adapter=new AdaptorFavoriteStopFolderList(activity, context, language,mDeleteGroup);
			lvFolderList.setAdapter(adapter);
			lvFolderList.setOnItemClickListener(lvClickAddFavoriteStop);

			Button btnNew= dialogView.findViewById(R.id.btnFavoriteStopFolderListNew);
			Button btnUploadDownload= dialogView.findViewById(R.id.btnFavoriteStopFolderListUploadDownload);
			// In import/export modes the "new" button exports to the typed name and the second
			// button moves data to or from the server, labelled per direction.
			if(mDeleteGroup==2 || mDeleteGroup==3){
				btnNew.setText(Translation.translation(mLanguage,"匯出","Export"));
				if(mDeleteGroup==3)
					btnUploadDownload.setText(Translation.translation(mLanguage,"上傳至主機端(方便更換手機時使用)","Upload to server"));
				if(mDeleteGroup==2)
					btnUploadDownload.setText(Translation.translation(mLanguage,"自主機端下載","Download from server"));
			}
			else {
				btnNew.setText(Translation.translation(mLanguage, "加入新群組", "New Group"));
				EditText edNew = dialogView.findViewById(R.id.edFavoriteStopFolderListNew);
				edNew.setHint(Translation.translation(mLanguage, "在此輸入群組名稱", "Input Group Name"));
				edNew.setHintTextColor(Color.parseColor("#AAAAAA"));
			}
			btnNew.setOnClickListener(clickNewFolder);
			btnUploadDownload.setOnClickListener(clickUploadDownload);

			Button btnBack= dialogView.findViewById(R.id.btnFavoriteStopFolderListBack);
			btnBack.setText(Translation.translation(mLanguage, "返回","Back"));
			btnBack.setOnClickListener(clickBack);

			LinearLayout llButtons= dialogView.findViewById(R.id.llAdaptorFavoriteStopFolderButtons);
			// The action buttons start hidden and are shown again only in manage mode further
			// down.
			llButtons.setVisibility(View.GONE);
			Button btnDelete= dialogView.findViewById(R.id.btnAdaptorFavoriteStopFolderDelete);
			btnDelete.setText(Translation.translation(mLanguage, "刪除","Del"));
			btnDelete.setOnClickListener(clickDelete);
			Button btnMoveUp= dialogView.findViewById(R.id.btnAdaptorFavoriteStopFolderMoveUp);
			btnMoveUp.setText(Translation.translation(mLanguage, "上移","Up"));
			btnMoveUp.setOnClickListener(clickMoveUp);
			Button btnMoveDown= dialogView.findViewById(R.id.btnAdaptorFavoriteStopFolderMoveDown);
			btnMoveDown.setText(Translation.translation(mLanguage, "下移","Down"));
			btnMoveDown.setOnClickListener(clickMoveDown);

			Button btnAdaptorFavoriteStopFolderRename= dialogView.findViewById(R.id.btnAdaptorFavoriteStopFolderRename);
			btnAdaptorFavoriteStopFolderRename.setText(Translation.translation(mLanguage, "重新命名","Rename"));
			btnAdaptorFavoriteStopFolderRename.setOnClickListener(clickRename);
			Button btnAdaptorFavoriteStopFolderNew= dialogView.findViewById(R.id.btnAdaptorFavoriteStopFolderNew);
			btnAdaptorFavoriteStopFolderNew.setText(Translation.translation(mLanguage, "新增","New"));
			btnAdaptorFavoriteStopFolderNew.setOnClickListener(clickNew);
			Button btnAdaptorFavoriteStopFolderIcon= dialogView.findViewById(R.id.btnAdaptorFavoriteStopFolderIcon);
			btnAdaptorFavoriteStopFolderIcon.setText(Translation.translation(mLanguage, "圖示","Icon"));
			btnAdaptorFavoriteStopFolderIcon.setOnClickListener(clickIcon);
			Button btnAdaptorFavoriteStopFolderUseAll= dialogView.findViewById(R.id.btnAdaptorFavoriteStopFolderUseGroupAll);
			btnAdaptorFavoriteStopFolderUseAll.setText(Translation.translation(mLanguage, "顯示「全部」\n群組","Show 'All'\nGroup"));
			btnAdaptorFavoriteStopFolderUseAll.setOnClickListener(clickUseAllGroup);
			// Each toggle button shows a checked or unchecked box drawable that mirrors its static
			// FavoriteStop flag.
			if(FavoriteStop.bShowAllFavoriteStops)
				btnAdaptorFavoriteStopFolderUseAll.setCompoundDrawablesWithIntrinsicBounds(R.drawable.checkbox24checked, 0, 0, 0);
			else
				btnAdaptorFavoriteStopFolderUseAll.setCompoundDrawablesWithIntrinsicBounds(R.drawable.checkbox24, 0, 0, 0);

			// When the first configured city is "any", the "All" group toggle and its header are
			// both hidden.
			boolean showAll=true;
			if(Config.cityId.size()>0 && Config.cityId.get(0).equals("any"))
				showAll=false;
			if(!showAll) {
				btnAdaptorFavoriteStopFolderUseAll.setVisibility(View.GONE);
			}

			Button btnAdaptorFavoriteStopFolderIconPosition= dialogView.findViewById(R.id.btnAdaptorFavoriteStopFolderIconPosition);
			btnAdaptorFavoriteStopFolderIconPosition.setText(Translation.translation(mLanguage, "顯示「圖示」\n在左方","Show Icon\non left"));
			btnAdaptorFavoriteStopFolderIconPosition.setOnClickListener(clickIconPosition);
			if(FavoriteStop.bShowIconOnLeft)
				btnAdaptorFavoriteStopFolderIconPosition.setCompoundDrawablesWithIntrinsicBounds(R.drawable.checkbox24checked, 0,0, 0);
			else
				btnAdaptorFavoriteStopFolderIconPosition.setCompoundDrawablesWithIntrinsicBounds(R.drawable.checkbox24, 0,0, 0);

			Button btnAdaptorFavoriteStopFolderShowDefaultGroup= dialogView.findViewById(R.id.btnAdaptorFavoriteStopFolderShowDefaultGroup);
			btnAdaptorFavoriteStopFolderShowDefaultGroup.setText(Translation.translation(mLanguage, "顯示「預設」\n群組","Pre-defined\nGroup"));
			btnAdaptorFavoriteStopFolderShowDefaultGroup.setOnClickListener(clickShowDefaultGroup);
			if( FavoriteStop.bShowDefaultGroup )
				btnAdaptorFavoriteStopFolderShowDefaultGroup.setCompoundDrawablesWithIntrinsicBounds(R.drawable.checkbox24checked, 0,0, 0);
			else
				btnAdaptorFavoriteStopFolderShowDefaultGroup.setCompoundDrawablesWithIntrinsicBounds(R.drawable.checkbox24, 0,0, 0);
			ArrayList<String> list=Translation.getFavoriteStopGroups();
			// With no predefined groups there is nothing for the default-group toggle to show, so
			// it is hidden.
			if(list==null || list.size()==0)
				btnAdaptorFavoriteStopFolderShowDefaultGroup.setVisibility(View.GONE);

			//header
			TextView tvHeaderAll= dialogView.findViewById(R.id.tvAdaptorFavoriteStopFolderHeaderUseAll);
			tvHeaderAll.setText(Translation.translation(mLanguage,"全部","All"));
			// Lays out the icon of the "All" header from the current icon-position flag.
			showAllGroupIcon(tvHeaderAll);
			// The "All" header row appears only in manage mode while the show-all flag is on.
			if(!(mDeleteGroup==1 && FavoriteStop.bShowAllFavoriteStops))
				tvHeaderAll.setVisibility(View.GONE);
			if(!showAll) {
				tvHeaderAll.setVisibility(View.GONE);
			}

			// Manage mode hides the back row and both extra rows, and shows the action buttons;
			// the other modes keep the extra rows their mode needs.
			if(mDeleteGroup==1){
				//no back button
				LinearLayout llBack= dialogView.findViewById(R.id.llFavoriteStopFolderListBack);
				llBack.setVisibility(View.GONE);
				//no "add new group" button
				LinearLayout llExtra= dialogView.findViewById(R.id.llFavoriteStopFolderListExtra);
				llExtra.setVisibility(View.GONE);
				LinearLayout llExtra2= dialogView.findViewById(R.id.llFavoriteStopFolderListExtra2);
				llExtra2.setVisibility(View.GONE);
				llButtons.setVisibility(View.VISIBLE);
			}
			else{//hide back button
				LinearLayout llBack= dialogView.findViewById(R.id.llFavoriteStopFolderListBack);
				llBack.setVisibility(View.GONE);
				LinearLayout llHeaderDelete=dialogView.findViewById(R.id.llAdaptorFavoriteStopFolderHeaderDelete);
				llHeaderDelete.setVisibility(View.GONE);

				// Import mode shows the header's last column again and hides the new-name row,
				// since files are only picked from the list.
				if(mDeleteGroup==2){
					llHeaderDelete.setVisibility(View.VISIBLE);
					LinearLayout llExtra= dialogView.findViewById(R.id.llFavoriteStopFolderListExtra);
					llExtra.setVisibility(View.GONE);
				}
				// Add mode hides the second extra row, which holds the server button in modes 2
				// and 3.
				if(mDeleteGroup==0){
					LinearLayout llExtra2= dialogView.findViewById(R.id.llFavoriteStopFolderListExtra2);
					llExtra2.setVisibility(View.GONE);
				}
			}

			//title
			View titleLayout=mActivity.getLayoutInflater().inflate(R.layout.custom_title_busschedule, null);
			LinearLayout ll=titleLayout.findViewById(R.id.layoutCustomDialogTitle);
			ll.setBackgroundColor(Config.getTitleColor(mContext));
			TextView tvTitle = titleLayout.findViewById(R.id.tvCustomTitle);
			// The title is chosen by mode first, and for add mode by whether the key is a route.
			if(mDeleteGroup==2)
				tvTitle.setText(Translation.translation(mLanguage, "匯入常用路線/站牌","Import Favorite Stops"));
			else if(mDeleteGroup==3)
				tvTitle.setText(Translation.translation(mLanguage, "匯出常用路線/站牌","Export Favorite Stops"));
			else if(mDeleteGroup==1)
				tvTitle.setText(Translation.translation(mLanguage, "管理常用路線/站牌群組","Favorite Route/Stop Group"));
			else if(mStopIdRouteId.startsWith("ROUTENAME"))
				tvTitle.setText(Translation.translation(mLanguage, "請選擇常用路線群組","Select Favorite Route Group"));
			else
				tvTitle.setText(Translation.translation(mLanguage, "請選擇常用站牌群組","Select Favorite Stop Group"));

			try{
				//path location
				TextView tvPath= dialogView.findViewById(R.id.tvAdaptorFavoriteStopHeaderPath);
				// The export directory path is shown only in import/export modes on API levels
				// below 29; otherwise the path row is hidden.
				if((mDeleteGroup==2 || mDeleteGroup==3) && Build.VERSION.SDK_INT<29) {
					String p=FavoriteStop.getExportDirectory(Config.cityId.get(0));
					tvPath.setText(Translation.translation(mLanguage,"儲存路徑: 內部儲存空間","Path: Internal Storage")+p);
				}
				else
					tvPath.setVisibility(View.GONE);
			}
			catch (Exception ex){}

			builder.setCustomTitle(titleLayout);
			// show() both builds and displays the dialog; the title-click and dismiss listeners
			// below are attached to the instance it returns.
			dialog = builder.show();

			// Tapping the custom title closes the dialog, since the back row is hidden in every
			// mode.
			tvTitle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			if (onDismissListener!=null){
				dialog.setOnDismissListener(onDismissListener);
			}
		}
		catch (Exception e){
		}
	}

	/**
	 * Counts the route's stops by goBack value and returns 2 when both "0" and "1" occur, 1 when
	 * only "1" occurs, and 0 otherwise, including no stops, a non-route key or any exception.
	 * Example: 12 stops marked "0" and 11 marked "1" give 2.
	 */
	public int getRouteDirections(String stopId){
		try{
			int r=0;
			if(stopId.startsWith("ROUTENAME")){
				int go=0;int back=0;
				String[] routenameinfo=stopId.split(":");
				ArrayList<StopInfo> list=ReadStopInfo.getStopInfoByRouteId(routenameinfo[1]);
				for(StopInfo info:list){
					if(info.goBack.equals("0")) go++;
					if(info.goBack.equals("1")) back++;
				}
				if(go>0 && back>0) r=2;//all
				else if(go>0) r=0;//go
				else if(back>0) r=1;//back
				else r=0; //go
			}
			return r;
		}
		catch (Exception e){}
		return 0;
	}

	/**
	 * Row taps: manage mode only moves the selection; export mode asks before overwriting the
	 * tapped file; import mode imports it at once; add mode adds the entry to the tapped group
	 * under its label in the current language.
	 */
	AdapterView.OnItemClickListener lvClickAddFavoriteStop=new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
			try{
				String name="";
				// Selection is kept in the adapter so the delete, move, rename and icon buttons
				// can read it.
				if(mDeleteGroup==1){
					adapter.setSelectedIndex(index);
					adapter.notifyDataSetChanged();
					return;
				}

				FavoriteStop.FavoriteStopFolderInfo info=(FavoriteStop.FavoriteStopFolderInfo)adapter.getItem(index);
				final String folder=info.getFolder();
				if(mDeleteGroup==2 || mDeleteGroup==3){
					if(mDeleteGroup==3) {
						android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(mContext);
						builder.setTitle(Translation.translation(mLanguage,"覆寫檔案","Overwrite file"))
								.setMessage(Translation.translation(mLanguage,"請確認是否要覆蓋掉原先的檔案","Please confirm to replace the file"))
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										// Runs only after the user confirms, so an existing export
										// file is not replaced by a single tap.
										importExportFavoriteStop(folder);
									}
								})
								.setNegativeButton(android.R.string.no, null).show();
					}
					else {
						importExportFavoriteStop(folder);
					}
				}
				else {
					//拿到folder name
					if (mLanguage.toLowerCase().startsWith("en"))
						name = info.getEnglish();
					else
						name = info.getChinese();
					addToFavoriteStop(folder, name);
				}
			}
			catch (Exception e){}
		}
	};
	/**
	 * Handles the button next to the name box: an empty box shows a mode-specific hint and keeps
	 * focus on the box; export mode writes to the typed file name; other modes create a group with
	 * that name and add the entry to it, using the name as both folder key and label.
	 */
	View.OnClickListener clickNewFolder=new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			try{
				EditText edNewFolder = dialogView.findViewById(R.id.edFavoriteStopFolderListNew);
				String folder=edNewFolder.getText().toString();
				if(folder.isEmpty()) {
					edNewFolder.requestFocus();
					if(mDeleteGroup==3)
						ToastCompat.makeText(mContext, Translation.translation(mLanguage, "請在空格輸入要匯出的檔名", "Input export file name in the text box"), Toast.LENGTH_SHORT).show();
					else
						ToastCompat.makeText(mContext, Translation.translation(mLanguage, "請在空格輸入群組名稱", "Input group name in the text box"), Toast.LENGTH_SHORT).show();
					return;
				}
				if(mDeleteGroup==3) {
					importExportFavoriteStop(folder);
					return;
				}
				else{
					FavoriteStop.addNewFolder(folder);
				}
				addToFavoriteStop(folder,folder);
			}
			catch (Exception ex){}
		}
	};
	View.OnClickListener clickBack = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dialog.dismiss();
		}
	};
	/**
	 * Imports in mode 2 and exports in mode 3, showing a toast with the file name; in any mode the
	 * main dialog is then dismissed.
	 */
	public void importExportFavoriteStop(String folder){
		if(mDeleteGroup==2){
			FavoriteStop.importFavoriteStop(folder);
			ToastCompat.makeText(mContext, Translation.translation(mLanguage,"已匯入檔案 "+folder,"Import file "+folder),
																		Toast.LENGTH_SHORT).show();
		}
		else if(mDeleteGroup==3){
			FavoriteStop.exportFavoriteStop(folder);
			ToastCompat.makeText(mContext, Translation.translation(mLanguage,"已匯出常用站牌到檔案 "+folder,"Export favorite stops to "+folder),
																		Toast.LENGTH_SHORT).show();
		}
		dialog.dismiss();
	}
	/**
	 * Saves the entry into the given folder, closes the main dialog, then toasts the group name.
	 * For a route with location "123" and the second direction checked, the stored location is
	 * "123:1".
	 */
	public void addToFavoriteStop(String folder, String name){
		try{

			boolean bRoute=false;
			if(mStopIdRouteId.startsWith("ROUTENAME"))
				bRoute=true;
			if(bRoute){
				// Any checked ID other than the first direction's button, including none checked,
				// stores direction ":1".
				if(mRouteDirectionRg.getCheckedRadioButtonId()== R.id.rbFavoriteStopFolderRouteDirection0)
					FavoriteStop.add(folder,mStopIdRouteId,mStopLocationId+":0");
				else
					FavoriteStop.add(folder,mStopIdRouteId,mStopLocationId+":1");
			}
			else FavoriteStop.add(folder,mStopIdRouteId,mStopLocationId);

			dialog.dismiss();
			String msg="";
			if(bRoute)
				msg=Translation.translation(mLanguage,"已將常用路線加入 "+name+" 群組","Add Favorite route to group "+name);
			else
				msg=Translation.translation(mLanguage,"已將常用站牌加入 "+name+" 群組","Add Favorite stop to group "+name);
			ToastCompat.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
		}
		catch (Exception e){}
	}
	/**
	 * Deleting needs a selected row; the adapter removes the item at the selected index.
	 */
	View.OnClickListener clickDelete=new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			// A negative selected index means no row has been picked, so the user is prompted
			// instead.
			int index=adapter.getSelectedIndex();
			if(index<0) {
				showSelectGroupHint();				
				return;
			}
			adapter.deleteFavoriteStop(index);
		}
	};
	public void showSelectGroupHint(){
		ToastCompat.makeText(mContext, Translation.translation(mLanguage,"請先選擇一個群組","Please select a group item") , Toast.LENGTH_SHORT).show();
	}
	View.OnClickListener clickMoveUp=new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			int index=adapter.getSelectedIndex();
			if(index<0) {
				showSelectGroupHint();
				return;
			}
			// Second argument 0 moves the selected group up and 1 moves it down, matching the
			// button labels.
			adapter.moveFavoriteStop(index,0);
		}
	};
	View.OnClickListener clickMoveDown=new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			int index=adapter.getSelectedIndex();
			if(index<0) {
				showSelectGroupHint();
				return;
			}
			adapter.moveFavoriteStop(index,1);
		}
	};
	
	/**
	 * Opens a one-field dialog prefilled with the group's current label; predefined groups are
	 * refused by checkIsDefaultGroup before the dialog is built.
	 */
	View.OnClickListener clickRename=new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			int index=adapter.getSelectedIndex();
			if(index<0) {
				showSelectGroupHint();
				return;
			}
			if(checkIsDefaultGroup(index,0)) return;
			final FavoriteStop.FavoriteStopFolderInfo info=(FavoriteStop.FavoriteStopFolderInfo)adapter.getItem(index);

			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			LayoutInflater inflater = mActivity.getLayoutInflater();
			dialogViewRename = inflater.inflate(R.layout.adaptor_favoritestopfolderrename, null);
			builder.setView(dialogViewRename);
			edRename = dialogViewRename.findViewById(R.id.edAdaptorFavoriteStopFolderRename);
			edRename.setText(Translation.translation(mLanguage,info.getChinese(),info.getEnglish()));
			edRename.requestFocus();
			Button btnOk = dialogViewRename.findViewById(R.id.btnAdaptorFavoriteStopFolderRenameOk);
			btnOk.setText(Translation.translation(mLanguage,"確定","Ok"));
			btnOk.setOnClickListener(clickRenameOk);
			Button btnCancel = dialogViewRename.findViewById(R.id.btnAdaptorFavoriteStopFolderRenameCancel);
			btnCancel.setText(Translation.translation(mLanguage,"取消","Cancel"));
			btnCancel.setOnClickListener(clickRenameCancel);

			dialogRename = builder.show();
		}
	};
	/**
	 * Closes the rename dialog first, then re-reads the selection; an empty name is ignored,
	 * otherwise the alias is saved against the folder key and the row label is updated in place.
	 */
	View.OnClickListener clickRenameOk=new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			dialogRename.dismiss();
			int index=adapter.getSelectedIndex();
			if(index<0) return;
			FavoriteStop.FavoriteStopFolderInfo info=(FavoriteStop.FavoriteStopFolderInfo)adapter.getItem(index);

			String newAlias=edRename.getText().toString();
			if(newAlias.isEmpty()) return;
			FavoriteStop.setFavoriteStopAlias(info.getFolder(),newAlias);
			adapter.setItemText(index, newAlias);
			adapter.notifyDataSetChanged();
		}
	};
	View.OnClickListener clickRenameCancel=new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			dialogRename.dismiss();
		}
	};
	/**
	 * Reuses the rename layout with an empty box; the OK button is wired to clickNewOk instead of
	 * the rename handler.
	 */
	View.OnClickListener clickNew=new View.OnClickListener() {
		@Override
		public void onClick(View view) {

			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			LayoutInflater inflater = mActivity.getLayoutInflater();
			dialogViewRename = inflater.inflate(R.layout.adaptor_favoritestopfolderrename, null);
			builder.setView(dialogViewRename);
			edRename = dialogViewRename.findViewById(R.id.edAdaptorFavoriteStopFolderRename);
			edRename.setText("");
			edRename.requestFocus();
			Button btnOk = dialogViewRename.findViewById(R.id.btnAdaptorFavoriteStopFolderRenameOk);
			btnOk.setText(Translation.translation(mLanguage,"確定","Ok"));
			btnOk.setOnClickListener(clickNewOk);
			Button btnCancel = dialogViewRename.findViewById(R.id.btnAdaptorFavoriteStopFolderRenameCancel);
			btnCancel.setText(Translation.translation(mLanguage,"取消","Cancel"));
			btnCancel.setOnClickListener(clickNewCancel);

			dialogRename = builder.show();
		}
	};
	/**
	 * An empty name is ignored; otherwise the folder is created in FavoriteStop and appended to
	 * the adapter, so the list and the stored groups stay in step.
	 */
	View.OnClickListener clickNewOk=new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			dialogRename.dismiss();
			String newAlias=edRename.getText().toString();
			if(newAlias.isEmpty()) return;
			FavoriteStop.addNewFolder(newAlias);
			adapter.addNewItem(newAlias);
			adapter.notifyDataSetChanged();
		}
	};
	View.OnClickListener clickNewCancel=new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			dialogRename.dismiss();
		}
	};
	/**
	 * Gravity is first set to left-centred; when the icon goes on top, it is replaced by full
	 * centring so the icon sits above the text.
	 */
	public void showAllGroupIcon(TextView tv){
		try{
			tv.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			if(FavoriteStop.bShowIconOnLeft){
				tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.favorite48, 0, 0, 0);
			}
			else{
				tv.setGravity(Gravity.CENTER);
				tv.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.favorite48, 0, 0);
			}
		}
		catch (Exception e){}
	}

	/**
	 * Opens an icon list for the selected group, titled with its label; an index past the end of
	 * the adapter is ignored.
	 */
	View.OnClickListener clickIcon=new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			try{
				int index=adapter.getSelectedIndex();
				if(index<0) {
					showSelectGroupHint();
					return;
				}
				if(index>=adapter.getCount()) return;
				FavoriteStop.FavoriteStopFolderInfo info=(FavoriteStop.FavoriteStopFolderInfo)adapter.getItem(index);

				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				LayoutInflater inflater = mActivity.getLayoutInflater();
				dialogViewRename = inflater.inflate(R.layout.activity_iconlist, null);
				builder.setView(dialogViewRename);
				ListView lvIconList=dialogViewRename.findViewById(R.id.lvIconList);
				lvIconList.setAdapter(new AdaptorIconList(mActivity,mContext, Translation.translation(mLanguage,info.getChinese(),info.getEnglish())));
				lvIconList.setOnItemClickListener(lvClickIcon);

				dialogRename = builder.show();

			}
			catch (Exception ex){}
		}
	};

	/**
	 * The tapped row index selects the icon: the index is stored as a string against the folder
	 * and its FavoriteStop.iconPool entry is shown in the row. Example: tapping the third icon
	 * stores "2" and shows iconPool[2].
	 */
	AdapterView.OnItemClickListener lvClickIcon=new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
			dialogRename.dismiss();
			int groupIndex=adapter.getSelectedIndex();
			if(groupIndex<0) {
				return;
			}
			FavoriteStop.FavoriteStopFolderInfo info=(FavoriteStop.FavoriteStopFolderInfo)adapter.getItem(groupIndex);
			int r=FavoriteStop.iconPool[index];
			FavoriteStop.setFavoriteStopIcon(info.getFolder(),""+index);
			adapter.setItemIcon(groupIndex,r);
			adapter.notifyDataSetChanged();
		}
	};
	/**
	 * Flips the show-all flag, updates its checkbox and the "All" header visibility, then persists
	 * the new value.
	 */
	View.OnClickListener clickUseAllGroup=new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Button btnUseAll=dialogView.findViewById(R.id.btnAdaptorFavoriteStopFolderUseGroupAll);
			TextView tvHeaderAll= dialogView.findViewById(R.id.tvAdaptorFavoriteStopFolderHeaderUseAll);

			FavoriteStop.bShowAllFavoriteStops=!FavoriteStop.bShowAllFavoriteStops;
			if(FavoriteStop.bShowAllFavoriteStops) {
				btnUseAll.setCompoundDrawablesWithIntrinsicBounds(R.drawable.checkbox24checked, 0, 0, 0);
				tvHeaderAll.setVisibility(View.VISIBLE);
			}
			else {
				btnUseAll.setCompoundDrawablesWithIntrinsicBounds(R.drawable.checkbox24, 0, 0, 0);
				tvHeaderAll.setVisibility(View.GONE);
			}
			showAllGroupIcon(tvHeaderAll);
			FavoriteStop.writeUseAllGroup(FavoriteStop.bShowAllFavoriteStops);
		}
	};

	/**
	 * Flips icon placement, relays out the "All" header and persists the flag;
	 * notifyDataSetChanged lets the rows redraw with the new placement.
	 */
	View.OnClickListener clickIconPosition=new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Button btnIconPos=dialogView.findViewById(R.id.btnAdaptorFavoriteStopFolderIconPosition);
			FavoriteStop.bShowIconOnLeft=!FavoriteStop.bShowIconOnLeft;
			if(FavoriteStop.bShowIconOnLeft)
				btnIconPos.setCompoundDrawablesWithIntrinsicBounds(R.drawable.checkbox24checked, 0,0, 0);
			else
				btnIconPos.setCompoundDrawablesWithIntrinsicBounds(R.drawable.checkbox24, 0,0, 0);

			TextView tvHeaderAll= dialogView.findViewById(R.id.tvAdaptorFavoriteStopFolderHeaderUseAll);
			showAllGroupIcon(tvHeaderAll);
			FavoriteStop.writeIconPosition(FavoriteStop.bShowIconOnLeft);
			adapter.notifyDataSetChanged();
		}
	};

	/**
	 * Flips whether predefined groups are shown, persists it, and rebuilds the adapter's data
	 * before the redraw.
	 */
	View.OnClickListener clickShowDefaultGroup=new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Button btnShowDefaultGroup=dialogView.findViewById(R.id.btnAdaptorFavoriteStopFolderShowDefaultGroup);
			FavoriteStop.bShowDefaultGroup=!FavoriteStop.bShowDefaultGroup;
			if( FavoriteStop.bShowDefaultGroup )
				btnShowDefaultGroup.setCompoundDrawablesWithIntrinsicBounds(R.drawable.checkbox24checked, 0, 0, 0);
			else
				btnShowDefaultGroup.setCompoundDrawablesWithIntrinsicBounds(R.drawable.checkbox24, 0, 0, 0);
			FavoriteStop.writeDefaultGroup( FavoriteStop.bShowDefaultGroup );
			adapter.refresh();//need to update label
			adapter.notifyDataSetChanged();
		}
	};

	/**
	 * Returns true and shows a toast when the group's Chinese alias is a predefined group;
	 * delOrRename only picks the message (0 rename, 1 delete). Any exception returns false.
	 */
	public boolean checkIsDefaultGroup( int index, int delOrRename){
		//0 for rename, 1 for delete
		try{
			FavoriteStop.FavoriteStopFolderInfo info=(FavoriteStop.FavoriteStopFolderInfo)adapter.getItem(index);
			//check whether default group
			String alias=info.getChinese();
			if(Translation.isDefaultGroup(alias)) {
				if (delOrRename == 0)
					ToastCompat.makeText(mContext, Translation.translation(mLanguage, "無法重新命名預設群組", "Default group can't be renamed."), Toast.LENGTH_SHORT).show();
				else if (delOrRename == 1)
					ToastCompat.makeText(mContext, Translation.translation(mLanguage, "無法刪除預設群組", "Default group can't be deleted."), Toast.LENGTH_SHORT).show();
				return true;
			}

		}
		catch (Exception e){}
		return false;
	}
	/**
	 * The second button downloads in import mode and uploads in export mode; in other modes it
	 * does nothing.
	 */
	View.OnClickListener clickUploadDownload=new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if(mDeleteGroup==2) {
				downloadFavoriteStop();
			}
			else if(mDeleteGroup==3) {
				showUploadAlertDialog(mActivity,mContext,mLanguage);
			}
		}
	};
	/**
	 * Asks for a backup ID with an empty box; clickSetIdOk starts the download.
	 */
	public void downloadFavoriteStop(){
		getId(Translation.translation(mLanguage,"確定","OK"),"",
			clickSetIdOk);
	}
	/**
	 * An empty ID shows a hint and starts nothing; otherwise the task runs in download mode with
	 * the typed ID.
	 */
	View.OnClickListener clickSetIdOk=new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			try{
				dialogSetId.dismiss();
				EditText expireddays=dialogViewSetId.findViewById(R.id.edAdaptorFavoriteStopFolderRename);
				String id=expireddays.getText().toString();
				if(!id.isEmpty()){	
					new uploadDownloadFavoriteStopTask(id).execute();
				}
				else
					ToastCompat.makeText(mContext, Translation.translation(mLanguage,"請設定ID","Please set ID") , Toast.LENGTH_LONG).show();
			}
			catch (Exception e){}
		}
	};
	View.OnClickListener clickSetIdCancel=new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			dialogSetId.dismiss();
		}
	};
	/**
	 * Builds an ID-entry dialog from the rename layout with the given OK label, prefill and OK
	 * listener; Cancel always just closes it.
	 */
	public void getId( String btnOk,String idPrompt, View.OnClickListener listener){
		try{
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			LayoutInflater inflater = mActivity.getLayoutInflater();
			dialogViewSetId = inflater.inflate(R.layout.adaptor_favoritestopfolderrename, null);
			builder.setView(dialogViewSetId);
			EditText expireddays=dialogViewSetId.findViewById(R.id.edAdaptorFavoriteStopFolderRename);
			expireddays.setText(idPrompt);
			expireddays.setHint(Translation.translation(mLanguage,"輸入ID","Input ID"));
			expireddays.requestFocus();
			Button buttonOk = dialogViewSetId.findViewById(R.id.btnAdaptorFavoriteStopFolderRenameOk);
			buttonOk.setText(btnOk);
			buttonOk.setOnClickListener(listener);
			Button buttonCancel = dialogViewSetId.findViewById(R.id.btnAdaptorFavoriteStopFolderRenameCancel);
			buttonCancel.setText(Translation.translation(mLanguage,"取消","Cancel"));
			buttonCancel.setOnClickListener(clickSetIdCancel);
			dialogSetId = builder.show();
			Window window = dialogSetId.getWindow();
			// The width is set on the window of the dialog after show() has returned it.
			window.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);//dialog fills the screen width
		}
		catch (Exception e){}
	}
	/**
	 * Not cancelable, so the ID stays on screen until OK is pressed.
	 */
	public void showUploadCompleteMsg(String id){
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setCancelable(false);
		builder.setTitle(Translation.translation(mLanguage,"上傳成功","Upload Complete"));
		builder.setMessage(	Translation.translation(mLanguage,"請記錄以下的ID以供下載時使用\n注意:您所上傳的常用站牌資料僅會在主機中保留兩天!",
															  "Please record the below ID for downloading.\nNote: The backup will keep in server for two days only.")+"\n\n"+id+"\n");
		builder.setPositiveButton(Translation.translation(mLanguage,"確定","OK") , null);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
       	AlertDialog dialog=builder.create();
       	dialog.show();
	}
	/**
	 * Before uploading, shows a notice read from a raw resource with Accept and Reject; if mode
	 * slot 22 already holds "1", the notice is skipped and the upload starts at once.
	 */
	public void showUploadAlertDialog(Activity activity, Context context, String mLanguage){
		try{
			String dontShowAgain= RecentFilterNearStopHint.readRecentMode(22);
			if(dontShowAgain!=null && dontShowAgain.equals("1")){
				new uploadDownloadFavoriteStopTask(null).execute();
				return;
			}
			Resources resources = context.getResources();
			int r=resources.getIdentifier("uploadfavoritestopnote", "raw", context.getPackageName());
			InputStream in=resources.openRawResource(r);
			String titl="";
			String content="";
			// The first line element is passed as the Chinese text and the second as the English
			// text of the notice; if readLine returns null, both stay empty.
			String[] line= FileUtil.readLine(in);
			if(line!=null){
				titl=line[0];
				content=line[1];
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			LayoutInflater inflater = activity.getLayoutInflater();
			builder.setCancelable(false);
			builder.create();
			View v = inflater.inflate(R.layout.adaptor_confirmdialog, null);
			builder.setView(v);
			TextView tvTextIssue=v.findViewById(R.id.tvAdaptorConfirmText);
			tvTextIssue.setText(Translation.translation(mLanguage,titl,content));
			CheckBox checkDontShowAgain=v.findViewById(R.id.cbAdaptorConfigm);
			checkDontShowAgain.setText(Translation.translation(mLanguage,"下次不再顯示","Don't show again"));

			Button buttonAccept = v.findViewById(R.id.btnAdaptorConfirm);
			buttonAccept.setText(Translation.translation(mLanguage,"同意","Accept"));
			// The checkbox is stored as the button's tag so the click handler can read its state.
			buttonAccept.setTag(checkDontShowAgain);
			buttonAccept.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// A checked box writes "1" into slot 22, so later uploads skip this notice.
					if(((CheckBox)((Button)view).getTag()).isChecked())
						RecentFilterNearStopHint.writeRecentMode("1",22);

					dialogUploadAlert.dismiss();
					new uploadDownloadFavoriteStopTask(null).execute();
				}
			});

			Button buttonReject=v.findViewById(R.id.btnAdaptorAction);
			buttonReject.setText(Translation.translation(mLanguage,"不同意","Reject"));
			buttonReject.setVisibility(View.VISIBLE);
			buttonReject.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dialogUploadAlert.dismiss();
				}
			});

			View customTitle = activity.getLayoutInflater().inflate(R.layout.custom_dialog_title_main, null);
			TextView title = customTitle.findViewById(R.id.tvCustomDialogTitleMain);
			title.setText(Translation.translation(mLanguage,"注意","Notice"));
			builder.setCustomTitle(customTitle);

			dialogUploadAlert = builder.show();
		}
		catch (Exception e){}
	}

	/**
	 * Uploads when built with a null ID and downloads when built with an ID; the result string
	 * drives the message in onPostExecute.
	 */
	private class uploadDownloadFavoriteStopTask extends AsyncTask<Void, Void, String> {
		String mId;
		public uploadDownloadFavoriteStopTask(String id){
			mId=id;
		}
		@Override
		protected void onPreExecute(){
			// Shows an indeterminate progress dialog with a transparent background and a custom
			// layout until onPostExecute closes it.
			barProgressDialog = ProgressDialog.show(mContext, null, null, true);
			barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			//set custom layout
			barProgressDialog.setContentView(R.layout.progress_bar);
		}
		@Override 
		protected String doInBackground(Void... params) { 
			String r=null;
			try{				
				String s=null;
				String id=null;
				// Upload creates two zero-padded random numbers in 0..65534 joined by "-", such as
				// "00042-31337", and sends the favorites as a string; download sends a null
				// payload with the typed ID.
				if(mId==null) {
					//create an id and upload the content
					SecureRandom random=new SecureRandom();
					id=String.format("%05d",random.nextInt(65535))+"-"+String.format("%05d",random.nextInt(65535));
					s=FavoriteStop.favoriteStopAsString();
				}
				else
					id=mId;

				// The server key is the first city ID, "-", and the backup ID, so a download must
				// use the same city as its upload.
				r=NotificationHintPicHelper.backupRestoreFavoriteStop(Config.cityId.get(0)+"-"+id, s);
				ReadBusInfoDB.log("BackupRestoreFavoriteStop: "+r);
				// An upload counts as done only when the reply starts with "1", and then returns
				// the new ID; a download fails on a null or empty reply or one starting with "0",
				// and otherwise returns the reply itself.
				if(mId==null) {
					if (r == null || r.isEmpty() || !r.startsWith("1"))
						r = null;
					else
						r=id;
				}
				else if(r==null || r.isEmpty() ||r.startsWith("0"))
					r=null;
				
			}
			catch (Exception e){
				r=null;
			}				
			
			return r;
		} 

		@Override 
		protected void onPostExecute(String r) {
			//if error, dont process data
			try{
				if(barProgressDialog!=null && barProgressDialog.isShowing()) 
					barProgressDialog.dismiss();
			}
			catch (Exception ex){}
			try{
				if(mId==null){
					if(r!=null){
						showUploadCompleteMsg(r);
					}
					else{
						ToastCompat.makeText(mContext, Translation.translation(mLanguage,"上傳失敗", "Upload failed!!")	, Toast.LENGTH_LONG).show();
					}
				}
				else{
					if(r==null)
						ToastCompat.makeText(mContext, Translation.translation(mLanguage,"下載失敗,無此ID", "Download Failed! No ID")	, Toast.LENGTH_LONG).show();
					else{
						FavoriteStop.stringToFavoriteStop(r);
						ToastCompat.makeText(mContext, Translation.translation(mLanguage,"下載成功", "Download Successful!")	, Toast.LENGTH_LONG).show();
					}
				}
				dialog.dismiss();
			}
			catch (Exception e){}
		}									
	}
}
