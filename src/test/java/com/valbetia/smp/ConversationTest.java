/*
 * Drives ConversationActivity against one paired peer. The first test opens the conversation from
 * the messages tab and checks four things. Opening it marks received messages read, and empty text
 * sends nothing. A sent message reaches the peer, and one that arrives while the screen is resumed
 * is stored as read. It also checks that the adapter rebinds a recycled row when a message is
 * sorted in first. The second test starts new conversations: sending with no recipient is refused,
 * a paired contact found by search gets the message, and a phone-book number gets an SMS
 * invitation and an awaiting identity.
 */
package com.valbetia.smp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixreto.R;
import com.valbetia.smp.activities.ConversationActivity;
import com.valbetia.smp.activities.HomeActivity;
import com.valbetia.smp.adapters.ConversationListAdapter;
import com.valbetia.smp.cache.IdentitiesCache;
import com.valbetia.smp.common.SMSUtils;
import com.valbetia.smp.common.Utils;
import com.valbetia.smpwrapper.Initializer;
import com.valbetia.smpwrapper.models.Identity;
import com.valbetia.smpwrapper.models.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.List;

/** A conversation, and a new one. */
@RunWith(RobolectricTestRunner.class)
public class ConversationTest extends AppTestSupport {

    private HomeActivity home;

    /**
     * Waits for the app to start ConversationActivity, then builds it from that intent, because
     * Robolectric only records the start.
     */
    private ActivityController<ConversationActivity> startedConversation() {
        Intent started = nextStarted(ConversationActivity.class.getName());
        return Robolectric.buildActivity(ConversationActivity.class, started).setup();
    }

    private static String rowText(View row) {
        return ((TextView) row.findViewById(R.id.rowConversationText)).getText().toString();
    }

    private static void send(Activity conversation, String text) {
        ((EditText) conversation.findViewById(R.id.conversationEditTextInput)).setText(text);
        conversation.findViewById(R.id.conversationImageButtonSend).performClick();
    }

    /**
     * Idles first so that rows posted to the main looper are counted.
     */
    private static int rows(Activity conversation) {
        idle();
        return ((ListView) conversation.findViewById(R.id.conversationListView)).getAdapter().getCount();
    }

    /**
     * Reads what Initializer has stored under the contact's token, whatever the screen shows.
     */
    private List<Message> stored(Identity contact) throws Exception {
        return Initializer.getInstance(app).getAllMessagesByToken(contact.getToken());
    }

    @Test
    public void historySendLiveReceiveReadMarksAndEmptyTextIgnored() throws Exception {
        home = signedInHome().get();
        Peer ann = newPeer("Ann", "+15550081");
        Identity contact = pairWithApp(home, ann);
        ann.send(ann.token, "first");
        // Waits for the received message to reach the identity cache, then checks that its stored
        // box is IN, not yet read.
        waitFor(() -> IdentitiesCache.getInstance().getConnectedIdentities(home).get(0).getRecentMessage() != null);
        assertEquals(Message.Status.IN, stored(contact).get(0).getBox());

        home.findViewById(R.id.widgetHomeActionbarButtonMessages).performClick();
        ExpandableListView chats = (ExpandableListView) home.findViewById(R.id.fragmentContactsExpandableListView);
        // Group 0 is Ann's chat, the only one. Clicking its view has Home start the conversation.
        chats.getExpandableListAdapter().getGroupView(0, false, null, chats).performClick();
        ActivityController<ConversationActivity> controller = startedConversation();
        Activity conversation = controller.get();
        assertEquals("Ann", ((TextView) conversation.findViewById(R.id.conversationTextViewContactName)).getText().toString());
        assertEquals(1, rows(conversation));
        // Opening the conversation turns the stored message from IN to IN_READ.
        assertEquals(Message.Status.IN_READ, stored(contact).get(0).getBox());

        // Empty text is ignored, so the row count stays at 1.
        send(conversation, "");
        assertEquals(1, rows(conversation));
        send(conversation, "second");
        assertEquals(2, rows(conversation));
        // lastReceivedId turns nonzero once the peer has got a message.
        waitFor(() -> ann.lastReceivedId != 0);
        assertEquals("second", ann.lastMessage(ann.token).getText());

        // a window over part of the screen pauses it
        controller.pause().resume();
        // A message that arrives after resume lands in the list and is stored at once as IN_READ.
        ann.send(ann.token, "third");
        waitFor(() -> rows(conversation) == 3);
        assertEquals(Message.Status.IN_READ, stored(contact).get(2).getBox());

        // a message sorted in before the others: the rows that keep their views show the new order
        ListView list = (ListView) conversation.findViewById(R.id.conversationListView);
        ConversationListAdapter adapter = (ConversationListAdapter) list.getAdapter();
        // Row 0 is built fresh and shows "first" in its received content.
        View firstRow = adapter.getView(0, null, list);
        assertEquals("first", rowText(firstRow.findViewById(R.id.rowConversationContent_received)));
        Message earlier = new Message(contact.getToken(), "before all");
        // The timestamp is 60 less than the first stored message's, so the new message sorts to
        // position 0.
        earlier.Timestamp = stored(contact).get(0).Timestamp - 60;
        adapter.addMessage(earlier);
        // Passing firstRow as the view to recycle checks that the reused view is rebound. It now
        // shows the new message in its sent content.
        assertEquals("before all", rowText(adapter.getView(0, firstRow, list).findViewById(R.id.rowConversationContent_sent)));
    }

