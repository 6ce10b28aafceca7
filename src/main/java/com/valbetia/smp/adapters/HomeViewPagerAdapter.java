/*
 * Supplies the three home screen pages to a ViewPager and keeps a reference to each page fragment
 * it creates, so reffreshFragments can tell the messages and contacts pages to reload.
 */
package com.valbetia.smp.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.valbetia.smp.fragments.home.FragmentContacts;
import com.valbetia.smp.fragments.home.FragmentMessages;
import com.valbetia.smp.fragments.home.FragmentSettings;

public class HomeViewPagerAdapter extends FragmentStatePagerAdapter {
    private FragmentMessages fragmentMessages;
    private FragmentContacts fragmentContacts;
    private FragmentSettings fragmentSettings;

    public HomeViewPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * Pages that getItem has not created yet are skipped, and the settings page is not touched.
     */
    public void reffreshFragments() {
        if(fragmentMessages != null) {
            fragmentMessages.updateListView();
        }
        if(fragmentContacts != null) {
            fragmentContacts.reffresh(null);
        }
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;

        // Page order is contacts, messages, settings; each call builds a new fragment and replaces
        // the stored reference to that page.
        switch(position) {
            case 0:
                fragment = fragmentContacts = new FragmentContacts();
                break;

            case 1:
                fragment = fragmentMessages = new FragmentMessages();
                break;

            case 2:
                fragment = fragmentSettings = new FragmentSettings();
                break;

            default:
                break;
        }

        return fragment;
    }

    @Override
    public int getCount() {
        return 3;
    }

}
