/*
 * Serves as the native side of a Cordova bridge: execute takes an action name and an argument
 * array from JavaScript and picks a branch by that name. Each branch either replies at once
 * through the callback context, hands work to other components (JobsQueue for record jobs,
 * DownloaderQueue for downloads, Database for stored rows), or calls Android system services for
 * location, network, device and settings. Some branches return early; the rest fall through to
 * code that stores the callback context in a field and handles the "user" action. That action
 * fills static credential fields and, when online, starts registerTimerTask, which posts the last
 * known location to the server and replies through the stored field. The static addMessage helper
 * turns incoming message text into a JSON object, whether or not the text is itself JSON.
 */
package com.brisaria.sukam.app;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Debug;
import android.os.Environment;
import android.telephony.CellInfoGsm;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.brisaria.client.db.Database;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.acra.ACRA;
import org.apache.commons.lang.StringUtils;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs as a CordovaPlugin, so the inherited cordova field gives each branch the host activity and
 * its contexts; the callback field and mRegisterTask belong to this plugin instance.
 */
public class GCMPlugin extends CordovaPlugin {

    private static final String LOG_TAG = "TTS";
    /**
     * Holds the context of the most recent execute call that reached the end of the method;
     * registerTimerTask reads this field when its background work finishes, not the context of the
     * call that started it.
     */
    private CallbackContext callbackContext;
    private CallbackContext startupCallbackContext;
    private static JSONArray messages = new JSONArray();
    private static final int STOPPED = 0;
    private static final int INITIALIZING = 1;
    private static final int STARTED = 2;
    /**
     * References the location-upload task while it runs; onPostExecute sets it back to null.
     */
    AsyncTask<Void, Void, Void> mRegisterTask;
    private int state = STOPPED;
    /**
     * Short aliases for the two result statuses used most by the branches below.
     */
    PluginResult.Status SUCCESS = PluginResult.Status.OK;
    PluginResult.Status ERROR = PluginResult.Status.ERROR;
    /**
     * Receiving push messages
     */
    private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String msg = intent.getExtras().getString("message");

        }
    };

    /**
     * Most actions are matched with equalsIgnoreCase, but notificationXml, isGPSEnabled,
     * redirectToSettings, Status, netDate, redirectToAppStore, checkNetworkStatus, latestUpdate,
     * latestUpdateRequired and fetchAppsJob need exact case. Returns true except in the "user"
     * branch when offline; several branches send no plugin result at all, so the JavaScript side
     * gets no reply for them.
     */
    public boolean execute(String action, JSONArray args,
            CallbackContext callbackContext) {

        if (action.equalsIgnoreCase("saveInventoryXML")) {

            boolean result = true;

            try {

                // Argument positions 0 to 11 must follow this order exactly, because each key
                // takes the argument at the same index; fewer than twelve arguments makes args.get
                // throw, which the catch below reports as an ERROR result.
                String[] keySet = {"details", "targetUrl", "postParametrName",
                    "imageURIAttribute", "date", "isEditalbeNode", "currDate",
                    "upChoice", "nodeID", "userName", "categoryName", "logCategory"};

                JSONObject json = new JSONObject();

                for (int i = 0; i < keySet.length; i++) {
                    // Each value is stored in string form, so a JSON null argument becomes the
                    // text "null" and a number becomes its decimal text.
                    json.put(keySet[i], args.get(i).toString());
                }

                // Replaces the string form of isEditalbeNode (index 5) with the raw Boolean; if
                // argument 5 is not a JSON boolean the cast throws ClassCastException and the
                // request ends in the ERROR reply.
                json.put(keySet[5], (Boolean) args.get(5));
                json.put("methodName", "serializeData");

                // postType is the value passed at index 2, the same value stored under
                // postParametrName.
                String postType = args.get(2).toString();
                String upChoice = args.get(7).toString();
                String nodeID = args.get(8).toString();
                String details = args.get(0).toString();

                // Because the id was read with toString, a JSON null arrives here as "null" and is
                // treated like an empty id; a real id is kept unchanged.
                if ((nodeID != null) && !nodeID.equals("") && !nodeID.equals("null")) {

                } else {
                    // Without a usable id the record gets the current epoch milliseconds as its
                    // id, written as a decimal string.
                    nodeID = System.currentTimeMillis() + "";
                }

                // The request id and the node id are the same value, so later jobs can find this
                // record by the id the caller passed or by the generated one.
                json.put("postReqID", nodeID);
                // Every new record starts as pending with placeholder reason and blob-upload
                // fields; nothing in this branch changes them later.
                json.put("postStatus", "Pending");
                json.put("postReason", "N/A");
                json.put("postBlobUpload", "false");
                json.put("postBlobUploadURL", "N/A");

                boolean postImmediately = false;

// Post immediately when online and the send option was chosen
                if (isOnline()) {

                    // Only the "Send" choice (any case) while isOnline is true leads to an
                    // immediate post; any other choice, or no connection, leaves the record only
                    // in the queue.
                    if (upChoice.equalsIgnoreCase("Send")) {

                        postImmediately = true;

                        // Marks the record as engaged, with the current epoch milliseconds, before
                        // it is queued, so the queued copy already carries these fields.
                        json.put("engageStatus", "Y");
                        json.put("engagedAt", "" + System.currentTimeMillis());

                    }
                }

                // The record is queued in every case that reaches this line, and before the
                // immediate post starts, so it exists even if that post does not happen.
                JobsQueue.addJob(json);

                if (postImmediately) {
                    // Hands the same JSON object to the asynchronous poster together with the post
                    // type and the final id (given or generated).
                    ImmediatePostHelper iph = new ImmediatePostHelper();
                    iph.postAsync(json, postType, nodeID);
                }

                if (result) {
                    callbackContext.sendPluginResult(new PluginResult(
                            PluginResult.Status.OK));
                } else {
                    callbackContext.sendPluginResult(new PluginResult(ERROR,
                            "Failed to Send Data! Pls Try again"));
                }
            } catch (Exception e) {
                // Any failure above, such as a missing argument or a bad cast, reports ERROR to
                // JavaScript, but execute still returns true.
                e.printStackTrace();
                callbackContext.sendPluginResult(new PluginResult(ERROR,
                        "Failed to Send Data! Pls Try again"));
            }
            return result;
        } else if (action.equalsIgnoreCase("deleteLogs")) {

            boolean result = true;
            try {

                JSONObject deleteJson = new JSONObject();

                deleteJson.put("methodName", "deleteSelectedNodes");
                deleteJson.put("reqIdList", args.get(1).toString());

                // Queues the delete job and sends no plugin result; a failure is only printed.
                JobsQueue.addJob(deleteJson);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        } else if (action.equalsIgnoreCase("download")) {
            // Arguments are file name, download URL and target directory, in that order.
            boolean result = true;

            try {
                String fileName = args.getString(0);
                String url = args.getString(1);
                String targetFilePath = args.getString(2);

                FileDownloadData fd = new FileDownloadData();

                fd.setFileName(fileName);
                fd.setTargetDirectory(targetFilePath);
                fd.setUrl(url);

                // The reply below goes out as soon as the job is queued, not when the download
                // finishes.
                DownloaderQueue.addJob(fd);

                PluginResult.Status status = PluginResult.Status.OK;
                // The reply is the plain concatenation of directory and name, so the directory
                // must end with a separator, e.g. "/sdcard/app/" + "a.jpg" gives
                // "/sdcard/app/a.jpg".
                callbackContext.sendPluginResult(new PluginResult(status,
                        targetFilePath + fileName));

            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;

        } else if (action.equalsIgnoreCase("removeCorruptedImage")) {
            // Queues a fresh download of a file, with the URL first; the argument order differs
            // from the download action.
            boolean result = true;
            String url = null;
            String fileName = null;
            String targetFilePath = null;
            String filesize = null;
            try {

                url = args.getString(0);
                fileName = args.getString(1);
                targetFilePath = args.getString(2);
                filesize = args.getString(3);

                try {
                    File file = new File(targetFilePath);
                    // The third argument is a full file path and is cut to its parent directory,
                    // e.g. "/sdcard/app/a.jpg" becomes "/sdcard/app"; a path with no parent yields
                    // null.
                    targetFilePath = file.getParent();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                FileDownloadData fd = new FileDownloadData();

                fd.setFileName(fileName);
                fd.setTargetDirectory(targetFilePath);
                fd.setUrl(url);
                // Unlike the download action, this job also carries the expected file size as
                // given by the caller.
                fd.setFilesize(filesize);

                DownloaderQueue.addJob(fd);

                PluginResult.Status status = PluginResult.Status.OK;
                callbackContext.sendPluginResult(new PluginResult(status,
                        "SUCCESS"));

            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        } else if (action.equalsIgnoreCase("size")) {

            try {
                String location = args.getString(0);
                if (location.contains("file://")) {
                    location = location.replace("file://", "");
                }
                File f = new File(location);
                // File.length returns 0 for a missing file, so the caller gets "0" both for a
                // missing file and for an empty one.
                long length = f.length();
                callbackContext.sendPluginResult(new PluginResult(SUCCESS, ""
                        + length));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (action.equalsIgnoreCase("check")) {
            try {
                String url = args.getString(0);
                PluginResult.Status status = PluginResult.Status.OK;
                // Replies with the text "true" or "false", as reported by DownloadService for this
                // URL.
                boolean isDownloaded = DownloadService.isDownloaded(url);
                callbackContext.sendPluginResult(new PluginResult(status, ""
                        + isDownloaded));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        } else if (action.equalsIgnoreCase("checkongoingdownload")) {
            try {
                // Argument 0 is JSON text that must hold a "path" entry; the same object is
                // returned with currSize added and path normalised.
                JSONObject downloadObject = new JSONObject(args.getString(0));
                String filepath = downloadObject.getString("path");
                if (filepath.contains("file://")) {
                    filepath = filepath.replace("file://", "");
                }
                long length = new File(filepath).length();
                downloadObject.put("currSize", length);
                downloadObject.put("path", filepath);
                callbackContext.sendPluginResult(new PluginResult(SUCCESS,
                        downloadObject.toString()));
            } catch (Exception e) {
                e.printStackTrace();
                // Any error still replies with status OK, but with the text "null", so the caller
                // must test for that string rather than for an error status.
                callbackContext.sendPluginResult(new PluginResult(SUCCESS,
                        "null"));
            }
        } else if (action.equalsIgnoreCase("queuesize")) {
            try {
                PluginResult.Status status = PluginResult.Status.OK;
                // Reports the size of DownloadService.downloadHistory as decimal text.
                callbackContext.sendPluginResult(new PluginResult(status, ""
                        + DownloadService.downloadHistory.size()));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        } else if (action.equalsIgnoreCase("deleteNotificationFile")) {
            try {
                String contentType = args.getString(0);
                String contentName = args.getString(1);
                String clientFolderName = args.getString(2);


                // Builds external storage root / client folder / content type / content name, e.g.
                // root + "/client/video/a.mp4".
                String filepath = Environment.getExternalStorageDirectory().getPath() + "/"
                        + clientFolderName + "/" + contentType + "/" + contentName;

                try {
                    File file = new File(filepath);
                    if (file != null && file.exists()) {
                        // Deletes only an existing file; no plugin result is sent whether or not
                        // anything was deleted.
                        file.delete();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (action.equals("notificationXml")) {
            try {
                // Passes argument 0 to DownloadService unchanged and sends no reply.
                DownloadService.notificationConfig(args.getString(0));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (action.equalsIgnoreCase("getNotfFilePath")) {

            try {
                // Replies with the external storage root followed by a slash.
                String filepath = Environment.getExternalStorageDirectory().getPath() + "/";

                if (filepath != null) {
                    callbackContext.sendPluginResult(new PluginResult(SUCCESS,
                            filepath + ""));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (action.equalsIgnoreCase("camera")) {

            try {
                if (args != null && args.length() != 0) {
                    // The selfie flag is read from index 1; index 0 is not used. Any case of
                    // "true" turns selfie mode on, and any other value turns it off.
                    String selfiMode = args.getString(1);
                    if (selfiMode != null && selfiMode.equalsIgnoreCase("true")) {
                        CameraActivity.setSelfiMode(true);
                    } else {
                        CameraActivity.setSelfiMode(false);
                    }
                }
            } catch (Exception e) {
                // If index 1 is missing, getString throws and selfie mode is forced off before the
                // camera starts.
                CameraActivity.setSelfiMode(false);
                e.printStackTrace();
            }
            try {
                Intent intent = new Intent(
                        cordova.getActivity(),
                        CameraActivity.class);
                // The static callback and activity are set before the activity starts, so
                // CameraActivity can answer this call itself; this branch sends no result of its
                // own.
                CameraActivity.callbackContext = callbackContext;
                CameraActivity.mActivity = cordova.getActivity();
                cordova.getActivity().startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        } else if (action.equalsIgnoreCase("messages")) {
        } else if (action.equals("isGPSEnabled")) {
            boolean gps_enabled = false;
            LocationManager manager = (LocationManager) cordova.getActivity().getSystemService(Context.LOCATION_SERVICE);
            try {
                // A device without a gps provider counts as enabled, so the reply is OK; it is
                // ERROR only when a gps provider exists and is switched off.
                if (manager.getAllProviders().contains("gps")) {
                    gps_enabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                } else {
                    gps_enabled = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            PluginResult gpsresult;
            if (gps_enabled) {
                gpsresult = new PluginResult(PluginResult.Status.OK);
            } else {
                gpsresult = new PluginResult(PluginResult.Status.ERROR);
            }
            callbackContext.sendPluginResult(gpsresult);
        } else if (action.equals("redirectToSettings")) {
            // Opens the location settings screen and sends no reply.
            launchGpsSettings();
        } else if (action.equals("Status")) {
            boolean gps_enabled = false;
            LocationManager manager = (LocationManager) cordova.getActivity().getSystemService(Context.LOCATION_SERVICE);
            try {
                // Unlike isGPSEnabled, a device with no gps provider is reported as "NETWORK";
                // both answers use status OK.
                if (manager.getAllProviders().contains("gps")) {
                    gps_enabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (gps_enabled) {
                callbackContext.sendPluginResult(new PluginResult(SUCCESS,
                        "GPS"));
            } else {
                callbackContext.sendPluginResult(new PluginResult(SUCCESS,
                        "NETWORK"));

            }
        } else if (action.equals("netDate")) {
            try {
                // get the time of the last known location
                Location location = null;
                // Takes the location manager from LocationService when periodic location updates
                // are on, otherwise the system one; in both cases a GPS fix is preferred and the
                // network provider is the fallback.
                if (Constants.PERIODIC_LOCATION_SERVICES_REQUIRED) {
                    if (LocationService.locationManager.getAllProviders().contains("gps")) {
                        location = LocationService.locationManager.getLastKnownLocation("gps");
                    }
                    if (location == null && LocationService.locationManager.getAllProviders().contains("network")) {
                        location = LocationService.locationManager.getLastKnownLocation("network");
                    }
                } else {
                    LocationManager locationManager = (LocationManager) cordova.getActivity().getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
                    if (locationManager.getAllProviders().contains("gps")) {
                        location = locationManager.getLastKnownLocation("gps");
                    }
                    if (location == null && locationManager.getAllProviders().contains("network")) {
                        location = locationManager.getLastKnownLocation("network");
                    }
                }

                if (location != null) {
                    // Location.getTime gives the fix time in UTC milliseconds since the epoch;
                    // when no fix exists nothing is sent back.
                    long netwrkTm = location.getTime();
                    callbackContext.sendPluginResult(new PluginResult(SUCCESS,
                            netwrkTm + ""));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (action.equalsIgnoreCase("getdeviceID")) {


            PluginResult.Status status = PluginResult.Status.OK;
            try {
                // The reply is sent later from the registration handler, as JSON of the form
                // {"regId": id}; failures reply ERROR with the handler's message.
                final JSONObject jso = new JSONObject();

                GCMClientManager pushClientManager = new GCMClientManager(cordova.getActivity(), "YOUR_GCM_SENDER_ID");
                pushClientManager.registerIfNeeded(new GCMClientManager.RegistrationCompletedHandler() {
                    @Override
                    public void onSuccess(String registrationId, boolean isNewRegistration) {

                        try {
                            jso.put("regId", registrationId);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        callbackContext.sendPluginResult(new PluginResult(status, jso.toString()));
                    }

                    @Override
                    public void onFailure(String ex) {
                        callbackContext.sendPluginResult(new PluginResult(ERROR, ex));
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (action.equalsIgnoreCase("userNameInCrashReport")) {
            try {
                // Attaches the user name to the custom data that ACRA includes in later crash
                // reports.
                ACRA.getErrorReporter().putCustomData("userName", args.getString(0));
                callbackContext.sendPluginResult(new PluginResult(SUCCESS));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (action.equalsIgnoreCase("getEncryptedData")) {

            try {
                CrenDentialEncryption encryption = new CrenDentialEncryption();
                // Replies with the encrypted form of argument 0; any exception is only printed and
                // no reply is sent.
                String encrypted = encryption.encrypt(args.getString(0));
                callbackContext.sendPluginResult(new PluginResult(SUCCESS,
                        encrypted + ""));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (action.equalsIgnoreCase("deleteFile")) {
            try {
                JSONArray json = args.getJSONArray(0);

                String filepath = null;
                // The base directory is the storage root when no files folder is configured,
                // otherwise the app folder under Android/data; getFilePath builds the same base
                // and must stay in step with it.
                if (Constants.Files_Folder_Name == null) {
                    filepath = Environment.getExternalStorageDirectory().getPath() + "/";
                } else {
                    filepath = Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + Constants.PACKAGE_NAME + "/" + Constants.Files_Folder_Name + "/";
                }
                for (int i = 0; i < json.length(); i++) {
                    // Each array entry is a path relative to the base, e.g. "img/a.jpg" becomes
                    // base + "img/a.jpg".
                    String filePathReal = filepath + json.get(i).toString();
                    // The inner try keeps one failed delete from stopping the rest of the list; no
                    // reply is sent.
                    try {
                        File file = new File(filePathReal);
                        if (file != null && file.exists()) {
                            file.delete();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (action.equalsIgnoreCase("getFilePath")) {
            try {
                String filepath = null;
                // Same base path as deleteFile, returned with its trailing slash so callers can
                // append relative names.
                if (Constants.Files_Folder_Name == null) {
                    filepath = Environment.getExternalStorageDirectory().getPath() + "/";
                } else {
                    filepath = Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + Constants.PACKAGE_NAME + "/" + Constants.Files_Folder_Name + "/";
                }

                if (filepath != null) {
                    callbackContext.sendPluginResult(new PluginResult(SUCCESS,
                            filepath + ""));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (action.equalsIgnoreCase("getdeviceDetails")) {
            try {
                TelephonyManager telephonyManager = (TelephonyManager) cordova.getActivity().getSystemService(Context.TELEPHONY_SERVICE);
                DeviceDetails devdetail = new DeviceDetails();
                // DeviceDetails builds the reply text from the telephony service and the Cordova
                // interface.
                String deviceInfo = devdetail.getdeviceDetails(telephonyManager, cordova);
                callbackContext.sendPluginResult(new PluginResult(SUCCESS,
                        deviceInfo + ""));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (action.equalsIgnoreCase("dateSettingRedirect")) {
            Intent i = new Intent(android.provider.Settings.ACTION_DATE_SETTINGS);
            // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the
            // application context rather than from an activity.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            cordova.getActivity().getApplicationContext().startActivity(i);
        } else if (action.equalsIgnoreCase("getRamDetails")) {
            try {
                // Get memory
                Context context = cordova.getActivity().getApplicationContext();
                ActivityManager am =
                        (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

                final List<ActivityManager.RunningAppProcessInfo> runningProcesses
                        = am.getRunningAppProcesses();

                // TreeMap keeps the process ids in ascending order; a repeated pid keeps the last
                // process name seen.
                final Map<Integer, String> pidMap = new TreeMap<Integer, String>();
                for (ActivityManager.RunningAppProcessInfo runningProcess : runningProcesses) {
                    pidMap.put(runningProcess.pid, runningProcess.processName);
                }

                final Collection<Integer> pids = pidMap.keySet();

                for (int pid : pids) {

                    final int[] myMempid = new int[]{pid};
                    final Debug.MemoryInfo[] memoryInfoArray = am.getProcessMemoryInfo(myMempid);

                    for (Debug.MemoryInfo pidMemoryInfo : memoryInfoArray) {

                        String memInfoHeader = String.format("** MEMINFO in pid %d [%s] **\n", myMempid[0], pidMap.get(myMempid[0]));

                        int totalPrivateDirty = pidMemoryInfo.getTotalPrivateDirty();

                        int totalPss = pidMemoryInfo.getTotalPss();

                        int totalSharedDirty = pidMemoryInfo.getTotalSharedDirty();

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (action.equalsIgnoreCase("getGPS")) {
            LocationManager manager = (LocationManager) cordova.getActivity().getSystemService( Context.LOCATION_SERVICE );
            // Only providers that are currently enabled are queried.
            List<String> providers = manager.getProviders(true); // List of enabled providers
            double lat = 0.0, lng = 0.0, acc = 0.0, alt = 0.0;
            for (String provider : providers)
            {
                Location l = manager.getLastKnownLocation(provider);
                // Later providers overwrite earlier ones, so the last provider in the list that
                // has a fix decides the result.
                if (l != null) {
                    lat = l.getLatitude();
                    lng = l.getLongitude();
                    acc = l.getAccuracy();
                    alt = l.getAltitude();

                }
            }
            // Reply format is "lat~lng~acc~alt", e.g. "12.5~77.6~20.0~900.0"; with no fix from any
            // provider every field stays 0.0.
            callbackContext.sendPluginResult(new PluginResult(SUCCESS,
                    lat + "~" + lng + "~" + acc  + "~" + alt));
        } else if (action.equalsIgnoreCase("saveOrsend")) {
            try {

                // Split nodes
                String[] nodeArr = StringUtils.substringsBetween(args.get(0).toString(), "\"", "\"");

                for (int i = 0; i < nodeArr.length; i++) {

                    JSONObject SaveOrSendUpdater = new JSONObject();

                    // One job per id sets its uploadChoice attribute to "Send"; no plugin result
                    // is sent.
                    SaveOrSendUpdater.put("methodName", "changeAttributeValue");
                    SaveOrSendUpdater.put("reqID", nodeArr[i]);
                    SaveOrSendUpdater.put("attributeName", "uploadChoice");
                    SaveOrSendUpdater.put("attributeValue", "Send");

                    JobsQueue.addJob(SaveOrSendUpdater);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (action.equalsIgnoreCase("networkStrength")) {

            try {

                boolean connected = false;
                ConnectivityManager conMgr = (ConnectivityManager) cordova.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                if (conMgr.getActiveNetworkInfo() != null
                        && conMgr.getActiveNetworkInfo().isAvailable()
                        && conMgr.getActiveNetworkInfo().isConnected()) {
                    connected = true;
                } else {
                    connected = false;
                }

                if (connected) {

                    // Type 1 is ConnectivityManager.TYPE_WIFI and type 0 is TYPE_MOBILE.
                    if (conMgr.getActiveNetworkInfo().getType() == 1) {
                        // Wifi
                        WifiManager wifiManager = (WifiManager) cordova.getActivity().getSystemService(Context.WIFI_SERVICE);
                        int state = wifiManager.getWifiState();

                        if (state == WifiManager.WIFI_STATE_ENABLED) {
                            List<ScanResult> results = wifiManager.getScanResults();

                            for (ScanResult result : results) {
                                if (result.BSSID.equals(wifiManager.getConnectionInfo().getBSSID())) {
                                    int difference = WifiManager.calculateSignalLevel(wifiManager.getConnectionInfo().getRssi(), result.level) * 100;
                                    int percentage = difference / result.level;
                                }
                            }
                        }
                    } else if (conMgr.getActiveNetworkInfo().getType() == 0) {

                        // Mobile data
                        TelephonyManager telephonyManager = (TelephonyManager) cordova.getActivity().getSystemService(Context.TELEPHONY_SERVICE);

                        if (telephonyManager.getAllCellInfo() != null) {
                            int dbm = ((CellInfoGsm) telephonyManager.getAllCellInfo().get(0)).getCellSignalStrength().getDbm();
                        } else {
                            int rssi = telephonyManager.getNeighboringCellInfo().get(0).getRssi();
                        }

                        PhoneStateListener listener;
                        listener = new PhoneStateListener() {
                            @Override
                            public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                                int signalStrengthValue = 0;
                                signalStrengthValue = signalStrength.getGsmSignalStrength();
                                // The listener unregisters itself on its first callback, so it
                                // takes only one signal reading.
                                telephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);

                                super.onSignalStrengthsChanged(signalStrength);
                            }
                        };

                        telephonyManager.listen(listener, PhoneStateListener.LISTEN_SIGNAL_STRENGTH);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (action.equals("redirectToAppStore")) {
            // Opens the store page and sends no reply.
            launchAppStore();
        } else if (action.equals("checkNetworkStatus")) {

            ConnectivityManager conMgr = (ConnectivityManager) cordova.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            // Needs the network to be both available and connected, which is stricter than
            // isOnline, where a connection still being set up also counts.
            boolean isConnected = (conMgr.getActiveNetworkInfo() != null
                    && conMgr.getActiveNetworkInfo().isAvailable()
                    && conMgr.getActiveNetworkInfo().isConnected());

            callbackContext.sendPluginResult(new PluginResult(SUCCESS,
                    isConnected + ""));

        } else if (action.equals("latestUpdate")) {
            // Rows are read before they are deleted, so each stored update is returned once and a
            // second call gets an empty list until new rows arrive.
            JSONArray jsonArr = Database.readRecords("latestUpdate", "");
            Database.delete("latestUpdate", "");
            // Clears the flag that latestUpdateRequired reports, so it reads false after the
            // updates have been fetched.
            Constants.lastUpdateNotification = false;
            callbackContext.sendPluginResult(new PluginResult(SUCCESS, jsonArr));
        } else if (action.equals("latestUpdateRequired")) {
            callbackContext.sendPluginResult(new PluginResult(SUCCESS, Constants.lastUpdateNotification));
        } else if (action.equals("fetchAppsJob")) {

            String whereClause = "";

            JSONObject condition = null;

            try {

                // The filter is optional; an absent or empty object leaves the clause without a
                // WHERE part.
                if(args.length() > 0) {
                    condition = args.getJSONObject(0);
                }

                if (condition != null && condition.length() > 0) {

                    whereClause = "WHERE ";

                    // Each key becomes one equality test, joined with AND, e.g. {"status":"Done"}
                    // gives WHERE "status" = 'Done'; the order of the tests follows the key
                    // iteration order.
                    Iterator<String> keys = condition.keys();

                    while (keys.hasNext()) {
                        String columnName = keys.next();

                        // the column name is a quoted identifier and quotes in the value are doubled so it stays a single SQL string literal
                        whereClause += "\"" + columnName.replace("\"", "\"\"") + "\"" + " = " + "'" + condition.getString(columnName).replace("'", "''") + "'";

                        if (keys.hasNext()) {
                           whereClause += " AND ";
                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Always appended, so with no filter the clause is just " ORDER BY reqId DESC", with a
            // leading space.
            whereClause += " ORDER BY reqId DESC";

            JSONArray jsonArr = Database.readRecords("AppsJobs", whereClause);
            callbackContext.sendPluginResult(new PluginResult(SUCCESS, jsonArr));
        }

        // Every call that reaches this line replaces the stored context, so a later call can
        // change which context the running location task answers.
        this.callbackContext = callbackContext;

        if (args != null) {
            try {
                if (args.length() > 0) {
                    if (action.equalsIgnoreCase("user")) {

                        if (action.equalsIgnoreCase("user")) {

                            // The "user" arguments are user id, password, timeout, account name,
                            // account key, container and blob URL, at indexes 0, 2, 3, 4, 5, 6 by
                            // position, with the timeout at index 2.
                            String timeOut = args.getString(2);

                            CommonUtilities.USER_ID = args.getString(0);
                            CommonUtilities.PASS_ID = args.getString(1);
                            CommonUtilities.Account_Name = args.getString(3);
                            CommonUtilities.Account_Key = args.getString(4);
                            CommonUtilities.Container = args.getString(5);
                            CommonUtilities.Blob_Url = args.getString(6);
                            DownloadService.USER_ID = CommonUtilities.USER_ID;
                            // Removes every non-digit character, e.g. "30 sec" becomes "30" and
                            // "1.5" becomes "15".
                            DownloadService.timeOut = timeOut.replaceAll(
                                    "[^\\d]", "");

                            //Sending Location Details to the Server
                            if (isOnline()) {
                                // When online, the reply comes later from the background task
                                // through the stored field.
                                registerTimerTask();
                            } else {
                                // Offline, registration stops here with an ERROR reply and execute
                                // returns false.
                                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Registration Failed due to Network Connection Unavailability"));
                                return false;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A missing argument makes getString throw and ends here with a JSON_EXCEPTION
                // result.
                callbackContext.sendPluginResult(new PluginResult(
                        PluginResult.Status.JSON_EXCEPTION));
            }
        }
        return true;
    }

    /**
     * Helper method to throw an exception if a given object is null.
     */
    private void checkNotNull(Object reference, String name) {
        if (reference == null) {
            throw new NullPointerException();
        }
    }

    private boolean isReady() {
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Runs the same provider choice as netDate on a background thread: the GPS fix first, then the
     * network fix.
     */
    private void registerTimerTask(){

        mRegisterTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                Location location = null;
                if (Constants.PERIODIC_LOCATION_SERVICES_REQUIRED) {
                    if (LocationService.locationManager.getAllProviders().contains("gps")) {
                        location = LocationService.locationManager.getLastKnownLocation("gps");
                    }
                    if (location == null && LocationService.locationManager.getAllProviders().contains("network")) {
                        location = LocationService.locationManager.getLastKnownLocation("network");
                    }
                } else {
                    LocationManager locationManager = (LocationManager) cordova.getActivity().getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
                    if (locationManager.getAllProviders().contains("gps")) {
                        location = locationManager.getLastKnownLocation("gps");
                    }
                    if (location == null && locationManager.getAllProviders().contains("network")) {
                        location = locationManager.getLastKnownLocation("network");
                    }
                }

                if (location != null) {
                    // Sends the user id, coordinates and fix time, with the user id and password
                    // repeated as token fields.
                    Map<String, String> param = new HashMap<String, String>();
                    param.put("user", CommonUtilities.USER_ID);
                    param.put("latitude", location.getLatitude() + "");
                    param.put("longitude", location.getLongitude() + "");
                    param.put("lastLocationTime", location.getTime() + "");
                    param.put("tokenUser", CommonUtilities.USER_ID);
                    param.put("tokenPass", CommonUtilities.PASS_ID);
                    try {
                        if (Constants.PERIODIC_LOCATION_SERVICES_REQUIRED) {
                            // The request goes to the server URL with the userLocationUpdate
                            // action appended.
                            ServerUtilities.runAsync(Constants.SERVER_URL + "index?action=userLocationUpdate", param);
                        } else {
                            ServerUtilities.runAsync(Constants.SERVER_URL + "index?action=userLocationUpdate", param);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
                PluginResult.Status status = PluginResult.Status.OK;
                // The success reply goes through the callback field even when no location was
                // found and nothing was posted.
                callbackContext.sendPluginResult(new PluginResult(status, "User Location Updated!!"));

                return null;

            }

            @Override
            protected void onPostExecute(Void result) {
                // onPostExecute runs on the main thread after the background work and drops the
                // task reference.
                mRegisterTask = null;

            }


        };

        mRegisterTask.execute(null, null, null);

    }

    /**
     * If info parses as a JSON object, that object is kept and extended; otherwise the raw text is
     * wrapped as payload with an id of the current epoch milliseconds, contentType and sender
     * taken from the parameters.
     */
    public static JSONObject addMessage(String user, String info, String category) {
        JSONObject jso = null;
        try {
            jso = new JSONObject(info);
        } catch (Exception err) {
        }
        try {
            JSONObject obj = jso;
            if (jso == null) {
                obj = new JSONObject();
                obj.put("payload", info);
                obj.put("id", System.currentTimeMillis());
                obj.put("contentType", category);
                obj.put("sender", user);
            }
            // Category is set in both cases; for JSON input the user parameter is not used, and
            // sender comes only from a "from" entry.
            obj.put("category", category);
            if(jso != null && jso.has("from")){
                obj.put("sender", jso.get("from"));
            }if(jso != null && jso.has("url")){
                obj.put("url", jso.get("url"));
            }
            // The time is Date.toString text in the device's default time zone, not a number.
            obj.put("time", new Date().toString());
            return obj;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Returns null only when a put above throws.
        return null;
    }

    public void launchGpsSettings(){
        Intent i = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // The new-task flag is required because the settings screen is started from the
        // application context.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        cordova.getActivity().getApplicationContext().startActivity(i);
    }

    public void launchAppStore(){

        Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + Constants.PACKAGE_NAME));
        Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + Constants.PACKAGE_NAME));
        marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        webIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Tries the store app's market URI first; ActivityNotFoundException means no app handles
        // it, so the https store page is opened instead.
        try {
            cordova.getActivity().getApplicationContext().startActivity(marketIntent);
        } catch (ActivityNotFoundException e) {
            cordova.getActivity().getApplicationContext().startActivity(webIntent);
        }
    }

    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) cordova.getActivity().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // Counts a network that is still connecting as online, so saveInventoryXML can choose an
        // immediate post before the link is fully up.
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }
}
