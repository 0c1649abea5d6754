/*
 * Checks and requests three runtime permissions: fine location, external storage writes and
 * drawing over other apps. Each method returns true when the permission is already held, the
 * platform level needs no request, or an exception is caught. It returns false after starting a
 * request, so the caller continues only on true and handles the answer in its result callback
 * using the request code. showDisplayOverOtherAppAlertMessage first shows a non-cancelable
 * explanation dialog, and its button then calls requestDisplayOverOthersPermission. The dialog,
 * activity and context are kept in instance fields that the click listener reads.
 */
package com.calretro.busquerysystemwdc;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class GetPermission {
	/**
	 * Request codes that the caller matches in its permission or activity result callback.
	 */
	public static final int PERMISSIONS_REQUEST_CODE_LOCATION=101;
	private final int PERMISSIONS_REQUEST_CODE_WAKEUP=102;
	
	public static final int PERMISSIONS_REQUEST_WRITE_STORAGE=105;
	
	
    /**
     * Set by showDisplayOverOtherAppAlertMessage and read later inside the button listener, when
     * the dialog is clicked.
     */
    private Context mContext;
    private Activity mActivity;
    /* 確認對話盒 */
	private Dialog dialogConfirm;
    
    /**
     * Checks only fine location. Above API 30 it requests coarse location together with fine,
     * which lets the user grant approximate location instead.
     */
    public boolean checkPermission(Context context,Activity activity){
    	try{
    		int currentapiVersion = android.os.Build.VERSION.SDK_INT;
    		if (ContextCompat.checkSelfPermission(context,
                    Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {
		        if(currentapiVersion > 30){
		        	//Request permission 
				    ActivityCompat.requestPermissions(activity,
				             	new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION ,android.Manifest.permission.ACCESS_COARSE_LOCATION }, 
				             	PERMISSIONS_REQUEST_CODE_LOCATION);
	
		        } else {
		        	//Request permission 
				    ActivityCompat.requestPermissions(activity,
				             	new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION} , 
				             	PERMISSIONS_REQUEST_CODE_LOCATION);
	
		        }
		        return false;
		    }
    	} catch(Exception e){
    		e.printStackTrace();
    	}
    	return true;
    }
    /**
     * A null requestCode falls back to PERMISSIONS_REQUEST_WRITE_STORAGE (105). Exceptions are
     * swallowed and reported as true.
     */
    public boolean requestWriteExternalStorage(Context context,Activity activity,Integer requestCode){
    	try{
    		if (ContextCompat.checkSelfPermission(context,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
    			//Request permission 
		    	ActivityCompat.requestPermissions(activity,
		             	new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
		             	requestCode==null?PERMISSIONS_REQUEST_WRITE_STORAGE:requestCode.intValue());
		    	return false;
		    }
    	} catch(Exception e){
    		
    	}
    	return true;
    }
    /**
     * From API 23 the overlay permission cannot be requested through a dialog. The method opens
     * the system settings screen for this package, and the outcome arrives in onActivityResult
     * with requestCode. Below API 23 the method returns true without any request.
     */
    public boolean requestDisplayOverOthersPermission(final Activity activity,Context context,int requestCode){
    	try{
    		if (Build.VERSION.SDK_INT >= 23) {
    			if (!Settings.canDrawOverlays(context)) {
    				Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
    			            Uri.parse("package:" + ShowEventAndMotcSourceType.getPackageName(context)));
		
    				activity.startActivityForResult(intent, requestCode);
    				return false;
		
    			} else {
    				
    				return true;
		        }
    		} else {
    			return true;
    		}
    	} catch(Exception e){
    		
    	}
    	return true;
    }
    /**
     * Shows the explanation only when the overlay permission is missing, from API 23 up. Returning
     * false tells the caller to wait, because the permission can only be granted later on the
     * settings screen.
     */
    public boolean showDisplayOverOtherAppAlertMessage(Context context,final Activity activity,String lan,final int requestCode){
    	try{
    		mContext=context;
        	mActivity=activity;
        	if (Build.VERSION.SDK_INT >= 23) {
    			if (!Settings.canDrawOverlays(mContext)) {
    				AlertDialog.Builder ConfirmDialog = new AlertDialog.Builder(mContext);
    		    	LayoutInflater inflaterConfirm = activity.getLayoutInflater();
    		        // The dialog cannot be cancelled, so the confirm button is the only way to
    		        // close it.
    		        ConfirmDialog.setCancelable(false);
    		        ConfirmDialog.create();
    		        View ConfirmDialogRow=inflaterConfirm.inflate(R.layout.adaptor_confirmdialog, null);
    		        ConfirmDialog.setView(ConfirmDialogRow);
    		        String str=Translation.translation(lan,"請開啟允許顯示在其它應用程式上層權限 否則無法使用本功能,開啟後若無法正常動作 ,請重開App,然後再執行原先想要的功能即可","Please turn on the permission to display over other Apps. Otherwise the function will not work. After turn on permission, please restart this App.");
    		        TextView tvAdaptorConfirmText=(TextView) ConfirmDialogRow.findViewById(R.id.tvAdaptorConfirmText);
    		        tvAdaptorConfirmText.setText(str);
		
    		        CheckBox cbAdaptorConfigm=(CheckBox) ConfirmDialogRow.findViewById(R.id.cbAdaptorConfigm);
    		        cbAdaptorConfigm.setText(Translation.translation(lan, "下次不再顯示", "Never show again"));
    		        // The checkbox is hidden, so the button is the only control the user sees.
    		        cbAdaptorConfigm.setVisibility(View.GONE);
    		        Button btnAdaptorConfirm=(Button) ConfirmDialogRow.findViewById(R.id.btnAdaptorConfirm);
    		        btnAdaptorConfirm.setText(Translation.translation(lan, "我瞭解了", "I understand that"));
    		        
    		        btnAdaptorConfirm.setTag(cbAdaptorConfigm);
		
    		        btnAdaptorConfirm.setOnClickListener(new View.OnClickListener() {
    		        	@Override
    		        	public void onClick(View v) {
    		        		CheckBox cb=(CheckBox)((Button)v).getTag();
    		        		
    		            	// Dismisses the dialog before opening the settings screen, passing
    		            	// along the request code captured from this call.
    		            	dialogConfirm.dismiss();
    		            	requestDisplayOverOthersPermission(mActivity,mContext,requestCode);
    		        	}
    		        });
		
    		        LayoutInflater inflatertitle = activity.getLayoutInflater();
    		        View ConfirmDialogTitle=inflatertitle.inflate(R.layout.custom_dialog_title_main, null);
    		        TextView tvCustomDialogTitleMain=(TextView) ConfirmDialogTitle.findViewById(R.id.tvCustomDialogTitleMain);
    		        tvCustomDialogTitleMain.setText(Translation.translation(lan, "注意", "Notice"));
		
    		        ConfirmDialog.setCustomTitle(ConfirmDialogTitle);
		
    		        // Kept in a field so the click listener can dismiss this exact dialog.
    		        dialogConfirm=ConfirmDialog.show();
		
    				return false;
		
    			} else {
    				return true;
		        }
    		} else {
    			return true;
    		}
    	} catch(Exception e){
    		
    	}
    	return true;
    }
}
