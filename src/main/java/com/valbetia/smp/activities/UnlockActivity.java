/*
 * Acts as the entry gate: it makes sure the background messaging service is running with live
 * bindings, then shows a lock-pattern screen. On first use that screen creates a pattern and a
 * user; after that it compares an entered pattern. The pattern UI starts in one of two ways:
 * directly, when the service is already running, or from the first account-status broadcast sent
 * by a freshly started service. isUnlockStarted makes sure it starts only once. A successful login
 * moves on to LoadingActivity. Cancels and errors finish this screen, and doStopServiceOnDestroy
 * decides whether onDestroy also stops the service.
 */
package com.valbetia.smp.activities;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.TextView;

import com.ixreto.R;
import com.valbetia.smp.common.DialogHelper;
import com.valbetia.smp.common.FontLoader;
import com.valbetia.smp.common.SettingsUtils;
import com.valbetia.smp.common.ThemeUtils;
import com.valbetia.smp.common.Utils;
import com.valbetia.smp.debug.Logging;
import com.valbetia.smp.services.SMPService;
import com.valbetia.smpwrapper.Initializer;
import com.valbetia.smpwrapper.SmpBindings;

import group.pals.android.lib.ui.lockpattern.CheckPassCallback;
import group.pals.android.lib.ui.lockpattern.LockPatternActivity;
import group.pals.android.lib.ui.lockpattern.PassCheckResultCallback;

public class UnlockActivity extends Activity {

	/*** CONSTS ***/
	public static final int REQ_CREATE_PATTERN = 4097;
	/**
	 * Both request codes are matched in onActivityResult to tell the create-pattern flow from the
	 * compare-pattern flow.
	 */
	public static final int REQ_ENTER_PATTERN = 4098;

	/*** TAG ***/
	public static final String TAG = "UnlockActivity";

	/*** ATTRIBUTES ***/
	private Initializer initializer;
	/**
	 * Written only by receiverASChange from the broadcast's enum index; nothing here reads it
	 * back.
	 */
	private SmpBindings.AccountStatus accountStatus;
	private SmpBindings.NetworkStatus networkStatus;
	private Thread thread;
	private TextView textDots;
	/**
	 * Guards initUi so that later account-status broadcasts don't open the pattern screen a second
	 * time.
	 */
	private boolean isUnlockStarted;
	/**
	 * Set true only when user creation fails or pattern creation is cancelled, so onDestroy then
	 * stops the service; compare-flow exits leave it running.
	 */
	private boolean doStopServiceOnDestroy = false;
	/**
	 * Set only on the path that registers the receivers, so onDestroy never unregisters receivers
	 * that were never registered.
	 */
	private boolean receiversRegistered = false;
	/**
	 * Read from the launch extras and passed on to both the pattern screen and LoadingActivity.
	 */
	private boolean fromBackground;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtils.onActivityCreateSetTheme(this);
		setContentView(R.layout.activity_logo);

