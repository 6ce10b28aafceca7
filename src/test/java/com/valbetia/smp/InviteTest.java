package com.valbetia.smp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.telephony.SmsManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.ixreto.R;
import com.valbetia.smp.activities.AddContactActivity;
import com.valbetia.smp.activities.HomeActivity;
import com.valbetia.smp.cache.IdentitiesCache;
import com.valbetia.smp.common.SMSUtils;
import com.valbetia.smp.common.Utils;
import com.valbetia.smpwrapper.models.Identity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.List;

/** Jobs 5 and 6: inviting from the phonebook and by hand. */
@RunWith(RobolectricTestRunner.class)
public class InviteTest extends AppTestSupport {

    private HomeActivity home;
    private ShadowActivity.IntentForResult addContact;

    private Activity openAddContact() throws Exception {
        home = signedInHome().get();
        home.findViewById(R.id.fragmentContactsImageButtonAdd).performClick();
        addContact = shadowOf(home).getNextStartedActivityForResult();
        return Robolectric.buildActivity(AddContactActivity.class, addContact.intent).setup().get();
    }

    /** The invitation SMS has gone out: the phone reports it sent, and Home reloads its contacts. */
    private ShadowSmsManager.TextSmsParams invitationSent(Activity screen) throws Exception {
        ShadowSmsManager.TextSmsParams sms = waitFor(() -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
        sms.getSentIntent().send(Activity.RESULT_OK);
        idle();
        assertTrue(screen.isFinishing());
        shadowOf(home).receiveResult(addContact.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        return sms;
    }

    private static String exchangeCode(String sms) {
        return sms.substring(sms.indexOf(SMSUtils.FLAG) + SMSUtils.FLAG.length());
    }

    @Test
    public void phonebookContactsPickedWithANumberAreInvited() throws Exception {
        DeviceProviders.Contacts contacts = DeviceProviders.Contacts.install();
        contacts.add("Ann Lee", "+15550051", "+15550052");
        contacts.add("Bob Stone", "+15550053");
        Activity screen = openAddContact();
        ListView list = waitFor(() -> {
            ListView shown = (ListView) screen.findViewById(R.id.fragmentAddContactPhonebookListView);
            return shown.getAdapter() == null ? null : shown;
        });
        assertEquals(2, list.getAdapter().getCount());

        screen.findViewById(R.id.fragmentAddContactPhonebookImageButtonSend).performClick();
        assertEquals("Please select contact(s) from the list.", dialogText(latestDialog(), R.id.dialogSingleText));

        CheckBox annBox = (CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.rowAddContactPhonebookTextViewCheckBox);
        annBox.performClick();
        Dialog numbers = latestDialog();
        ListView numberList = (ListView) numbers.findViewById(R.id.dialogListListView);
        shadowOf(numberList).performItemClick(1);
        ((EditText) screen.findViewById(R.id.fragmentAddContactPhonebookEditTextMessage)).setText("Join me");
        screen.findViewById(R.id.fragmentAddContactPhonebookImageButtonSend).performClick();
        assertTrue(dialogText(latestDialog(), R.id.dialogTwoText).endsWith("Ann Lee\n+15550052"));
        latestDialog().findViewById(R.id.dialogTwoButtonYes).performClick();

        ShadowSmsManager.TextSmsParams sms = invitationSent(screen);
        assertEquals("+15550052", sms.getDestinationAddress());
        assertEquals(Utils.getKeMessage("Join me", exchangeCode(sms.getText())), sms.getText());
        List<Identity> awaiting = IdentitiesCache.getInstance().getAwaitingIdentities(home);
        assertEquals(1, awaiting.size());
        assertEquals("Ann Lee", awaiting.get(0).getName());
    }

    @Test
    public void contactEnteredByHandIsInvitedAndEmptyFieldsAreRefused() throws Exception {
        DeviceProviders.Contacts.install();
        Activity screen = openAddContact();
        screen.findViewById(R.id.fragmentAddContactPhonebookButtonAddManually).performClick();
        idle();
        ((EditText) screen.findViewById(R.id.fragmentAddContactManuallyEditName)).setText("Cid");
        screen.findViewById(R.id.fragmentAddContactManuallyButtonInvite).performClick();
        assertEquals("Both fields are mandatory.", dialogText(latestDialog(), R.id.dialogSingleText));

        ((EditText) screen.findViewById(R.id.fragmentAddContactManuallyEditPhone)).setText("+15550061");
        ((EditText) screen.findViewById(R.id.fragmentAddContactManuallyEditInvitationMessage)).setText("Hello Cid");
        screen.findViewById(R.id.fragmentAddContactManuallyButtonInvite).performClick();
        latestDialog().findViewById(R.id.dialogTwoButtonYes).performClick();

        ShadowSmsManager.TextSmsParams sms = invitationSent(screen);
        assertEquals("+15550061", sms.getDestinationAddress());
        assertEquals(Utils.getKeMessage("Hello Cid", exchangeCode(sms.getText())), sms.getText());

        Peer invited = newPeer("Cid", "+15550061");
        long token = invited.accept(exchangeCode(sms.getText()));
        waitFor(() -> invited.pairedTokens.contains(token));
        Identity cid = waitFor(() -> IdentitiesCache.getInstance().getConnectedIdentities(home).isEmpty() ? null
                : IdentitiesCache.getInstance().getConnectedIdentities(home).get(0));
        assertEquals("Cid", cid.getName());
    }
}
