/*
 * Lists connected identities from the identities cache in an expandable list, where expanding a
 * group opens a quick-reply area for that identity. As in the contacts screen, a search bar
 * filters the identities by name, and each change of the search text rebuilds the adapter through
 * setupListView. Tapping a group opens ConversationActivity with the identity's token, and the
 * new-message button opens it with token 0. lastExpandedPosition tracks which group is open and is
 * shared by both quick-reply callbacks. A quick reply is sent through Initializer, and the list is
 * then rebuilt.
 */
package com.valbetia.smp.fragments.home;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.ixreto.R;
import com.valbetia.smp.activities.ConversationActivity;
import com.valbetia.smp.adapters.MessagesExpandableListAdapter;
import com.valbetia.smp.adapters.MessagesExpandableListAdapter.MessagesExpandableListCallback;
import com.valbetia.smp.cache.IdentitiesCache;
import com.valbetia.smp.common.FilteringUtils;
import com.valbetia.smp.common.FontLoader;
import com.valbetia.smp.debug.Logging;
import com.valbetia.smpwrapper.Initializer;
import com.valbetia.smpwrapper.models.Identity;
import com.valbetia.smpwrapper.models.Message;

import java.util.ArrayList;
import java.util.List;

public class FragmentMessages extends Fragment {

	protected static final String TAG = "FragmentMessages";

	private ImageButton buttonNew, buttonSearch, buttonSearchClose;
	private ExpandableListView listView;
	private FrameLayout searchLayout;
	private MessagesExpandableListAdapter adapter;
	/**
	 * -1 means no group is expanded; any other value is a group position in the current adapter.
	 */
	private int lastExpandedPosition = -1;

