/*
 * The start command's launcher (see README), not a test: it starts the hub stand-in, then launches
 * the app under Robolectric as a phone would (OfflineApplication, UnlockActivity, and the
 * SMPService that UnlockActivity starts, which Robolectric does not create by itself), through the
 * same steps as the tests, and prints what the first screen shows. Run it with:
 * mvn -q test -Dtest=StartApp
 */
package com.valbetia.stubs;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valbetia.smp.AppTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApp extends AppTestSupport {

    @Test
    public void start() throws Exception {
        startHub(1000, 1);
        System.out.println("Hub stand-in listening on 127.0.0.1:" + hub.getPort());
        launch();
        show(unlock.get());
        show(nextPatternScreen().get());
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
