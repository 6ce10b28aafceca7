/*
 * Tests the add-contact screen reached from Home. Picking phonebook contacts, or typing a name,
 * number and message, sends invitation SMS carrying a key exchange code, after which Home lists
 * the invitees. openAddContact builds the screen from the intent Home started for a result and
 * keeps both in fields, so that reportSent can later hand the screen's result back to Home.
 * textSms collects the sent SMS one at a time from the shadow SmsManager, and reportSent fires
 * each SMS's sent PendingIntent, with the screen required to stay open until the last. In the
 * hand-entered case a Peer then accepts the code, which turns the invitee into a connected
 * contact.
 */
package com.valbetia.smp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.os.Looper;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/** Inviting from the phonebook and by hand. */
@RunWith(RobolectricTestRunner.class)
public class InviteTest extends AppTestSupport {

    /**
     * Set by openAddContact; reportSent needs both fields to deliver the screen's result to Home.
     */
    private HomeActivity home;
    private ShadowActivity.IntentForResult addContact;

    private ActivityController<AddContactActivity> openAddContact() throws Exception {
        home = signedInHome().get();
        home.findViewById(R.id.fragmentContactsImageButtonAdd).performClick();
        // Home starts the screen for a result; the recorded intent is replayed into an activity
        // built by Robolectric.
        addContact = shadowOf(home).getNextStartedActivityForResult();
        return Robolectric.buildActivity(AddContactActivity.class, addContact.intent).setup();
    }

    /**
     * The text SMS that the screen sends, taken one at a time as the phone takes them; an SMS of an
     * earlier test is passed over.
     */
    private static List<ShadowSmsManager.TextSmsParams> textSms(int count) throws Exception {
        ShadowSmsManager phone = shadowOf(SmsManager.getDefault());
        // Clearing first passes over an SMS an earlier test left as the last sent.
        phone.clearLastSentTextMessageParams();
        List<ShadowSmsManager.TextSmsParams> sent = new ArrayList<ShadowSmsManager.TextSmsParams>();
        // Ten seconds bound the loop, so a missing SMS fails the count assertion instead of
        // hanging.
        long end = System.currentTimeMillis() + 10000;
        while (sent.size() < count && System.currentTimeMillis() < end) {
            // Main-looper tasks are run one by one so that each send is seen before the next
            // replaces the shadow's single last-sent slot; when the looper is idle, other threads
            // get time to post work.
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(10);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
            // Each SMS is taken and cleared as soon as it appears, so two recipients give two
            // separate entries rather than one overwritten one.
            if (phone.getLastSentTextMessageParams() != null) {
                sent.add(phone.getLastSentTextMessageParams());
                phone.clearLastSentTextMessageParams();
            }
        }
        assertEquals(count, sent.size());
        return sent;
    }

