/*
 * Collects a contact's name, phone number and optional invitation text from a form and, after the
 * user confirms, starts a key exchange and caches the result as a new identity. onCreateView
 * inflates the layout, applies fonts and sets the invite button to call tryToInitiateKeyExchange.
 * That method copies the form into fields, rejects a blank name or number, and shows a yes/no
 * dialog whose onYes calls Initializer.startKeyExchange and hands an Identity built from the
 * returned token to IdentitiesCache. A progress dialog covers the exchange and is stopped on
 * success and on failure.
 */
package com.valbetia.smp.fragments.contacts;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ixreto.R;
import com.valbetia.smp.cache.IdentitiesCache;
import com.valbetia.smp.common.DialogHelper;
import com.valbetia.smp.common.FontLoader;
import com.valbetia.smp.common.Utils;
import com.valbetia.smp.debug.Logging;
import com.valbetia.smpwrapper.Initializer;
import com.valbetia.smpwrapper.models.Identity;

public class FragmentAddContactManually extends Fragment {

    /**
     * Local constants
     */
    public static final String TAG = "FragmentAddContactManually";

    /**
     * Callback interface
     */
    public interface FragmentAddContactManuallyCallback {
        void onSent();
    }

    /**
     * UI elements
     */
    private EditText editName;
    private EditText editNumber;
    private EditText editInvitation;
    private Button buttonInvite;

    /**
     * Created anew for each attempt and kept in a field so the onYes callback shows and stops the
     * same progress dialog.
     */
    private DialogHelper dialogHelper;
    /**
     * Copied from the form when the button is tapped; onYes builds the Identity from these fields,
     * not from the EditTexts.
     */
    private String contactName;
    private String contactPhone;
    private String inviteMessage;

    /**
     * <p>
     * Default public CTor
     */
    public FragmentAddContactManually() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        ViewGroup rootView = (ViewGroup) inflater
                .inflate(R.layout.fragment_add_contact_manually, container, false);

        TextView txtTitleContact = (TextView) rootView.findViewById(R.id.fragmentAddContactManuallyTextViewTitleContact);
        txtTitleContact.setTypeface(FontLoader.dinproMedium);

        TextView txtTitleOptional = (TextView) rootView.findViewById(R.id.fragmentAddContactManuallyTextViewTitleOptional);
        txtTitleOptional.setTypeface(FontLoader.dinproMedium);

        editName = (EditText) rootView.findViewById(R.id.fragmentAddContactManuallyEditName);
        editNumber = (EditText) rootView.findViewById(R.id.fragmentAddContactManuallyEditPhone);
        editInvitation = (EditText) rootView.findViewById(R.id.fragmentAddContactManuallyEditInvitationMessage);

        editName.setTypeface(FontLoader.dinproLight);
        editNumber.setTypeface(FontLoader.dinproLight);
        editInvitation.setTypeface(FontLoader.dinproLight);

        buttonInvite = (Button) rootView.findViewById(R.id.fragmentAddContactManuallyButtonInvite);
        buttonInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tryToInitiateKeyExchange();
            }
        });

        return rootView;
    }


    private void tryToInitiateKeyExchange() {
        contactName = editName.getText().toString();
        contactPhone = editNumber.getText().toString();
        inviteMessage = editInvitation.getText().toString();

        // Only emptiness is checked: a name or number made of spaces passes, and the invitation
        // message may be empty.
        if (contactName.equals("") || contactPhone.equals("")) {
            DialogHelper.showCustomAlert(getActivity(), "Sorry...", "Both fields are mandatory.");
            return;
        }

        dialogHelper = new DialogHelper();
        DialogHelper.showCustomChoiceAlert(getActivity(), "Are you sure?",
                Utils.getTextAreYouSure(contactName, contactPhone), new DialogHelper.CustomChoiceDialogCallback() {
                    @Override
                    public void onYes() {
                        Logging.i(TAG, "key exchange initiation accepted");

                        dialogHelper.showProgress(getActivity(), "Starting key exchange...");

                        try {
                            // The token returned by startKeyExchange is the first value of the new
                            // Identity, tying the cached contact to this exchange.
                            long token = Initializer.getInstance(getActivity()).startKeyExchange();
                            Logging.i(TAG, "start key exchange executed");
                            Identity identity = new Identity(token, contactName, contactPhone, inviteMessage);
                            // The identity is cached only when startKeyExchange returns without
                            // throwing, and the progress dialog is stopped after the cache add.
                            IdentitiesCache.getInstance().addIdentity(identity, getActivity());
                            dialogHelper.stopProgress();
                        } catch (Exception e) {
                            // On failure the error is logged and shown, and no identity is cached.
                            Logging.e(TAG, e.getLocalizedMessage(), e);
                            dialogHelper.stopProgress();
                            DialogHelper.showCustomAlert(getActivity(), "Sorry...", "The key exchange could not be started. Please try again later.");
                        }
                    }

                    // Declining starts nothing and leaves the form as typed, so the user can edit
                    // it and tap again.
                    @Override
                    public void onNo() {

                    }
                });
    }


}
