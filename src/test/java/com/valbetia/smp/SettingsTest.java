/*
 * Runs the Settings page of a signed-in home that is paired with one peer through a single ordered
 * test. Each choice is made by opening Settings and tapping a radio button, then checked where it
 * takes effect: the stored setting, the text size of a new conversation row, and the theme of the
 * home that restarts. The order matters. The text size must be chosen before the conversation is
 * built. The theme change finishes the first home, so sign-out has to be done on the restarted
 * one.
 */
package com.valbetia.smp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Process;
import android.util.TypedValue;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixreto.R;
import com.valbetia.smp.activities.ConversationActivity;
import com.valbetia.smp.activities.HomeActivity;
import com.valbetia.smp.common.SettingsUtils;
import com.valbetia.smp.common.ThemeUtils;
import com.valbetia.smp.services.SMPService;
import com.valbetia.smpwrapper.models.Identity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

/** The settings page. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTestSupport {

    /**
     * Settings is reopened before every choice. The button is looked up inside its own radio
     * group, so an id that several groups share, such as radioButtonCenter, resolves to the button
     * of the chosen group.
     */
    private static void choose(Activity home, int groupId, int buttonId) {
        home.findViewById(R.id.widgetHomeActionbarButtonSettings).performClick();
        idle();
        home.findViewById(groupId).findViewById(buttonId).performClick();
    }

    @Test
    public void notificationsTextSizeStorageThemeAndSignOut() throws Exception {
        ActivityController<HomeActivity> homeScreen = signedInHome();
        HomeActivity home = homeScreen.get();
        Identity ann = pairWithApp(home, newPeer("Ann", "+15550091"));
        SettingsUtils settings = SettingsUtils.getInstance(home);

        choose(home, R.id.fragmentSettingsNotificationRadioGroup, R.id.radioButtonSecond);
        // The second button stores 1, so notification values count button positions from 0.
        assertEquals(1, settings.getSetting(SettingsUtils.SETTING_NOTIFICATIONS));
        String storage = ((TextView) home.findViewById(R.id.fragmentSettingsStorageUsageValue)).getText().toString();
        // The storage line must give a byte or kilobyte figure of a 2 GB quota at 0.00%, with
        // either a dot or a comma as the separator so that any locale's number format passes; for
        // example "12.5 KB of 2 GB used [0.00%]".
        assertTrue(storage, storage.matches("[\\d.,]+ (B|KB) of 2 GB used \\[0[.,]00%\\]"));

        choose(home, R.id.fragmentSettingsMessageRadioGroup, R.id.radioButtonRight);
        // The conversation is built after the size choice, so its rows take the large size; the
        // message sent is the only one in it, so it appears at row 0.
        Activity conversation = Robolectric.buildActivity(ConversationActivity.class, new Intent(home, ConversationActivity.class)
                .putExtra(ConversationActivity.EXTRA_IDENT_TOKEN, ann.getToken())).setup().get();
        conversation.findViewById(R.id.conversationEditTextInput).requestFocus();
        ((TextView) conversation.findViewById(R.id.conversationEditTextInput)).setText("size");
        conversation.findViewById(R.id.conversationImageButtonSend).performClick();
        ListView rows = (ListView) conversation.findViewById(R.id.conversationListView);
        View row = rows.getAdapter().getView(0, null, rows);
        // The 0.01 tolerance absorbs float rounding between the dimension resource and the size
        // set on the view.
        assertEquals(home.getResources().getDimension(R.dimen.message_text_large),
                ((TextView) row.findViewById(R.id.rowConversationText)).getTextSize(), 0.01);

        choose(home, R.id.fragmentSettingsDisplayRadioGroup, R.id.radioButtonCenter);
        assertEquals(ThemeUtils.THEME_NAVY_BLUE, settings.getSetting(SettingsUtils.SETTING_DISPAY_THEME));
        // Choosing a theme finishes this home and starts a new one, and only the new one, built
        // from the started intent, shows the theme.
        assertTrue(home.isFinishing());
        HomeActivity restarted = Robolectric.buildActivity(HomeActivity.class, nextStarted(HomeActivity.class.getName())).setup().get();
        // The old home is destroyed only after the new one exists. The process must survive this,
        // unlike sign-out below, and SMPService.isHomeStarted must stay set.
        homeScreen.pause().stop().destroy();
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        assertTrue("the SMS check still runs", SMPService.isHomeStarted);
        TypedValue qr = new TypedValue();
        // The theme attribute resolves to the blue QR drawable only when the restarted home uses
        // the navy blue theme.
        restarted.getTheme().resolveAttribute(R.attr.button_qr_drawable, qr, true);
        assertEquals(R.drawable.blue_ic_qr, qr.resourceId);

        restarted.findViewById(R.id.widgetHomeActionbarButtonSettings).performClick();
        idle();
        restarted.findViewById(R.id.signoutLayout).performClick();
        // Tapping Yes in the two-button dialog confirms sign-out, and that is the only step in
        // this test that kills the process.
        latestDialog().findViewById(R.id.dialogTwoButtonYes).performClick();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
