/*
 * Tests the Home screen of a signed-in account. The bottom bar moves the view pager between the
 * contacts, messages and settings pages. SMS in the device inbox are found by the service's
 * alarm-driven check and lead to pairing questions. checkSms fires the next scheduled alarm, and
 * pairingQuestions counts every pairing question shown so far, which lets a repeated check be
 * shown not to ask twice. The last test puts a Peer's invitation code in an SMS, and accepting it
 * on Home completes the key exchange on both sides.
 */
package com.valbetia.smp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.ixreto.R;
import com.valbetia.smp.activities.HomeActivity;
import com.valbetia.smp.cache.IdentitiesCache;
import com.valbetia.smp.common.SMSUtils;
import com.valbetia.smp.common.Utils;
import com.valbetia.smp.widgets.WidgetHomeActionBar;
import com.valbetia.smpwrapper.SmpBindings;
import com.valbetia.smpwrapper.models.Identity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** The bottom bar, and pairing SMS found by the service and answered on Home. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest extends AppTestSupport {

    @Test
    public void bottomBarSwitchesContactsMessagesAndSettings() throws Exception {
        HomeActivity home = signedInHome().get();
        ViewPager pager = (ViewPager) home.findViewById(R.id.homeViewPagerSwipeDisabled);
        WidgetHomeActionBar bar = (WidgetHomeActionBar) home.findViewById(R.id.homeActionBar);
        // Home opens on page 0, the contacts list.
        assertEquals(0, pager.getCurrentItem());
        assertNotNull(home.findViewById(R.id.fragmentContactsListView));

        home.findViewById(R.id.widgetHomeActionbarButtonMessages).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(WidgetHomeActionBar.HomeActionBarItem.MESSAGES, bar.getFocusItem());
        assertNotNull(home.findViewById(R.id.fragmentContactsExpandableListView));

        home.findViewById(R.id.widgetHomeActionbarButtonSettings).performClick();
        // The settings page is checked only after idle(), so work queued by the click has run.
        idle();
        assertEquals(2, pager.getCurrentItem());
        // After switching to settings, its own button is disabled.
        assertFalse(home.findViewById(R.id.widgetHomeActionbarButtonSettings).isEnabled());
        assertNotNull(home.findViewById(R.id.fragmentSettingsListView));

        home.findViewById(R.id.widgetHomeActionbarButtonContacts).performClick();
        assertEquals(0, pager.getCurrentItem());
    }

    /** Fires the service's SMS check alarm. */
    private void checkSms() throws Exception {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The check is the PendingIntent of the next alarm; sending it runs the path the alarm
        // would, and idle() lets the resulting work finish.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        idle();
    }

    private static long pairingQuestions() {
        // Counts all dialogs shown so far, not only the latest, whose text ends with the pairing
        // question, so a second question for the same SMS would raise the count.
        return ShadowDialog.getShownDialogs().stream().filter(dialog -> dialog.findViewById(R.id.dialogTwoText) != null
                && dialogText(dialog, R.id.dialogTwoText).endsWith("sent you a pairing request. Do you accept?")).count();
    }

    @Test
    public void smsCheckAsksOnceForEachKeyedInvitationAndAnUnknownCodeFails() throws Exception {
        HomeActivity home = signedInHome().get();
        DeviceProviders.SmsInbox inbox = DeviceProviders.SmsInbox.install();
        // The first SMS holds the invitation link and flag but no exchange code; only the second,
        // with a code no peer started, yields a question, as the count of 1 shows.
        inbox.receive("+15550002", "Look at " + Utils.INVITATION_URL + " " + SMSUtils.FLAG);
        inbox.receive("+15550003", Utils.getKeMessage(null, "00000000"));
        // the network drops and comes back: one SMS check receiver still
        service.get().NetworkStatusChanged(SmpBindings.NetworkStatus.NS_DISCONNECTED);
        service.get().NetworkStatusChanged(SmpBindings.NetworkStatus.NS_CONNECTED);
        // After the reconnect exactly one receiver for broadcast_check_sms is registered, so one
        // alarm gives one check.
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent("broadcast_check_sms")).size());

        checkSms();
        assertEquals(1, pairingQuestions());
        assertEquals(Utils.getDoYouWishToPairMessage("+15550003"), dialogText(latestDialog(), R.id.dialogTwoText));
        latestDialog().findViewById(R.id.dialogTwoButtonYes).performClick();
        // Accepting a code that no peer started leaves the single awaiting identity in
        // RECIEVED_PENDING_FAILED; the lambda returns null until then.
        Identity failed = waitFor(() -> {
            List<Identity> awaiting = IdentitiesCache.getInstance().getAwaitingIdentities(home);
            return awaiting.size() == 1 && awaiting.get(0).getKeState() == Identity.KeyExchangeState.RECIEVED_PENDING_FAILED
                    ? awaiting.get(0) : null;
        });
        assertEquals("+15550003", failed.getPhoneNumber());

        // A second check of the same inbox asks nothing new: the count of questions shown stays 1.
        checkSms();
        assertEquals(1, pairingQuestions());
    }

    @Test
    public void pairingSmsAcceptedOnHomeConnectsBothAccounts() throws Exception {
        HomeActivity home = signedInHome().get();
        DeviceProviders.SmsInbox inbox = DeviceProviders.SmsInbox.install();
        Peer inviter = newPeer("Ann", "+15550001");
        // invite returns only once the hub has given the code, so exchangeCodes already holds it
        // when the SMS text is built.
        long inviterToken = inviter.invite();
        inbox.receive(inviter.phone, Utils.getKeMessage("Join me", inviter.exchangeCodes.get(inviterToken)));

        checkSms();
        // The question appears after work on other threads, so the test waits until the latest
        // dialog is showing.
        Dialog question = waitFor(() -> latestDialog().isShowing() ? latestDialog() : null);
        assertEquals(Utils.getDoYouWishToPairMessage(inviter.phone), dialogText(question, R.id.dialogTwoText));
        question.findViewById(R.id.dialogTwoButtonYes).performClick();

        // The peer reports the exchange finished for its own token before the states on both sides
        // are checked.
        waitFor(() -> inviter.pairedTokens.contains(inviterToken));
        assertEquals(SmpBindings.IdentityState.IS_Known, inviter.bindings.GetIdentityState(inviterToken));
        // The connected list fills after the exchange; the lambda returns null while it is empty.
        List<Identity> connected = waitFor(() -> {
            List<Identity> list = IdentitiesCache.getInstance().getConnectedIdentities(home);
            return list.isEmpty() ? null : list;
        });
        assertEquals(inviter.phone, connected.get(0).getPhoneNumber());
        assertEquals(Identity.IdentitySession.ESTABLISHED, connected.get(0).getSession());
        // The inviter moved from awaiting to connected, so nobody remains awaiting.
        assertTrue(IdentitiesCache.getInstance().getAwaitingIdentities(home).isEmpty());
    }
}
