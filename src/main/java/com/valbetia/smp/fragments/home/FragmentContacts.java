/*
 * Builds the contacts screen as one list with up to two sections, read from the identities cache:
 * identities awaiting a response and connected identities, each shown under its own heading.
 * setupList is the only path that rebuilds the list. It runs on creation, on every change of the
 * search text, when search is closed or toggled off, and from reffresh. When search text is
 * present, each section keeps only identities whose name FilteringUtils accepts. Tapping a row
 * opens a submenu that can resend an SMS invitation, open a conversation, or delete the contact;
 * deleting asks the host HomeActivity to refresh its fragments.
 */
package com.valbetia.smp.fragments.home;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.ixreto.R;
import com.valbetia.smp.activities.AddContactActivity;
import com.valbetia.smp.activities.ConversationActivity;
import com.valbetia.smp.activities.HomeActivity;
import com.valbetia.smp.adapters.AwaitingResponseAdapter;
import com.valbetia.smp.adapters.AwaitingResponseAdapter.OnAwaitingSubmenuClickedCallback;
import com.valbetia.smp.adapters.ConnectedContactsAdapter;
import com.valbetia.smp.adapters.ConnectedContactsAdapter.OnConnectedSubmenuClickedCallback;
import com.valbetia.smp.adapters.MergeAdapter;
import com.valbetia.smp.cache.IdentitiesCache;
import com.valbetia.smp.common.DialogHelper;
import com.valbetia.smp.common.DialogHelper.AwaitingSubmenuCallback;
import com.valbetia.smp.common.DialogHelper.CustomInputDialogCallback;
import com.valbetia.smp.common.FilteringUtils;
import com.valbetia.smp.common.FontLoader;
import com.valbetia.smp.common.SMSUtils;
import com.valbetia.smp.common.Utils;
import com.valbetia.smp.debug.Logging;
import com.valbetia.smp.widgets.CustomProgressBarTheme;
import com.valbetia.smpwrapper.models.Identity;

import java.util.ArrayList;
import java.util.List;

public class FragmentContacts extends Fragment{

	protected static final String TAG = "FragmentContacts";

	private ListView list;
	
	private ImageButton buttonAdd, buttonSearch, buttonSearchClose;
	
	private FrameLayout searchLayout;
	
	private EditText inputSearch;
	
	/**
	 * Both adapters are replaced only when their section has identities, so a rebuild with an
	 * empty section leaves the old adapter in the field even though the list no longer shows it.
	 */
	private AwaitingResponseAdapter awaitingAdapter;
	private ConnectedContactsAdapter connectedAdapter;
    
