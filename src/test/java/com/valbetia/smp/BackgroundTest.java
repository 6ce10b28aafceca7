/*
 * Signs in and pairs one peer, then stops Home and checks that the bindings report background
 * status. A message sent meanwhile must post a notification that cancels itself when tapped.
 * Restarting Home must send the user back through UnlockActivity's compare-pattern screen. After
 * the pattern is drawn, LoadingActivity finishes at once and Home is not started again.
 */
package com.valbetia.smp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.valbetia.smp.activities.HomeActivity;
import com.valbetia.smp.activities.LoadingActivity;
import com.valbetia.smp.activities.UnlockActivity;
import com.valbetia.smp.services.SMPService;
import com.valbetia.smpwrapper.Initializer;
import com.valbetia.smpwrapper.SmpBindings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import group.pals.android.lib.ui.lockpattern.LockPatternActivity;

/** Leaving the app, a message meanwhile, and coming back. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest extends AppTestSupport {

    @Test
    public void leavingLogsOffAMessageNotifiesAndComingBackAsksForThePattern() throws Exception {
        ActivityController<HomeActivity> home = signedInHome();
        Peer ann = newPeer("Ann", "+15550101");
        pairWithApp(home.get(), ann);

        home.pause().stop();
        // The bindings come from Initializer's static field. Once Home has stopped they must
        // report BS_BACKGROUND.
        assertEquals(SmpBindings.BackgroundStatus.BS_BACKGROUND,
                ((SmpBindings) org.robolectric.util.ReflectionHelpers.getStaticField(Initializer.class, "bindings")).GetBackgroundStatus());
        ann.send(ann.token, "while you were away");
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Looks up the notification by SMPService.NOTIFICATION_ID and accepts it only once its
        // text is the new-message text, so an earlier notification under that id does not end the
        // wait.
        Notification notification = waitFor(() -> {
            Notification posted = shadowOf(notifications).getNotification(SMPService.NOTIFICATION_ID);
            return posted != null && "New Offline message".equals(shadowOf(posted).getContentText()) ? posted : null;
        });
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);

        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, SMPService.class);
        // SMPService is listed in the ActivityManager's running services before Home starts again.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(running));
        home.start();
        Intent back = nextStarted(UnlockActivity.class.getName());
        assertTrue(back.getBooleanExtra("fromBackground", false));
        // unlock is replaced so that nextPatternScreen reads requests from this new
        // UnlockActivity.
        unlock = Robolectric.buildActivity(UnlockActivity.class, back).setup();
        ActivityController<LockPatternActivity> enter = nextPatternScreen();
        assertEquals(LockPatternActivity.ACTION_COMPARE_PATTERN, enter.get().getIntent().getAction());

        drawPattern(enter.get(), PATTERN);
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class, nextStarted(LoadingActivity.class.getName())).setup().get();
        assertTrue(loading.isFinishing());
        // Drains the remaining started activities. Any HomeActivity among them fails the test.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            assertFalse(HomeActivity.class.getName().equals(next.getComponent().getClassName()));
        }
    }
}
