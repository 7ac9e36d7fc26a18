package com.brisaria.sukam.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.IBinder;

/**
 * Started at launch when Constants.PERIODIC_LOCATION_SERVICES_REQUIRED is set. The plug-ins then
 * read the device's location through its locationManager.
 */
public class LocationService extends Service {

	public static LocationManager locationManager;

	@Override
	public void onCreate() {
		super.onCreate();
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
