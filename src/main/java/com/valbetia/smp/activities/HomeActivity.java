/*
 * Hosts the three home pages in a ViewPager and keeps the bottom action bar and the pager on the
 * same page in both directions. It also listens for SMPService broadcasts about new pairing
 * requests, finished or failed exchanges, and sent or received messages. Each handler updates
 * IdentitiesCache and then asks the pager adapter to redraw its fragments. The receivers are
 * registered in onCreate and unregistered in onDestroy, and SMPService.isHomeStarted is set while
 * this screen lives.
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

import com.ixreto.R;
import com.valbetia.smp.adapters.HomeViewPagerAdapter;
import com.valbetia.smp.cache.IdentitiesCache;
import com.valbetia.smp.common.DialogHelper;
import com.valbetia.smp.common.SMSUtils;
import com.valbetia.smp.common.ThemeUtils;
import com.valbetia.smp.common.Utils;
import com.valbetia.smp.debug.Logging;
import com.valbetia.smp.services.SMPService;
import com.valbetia.smp.widgets.WidgetHomeActionBar;
import com.valbetia.smp.widgets.WidgetHomeActionBar.HomeActionBarItem;
import com.valbetia.smpwrapper.Initializer;
import com.valbetia.smpwrapper.models.Identity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Home screen: contacts, messages and settings pages, switched by the bottom bar.
 */
public class HomeActivity extends FragmentActivity {

	public static final String TAG = "HomeActivity";

	/**
	 * Request code for the add-contact screen; any result for it makes the identity cache reload.
	 */
	public static final int REQ_ADD_CONTACT = 222;

	private ViewPager viewPager;
	private HomeViewPagerAdapter adapter;
	private WidgetHomeActionBar actionBar;
	private boolean themeChanged;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtils.onActivityCreateSetTheme(this);
		setContentView(R.layout.activity_home);
		// FLAG_SECURE keeps the window's content out of screenshots and off non-secure displays.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

		adapter = new HomeViewPagerAdapter(getSupportFragmentManager());
		viewPager = (ViewPager) findViewById(R.id.homeViewPagerSwipeDisabled);
		viewPager.setAdapter(adapter);
		actionBar = (WidgetHomeActionBar) findViewById(R.id.homeActionBar);
		actionBar.setCallback(new WidgetHomeActionBar.HomeActionBarCallback() {
			// Page indexes 0, 1 and 2 match the ordinals of HomeActionBarItem, which
			// onPageSelected relies on to map back.
			public void onContacts() {
				viewPager.setCurrentItem(0, false);
			}

			public void onMessages() {
				viewPager.setCurrentItem(1, false);
			}

			public void onSettings() {
				viewPager.setCurrentItem(2, false);
			}
		});
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Sets the bar only when it differs, so a page change started from the bar does
				// not set it a second time.
				if (actionBar.getFocusItem().ordinal() != position) {
					actionBar.setFocusItem(HomeActionBarItem.values()[position]);
				}
			}
		});
		// Page 0 is shown first, so the bar starts on contacts to match.
		actionBar.setFocusItem(HomeActionBarItem.CONTACTS);

		// Each receiver registered here must be unregistered in onDestroy, which uses the same
		// three fields.
		registerReceiver(receiverKeSms, new IntentFilter(SMPService.BROADCAST_NEW_KE_SMS));
		IntentFilter keResults = new IntentFilter(SMPService.BROADCAST_KE_S_FINISHED);
		keResults.addAction(SMPService.BROADCAST_KE_R_FINISHED);
		keResults.addAction(SMPService.BROADCAST_KE_R_FAILED);
		registerReceiver(receiverIdentity, keResults);
		IntentFilter messages = new IntentFilter(SMPService.BROADCAST_MESSAGE_RECEIVED);
		messages.addAction(SMPService.BROADCAST_MESSAGE_SENT);
		registerReceiver(receiverMessages, messages);
		// Stays true past onDestroy when a theme change has been recorded with
		// setThemeChanged(true).
		SMPService.isHomeStarted = true;
	}

	public boolean isThemeChanged() {
		return themeChanged;
	}

	public void setThemeChanged(boolean themeChanged) {
		this.themeChanged = themeChanged;
	}

	/**
	 * Redraws all pages from the adapter after the cache has changed.
	 */
	public void reffreshFragments() {
		adapter.reffreshFragments();
	}

	/**
	 * Asks about each pairing request found in the SMS inbox; yes completes the key exchange.
	 */
	private BroadcastReceiver receiverKeSms = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// The extra holds a JSON array of contact objects; an error in any one stops the
				// loop, so later requests in the same broadcast are not asked.
				JSONArray contacts = new JSONArray(intent.getStringExtra(SMPService.EXTRA_NEW_KE_SMS_ARRAY));
				for (int i = 0; i < contacts.length(); i++) {
					askToPair(contacts.getJSONObject(i));
				}
			} catch (Exception e) {
				Logging.e(TAG, "Error reading key exchange SMS.", e);
			}
		}
	};

	private void askToPair(JSONObject contact) throws Exception {
		final String name = contact.getString(SMSUtils.CONTACT_NAME);
		final String phone = contact.getString(SMSUtils.CONTACT_PHONE);
		final String keText = contact.getString(SMSUtils.CONTACT_KE_TEXT);
		// The fields are read before the dialog opens, so a missing key throws here and no dialog
		// is shown.
		DialogHelper.showCustomChoiceAlert(this, "Pairing request", Utils.getDoYouWishToPairMessage(name),
				new DialogHelper.CustomChoiceDialogCallback() {
					public void onYes() {
						try {
							// The token returned by finishKeyExchange becomes the new Identity's
							// key in the cache; the pages are refreshed even when the exchange
							// throws.
							long token = Initializer.getInstance(HomeActivity.this).finishKeyExchange(keText);
							IdentitiesCache.getInstance().addIdentity(new Identity(token, name, phone), HomeActivity.this);
						} catch (Exception e) {
							Logging.e(TAG, "Error finishing key exchange.", e);
						}
						reffreshFragments();
					}

					public void onNo() {
					}
				});
	}

	private BroadcastReceiver receiverIdentity = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The three results use different extra names, so the token comes from the first one
			// present: S finished, then R finished, then R failed, else 0. For an R-failed
			// broadcast carrying 42, both outer lookups miss and fall back to 42.
			long token = intent.getLongExtra(SMPService.EXTRA_KE_S_FINISHED_TOKEN,
					intent.getLongExtra(SMPService.EXTRA_KE_R_FINISHED_TOKEN,
							intent.getLongExtra(SMPService.EXTRA_KE_R_FAILED_TOKEN, 0)));
			try {
				IdentitiesCache.getInstance().refreshIdentityWithToken(token, HomeActivity.this);
			} catch (Exception e) {
				Logging.e(TAG, "Error refreshing identity.", e);
			}
			reffreshFragments();
		}
	};

	private BroadcastReceiver receiverMessages = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			IdentitiesCache.getInstance().refreshRecentMessages(HomeActivity.this);
			reffreshFragments();
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Runs for any result code, including a cancel.
		if (requestCode == REQ_ADD_CONTACT) {
			IdentitiesCache.getInstance().forceAllIdentitiesRefresh(this);
			reffreshFragments();
		}
	}

	@Override
	protected void onDestroy() {
		// A teardown after setThemeChanged(true) leaves SMPService.isHomeStarted true.
		if (!themeChanged) {
			SMPService.isHomeStarted = false;
		}
		unregisterReceiver(receiverKeSms);
		unregisterReceiver(receiverIdentity);
		unregisterReceiver(receiverMessages);
		super.onDestroy();
	}
}