	private EditText inputSearch;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_messages, container, false);

		searchLayout = (FrameLayout) v.findViewById(R.id.fragmentMessagesFrameLayoutSearch);
		inputSearch = (EditText) v.findViewById(R.id.fragmentMessagesEditTextSearch);
		buttonSearchClose = (ImageButton) v.findViewById(R.id.fragmentMessagesImageButtonSearchClose);
		
		buttonNew = (ImageButton) v.findViewById(R.id.fragmentMessagesImageButtonNewMessage);
		buttonSearch = (ImageButton) v.findViewById(R.id.fragmentMessagesImageButtonSearch);

		// On a freshly inflated view the bar is shown only if the search field already holds text.
		if(inputSearch.getText().toString() == null || inputSearch.getText().toString().equals(""))
			searchLayout.setVisibility(View.GONE);
		else
			searchLayout.setVisibility(View.VISIBLE);
		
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
					// Empty text becomes a null filter, so setupListView shows every connected
					// identity.
					if(filter == null || filter.equals(""))
						setupListView(null);
					else
						setupListView(filter);	
				} catch (Exception e) {
					Logging.e(TAG, e.getLocalizedMessage(), e);
				}
			}
		});

		buttonSearchClose.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					setupListView(null);
				} catch (Exception e) {
					Logging.e(TAG, e.getLocalizedMessage(), e);
				}
				searchLayout.setVisibility(View.GONE);
				inputSearch.setText("");
				closeKeyboard();
			}
		});
		
		buttonNew.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startNewMessage();
			}
		});
		
		buttonSearch.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(searchLayout.getVisibility() == View.VISIBLE) {
					try {
						setupListView(null);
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
		
		// listView is assigned before the first setupListView call because that method sets the
		// adapter on it.
		listView = (ExpandableListView) v.findViewById(R.id.fragmentContactsExpandableListView);
		// Lets focusable views inside rows, such as the quick-reply input, take focus.
		listView.setItemsCanFocus(true);

		try {
			setupListView(null);
		} catch (Exception e) {
			Logging.e(TAG, e.getLocalizedMessage(), e);
		}

		return v;
	}
	
	/**
	 * Rebuilds the list without a filter, even if search text is still showing.
	 */
	public void updateListView() {
		try {
			setupListView(null);
		} catch (Exception e) {
			Logging.e(TAG, e.getLocalizedMessage(), e);
		}
	}

	private void setupListView(String filter) throws Exception {
		List<Identity> idents;
		
		// With a filter, the adapter gets a new filtered list; without one, it gets the cache's
		// list as returned.
		if(filter != null)
			idents = filterContacts(filter, IdentitiesCache.getInstance().getConnectedIdentities(getActivity()));
		else
			idents = IdentitiesCache.getInstance().getConnectedIdentities(getActivity());

		// Callbacks receive adapter positions, and this final reference maps those positions back
		// to the identities the adapter was given.
		final List<Identity> list = idents;
		
		adapter = new MessagesExpandableListAdapter(getActivity(), idents, new MessagesExpandableListCallback() {
			
			@Override
			public void onSelected(int position) {
				openConversation(list.get(position));
			}

			@Override
			public void onQuickReply(int position) {
				// Does the user wants to reply to another identity while he's already replying to a specific one?
				if(lastExpandedPosition != -1)
					listView.collapseGroup(lastExpandedPosition);
				
				// Is the user replying?
				if(position == lastExpandedPosition) {
					// Example: with group 2 open, tapping quick reply on 2 collapses it, clears
					// the marker and hides the keyboard; tapping 3 instead collapses 2, expands 3
					// and sets the marker to 3.
					lastExpandedPosition = -1;
					
					// The activity is checked for null here before its focus is read.
					if (getActivity() != null) {
						View view = getActivity().getCurrentFocus();
						if (view != null) {
							InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
							inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
						}
					}
				}
				// No.
				else {
					listView.expandGroup(position);
					lastExpandedPosition = position;
					
					InputMethodManager keyboard = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					// Asks for the keyboard on whichever view currently holds focus.
					keyboard.showSoftInput(getActivity().getCurrentFocus(), InputMethodManager.SHOW_IMPLICIT);
				}
			}

			@Override
			public void onQuickReplySend(int position, String message) {
				Identity ident = list.get(position);
				// The reply is addressed by the identity's token, not by its position.
				sendQuickReply(ident.getToken(), message);
				// Close keyboard
				View view = getActivity().getCurrentFocus();
				if (view != null) {
					InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}
				
				// Does the user wants to reply to another identity while he's already replying to a specific one?
				if(lastExpandedPosition != -1)
					listView.collapseGroup(lastExpandedPosition);
				
				// Is the user replying?
				if(position == lastExpandedPosition) {
					lastExpandedPosition = -1;
				}
				// No.
				else {
					listView.expandGroup(position);
					lastExpandedPosition = position;
				}
				
				// The rebuild replaces the adapter and drops any search filter, and setupListView
				// then sets lastExpandedPosition back to -1.
				updateListView();
			}
		});

		listView.setAdapter(adapter);
		// The new adapter shows every group collapsed.
		lastExpandedPosition = -1;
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
	
	private void showKeyboard(EditText inputField) {
		InputMethodManager keyboard = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		keyboard.showSoftInput(inputField, InputMethodManager.SHOW_FORCED);
	}

	private void closeKeyboard() {
		View view = getActivity().getCurrentFocus();
		if (view != null) {
			InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
	
	private void sendQuickReply(long identToken, String message) {
		// Wraps the token and text in a Message and hands it to the Initializer instance for this
		// activity.
		Initializer.getInstance(getActivity()).sendMessage(new Message(identToken, message));
	}
	
	private void openConversation(Identity ident) {
		Intent conversationActivity = new Intent(getActivity(), ConversationActivity.class);
		conversationActivity.putExtra("extra_ident_token", ident.getToken());
		// Unlike the contacts screen's add flow, this starts the activity from the fragment
		// itself.
		startActivity(conversationActivity);
	}
	
	private void startNewMessage() {
		Intent conversationActivity = new Intent(getActivity(), ConversationActivity.class);
		// Passes token 0 under the same extra instead of a contact's token.
		conversationActivity.putExtra("extra_ident_token", 0l);
		startActivity(conversationActivity);
	}
}
