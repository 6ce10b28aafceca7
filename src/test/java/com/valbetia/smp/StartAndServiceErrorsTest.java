/*
 * Checks the app's start and the engine failures that end it; each test sets up the hub with
 * startHub and launches through AppTestSupport's helpers. Start must write a line to a log file in
 * external storage and register the crash listener. An engine that cannot read its storage must
 * stay down and start normally at the next launch. A hub that refuses the engine's version, or
 * rejects a new account, must bring up a dialog whose button kills the process and stops
 * SMPService.
 */
package com.valbetia.smp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Environment;
import android.os.Process;

import com.ixreto.R;
import com.valbetia.smp.debug.DefaultCrashManagerListener;
import com.valbetia.smp.services.SMPService;
import com.valbetia.smpwrapper.Initializer;
import com.valbetia.stubs.engine.ShadowSmpBindings;

import net.hockeyapp.android.CrashManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.file.Files;

import group.pals.android.lib.ui.lockpattern.LockPatternActivity;

/** The start, and the service errors that close the app. */
@RunWith(RobolectricTestRunner.class)
public class StartAndServiceErrorsTest extends AppTestSupport {

    @Test
    public void startLogsToAFileAndRegistersCrashReports() throws Exception {
        // Robolectric creates the application before the test body runs, so the file already holds
        // what the start wrote, without any launch call here.
        File log = new File(Environment.getExternalStorageDirectory(), "Offline/logs/offline_log.txt");
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("OFFLINE APPLICATION STARTED"));
        assertTrue(CrashManager.getListener() instanceof DefaultCrashManagerListener);
    }

    @Test
    public void engineThatCouldNotStartStartsAtTheNextLaunch() throws Exception {
        startHub(100, 1);
        File storage = new File(Initializer.getInstance(app).getStoragePath());
        // the engine's storage cannot be read at the first launch
        assertTrue(storage.mkdir());
        launch();
        assertFalse(Initializer.getInstance(app).isBindingsAlive());
        assertTrue(storage.delete());
        launch();
        assertEquals(LockPatternActivity.ACTION_CREATE_PATTERN, nextPatternScreen().get().getIntent().getAction());
    }

    /**
     * Checks an order of events: the process is still alive while the dialog shows, it is killed
     * only by the dialog's button, and SMPService is the next service stopped.
     */
    private void assertDialogClosesTheApp(String title) {
        Dialog dialog = shownDialog(R.id.dialogSingleTitle, title);
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        dialog.findViewById(R.id.dialogSingleButton).performClick();
        idle();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertEquals(SMPService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void unsupportedEngineVersionShowsTheDialogThatClosesTheApp() throws Exception {
        // The second argument to startHub is one above the version the engine reports, which this
        // test expects the hub to refuse.
        startHub(100, ShadowSmpBindings.ENGINE_VERSION + 1);
        launch();
        // The refusal dialog is expected only after the pattern is confirmed, because that is when
        // the account is registered at the hub.
        confirmPattern(nextPatternScreen(), PATTERN);
        assertDialogClosesTheApp("Network Version Unsupported");
    }

    @Test
    public void registrationOverTheAccountLimitShowsTheDialogThatClosesTheApp() throws Exception {
        // With 0 as the first argument to startHub, registering the new account is expected to be
        // rejected.
        startHub(0, 1);
        launch();
        confirmPattern(nextPatternScreen(), PATTERN);
        assertDialogClosesTheApp("Registration Rejected");
    }
}
