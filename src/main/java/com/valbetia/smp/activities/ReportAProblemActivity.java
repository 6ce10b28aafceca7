/*
 * Lets the user type a problem report and send it with Initializer.sendFeedbackMessage. Sending
 * shows a progress dialog held by the dialogHelper instance. It stays up until SMPService
 * broadcasts that the feedback was sent; the receiver then closes it and shows a thank-you alert
 * that finishes the screen once closed.
 */
package com.valbetia.smp.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.ixreto.R;
import com.valbetia.smp.common.DialogHelper;
import com.valbetia.smp.common.FontLoader;
import com.valbetia.smp.services.SMPService;
import com.valbetia.smpwrapper.Initializer;

/**
 * Sends the typed problem report as feedback and thanks the user once the hub confirms it.
 */
public class ReportAProblemActivity extends InfoActivity {

	private EditText input;
	private DialogHelper dialogHelper = new DialogHelper();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupScreen(R.layout.activity_report_a_problem, R.id.activityReportAProblemButtonBack,
				R.id.activityReportAProblemTitle, R.string.activity_report_a_problem_title);

		input = (EditText) findViewById(R.id.activityReportAProblemEditTextInput);
		input.setTypeface(FontLoader.dinproLight);
		findViewById(R.id.activityReportAProblemButtonSend).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendReport(input.getText().toString());
			}
		});
		registerReceiver(receiverFeedbackSent, new IntentFilter(SMPService.BROADCAST_FEEDBACK_SENT));
	}

	private void sendReport(String text) {
		// Only an exactly empty text is refused; text made only of spaces is sent.
		if (text.equals("")) {
			DialogHelper.showCustomAlert(this, getString(R.string.empty_message), getString(R.string.please_enter_message));
			return;
		}
		// The dialog is held on this instance so the receiver and onDestroy can stop it.
		dialogHelper.showProgress(this, getString(R.string.reporting_problem));
		Initializer.getInstance(this).sendFeedbackMessage(text);
	}

	private BroadcastReceiver receiverFeedbackSent = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			dialogHelper.stopProgress();
			DialogHelper.showCustomAlert(ReportAProblemActivity.this, getString(R.string.thank_you_for_your_feedback_),
					getString(R.string.feedback_message_sent), new DialogHelper.AlertClosedCallback() {
						public void onClosed() {
							finish();
						}
					});
		}
	};

	@Override
	protected void onDestroy() {
		// Stops a progress dialog that is still open when the screen closes before the sent
		// broadcast arrives.
		dialogHelper.stopProgress();
		unregisterReceiver(receiverFeedbackSent);
		super.onDestroy();
	}
}