    @Test
    public void newConversationToAContactOrAPhoneNumberNeedsARecipient() throws Exception {
        // Carl is only in the phone book and is not paired, so he can only be invited.
        DeviceProviders.Contacts.install().add("Carl", "+15550083");
        home = signedInHome().get();
        Peer ann = newPeer("Ann", "+15550082");
        pairWithApp(home, ann);
        home.findViewById(R.id.widgetHomeActionbarButtonMessages).performClick();

        home.findViewById(R.id.fragmentMessagesImageButtonNewMessage).performClick();
        Activity toContact = startedConversation().get();
        send(toContact, "hi");
        // With no recipient chosen, send shows this alert instead of sending.
        assertEquals("You have to select a recipient first.", dialogText(latestDialog(), R.id.dialogSingleText));
        ((EditText) toContact.findViewById(R.id.conversationEditTextSearchInput)).setText("an");
        // Position 0 of the search results for "an" is expected to be Ann.
        shadowOf((ListView) toContact.findViewById(R.id.conversationListViewSearch)).performItemClick(0);
        send(toContact, "hi Ann");
        waitFor(() -> ann.lastReceivedId != 0);
        assertEquals("hi Ann", ann.lastMessage(ann.token).getText());

        home.findViewById(R.id.fragmentMessagesImageButtonNewMessage).performClick();
        Activity toNumber = startedConversation().get();
        ((EditText) toNumber.findViewById(R.id.conversationEditTextSearchInput)).setText("ca");
        ListView found = (ListView) toNumber.findViewById(R.id.conversationListViewSearch);
        // The phone-book results arrive later, so the wait holds until exactly one row, Carl, is
        // listed.
        waitFor(() -> found.getAdapter().getCount() == 1);
        shadowOf(found).performItemClick(0);
        send(toNumber, "Please join me on Offline, it is private");
        // Accepting the invitation dialog finishes the screen and records Carl as awaiting.
        latestDialog().findViewById(R.id.dialogTwoButtonYes).performClick();
        assertTrue(toNumber.isFinishing());
        Identity carl = IdentitiesCache.getInstance().getAwaitingIdentities(home).get(0);
        assertEquals("+15550083", carl.getPhoneNumber());
        // Of the typed text, only "Please join me on Offline" is kept as the invitation message.
        // The SMS starts with that text, then the link, then SMSUtils.FLAG, each after a blank
        // line.
        assertEquals("Please join me on Offline", carl.getInvitationMessage());
        // The SMS can be recorded after the dialog returns, so the wait holds until there is one.
        ShadowSmsManager.TextSmsParams sms = waitFor(() -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
        assertEquals("+15550083", sms.getDestinationAddress());
        assertTrue(sms.getText().startsWith("Please join me on Offline\n\n" + Utils.INVITATION_URL + "\n\n" + SMSUtils.FLAG));
    }
}