    /**
     * The phone reports each invitation SMS sent; the screen closes after the last, with the result
     * that Home reloads its contacts on.
     */
    private void reportSent(Activity screen, PendingIntent... sentIntents) throws Exception {
        for (PendingIntent sent : sentIntents) {
            // Every report but the last must leave the screen open; with two SMS, for example, it
            // is open before each send and finishing only after the second.
            assertFalse(screen.isFinishing());
            sent.send(Activity.RESULT_OK);
            idle();
        }
        assertTrue(screen.isFinishing());
        assertEquals(AddContactActivity.RESULT_INITIATED, shadowOf(screen).getResultCode());
        // Home receives the result through the same intent it used to start the screen.
        shadowOf(home).receiveResult(addContact.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    private static String exchangeCode(String sms) {
        // The code is everything after the first occurrence of SMSUtils.FLAG in the text.
        return sms.substring(sms.indexOf(SMSUtils.FLAG) + SMSUtils.FLAG.length());
    }

    @Test
    public void phonebookContactsPickedWithANumberAreInvited() throws Exception {
        DeviceProviders.Contacts contacts = DeviceProviders.Contacts.install();
        contacts.add("Ann Lee", "+15550051", "+15550052");
        contacts.add("Bob Stone", "+15550053");
        // Send is tapped before the phonebook has loaded
        List<Runnable> loading = new ArrayList<Runnable>();
        // Phonebook-loading tasks are held in a list, so Send can be tapped before any contact is
        // loaded; running them afterwards loads the list.
        ShadowPausedAsyncTask.overrideExecutor(loading::add);
        Activity screen = openAddContact().get();
        screen.findViewById(R.id.fragmentAddContactPhonebookImageButtonSend).performClick();
        assertEquals("Please select contact(s) from the list.", dialogText(latestDialog(), R.id.dialogSingleText));
        loading.forEach(Runnable::run);
        ListView list = waitFor(() -> {
            ListView shown = (ListView) screen.findViewById(R.id.fragmentAddContactPhonebookListView);
            return shown.getAdapter() == null ? null : shown;
        });
        // Two contacts give two rows, even though Ann has two numbers.
        assertEquals(2, list.getAdapter().getCount());

        // With the list loaded but nothing checked, Send is still refused.
        screen.findViewById(R.id.fragmentAddContactPhonebookImageButtonSend).performClick();
        assertEquals("Please select contact(s) from the list.", dialogText(latestDialog(), R.id.dialogSingleText));

        CheckBox annBox = (CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.rowAddContactPhonebookTextViewCheckBox);
        annBox.performClick();
        Dialog numbers = latestDialog();
        ListView numberList = (ListView) numbers.findViewById(R.id.dialogListListView);
        // Ann has two numbers, so checking her opens a choice; item 1 picks her second number,
        // +15550052.
        shadowOf(numberList).performItemClick(1);
        ((EditText) screen.findViewById(R.id.fragmentAddContactPhonebookEditTextMessage)).setText("Join me");
        screen.findViewById(R.id.fragmentAddContactPhonebookImageButtonSend).performClick();
        // With one contact checked, the question names her with the chosen number; No sends
        // nothing.
        assertTrue(dialogText(latestDialog(), R.id.dialogTwoText).endsWith("Ann Lee\n+15550052"));
        latestDialog().findViewById(R.id.dialogTwoButtonNo).performClick();
        ((CheckBox) list.getAdapter().getView(1, null, list).findViewById(R.id.rowAddContactPhonebookTextViewCheckBox)).performClick();
        screen.findViewById(R.id.fragmentAddContactPhonebookImageButtonSend).performClick();
        // Bob, with a single number, is checked without a number choice, and the question now
        // covers two contacts.
        assertTrue(dialogText(latestDialog(), R.id.dialogTwoText).endsWith("each of 2 selected contacts?"));
        latestDialog().findViewById(R.id.dialogTwoButtonYes).performClick();

        List<ShadowSmsManager.TextSmsParams> sms = textSms(2);
        // Sending order is not fixed, so the destinations are compared as a set.
        assertEquals(Set.of("+15550052", "+15550053"), sms.stream().map(ShadowSmsManager.TextSmsParams::getDestinationAddress).collect(Collectors.toSet()));
        // The text is checked by rebuilding the invitation message from the code cut out of it.
        assertEquals(Utils.getKeMessage("Join me", exchangeCode(sms.get(0).getText())), sms.get(0).getText());
        reportSent(screen, sms.get(0).getSentIntent(), sms.get(1).getSentIntent());
        List<Identity> awaiting = IdentitiesCache.getInstance().getAwaitingIdentities(home);
        // Both invitees are awaiting, under their phonebook names.
        assertEquals(Set.of("Ann Lee", "Bob Stone"), awaiting.stream().map(Identity::getName).collect(Collectors.toSet()));
    }

    @Test
    public void contactEnteredByHandIsInvitedAndEmptyFieldsAreRefused() throws Exception {
        DeviceProviders.Contacts.install();
        ActivityController<AddContactActivity> controller = openAddContact();
        Activity screen = controller.get();
        screen.findViewById(R.id.fragmentAddContactPhonebookButtonAddManually).performClick();
        idle();
        ((EditText) screen.findViewById(R.id.fragmentAddContactManuallyEditName)).setText("Cid");
        screen.findViewById(R.id.fragmentAddContactManuallyButtonInvite).performClick();
        // A name without a phone number is refused.
        assertEquals("Both fields are mandatory.", dialogText(latestDialog(), R.id.dialogSingleText));

        ((EditText) screen.findViewById(R.id.fragmentAddContactManuallyEditPhone)).setText("+15550061");
        ((EditText) screen.findViewById(R.id.fragmentAddContactManuallyEditInvitationMessage)).setText("Hello Cid");
        // a window over part of the screen pauses it before the invitation and while it is sent
        controller.pause().resume();
        screen.findViewById(R.id.fragmentAddContactManuallyButtonInvite).performClick();
        latestDialog().findViewById(R.id.dialogTwoButtonYes).performClick();

        ShadowSmsManager.TextSmsParams sms = textSms(1).get(0);
        // The screen is paused and resumed again while the SMS is out; the sent report must still
        // close it.
        controller.pause().resume();
        assertEquals("+15550061", sms.getDestinationAddress());
        assertEquals(Utils.getKeMessage("Hello Cid", exchangeCode(sms.getText())), sms.getText());
        reportSent(screen, sms.getSentIntent());

        Peer invited = newPeer("Cid", "+15550061");
        // Cid accepts the SMS's code as a second account on the hub, which completes the app's
        // exchange and lists Cid as connected under the typed name.
        long token = invited.accept(exchangeCode(sms.getText()));
        waitFor(() -> invited.pairedTokens.contains(token));
        Identity cid = waitFor(() -> IdentitiesCache.getInstance().getConnectedIdentities(home).isEmpty() ? null
                : IdentitiesCache.getInstance().getConnectedIdentities(home).get(0));
        assertEquals("Cid", cid.getName());
    }
}
