package com.valbetia.smp.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;

import com.ixreto.R;
import com.valbetia.smp.activities.HomeActivity;

/**
 * 
 * This class is responsible for updating the theme.
 *
 */
public class ThemeUtils {
	public static final int THEME_DEFAULT = 0;
	public static final int THEME_NAVY_BLUE = 1;
	public static final int THEME_BROWN = 2;

	/**
	 * -1 means not yet loaded; the first onActivityCreateSetTheme reads the stored setting. The
	 * value lives only in memory for the process.
	 */
	private static int sTheme = -1;

	/**
	 * Set the theme of the Activity, and restart it by creating a new Activity of the same type.
	 */
	public static void changeToTheme(Activity activity, int theme) {

		// Only the in-memory value changes here; nothing is written to SettingsUtils.
		sTheme = theme;

		if (activity instanceof HomeActivity) {
			((HomeActivity) activity).setThemeChanged(true);
		}

		// The activity is finished and a fresh instance of the same class started, so the theme
		// applies when that instance runs onActivityCreateSetTheme.
		activity.finish();
		activity.startActivity(new Intent(activity, activity.getClass()));
	}

	// Set the theme on activities creation before super.setContentView
	public static void onActivityCreateSetTheme(Context context) {
		// A setting that was never saved reads as 0, giving THEME_DEFAULT.
		if (sTheme == -1) {
			sTheme = SettingsUtils.getInstance(context).getSetting(
					SettingsUtils.SETTING_DISPAY_THEME);
		}

		// Both the activity and the application context receive the theme; an unknown code leaves
		// the current theme unchanged.
		switch (sTheme) {
			case THEME_DEFAULT:
				context.setTheme(R.style.Theme_Default);
				context.getApplicationContext().setTheme(R.style.Theme_Default);
				break;
			case THEME_NAVY_BLUE:
				context.setTheme(R.style.Theme_NavyBlue);
				context.getApplicationContext().setTheme(R.style.Theme_NavyBlue);
				break;
			case THEME_BROWN:
				context.setTheme(R.style.Theme_Brown);
				context.getApplicationContext().setTheme(R.style.Theme_Brown);
				break;
			default:
				break;
		}
	}

	/**
	 * This method returns id of the style for unlock pattern activity based on theme code.
	 * 
	 * @param themeCode theme code
	 * @return Style resource id
	 */
	public static int getUnlockPatternThemeResourceIdByThemeCode(int themeCode) {
		// Unknown theme codes fall back to the default style; the lookups below follow the same
		// rule.
		int id = R.style.Alp_Theme_Default;
		switch (themeCode) {
			case THEME_DEFAULT: {
				id = R.style.Alp_Theme_Default;
				break;
			}
			case THEME_NAVY_BLUE: {
				id = R.style.Alp_Theme_Blue;
				break;
			}
			case THEME_BROWN: {
				id = R.style.Alp_Theme_Brown;
				break;
			}
		}
		return id;
	}

	/**
	 * This method returns id of the drawable for theme folder based on theme code.
	 * 
	 * @param themeCode theme code
	 * @return Drawable id
	 */
	public static int getFolderIconDrawableByThemeCode(int themeCode) {
		// Drawables, colours and styles below come from com.calbetra.R.
		int id = com.calbetra.R.drawable.folder_sign;
		switch (themeCode) {
			case THEME_DEFAULT: {
				id = com.calbetra.R.drawable.folder_sign;
				break;
			}
			case THEME_NAVY_BLUE: {
				id = com.calbetra.R.drawable.blue_folder_sign;
				break;
			}
			case THEME_BROWN: {
				id = com.calbetra.R.drawable.brown_folder_sign;
				break;
			}
		}
		return id;
	}

	/**
	 * This method returns title color resource id based on theme code.
	 * 
	 * @param themeCode theme code
	 */
	public static int getFolderTitleColorByThemeCode(int themeCode) {
		int id = com.calbetra.R.color.back_theme;
		switch (themeCode) {
			case THEME_DEFAULT: {
				id = com.calbetra.R.color.back_theme;
				break;
			}
			case THEME_NAVY_BLUE: {
				id = com.calbetra.R.color.blue_back_theme;
				break;
			}
			case THEME_BROWN: {
				id = com.calbetra.R.color.brown_back_theme;
				break;
			}
		}
		return id;
	}

	/**
	 * This method returns the scroll button style based on theme code.
	 * 
	 * @param themeCode theme code
	 *
	 * @return Style id
	 */
	public static int getScrollButonStyleByThemeCode (int themeCode) {
		int id = com.calbetra.R.style.default_scrollbar_thumb;
		switch (themeCode) {
			case THEME_DEFAULT: {
				id = com.calbetra.R.style.default_scrollbar_thumb;
				break;
			}
			case THEME_NAVY_BLUE: {
				id = com.calbetra.R.style.blue_scrollbar_thumb;
				break;
			}
			case THEME_BROWN: {
				id = com.calbetra.R.style.brown_scrollbar_thumb;
				break;
			}
		}
		return id;
	}

	/**
	 * This method resolves an attribute in the current theme.
	 * 
	 * @param context context
	 * @param attributeId attribute code
	 *            
	 * @return Resource id of the attribute, or 0 if it could not be resolved
	 */
	public static int resolveAttribute(Context context, int attributeId) {
		TypedValue tv = new TypedValue();
		// resolveRefs is true, so references are followed to the final resource; an attribute
		// missing from the theme gives 0.
		return context.getTheme().resolveAttribute(attributeId, tv, true)
						? tv.resourceId : 0;
	}
}
