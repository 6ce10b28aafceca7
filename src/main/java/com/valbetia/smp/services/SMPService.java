/*
 * Runs the messaging library inside a foreground service and relays its callbacks to the rest of
 * the app as broadcasts limited to this package, each carrying a token, an id or an enum ordinal.
 * onCreate starts the library with this service as listener. onStartCommand pins the service in
 * the foreground with an "Offline mode" notification and returns START_STICKY so the system
 * restarts it after a kill. The first connected network report starts a self-rearming ten-second
 * alarm whose receiver checks SMS through SMSUtils while isHomeStarted is set. Background message
 * counts, rejected registrations and unsupported network versions are shown to the user directly.
 * onDestroy undoes the alarm, receiver and foreground state, clears the shared contacts cache and
 * logs the user off.
 */
package com.valbetia.smp.services;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.view.WindowManager;

import com.ixreto.R;
import com.valbetia.smp.OfflineApplication;
import com.valbetia.smp.common.DialogHelper;
import com.valbetia.smp.common.SMSUtils;
import com.valbetia.smp.common.SettingsUtils;
import com.valbetia.smp.debug.DebugWrapper;
import com.valbetia.smp.debug.Logging;
import com.valbetia.smp.providers.ContactsProvider;
import com.valbetia.smpwrapper.Initializer;
import com.valbetia.smpwrapper.SmpBindings;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * ************************************************************************
 * SMPService running in background as service and listening for needed data
 * changes and sending/receiving/signout notifications. If any event has
 * happened this event is broadcasted all over the app and GUI is updated by a
 * broadcast receiver.
 */
public class SMPService extends Service implements SmpBindings.SmpBindingListener {

    /**
     * Obtained in onCreate. It starts the library with this service as listener and logs the user
     * off in onDestroy.
     */
    private Initializer initializer;
    private AlarmManager alarmManager;
    private PendingIntent pendingIntent;
    /**
     * Also serves as a flag: it is non-null only after setupAlarmSMS has registered the receiver
     * and armed the alarm, and the code checks that in NetworkStatusChanged and onDestroy.
     */
    private AlarmManager alarmSMS;
    private PendingIntent smsIntent;

    /**
     * Log tag. It also names the method trace started in onCreate.
     */
    private static final String TAG = "SMPService";

    /**
     * Every BROADCAST_* action is sent with setPackage(getPackageName()), so only this app's
     * components receive it. Each action is paired with the EXTRA_* key that carries its value.
     */
    public static final String BROADCAST_AS_CHANGE = "broadcast_as_change";
    public static final String EXTRA_AS_ENUM_ID = "extra_as_enum_id";

    public static final String BROADCAST_NS_CHANGE = "broadcast_ns_change";
    public static final String EXTRA_NS_ENUM_ID = "extra_ns_enum_id";

    public static final String BROADCAST_KE_SEND_READY = "broadcast_ke_send_ready";
    public static final String EXTRA_KE_SEND_TOKEN = "extra_ke_send_token";
    public static final String EXTRA_KE_SEND_ALT_MSG = "extra_ke_send_alt_msg";

    public static final String BROADCAST_KE_S_FINISHED = "broadcast_ke_sender_finished_ready";
    public static final String EXTRA_KE_S_FINISHED_TOKEN = "extra_ke_sender_finished_token";

    public static final String BROADCAST_KE_R_FINISHED = "broadcast_ke_receiver_finished_ready";
    public static final String EXTRA_KE_R_FINISHED_TOKEN = "extra_ke_receiver_finished_token";

    public static final String BROADCAST_KE_R_FAILED = "broadcast_ke_receiver_failed";
    public static final String EXTRA_KE_R_FAILED_TOKEN = "extra_ke_receiver_failed_token";

    public static final String BROADCAST_MESSAGE_RECEIVED = "broadcast_message_received";
    public static final String EXTRA_MESSAGE_RECEIVED_ID = "extra_message_received_id";

    public static final String BROADCAST_MESSAGE_SENT = "broadcast_message_sent";
    public static final String EXTRA_MESSAGE_SENT_ID = "extra_message_sent_id";

    public static final String BROADCAST_FEEDBACK_SENT = "broadcast_feedback_sent";
    public static final String EXTRA_FEEDBACK_MESSAGE_ID = "extra_feedback_message_id";

    public static final String BROADCAST_NEW_KE_SMS = "broadcast_new_ke_sms";
    public static final String EXTRA_NEW_KE_SMS_ARRAY = "extra_new_ke_sms_array";

