/*
 * Shows the terms and conditions by loading the bundled asset page into a WebView, under the usual
 * settings-screen title and back button.
 */
package com.valbetia.smp.activities;

import android.os.Bundle;
import android.webkit.WebView;

import com.ixreto.R;

public class TermsAndConditionsActivity extends InfoActivity {

	/**
	 * The terms ship with the app as an asset page.
	 */
	public static final String TERMS_URL = "file:///android_asset/terms.html";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupScreen(R.layout.activity_terms_and_conditions, R.id.activityTermsAndConditionsButtonBack,
				R.id.activityTermsAndConditionsTitle, R.string.activity_terms_and_conditions_title);
		((WebView) findViewById(R.id.webView)).loadUrl(TERMS_URL);
	}
}
