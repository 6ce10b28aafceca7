/*
 * Shows one secure conversation: either the message list for an existing identity whose token came
 * in the launch intent, or a new-conversation search over connected identities and phone contacts.
 * Text and file messages go to the identity through Initializer. Attachments are picked in other
 * activities and come back through onActivityResult. Broadcast receivers registered in onStart and
 * removed in onStop refresh sent messages and append incoming ones. Picking a phone contact
 * instead starts a key exchange, and an invitation SMS is sent once the exchange code is
 * broadcast.
 */
package com.valbetia.smp.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calbetra.FileDialog;
import com.ixreto.R;
import com.valbetia.smp.adapters.ConversationListAdapter;
import com.valbetia.smp.adapters.ConversationListAdapter.OnFileSelectedCallback;
import com.valbetia.smp.adapters.ConversationSearchAdapter;
import com.valbetia.smp.async.GetPhoneContactsAsync;
import com.valbetia.smp.async.GetPhoneContactsAsync.GetPhoneContactsCallback;
import com.valbetia.smp.cache.IdentitiesCache;
import com.valbetia.smp.common.DialogHelper;
import com.valbetia.smp.common.DialogHelper.CustomChoiceDialogCallback;
import com.valbetia.smp.common.DialogHelper.CustomListDialogCallback;
import com.valbetia.smp.common.FileIOHelper;
import com.valbetia.smp.common.FileIOHelper.OnFileCreatedCallback;
import com.valbetia.smp.common.FilteringUtils;
import com.valbetia.smp.common.FontLoader;
import com.valbetia.smp.common.SMSUtils;
import com.valbetia.smp.common.SettingsUtils;
import com.valbetia.smp.common.ThemeUtils;
import com.valbetia.smp.common.Utils;
import com.valbetia.smp.debug.Logging;
import com.valbetia.smp.providers.ContactsProvider.PhoneContact;
import com.valbetia.smp.providers.ContactsProvider.PhoneContactGroup;
import com.valbetia.smp.widgets.CustomProgressBarTheme;
import com.valbetia.smpwrapper.Initializer;
import com.valbetia.smpwrapper.models.Identity;
import com.valbetia.smpwrapper.models.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the file-selection callback of ConversationListAdapter, so tapping a file message in the
 * list lands in onSelected.
 */
public class ConversationActivity extends Activity implements OnFileSelectedCallback {
	
	protected static final String TAG = "ConversationActivity";
	
	public static final String EXTRA_IDENT_TOKEN = "extra_ident_token";
	/**
	 * Longest invitation text, in characters, that goes into a new identity's SMS request; longer
	 * input is cut to this length.
	 */
	protected static final int MAX_INVITATION_MSG_SIZE = 25; 
	/**
	 * Request codes that let onActivityResult tell which picker returned.
	 */
	private static final int DOCUMENT_BROWSER_REQ = 20481;
	private static final int IMAGE_BROWSER_REQ = 20482;
	private static final int VIDEO_BROWSER_REQ = 20483;
	/**
	 * Upper bound on an attached file's size, 5 * 1024 = 5120, compared with Utils.getFileSize in
	 * sendMessageFile; a file must be strictly below it.
	 */
	private static final long FILE_SIZE_LIMIT = 5 * 1024;
	
