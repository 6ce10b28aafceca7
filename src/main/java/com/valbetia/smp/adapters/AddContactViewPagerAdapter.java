/*
 * Supplies the two pages of the add-contact pager. Index 0 is a phone fragment wired to the
 * callback passed to the constructor, and index 1 is a manual-entry fragment.
 */
package com.valbetia.smp.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.valbetia.smp.fragments.contacts.FragmentAddContactManually;
import com.valbetia.smp.fragments.contacts.FragmentAddContactPhone;

public class AddContactViewPagerAdapter extends FragmentStatePagerAdapter {
	
	/*** ATTRIBUTES ***/
	private FragmentAddContactPhone fragmentPhone;
	private FragmentAddContactPhone.FragmentAddContactPhoneCallback fragmentPhoneCallback;
	private FragmentAddContactManually fragmentManually;

	
	public AddContactViewPagerAdapter(FragmentManager fm, FragmentAddContactPhone.FragmentAddContactPhoneCallback fragmentPhoneCallback) {
		super(fm);
		this.fragmentPhoneCallback = fragmentPhoneCallback;
	}
	
	@Override
	public Fragment getItem(int i) {
		// Any index other than 0 or 1 returns null; getCount keeps the pager within 0..1.
		Fragment fragment = null;
		switch (i) {
			case 0: // Add contact by phone
				// A fresh fragment is built on every call, so the fields always point to the most
				// recently created instance of each page.
				fragmentPhone = new FragmentAddContactPhone();
				fragmentPhone.setCallback(fragmentPhoneCallback);
				fragment = fragmentPhone;
				break;
	
			case 1: // Add contact manually
				fragmentManually = new FragmentAddContactManually();
				fragment = fragmentManually;
				break;
		}
		return fragment;
	}
	
	@Override
	public int getCount() {
		return 2;
	}
}
