/*
 * Sets up the shared steps for these Robolectric tests. startHub points Initializer's host and
 * port settings at a local Hub, and launch opens UnlockActivity and creates the SMPService that it
 * asked for. The pattern helpers then take the first run through account creation and login into
 * HomeActivity. Peers made by newPeer are paired through the same invitation broadcast and dialog
 * a user would see. Every wait goes through waitFor, which idles the main looper between checks,
 * so work the app posted runs before each check. resetApp closes the peers, then clears the app's
 * static singletons, then closes the hub, so the next test starts from a fresh process state.
 */
package com.valbetia.smp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;


import com.ixreto.R;
import com.valbetia.smp.activities.HomeActivity;
import com.valbetia.smp.activities.LoadingActivity;
import com.valbetia.smp.activities.UnlockActivity;
import com.valbetia.smp.cache.IdentitiesCache;
import com.valbetia.smp.common.SMSUtils;
import com.valbetia.smp.common.SettingsUtils;
import com.valbetia.smp.common.ThemeUtils;
import com.valbetia.smp.providers.ContactsProvider;
import com.valbetia.smp.services.SMPService;
import com.valbetia.smpwrapper.Initializer;
import com.valbetia.smpwrapper.SmpBindings;
import com.valbetia.smpwrapper.models.Identity;
import com.valbetia.stubs.hub.Hub;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import group.pals.android.lib.ui.lockpattern.LockPatternActivity;

/**
 * Drives the app as a phone would, against a hub stand-in on this machine, and resets the app's
 * singletons after each test.
 */
public abstract class AppTestSupport {

    /**
     * These are cells in drawPattern's numbering. Cells 0, 1 and 2 are the top row from left to
     * right, 5 is the middle right and 8 is the bottom right, so the stroke runs along the top and
     * down the right edge.
     */
    protected static final String PATTERN = "01258";

    protected final Application app = RuntimeEnvironment.getApplication();
    protected Hub hub;
    protected ActivityController<UnlockActivity> unlock;
    protected ServiceController<SMPService> service;
    /**
     * Holds every Peer made by newPeer so that resetApp can close it. JUnit builds a new instance
     * for each test, so the list starts empty.
     */
    private final List<Peer> peers = new ArrayList<Peer>();

    protected void startHub(int accountLimit, int minEngineVersion) throws IOException {
        // The host and port are set as system properties under Initializer's setting names. The
        // port is read back from the hub rather than fixed. signedInHome calls this before
        // launch().
        hub = new Hub(0, accountLimit, minEngineVersion);
        System.setProperty(Initializer.HUB_HOST_SETTING, "127.0.0.1");
        System.setProperty(Initializer.HUB_PORT_SETTING, String.valueOf(hub.getPort()));
    }

    /**
     * Launches UnlockActivity and creates the SMPService it starts, as the phone would.
     */
    protected void launch() {
        // the phone's storage: 4 GB, half of it free
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
        unlock = Robolectric.buildActivity(UnlockActivity.class).setup();
        // Robolectric records started services but does not run them. The test therefore takes the
        // intent that UnlockActivity queued, checks that it names SMPService, and builds the
        // service from it.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SMPService.class.getName(), started.getComponent().getClassName());
        // startCommand(0, 1) means no flags and start id 1, as for a first start.
        service = Robolectric.buildService(SMPService.class, started).create().startCommand(0, 1);
    }

    /** The pattern screen that UnlockActivity opened, ready to draw on. */
    protected ActivityController<LockPatternActivity> nextPatternScreen() {
        // Gives null while UnlockActivity has no pending request, so waitFor keeps idling. Once a
        // request is queued it is taken off the queue, so a second call waits for the next
        // request.
        Intent intent = waitFor(() -> shadowOf(unlock.get()).peekNextStartedActivityForResult() == null ? null
                : shadowOf(unlock.get()).getNextStartedActivityForResult().intent);
        return Robolectric.buildActivity(LockPatternActivity.class, intent).setup();
    }

