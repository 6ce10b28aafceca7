/*
 * Shows the settings screen as a list: a FragmentSettingsListHeader view sits above rows supplied
 * by SettingsListAdapter, and the fragment itself is the adapter's click callback. The view is
 * built in onCreateView, the adapter is attached in onStart, and onClick maps each tapped row to
 * the activity it opens.
 */
package com.valbetia.smp.fragments.home;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ixreto.R;
import com.valbetia.smp.activities.AboutActivity;
import com.valbetia.smp.activities.FAQActivity;
import com.valbetia.smp.activities.PrivacyPolicyActivity;
import com.valbetia.smp.activities.ReportAProblemActivity;
import com.valbetia.smp.activities.TermsAndConditionsActivity;
import com.valbetia.smp.adapters.SettingsListAdapter;

public class FragmentSettings extends Fragment implements SettingsListAdapter.OnSettingsItemClickedCallback
{
    /**
     * Assigned in onCreateView and used in onStart, so onStart relies on the view having been
     * inflated first.
     */
    private ListView settingsListView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_settings, container, false);
        settingsListView = (ListView) rootView.findViewById(R.id.fragmentSettingsListView);
        // The header is added before any adapter is set, which ListView requires on older platform
        // versions. It is given the host activity, which the header later casts to Activity.
        settingsListView.addHeaderView(new FragmentSettingsListHeader(getActivity(), null));

        return rootView;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        setUpList();
    }

    private void setUpList()
    {
        // A new adapter is built on every start, so the rows are rebuilt each time the fragment
        // becomes visible. Passing this routes row taps to onClick.
        settingsListView.setAdapter(new SettingsListAdapter(getActivity(), this));
    }

    @Override
    public void onClick(SettingsListAdapter.SettingItem settingItem)
    {
        // Each known item starts its screen from the host activity; an item with no case here does
        // nothing.
        switch (settingItem)
        {
            case ABOUT:
                Intent aboutIntent = new Intent(getActivity(), AboutActivity.class);
                getActivity().startActivity(aboutIntent);
                break;

            case REPORT_PROBLEM:
                Intent reportAProblemIntent = new Intent(getActivity(), ReportAProblemActivity.class);
                getActivity().startActivity(reportAProblemIntent);
                break;

            case PRIVACY_POLICY:
                Intent privacyPolicyIntent = new Intent(getActivity(), PrivacyPolicyActivity.class);
                getActivity().startActivity(privacyPolicyIntent);
                break;

            case TERMS_CONDITIONS:
                Intent termsAndConditionsIntent = new Intent(getActivity(), TermsAndConditionsActivity.class);
                getActivity().startActivity(termsAndConditionsIntent);
                break;

            case FAQ:
                Intent faqIntent = new Intent(getActivity(), FAQActivity.class);
                getActivity().startActivity(faqIntent);
                break;
        }
    }
}
