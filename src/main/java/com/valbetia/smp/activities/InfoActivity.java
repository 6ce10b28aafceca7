/*
 * Shared setup for the settings screens: a subclass calls setupScreen from onCreate after
 * super.onCreate, then calls setText for each body text.
 */
package com.valbetia.smp.activities;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.valbetia.smp.common.FontLoader;
import com.valbetia.smp.common.ThemeUtils;

/**
 * Base of the screens opened from Settings: the theme, the layout, the title and a back button
 * that closes the screen.
 */
public abstract class InfoActivity extends Activity {

	protected void setupScreen(int layoutId, int backButtonId, int titleId, int titleStringId) {
		// The theme is set before setContentView so the inflated views use it.
		ThemeUtils.onActivityCreateSetTheme(this);
		setContentView(layoutId);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

		TextView title = (TextView) findViewById(titleId);
		title.setTypeface(FontLoader.dinproMedium);
		title.setText(titleStringId);

		findViewById(backButtonId).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Body text uses the light typeface, while setupScreen gives the title the medium one.
	 */
	protected void setText(int textViewId, int stringId) {
		TextView text = (TextView) findViewById(textViewId);
		text.setTypeface(FontLoader.dinproLight);
		text.setText(stringId);
	}
}
