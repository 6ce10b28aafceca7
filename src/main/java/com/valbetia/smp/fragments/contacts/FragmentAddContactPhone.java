/*
 * Lets the user pick one or more phone-book contacts, optionally narrowed by a name filter, and
 * start a key exchange with each, caching one identity per contact. onCreateView wires the views
 * and calls getAllContacts, which loads contacts in the background once and then calls
 * populateList; every edit to the name field rebuilds the adapter over getFilteredContacts.
 * Checking a row goes through setChecked, which marks the contact objects in the full contacts
 * list, so selections survive filtering. The send button runs prepareContacts, a confirmation
 * dialog and then sendInvitation, which clears all checks when done.
 */
package com.valbetia.smp.fragments.contacts;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.ixreto.R;
import com.valbetia.smp.adapters.PhoneContactsAdapter;
import com.valbetia.smp.async.GetPhoneContactsAsync;
import com.valbetia.smp.cache.IdentitiesCache;
import com.valbetia.smp.common.DialogHelper;
import com.valbetia.smp.common.FilteringUtils;
import com.valbetia.smp.common.FontLoader;
import com.valbetia.smp.common.Utils;
import com.valbetia.smp.debug.Logging;
import com.valbetia.smp.providers.ContactsProvider.PhoneContact;
import com.valbetia.smp.providers.ContactsProvider.PhoneContactGroup;
import com.valbetia.smp.widgets.CustomProgressBarTheme;
import com.valbetia.smpwrapper.Initializer;
import com.valbetia.smpwrapper.models.Identity;

import java.util.ArrayList;
import java.util.List;

public class FragmentAddContactPhone extends Fragment {
    /**
     * Local constants
     */
    public static final String TAG = "FragmentAddContactPhone";

    /**
     * Callback interface
     */
    public interface FragmentAddContactPhoneCallback {
        void onManually();

    }

    /**
     * Set from outside; may be null, in which case the add-manually button does nothing.
     */
    private FragmentAddContactPhoneCallback callback;
    private Button buttonAddManually;
    /**
     * The full loaded list, null until the background load succeeds; filtered lists hold these
     * same objects, so a check set through either is seen by both.
     */
    private List<PhoneContact> contacts;
    private TextView textTitle;
    /**
     * Replaced by a new adapter on every populateList call, so it stays null until contacts have
     * loaded and been shown once.
     */
    private PhoneContactsAdapter adapter;
    private DialogHelper dialogHelper;
    private EditText inputName;
    private ListView listView;
    private EditText inputMessage;
    private ImageButton buttonSend;

    private CustomProgressBarTheme progressBar;

