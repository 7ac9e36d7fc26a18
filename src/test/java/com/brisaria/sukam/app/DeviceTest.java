package com.brisaria.sukam.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.acra.ACRA;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Camera, GPS and location, device details, encryption, crash reports and settings. */
public class DeviceTest extends LaunchedApp {

	@After
	public void periodicLocationOff() {
		Constants.PERIODIC_LOCATION_SERVICES_REQUIRED = false;
	}

	private LocationManager locationManager() {
		return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	}

	private void gps(boolean on) {
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
	}

	private Location lastLocation() {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(28.61);
		location.setLongitude(77.2);
		location.setAccuracy(5);
		location.setAltitude(216);
		location.setTime(1765960000000L);
		shadowOf(locationManager()).simulateLocation(location);
		return location;
	}

	/**
	 * The device's media scanner, which Robolectric lacks: a capture intent's file address is scanned
	 * when the app targets an SDK before 30. It answers the scanned file's address.
	 */
	public static class MediaScanner extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	private CameraActivity camera(String selfi) throws Exception {
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		CallbackContext callback = call(new GCMPlugin(), "camera", "", selfi);
		Intent started = shadowOf(project).getNextStartedActivity();
		assertEquals(CameraActivity.class.getName(), started.getComponent().getClassName());
		CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, started).setup().get();
		assertTrue(CameraActivity.callbackContext == callback);
		return camera;
	}

	@Test
	public void cameraAnswersTheCompressedPhoto() throws Exception {
		CameraActivity camera = camera("true");
		ShadowActivity.IntentForResult capture = shadowOf(camera).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
		assertEquals(1, capture.intent.getIntExtra("android.intent.extras.CAMERA_FACING", -1));

		File photo = new File(((Uri) capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		ImageIO.write(new BufferedImage(3000, 2000, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		shadowOf(camera).receiveResult(capture.intent, Activity.RESULT_CANCELED, null);
		assertTrue(CameraActivity.callbackContext.results.isEmpty());
		assertFalse(camera.isFinishing());

		shadowOf(camera).receiveResult(capture.intent, Activity.RESULT_OK, null);
		File compressed = new File(answer(CameraActivity.callbackContext));
		BufferedImage small = ImageIO.read(compressed);
		assertEquals(1080, small.getWidth());
		assertEquals(720, small.getHeight());
		assertTrue(camera.isFinishing());

		CameraActivity rear = camera("false");
		Intent rearCapture = shadowOf(rear).getNextStartedActivityForResult().intent;
		assertEquals(0, rearCapture.getIntExtra("android.intent.extras.CAMERA_FACING", -1));

		Uri rearPhoto = rearCapture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "jpg", new File(rearPhoto.getPath()));
		rear.new LoadImagesFromSDCard().execute();
		assertEquals(rearPhoto.toString(), answer(CameraActivity.callbackContext));
	}

	/** promptGPS through GPSActivity and the location settings, switched on there or not. */
	private String promptGPS(boolean switchedOn) throws Exception {
		gps(false);
		CallbackContext callback = call(new GPSPlugin(), "promptGPS");
		assertEquals(PluginResult.Status.NO_RESULT, callback.results.get(0).getStatus());
		ShadowActivity.IntentForResult prompt = shadowOf(project).getNextStartedActivityForResult();
		ActivityController<GPSActivity> controller = Robolectric.buildActivity(GPSActivity.class, prompt.intent).setup();
		GPSActivity gpsActivity = controller.get();
		ShadowActivity.IntentForResult settings = shadowOf(gpsActivity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
		gps(switchedOn);
		shadowOf(gpsActivity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
		assertTrue(gpsActivity.isFinishing());
		shadowOf(project).receiveResult(prompt.intent, shadowOf(gpsActivity).getResultCode(), shadowOf(gpsActivity).getResultIntent());
		return callback.results.get(1).getMessage();
	}

	@Test
	public void gpsPluginPromptsAndReportsTheGpsState() throws Exception {
		assertEquals("N", promptGPS(false));
		assertEquals("Y", promptGPS(true));

		gps(true);
		CallbackContext onAlready = call(new GPSPlugin(), "promptGPS");
		GPSActivity answered = Robolectric.buildActivity(GPSActivity.class, shadowOf(project).getNextStartedActivityForResult().intent).setup().get();
		assertEquals("Y", shadowOf(answered).getResultIntent().getStringExtra("isGPSOn"));
		assertTrue(answered.isFinishing());

		PluginResult mode = call(new GPSPlugin(), "gpsMode").results.get(0);
		assertEquals(PluginResult.Status.OK, mode.getStatus());
		assertEquals(null, mode.getMessage());
		assertEquals("GPS", answer(call(new GPSPlugin(), "checkGPSEnabled")));

		gps(false);
		int locationMode = Settings.Secure.getInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, 0);
		assertEquals(String.valueOf(locationMode), answer(call(new GPSPlugin(), "gpsMode")));
		assertEquals("NETWORK", answer(call(new GPSPlugin(), "checkGPSEnabled")));
	}

	private void gcmPluginLocationActions(Location last) throws Exception {
		gps(true);
		assertEquals(PluginResult.Status.OK, call(new GCMPlugin(), "isGPSEnabled").results.get(0).getStatus());
		assertEquals("GPS", answer(call(new GCMPlugin(), "Status")));
		assertEquals("28.61~77.2~5.0~216.0", answer(call(new GCMPlugin(), "getGPS")));
		assertEquals(String.valueOf(last.getTime()), answer(call(new GCMPlugin(), "netDate")));
		gps(false);
		assertEquals(PluginResult.Status.ERROR, call(new GCMPlugin(), "isGPSEnabled").results.get(0).getStatus());
		assertEquals("NETWORK", answer(call(new GCMPlugin(), "Status")));
	}

	@Test
	public void gcmPluginReadsTheLocationWithAndWithoutLocationService() throws Exception {
		Location last = lastLocation();
		gcmPluginLocationActions(last);

		Constants.PERIODIC_LOCATION_SERVICES_REQUIRED = true;
		ApplicateProject second = Robolectric.buildActivity(ApplicateProject.class).setup().get();
		assertEquals(DownloadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		Intent locationService = shadowOf(app).getNextStartedService();
		assertEquals(LocationService.class.getName(), locationService.getComponent().getClassName());
		Robolectric.buildService(LocationService.class, locationService).create();
		project = second;
		gcmPluginLocationActions(last);
	}

	@Test
	public void userIsKeptAndTheLastLocationIsSent() throws Exception {
		lastLocation();
		CallbackContext callback = call(new GCMPlugin(), "user", "asha", "secret", "30 min", "account", "key", "photos", "https://blobs.example/");
		assertEquals("User Location Updated!!", answer(callback));
		assertEquals("asha", CommonUtilities.USER_ID);
		assertEquals("secret", CommonUtilities.PASS_ID);
		assertEquals("photos", CommonUtilities.Container);
		assertEquals("30", DownloadService.timeOut);
		await(() -> server.received.stream().anyMatch(r -> "userLocationUpdate".equals(r.get("action"))));
		Map<String, String> update = server.received.stream().filter(r -> "userLocationUpdate".equals(r.get("action"))).findFirst().get();
		assertEquals("asha", update.get("user"));
		assertEquals("28.61", update.get("latitude"));
		assertEquals("77.2", update.get("longitude"));
		assertEquals("1765960000000", update.get("lastLocationTime"));
	}

	@Test
	public void deviceDetailsAnswerTheTwelveKeys() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("358240051111110");
		JSONObject details = new JSONObject(answer(call(new GCMPlugin(), "getdeviceDetails")));
		assertEquals(12, details.length());
		assertEquals(Build.MODEL, details.getString("model"));
		assertEquals(Build.MANUFACTURER, details.getString("deviceMan"));
		assertEquals(Build.VERSION.SDK_INT, details.getInt("sdkVersion"));
		assertEquals("1.0", details.getString("appVersion"));
		assertEquals("Yes", details.getString("gpsStatus"));
		assertEquals("358240051111110", details.getString("IMEI"));
		assertTrue(details.getString("ramMemory").matches("[\\d.,]+ (KB|MB|GB|TB)"));
		assertTrue(details.getString("gbTotal").matches("[\\d.,]+ (Bytes|KB|MB|GB)"));

		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
		JSONObject withoutPhoneState = new JSONObject(answer(call(new GCMPlugin(), "getdeviceDetails")));
		assertEquals("NA", withoutPhoneState.getString("IMEI"));
		assertEquals(details.getString("gbTotal"), withoutPhoneState.getString("gbTotal"));
	}

	private String decrypt(String text) throws Exception {
		byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(Constants.CRENDENTIAL_ENCRYPKEY.getBytes("UTF-8")), 16);
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
		return new String(cipher.doFinal(java.util.Base64.getDecoder().decode(text)), "UTF-8");
	}

	@Test
	public void encryptedDataDecryptsBackWithTheKey() throws Exception {
		String first = answer(call(new GCMPlugin(), "getEncryptedData", "asha:secret"));
		String second = answer(call(new GCMPlugin(), "getEncryptedData", "ravi:secret"));
		assertEquals("asha:secret", decrypt(first));
		assertNotEquals(first, second);
	}

	@Test
	public void crashReportsCarryTheUserName() throws Exception {
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() == ACRA.getErrorReporter());
		assertEquals(PluginResult.Status.OK, call(new GCMPlugin(), "userNameInCrashReport", "asha").results.get(0).getStatus());
		assertEquals("asha", ACRA.getErrorReporter().getCustomData("userName"));
	}

	@Test
	public void networkStatusAndSettingsRedirects() throws Exception {
		assertEquals("true", answer(call(new GCMPlugin(), "checkNetworkStatus")));
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals("false", answer(call(new GCMPlugin(), "checkNetworkStatus")));
		assertTrue(call(new GCMPlugin(), "networkStrength").results.isEmpty());
		assertTrue(call(new GCMPlugin(), "getRamDetails").results.isEmpty());

		call(new GCMPlugin(), "redirectToSettings");
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
		call(new GCMPlugin(), "dateSettingRedirect");
		assertEquals(Settings.ACTION_DATE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
		call(new GCMPlugin(), "redirectToAppStore");
		assertEquals("market://details?id=com.brisaria.sukam.app", shadowOf(app).getNextStartedActivity().getDataString());
	}
}
