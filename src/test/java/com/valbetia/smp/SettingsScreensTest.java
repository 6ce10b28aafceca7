/*
 * Drives the screens reached from the Settings list of a signed-in home under Robolectric. The
 * open helper taps a row and builds the activity that the tap started, and each test then checks
 * that screen's content and how it closes. The first test walks through About, Privacy Policy,
 * Terms and FAQ in turn on the same home. The second checks two things about a problem report: an
 * empty one only brings up a dialog, and a filled one reaches the hub and is thanked. Each test
 * must set home before calling open.
 */
package com.valbetia.smp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixreto.R;
import com.valbetia.smp.activities.HomeActivity;
import com.valbetia.smp.activities.AboutActivity;
import com.valbetia.smp.activities.FAQActivity;
import com.valbetia.smp.activities.PrivacyPolicyActivity;
import com.valbetia.smp.activities.ReportAProblemActivity;
import com.valbetia.smp.activities.TermsAndConditionsActivity;
import com.valbetia.smp.adapters.SettingsListAdapter.SettingItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The screens opened from Settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest extends AppTestSupport {

    /**
     * Each test sets this from signedInHome before calling open, which reads it; JUnit makes a new
     * instance per test method, so no home carries over between tests.
     */
    private HomeActivity home;

    /**
     * Taps the Settings row of the item, in a row view that the list reuses from another item, and
     * opens the screen it starts.
     */
    private Activity open(SettingItem item, Class<? extends Activity> screen) {
        home.findViewById(R.id.widgetHomeActionbarButtonSettings).performClick();
        idle();
        ListView list = (ListView) home.findViewById(R.id.fragmentSettingsListView);
        // Adapter positions count the header views first, so an item's row is the header count
        // plus its enum ordinal: with two headers and ordinal 3, the row is 5. This relies on the
        // list showing SettingItem values in enum order, which the name check below enforces.
        int row = list.getHeaderViewsCount() + item.ordinal();
        // Builds a neighbouring row first so it can be passed as the convertView below, making the
        // adapter rebind a view that already showed another item. The next row is used for ordinal
        // 0, which has no item before it, and the previous row for every other ordinal.
        View reused = list.getAdapter().getView(row + (item.ordinal() == 0 ? 1 : -1), null, list);
        View shown = list.getAdapter().getView(row, reused, list);
        // Fails if the rebound view still shows the neighbour's name, which would mean the adapter
        // does not rewrite a recycled row.
        assertEquals(item.getSettingItemName(), ((TextView) shown.findViewById(R.id.rowSettingsTextView)).getText().toString());
        shown.performClick();
        // Takes the intent that nextStarted returns for the screen's class name; setup then runs
        // the activity through create, start and resume so that its views can be read and clicked.
        return Robolectric.buildActivity(screen, nextStarted(screen.getName())).setup().get();
    }

    /**
     * Throws ClassCastException if the id names a view that is not a TextView, and
     * NullPointerException if the screen has no view with that id.
     */
    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void infoScreensShowTheirTextsAndBackCloses() throws Exception {
        home = signedInHome().get();

        Activity about = open(SettingItem.ABOUT, AboutActivity.class);
        assertEquals(about.getString(R.string.activity_about_text), text(about, R.id.activityAboutText));
        about.findViewById(R.id.activityAboutButtonBack).performClick();
        assertTrue(about.isFinishing());

        Activity privacy = open(SettingItem.PRIVACY_POLICY, PrivacyPolicyActivity.class);
        assertEquals(privacy.getString(R.string.activity_privacy_policy_text), text(privacy, R.id.activityPrivacyPolicyText));

        Activity terms = open(SettingItem.TERMS_CONDITIONS, TermsAndConditionsActivity.class);
        // The Robolectric WebView shadow only records the last URL it was asked to load, so this
        // checks the URL requested, not a rendered page.
        assertEquals(TermsAndConditionsActivity.TERMS_URL,
                shadowOf((WebView) terms.findViewById(R.id.webView)).getLastLoadedUrl());
        // Also requires a terms.html in the app's assets with at least one byte to read.
        assertTrue(terms.getAssets().open("terms.html").available() > 0);

        Activity faq = open(SettingItem.FAQ, FAQActivity.class);
        ExpandableListView questions = (ExpandableListView) faq.findViewById(R.id.activityFAQExpandableListView);
        // Expects exactly five question groups. Groups are numbered from 0, so group 2 is the
        // third one, and its first child must hold the q3 answer.
        assertEquals(5, questions.getExpandableListAdapter().getGroupCount());
        TextView answer = (TextView) questions.getExpandableListAdapter().getChildView(2, 0, true, null, questions);
        assertEquals(faq.getString(R.string.activity_faq_q3_text), answer.getText().toString());
    }

    @Test
    public void reportIsSentToTheHubAndThankedButAnEmptyOneIsNot() throws Exception {
        home = signedInHome().get();
        Activity report = open(SettingItem.REPORT_PROBLEM, ReportAProblemActivity.class);

        // The input is still empty, so the tap must bring up the empty-message dialog instead of
        // sending; the feedback count of 1 below confirms that this attempt sent nothing.
        report.findViewById(R.id.activityReportAProblemButtonSend).performClick();
        assertEquals(report.getString(R.string.empty_message), dialogText(latestDialog(), R.id.dialogSingleTitle));

        ((EditText) report.findViewById(R.id.activityReportAProblemEditTextInput)).setText("Sending a photo fails");
        report.findViewById(R.id.activityReportAProblemButtonSend).performClick();
        Dialog thanks = shownDialog(R.id.dialogSingleTitle, report.getString(R.string.thank_you_for_your_feedback_));
        assertEquals(1, hub.getFeedback().size());
        assertEquals("Sending a photo fails", hub.getFeedback().get(0));
        // The screen stays open while the thank-you dialog is shown and finishes only after its
        // button is tapped.
        assertFalse(report.isFinishing());
        thanks.findViewById(R.id.dialogSingleButton).performClick();
        idle();
        assertTrue(report.isFinishing());
    }
}
