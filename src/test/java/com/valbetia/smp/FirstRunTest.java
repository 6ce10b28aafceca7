/*
 * Drives the first-run flow under Robolectric. Once the hub and app are started, the app opens the
 * pattern screen in create mode. The first test checks that a three-dot pattern is refused and
 * that a confirmed pattern creates the account and moves on to the compare screen. The second
 * confirms with a different pattern, which is rejected, and then cancels, which finishes the
 * unlock activity, stops SMPService and leaves no user created. Both tests rely on the shared
 * fields and helpers of AppTestSupport, such as the app and the unlock controller.
 */
package com.valbetia.smp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.ixreto.R;
import com.valbetia.smp.services.SMPService;
import com.valbetia.smpwrapper.Initializer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import group.pals.android.lib.ui.lockpattern.LockPatternActivity;

/** The first run creates the account from a confirmed pattern. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest extends AppTestSupport {

    @Test
    public void confirmedPatternCreatesTheAccountAndShortOneIsRefused() throws Exception {
        startHub(100, 1);
        launch();
        ActivityController<LockPatternActivity> create = nextPatternScreen();
        // With no account yet, the pattern screen is opened with the create action rather than
        // compare.
        assertEquals(LockPatternActivity.ACTION_CREATE_PATTERN, create.get().getIntent().getAction());

        // Three dots are below the four-dot minimum, so the info text asks again and confirm stays
        // disabled.
        drawPattern(create.get(), "012");
        TextView info = (TextView) create.get().findViewById(R.id.alp_textview_info);
        assertEquals("Connect at least 4 dots. Try again.", info.getText().toString());
        assertTrue(!create.get().findViewById(R.id.alp_button_confirm).isEnabled());

        ActivityController<LockPatternActivity> enter = createAccount(create, PATTERN);
        assertEquals(LockPatternActivity.ACTION_COMPARE_PATTERN, enter.get().getIntent().getAction());
        // After a confirmed pattern the next screen compares patterns, and only then does the
        // account exist.
        assertTrue(Initializer.getInstance(app).isUserCreated());

        // the loading dots stop with the screen
        Thread dots = ReflectionHelpers.getField(unlock.get(), "thread");
        // The unlock activity keeps its animation thread in a private field named thread, read by
        // reflection; it must be running before the screen is torn down.
        assertTrue(dots.isAlive());
        unlock.pause().stop().destroy();
        // The join waits at most two seconds, so a thread that keeps running fails the next
        // assertion instead of hanging the test.
        dots.join(2000);
        assertFalse(dots.isAlive());
    }

    @Test
    public void confirmationMustMatchAndCancelEndsTheFirstRun() throws Exception {
        startHub(100, 1);
        launch();
        ActivityController<LockPatternActivity> create = nextPatternScreen();
        drawPattern(create.get(), PATTERN);
        // Confirm moves the screen to its second drawing, which must repeat the first.
        create.get().findViewById(R.id.alp_button_confirm).performClick();
        // A different sequence on the confirming drawing does not match, so the screen says try
        // again and keeps confirm disabled.
        drawPattern(create.get(), "36745");
        assertEquals("Try again", ((TextView) create.get().findViewById(R.id.alp_textview_info)).getText().toString());
        assertTrue(!create.get().findViewById(R.id.alp_button_confirm).isEnabled());

        create.get().findViewById(R.id.alp_button_cancel).performClick();
        // The cancelled result is handed back to the unlock activity, which then finishes without
        // an account.
        returnResult(create);
        assertTrue(unlock.get().isFinishing());
        unlock.destroy();
        // Ending the first run also stops the service, read from the shadow application's record
        // of stopped services.
        assertEquals(SMPService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(!Initializer.getInstance(app).isUserCreated());
    }
}
