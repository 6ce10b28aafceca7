/*
 * Posts a status-bar notification showing the given text, or "Offline mode" when the text is null,
 * and opens the home activity when tapped.
 */
package com.valbetia.smp.common;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.ixreto.R;

public class NotificationUtils {

	/**
	 * Every call posts under this same id, so notify replaces the earlier notification instead of
	 * adding another.
	 */
	public static final int NOTIFICATION_ID = 9000;

	/**
	 * This method updates notification status.
	 * 
	 * @param context
	 *            Activity context
	 * @param text
	 *            Notification text
	 */
	public static void updateServiceNotificationStatus(Context context,
			String text) {
		int icon = R.drawable.icon_state_on;
		if (text == null) {
			text = "Offline mode";
		}
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(ns);
		// The target activity is named by package and class strings; CLEAR_TOP with SINGLE_TOP
		// reuses an instance already on top instead of stacking a new one.
		Intent i = new Intent().setClassName("com.valbetia.smp",
				"com.valbetia.smp.activities.HomeActivity");
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);

		PendingIntent pi = PendingIntent.getActivity(context, 0, i, 0);
		Notification mServiceNotification = new NotificationCompat.Builder(
				context).setContentTitle("Offline")
				.setSmallIcon(icon).setContentText(text)
				.setContentIntent(pi).build();
		// Assigning flags replaces any the builder set; NO_CLEAR keeps clear-all from removing the
		// notification.
		mServiceNotification.flags = Notification.FLAG_NO_CLEAR
				| Notification.FLAG_FOREGROUND_SERVICE;
		notificationManager.notify(NOTIFICATION_ID, mServiceNotification);
	}
}