    public void setCallback(FragmentAddContactPhoneCallback callback) {
        this.callback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        ViewGroup rootView = (ViewGroup) inflater
                .inflate(R.layout.fragment_add_contact_phonebook, container, false);

        buttonAddManually = (Button) rootView.findViewById(R.id.fragmentAddContactPhonebookButtonAddManually);
        textTitle = (TextView) rootView.findViewById(R.id.fragmentAddContactPhonebookTextViewTitle);
        inputName = (EditText) rootView.findViewById(R.id.fragmentAddContactPhonebookEditTextName);
        listView = (ListView) rootView.findViewById(R.id.fragmentAddContactPhonebookListView);
        inputMessage = (EditText) rootView.findViewById(R.id.fragmentAddContactPhonebookEditTextMessage);
        buttonSend = (ImageButton) rootView.findViewById(R.id.fragmentAddContactPhonebookImageButtonSend);
        progressBar = (CustomProgressBarTheme) rootView.findViewById(R.id.fragmentAddContactPhonebookProgressBar);


       textTitle.setTypeface(FontLoader.dinproMedium);
        inputName.setTypeface(FontLoader.dinproLight);
        inputMessage.setTypeface(FontLoader.dinproLight);

        dialogHelper = new DialogHelper();

        buttonAddManually.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (callback != null)
                    callback.onManually();
            }
        });

        // Filtering is skipped while adapter is null, since then contacts has not been loaded and
        // getFilteredContacts would read a null list.
        inputName.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable editable) {
                if (adapter != null)
                    populateList();
            }
        });

        buttonSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                prepareContacts();
            }
        });

        // Reuses contacts if this fragment already loaded them, e.g. when its view is created
        // again.
        getAllContacts();

        return rootView;
    }





    /**
     * Rebuilds the list from the current filter; positions passed to onChecked index this filtered
     * list, not contacts.
     */
    private void populateList() {
        final List<PhoneContact> filtered = getFilteredContacts();
        adapter = new PhoneContactsAdapter(getActivity(), filtered, new PhoneContactsAdapter.PhoneContactClickCallback() {
            @Override
            public void onChecked(int position, final boolean isChecked) {
                final PhoneContact contact = filtered.get(position);
                if (isChecked) {
                    // A contact with several numbers asks which to use; cancelling still checks
                    // it, with the first number (index 0).
                    if (contact.phoneNumbers.size() > 1) {
                        DialogHelper.showCustomListDialog(getActivity(), "Select phone number", contact.phoneNumbers, new DialogHelper.CustomListDialogCallback() {
                            @Override
                            public void onListItemPicked(int num) {
                                setChecked(contact, num, isChecked);
                            }

                            @Override
                            public void onCancel() {
                                setChecked(contact, 0, isChecked);
                            }
                        });
                    }
                    else
                        setChecked(contact, 0, isChecked);
                }
                else
                    setChecked(contact, 0, isChecked);
            }
        });
        listView.setAdapter(adapter);
        listView.setVisibility(View.VISIBLE);
        // Hides the spinner shown by getAllContacts once the list is ready.
        progressBar.stop();
    }

    /**
     * Marks every contact in the full list whose name is the same String instance as the picked
     * one; since the filtered list holds the same objects, the picked contact itself always
     * matches.
     */
    private void setChecked(PhoneContact contact, int numPosition, boolean isChecked) {
        for (PhoneContact con: contacts) {
            if (con.name == contact.name) {
                con.isChecked = isChecked;
                con.selectedNumPosition = numPosition;
            }
        }
        // Redraws the current adapter so the check state shows without rebuilding the filtered
        // list.
        adapter.notifyDataSetChanged();
    }

    private List<PhoneContact> getFilteredContacts() {
        String filter = inputName.getText().toString();
        List<PhoneContact> list;
        // An empty filter returns contacts itself rather than a copy, so the adapter then shows
        // the full list object.
        if (filter != null && !filter.equals("")) {
            list = new ArrayList<>();
            for (PhoneContact contact : contacts) {
                if (FilteringUtils.anyNameStartsWithFilter(contact.name, filter))
                    list.add(contact);
                else {
                    // A checked contact is kept even when it fails the filter, so selections stay
                    // visible while the user types.
                    if (contact.isChecked)
                        list.add(contact);
                }
            }
        }
        else
            list = contacts;
        return list;
    }

    private void getAllContacts() {
        // The list is hidden and the spinner shown until populateList or onFailed runs.
        listView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        if (contacts == null) {
            GetPhoneContactsAsync async = new GetPhoneContactsAsync(getActivity(), new GetPhoneContactsAsync.GetPhoneContactsCallback() {
                @Override
                public void onSuccess(List<PhoneContactGroup> groups, List<PhoneContact> contacts) {
                    // Copies into a fresh list owned by this fragment, so later check changes
                    // touch this list, not the one the loader returned.
                    FragmentAddContactPhone.this.contacts = new ArrayList<>();
                    FragmentAddContactPhone.this.contacts.addAll(contacts);
                    // If the fragment has lost its activity by the time loading ends, contacts is
                    // still kept but nothing is shown and adapter stays null.
                    if (getActivity() != null)
                        populateList();
                }

                @Override
                public void onFailed() {
                    // On failure contacts stays null, so the list stays empty, filtering stays off
                    // and send reports that nothing is selected.
                    listView.setVisibility(View.VISIBLE);
                    progressBar.stop();
                }
            });
            async.execute();
        }
        else
            populateList();
    }

    private void prepareContacts() {
        // Scans the full list, so checked contacts hidden by the filter are included too. Until
        // the contacts have loaded none is selected.
        final List<PhoneContact> selectedContacts = new ArrayList<>();
        if (contacts != null) {
            for (PhoneContact contact : contacts) {
                if (contact.isChecked)
                    selectedContacts.add(contact);
            }
        }
        if (!selectedContacts.isEmpty()) {
            DialogHelper.showCustomChoiceAlert(getActivity(), "Are you sure?", Utils.getTextAreYouSureMultiple(selectedContacts), new DialogHelper.CustomChoiceDialogCallback() {
                @Override
                public void onYes() {
                    sendInvitation(selectedContacts);
                }

                @Override
                public void onNo() {

                }
            });
        }
        else
            DialogHelper.showCustomAlert(getActivity(), "Sorry..", "Please select contact(s) from the list.");
    }

    /**
     * Runs one startKeyExchange per selected contact, all with the same invitation text, using the
     * number chosen by selectedNumPosition.
     */
    private void sendInvitation(List<PhoneContact> selectedContacts) {
        Logging.i(TAG, "Sending invitation to selected contacts");
        dialogHelper.showProgress(getActivity(), "Initiating...");
        String invMsg = inputMessage.getText().toString();
        for (PhoneContact phoneContact : selectedContacts) {
            Logging.i(TAG, "Sending invitation to contact");
            try {
                // A failure for one contact is logged and shown, and the loop moves on to the next.
                long token = Initializer.getInstance(getActivity()).startKeyExchange();
                Logging.i(TAG, "Sending invitation to contact completed");
                // selectedNumPosition was set through setChecked, e.g. 1 when the second number
                // was picked from the dialog, and 0 when the contact has only one.
                Identity identity = new Identity(token, phoneContact.name, phoneContact.phoneNumbers.get(phoneContact.selectedNumPosition), invMsg);
                IdentitiesCache.getInstance().addIdentity(identity, getActivity());
            }
            catch (Exception e) {
                Logging.e(TAG, e.getLocalizedMessage(), e);
                DialogHelper.showCustomAlert(getActivity(), "Sorry..", "The invitation to " + phoneContact.name + " could not be started.");
            }
        }

        // Clears every check after the loop, including those whose exchange failed, so a failed
        // contact must be checked again to retry.
        clearChecked();
        dialogHelper.stopProgress();
    }

    /**
     * Only isChecked is reset; selectedNumPosition keeps its value until the contact is checked
     * again, when setChecked overwrites it.
     */
    private void clearChecked() {
        for (PhoneContact contact : contacts) {
            if (contact.isChecked)
                contact.isChecked = false;
        }
        adapter.notifyDataSetChanged();
    }
}
