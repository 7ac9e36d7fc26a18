/*
 * Opens a local Cordova web page chosen from a notification message. The launching intent carries
 * a "message" extra holding JSON with "category" and "payload". The category, and for some
 * categories the client name, decide which asset page loads, with data passed in the URL fragment.
 * The raw message is also exposed to page JavaScript under the name "Android".
 */
package com.brisaria.sukam.app;

import android.content.Context;
import android.os.Bundle;
import android.webkit.JavascriptInterface;

import java.net.URLEncoder;

import org.apache.cordova.DroidGap;
import org.json.JSONException;
import org.json.JSONObject;

public class DemoActivity extends DroidGap {

	String message = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Registered before any loadUrl, so the loaded page can call Android.getMessage().
		appView.addJavascriptInterface(new JavaScriptInterface(this), "Android");
		// Precondition: the intent must carry extras, including a "message" string.
		message = (String) getActivity().getIntent().getExtras().get("message");

		try {
			JSONObject jso = new JSONObject(message);
			// Fragment form of the category, with spaces turned into '+'. For example, "New Order"
			// becomes "New+Order". A missing "category" throws JSONException, which is caught
			// below.
			String cat = jso.get("category").toString().replaceAll(" ", "+");

			/** Store Out opens a store screen for the payload */
			if (jso.get("category").toString().equals("Store Out")) {
				/** The payload carries the store and the user's role, separated by '~'. */
				if (Constants.CLIENT_NAME.equals("AppsDaily")) {
					// The payload must contain '~'. For example, "S12~TL" gives store "S12" and
					// role "TL", which leads to storeinout.html.
					String[] temp = jso.get("payload").toString().split("~");

					if (temp[1].equals("TL") || temp[1].equals("TRAINER")) {
						super.loadUrl("file:///android_asset/www/AppsDaily/storeinout.html#" + URLEncoder.encode(temp[0]));
					} else {
						super.loadUrl("file:///android_asset/www/AppsDaily/SelectStore.html#" + URLEncoder.encode(temp[0]));
					}

				} else {
					super.loadUrl("file:///android_asset/www/SelectStore.html#" + URLEncoder.encode(jso.get("payload").toString()));
				}

			} else if (jso.get("category").toString().equals("PJPChange")) {
				// Payload and category are joined before encoding. For example, "S12" becomes
				// "S12PJPChange".
				super.loadUrl("file:///android_asset/www/SelectStore.html#" + URLEncoder.encode(jso.get("payload").toString() + jso.get("category").toString()));

			}else if (jso.get("category").toString().equals("Allocated")) {
				super.loadUrl("file:///android_asset/www/Relaxo/OrderInvoiceStatus.html#" + URLEncoder.encode(jso.get("category").toString()));

			}else if (jso.get("category").toString().equals("Sukam_Edited")) {
	   super.loadUrl("file:///android_asset/www/SuKam/OrderInvoiceStatus.html#" + URLEncoder.encode(jso.get("category").toString()));

         }else if (jso.get("category").toString().equals("DataChange")) {
           super.loadUrl("file:///android_asset/www/SuKam/index.html#"+ URLEncoder.encode(jso.get("category").toString()));
				
		}else if (Constants.CLIENT_NAME.equals("SuKam")) {
			super.loadUrl("file:///android_asset/www/SuKam/notifications.html#" + cat);
		} else if (Constants.CLIENT_NAME.equals("JKHC")) {
			super.loadUrl("file:///android_asset/www/JKHC/notifications.html#" + cat);
		}
			/** For other categories, pass the category to the notifications page */
			else {
				super.loadUrl("file:///android_asset/www/notifications.html#" + cat);
			}

		} catch (JSONException e) {
			// When the JSON cannot be parsed, only the trace is printed and no page is loaded.
			e.printStackTrace();
		}

	}

	/** Interface exposing the notification message */
	public class JavaScriptInterface {

		Context mContext;

		/** Instantiate the interface and set the context */
		JavaScriptInterface(Context c) {
			mContext = c;
		}

		/** Returns the message extra of the launching intent. */

		@JavascriptInterface
		public String getMessage() {
			// Read again from the intent on every call, which also refreshes the message field.
			message = (String) getActivity().getIntent().getExtras().get("message");
			return message;
		}

	}

}
