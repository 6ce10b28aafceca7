/*
 * Shows the privacy policy: InfoActivity sets up the theme, layout, title and back button, and the
 * policy text is filled in below.
 */
package com.valbetia.smp.activities;

import android.os.Bundle;

import com.ixreto.R;

public class PrivacyPolicyActivity extends InfoActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupScreen(R.layout.activity_privacy_policy, R.id.activityPrivacyPolicyButtonBack,
				R.id.activityPrivacyPolicyTitle, R.string.activity_privacy_policy_title);
		setText(R.id.activityPrivacyPolicyText, R.string.activity_privacy_policy_text);
	}
}
