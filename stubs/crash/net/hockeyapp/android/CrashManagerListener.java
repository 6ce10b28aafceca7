/*
 * Stand-in for the crash-report service's listener (see README): the members that
 * DefaultCrashManagerListener overrides, with neutral defaults.
 */
package net.hockeyapp.android;

public abstract class CrashManagerListener {

    public String getDescription() {
        return null;
    }

    public String getUserID() {
        return null;
    }

    public boolean ignoreDefaultHandler() {
        return false;
    }

    public boolean includeDeviceData() {
        return true;
    }

    public void onConfirmedCrashesFound() {
    }

    public void onCrashesNotSent() {
    }

    public void onCrashesSent() {
    }

    public void onNewCrashesFound() {
    }

    public void onUserDeniedCrashes() {
    }

    public boolean shouldAutoUploadCrashes() {
        return false;
    }
}
