/*
 * The start command's launcher (see README), not a test: it starts the hub stand-in, then launches
 * the app under Robolectric as a phone would (OfflineApplication, UnlockActivity, and the
 * SMPService that UnlockActivity starts, which Robolectric does not create by itself) and prints
 * what the first screen shows. Run it with: mvn -q test -Dtest=StartApp
 */
package com.valbetia.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valbetia.smp.activities.UnlockActivity;
import com.valbetia.smp.services.SMPService;
import com.valbetia.smpwrapper.Initializer;
import com.valbetia.stubs.hub.Hub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import group.pals.android.lib.ui.lockpattern.LockPatternActivity;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        try (Hub hub = new Hub(0, 1000, 1)) {
            System.setProperty(Initializer.HUB_HOST_SETTING, "127.0.0.1");
            System.setProperty(Initializer.HUB_PORT_SETTING, String.valueOf(hub.getPort()));
            System.out.println("Hub stand-in listening on 127.0.0.1:" + hub.getPort());

            Activity unlock = Robolectric.buildActivity(UnlockActivity.class).setup().get();
            show(unlock);
            Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            Robolectric.buildService(SMPService.class, service).create().startCommand(0, 1);

            long end = System.currentTimeMillis() + 10000;
            while (shadowOf(unlock).peekNextStartedActivityForResult() == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            Intent first = shadowOf(unlock).getNextStartedActivityForResult().intent;
            show(Robolectric.buildActivity(LockPatternActivity.class, first).setup().get());
        }
    }

    private static void show(Activity screen) {
        StringBuilder texts = new StringBuilder();
        collectTexts(screen.getWindow().getDecorView(), texts);
        System.out.println("Screen " + screen.getClass().getSimpleName() + ":" + texts);
    }

    private static void collectTexts(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
