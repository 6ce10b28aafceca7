/*
 * Tests the messages page of Home with three paired peers. Groups are ordered by latest message,
 * with a contact that has no messages last, and each group shows a preview of the last message and
 * an unread mark. The test then checks that search filters the groups by name and that a group's
 * reply button opens a child row whose send reaches the peer. Finally, a row view recycled from an
 * unread contact must drop the mark when bound to a contact whose last message the app sent.
 */
package com.valbetia.smp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.ixreto.R;
import com.valbetia.smp.activities.HomeActivity;
import com.valbetia.smpwrapper.models.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The messages page. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest extends AppTestSupport {

    /**
     * Reads the text of the TextView with the given id inside a list row.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void connectedContactsByLatestMessageWithPreviewUnreadMarkSearchAndQuickReply() throws Exception {
        HomeActivity home = signedInHome().get();
        Peer ann = newPeer("Ann", "+15550071");
        Peer bob = newPeer("Bob", "+15550072");
        pairWithApp(home, ann);
        // Carl, paired before Bob, has no messages yet: he comes last
        pairWithApp(home, newPeer("Carl", "+15550073"));
        pairWithApp(home, bob);
        // Bob's message goes first and is confirmed sent; the 1.1 s pause gives Ann's message a
        // later time even if times are kept to the second, so Ann should lead.
        long bobHello = bob.send(bob.token, "Hello from Bob");
        waitFor(() -> bob.sentIds.contains(bobHello));
        Thread.sleep(1100);
        long annHello = ann.send(ann.token, "Hello from Ann");
        waitFor(() -> ann.sentIds.contains(annHello));
        home.findViewById(R.id.widgetHomeActionbarButtonMessages).performClick();
        ExpandableListView list = (ExpandableListView) home.findViewById(R.id.fragmentContactsExpandableListView);

        // The adapter is re-read on every poll and taken once three groups exist and Ann's message
        // is the top preview.
        ExpandableListAdapter adapter = waitFor(() -> list.getExpandableListAdapter().getGroupCount() == 3
                && text(list.getExpandableListAdapter().getGroupView(0, false, null, list),
                        R.id.rowMessagesGroupTextViewLastMessage).equals("Hello from Ann") ? list.getExpandableListAdapter() : null);
        View first = adapter.getGroupView(0, false, null, list);
        assertEquals("Ann", text(first, R.id.rowMessagesGroupTextViewContactName));
        // Ann's message arrived unread, so her row shows the mark.
        assertEquals(View.VISIBLE, first.findViewById(R.id.messageUnread).getVisibility());
        assertEquals("Bob", text(adapter.getGroupView(1, false, null, list), R.id.rowMessagesGroupTextViewContactName));
        assertEquals("Carl", text(adapter.getGroupView(2, false, null, list), R.id.rowMessagesGroupTextViewContactName));

        home.findViewById(R.id.fragmentMessagesImageButtonSearch).performClick();
        ((EditText) home.findViewById(R.id.fragmentMessagesEditTextSearch)).setText("bo");
        // Only Bob's name contains "bo", so one group remains.
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        home.findViewById(R.id.fragmentMessagesImageButtonSearchClose).performClick();

        // With search closed Bob is back at group 1; reply opens child 0 of that group, holding
        // the input and send button.
        list.getExpandableListAdapter().getGroupView(1, false, null, list)
                .findViewById(R.id.rowMessagesGroupImageButtonReply).performClick();
        View reply = list.getExpandableListAdapter().getChildView(1, 0, true, null, list);
        ((EditText) reply.findViewById(R.id.rowMessagesExpandedEditTextInput)).setText("Hi Bob");
        reply.findViewById(R.id.rowMessagesExpandedImageButtonSend).performClick();
        // The peer's MsgReceived callback sets lastReceivedId, so a non-zero value means the reply
        // was delivered.
        waitFor(() -> bob.lastReceivedId != 0);
        Message received = bob.lastMessage(bob.token);
        assertNotNull(received);
        assertEquals("Hi Bob", received.getText());

        // Bob's row, last sent to, reuses Ann's unread row and shows no unread mark
        int bobRow = waitFor(() -> {
            for (int i = 0; i < 2; i++) {
                if (text(list.getExpandableListAdapter().getGroupView(i, false, null, list), R.id.rowMessagesGroupTextViewLastMessage).equals("Hi Bob")) {
                    return i;
                }
            }
            return null;
        });
        ExpandableListAdapter replied = list.getExpandableListAdapter();
        // 1 - bobRow picks the other of the first two rows, which is Ann's.
        View annRow = replied.getGroupView(1 - bobRow, false, null, list);
        assertEquals(View.VISIBLE, annRow.findViewById(R.id.messageUnread).getVisibility());
        // Passing Ann's view as convertView makes the adapter rebind it; its visible unread mark
        // must be hidden for Bob.
        View reused = replied.getGroupView(bobRow, false, annRow, list);
        assertEquals(View.GONE, reused.findViewById(R.id.messageUnread).getVisibility());
    }
}
