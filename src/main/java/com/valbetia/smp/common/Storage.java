/*
 * Stores, in its own private preferences file, the time of the last inbox scan for key-exchange
 * SMS.
 */
package com.valbetia.smp.common;

import android.content.Context;
import android.content.SharedPreferences;

public class Storage {

    public final static String TAG = "Storage";

    private final static String KEY = "smp.preffs";

    private static final String sms_timestamp = "sms_timestamp";

    public static long getLastSmsCheckTime(Context context) {
        SharedPreferences preffs = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
        // Gives 0 when nothing is stored; checkForSMPMessage then scans the last day instead.
        return preffs.getLong(sms_timestamp, 0);
    }

    public static void setLastSmsCheckTime(Context c, long timeMs){
        SharedPreferences preffs = c.getSharedPreferences(KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preffs.edit();
        editor.putLong(sms_timestamp, timeMs);
        editor.commit(); 
    }

}
