package com.valbetia.smp.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.SmsMessage;
import android.telephony.gsm.SmsManager;

import com.valbetia.smp.debug.Logging;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class contain helper methods for sms operations
 */
public class SMSUtils {

	public static final String TAG = "SMSUtils";

	public final static String CONTACT_PHONE = "contact_phone";
	public final static String CONTACT_NAME = "contact_name";
	public final static String CONTACT_KE_TEXT = "contact_ke_text";
	public final static String FLAG = "SMP://";
	/**
	 * Every receiver that sendSMS registered and that has not reported its result yet.
	 */
	private static List<BroadcastReceiver> receivers = new ArrayList<BroadcastReceiver>();
	/**
	 * Numbers each sendSMS call, so that each message's result actions are its own.
	 */
	private static int sendCount;

	/**
	 * This method unregisters the delivery and send receivers
	 * 
	 * @param context
	 */
	public static void unregisterReceivers(Context context) {

		// Exceptions from unregistering, such as for a receiver that is no longer registered, are
		// ignored.
		for (BroadcastReceiver receiver : receivers) {
			try {
				context.unregisterReceiver(receiver);
			} catch (Exception e) {
			}
		}
		receivers.clear();
	}

	/**
	 * This method sends sms to user
	 * 
	 * @param context
	 *            Context of Activity
	 * @param to
	 *            user number
	 * @param message
	 *            message to send
	 * @param callback
	 *            Sending callback
	 */
	public static void sendSMS(final Context context, String to,
			String message, final SMSSendingCallback callback) {

		sendCount++;
		String SENT = "SMS_SENT_" + sendCount;
		String DELIVERED = "SMS_DELIVERED_" + sendCount;

		// Request code 0 with equal intents yields the same PendingIntent each time, so the
		// per-part intents built below match these.
		PendingIntent sentPI = PendingIntent.getBroadcast(context, 0,
				new Intent(SENT), 0);
		PendingIntent deliveredPI = PendingIntent.getBroadcast(context, 0,
				new Intent(DELIVERED), 0);

		BroadcastReceiver sendReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context arg0, Intent arg1) {

				// Each handled result unregisters this receiver and drops it from receivers, so it
				// reports at most one outcome; other result codes leave it registered.
				switch (getResultCode()) {
				case Activity.RESULT_OK:
					if (callback != null)
						callback.onSent();
					context.unregisterReceiver(this);
					receivers.remove(this);
					break;
				case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
					if (callback != null)
						callback.onFailed();
					context.unregisterReceiver(this);
					receivers.remove(this);
					break;
				case SmsManager.RESULT_ERROR_NO_SERVICE:
					if (callback != null)
						callback.onFailed();
					context.unregisterReceiver(this);
					receivers.remove(this);
					break;
				case SmsManager.RESULT_ERROR_NULL_PDU:
					if (callback != null)
						callback.onFailed();
					context.unregisterReceiver(this);
					receivers.remove(this);
					break;
				case SmsManager.RESULT_ERROR_RADIO_OFF:
					if (callback != null)
						callback.onFailed();
					context.unregisterReceiver(this);
					receivers.remove(this);
					break;
				}
			}
		};

		BroadcastReceiver deliveryReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context arg0, Intent arg1) {
				switch (getResultCode()) {
				case Activity.RESULT_OK:
					if (callback != null)
						callback.onDelivered();
					context.unregisterReceiver(this);
					receivers.remove(this);
					break;
				// A cancelled delivery report is passed on as a failure.
				case Activity.RESULT_CANCELED:
					if (callback != null)
						callback.onFailed();
					context.unregisterReceiver(this);
					receivers.remove(this);
					break;
				}
			}
		};

		// Both receivers are registered before sending, so a result broadcast that arrives quickly
		// is still received.
		context.registerReceiver(deliveryReceiver,
				new IntentFilter(DELIVERED));
		context.registerReceiver(sendReceiver, new IntentFilter(SENT));
		receivers.add(deliveryReceiver);
		receivers.add(sendReceiver);

		SmsManager sms = SmsManager.getDefault();

		// calculateLength counts the parts by the encoding the text needs, so a message with
		// characters outside the GSM alphabet is split beyond 70 characters.
		if (SmsMessage.calculateLength(message, false)[0] > 1) {
			ArrayList<String> messages = sms.divideMessage(message);
			ArrayList<PendingIntent> pendingIntentsSendPI = new ArrayList<PendingIntent>();
			ArrayList<PendingIntent> pendingIntentsDeliveredPI = new ArrayList<PendingIntent>();

			// Only the last part reports sent and delivered status
			for (int i = 0; i < messages.size(); i++) {
				// The intent lists must be as long as the parts list; null entries give no report
				// for that part.
				pendingIntentsSendPI
						.add(i == messages.size() - 1 ? PendingIntent
								.getBroadcast(context, 0, new Intent(SENT), 0)
								: null);
				pendingIntentsDeliveredPI
						.add(i == messages.size() - 1 ? PendingIntent
								.getBroadcast(context, 0,
										new Intent(DELIVERED), 0) : null);
			}
			sms.sendMultipartTextMessage(to, null, messages,
					pendingIntentsSendPI, pendingIntentsDeliveredPI);
		} else {
			sms.sendTextMessage(to, null, message, sentPI, deliveredPI);
		}

		// onStarted runs synchronously once the message is handed to SmsManager, so it usually
		// comes before onSent or onFailed.
		if (callback != null) {
			callback.onStarted();
		}
	}

	private static void SMSCheckPrint(String msg) {
		Logging.i(TAG, "========================= " + msg);
	}

	/**
	 * 
	 * This method returns all sms key exchanges received since the last
	 * check, or within the last day if there was no check yet
	 * 
	 * @param context
	 * @return json array, or null if none were found
	 * @throws JSONException
	 */
	public static JSONArray checkForSMPMessage(Context context)
			throws JSONException {

		SMSCheckPrint("============================================");
		SMSCheckPrint("Checking for new key exchange sms");
		JSONArray dataArray = null;

		// One day in milliseconds: 1000 * 60 * 60 * 24 = 86,400,000.
		Long timeAgo = System.currentTimeMillis() - (1000 * 60 * 60 * 24);
		Long lastCheck = Storage.getLastSmsCheckTime(context);

		// The new check time is stored before the query, so the next call starts from here even if
		// nothing is found.
		Storage.setLastSmsCheckTime(context, System.currentTimeMillis());
		Long offset = lastCheck;
		// A stored 0 means there was no earlier check, so the window falls back to the last day.
		if(lastCheck == 0)
			offset = timeAgo;
		SMSCheckPrint("LAST CHECK " + new Date(lastCheck).toGMTString());

		Uri uri = Uri.parse("content://sms/inbox");
		ContentResolver cr = context.getContentResolver();
		String[] projection = new String[] { "_id", "date", "body", "address",
				"person" };
		// Matches inbox messages newer than offset whose body contains both INVITATION_URL and
		// FLAG.
		String selection = "date > " + offset
				+ " AND body like '%" + Utils.INVITATION_URL + "%'"  + " AND body like '%" + FLAG + "%'";

		Cursor c = cr.query(uri, projection, selection, null, null);
		SMSCheckPrint("Checking for new key exchange sms completed");
		if (c != null) {
			while (c.moveToNext()) {

				SMSCheckPrint("New key exchange received");

				String messageBody = c.getString(c.getColumnIndex("body"));
				String to = c.getString(c.getColumnIndex("address"));
				String toName = getContactName(context, to);

				String keText = Utils.getKeFromMessage(messageBody);
				// Messages in which no key text follows FLAG are skipped.
				if (keText != null) {

					// With no contact name, the phone number is used as the display name.
					if (toName == null || toName.equals(""))
						toName = to;

					JSONObject contactKeObject = new JSONObject();
					contactKeObject.put(CONTACT_NAME, toName);
					contactKeObject.put(CONTACT_PHONE, to);
					contactKeObject.put(CONTACT_KE_TEXT, keText);

					// Created lazily, so the caller gets null rather than an empty array when
					// nothing matches.
					if (dataArray == null) {
						dataArray = new JSONArray();
					}
					dataArray.put(contactKeObject);
				}
			}
			SMSCheckPrint("Closing the cursor");
			c.close();
		}

		SMSCheckPrint("============================================");

		return dataArray;
	}

	/**
	 * Returns the display name of the first contact matching the number, or null if none matches
	 * or no cursor is returned.
	 */
	public static String getContactName(Context context, String phoneNumber) {
		ContentResolver cr = context.getContentResolver();
		Uri uri = Uri.withAppendedPath(
				ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(phoneNumber));
		Cursor cursor = cr.query(uri,
				new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME },
				null, null, null);

		if (cursor == null) {
			return null;
		}

		String contactName = null;
		if (cursor.moveToFirst()) {
			contactName = cursor.getString(cursor
					.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
		}

		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}

		return contactName;
	}

	/**
	 * onStarted comes from sendSMS itself; onSent, onDelivered and onFailed come from the result
	 * receivers.
	 */
	public interface SMSSendingCallback {
		public void onStarted();

		public void onSent();

		public void onDelivered();

		public void onFailed();
	}
}
