/*
 * Covers unlocking with the lock pattern once an account exists. After a restart, the app asks to
 * compare the pattern; the right pattern logs in, connects the engine and leaves home open while
 * the unlock screen finishes. A wrong pattern asks again, and five wrong ones in a row finish the
 * pattern screen with RESULT_FAILED, which also finishes the unlock screen and leaves the engine
 * with no network status.
 */
package com.valbetia.smp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.ixreto.R;
import com.valbetia.smp.activities.HomeActivity;
import com.valbetia.smpwrapper.Initializer;
import com.valbetia.smpwrapper.SmpBindings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import group.pals.android.lib.ui.lockpattern.LockPatternActivity;

/** The pattern unlocks the account that a first run created. */
@RunWith(RobolectricTestRunner.class)
public class UnlockTest extends AppTestSupport {

    @Test
    public void patternLogsInAfterRestartAndHomeOpensOnceConnected() throws Exception {
        startHub(100, 1);
        launch();
        createAccount(nextPatternScreen(), PATTERN);
        // Stopping the app after creating the account makes the next launch start from stored
        // state, so it asks to compare the pattern rather than create one.
        stopApp();

        launch();
        ActivityController<LockPatternActivity> enter = nextPatternScreen();
        assertEquals(LockPatternActivity.ACTION_COMPARE_PATTERN, enter.get().getIntent().getAction());
        ActivityController<HomeActivity> home = login(enter, PATTERN);

        // Both checks run after login has returned: the engine must already report connected, and
        // the unlock screen must have finished while home stays open.
        assertEquals(SmpBindings.NetworkStatus.NS_CONNECTED, Initializer.getInstance(app).getNetworkStatus());
        assertTrue(unlock.get().isFinishing());
        assertFalse(home.get().isFinishing());
    }

    @Test
    public void wrongPatternAsksAgainAndTooManyCloseTheScreen() throws Exception {
        startHub(100, 1);
        launch();
        // The pattern screen that createAccount returns is the one used for the wrong attempts
        // below.
        ActivityController<LockPatternActivity> enter = createAccount(nextPatternScreen(), PATTERN);

        drawPattern(enter.get(), "87654");
        assertFalse(enter.get().isFinishing());
        assertEquals("Try again", ((TextView) enter.get().findViewById(R.id.alp_textview_info)).getText().toString());

        for (int i = 0; i < 4; i++) {
            // Four more wrong patterns after the first make five in all, and the fifth finishes
            // the screen.
            drawPattern(enter.get(), "87654");
        }
        assertTrue(enter.get().isFinishing());
        assertEquals(LockPatternActivity.RESULT_FAILED, shadowOf(enter.get()).getResultCode());
        returnResult(enter);
        assertTrue(unlock.get().isFinishing());
        // The status is still NS_NONE rather than disconnected, so no connection was ever tried
        // after the failed unlock.
        assertEquals(SmpBindings.NetworkStatus.NS_NONE, Initializer.getInstance(app).getNetworkStatus());
    }
}
