/*
 * Shows a two-page pager for adding a contact and sends a key exchange SMS each time an exchange
 * message becomes ready. Each "broadcast_ke_send_ready" broadcast raises a pending counter,
 * refreshes the identity for the given token, and sends the invitation text joined with the key
 * exchange text while a progress dialog is shown. A sent or failed SMS, or an error before
 * sending, lowers the counter. The activity finishes when the counter reaches zero, and it returns
 * RESULT_INITIATED if any message was sent. The receiver is registered in onStart and removed in
 * onStop, so broadcasts are handled only while the activity is started.
 */
package com.valbetia.smp.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.WindowManager;
import android.widget.Toast;

import com.ixreto.R;
import com.valbetia.smp.adapters.AddContactViewPagerAdapter;
import com.valbetia.smp.cache.IdentitiesCache;
import com.valbetia.smp.common.DialogHelper;
import com.valbetia.smp.common.SMSUtils;
import com.valbetia.smp.common.ThemeUtils;
import com.valbetia.smp.common.Utils;
import com.valbetia.smp.debug.Logging;
import com.valbetia.smp.fragments.contacts.FragmentAddContactPhone;
import com.valbetia.smpwrapper.models.Identity;

public class AddContactActivity extends FragmentActivity {

    /**
     * Activity result code to indicate that the invitation message is initiated
     * for sending at least to one contact
     */
    public static final int RESULT_INITIATED = 999;

    public static final String TAG = "AddContactActivity";

    private ViewPager viewPager;

    private AddContactViewPagerAdapter adapter;

    /**
     * True while the second pager page is shown; it makes back return to page 0 instead of leaving
     * the activity.
     */
    private boolean isManually;
    private DialogHelper dialogHelper;

    /**
     * Pending controls how long to wait until all sms sending attempts
     * will be completed
     */
    private int pendingSendNo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the layout inflates with it.
        ThemeUtils.onActivityCreateSetTheme(this);
        setContentView(R.layout.activity_add_contact);

        // secure this screen, hide in recent app list
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);

        // Every new instance starts on the first page with no sends pending.
        isManually = false;
        pendingSendNo = 0;
        dialogHelper = new DialogHelper();
        initUi();
    }

    /**
     * Listen for a message that the key exchange message has been initiated
     */
    private BroadcastReceiver receiverSenderKeInitiated = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logging.i(TAG, "RECEIVER SENDER KEY EXCHANGE INITIATED");
            // The counter is raised before anything can fail, so the decrement in the catch branch
            // balances it. Example: two broadcasts raise it to 2, and the activity finishes only
            // after both sends have completed.
            pendingSendNo++;
            // A missing token falls back to 0.
            long token = intent.getLongExtra("extra_ke_send_token", 0l);
            String altMsg = intent.getStringExtra("extra_ke_send_alt_msg");
            Identity ident;
            try {
                ident = IdentitiesCache.getInstance().refreshIdentityWithToken(token, AddContactActivity.this);
                sendSMS(ident, altMsg);
            } catch (Exception e) {
                Logging.e(TAG, "Error sending key exchange message.", e);
                // On an error no SMS callback will come, so the dialog is closed and this send is
                // counted as completed here.
                dialogHelper.stopProgress();
                smsSendingCompleted();
            }
        }
    };

    @Override
    protected void onStart() {
        // Paired with the unregister in onStop; each start registers exactly once.
        registerReceiver(receiverSenderKeInitiated, new IntentFilter("broadcast_ke_send_ready"));
        super.onStart();
    }

    private void initUi() {
        viewPager = (ViewPager) findViewById(R.id.addContactViewPager);
        adapter = new AddContactViewPagerAdapter(getSupportFragmentManager(), new FragmentAddContactPhone.FragmentAddContactPhoneCallback() {

            @Override
            public void onManually() {
                // Switches to the second page without a scroll animation and records it so
                // onBackPressed can come back.
                viewPager.setCurrentItem(1, false);
                isManually = true;

            }
        });
        viewPager.setAdapter(adapter);
    }

    /**
     * Finally sends the generated key exchange message to the specified
     * identity
     */
    private void sendSMS(final Identity ident, String keText) {
        String phone = ident.getPhoneNumber();
        String invMsg = ident.getInvitationMessage();

        Logging.i(TAG, "SEND KEY EXCHANGE MESSAGE INITIATED");

        dialogHelper.showProgress(AddContactActivity.this, "Sending...");
        // The SMS body combines the identity's invitation message with the key exchange text
        // through Utils.getKeMessage.
        SMSUtils.sendSMS(AddContactActivity.this, phone, Utils.getKeMessage(invMsg, keText),
                new SMSUtils.SMSSendingCallback() {

                    @Override
                    public void onStarted() {
                        Logging.i(TAG, "SEND KEY EXCHANGE MESSAGE STARTED");
                    }

                    @Override
                    public void onSent() {
                        Logging.i(TAG, "SEND KEY EXCHANGE MESSAGE SENT");
                        dialogHelper.stopProgress();
                        Toast.makeText(AddContactActivity.this, "SMS sent", Toast.LENGTH_LONG)
                                .show();
                        // One successful send is enough to set this result, even if other sends
                        // fail later.
                        setResult(RESULT_INITIATED);
                        smsSendingCompleted();
                    }

                    @Override
                    public void onFailed() {
                        Logging.i(TAG, "SEND KEY EXCHANGE MESSAGE SENDING FAILED");
                        // since the message cannot be send we remove the
                        // identity from the cache
                        IdentitiesCache.getInstance().deleteCachedIdentity(ident.getToken(), AddContactActivity.this);
                        dialogHelper.stopProgress();
                        // A failed send still counts toward completion, so the activity can finish
                        // when all attempts are done.
                        smsSendingCompleted();
                    }

                    @Override
                    public void onDelivered() {
                        Logging.i(TAG, "SEND KEY EXCHANGE MESSAGE DELIVERED");
                        // Delivery only closes the dialog. The counter was already lowered when
                        // the SMS was sent, so it is not lowered again here.
                        dialogHelper.stopProgress();
                    }
                });
    }

    private void smsSendingCompleted() {
        pendingSendNo--;
        Logging.i(TAG, "SEND KEY EXCHANGE MESSAGE COMPLETED | PENDING: " + pendingSendNo);
        // The check is for exactly zero, so the activity finishes once, when the last pending send
        // completes.
        if (pendingSendNo == 0) {
            finish();
        }

    }

    @Override
    public void onBackPressed() {
        if (isManually) {
            viewPager.setCurrentItem(0, false);
            isManually = false;
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        if (dialogHelper != null) {
            // Closes any open progress dialog whenever the activity leaves the foreground.
            dialogHelper.stopProgress();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Asks SMSUtils to drop its receivers for this context, then removes the receiver
        // registered in onStart. This keeps registrations matched to the start/stop cycle.
        SMSUtils.unregisterReceivers(this);
        unregisterReceiver(receiverSenderKeInitiated);
        super.onStop();
    }

}