	private ImageButton buttonBack;
	private ImageButton buttonAttach;
	private ImageButton buttonAttachFile;
	private ImageButton buttonAttachPhoto;
	private ImageButton buttonAttachVideo;
	private ImageButton buttonSend;
	private TextView textContactName;
	private CustomProgressBarTheme progressBar;
	private ListView listView;
	private ListView listViewSearch;
	private LinearLayout layoutSearch;
	private TextView sendToLabel;
	private EditText inputSearch;
	private LinearLayout layoutAttach;
	private EditText inputField;
	/**
	 * Messages backing the conversation list; the long-click handler reads them by list position.
	 */
	private List<Message> messages;
	private Identity ident;
	private List<Identity> idents;
	private ConversationListAdapter adapter;
	private ConversationSearchAdapter contactsAdapter;
	/**
	 * Phone contacts loaded once by getAllContacts; null until that load succeeds.
	 */
	private List<PhoneContact> contacts;
	/**
	 * Non-null only after a phone contact is picked in the search list, which switches sendMessage
	 * to the key-exchange invitation path.
	 */
	private PhoneContact contactSelected;
	/**
	 * True while a picker or file viewer started here is open; cleared on return.
	 */
	private boolean isAttachPending;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtils.onActivityCreateSetTheme(this);
		setContentView(R.layout.activity_conversation);
		// FLAG_SECURE keeps the window's content out of screenshots and non-secure displays.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);	
		isAttachPending = false;
		
