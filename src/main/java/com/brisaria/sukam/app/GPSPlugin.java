/*
 * Bridges a Cordova page to Android location settings: execute dispatches on the action name,
 * promptGPS opens GPSActivity for a result, and gpsMode and checkGPSEnabled answer at once from
 * the LocationManager. For promptGPS the callback is kept open with a NO_RESULT reply, and
 * onActivityResult answers later through the callback saved in the context field. That field must
 * therefore still hold the prompt's callback when the activity returns.
 */
package com.brisaria.sukam.app;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONException;

public class GPSPlugin extends CordovaPlugin {
	/**
	 * Holds the latest callback from execute, and onActivityResult replies through it, so another
	 * call made before the activity returns changes where that reply goes.
	 */
	protected CallbackContext context;
	PluginResult.Status SUCCESS = PluginResult.Status.OK;
	protected static final int ERROR_USER_DISAGREED = 4;


	public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {
		context = callbackContext;
		if (action.equalsIgnoreCase("promptGPS")) {
			try {
				Context ctx = cordova.getActivity().getApplicationContext();
				Intent intent = new Intent(ctx, GPSActivity.class);
				// Passing this makes Cordova deliver the finished activity to onActivityResult
				// below.
				cordova.startActivityForResult(this, intent, 0);
				PluginResult r = new PluginResult(PluginResult.Status.NO_RESULT);
				// Keeping the callback open lets the OK result sent from onActivityResult reach
				// the same JavaScript callback.
				r.setKeepCallback(true);
				callbackContext.sendPluginResult(r);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else if (action.equalsIgnoreCase("gpsMode")) {
			boolean gps_enabled=false;
			int mode=0;
			LocationManager lm = (LocationManager)cordova.getActivity().getSystemService(Context.LOCATION_SERVICE); 
		
			try {
				// A device with no GPS provider counts as enabled and gets a plain OK with no
				// mode.
				if(lm.getAllProviders().contains(LocationManager.GPS_PROVIDER)){
					 mode = getLocationMode();
					 gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
			    }else{
			    	gps_enabled = true;
			    }
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			//check gps provider enabled
			if(gps_enabled){
				PluginResult gpsresult = new PluginResult(PluginResult.Status.OK);
				callbackContext.sendPluginResult(gpsresult);
			}else{
				PluginResult pluginResult;
				 pluginResult = new PluginResult(PluginResult.Status.ERROR);
			     // When GPS is off the reply is still OK, carrying the location mode as text, for
			     // example "0" when getLocationMode found no setting.
			     callbackContext.sendPluginResult(new PluginResult(this.SUCCESS, mode+""));

			}
		}else if(action.equals("checkGPSEnabled")){
			boolean gps_enabled=false;
			LocationManager lm = (LocationManager)cordova.getActivity().getSystemService(Context.LOCATION_SERVICE); 

			try {
				// With no GPS provider, or on any exception, the flag stays false and the reply is
				// "NETWORK".
				if(lm.getAllProviders().contains(LocationManager.GPS_PROVIDER)){
					 gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
			    }
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			//check gps provider enabled
			if(gps_enabled){
			    callbackContext.sendPluginResult(new PluginResult(this.SUCCESS,"GPS"));

			}else{
				 callbackContext.sendPluginResult(new PluginResult(this.SUCCESS, "NETWORK"));

			}
		
		}
		 return true;
	 }
	
	public int getLocationMode(){
		int mode = 0;
		try {
			   mode = Settings.Secure.getInt(cordova.getActivity().getApplicationContext().getContentResolver(), 
			      Settings.Secure.LOCATION_MODE);
			  } catch (Settings.SettingNotFoundException e) {

			  }
		return mode;
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		try{
			super.onActivityResult(requestCode, resultCode, data);
			// With no returned intent the answer defaults to "Y", and if the intent has no extras
			// the exception path below also sends "Y".
			String result="Y";
			if(data!=null){
				Bundle newExtras=data.getExtras();	
				//read the isGPSOn value returned by GPSActivity
				result=newExtras.getString("isGPSOn");
			}
			context.sendPluginResult(new PluginResult(PluginResult.Status.OK,result));
		}catch(Exception e){
			context.sendPluginResult(new PluginResult(PluginResult.Status.OK,"Y"));
			e.printStackTrace();
		}
	}
}
