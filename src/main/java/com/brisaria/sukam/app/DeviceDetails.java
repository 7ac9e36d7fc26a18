/*
 * Collects device model, maker, OS release and SDK level, app version, GPS-provider presence,
 * total RAM, the device id and internal and external storage sizes, and returns them as one JSON
 * string. getdeviceDetails holds each value in a local that starts as "NA" (sdkVersion as 0), then
 * writes all twelve into a JSONObject in a finally block, so every key is written even when a
 * lookup throws part way. RAM comes from getTotalRAM, which reads /proc/meminfo. Each storage byte
 * count is turned into a two-decimal string with a unit by calculateMemory.
 */
package com.brisaria.sukam.app;

import android.content.Context;
import android.location.LocationManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceDetails extends CordovaPlugin {

  
  /**
   * Storage paths are picked by comparing Build.MANUFACTURER against fixed names. Unknown makers
   * fall back to the primary external storage directory and to the SECONDARY_STORAGE environment
   * variable. A null telephonyManager throws NullPointerException at the device id call, which the
   * inner catch does not handle, so RAM, GPS and storage all stay "NA".
   */
  public String getdeviceDetails(TelephonyManager telephonyManager, CordovaInterface cordova) {
    JSONObject jso = new JSONObject();
    String model = "NA";
    String deviceMan = "NA";
    String myVersion = "NA";
    int sdkVersion = 0;
    String appVersion = "NA";
    String gpsStatus = "NA";
    String ramMemory = "NA";
    
    String gbTotal = "NA";
    String gbAvailable = "NA";
    String gbTotalExt = "NA";
    String gbAvailableExt = "NA";
    String IMEI = "NA";
    
    
    
    // One try covers every lookup but the device id, which has its own. An exception stops all
    // later steps, so any field after the failing one stays "NA".
    try {
      model = Build.MODEL;
      deviceMan = Build.MANUFACTURER;
      myVersion = Build.VERSION.RELEASE;
      sdkVersion = Build.VERSION.SDK_INT;
      appVersion = CommonUtilities.APP_VERSION;
      // Only SecurityException is caught here, so a missing permission leaves IMEI as "NA" while
      // the later lookups still run.
      try {
        IMEI = telephonyManager.getDeviceId();
      } catch (SecurityException e) {
        e.printStackTrace();
      }
      ramMemory = getTotalRAM();
      // When the flag is set, the location manager held by LocationService is used. Otherwise one
      // is fetched from the Cordova activity. Either way, "Yes" only means a GPS provider is
      // listed, because getAllProviders also returns providers that are switched off.
      if (Constants.PERIODIC_LOCATION_SERVICES_REQUIRED) {
        LocationManager locationManager = LocationService.locationManager; 
        List<String> providers = locationManager.getAllProviders();
        if (providers.contains(LocationManager.GPS_PROVIDER)) {
          gpsStatus = "Yes";
        } else {
          gpsStatus = "No";
        }
      } else {
        // With the flag off and no CordovaInterface, gpsStatus stays "NA".
        if (cordova!= null) {
          LocationManager locationManager = (LocationManager) cordova.getActivity().getSystemService(Context.LOCATION_SERVICE);
          List<String> providers = locationManager.getAllProviders();
          if (providers.contains(LocationManager.GPS_PROVIDER)) {
            gpsStatus = "Yes";
          } else {
            gpsStatus = "No";
          }
        }
      }
      
      // Storage mount points differ per manufacturer
      File rootDir = Environment.getExternalStorageDirectory().getParentFile();
      // For samsung, the fallback to "/sdcard" is not checked for existence, so homeDirectory is
      // never null in this branch. If that path is missing, the StatFs constructor throws
      // IllegalArgumentException, which reaches the outer catch and leaves both total and external
      // fields "NA".
      if ("samsung".equalsIgnoreCase(deviceMan)) {
        String homeDirectory = null;
        File homeDirectoryFile = new File(rootDir+"/sdcard0");
        if(homeDirectoryFile.exists() && homeDirectoryFile.isDirectory()){
          homeDirectory = homeDirectoryFile.getPath();
        }else {
          homeDirectoryFile = new File(rootDir+"/sdcard");
          homeDirectory = homeDirectoryFile.getPath();
        }
        if (homeDirectory != null) {
          StatFs statFs = new StatFs(homeDirectory);
          // Both factors are cast to long before multiplying because the StatFs getters used here
          // return int. For example, 4096-byte blocks times 8,000,000 blocks is 32,768,000,000,
          // which overflows the int maximum of 2,147,483,647.
          long Total = (long) statFs.getBlockSize() * (long) statFs.getBlockCount();
          long Available = (long) statFs.getBlockSize() *(long) statFs.getAvailableBlocks();
          gbTotal = calculateMemory(Total);
          gbAvailable = calculateMemory(Available);
        }
        
        // The card is measured only if the directory exists; otherwise gbTotalExt and
        // gbAvailableExt keep "NA".
        String ExtDirectory = null;
        File ExtDirectoryFile = new File(rootDir+"/extSdCard");
        if(ExtDirectoryFile.exists() && ExtDirectoryFile.isDirectory()){
          ExtDirectory = ExtDirectoryFile.getPath();
        }
        if (ExtDirectory != null) {
          StatFs statFsExt = new StatFs(ExtDirectory);
          long ExtTotal = (long) statFsExt.getBlockSize() * (long) statFsExt.getBlockCount();
          long ExtAvailable = (long) statFsExt.getBlockSize() *(long) statFsExt.getAvailableBlocks();
          
          gbTotalExt = calculateMemory(ExtTotal);
          gbAvailableExt = calculateMemory(ExtAvailable);
        }
      } else if ("lava".equalsIgnoreCase(deviceMan) || "carbon".equalsIgnoreCase(deviceMan)  || "xolo".equalsIgnoreCase(deviceMan) || "iball".equalsIgnoreCase(deviceMan)) {
        String homeDirectory = null;
        File homeDirectoryFile = new File(rootDir+"/sdcard0");
        if(homeDirectoryFile.exists() && homeDirectoryFile.isDirectory()){
          homeDirectory = homeDirectoryFile.getPath();
        }
        if (homeDirectory != null) {
          StatFs statFs = new StatFs(homeDirectory);
          long Total = (long) statFs.getBlockSize() * (long) statFs.getBlockCount();
          long Available = (long) statFs.getBlockSize() *(long) statFs.getAvailableBlocks();
          gbTotal = calculateMemory(Total);
          gbAvailable = calculateMemory(Available);
        }
        
        String ExtDirectory = null;
        File ExtDirectoryFile = new File(rootDir+"/sdcard1");
        if(ExtDirectoryFile.exists() && ExtDirectoryFile.isDirectory()){
          ExtDirectory = ExtDirectoryFile.getPath();
        }
        if (ExtDirectory != null) {
          StatFs statFsExt = new StatFs(ExtDirectory);
          long ExtTotal = (long) statFsExt.getBlockSize() * (long) statFsExt.getBlockCount();
          long ExtAvailable = (long) statFsExt.getBlockSize() *(long) statFsExt.getAvailableBlocks();
          
          gbTotalExt = calculateMemory(ExtTotal);
          gbAvailableExt = calculateMemory(ExtAvailable);
        }
      }else if ("micromax".equalsIgnoreCase(deviceMan)) {
        String homeDirectory = null;
        File homeDirectoryFile = new File(rootDir+"/sdcard1");
        if(homeDirectoryFile.exists() && homeDirectoryFile.isDirectory()){
          homeDirectory = homeDirectoryFile.getPath();
        }
        if (homeDirectory != null) {
          StatFs statFs = new StatFs(homeDirectory);
          long Total = (long) statFs.getBlockSize() * (long) statFs.getBlockCount();
          long Available = (long) statFs.getBlockSize() *(long) statFs.getAvailableBlocks();
          gbTotal = calculateMemory(Total);
          gbAvailable = calculateMemory(Available);
        }
        
        String ExtDirectory = null;
        File ExtDirectoryFile = new File(rootDir+"/sdcard0");
        if(ExtDirectoryFile.exists() && ExtDirectoryFile.isDirectory()){
          ExtDirectory = ExtDirectoryFile.getPath();
        }
        if (ExtDirectory != null) {
          StatFs statFsExt = new StatFs(ExtDirectory);
          long ExtTotal = (long) statFsExt.getBlockSize() * (long) statFsExt.getBlockCount();
          long ExtAvailable = (long) statFsExt.getBlockSize() *(long) statFsExt.getAvailableBlocks();
          
          gbTotalExt = calculateMemory(ExtTotal);
          gbAvailableExt = calculateMemory(ExtAvailable);
        }
      }else if ("htc".equalsIgnoreCase(deviceMan)) {
        String homeDirectory = null;
        File homeDirectoryFile = new File(rootDir+"/emmc");
        if(homeDirectoryFile.exists() && homeDirectoryFile.isDirectory()){
          homeDirectory = homeDirectoryFile.getPath();
        }
        if (homeDirectory != null) {
          StatFs statFs = new StatFs(homeDirectory);
          long Total = (long) statFs.getBlockSize() * (long) statFs.getBlockCount();
          long Available = (long) statFs.getBlockSize() *(long) statFs.getAvailableBlocks();
          gbTotal = calculateMemory(Total);
          gbAvailable = calculateMemory(Available);
        }
        
        String ExtDirectory = null;
        File ExtDirectoryFile = new File(rootDir+"/sdcard0");
        if(ExtDirectoryFile.exists() && ExtDirectoryFile.isDirectory()){
          ExtDirectory = ExtDirectoryFile.getPath();
        }
        if (ExtDirectory != null) {
          StatFs statFsExt = new StatFs(ExtDirectory);
          long ExtTotal = (long) statFsExt.getBlockSize() * (long) statFsExt.getBlockCount();
          long ExtAvailable = (long) statFsExt.getBlockSize() *(long) statFsExt.getAvailableBlocks();
          
          gbTotalExt = calculateMemory(ExtTotal);
          gbAvailableExt = calculateMemory(ExtAvailable);
        }
      }else if ("motorolla".equalsIgnoreCase(deviceMan) || "redmi".equalsIgnoreCase(deviceMan)) {
        String homeDirectory = null;
        File homeDirectoryFile = new File(rootDir+"/0");
        if(homeDirectoryFile.exists() && homeDirectoryFile.isDirectory()){
          homeDirectory = homeDirectoryFile.getPath();
        }
        if (homeDirectory != null) {
          StatFs statFs = new StatFs(homeDirectory);
          long Total = (long) statFs.getBlockSize() * (long) statFs.getBlockCount();
          long Available = (long) statFs.getBlockSize() *(long) statFs.getAvailableBlocks();
          gbTotal = calculateMemory(Total);
          gbAvailable = calculateMemory(Available);
        }
        
        String ExtDirectory = null;
        File ExtDirectoryFile = new File(rootDir+"/sdcard1");
        if(ExtDirectoryFile.exists() && ExtDirectoryFile.isDirectory()){
          ExtDirectory = ExtDirectoryFile.getPath();
        }
        if (ExtDirectory != null) {
          StatFs statFsExt = new StatFs(ExtDirectory);
          long ExtTotal = (long) statFsExt.getBlockSize() * (long) statFsExt.getBlockCount();
          long ExtAvailable = (long) statFsExt.getBlockSize() *(long) statFsExt.getAvailableBlocks();
          
          gbTotalExt = calculateMemory(ExtTotal);
          gbAvailableExt = calculateMemory(ExtAvailable);
        }
      }else{
        try {
          // These File methods return bytes directly. getFreeSpace counts all free bytes, not only
          // those usable by the app, unlike getAvailableBlocks in the branches above.
          long Total = Environment.getExternalStorageDirectory().getTotalSpace();
          long Available = Environment.getExternalStorageDirectory().getFreeSpace();
          gbTotal = calculateMemory(Total);
          gbAvailable = calculateMemory(Available);
          String SECONDARY_STORAGE = System.getenv("SECONDARY_STORAGE");
          if (SECONDARY_STORAGE != null) {
            // The variable can list several mounts separated by colons, and only the first is
            // measured. For example, "/storage/sdcard1:/storage/usbdisk" gives "/storage/sdcard1".
            String[] sdCArdStorgepath = SECONDARY_STORAGE.split(":");
            File homeDirectoryFile = new File(sdCArdStorgepath[0]);
            if(homeDirectoryFile.exists() && homeDirectoryFile.isDirectory()){
              StatFs statFsExt = new StatFs(homeDirectoryFile.getPath());
              long ExtTotal = (long) statFsExt.getBlockSize() * (long) statFsExt.getBlockCount();
              long ExtAvailable = (long) statFsExt.getBlockSize() *(long) statFsExt.getAvailableBlocks();
              gbTotalExt = calculateMemory(ExtTotal);
              gbAvailableExt = calculateMemory(ExtAvailable);
            }
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally{
      // Each key receives whatever its local held when the try finished or threw. If one put
      // throws JSONException, the keys after it are not written.
      try {
        jso.put("model", model);
        jso.put("deviceMan", deviceMan);
        jso.put("myVersion", myVersion);
        jso.put("sdkVersion", sdkVersion);
        jso.put("appVersion", appVersion);
        jso.put("gpsStatus", gpsStatus);
        jso.put("ramMemory", ramMemory);
        
        jso.put("gbTotal", gbTotal);
        jso.put("gbAvailable", gbAvailable);
        jso.put("gbTotalExt", gbTotalExt);
        jso.put("gbAvailableExt", gbAvailableExt);
        jso.put("IMEI", IMEI);
      } catch (JSONException e) {
        e.printStackTrace();
      } 
    }
    return jso.toString();
  }
  
  
  /**
   * Reads only the first line of /proc/meminfo and keeps the last run of digits on it, treating
   * the number as kB. For example, "MemTotal: 2894604 kB" gives 2894604 / 1048576 ≈ 2.7605,
   * formatted as "2.76 GB". An IOException returns "" rather than "NA". A line with no digits
   * leaves value empty, and the resulting NumberFormatException is not caught here; it propagates
   * to the caller.
   */
  public String getTotalRAM() {
    String lastValue = "";
    DecimalFormat twoDecimalForm = new DecimalFormat("#.##");
    
    try {
      RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r");
      String load = reader.readLine();
      // Get the Number value from the string
      Pattern p = Pattern.compile("(\\d+)");
      Matcher m = p.matcher(load);
      String value = "";
      while (m.find()) { value = m.group(1); } reader.close();
      // /proc/meminfo reports the value in kB
      double totRam = Double.parseDouble(value);
      double mb = totRam / 1024.0;
      double gb = totRam / 1048576.0;
      double tb = totRam / 1073741824.0;
      // The comparisons are strict, so exactly 1048576 kB gives gb = 1.0 and falls through to
      // "1024 MB".
      if (tb > 1) { // TB
        lastValue = twoDecimalForm.format(tb).concat(" TB"); return lastValue; }
      if (gb > 1) { // GB
        lastValue = twoDecimalForm.format(gb).concat(" GB"); return lastValue; }
      if (mb > 1) { // MB
        lastValue = twoDecimalForm.format(mb).concat(" MB"); return lastValue; }
      // KB
      lastValue = twoDecimalForm.format(totRam).concat(" KB"); return lastValue;
    } catch(IOException ex) {
      ex.printStackTrace();
    }
    return lastValue;
  }
  
  
  /**
   * Picks the largest 1024-based unit whose quotient exceeds 1, and formats it with at most two
   * decimals, dropping trailing zeros. For example, 3221225472 gives "3 GB", and exactly
   * 1073741824 gives "1024 MB". Zero or negative input ends in the Bytes branch.
   */
  public String calculateMemory(long Total){
    String returnValue = null;
    DecimalFormat twoDecimalForm = new DecimalFormat("#.##");
    double kiloByte = Total/1024.0;
    double megaByte = Total/1048576.0;
    double gigaByte = Total/1073741824.0;
    if (gigaByte > 1) { // GB
      returnValue = twoDecimalForm.format(gigaByte).concat(" GB"); 
    }else if (megaByte > 1) { // MB
      returnValue = twoDecimalForm.format(megaByte).concat(" MB"); 
    }else if(kiloByte > 1){
      returnValue = twoDecimalForm.format(kiloByte).concat(" KB"); 
    }else{
      returnValue = twoDecimalForm.format(Total).concat(" Bytes"); 
    }
    return returnValue;
  }
  
  
}
