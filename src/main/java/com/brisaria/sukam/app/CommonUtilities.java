package com.brisaria.sukam.app;

/**
 * Values of the running app that the plug-ins, the services and ServerUtilities share.
 */
public class CommonUtilities {

	public static String APP_VERSION = "";
	public static String USER_ID = "";
	public static String PASS_ID = "";
	public static String Account_Name = "";
	public static String Account_Key = "";
	public static String Container = "";
	public static String Blob_Url = "";
}