	/**
	 * The bar is only ever stopped in this class, never started.
	 */
	private CustomProgressBarTheme progressBar;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_contacts, container, false);

		searchLayout = (FrameLayout) v.findViewById(R.id.fragmentContactsFrameLayoutSearch);
		inputSearch = (EditText) v.findViewById(R.id.fragmentContactsEditTextSearch);
		buttonSearchClose = (ImageButton) v.findViewById(R.id.fragmentContactsImageButtonSearchClose);
		
		list = (ListView) v.findViewById(R.id.fragmentContactsListView);

		progressBar = (CustomProgressBarTheme) v.findViewById(R.id.fragmentContactsCustomProgressBar);
		
		buttonAdd = (ImageButton) v.findViewById(R.id.fragmentContactsImageButtonAdd);
		buttonSearch = (ImageButton) v.findViewById(R.id.fragmentContactsImageButtonSearch);

		// The search bar starts hidden, and buttonSearch toggles it.
		searchLayout.setVisibility(View.GONE);
		
		inputSearch.setTypeface(FontLoader.dinproLight);
		inputSearch.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				String filter = s.toString();
				try {
					// Empty text becomes a null filter, so setupList skips filtering and shows
					// both full sections; for example, deleting the last typed letter restores the
					// whole list.
					if(filter == null || filter.equals(""))
						setupList(null);
					else
						setupList(filter);
				} catch (Exception e) {
					// A failed rebuild is only logged, so the list keeps whatever adapter it had
					// before.
					Logging.w(TAG, e.getLocalizedMessage());
				}
			}
		});

		buttonSearchClose.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					setupList(null);
				} catch (Exception e) {
					Logging.e(TAG, e.getLocalizedMessage(), e);
				}
				// setText("") below also fires afterTextChanged, which calls setupList(null) a
				// second time, so the unfiltered list is rebuilt twice.
				searchLayout.setVisibility(View.GONE);
				inputSearch.setText("");
				closeKeyboard();
			}
		});
		
		setFooterButtons();
		
		// The list stays hidden until setupList sets its visibility from whether any identity was
		// found.
		list.setVisibility(View.GONE);
		progressBar.stop();
		
		try {
			setupList(null);
		} catch (Exception e) {
			Logging.e(TAG, e.getLocalizedMessage(), e);
		}
		
		return v;
	}

	@SuppressLint("NewApi")
	private void setupList(String filter) throws Exception {
		// Both sections are read fresh from the cache on every call, so additions and deletions
		// show after the next rebuild.
		List<Identity> identsAwaitingResponse = IdentitiesCache.getInstance().getAwaitingIdentities(getActivity());
		List<Identity> identsConnected = IdentitiesCache.getInstance().getConnectedIdentities(getActivity());
		
		// filterContacts returns new lists, so filtering never changes the cached lists, and each
		// section is filtered on its own.
		if(filter != null) {
			identsAwaitingResponse = filterContacts(filter, identsAwaitingResponse);
			identsConnected = filterContacts(filter, identsConnected);
		}
		
		// Each section is added as a heading view followed by its adapter, giving the order
		// awaiting heading, awaiting rows, connected heading, connected rows; an empty section
		// gets no heading.
		final MergeAdapter adapter = new MergeAdapter();
		
		if(identsAwaitingResponse != null && !identsAwaitingResponse.isEmpty()) {
			awaitingAdapter = new AwaitingResponseAdapter(getActivity(), identsAwaitingResponse, new OnAwaitingSubmenuClickedCallback() {
				
				@Override
				public void onClick(final Identity ident) {
					// For awaiting identities the submenu's message action leads into the SMS
					// resend flow rather than a conversation.
					DialogHelper.showContactSubmenu(getActivity(), getActivity().getString(R.string.resend_sms), new DialogHelper.OnContactSubmenuCallback() {
						
						@Override
						public void onMessage() {
							onResendSMSMessageClicked(ident);
						}
						
						@Override
						public void onDelete() {
							onDeleteContactClicked(ident);
						}
					});
				}
			});
			
			adapter.addView(getTitle("AWAITING SECURE RESPONSE"));
			adapter.addAdapter(awaitingAdapter);
		}
		
		if(identsConnected != null && !identsConnected.isEmpty()) {
			connectedAdapter = new ConnectedContactsAdapter(getActivity(), identsConnected, new OnConnectedSubmenuClickedCallback() {
				
				@Override
				public void onClick(final Identity ident) {
					DialogHelper.showContactSubmenu(getActivity(), getActivity().getString(R.string.send_message), new DialogHelper.OnContactSubmenuCallback() {
						
						@Override
						public void onMessage() {
							onSendContactMessageClicked(ident);
						}
						
						@Override
						public void onDelete() {
							onDeleteContactClicked(ident);
						}
					});
				}
			});
			
			adapter.addView(getTitle("ALL OFFLINE CONTACTS"));
			adapter.addAdapter(connectedAdapter);
		}
		
		list.setAdapter(adapter);
		
		// The SDK check guards the fast-scroll call, which the NewApi lint suppression on this
		// method covers.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			list.setFastScrollAlwaysVisible(true);
		
		// INVISIBLE keeps the list's layout space; it is chosen when both sections are empty after
		// filtering, for example when a search matches nobody.
		list.setVisibility(identsAwaitingResponse.isEmpty() && identsConnected.isEmpty() ? View.INVISIBLE : View.VISIBLE);
		progressBar.stop();
	}
	
	/**
	 * Public entry point for rebuilding from outside; it makes the list visible first, and
	 * setupList may hide it again if both sections are empty.
	 */
	public void reffresh(String filter) {
		list.setVisibility(View.VISIBLE);
		progressBar.stop();
		
		try {
			setupList(filter);
		} catch (Exception e) {
			Logging.e(TAG, e.getLocalizedMessage(), e);
		}
	}
	
	/**
	 * Builds a section heading in code, with margins of 16dp left, 24dp top and 16dp bottom. The
	 * container gets AbsListView.LayoutParams because it sits in the list as a row.
	 */
	private View getTitle(String text) {
		FrameLayout container = new FrameLayout(getActivity());
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		container.setLayoutParams(params);
		
		TextView title = new TextView(getActivity());
		FrameLayout.LayoutParams tParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		tParams.setMargins(Utils.dpToPx(getActivity(), 16), Utils.dpToPx(getActivity(), 24), 0, Utils.dpToPx(getActivity(), 16));
		title.setLayoutParams(tParams);
		title.setTypeface(FontLoader.dinproRegular);
		title.setTextSize(14);
		title.setTextColor(getResources().getColor(com.calbetra.R.color.text_dark_grey));
		title.setText(text);
		
		container.addView(title);
		
		return container;
	}
	
	@SuppressLint("DefaultLocale")
	private List<Identity> filterContacts(String filter, List<Identity> idents) {
		List<Identity> list = new ArrayList<Identity>();
		
		for(Identity ident : idents) {
			if(FilteringUtils.anyNameStartsWithFilter(ident.getName(), filter))
				list.add(ident);
		}
		
		return list;
	}
	
	private void onAwaitingResendClicked(final Identity ident) {
		// A null or empty entry in the dialog is replaced by a default reminder text that ends
		// with Utils.INVITATION_URL, and the result is sent as an SMS to the identity's phone
		// number.
		DialogHelper.showCustomInputDialog(getActivity(), "Send SMS reminder.", new CustomInputDialogCallback() {
			
			@Override
			public void onCompleted(String text) {
				if(text == null || text.equals(""))
					text = "Friendly reminder: You have pending secure request in Offline Messenger.\n\n" + Utils.INVITATION_URL;
				
				SMSUtils.sendSMS(getActivity(), ident.getPhoneNumber(), text, null);
			}
		});
	}
	
	/**
	 * Reached from the awaiting submenu's message action, this shows the identity's name and phone
	 * number, and its resend action opens the reminder input dialog.
	 */
	private void onResendSMSMessageClicked(final Identity ident) {
		String message = "Invitation sent to:\n\n" + ident.getPhoneNumber();
		DialogHelper.showAwaitingSubmenu(getActivity(), ident.getName(), message, new AwaitingSubmenuCallback() {
			
			@Override
			public void onResend() {
				onAwaitingResendClicked(ident);
			}
		});
	}
	
	/**
	 * Opens the conversation for this identity by passing its token under "extra_ident_token".
	 */
	private void onSendContactMessageClicked(Identity ident) {
		Intent conversationActivity = new Intent(getActivity(), ConversationActivity.class);
		conversationActivity.putExtra("extra_ident_token", ident.getToken());
		getActivity().startActivity(conversationActivity);
	}
	
	private void onDeleteContactClicked(Identity ident) {
		// Deletes the identity by token from the cache, then casts the host to HomeActivity and
		// calls reffreshFragments, so this fragment must be hosted by a HomeActivity.
		IdentitiesCache.getInstance().deleteCachedIdentity(ident.getToken(), getActivity());
		((HomeActivity) getActivity()).reffreshFragments();
	}
	
	private void setFooterButtons() {
		buttonAdd.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startAddContactScreen();
			}
		});		
	
		buttonSearch.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// If search is already open, it is reset the same way as the close button;
				// otherwise the bar is shown, focused and given the keyboard.
				if(searchLayout.getVisibility() == View.VISIBLE) {
					try {
						setupList(null);
					} catch (Exception e) {
						Logging.e(TAG, e.getLocalizedMessage(), e);
					}
					searchLayout.setVisibility(View.GONE);
					inputSearch.setText("");
					closeKeyboard();
				} else {
					searchLayout.setVisibility(View.VISIBLE);
					inputSearch.requestFocus();
					showKeyboard(inputSearch);
				}
			}
		});
	}
	
	private void showKeyboard(EditText inputField) {
		InputMethodManager keyboard = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		keyboard.showSoftInput(inputField, InputMethodManager.SHOW_FORCED);
	}

	private void closeKeyboard() {
		// The keyboard is hidden through the window token of whichever view has focus, and nothing
		// happens if no view does.
		View view = getActivity().getCurrentFocus();
		if (view != null) {
			InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	private void startAddContactScreen() {
		Intent addContactIntent = new Intent(getActivity(), AddContactActivity.class);
		// The activity is started from the host activity, so the result with request code REQ_ADD_CONTACT goes
		// to the activity's onActivityResult, not this fragment's.
		getActivity().startActivityForResult(addContactIntent, HomeActivity.REQ_ADD_CONTACT);
	}	
}
