/*
 * Watches activity lifecycle events to tell when the app goes to the background, and when it comes
 * back it puts an unlock screen over the activity that starts. onActivityResumed sets
 * focusActivity and onActivityStopped clears it. A stop with no other activity of the app resumed
 * in between counts as leaving the app: it logs the user off and sets applicationInBackground. The
 * next onActivityStarted sees that flag, clears it, refreshes the service notification and
 * launches UnlockActivity. Destroying HomeActivity, unless it reports a theme change, stops
 * SMPService and kills the process.
 */
package com.valbetia.smp;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;

import com.valbetia.smp.activities.ConversationActivity;
import com.valbetia.smp.activities.HomeActivity;
import com.valbetia.smp.activities.UnlockActivity;
import com.valbetia.smp.common.FontLoader;
import com.valbetia.smp.common.NotificationUtils;
import com.valbetia.smp.debug.DefaultCrashManagerListener;
import com.valbetia.smp.debug.Logging;
import com.valbetia.smp.services.SMPService;
import com.valbetia.smpwrapper.Initializer;

import net.hockeyapp.android.CrashManager;

public class OfflineApplication extends Application {

    private final static String HOCKEY_APP_ID = "YOUR_HOCKEYAPP_APP_ID";
    private static final String TAG = "OfflineApplication";
    /**
     * Set by applicationDidEnterBackground and cleared only by applicationWillEnterForeground. It
     * is read when an activity starts, to decide whether the unlock screen is needed.
     */
    private boolean applicationInBackground;
    /**
     * The activity resumed most recently, or null once that activity has stopped. A null value at
     * a stop means no other activity of this app took over.
     */
    private Activity focusActivity;

    @Override
    public void onCreate() {
        // Crash reporting and logging are set up first, so every later startup step can log.
        setupLogging();
        Logging.i(TAG, "================================================ OFFLINE APPLICATION STARTED ================================================");

        setupAppData();

        // These callbacks drive all of the background and foreground tracking, so the unlock
        // screen depends on this registration.
        registerActivityLifecycleCallbacks(new DefaultActivityLifecycleCallbacks());
        super.onCreate();
    }

    private void setupAppData() {
        FontLoader.loadFonts(getApplicationContext());
    }

    private void setupLogging() {
        CrashManager.register(this, HOCKEY_APP_ID, new DefaultCrashManagerListener(getApplicationContext()));
        Logging.configureLog4J();
    }

    /**
     * Logs the user off and then marks the app as backgrounded. That flag is what makes the next
     * started activity bring up the unlock screen.
     */
    public void closeApplication() {
        Initializer.getInstance(this).logoffUser();
        applicationDidEnterBackground();
    }

    protected void applicationDidEnterBackground() {
        Logging.i(TAG, "====================== APPLICATION DID ENTER BACKGROUND ==================");
        applicationInBackground = true;
    }

    protected boolean isApplicationInBackground() {
        return applicationInBackground;
    }

    /**
     * Only the first call after backgrounding clears the flag; later calls only log.
     */
    protected void applicationWillEnterForeground() {
        if (applicationInBackground) {
            Logging.i(TAG, "====================== APPLICATION WILL ENTER FOREGROUND ==================");
            applicationInBackground = false;
        } else {
            Logging.i(TAG, "====================== APPLICATION RETURNING BACK TO FOREGROUND ==================");
        }
    }

    protected void startUnlockActivity() {
        Intent intent = new Intent(getApplicationContext(), UnlockActivity.class);
        // Only this launch path sets fromBackground to true.
        intent.putExtra("fromBackground", true);
        // NEW_TASK is required because the start comes from the application context rather than
        // from an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public void killApplication() {
        // The service is stopped first, and then the whole process is ended at once.
        stopService(new Intent(getApplicationContext(), SMPService.class));
        Process.killProcess(Process.myPid());
    }

    class DefaultActivityLifecycleCallbacks implements ActivityLifecycleCallbacks {

        @Override
        public void onActivityStopped(Activity activity) {
            Logging.i(TAG, String.format("================================== %s STOPPED ==================================", activity.getLocalClassName()));
            // Focus is cleared only if the stopped activity is the one last resumed. When A starts
            // B, B resumes before A stops, so focus stays on B and A's stop is not treated as
            // leaving the app.
            if (focusActivity == activity) {
                focusActivity = null;
            }
            // Example: press Home while ConversationActivity is in front. It pauses and stops with
            // no new resume, so focus becomes null and, unless an attach is pending, the app
            // closes.
            if (focusActivity == null && !(activity instanceof UnlockActivity)) {
                //it means the stopped activity is not a unlock activity
                //and it does not launch/destroy unlock activity

                if (!(activity instanceof ConversationActivity) || !((ConversationActivity) activity).isAttachPending()) {
                    //close application if this is not a ConversationActivity that has
                    //started another activity
                    closeApplication();
                }
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
            Logging.i(TAG, String.format("================================== %s STARTED ==================================", activity.getLocalClassName()));
            // A start after backgrounding means the user came back. UnlockActivity is excluded so
            // that it never launches another unlock screen over itself.
            if (isApplicationInBackground()) {
                applicationWillEnterForeground();
                NotificationUtils.updateServiceNotificationStatus(getApplicationContext(), null);
                if (!(activity instanceof UnlockActivity)) {
                    Logging.i(TAG, "============= NEED TO DISPLAY UNLOCK ACTIVITY OVER " + activity.getLocalClassName());
                    startUnlockActivity();
                }
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            Logging.i(TAG, String.format("================================== %s SAVE INSTANCE STATE ==================================", activity.getLocalClassName()));
        }

        @Override
        public void onActivityResumed(Activity activity) {
            Logging.i(TAG, String.format("================================== %s RESUMED ==================================", activity.getLocalClassName()));
            focusActivity = activity;
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Logging.i(TAG, String.format("================================== %s PAUSED ==================================", activity.getLocalClassName()));
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            Logging.i(TAG, String.format("================================== %s DESTROYED ==================================", activity.getLocalClassName()));
            // Skipped when HomeActivity reports a theme change, so destroying it to apply a new
            // theme does not end the process.
            if (activity instanceof HomeActivity && !((HomeActivity) activity).isThemeChanged()) {
                killApplication();
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            Logging.i(TAG, String.format("================================== %s CREATED ==================================", activity.getLocalClassName()));
        }
    }

}
