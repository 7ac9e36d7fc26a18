/*
 * Application class that turns on ACRA crash reporting when the process starts. The annotation has
 * reports posted as a form to the given URI with the listed fields, and shows a toast to the user.
 */
package com.brisaria.sukam.app;

import android.app.Application;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;

@ReportsCrashes(formKey = "",
		formUri = "https://reports.example/server/index?action=sendCrashInfo",
		httpMethod = HttpSender.Method.POST,
		reportType = org.acra.sender.HttpSender.Type.FORM,
		forceCloseDialogAfterToast =true,
		resToastText = R.string.crash_toast_text,
		customReportContent = { ReportField.BRAND, ReportField.PHONE_MODEL, ReportField.APP_VERSION_NAME, ReportField.ANDROID_VERSION,
				ReportField.PACKAGE_NAME, ReportField.REPORT_ID, ReportField.BUILD, ReportField.STACK_TRACE, ReportField.LOGCAT,
				ReportField.DEVICE_FEATURES, ReportField.USER_CRASH_DATE, ReportField.DEVICE_ID, ReportField.TOTAL_MEM_SIZE,
				ReportField.AVAILABLE_MEM_SIZE, ReportField.CUSTOM_DATA},
		mode = ReportingInteractionMode.TOAST // to show toast
)
public class ApplicateApp extends Application {

	@Override
	public void onCreate() {
		// ACRA.init runs before super.onCreate, so the crash handler is in place before the rest
		// of the application's startup.
		ACRA.init(this);
		super.onCreate();
	}
}