		// Get data
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			fromBackground = extras.getBoolean("fromBackground", false);
		}

		// FLAG_SECURE blocks screenshots of this window and hides its content in the recent-apps
		// preview.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

		((TextView) findViewById(R.id.logoText)).setTypeface(FontLoader.dinproLight);

		// Without a connection, neither the receivers nor the service are started; closing the
		// alert finishes the activity.
		if (Utils.isInternetAvailable(this)) {
			isUnlockStarted = false;
			// Receivers are registered before the service starts, so the account-status broadcast
			// sent during startup can reach this activity.
			registerReceivers();
			startService();

		} else {
			DialogHelper.showCustomAlert(this, "No internet connecton!", "Please check your network status and try again.", new DialogHelper.AlertClosedCallback() {

				public void onClosed() {
					finish();
				}
			});
		}
	}

	private void startService() {
		Intent serviceIntent = new Intent(this, SMPService.class);

		boolean serviceRunning = isMyServiceRunning(SMPService.class);

		// A running service whose bindings are dead is stopped so it can be started fresh. If
		// stopService returns false, serviceRunning stays true and initUi runs straight away.
		if (serviceRunning && !Initializer.getInstance(this).isBindingsAlive()) {
			Logging.i(TAG, "Stopping SMPService to be started again. Bindings are not alive.");
			if (stopService(serviceIntent)) {
				serviceRunning = false;
				Logging.i(TAG, "SMPService stopped.");
			}
		}

		if (!serviceRunning) {
			Logging.i(TAG, "Service is not running. Starting service...");
			// After a fresh start, the UI waits for receiverASChange instead of calling initUi
			// here.
			ComponentName componentName = startService(serviceIntent);
			Logging.i(TAG, "Service started. Component name = " + componentName);
		} else {
			Logging.i(TAG, "SMP Service already running.");
			initUi();
		}
	}

	/**
	 * Returns true as soon as any running service has the same class name; it scans the whole list
	 * the system returns.
	 */
	private boolean isMyServiceRunning(Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	private void registerReceivers() {
		registerReceiver(receiverASChange, new IntentFilter("broadcast_as_change"));
		registerReceiver(receiverNSChange, new IntentFilter("broadcast_ns_change"));
		receiversRegistered = true;
	}

	private void unregisterReceivers() {
		unregisterReceiver(receiverASChange);
		unregisterReceiver(receiverNSChange);
	}

	private void initUi() {
		// Also set here because this path can be reached without a broadcast, so that a later
		// broadcast won't re-enter initUi.
		isUnlockStarted = true;
		initializer = Initializer.getInstance(this);
		if (initializer.isUserCreated()) {
			Logging.i(TAG, "USER ALREADY CREATED");

			startEnterPattern();

		} else {
			Logging.i(TAG, "USER NOT CREATED YET");

			startCreatePattern();
		}
	}

	private void startCreatingUser(final String patt) {
		setContentView(R.layout.activity_loading);

		((TextView) findViewById(R.id.loadingTextViewFirst)).setTypeface(FontLoader.dinproLight);
		((TextView) findViewById(R.id.loadingTextViewSecond)).setTypeface(FontLoader.dinproLight);

		textDots = (TextView) findViewById(R.id.loadingTextViewDots);
		textDots.setTypeface(FontLoader.dinproLight);
		textDots.setText("...");

		// The dots animation runs while the user is created on a separate worker thread.
		startLoop();

		Thread t = new Thread(new Runnable() {

			public void run() {
				try {
					// createUser runs off the UI thread. On success the flow goes straight to the
					// compare screen, where the new pattern must be entered to log in.
					initializer.createUser(patt);
					startEnterPattern();

				} catch (Exception e) {
					Logging.e(TAG, "Error creating user.", e);

					runOnUiThread(new Runnable() {

						public void run() {
							DialogHelper.showCustomAlert(UnlockActivity.this, "Sorry...", "Errors occured while creating user. Please try again later.", new DialogHelper.AlertClosedCallback() {

								public void onClosed() {
									doStopServiceOnDestroy = true;
									finish();
								}
							});
						}
					});
				}
			}
		});
		t.start();
	}

	private void startLoop() {
		thread = new Thread(new Runnable() {

			public void run() {
				while (true) {
					runOnUiThread(new Runnable() {

						public void run() {
							// Grows the dots by one each tick and clears them after three:
							// starting from "...", it shows "", ".", "..", "..." and repeats every
							// 500 ms.
							textDots.setText(textDots.length() < 3 ? textDots.getText() + "." : "");
						}
					});

					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						Logging.i(TAG, e.getLocalizedMessage());
						return;
					}
				}
			}
		});
		thread.start();
	}

	private void startCreatePattern() {
		// The pattern screen's theme is looked up from the stored display-theme setting.
		Intent intent = new Intent(LockPatternActivity.ACTION_CREATE_PATTERN, null, this, LockPatternActivity.class);
		intent.putExtra(LockPatternActivity.EXTRA_THEME, ThemeUtils.getUnlockPatternThemeResourceIdByThemeCode(SettingsUtils.getInstance(this).getSetting(
				"setting_display_theme")));
		startActivityForResult(intent, REQ_CREATE_PATTERN);
	}

	private void startEnterPattern() {
		Intent intent = new Intent(LockPatternActivity.ACTION_COMPARE_PATTERN, null, this, LockPatternActivity.class);
		intent.putExtra(LockPatternActivity.EXTRA_THEME, ThemeUtils.getUnlockPatternThemeResourceIdByThemeCode(SettingsUtils.getInstance(this).getSetting(
				"setting_display_theme")));
		intent.putExtra("fromBackground", fromBackground);
		// An empty pattern is passed because the check is done by the callback below, through
		// initializer.loginUser.
		intent.putExtra(LockPatternActivity.EXTRA_PATTERN, "");

		// The callback is set through a static method, so each call replaces the one set before.
		LockPatternActivity.setCheckCallback(new CheckPassCallback() {

			@Override
			public void doTry(String pass, PassCheckResultCallback callback) {
				// On success the pattern screen is told first, then LoadingActivity starts and
				// this activity finishes.
				if (initializer.loginUser(pass)) {
					callback.onSuccess();
					startLoadingActivity();

				} else {
					callback.onFailed();
				}
			}
		});
		startActivityForResult(intent, REQ_ENTER_PATTERN);
	}

	private void startLoadingActivity() {
		// networkStatus stays null if no network-status broadcast has arrived yet.
		Logging.i(TAG, "startLoadingActivity - networkStatus = " + networkStatus);
		Intent i = new Intent(this, LoadingActivity.class);
		i.putExtra("fromBackground", fromBackground);
		startActivity(i);
		finish();
	}

	private BroadcastReceiver receiverASChange = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Logging.i(TAG, "RECEIVED AS CHANGE");

			// The extra carries the enum's ordinal; if it is missing, the default 0 selects the
			// first constant.
			accountStatus = SmpBindings.AccountStatus.values()[intent.getIntExtra("extra_as_enum_id", 0)];
			// Only the first account-status broadcast starts the UI; later ones just update
			// accountStatus.
			if (!isUnlockStarted) {
				isUnlockStarted = true;
				initUi();
			}
		}
	};
	private BroadcastReceiver receiverNSChange = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Logging.i(TAG, "RECEIVED NS CHANGE");

			networkStatus = SmpBindings.NetworkStatus.values()[intent.getIntExtra("extra_ns_enum_id", 0)];
			// An NS_CONNECTED status finishes this screen at whatever step it has reached.
			if (networkStatus == SmpBindings.NetworkStatus.NS_CONNECTED) {
				finish();
			}
		}
	};

	@Override
	protected void onDestroy() {
		// Receivers exist only on the internet-available path, hence the check.
		if (receiversRegistered) {
			unregisterReceivers();
		}
		if (doStopServiceOnDestroy) {
			stopService(new Intent(this, SMPService.class));
		}
		// Interrupting stops the dots loop; thread is null if user creation never began.
		if (thread != null) {
			thread.interrupt();
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Create pattern
		if (requestCode == REQ_CREATE_PATTERN) {
			if (resultCode == RESULT_OK) {
				// The created pattern arrives as a char array and is turned into a String for
				// createUser.
				char[] pattern = data.getCharArrayExtra(LockPatternActivity.EXTRA_PATTERN);
				String patt = new String(pattern);

				startCreatingUser(patt);

			} else if (resultCode == RESULT_CANCELED) {
				// Cancelling creation means no user was made, so the service is stopped when this
				// activity is destroyed.
				doStopServiceOnDestroy = true;
				finish();
			}
		}

		// Enter pattern
		if (requestCode == REQ_ENTER_PATTERN) {
			switch (resultCode) {
			case RESULT_OK:
				// Nothing to do here: doTry has already started LoadingActivity and finished this
				// activity.
				break;

			case RESULT_CANCELED:
				doStopServiceOnDestroy = false;
				// When launched from the background, a cancel leaves this activity open.
				if (!fromBackground) {
					finish();
				}
				break;

			// Too many wrong patterns end the activity but leave the service running.
			case LockPatternActivity.RESULT_FAILED:
				Logging.e(TAG, "WRONG PATTERN FAILED TOO MANY TIMES");
				doStopServiceOnDestroy = false;
				finish();
				break;
			}
		}
	}
}
