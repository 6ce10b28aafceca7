package com.valbetia.smp.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

/**
 * This is a utility class, and represents Application settings.
 */
public class SettingsUtils {

	/* SHARED PREFERENCES */
	private static final String PREF_NAME = "SMPPref";
	/**
	 * These keys also serve as the keys of the map returned by getSettings; ThemeUtils reads
	 * SETTING_DISPAY_THEME.
	 */
	public static final String SETTING_NOTIFICATIONS = "setting_notifications";
	public static final String SETTING_MESSAGE_TEXT_SIZE = "setting_message_text_size";
	public static final String SETTING_DISPAY_THEME = "setting_display_theme";
	/* SHARED PREFERENCES */

	// Shared Preferences
	private SharedPreferences pref;

	// Editor for Shared preferences
	private SharedPreferences.Editor editor;

	// Context
	private Context _context;

	// Shared pref mode
	private int PRIVATE_MODE = 0;

	/**
	 * One process-wide instance; the context passed on the first getInstance call is the one kept.
	 */
	protected static SettingsUtils instance = null;

	private SettingsUtils(Context context) {
		this._context = context;
		pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
	}

	/**
	 * Later calls return the existing instance and ignore their context argument.
	 */
	public static SettingsUtils getInstance(Context context) {
		if (instance == null) {
			instance = new SettingsUtils(context);
		}
		return instance;
	}

	/**
	 * This method updates the settings.
	 * 
	 * @param notification
	 *            Notification mode
	 * @param messageTextSize
	 *            Text size
	 * @param theme
	 *            UI theme
	 */
	public void saveSettings(int notification, int messageTextSize, int theme) {
		// All three values go into one commit, so they are stored together; commit writes
		// synchronously.
		editor = pref.edit();
		editor.putInt(SETTING_NOTIFICATIONS, notification);
		editor.putInt(SETTING_MESSAGE_TEXT_SIZE, messageTextSize);
		editor.putInt(SETTING_DISPAY_THEME, theme);
		editor.commit();
	}

	/**
	 * This method returns the settings.
	 * 
	 * @return Settings data.
	 */
	public HashMap<String, Integer> getSettings() {

		// Keys never saved read as 0, which for the theme is THEME_DEFAULT.
		HashMap<String, Integer> pref = new HashMap<String, Integer>();
		pref.put(SETTING_NOTIFICATIONS, this.pref.getInt(SETTING_NOTIFICATIONS, 0));
		pref.put(SETTING_MESSAGE_TEXT_SIZE, this.pref.getInt(SETTING_MESSAGE_TEXT_SIZE, 0));
		pref.put(SETTING_DISPAY_THEME, this.pref.getInt(SETTING_DISPAY_THEME, 0));

		return pref;
	}
	
	/**
	 * This method gets one specific setting field.
	 * 
	 * @param key
	 *            Field name
	 * @return Field value
	 */
	public int getSetting(String key) {
		// Any key that was never set returns 0.
		return this.pref.getInt(key, 0);
	}
	
	/**
	 * This method updates one specific field in settings.
	 * 
	 * @param key
	 *            Field name
	 * @param value
	 *            Field value
	 */
	public void setSetting(String key, int value) {
		editor = pref.edit();
		editor.putInt(key, value);
		editor.commit();
	}
}
