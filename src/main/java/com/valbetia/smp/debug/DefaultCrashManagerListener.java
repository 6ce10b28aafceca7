/*
 * Supplies the HockeyApp crash library with extra data for crash reports and logs when crashes are
 * found, sent or not sent. A crash report's description is this process's logcat output for the
 * HockeyApp tag, and its user ID is the device's ANDROID_ID. Crashes are uploaded without
 * prompting the user. The remaining overrides only call the base class.
 */
package com.valbetia.smp.debug;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import net.hockeyapp.android.CrashManagerListener;

public class DefaultCrashManagerListener extends CrashManagerListener {

	/**
	 * Local constants
	 */
	protected static final String TAG = "DefaultCrashManager";

	/**
	 * Application context
	 */
	protected Context context;

	/**
	 * <p>
	 * Default CTOR
	 * </p>
	 * 
	 * @param context
	 */
	public DefaultCrashManagerListener(Context context) {
		this.context = context;
	}
	
	
    @Override
    public String getDescription() {
        String tag = "HockeyApp";
        String devLogs = "";
        try {
            // The -d option dumps the current buffer and exits, so the read loop ends at end of
            // stream; the filter keeps debug and above for the HockeyApp tag and silences every
            // other tag.
            Process process = Runtime.getRuntime().exec("logcat -d " + tag + ":D *:S");
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            StringBuilder sb = new StringBuilder();

            String line;
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line);
                sb.append(System.getProperty("line.separator"));
            }
            bufferedReader.close();
            // devLogs is set only after the whole stream is read, so an IOException at any point
            // returns an empty description rather than a partial one.
            devLogs = sb.toString();
        } catch (IOException ignored) {
        }
        return devLogs;
    }

    @Override
    public String getUserID() {
    	// The user ID sent with crashes is the device's ANDROID_ID from secure settings, not an
    	// account name.
    	return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
	
	@Override
	public boolean ignoreDefaultHandler() {
		return super.ignoreDefaultHandler();
	}

	@Override
	public boolean includeDeviceData() {
		return super.includeDeviceData();
	}

	
	@Override
	public void onConfirmedCrashesFound() {
		super.onConfirmedCrashesFound();
	}

	@Override
	public void onCrashesNotSent() {
		Log.d(TAG, "!!!!!!!!Crash NOT sent!!!!!!!");
		super.onCrashesNotSent();
	}

	@Override
	public void onCrashesSent() {
		Log.d(TAG, "!!!!!!!!Crash sent...");
		super.onCrashesSent();
	}

	@Override
	public void onNewCrashesFound() {
		Log.d(TAG, "!!!!!!!!New Crash found...");
		super.onNewCrashesFound();
	}

	@Override
	public void onUserDeniedCrashes() {
		super.onUserDeniedCrashes();
	}

	@Override
	public boolean shouldAutoUploadCrashes() {
		// Returning true makes the library send found crashes at once instead of asking the user
		// first.
		return true;
	}
	
    
	
}
