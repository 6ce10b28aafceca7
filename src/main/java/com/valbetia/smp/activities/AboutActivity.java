/*
 * Shows the About screen: InfoActivity sets up the theme, layout, title and back button, then the
 * body text is filled in with the light typeface.
 */
package com.valbetia.smp.activities;

import android.os.Bundle;

import com.ixreto.R;

public class AboutActivity extends InfoActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupScreen(R.layout.activity_about, R.id.activityAboutButtonBack, R.id.activityAboutTitle,
				R.string.activity_about_title);
		setText(R.id.activityAboutText, R.string.activity_about_text);
	}
}