    /**
     * The next activity that the app started whose class name or action is the given one; the
     * ones started before it are passed over.
     */
    protected Intent nextStarted(String classNameOrAction) {
        // Drains the application's queue of started activities. Each intent that does not match is
        // dropped for good. When the queue is empty the lambda gives null, so waitFor idles and
        // looks again.
        return waitFor(() -> {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                // An intent matches by its action, or by its component's class name when it has a
                // component. Because && binds before ||, an intent with no component is judged
                // only by its action.
                if (classNameOrAction.equals(intent.getAction()) || intent.getComponent() != null
                        && classNameOrAction.equals(intent.getComponent().getClassName())) {
                    return intent;
                }
            }
            return null;
        });
    }

    /** Draws the cells (digits 0 to 8, row by row) with one finger. */
    protected static void drawPattern(Activity patternScreen, String cells) {
        View view = patternScreen.findViewById(R.id.alp_view_lock_pattern);
        // Idling first lets the view be laid out. The assertion stops a draw on a view of zero
        // width, where every touch would land at x 0.
        idle();
        assertTrue("pattern view is laid out", view.getWidth() > 0);
        // Every event uses this one timestamp as both its down time and its event time.
        long time = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length(); i++) {
            int cell = cells.charAt(i) - '0';
            // Each touch lands at the cell's centre. Example: for cell 5 on a 300 by 300 view,
            // column 5 % 3 = 2 gives x = 2.5 * 300 / 3 = 250, and row 5 / 3 = 1 gives y = 150.
            float x = (cell % 3 + 0.5f) * view.getWidth() / 3;
            float y = (cell / 3 + 0.5f) * view.getHeight() / 3;
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
            // The finger lifts at the last cell. A one-cell pattern gets a DOWN and then an UP at
            // the same point.
            if (i == cells.length() - 1) {
                view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, y, 0));
            }
        }
    }

    /** Hands the pattern screen's result back to UnlockActivity. */
    protected void returnResult(ActivityController<LockPatternActivity> patternScreen) {
        Activity screen = patternScreen.get();
        // Only a finished pattern screen has a result to hand back. The original request intent is
        // passed along with the result code and data, so UnlockActivity's onActivityResult gets
        // them as if the system had delivered them.
        assertTrue(screen.isFinishing());
        shadowOf(unlock.get()).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent());
    }

    /** First run: draws the pattern twice and confirms it. */
    protected void confirmPattern(ActivityController<LockPatternActivity> create, String pattern) {
        drawPattern(create.get(), pattern);
        // The first confirm click follows the first drawing, and the second follows the repeat.
        // returnResult then hands the pattern back.
        create.get().findViewById(R.id.alp_button_confirm).performClick();
        drawPattern(create.get(), pattern);
        create.get().findViewById(R.id.alp_button_confirm).performClick();
        returnResult(create);
    }

    /** First run up to the login pattern screen, which it returns. */
    protected ActivityController<LockPatternActivity> createAccount(ActivityController<LockPatternActivity> create,
            String pattern) {
        confirmPattern(create, pattern);
        // After the pattern is handed back, UnlockActivity is expected to open another pattern
        // screen, the one used to log in.
        return nextPatternScreen();
    }

    /** Draws the pattern on the login screen and follows the loading screen to Home. */
    protected ActivityController<HomeActivity> login(ActivityController<LockPatternActivity> enter, String pattern) {
        drawPattern(enter.get(), pattern);
        // The login screen's result is not handed back here. The helper only waits for the app to
        // start LoadingActivity and then HomeActivity, building each in turn.
        Intent loading = nextStarted(LoadingActivity.class.getName());
        Robolectric.buildActivity(LoadingActivity.class, loading).setup();
        Intent home = nextStarted(HomeActivity.class.getName());
        return Robolectric.buildActivity(HomeActivity.class, home).setup();
    }

    /** Starts the hub, launches the app, creates the account and logs in. */
    protected ActivityController<HomeActivity> signedInHome() throws IOException {
        // Passes an accountLimit of 100 and a minEngineVersion of 1. The same PATTERN creates the
        // account and logs in.
        startHub(100, 1);
        launch();
        return login(createAccount(nextPatternScreen(), PATTERN), PATTERN);
    }

    protected Peer newPeer(String name, String phone) throws Exception {
        Peer peer = new Peer(app, hub.getPort(), name, phone);
        // Recorded so that resetApp closes it after the test.
        peers.add(peer);
        return peer;
    }

    /**
     * Pairs the peer with the app as Home does when the peer's invitation SMS is accepted; returns
     * the app's identity for the peer.
     */
    protected Identity pairWithApp(HomeActivity home, Peer peer) throws Exception {
        // invite gives the token under which the peer keeps its exchange code. That code goes into
        // the contact JSON beside the peer's name and phone.
        long peerToken = peer.invite();
        JSONObject contact = new JSONObject().put(SMSUtils.CONTACT_NAME, peer.name)
                .put(SMSUtils.CONTACT_PHONE, peer.phone).put(SMSUtils.CONTACT_KE_TEXT, peer.exchangeCodes.get(peerToken));
        // setPackage keeps the broadcast to this app's receivers. The array holds only this one
        // contact.
        app.sendBroadcast(new Intent(SMPService.BROADCAST_NEW_KE_SMS).setPackage(app.getPackageName())
                .putExtra(SMPService.EXTRA_NEW_KE_SMS_ARRAY, new JSONArray().put(contact).toString()));
        // Lets the receiver run and show its dialog. latestDialog then has to be the confirmation,
        // and its yes button starts the pairing.
        idle();
        latestDialog().findViewById(R.id.dialogTwoButtonYes).performClick();
        // peer.token is stored only after the peer lists the token as paired, because the tests'
        // send calls use it.
        waitFor(() -> peer.pairedTokens.contains(peerToken));
        peer.token = peerToken;
        // The app's identity is found by phone number among the connected identities. Two peers
        // with the same phone would both resolve to the first match.
        return waitFor(() -> {
            for (Identity identity : IdentitiesCache.getInstance().getConnectedIdentities(home)) {
                if (peer.phone.equals(identity.getPhoneNumber())) {
                    return identity;
                }
            }
            return null;
        });
    }

    /** Runs the main looper until the call gives a value (not null or false). */
    @SuppressWarnings("unchecked")
    protected static <T> T waitFor(Callable<T> condition) {
        // Sets a ten-second deadline on the wall clock. Each pass idles, checks, then sleeps 10
        // ms.
        long end = System.currentTimeMillis() + 10000;
        try {
            while (System.currentTimeMillis() < end) {
                idle();
                T value = condition.call();
                // A Boolean counts only when TRUE, so a Callable<Boolean> returns Boolean.TRUE.
                // Any other non-null value is returned as found.
                if (value != null && !Boolean.FALSE.equals(value)) {
                    return value;
                }
                Thread.sleep(10);
            }
        } catch (Exception e) {
            // Exceptions from the condition or the sleep become AssertionErrors. An AssertionError
            // thrown inside the condition is not an Exception, so it passes through unchanged.
            throw new AssertionError(e);
        }
        // fail throws, so the null return is never reached.
        fail("timed out");
        return null;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The shown dialog whose text view shows that text, once there is one. */
    protected static android.app.Dialog shownDialog(int textViewId, String text) {
        // Only dialogs still showing count, and the text must match exactly.
        return waitFor(() -> {
            for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
                View view = dialog.findViewById(textViewId);
                if (dialog.isShowing() && view != null && text.equals(((android.widget.TextView) view).getText().toString())) {
                    return dialog;
                }
            }
            return null;
        });
    }

    protected static android.app.Dialog latestDialog() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return dialog;
    }

    protected static String dialogText(android.app.Dialog dialog, int textViewId) {
        return ((android.widget.TextView) dialog.findViewById(textViewId)).getText().toString();
    }

    /** Stops the app as a process end would; a following launch() starts it again. */
    protected static void stopApp() {
        // The bindings are read from Initializer's private static field by reflection. They are
        // closed before the field is cleared, so the next launch() builds them anew.
        SmpBindings bindings = ReflectionHelpers.getStaticField(Initializer.class, "bindings");
        if (bindings != null) {
            try {
                // If a test already closed the bindings, Close throws IllegalStateException, and
                // that is ignored.
                bindings.Close();
            } catch (IllegalStateException alreadyClosed) {
                // closed by the test
            }
        }
        ReflectionHelpers.setStaticField(Initializer.class, "bindings", null);
        ReflectionHelpers.setStaticField(Initializer.class, "initializer", null);
        // The bindings counter goes back to 0 together with the cleared instances, and ThemeUtils'
        // sTheme goes back to -1.
        ReflectionHelpers.setStaticField(SmpBindings.class, "SmpBindingsCount", 0);
        ReflectionHelpers.setStaticField(SettingsUtils.class, "instance", null);
        ReflectionHelpers.setStaticField(IdentitiesCache.class, "instance", null);
        ReflectionHelpers.setStaticField(ThemeUtils.class, "sTheme", -1);
        SMPService.isHomeStarted = false;
        ContactsProvider.clearContacts();
    }

    @After
    public void resetApp() throws Exception {
        // Peers close first, then the app's statics are cleared, then the hub closes. hub is null
        // in a test that never calls startHub.
        for (Peer peer : peers) {
            peer.close();
        }
        stopApp();
        if (hub != null) {
            hub.close();
        }
    }
}