    /**
     * Private because the action only passes from this service's alarm to its own receiver.
     */
    private static final String BROADCAST_CHECK_SMS = "broadcast_check_sms";
    /**
     * Milliseconds on the elapsed-realtime clock between SMS checks, that is ten seconds.
     */
    public static final long CHECK_SMS_INTERVAL = 10000;

    /**
     * Used by the foreground status notification and the new-message notification alike, so both
     * occupy one notification slot.
     */
    public static final int NOTIFICATION_ID = 9000;

    /**
     * Static flag read by the SMS alarm receiver. While it is false, the alarm keeps rearming but
     * no check runs.
     */
    public static boolean isHomeStarted = false;

    /**
     * ********************************************************
     * On create
	 ***********************************************************/
    @Override
    public void onCreate() {
        // Trace
        DebugWrapper.startMethodTracing(TAG);

        // Get the Initializer instance
        initializer = Initializer.getInstance(getApplicationContext());

        // Init the library
        try {
            // Registers this service as the library's callback listener, which drives all the
            // binding methods below. If this throws, super.onCreate is skipped and the service
            // stops itself.
            initializer.initLibrary(this);
            super.onCreate();
        } catch (Exception e) {
            // Log the error
            Logging.e(TAG, "Error initializing library.", e);
            // Stop the service
            stopSelf();
        }
    }

