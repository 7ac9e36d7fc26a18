package com.brisaria.sukam.app;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Utils {

	/**
	 * The current time as dd-MM-yyyy HH:mm:ss
	 */
	public static String currentTimeInReadFormat() {
		return new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date());
	}

	/**
	 * The day of the given time in milliseconds, as dd-MM-yyyy
	 */
	public static String milliSecToDate(String milliSec) {
		return new SimpleDateFormat("dd-MM-yyyy").format(new Date(Long.parseLong(milliSec)));
	}
}
