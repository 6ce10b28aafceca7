/*
 * Pairs one contact and adds one awaiting contact, then checks the contacts list's section order.
 * It also checks that search narrows the list and closing search restores it. The awaiting
 * contact's menu must resend the invitation by SMS. Deleting the paired contact must remove it
 * both from the list and from the stored identities.
 */
package com.valbetia.smp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixreto.R;
import com.valbetia.smp.activities.HomeActivity;
import com.valbetia.smp.cache.IdentitiesCache;
import com.valbetia.smp.common.Utils;
import com.valbetia.smpwrapper.Initializer;
import com.valbetia.smpwrapper.models.Identity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;
import java.util.List;

/** The contacts page. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest extends AppTestSupport {

    /** The texts of the list's rows: section titles and contact names. */
    static List<String> rowTexts(ListView list) {
        // Each row is built fresh, with no view to recycle. Awaiting rows carry the name view.
        // Every other row, section titles included, is read from its first child as a TextView.
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            View name = row.findViewById(R.id.rowAwaitingResponseTextViewName);
            texts.add(((TextView) (name != null ? name : ((ViewGroup) row).getChildAt(0))).getText().toString());
        }
        return texts;
    }

    @Test
    public void sectionsSearchResendAndDelete() throws Exception {
        HomeActivity home = signedInHome().get();
        Identity ann = pairWithApp(home, newPeer("Ann", "+15550041"));
        // Zoe takes her token from a started key exchange and is added as awaiting with an
        // invitation text. reffreshFragments makes the list show her under the awaiting section.
        long zoe = Initializer.getInstance(home).startKeyExchange();
        IdentitiesCache.getInstance().addIdentity(new Identity(zoe, "Zoe Park", "+15550049", "hi"), home);
        home.reffreshFragments();
        ListView list = (ListView) home.findViewById(R.id.fragmentContactsListView);
        assertEquals(List.of("AWAITING SECURE RESPONSE", "Zoe Park", "ALL OFFLINE CONTACTS", "Ann"), rowTexts(list));

        home.findViewById(R.id.fragmentContactsImageButtonSearch).performClick();
        ((EditText) home.findViewById(R.id.fragmentContactsEditTextSearch)).setText("pa");
        assertEquals(List.of("AWAITING SECURE RESPONSE", "Zoe Park"), rowTexts(list));
        home.findViewById(R.id.fragmentContactsImageButtonSearchClose).performClick();
        assertEquals(4, list.getAdapter().getCount());

        // Row 1 is Zoe. The send choice in her menu shows her number. Yes, then the input dialog's
        // button, sends the reminder SMS, whose text ends with the invitation link.
        list.getAdapter().getView(1, null, list).performClick();
        latestDialog().findViewById(R.id.dialogContactSubmenuButtonSendMessage).performClick();
        assertEquals("Invitation sent to:\n\n+15550049", dialogText(latestDialog(), R.id.dialogTwoText));
        latestDialog().findViewById(R.id.dialogTwoButtonYes).performClick();
        latestDialog().findViewById(R.id.dialogInputButton).performClick();
        ShadowSmsManager.TextSmsParams reminder = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("+15550049", reminder.getDestinationAddress());
        assertTrue(reminder.getText().endsWith(Utils.INVITATION_URL));

        // Row 3 is Ann. Deleting her leaves only the awaiting section, and her token is gone from
        // the stored identities as well.
        list.getAdapter().getView(3, null, list).performClick();
        latestDialog().findViewById(R.id.dialogContactSubmenuButtonDelete).performClick();
        assertEquals(List.of("AWAITING SECURE RESPONSE", "Zoe Park"), rowTexts(list));
        assertFalse(Initializer.getInstance(home).getIdentities(true, false).stream()
                .anyMatch(identity -> identity.getToken() == ann.getToken()));
    }
}
