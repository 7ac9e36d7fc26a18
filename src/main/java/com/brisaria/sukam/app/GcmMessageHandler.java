/*
 * Handles incoming GCM messages by parsing the info field as JSON, storing it in the latestUpdate
 * table, and reducing it to a summary of its description, userName and subcategory. After checking
 * that user, info and category are present, the message goes through GCMPlugin.addMessage. The
 * returned JSON drives a notification whose tap opens DemoActivity with the sender and the full
 * message as extras. onMessageReceived is synchronized, so calls on one service instance store and
 * notify one message at a time.
 */
package com.brisaria.sukam.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;

import com.brisaria.client.db.Database;
import com.brisaria.client.db.SQLiteHelper;
import com.google.android.gms.gcm.GcmListenerService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used to handle messages received from GCM.
 */
public class GcmMessageHandler extends GcmListenerService {

    public static final int MESSAGE_NOTIFICATION_ID = 435345;
    /**
     * Counter for notification ids: each notification takes the next value, so earlier
     * notifications stay shown instead of being replaced.
     */
    private static int id;

    @Override
    public synchronized void onMessageReceived(String from, Bundle data) {
        String user = data.getString("userName");
        String info = data.getString("info");
        String category = data.getString("category");
        // Set before any check, so the flag is raised even for messages dropped below.
        Constants.lastUpdateNotification=true;
        try {
            // Creates the shared helper when no earlier code has, so the insert below has a
            // database to write to.
            if (Database.dbHelper == null) {
                Database.dbHelper = new SQLiteHelper(this.getApplication().getBaseContext());
            }
            JSONObject obj = null;
            obj = new JSONObject(info);
            JSONArray jsonArr = new JSONArray();
            jsonArr.put(obj);
            Database.insert("latestUpdate",jsonArr);
            JSONObject obj1 = new JSONObject();
            obj1.put("payload",obj.get("description"));
            obj1.put("sender",obj.get("userName"));
            obj1.put("subcategory", obj.get("subcategory"));
            // Replaces info with the summary text, while a parse error or a missing field leaves
            // info with the raw value received.
            info = obj1.toString();
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }

        if (user == null || info == null || category == null || user.isEmpty() || info.isEmpty() || category.isEmpty()) {
            return;
        }
        // The notification reads "sender" and "payload" from this returned object, not from the
        // raw bundle.
        JSONObject json = GCMPlugin.addMessage(user, info, category);
        Context context = this.getBaseContext();
        generateNotification(context, json);
    }

    private void generateNotification(Context context, JSONObject msg) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        try {
                String title = context.getString(R.string.app_notificationName);
                Intent notificationIntent = new Intent(context, DemoActivity.class);
                // bring an already running activity to the front instead of stacking a new one

                notificationIntent.removeExtra("sender");
                notificationIntent.removeExtra("message");
                notificationIntent.putExtra("sender", msg.get("sender").toString());
                notificationIntent.putExtra("message", msg.toString());
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                // A request code taken from the clock keeps each PendingIntent distinct, so each
                // notification opens with its own sender and message extras, and
                // FLAG_CANCEL_CURRENT replaces any matching one.
                int requestID = (int) System.currentTimeMillis();
                int flags = PendingIntent.FLAG_CANCEL_CURRENT;
                PendingIntent pIntent = PendingIntent.getActivity(context, requestID, notificationIntent, flags);

            NotificationCompat.Builder mBuilder;
                // Lollipop and later get a large icon scaled to the system's notification large
                // icon size, while older versions get maximum priority instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Bitmap largeicon = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
                    int largeIconHeight = (int)getResources().getDimension(android.R.dimen.notification_large_icon_height);
                    int largeIconWidth = (int)getResources().getDimension(android.R.dimen.notification_large_icon_width);
                    largeicon = Bitmap.createScaledBitmap(largeicon, largeIconWidth, largeIconHeight, false);
                    mBuilder = new NotificationCompat.Builder(context)
                            .setLargeIcon(largeicon)
                            .setSmallIcon(R.drawable.icon)
                            .setContentTitle(title)
                            .setContentText(msg.get("payload").toString())
                            .setContentIntent(pIntent);

                }else {
                    mBuilder = new NotificationCompat.Builder(context)
                            .setSmallIcon(R.drawable.icon)
                            .setContentTitle(title)
                            .setPriority(Notification.PRIORITY_MAX)
                            .setContentText(msg.get("payload").toString())
                            .setContentIntent(pIntent);
                }
                mBuilder.setAutoCancel(true);
                mBuilder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
                // The pattern alternates wait and vibrate times in milliseconds: start at once,
                // vibrate 100, pause 200, then vibrate 300.
                mBuilder.setVibrate(new long[] { 0, 100, 200, 300 });
                mBuilder.setColor(4);

                notificationManager.notify(id++, mBuilder.build());
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
