/*
 * Shows an animated waiting screen until the network status reported by Initializer is connected.
 * It checks the status once at start and also listens for SMPService status broadcasts. Whichever
 * sees the connected state first calls networkReady, which opens HomeActivity unless the
 * fromBackground extra is set, then finishes.
 */
package com.valbetia.smp.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;
import android.widget.TextView;

import com.ixreto.R;
import com.valbetia.smp.common.FontLoader;
import com.valbetia.smp.common.ThemeUtils;
import com.valbetia.smp.debug.Logging;
import com.valbetia.smp.services.SMPService;
import com.valbetia.smpwrapper.Initializer;
import com.valbetia.smpwrapper.SmpBindings;

/**
 * Waits for the network after login, then opens Home, or, when the app came back from the
 * background, closes to show the screen that was open.
 */
public class LoadingActivity extends Activity {

	public static final String TAG = "LoadingActivity";

	private TextView textDots;
	private boolean fromBackground;
	private final Handler handler = new Handler();

	private final Runnable dotsLoop = new Runnable() {
		public void run() {
			// Counts dots up to three, then clears: "", ".", "..", "...", "" again, every 500 ms
			// until onDestroy removes the callback.
			textDots.setText(textDots.length() < 3 ? textDots.getText() + "." : "");
			handler.postDelayed(this, 500);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtils.onActivityCreateSetTheme(this);
		setContentView(R.layout.activity_loading);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

		fromBackground = getIntent().getBooleanExtra("fromBackground", false);

		((TextView) findViewById(R.id.loadingTextViewFirst)).setTypeface(FontLoader.dinproLight);
		((TextView) findViewById(R.id.loadingTextViewSecond)).setTypeface(FontLoader.dinproLight);
		textDots = (TextView) findViewById(R.id.loadingTextViewDots);
		textDots.setTypeface(FontLoader.dinproLight);
		handler.post(dotsLoop);

		// The receiver is registered before the status is read, so a connection reported just
		// after the check still arrives.
		registerReceiver(receiverNSChange, new IntentFilter(SMPService.BROADCAST_NS_CHANGE));
		if (Initializer.getInstance(this).getNetworkStatus() == SmpBindings.NetworkStatus.NS_CONNECTED) {
			networkReady();
		}
	}

	private void networkReady() {
		Logging.i(TAG, "NETWORK CONNECTED");
		if (!fromBackground) {
			startActivity(new Intent(this, HomeActivity.class));
		}
		finish();
	}

	private BroadcastReceiver receiverNSChange = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			int status = intent.getIntExtra(SMPService.EXTRA_NS_ENUM_ID, 0);
			// The status arrives as the enum ordinal. The isFinishing check stops a second
			// networkReady once the first has called finish, for instance after the direct call in
			// onCreate.
			if (status == SmpBindings.NetworkStatus.NS_CONNECTED.ordinal() && !isFinishing()) {
				networkReady();
			}
		}
	};

	@Override
	protected void onDestroy() {
		// Without removing the callback, dotsLoop would keep reposting itself after the screen is
		// gone.
		handler.removeCallbacks(dotsLoop);
		unregisterReceiver(receiverNSChange);
		super.onDestroy();
	}
}