		initIdentity();
	}
	
	@Override
	protected void onStart() {
		// Back from a file viewer, which reports no result, nothing started from here is pending.
		isAttachPending = false;
		// Registered here and unregistered in onStop, so list updates only arrive while the screen
		// is visible.
		registerReceiver(receiverSmpMessageSent, new IntentFilter("broadcast_message_sent"));
		registerReceiver(receiverNewSmpMessage, new IntentFilter("broadcast_message_received"));
		super.onStart();
	}
	
	/**
	 * Fetch the requested identity using its token, if present.
	 */
	private void initIdentity() {
		// A missing extra yields 0, which means a new conversation with no identity.
		long token = getIntent().getLongExtra(EXTRA_IDENT_TOKEN, 0);
		if (token != 0) {
			try {
				ident = Initializer.getInstance(this).getIdentityByToken(token, false);
				// If no identity matches the token, initUi is not run and the views stay unbound.
				if (ident != null) {
					initUi();
				}
			} catch (Exception e) {
				Logging.e(TAG, "Error initializing identity.", e);
			}
		} else {
			initUi();
		}
	}

	/**
	 * Initialize all UI from a remote Identity (fetched from previous screen)
	 * Identity can be null if no contact was selected 
	 */
	private void initUi() {
		buttonBack = (ImageButton) findViewById(R.id.conversationImageButtonBack);
		buttonBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		textContactName = (TextView) findViewById(R.id.conversationTextViewContactName);
		textContactName.setTypeface(FontLoader.dinproMedium);
		layoutSearch = (LinearLayout) findViewById(R.id.conversationLinearLayoutSearch);
		sendToLabel = (TextView) findViewById(R.id.conversationTextViewLabel);
		sendToLabel.setTypeface(FontLoader.dinproLight);	
		inputSearch = (EditText) findViewById(R.id.conversationEditTextSearchInput);
		inputSearch.setTypeface(FontLoader.dinproLight);
		inputSearch.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Each edit rebuilds the search adapter and its click listener from the current
				// filter text.
				populateSearchList();
			}
		});
		layoutAttach = (LinearLayout) findViewById(R.id.conversationLinearLayoutAttachments);
		
		layoutAttach.setVisibility(View.GONE);
		
		buttonAttachFile = (ImageButton) findViewById(R.id.conversationAttachFile);
		buttonAttachFile.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openDocumentBrowser();
			}
		});
		
		buttonAttachPhoto = (ImageButton) findViewById(R.id.conversationAttachPhoto);
		buttonAttachPhoto.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openPhotoBrowser();
			}
		});
		
		buttonAttachVideo = (ImageButton) findViewById(R.id.conversationAttachVideo);
		buttonAttachVideo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openVideoBrowser();
			}
		});		
		
		buttonAttach = (ImageButton) findViewById(R.id.conversationImageButtonAttach);
		buttonAttach.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Toggles the attachment panel between hidden and shown.
				layoutAttach.setVisibility(layoutAttach.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
			}
		});
		
		inputField = (EditText) findViewById(R.id.conversationEditTextInput);
		inputField.setTypeface(FontLoader.dinproLight);
		buttonSend = (ImageButton) findViewById(R.id.conversationImageButtonSend);
		buttonSend.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The attachment panel is hidden on every send attempt, whether or not the text is
				// empty.
				layoutAttach.setVisibility(View.GONE);
				sendMessage(inputField.getText().toString());
			}
		});
				
		listView = (ListView) findViewById(R.id.conversationListView);
		listView.setOnItemLongClickListener(new OnItemLongClickListener() {
			
			@Override
			@SuppressLint("NewApi")
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// Copies only below Honeycomb, through android.text.ClipboardManager; on newer
				// versions nothing is copied here.
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    String text = messages.get(position).getText();
					ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					clipboard.setText(text);
					Toast.makeText(ConversationActivity.this, "Copied to clipboard", Toast.LENGTH_LONG).show();
				} 
				
				// Returning false leaves the long click unconsumed, so the platform's default
				// long-press handling can still run.
				return false;
			}
		});
		
		listViewSearch = (ListView) findViewById(R.id.conversationListViewSearch);
		progressBar = (CustomProgressBarTheme) findViewById(R.id.conversationProgressBar);

		// EXISTING CHAT CASE
		if (ident != null) {
			layoutSearch.setVisibility(View.GONE);
			listViewSearch.setVisibility(View.GONE);
			progressBar.stop();
			textContactName.setText(ident.getName());
			populateList();
		
		// NEW CHAT CASE
		} else {
			textContactName.setText("New Conversation");
			progressBar.stop();
			// getAllContacts fills idents synchronously before populateSearchList below filters
			// them, while phone contacts arrive later and trigger another search refresh.
			getAllContacts();
			
			layoutSearch.setVisibility(View.VISIBLE);
			listViewSearch.setVisibility(View.VISIBLE);
			populateSearchList();
		}
	}

	private BroadcastReceiver receiverSmpMessageSent = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra gives 0, which is ignored; listView is null until initUi has run.
			long messageId = intent.getLongExtra("extra_message_sent_id", 0);
			if (messageId != 0 && listView != null) {
				ListAdapter listAdapter = listView.getAdapter();
				if (listAdapter != null && listAdapter instanceof ConversationListAdapter) {
					((ConversationListAdapter) listAdapter).refreshMessageAndIdentity(messageId);
				}
			}
		}
		
	};
	
	private BroadcastReceiver receiverNewSmpMessage = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			long id = intent.getLongExtra("extra_message_received_id", 0);
			try {
				Message message = Initializer.getInstance(ConversationActivity.this).getMessage(id);
				// Only messages from the identity on screen are appended; messages from other
				// senders are left out of this list.
				if (message.getFrom() == ident.getToken()) { // add to view only if chatting with that contact
					addMessageToList(message);
				}
			} catch (Exception e) {
				Logging.e(TAG, "Error retrieving new message.", e);
			}
		}
	};
	
	private void openDocumentBrowser() {
		isAttachPending = true;
		Intent intent = new Intent(getBaseContext(), FileDialog.class);
		// The file dialog starts at the external storage root and receives the display theme
		// setting.
		intent.putExtra("START_PATH", Environment.getExternalStorageDirectory().getPath());
		//can user select directories or not
		intent.putExtra("CAN_SELECT_DIR", false);
		//selection mode
		intent.putExtra("SELECTION_MODE", 1);
		//determine theme
		int theme = SettingsUtils.getInstance(ConversationActivity.this).getSetting("setting_display_theme");
		intent.putExtra("THEME", theme);
		startActivityForResult(intent, DOCUMENT_BROWSER_REQ);		
	}
	
	private void openPhotoBrowser() {
		isAttachPending = true;
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);  
		photoPickerIntent.setType("image/*");
		// The chooser lets the user choose which gallery app handles the image pick.
		startActivityForResult(Intent.createChooser(photoPickerIntent,"Select Image"), IMAGE_BROWSER_REQ);
	}
	
	private void openVideoBrowser() {
		isAttachPending = true;
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);  
		photoPickerIntent.setType("video/*");
		startActivityForResult(Intent.createChooser(photoPickerIntent,"Select Video"), VIDEO_BROWSER_REQ);
	}	
	
	private void addMessageToList(Message message) {
		if (listView != null) {
			// Adds the message to the adapter, redraws the list, then asks the adapter to refresh
			// that message and its identity by id.
			ListAdapter listAdapter = listView.getAdapter();
			if (listAdapter != null && listAdapter instanceof ConversationListAdapter) {
				((ConversationListAdapter) listAdapter).addMessage(message);
				((ConversationListAdapter) listAdapter).notifyDataSetChanged();
				((ConversationListAdapter) listAdapter).refreshMessageAndIdentity(message.getId());
			}
		}
	}
	
	private void populateList() {
		try {
			// Replaces both the message list and the adapter, so every call reloads the whole
			// conversation from storage.
			messages = Initializer.getInstance(this).getAllMessagesByToken(ident.getToken());
			adapter = new ConversationListAdapter(this, messages, ident, this);
			listView.setAdapter(adapter);
		} catch (Exception e) {
			Logging.e(TAG, "", e);
		}
	}
	
	@Override
	public void onSelected(final Message fileMessage) {
		try {
			// Rereads the message by id to get its file bytes, then copies them onto the list's
			// message before the file is written out.
			Message dbMessage = Initializer.getInstance(this).getMessage(fileMessage.getId());
			fileMessage.setFileBody(dbMessage.getFileBody());
		} catch (Exception e) {
			DialogHelper.showCustomAlert(this, "Sorry", "Problem retrieving file content.");
			Log.e(TAG, "Error retrieving file message from Initializer!", e);
			return;
		}
		
		// All three outcomes call clearFilePayload first, so the bytes leave the message however
		// the write ends.
		FileIOHelper.getFilePath(fileMessage, new OnFileCreatedCallback() {
			
			@Override
			public void onFileCreated(String fileUrl) {
				clearFilePayload();
				openFile(fileUrl);
			}
			
			@Override
			public void onNotEnoughMemory() {
				clearFilePayload();
				DialogHelper.showCustomAlert(ConversationActivity.this, "Sorry", "Not enough memory to save the file.");
			}
			
			@Override
			public void onFailed() {
				clearFilePayload();
				DialogHelper.showCustomAlert(ConversationActivity.this, "Error", "Unable to open the file.");
			}
			
			/**
			 * Drops the file content from the message once the file has been handled.
			 */
			protected void clearFilePayload() {
				// Replaces the bytes with an empty array so the message no longer holds the file
				// content.
				fileMessage.setFileBody(new byte[0]);
			}
		});
	}
	
	private void openFile(String fileUrl) {
		File localFile = new File(fileUrl);
		Intent i = new Intent();
		// The MIME type comes from the file path; with no known type, the file is not opened.
		String MIMEType = FileIOHelper.getMIMEtype(fileUrl);
		if (MIMEType != null) {
			i.setAction(Intent.ACTION_VIEW);
			i.setDataAndType(Uri.fromFile(localFile), MIMEType);
			// Marked pending while the viewer is open; onStart clears it because the viewer sends
			// back no result.
			isAttachPending = true;
			startActivity(i);
		} else {
			DialogHelper.showCustomAlert(this, "Sorry", "Unknown file type!");
		}
	}
	
	private void populateSearchList() {
		final List<Identity> filtered_idents = getFilteredSmpContacts(inputSearch.getText().toString());
		final List<PhoneContact> filtered_phone = getFilteredPhoneContacts(inputSearch.getText().toString());
		// The click listener captures these filtered lists, so positions map onto exactly the rows
		// this adapter shows.
		contactsAdapter = new ConversationSearchAdapter(this, filtered_phone, filtered_idents);
		listViewSearch.setAdapter(contactsAdapter);
		listViewSearch.setOnItemClickListener(new OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				progressBar.stop();
				// Identities come first in the adapter, then phone contacts: with 2 identities,
				// position 3 selects filtered_phone index 1.
				if (position < filtered_idents.size()) {
					ident = filtered_idents.get(position);
					initUi();
				} else {
					contactSelected = filtered_phone.get(position - filtered_idents.size());
					// With several numbers, the dialog records the chosen index in
					// selectedNumPosition; with one number, that field keeps its existing value,
					// which sendMessage uses to pick the number.
					if (contactSelected.phoneNumbers.size() > 1) {
						DialogHelper.showCustomListDialog(ConversationActivity.this, contactSelected.name,
								contactSelected.phoneNumbers, new CustomListDialogCallback() {
							
							@Override
							public void onListItemPicked(int itemIndex) {
								layoutSearch.setVisibility(View.GONE);
								listViewSearch.setVisibility(View.GONE);
								contactSelected.selectedNumPosition = itemIndex;
								textContactName.setText(contactSelected.name);
								inputField.requestFocus();
							}
							
							@Override
							public void onCancel() {
								// Cancelling clears the selection, so a later send does not take
								// the invitation path.
								contactSelected = null;
							}
						});
					} else {
						layoutSearch.setVisibility(View.GONE);
						listViewSearch.setVisibility(View.GONE);
						textContactName.setText(contactSelected.name);
						InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(inputField, 0);
						inputField.requestFocus();	
					}
				}
			}
		});
	}
	
	private List<PhoneContact> getFilteredPhoneContacts(String filter) {
		List<PhoneContact> filtered = new ArrayList<PhoneContact>();
		// An empty filter, or contacts not yet loaded, gives no phone results.
		if (filter == null || filter.equals("") || contacts == null) 
			return filtered;
		
		for (PhoneContact contact : contacts) {
			// A contact matches if any of its names starts with the filter, or else if any of its
			// numbers starts with it.
			if(FilteringUtils.anyNameStartsWithFilter(contact.name, filter)) {
				filtered.add(contact);
			} else {
				boolean isNumber = false;
				for (String phoneNum : contact.phoneNumbers) {
					if (phoneNum.startsWith(filter)) {
						isNumber = true;
					}
				}
				if (isNumber)
					filtered.add(contact);
			}
		}
		
		return filtered;
	}
	
	private List<Identity> getFilteredSmpContacts(String filter) {
		List<Identity> filtered = new ArrayList<Identity>();
		// An empty filter gives no identity results, so idents is not read.
		if (filter == null || filter.equals("")) 
			return filtered;
		
		for (Identity ident : idents) {
			if(FilteringUtils.anyNameStartsWithFilter(ident.getName(), filter)) {
				filtered.add(ident);
			} else if (ident.getPhoneNumber() != null && !ident.getPhoneNumber().equals("null") && ident.getPhoneNumber().startsWith(filter)) {
				filtered.add(ident);
			}
		}
		
		return filtered;
	}
	
	private void getAllContacts() {
		// The phone contact load runs once; later calls reuse the list and refresh the search
		// immediately.
		if (contacts == null) {
			progressBar.setVisibility(View.VISIBLE);
			new GetPhoneContactsAsync(this, new GetPhoneContactsCallback() {
				
				@Override
				public void onSuccess(List<PhoneContactGroup> groups, List<PhoneContact> contacts) {
					progressBar.stop();
					// Copies the result into a list owned by the activity; making the field
					// non-null also stops later loads.
					ConversationActivity.this.contacts = new ArrayList<PhoneContact>();
					ConversationActivity.this.contacts.addAll(contacts);
					if(ConversationActivity.this != null) {
						ConversationActivity.this.populateSearchList();
					}
				}
				
				@Override
				public void onFailed() {
					progressBar.setVisibility(View.INVISIBLE);
				}
			}).execute();
		}else{
			progressBar.stop();
			populateSearchList();
		}
		if (idents == null) {
			// If the cache lookup throws, idents stays as this empty list, so identity filtering
			// finds nothing.
			idents = new ArrayList<Identity>();
			try {
				idents = IdentitiesCache.getInstance().getConnectedIdentities(this);
			} catch (Exception e) {
				Logging.e(TAG, "Error retrieving identities.", e);
			}
		}
	}
	
	private void sendMessage(final String content) {
		// Empty input sends nothing.
		if (!content.equals("")) {
			
			// no phone contact picked: send to the current identity
			if (contactSelected == null) {	
				if (ident != null) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(inputField.getWindowToken(), 0);
					Message msg = new Message(ident.getToken(), content);
					// sendMessage returns the new message's id; the message is then reread by that
					// id, so the list shows the stored copy.
					long messageId = Initializer.getInstance(this).sendMessage(msg);
					try {
						msg = Initializer.getInstance(this).getMessage(messageId);
						addMessageToList(msg);
					} catch (Exception e) {
						Logging.e(TAG, "Error refreshing just sent message from storage.");
					}
					// The input is cleared even if rereading the message failed, because the send
					// has already happened.
					inputField.setText("");
				} else {
					DialogHelper.showCustomAlert(this, "Sorry", "You have to select a recipient first.");
				}
			
			// phone contact picked: secure channel has to be requested first
			} else {
				String dialogText = "You don't have established secure communication with this person yet. Send SMS request for securing the channel.";
				DialogHelper.showCustomChoiceAlert(this, "Send SMS", dialogText, new CustomChoiceDialogCallback() {
					
					@Override
					public void onYes() {
						try {
							InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(inputField.getWindowToken(), 0);

							Initializer initializer = Initializer.getInstance(ConversationActivity.this);
							// The key exchange returns the token of the new identity, which later
							// matches the ready broadcast.
							long token = initializer.startKeyExchange();
							String invitationTxt = content;
							// A 30-character text becomes its first 25 characters; text of 25 or
							// fewer is kept whole.
							if (invitationTxt.length() > MAX_INVITATION_MSG_SIZE) {
								invitationTxt = invitationTxt.substring(0, MAX_INVITATION_MSG_SIZE);
							}
							Identity ident = new Identity(token, contactSelected.name, 
									contactSelected.phoneNumbers.get(contactSelected.selectedNumPosition), 
									invitationTxt);
							
							// The new identity is cached before the screen closes, so it exists
							// when the exchange code arrives.
							IdentitiesCache.getInstance().addIdentity(ident, ConversationActivity.this);
							sendKeSmsWhenReady(ident);
							// The screen closes right away, and the receiver registered on the
							// application context sends the SMS later.
							finish();
						} catch (Exception e) {
							Logging.e(TAG, "", e);
						}
					}
					
					@Override
					public void onNo() {}
				});
			}
		}
	}
	
	/**
	 * The exchange code arrives after this screen has closed, so the application context sends
	 * the invitation SMS with it.
	 */
	private void sendKeSmsWhenReady(final Identity invited) {
		getApplicationContext().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Only the broadcast carrying this identity's token is handled; unregistering
				// first means one SMS per invitation.
				if (intent.getLongExtra("extra_ke_send_token", 0) == invited.getToken()) {
					context.unregisterReceiver(this);
					SMSUtils.sendSMS(context, invited.getPhoneNumber(),
							Utils.getKeMessage(invited.getInvitationMessage(), intent.getStringExtra("extra_ke_send_alt_msg")), null);
				}
			}
		}, new IntentFilter("broadcast_ke_send_ready"));
	}

	private void sendMessageFile(final String filePath) {
		// Picked media that is not stored on this device has no path to read.
		if (filePath == null) {
			// The title and message come from string resources, so the text can be localized.
			DialogHelper.showCustomAlert(this, getString(R.string.file_sending_error_title), getString(R.string.file_sending_error_msg));
			return;
		}
		
		// check avail memory
		long availableMemory = Utils.getAvailableMemory();
		long fileSize = Utils.getFileSize(filePath);
		// Share of free memory the file would take, e.g. size 4000 with 100000 free gives 400000 /
		// 100000 = 4; 4 < 80 and 4000 < 5120, so it is sent.
		int percentage = Math.round((100 * fileSize) / availableMemory);
		if (percentage < 80 && fileSize < FILE_SIZE_LIMIT) {

			layoutAttach.setVisibility(View.GONE);
			try {
				// The whole file is read into memory and sent as one message body named after the
				// file.
				String fileName = Utils.getFilenameFromUrl(filePath);
				byte[] fileBody = Utils.getFileFromStorage(filePath);
				if (ident != null) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(inputField.getWindowToken(), 0);
					Message msg = new Message(ident.getToken(), fileName, fileBody);	
					Initializer.getInstance(this).sendMessage(msg);
					inputField.setText("");
					
					// Reloads the whole conversation instead of appending, because the id of the
					// sent file message is not kept.
					populateList();
				} else {
					DialogHelper.showCustomAlert(this, getString(R.string.file_sending_sorry_title), getString(R.string.file_sending_sorry_msg));
				}
			} catch (Exception e) {
				Logging.e(TAG, "Error sending file.", e);
				DialogHelper.showCustomAlert(this, getString(R.string.file_sending_error_title), getString(R.string.file_sending_error_msg));
			}
		} else {
			// Reached when the file is at least 5120 in size or would take 80 percent or more of
			// free memory.
			DialogHelper.showCustomAlert(this, getString(R.string.file_too_large_title), getString(R.string.file_too_large_msg));
		}
	}

	@Override
	protected void onStop() {
		try {
			// unregisterReceiver throws when a receiver is not registered, so a failure here is
			// logged instead of ending the stop.
			unregisterReceiver(receiverSmpMessageSent);
			unregisterReceiver(receiverNewSmpMessage);
		} catch (Exception e) {
			Logging.w(TAG, "Problem unregistering receivers.", e);
		}
		super.onStop();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {		
		// Any returning picker ends the pending state, whatever the result.
		isAttachPending = false;
		String filePath = null;
	    switch (requestCode) { 
	    case DOCUMENT_BROWSER_REQ:
	        if(resultCode == Activity.RESULT_OK){  
	        		// The file dialog returns the chosen path in the RESULT_PATH extra.
	        		filePath = data.getStringExtra("RESULT_PATH");
	            sendMessageFile(filePath);
	        } else {
	        		Toast.makeText(this, "No file selected...", Toast.LENGTH_LONG).show();
	        }
	        break; 
	    case IMAGE_BROWSER_REQ:
	        if(resultCode == Activity.RESULT_OK){  
	            Uri selectedImage = data.getData();
	            String[] filePathColumn = { MediaStore.Images.Media.DATA };
	            // Resolves the picked content URI to a file path through the MediaStore DATA
	            // column; a null path is rejected in sendMessageFile.
	            Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
	            cursor.moveToFirst();
	            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
	            filePath = cursor.getString(columnIndex);
	            cursor.close();
	            sendMessageFile(filePath);
	        } else {
	        		Toast.makeText(this, "No image selected...", Toast.LENGTH_LONG).show();
	        }
	        break;
	    case VIDEO_BROWSER_REQ:
	        if(resultCode == Activity.RESULT_OK){  
	            // Resolves the picked video's path the same way as the image case.
	            Uri selectedImage = data.getData();
	            String[] filePathColumn = { MediaStore.Images.Media.DATA };
	            Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
	            cursor.moveToFirst();
	            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
	            filePath = cursor.getString(columnIndex);
	            cursor.close();
	            sendMessageFile(filePath);
	        } else {
	        		Toast.makeText(this, "No video selected...", Toast.LENGTH_LONG).show();
	        }
	        break;
	    }
	}

	/**
	 * True from launching a picker or file viewer until returning to this screen.
	 */
	public boolean isAttachPending() {
		return isAttachPending;
	}
	
}
