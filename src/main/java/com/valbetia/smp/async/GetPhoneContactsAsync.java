/*
 * Loads the phone's contact groups and contacts on a background thread through ContactsProvider,
 * then reports them on the UI thread through GetPhoneContactsCallback. doInBackground stores both
 * lists in fields and onPostExecute reads those fields, so the callback chosen depends on what the
 * background step left behind.
 */
package com.valbetia.smp.async;

import android.content.Context;
import android.os.AsyncTask;

import com.valbetia.smp.providers.ContactsProvider;

import java.util.List;

public class GetPhoneContactsAsync extends AsyncTask<Void, Void, Void> {
	public static final String TAG = "GetPhoneContactsAsync";
	/**
	 * Filled by doInBackground and read only in onPostExecute, which runs after it.
	 */
	private List<ContactsProvider.PhoneContactGroup> contactGroups;
	private List<ContactsProvider.PhoneContact> contacts;
	private GetPhoneContactsCallback callback;
	private Context context;
	
	public GetPhoneContactsAsync(Context context, GetPhoneContactsCallback callback) {
		this.context = context;
		this.callback = callback;
	}

	@Override
	protected Void doInBackground(Void... params) {
		ContactsProvider cp = new ContactsProvider(context);
		contactGroups = cp.getGroups();
		contacts = cp.getContacts();
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		// Both lists must be non-null for onSuccess. If either load returned null, onFailed is
		// called and neither list is delivered.
		if(contacts != null && contactGroups != null) {
			callback.onSuccess(contactGroups, contacts);
		} else {
			callback.onFailed();
		}
		super.onPostExecute(result);
	}

	public interface GetPhoneContactsCallback {
		void onSuccess(List<ContactsProvider.PhoneContactGroup> groups, List<ContactsProvider.PhoneContact> contacts);
		void onFailed();
	}
}