    /**
     * ********************************************************
     * SMP binding callbacks
	 ***********************************************************/
    @Override
    public void AccountStatusChanged(SmpBindings.AccountStatus status) {
        // Logging
        Logging.i(TAG, "ACCOUNT STATUS CHANGE: " + status.toString());
        // Broadcast message
        Intent intent = new Intent();
        intent.setAction(BROADCAST_AS_CHANGE);
        // The status travels as its ordinal, so receivers must map it back with the same enum's
        // order. Reordering the enum constants would change what the sent numbers mean.
        intent.putExtra(EXTRA_AS_ENUM_ID, status.ordinal());
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    @Override
    public void NetworkStatusChanged(SmpBindings.NetworkStatus status) {
        // Logging
        Logging.i(TAG, "NETWORK STATUS CHANGE: " + status.toString());
        // Broadcast message
        Intent intent = new Intent();
        intent.setAction(BROADCAST_NS_CHANGE);
        intent.putExtra(EXTRA_NS_ENUM_ID, status.ordinal());
        intent.setPackage(getPackageName());
        sendBroadcast(intent);

        // SMS polling starts the first time the network reports connected, never from onCreate;
        // the alarm's receiver keeps it going after that.
        if (status == SmpBindings.NetworkStatus.NS_CONNECTED && alarmSMS == null) {
            // alarmSMS stays null until setupAlarmSMS runs, so later NS_CONNECTED reports do not
            // register the receiver a second time.
            setupAlarmSMS();
        }
    }

    @Override
    public void KeSenderReady(long token, String alternativeMsg) {
        // Logging
        Logging.i(TAG, "KE SEND READY");
        // Broadcast message
        Intent intent = new Intent();
        intent.setAction(BROADCAST_KE_SEND_READY);
        intent.putExtra(EXTRA_KE_SEND_TOKEN, token);
        intent.putExtra(EXTRA_KE_SEND_ALT_MSG, alternativeMsg);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    @Override
    public void KeSenderFinished(long token) {
        // Logging
        Logging.i(TAG, "KE SEND FINISHED");
        // Broadcast message
        Intent intent = new Intent();
        intent.setAction(BROADCAST_KE_S_FINISHED);
        intent.putExtra(EXTRA_KE_S_FINISHED_TOKEN, token);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    @Override
    public void KeReceiverFinished(long token) {
        // Logging
        Logging.i(TAG, "KE RECEIVE FINISHED");
        // Broadcast message
        Intent intent = new Intent();
        intent.setAction(BROADCAST_KE_R_FINISHED);
        intent.putExtra(EXTRA_KE_R_FINISHED_TOKEN, token);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    @Override
    public void KeReceiverFailed(long token) {
        // Logging
        Logging.i(TAG, "KE RECEIVE FAILED");
        // Broadcast message
        Intent intent = new Intent();
        intent.setAction(BROADCAST_KE_R_FAILED);
        intent.putExtra(EXTRA_KE_R_FAILED_TOKEN, token);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    @Override
    public void SessionStateChanged(long token, SmpBindings.SessionState state) {

    }

    @Override
    public void MsgReceived(long id) {
        // Logging
        Logging.i(TAG, "MESSAGE RECEIVED");
        // Broadcast message
        Intent intent = new Intent();
        intent.setAction(BROADCAST_MESSAGE_RECEIVED);
        intent.putExtra(EXTRA_MESSAGE_RECEIVED_ID, id);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    @Override
    public void MsgSent(long message_id) {
        // Logging
        Logging.i(TAG, "MESSAGE SENT");
        // Broadcast message
        Intent intent = new Intent();
        intent.setAction(BROADCAST_MESSAGE_SENT);
        intent.putExtra(EXTRA_MESSAGE_SENT_ID, message_id);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    @Override
    public void BackgroundStatusChanged(SmpBindings.BackgroundStatus currentStatus,
                                        int count) {
        // Prompt user based on status
        if (currentStatus == SmpBindings.BackgroundStatus.BS_BACKGROUND) {
            if (count > 0) {
                // Example: a count of 1 gives "New Offline message", and a count of 3 gives "New
                // Offline messages (3)". A count of 0, or any status other than BS_BACKGROUND,
                // posts nothing.
                String message = "New Offline message" + ((count > 1) ? "s (" + count + ")" : "");
                showNewMessageNotification(message);
            }
        }

    }

    @Override
    public void FeedbackReceived(long fid) {
        // Logging
        Logging.i(TAG, "Feedback received with id = " + fid);
        // Broadcast message
        Intent intent = new Intent();
        intent.setAction(BROADCAST_FEEDBACK_SENT);
        intent.putExtra(EXTRA_FEEDBACK_MESSAGE_ID, fid);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * SMS message received callback. Broadcast to notify UI components.
     */
    private void smsKeReceived(JSONArray contactsArray) {
        // Logging
        Logging.i(TAG, "KE SMS MESSAGE RECEIVED");
        // Broadcast message
        Intent intent = new Intent();
        intent.setAction(BROADCAST_NEW_KE_SMS);
        // A JSONArray cannot be put into an Intent as it is, so it is sent as its JSON text, and
        // receivers must parse it back.
        intent.putExtra(EXTRA_NEW_KE_SMS_ARRAY, contactsArray.toString());
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * ************************************************************************
     * onStartCommand
	 ***********************************************************
	 ***********************************************************/
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Update the notification bar
        updateServiceNotificationStatus(null);

        // command handling
        return START_STICKY;
    }

    /**
     * ********************************************************
     * Setup the Alarm for SMS check.
	 ***********************************************************
	 ***********************************************************/
    private void setupAlarmSMS() {
        // Create the timer
        Logging.i(TAG, "Setting up the SMS alarm manager");
        // Register the receiver with system
        registerReceiver(smsCheckBroadcastReceiver, new IntentFilter(BROADCAST_CHECK_SMS));
        // Create the PendingIntent and the AlarmManager
        smsIntent = PendingIntent.getBroadcast(this, 0, new Intent(BROADCAST_CHECK_SMS), 0);
        // set arms a single one-shot alarm. The receiver rearms it each time it fires, so polling
        // continues until onDestroy cancels it. The receiver registered above is dynamic and has
        // to be unregistered there too.
        alarmSMS = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Start the AlarmManager
        alarmSMS.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + CHECK_SMS_INTERVAL, smsIntent);
    }

    /**
     * Broadcast receiver when it's time to check for SMS
     */
    private BroadcastReceiver smsCheckBroadcastReceiver = new BroadcastReceiver() {

        // The next alarm is set whether or not the check ran, so polling keeps its ten-second
        // rhythm while isHomeStarted is false.
        @Override
        public void onReceive(Context c, Intent i) {
            // Do check only when the app is in home area
            if (isHomeStarted) {
                // Inline SMS check
                doSMSCheck();
            }
            // Set the next alarm time
            alarmSMS.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + CHECK_SMS_INTERVAL, smsIntent);
        }

    };

    /**
     * ********************************************************
     * Do the SMS check
	 ***********************************************************
	 ***********************************************************/
    private void doSMSCheck() {
        // Logging
        Logging.i(TAG, "doSMSCheck...");
        // Do check intent
        try {
            // A null result means there is nothing to report, so no broadcast is sent. A
            // JSONException is only logged, and the receiver still rearms the alarm after this
            // returns.
            JSONArray contactsArray = SMSUtils.checkForSMPMessage(this);
            if (contactsArray != null) {
                smsKeReceived(contactsArray);
            }
        } catch (JSONException e) {
            Logging.e(TAG, "Error doing SMS check.", e);
        }
    }

    /**
     * Show new message notification with provided text.
     */
    private void showNewMessageNotification(String text) {
        // Open main app activity if clicked
        Intent notificationIntent = new Intent().setClassName("com.valbetia.smp",
                "com.valbetia.smp.activities.HomeActivity");
        // CLEAR_TOP with SINGLE_TOP reuses a running HomeActivity, clearing activities above it
        // and handing it the intent, instead of stacking a new instance.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent intent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);

        // Build the notification
        Notification notification = new NotificationCompat.Builder(this)
                .setContentTitle("Offline")
                .setSmallIcon(R.drawable.icon_state_on)
                .setContentText(text)
                .setContentIntent(intent).build();
		
		/*
		 * Vibrate or play sound depending on user settings.
		 */
        if (SettingsUtils.getInstance(getApplicationContext()).getSetting(
                "setting_notifications") == 1) {
            // A setting value of 1 selects vibration. Any other value plays the default sound
            // instead.
            notification.defaults |= Notification.DEFAULT_VIBRATE;
        } else {
            notification.defaults |= Notification.DEFAULT_SOUND;
        }

        // AUTO_CANCEL removes the notification once the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.tickerText = text;

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Reuses NOTIFICATION_ID, so this message replaces the "Offline mode" foreground
        // notification in the same slot.
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    /**
     * Updates the notification bar with current status
     */
    private void updateServiceNotificationStatus(String status) {

        int iconId = R.drawable.icon_state_on;
        // A null status shows "Offline mode", and onStartCommand always passes null.
        String message = (status == null) ? "Offline mode" : status;

        // Open main activity when clicked
        Intent notificationIntent = new Intent().setClassName("com.valbetia.smp",
                "com.valbetia.smp.activities.HomeActivity");
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Both notification methods build an identical intent with request code 0, so the system
        // returns the same PendingIntent for both.
        PendingIntent intent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);

        // Create the notification
        Notification notification = new NotificationCompat.Builder(this)
                .setContentTitle("Offline")
                .setSmallIcon(iconId)
                .setContentText(message)
                .setContentIntent(intent).build();

        // Assigning instead of OR-ing replaces whatever flags the builder set. NO_CLEAR keeps the
        // user from dismissing the notification.
        notification.flags = Notification.FLAG_FOREGROUND_SERVICE
                | Notification.FLAG_NO_CLEAR;

        // Start in the foreground
        startForeground(NOTIFICATION_ID, notification);
    }

    // Life cycle methods
    @Override
    public void onDestroy() {

        // Stop checking for SMS
        if (alarmSMS != null) {
            // Cancelling the alarm and unregistering the receiver are paired with setupAlarmSMS.
            // Both happen only when polling was started, since unregistering a receiver that was
            // never registered would throw.
            alarmSMS.cancel(smsIntent);
            unregisterReceiver(smsCheckBroadcastReceiver);
        }

        // Stop the alarm
        if (alarmManager != null) {
            alarmManager.cancel(pendingIntent);
        }

        // Stop from foreground
        stopForeground(true);

        // Clear contacts
        ContactsProvider.clearContacts();

        // Log out current user if provided
        if (initializer != null) {
            // Runs after the foreground notification is removed and the static contact cache is
            // cleared, so a restarted service reloads contacts from the device.
            initializer.logoffUser();
        }

        // Trace
        DebugWrapper.stopMethodTracing();

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes this a started-only service that clients cannot bind to.
        return null;
    }

    /**
     * Network version is not supported callback
     */
    @Override
    public void NetworkVersionUnsupported() {
        String title = "Network Version Unsupported";
        String message = "Please update the application. Your app version is not any more supported.";
        final Dialog dialog = DialogHelper.createCustomAlert(this.getApplicationContext(), title,
                message, new DialogHelper.AlertClosedCallback() {

                    @Override
                    public void onClosed() {
                        killApp();
                    }
                });
        // A dialog shown from a service has no activity window, so it is given the system-alert
        // window type to appear over whatever is on screen.
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        dialog.show();
    }

    /**
     * Registration Rejected callback
     */
    @Override
    public void RegistrationRejected(int accountsLimit) {
        String title = "Registration Rejected";
        String message = "We are very sorry but we reached current account limit. Please try to register in couple days again.";
        final Dialog dialog = DialogHelper.createCustomAlert(this.getApplicationContext(), title,
                message, new DialogHelper.AlertClosedCallback() {

                    @Override
                    public void onClosed() {
                        // Closing the alert ends the app through killApp, as
                        // NetworkVersionUnsupported does. The accountsLimit value is not shown to
                        // the user.
                        killApp();
                    }
                });
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        dialog.show();
    }

    protected void killApp() {
        Application application = getApplication();
        // Only an OfflineApplication can be shut down here. With any other Application type,
        // killApp does nothing.
        if (application instanceof OfflineApplication) {
            ((OfflineApplication) application).killApplication();
        }
    }
}
