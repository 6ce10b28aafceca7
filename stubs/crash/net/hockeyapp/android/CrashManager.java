/*
 * Stand-in for the crash-report service's CrashManager (see README): the served SDK refuses the
 * template app id, so this one only keeps the registration, which getListener shows. It sends
 * nothing anywhere.
 */
package net.hockeyapp.android;

import android.content.Context;

public class CrashManager {

    private static CrashManagerListener listener;

    /**
     * Only stores the listener; unlike the library's register, it installs no uncaught-exception
     * handler.
     */
    public static void register(Context context, String appIdentifier, CrashManagerListener listener) {
        CrashManager.listener = listener;
    }

    public static CrashManagerListener getListener() {
        return listener;
    }
}
