package com.valbetia.smp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.support.v4.view.ViewPager;

import com.ixreto.R;
import com.valbetia.smp.activities.HomeActivity;
import com.valbetia.smp.cache.IdentitiesCache;
import com.valbetia.smp.common.Utils;
import com.valbetia.smp.widgets.WidgetHomeActionBar;
import com.valbetia.smpwrapper.SmpBindings;
import com.valbetia.smpwrapper.models.Identity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Jobs 3 and 7: the bottom bar, and a pairing SMS accepted from Home. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest extends AppTestSupport {

    @Test
    public void bottomBarSwitchesContactsMessagesAndSettings() throws Exception {
        HomeActivity home = signedInHome().get();
        ViewPager pager = (ViewPager) home.findViewById(R.id.homeViewPagerSwipeDisabled);
        WidgetHomeActionBar bar = (WidgetHomeActionBar) home.findViewById(R.id.homeActionBar);
        assertEquals(0, pager.getCurrentItem());
        assertNotNull(home.findViewById(R.id.fragmentContactsListView));

        home.findViewById(R.id.widgetHomeActionbarButtonMessages).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(WidgetHomeActionBar.HomeActionBarItem.MESSAGES, bar.getFocusItem());
        assertNotNull(home.findViewById(R.id.fragmentContactsExpandableListView));

        home.findViewById(R.id.widgetHomeActionbarButtonSettings).performClick();
        idle();
        assertEquals(2, pager.getCurrentItem());
        assertFalse(home.findViewById(R.id.widgetHomeActionbarButtonSettings).isEnabled());
        assertNotNull(home.findViewById(R.id.fragmentSettingsListView));

        home.findViewById(R.id.widgetHomeActionbarButtonContacts).performClick();
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void pairingSmsAcceptedOnHomeConnectsBothAccounts() throws Exception {
        HomeActivity home = signedInHome().get();
        DeviceProviders.SmsInbox inbox = DeviceProviders.SmsInbox.install();
        Peer inviter = newPeer("Ann", "+15550001");
        long inviterToken = inviter.invite();
        inbox.receive(inviter.phone, Utils.getKeMessage("Join me", inviter.exchangeCodes.get(inviterToken)));

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        Dialog question = waitFor(() -> latestDialog().isShowing() ? latestDialog() : null);
        assertEquals(Utils.getDoYouWishToPairMessage(inviter.phone), dialogText(question, R.id.dialogTwoText));
        question.findViewById(R.id.dialogTwoButtonYes).performClick();

        waitFor(() -> inviter.pairedTokens.contains(inviterToken));
        assertEquals(SmpBindings.IdentityState.IS_Known, inviter.bindings.GetIdentityState(inviterToken));
        List<Identity> connected = waitFor(() -> {
            List<Identity> list = IdentitiesCache.getInstance().getConnectedIdentities(home);
            return list.isEmpty() ? null : list;
        });
        assertEquals(inviter.phone, connected.get(0).getPhoneNumber());
        assertEquals(Identity.IdentitySession.ESTABLISHED, connected.get(0).getSession());
        assertTrue(IdentitiesCache.getInstance().getAwaitingIdentities(home).isEmpty());
    }
}
