/*
 * Runs as an Android service that drives four self-rescheduling Handler loops. One loop drains the
 * static notifications vector into background download batches, and one replays pending upload
 * jobs read from an app-jobs XML file. One queues a log cleanup through JobsQueue when the date
 * changes, and one warns by toast when a stored Store-In time is eight hours old. onCreate posts
 * each loop once, then configures file logging and starts the JobsQueue consumer and the
 * DownloaderQueue thread; onDestroy removes the callbacks. The static enque, isDownloaded and
 * downloadHistory let other classes submit URLs and check whether they are still pending.
 */
package com.brisaria.sukam.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;
import ch.qos.logback.core.util.StatusPrinter;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownloadService extends Service {
	/**
	 * Copied into CommonUtilities.USER_ID by periodicTask once it is non-empty; this class never
	 * assigns it beyond its empty start value.
	 */
	public static String USER_ID ="";
	/**
	 * Downloads waiting for the next periodicTask run; enque and failed downloads add to it, and
	 * periodicTask empties it in batches.
	 */
	private static Vector<FileDownloadData> notifications = new Vector<FileDownloadData>();
	/**
	 * URLs that are queued or downloading; isDownloaded reports a URL as done only when it is
	 * absent, and each successful download removes one occurrence.
	 */
	public static Vector<String> downloadHistory = new Vector<String>();
	/**
	 * Starts at the storage root; autoLogsCleaner replaces it with the app folder path when
	 * Constants.Files_Folder_Name is set, and notificationConfig uses whichever value is current.
	 */
	private static String APP_CONFIG_FILE_PATH = Environment.getExternalStorageDirectory().getPath() + "/" + Constants.APP_CONFIG_FILE_NAME;
	/**
	 * Delays in milliseconds for the Handler loops; ONE_MINUTE_TEN_SECONDS is 66*1000 = 66000 ms.
	 */
	public static int TEN_SECONDS = 10000;
	public static int EIGHT_SECONDS = 8000;
	public static int TWENTY_SECONDS = 20000;
	public static int ONE_MINUTE=  60*1000;
	public static int ONE_MINUTE_TEN_SECONDS = 66*1000;
	public static int TEN_MINUTE= 600*1000;
	public static long EIGHT_HOURS = 8 * 60 * 60 * 1000;
	public static long ONE_HOUR = 60*60*1000;
	/**
	 * Run counter for the user-id refresh in periodicTask: -1 means the id has not been picked up
	 * yet, otherwise it counts runs since the last refresh.
	 */
	private static int upCount = -1;
	
	public static String timeOut = "0"; 
	/**
	 * One Handler per loop, so onDestroy can cancel each loop separately; each is bound to the
	 * looper of the thread that constructs the service and runs posted tasks there.
	 */
	private Handler mHandler = new Handler();
	private Handler jobsHandler = new Handler();
	private Handler logsHandler = new Handler();
	private Handler storeInHandler = new Handler();
	private Handler toastHandler = new Handler();
	
	Logger log = LoggerFactory.getLogger(DownloadService.class);
	
	/**
	 * Each minute, hands all pending downloads to a RetreiveFileTask as one batch, then refreshes
	 * the user id when due.
	 */
	private Runnable periodicTask = new Runnable() {
		 public void run() {
		     Log.v("PeriodicTimerService", "Awake");
		     while(notifications.size()>0){
					// Snapshot then clear, so this batch is not handed out again on a later run;
					// entries re-added by a failed download wait for the next run.
					FileDownloadData[] fA = notifications.toArray(new FileDownloadData[0]);
					notifications.clear();
					new RetreiveFileTask().execute(fA);
			 }
		     // re-read the user id when first started and after every 16 runs
		     if(upCount ==-1 || upCount++==15){
		    	 if(USER_ID != null && !USER_ID.isEmpty()){
		    		 CommonUtilities.USER_ID = USER_ID;
		    		 // Restarting at 0 means the 16th following run compares 15==15 and refreshes
		    		 // again; an empty id leaves -1, and because || short-circuits on -1 the
		    		 // counter does not advance, so the id is checked again each minute.
		    		 upCount=0;
		    		 // Restores the one-minute period in the shared static that the reschedule
		    		 // below reads.
		    		 ONE_MINUTE=  60000;
		    	 }else{
		    		 upCount = -1;
		    	 }
		     }
		     // Rescheduling at the end of run keeps exactly one pending callback, which
		     // onDestroy's removeCallbacks cancels.
		     mHandler.postDelayed(periodicTask, ONE_MINUTE);
		 }
	};

	
	/**
	 * Every 66 s while online, reads pending upload jobs from the app-jobs XML and passes each to
	 * ServerUtilities according to its data param; when offline, a run only reschedules.
	 */
	private Runnable appJobsPeriodicTask = new Runnable() {
		 public void run() {
		     Log.v("appJobsPeriodicTask", "Awake");
		     if(isOnline()){
			     DataInventoryXML dixml;
					// The jobs file is under Android/data, the package name and the folder name
					// when a folder name is set, otherwise at the storage root; storeInTimeout
					// uses the same rule.
					if(Constants.Files_Folder_Name != null){
						dixml = new DataInventoryXML(Environment.getExternalStorageDirectory().getPath() + "/Android/data/" 
								+ Constants.PACKAGE_NAME + "/" + Constants.Files_Folder_Name + "/" + Constants.APPJOBS_FILE_NAME);
					}else{
						dixml = new DataInventoryXML(Environment.getExternalStorageDirectory().getPath() + "/" + Constants.APPJOBS_FILE_NAME);
					}
				  	try {
				  		final DataInventoryXML xml = dixml;
						// The file is read inside runAsync, and the next run is posted from within
						// this callback, so its delay counts from when the callback finishes its
						// work.
						ServerUtilities.runAsync(new ExecuteWithAsync() {
							@Override
							public void goAsync(Object... args) {
			             		try{
	             					List<DataInventoryXML.DataInventoryModel> dIMList = xml.getInventoryModels();
	             					
	             					if(dIMList != null){
	             						log.info("JobsTimerService  wokeup with " + dIMList.size() + " number of pending nodes.");
	             						for(DataInventoryXML.DataInventoryModel dIM : dIMList){
		             						// Only MultiUpload and SimpleUpload are dispatched;
		             						// models with any other param value are left
		             						// unprocessed.
		             						if(dIM.getDataParam().equals("MultiUpload")){
					             				ServerUtilities.processDataInventoryModel(dIM);
		             						} else if (dIM.getDataParam().equals("SimpleUpload")){
		             							ServerUtilities.processSimpleInventoryModel(dIM);
		             						}
				             			}
	             						
										// jobsHandler is null after onDestroy, so a callback still
										// running then does not restart the loop.
										if(jobsHandler != null) jobsHandler.postDelayed(appJobsPeriodicTask, ONE_MINUTE_TEN_SECONDS);
	             					}else if(jobsHandler != null){
	             						jobsHandler.postDelayed(appJobsPeriodicTask, ONE_MINUTE_TEN_SECONDS);
	             					}
			             		}catch(Exception ex){
			             			ex.printStackTrace();
			             			log.info("Exception in TimerTask");
			             			// A failed read or dispatch retries sooner, after 20 s instead
			             			// of 66 s.
			             			if(jobsHandler != null) jobsHandler.postDelayed(appJobsPeriodicTask, TWENTY_SECONDS);
			             	    }				
							}
						});
		  			} catch (Exception e) {
		  				e.printStackTrace();
		  			}
		     }else{
		    	 jobsHandler.postDelayed(appJobsPeriodicTask, ONE_MINUTE_TEN_SECONDS);
		     }
		 }
	};
	
	/**
	 * Every eight hours, checks each stored Store-In time in the jobs file and shows a toast
	 * asking either to fix the device clock or to Store-Out.
	 */
	private Runnable storeInTimeout = new Runnable() {
		public void run() {
			Log.v("storeInTimeout", "Awake");
			DataInventoryXML dixml;
			if(Constants.Files_Folder_Name != null){
				dixml = new DataInventoryXML(Environment.getExternalStorageDirectory().getPath() + "/Android/data/" 
						+ Constants.PACKAGE_NAME + "/" + Constants.Files_Folder_Name + "/" + Constants.APPJOBS_FILE_NAME);
			}else{
				dixml = new DataInventoryXML(Environment.getExternalStorageDirectory().getPath() + "/" + Constants.APPJOBS_FILE_NAME);
			}
			try {
	  			final DataInventoryXML xml = dixml;
				ServerUtilities.runAsync(new ExecuteWithAsync() {
					@Override
					public void goAsync(Object... args) {
						try{
             				List<DataInventoryXML.DataInventoryModel> StoresList = xml.getTimeLimitModels();
     				
		     				if(StoresList != null){
		     					for(DataInventoryXML.DataInventoryModel store : StoresList){
		     						// The stored value is epoch milliseconds as text; a
		     						// non-numeric value throws into the catch below and ends the
		     						// check for the remaining stores.
		     						long storeInTimeStr = Long.parseLong(store.getDateInMilli());
		     						
		     						Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Kolkata"));
				             		long now = cal.getTimeInMillis();
				             		long difference = now - storeInTimeStr;
		     						// Example: stored 1000000 and now 29800000 give 28800000,
		     						// equal to EIGHT_HOURS, so the Store-Out toast shows; a stored
		     						// time later than now gives a negative difference and the
		     						// clock warning.
		     						if(difference<0) {
		     							ToastRunnable toast = new ToastRunnable("Your mobile date is incorrect. Please set date and time." , TWENTY_SECONDS);
										// The toast is posted to toastHandler rather than shown
										// here, because goAsync can run off the thread whose
										// looper that Handler uses.
										toastHandler.post(toast);
		     							log.debug("Mobile date Incorrect while checking storeIn Timeout.");
		     						} else if(difference >= EIGHT_HOURS){
			             				ToastRunnable toast = new ToastRunnable("Your Store-In have been more than 8 hours. Please Store-Out now!" , TWENTY_SECONDS);
										toastHandler.post(toast);
										log.debug("Store-In timeout for Store-In at " + store.getDateInMilli());
		     						} 
		     					}
		     				}
						} catch(Exception ex){
							ex.printStackTrace();
						}
					}
		  		});
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Rescheduled on this thread whatever the async check finds, so the loop keeps running
			// after its failures.
			storeInHandler.postDelayed(storeInTimeout, EIGHT_HOURS);
		}
	};
	
	/**
	 * Every eight hours, compares the date in the LogsConfig node of the app config XML with
	 * today's date; when they differ or the node is missing, it queues a log cleanup job and
	 * records the new time.
	 */
	private Runnable autoLogsCleaner = new Runnable() {
		public void run() {
			log.info("LogCleaner", "Awake");
			if(Constants.Files_Folder_Name != null){
				// Overwrites the shared static path, so later notificationConfig calls also use
				// the app folder.
				APP_CONFIG_FILE_PATH = Environment.getExternalStorageDirectory().getPath() + "/Android/data/" 
						+ Constants.PACKAGE_NAME + "/" + Constants.Files_Folder_Name + "/" + Constants.APP_CONFIG_FILE_NAME;	
			}
			AppConfigXML acxml = new AppConfigXML(APP_CONFIG_FILE_PATH);
  			try {
				AppConfigXML.AppConfigModel configModel = acxml.getConfigModel("LogsConfig");
				
				if(configModel == null) {
					updateLogConfigNode(acxml, true);
				} else {
					String lastLogDeletedDate = configModel.getLastLogDeleteDate();
					Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Kolkata"));
             		String currentDate = Utils.milliSecToDate(""+cal.getTimeInMillis());
					// Both dates are strings from Utils.milliSecToDate, so runs on the same date
					// as the last recorded cleanup do nothing, although the loop runs about three
					// times a day.
					if(!lastLogDeletedDate.equals(currentDate)){
						log.info("AutoCleanLogs - Date different and it will clean the logs" );
						updateLogConfigNode(acxml, false);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Rescheduled synchronously, independent of the async config update.
			logsHandler.postDelayed(autoLogsCleaner, EIGHT_HOURS);
		}
		
		// Inside runAsync, queues a periodicLogsCleaner job carrying the current millis to
		// JobsQueue, then creates the LogsConfig node or updates it with the same millis and its
		// formatted date; the job is queued before the XML is written.
		private void updateLogConfigNode(final AppConfigXML acxml, final boolean isNewNode) {
			ServerUtilities.runAsync(new ExecuteWithAsync() {
				@Override
				public void goAsync(Object... args) {
					try{
			            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Kolkata"));
	             		String currentTimeinMilli = cal.getTimeInMillis() + "";
	             		
	             		JSONObject periodicLogsCleaner = new JSONObject();
						periodicLogsCleaner.put("methodName", "periodicLogsCleaner");
						periodicLogsCleaner.put("CurrentTimeInMilli", currentTimeinMilli);
						JobsQueue.addJob(periodicLogsCleaner);
						log.info("AutoLogDelete: Added to JobsQueue");
			            
						if(isNewNode) {
							acxml.serializeData("LogsConfig", currentTimeinMilli, Utils.milliSecToDate(currentTimeinMilli));
							log.info("AutoLogDelete: Created config xml file");
						} else {
							acxml.updateLogProperties(currentTimeinMilli, Utils.milliSecToDate(currentTimeinMilli));
							log.info("AutoLogDelete: Updated config xml file");
						}
					} catch( Exception ex) {
						ex.printStackTrace();
					}
				}
			});
		}
	};

	

	/**
	 * Returns the shared static vector itself, not a copy.
	 */
	public Vector<FileDownloadData> getNotifications() {
		return notifications;
	}

	/**
	 * Replaces the static vector for every instance and for the static enque and downloadFile.
	 */
	public void setNotifications(Vector<FileDownloadData> notifications) {
		DownloadService.notifications = notifications;
	}

	/**
	 * Records the current time and the user in the NotificationConfig node, creating the node on
	 * the first call; it runs on the caller's thread and uses the current APP_CONFIG_FILE_PATH.
	 */
	public static void notificationConfig(final String userName) {
		AppConfigXML acxml = new AppConfigXML(APP_CONFIG_FILE_PATH);
			try {
				AppConfigXML.AppConfigModel configModel = acxml.getConfigModel("NotificationConfig");
				
				if(configModel == null) {
					updateNotificationConfigNode(userName, acxml, true);
				} else {
					updateNotificationConfigNode(userName, acxml, false);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
	}
	
	private  static void updateNotificationConfigNode(final String user, final AppConfigXML acxml, final boolean isNewNode) {
		
				try{
					DateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
					Date dateobj = new Date();
					String currentNotificationDate = sdf.format(dateobj);

            		// Formatting then parsing drops the milliseconds, so the stored millis match
            		// the stored text: a time 750 ms past a second yields a value ending in 000.
            		Date date = sdf.parse(currentNotificationDate);
            		long mili = date.getTime();
            		String currentTimeinMilli = mili + "";
		            
					if(isNewNode) {
						acxml.serializeNotificationData("NotificationConfig", currentNotificationDate, currentTimeinMilli, user);
					} else {
						acxml.updateNotificatioProperties(currentNotificationDate,currentTimeinMilli, user);
					}
				} catch( Exception ex) {
					ex.printStackTrace();
				}
		
	}

	

	/**
	 * Counts a connecting network as online; false when there is no active network.
	 */
	public boolean isOnline() {
	    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    return netInfo != null && netInfo.isConnectedOrConnecting();
	}

	/**
	 * Returning null means the service can only be started, not bound.
	 */
	@Override
	public IBinder onBind(Intent intent) {
			return null;
	}

	/**
	 * Posts each loop with a staggered first delay (log cleaner 8 s, downloads 10 s, Store-In
	 * check 20 s, jobs 66 s); the posts run only after onCreate returns on the main looper, so
	 * logback is configured before their first run. If logback setup throws, neither queue
	 * consumer starts.
	 */
	@Override
	public void onCreate() {
	  log.error("DownloadService Started");
	  mHandler.postDelayed(periodicTask, TEN_SECONDS);
	  if(jobsHandler!=null){
	  jobsHandler.postDelayed(appJobsPeriodicTask, ONE_MINUTE_TEN_SECONDS);
	  }
	  if(logsHandler != null) {
		  logsHandler.postDelayed(autoLogsCleaner, EIGHT_SECONDS);
	  }
	  
	  if(storeInHandler != null) {
		  storeInHandler.postDelayed(storeInTimeout, TWENTY_SECONDS);
	  }
	  
	  try {
		   configureLogbackDirectly();
		   JobsQueue.startConsumer();
		   DownloaderQueue.startDownloader();
		   log.info("Confugurations Done.");
	   } catch(Exception exp) {
		   log.error("Error while initializing. " + exp.getMessage());
	   }

	}

	/**
	 * Cancels every loop's pending callback; jobsHandler is also nulled because its loop
	 * reschedules from an async callback that removeCallbacks cannot reach, while the other loops
	 * reschedule inside run.
	 */
	@Override
	public void onDestroy(){
	    super.onDestroy();
	    mHandler.removeCallbacks(periodicTask);
	    jobsHandler.removeCallbacks(appJobsPeriodicTask);
	    logsHandler.removeCallbacks(autoLogsCleaner);
	    storeInHandler.removeCallbacks(storeInTimeout);
	    jobsHandler = null;
	    Toast.makeText(this, "Service onDestroy() ", Toast.LENGTH_LONG).show();
	}
	
	
	/**
	 * Downloads its batch in order on the AsyncTask background thread; downloadFile handles
	 * IOException itself, so only other exceptions stop the batch and make the result false.
	 */
	class RetreiveFileTask extends AsyncTask<FileDownloadData, Void, Boolean> {

	    private Exception exception;

	    protected Boolean doInBackground(FileDownloadData... urls) {
	        try {
	        	for(FileDownloadData fd : urls){
	        		downloadFile(fd);
	        	}
	        	
	        	return true;
	        } catch (Exception e) {
	            this.exception = e;

	            return false;
	        }
	    }

	    protected void onPostExecute(String feed) {
	    }
	  }

	
	/**
	 * Opens the URL and streams it in 1 KB chunks to the target directory, with every "file:/"
	 * removed, joined to the file name.
	 */
	private static void downloadFile(FileDownloadData notification){
		InputStream input = null;
		OutputStream output = null;
		try {
				URL url = new URL(notification.getUrl());
	            URLConnection connection = url.openConnection();
	            connection.connect();
	            connection.getContentLength();

	            // download the file
	            input = new BufferedInputStream(url.openStream());
	            output = new FileOutputStream(notification.getTargetDirectory().replace("file:/", "") +"/" +  notification.getFileName());

	            byte data[] = new byte[1024];
	            
	            long total = 0;
	            int count;
	            while ((count = input.read(data)) != -1) {
	                total += count;
	                output.write(data, 0, count);
	            }

	            // flushing output
	            output.flush();

	            // closing streams
	            output.close();
	            input.close();
	            // Removed only after a complete copy, so isDownloaded stays false while a failed
	            // download waits to be retried.
	            downloadHistory.remove(notification.getUrl());
	            
		}catch (IOException e) {
			if(input != null)
			  try {
				input.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			if(output != null)
			  try {
				output.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		    e.printStackTrace();
		    // queued again, so the next periodic run retries it
		    notifications.add(notification);
		} 
	}
	
	/**
	 * Adds to both the pending vector and the history; enqueuing a URL twice adds two history
	 * entries, so isDownloaded stays false until both downloads succeed.
	 */
	public static void enque(FileDownloadData fd){
		notifications.add(fd);
		downloadHistory.add(fd.getUrl());
	}
	
	/**
	 * True for any URL not in the history, including one that was never enqueued.
	 */
	public static boolean isDownloaded(String url){
		return !downloadHistory.contains(url);
	}
	
	/**
	 * Rebuilds logback in code: a rolling file appender in the app folder, or at the storage root,
	 * becomes the root logger's appender at level ALL.
	 */
	private void configureLogbackDirectly() {
	    // reset the default context (which may already have been initialized)
	    // since we want to reconfigure it
	    LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
	    context.reset();

	    
		String LOG_DIR;
		if(Constants.Files_Folder_Name != null){
			LOG_DIR = Environment.getExternalStorageDirectory().getPath() + "/Android/data/" 
					+ Constants.PACKAGE_NAME + "/" + Constants.Files_Folder_Name;	
		} else {
			LOG_DIR = Environment.getExternalStorageDirectory().getPath();
		}

	    // setup FileAppender
	    RollingFileAppender<ILoggingEvent> rollingFileAppender = new RollingFileAppender<ILoggingEvent>();
	    rollingFileAppender.setAppend(true);
	    rollingFileAppender.setContext(context);

	    // active log file, separate from the rollover files
        rollingFileAppender.setFile(LOG_DIR +"/"+ Constants.LOGS_FILE_NAME+".txt");

	    // rollingPolicy

	    TimeBasedRollingPolicy<ILoggingEvent> rollingPolicy = new TimeBasedRollingPolicy<ILoggingEvent>();
	    // %d without a pattern rolls daily, and setMaxHistory(3) keeps three rolled files; the
	    // parent and context are set before start.
	    rollingPolicy.setFileNamePattern(LOG_DIR +"/"+ Constants.LOGS_FILE_NAME+".%d.txt"); 
	    rollingPolicy.setMaxHistory(3);
	    rollingPolicy.setParent(rollingFileAppender); 
	    rollingPolicy.setContext(context);
	    rollingPolicy.start();

	    rollingFileAppender.setRollingPolicy(rollingPolicy);

	    // setup the encoder for the file appender
	    PatternLayoutEncoder encoder1 = new PatternLayoutEncoder();
	    encoder1.setPattern("%d{dd:MM HH:mm:ss.SSS} [%thread] %-5level - %msg%n");
	    encoder1.setContext(context);
	    encoder1.start();

	    rollingFileAppender.setEncoder(encoder1);
	    // The encoder and policy are started before the appender, which uses them once started.
	    rollingFileAppender.start();

	    // add the newly created appender to the root logger;
	    // qualify Logger to disambiguate from org.slf4j.Logger
	    ch.qos.logback.classic.Logger root = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
	    root.setLevel(Level.ALL);
	    root.addAppender(rollingFileAppender);
	    
	    // print status message
	    StatusPrinter.print(context);
	}
	
	/**
	 * Shows a toast with the application context when run; background work posts it to
	 * toastHandler.
	 */
	public class ToastRunnable implements Runnable {
		private String message;
		private int duration;
		
		public ToastRunnable(String _message, int _duration) {
			message = _message;
			duration = _duration;
		}
		
		public void run(){
			Toast.makeText(getApplicationContext(), message, duration).show();
		}
	
	}
}
