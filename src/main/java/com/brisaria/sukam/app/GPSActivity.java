package com.brisaria.sukam.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

/**
 * Asks the user to switch GPS on in the location settings, then answers GPSPlugin with the extra
 * isGPSOn, Y or N.
 */
public class GPSActivity extends Activity {

	static final int LOCATION_SETTINGS_REQUEST_CODE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (isGPSOn()) {
			answer();
		} else {
			startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), LOCATION_SETTINGS_REQUEST_CODE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		answer();
	}

	private void answer() {
		Intent result = new Intent();
		result.putExtra("isGPSOn", isGPSOn() ? "Y" : "N");
		setResult(RESULT_OK, result);
		finish();
	}

	private boolean isGPSOn() {
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}
}
