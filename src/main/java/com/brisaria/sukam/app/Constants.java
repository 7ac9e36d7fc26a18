package com.brisaria.sukam.app;

public class Constants {

	public static final int DEFAULT_DOWNLOAD_THREAD_COUNT=4;


	/**
	 * DemoActivity compares this name to choose page folders.
	 */
	public static final String CLIENT_NAME="SuKam";

	/**
	 * The files folder follows CLIENT_NAME, so renaming the client renames the folder.
	 */
	public static final String Files_Folder_Name=CLIENT_NAME;

	 public static final String SERVER_URL="https://server.example/appserver/";

	public static final String  PACKAGE_NAME="com.brisaria.sukam.app";


	public static final boolean REQIDIGNORE=true;

	public static final String APP_CONFIG_FILE_NAME="SuKamConfig.xml";

	public static final String APPJOBS_FILE_NAME="SuKamAppJobs.xml";
	public static final String APPJOBS_COPY_FILE="COPYSuKamAppJobs.xml";

	public static final String CRENDENTIAL_ENCRYPKEY="ENCRYPTION_KEY_PLACEHOLDER";

 
	/*** Lock time of an xml node. */
	public static final int XML_NODE_UNLOCK_THRESHOLD=300000;

	/*** Sender id for GCM push notifications. */
	public static final String SENDER_ID="GCM_SENDER_ID_PLACEHOLDER";

	/*** Name of the logs file. */
public static final String LOGS_FILE_NAME="SuKamlogs";

	/**
	 * The non-final flags below are process-wide and can change at runtime.
	 */
	public static boolean lastUpdateNotification=true;
	    

	/*** How long app job logs are kept. */
	public static final int LOGS_KEEPING_DURATION=2;

    public static boolean XML=false;
    
	public static boolean PERIODIC_LOCATION_SERVICES_REQUIRED=false;
}
