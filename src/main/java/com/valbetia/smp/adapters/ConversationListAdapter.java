/*
 * Binds the messages of a conversation with one contact into chat rows. Building the adapter marks
 * every incoming message read and refreshes the contact's cached identity;
 * refreshMessageAndIdentity does the same for a single message. Each row's layout contains both a
 * sent and a received bubble, and getView shows the one that matches whether the sender token
 * equals the contact's token. The Holder remembers the last position, message and side, so
 * rebinding skips work when nothing has changed. Taps on file messages are forwarded to the
 * callback.
 */
package com.valbetia.smp.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixreto.R;
import com.valbetia.smp.cache.IdentitiesCache;
import com.valbetia.smp.common.FontLoader;
import com.valbetia.smp.common.SettingsUtils;
import com.valbetia.smp.common.TimeFormat;
import com.valbetia.smp.debug.Logging;
import com.valbetia.smpwrapper.Initializer;
import com.valbetia.smpwrapper.models.Identity;
import com.valbetia.smpwrapper.models.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ConversationListAdapter extends BaseAdapter {

	/*** ATTRIBUTES ***/
	protected static final String TAG = "ConversationListAdapter";
	private List<Message> messages;
	private Context context;
	private LayoutInflater inflater;
	private Identity ident;
	private OnFileSelectedCallback callback;

	/*** CONSTRUCTOR ***/
	public ConversationListAdapter(Context context, List<Message> messages, Identity ident, OnFileSelectedCallback callback) {
		this.context = context;
		this.messages = messages;
		this.ident = ident;
		this.callback = callback;

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Marking messages read here means the list passed in must not be null, since it is
		// iterated at once.
		setAllMessagesRead();
	}
	
	/*** METHODS ***/
	public void addMessage(Message message) {
		// A null list is replaced with a new one. The list is re-sorted using Message's natural
		// order, and callers must call notifyDataSetChanged themselves.
		if(messages == null) {
			messages = new ArrayList<Message>();
		}
		messages.add(message);
		Collections.sort(messages);
	}
	
    public void refreshMessageAndIdentity(long messageId) {
		// A failure to load or mark the message is only logged; the identity refresh still runs
		// afterwards.
		try {
			Message m = Initializer.getInstance(context).getMessage(messageId);
			// Only incoming messages are marked read; sent ones are left unchanged.
			if (m.getBox() == Message.Status.IN) {
				setMessageRead(messageId);
			}

		} catch (Exception e) {
			Logging.e(TAG, "Error changing message status read/not.", e);
		}

		refreshIdentity();
	}

	protected void setAllMessagesRead() {
		for (Message message : messages) {
			if (message.getBox() == Message.Status.IN) {
				setMessageRead(message.getId());
			}
		}

		refreshIdentity();
	}

	protected void setMessageRead(long messageId) {
		Initializer.getInstance(context).setMessageRead(messageId);
	}

	protected void refreshIdentity() {
		try {
			// Errors from the cache refresh are logged and ignored.
			IdentitiesCache.getInstance().refreshIdentityWithToken(ident.getToken(), context);
		} catch (Exception e) {
			Logging.e(TAG, e.getLocalizedMessage());
		}
	}

	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public Message getItem(int position) {
		return messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	private void adjustConversationContent(LinearLayout content) {
		// A setting of 2 selects large text, 1 selects medium, and anything else selects small.
		// getDimension returns pixels, so the size is applied as COMPLEX_UNIT_PX to avoid scaling
		// it twice.
		int textSizeSetting = SettingsUtils.getInstance(context).getSetting("setting_message_text_size");
		float textSize = context.getResources().getDimension(textSizeSetting == 2 ? R.dimen.message_text_large : textSizeSetting == 1 ? R.dimen.message_text_medium : R.dimen.message_text_small);

		TextView text = (TextView) content.findViewById(R.id.rowConversationText);
		text.setTypeface(FontLoader.dinproLight);
		text.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		// setTextIsSelectable exists only from HONEYCOMB on, so older devices skip it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			text.setTextIsSelectable(true);
		}
	
		TextView dateText = (TextView) content.findViewById(R.id.rowConversationDate);
		dateText.setTypeface(FontLoader.dinproLight);
		
		TextView timeText = (TextView) content.findViewById(R.id.rowConversationTime);
		timeText.setTypeface(FontLoader.dinproLight);
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final Message item = getItem(position);
		if (item != null) {
			// A message counts as received when its sender token equals the contact's token; this
			// picks which bubble is shown.
			Boolean received = (item.getFrom() == ident.getToken());

			Holder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.row_conversation, parent, false);
				// Both bubbles are styled at inflate time because a recycled row may later need to
				// show either side.
				adjustConversationContent((LinearLayout) convertView.findViewById(R.id.rowConversationContent_sent));
				adjustConversationContent((LinearLayout) convertView.findViewById(R.id.rowConversationContent_received));

				holder = new Holder();
				holder.image = (FrameLayout) convertView.findViewById(R.id.rowConversationImage);
				convertView.setTag(holder);

			} else {
				holder = (Holder) convertView.getTag();
			}

			// Rebinding is skipped when the row still shows the same message object at the same
			// position; Holder.position starts at -1, so a new row always binds.
			if (holder.position != position || holder.message != item) {
				holder.position = position;
				holder.message = item;
	
				// The bubble is swapped only when the side changes. For example, a recycled row
				// that last showed a sent message hides its sent bubble, shows the received one,
				// and looks up that bubble's views again.
				if (holder.received == null || holder.received.compareTo(received) != 0) {
					holder.received = received;
	
					if (holder.content != null) {
						holder.content.setVisibility(View.GONE);
					}
					holder.content = received ? (LinearLayout) convertView.findViewById(R.id.rowConversationContent_received) : (LinearLayout) convertView
							.findViewById(R.id.rowConversationContent_sent);
					holder.content.setVisibility(View.VISIBLE);
	
					RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams) holder.image.getLayoutParams();
					// A sent message aligns the image to the parent's right edge; a received one
					// clears that rule by passing 0.
					imageParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, received ? 0 : 1);
					holder.image.setLayoutParams(imageParams);
	
					holder.text = (TextView) holder.content.findViewById(R.id.rowConversationText);
					holder.name = (TextView) holder.content.findViewById(R.id.rowConversationName);
					holder.date = (TextView) holder.content.findViewById(R.id.rowConversationDate);
					holder.time = (TextView) holder.content.findViewById(R.id.rowConversationTime);
				}
	
				holder.name.setText(received ? ident.getName() : "Me");
				holder.date.setText(TimeFormat.getDateForConversation(context, item.Timestamp));
				holder.time.setText(TimeFormat.getTimeForConversation(item.Timestamp));
	
				// Plain messages get clickable links, and the click listener is cleared so a row
				// recycled from a file message stops forwarding taps.
				if (item.getType() != Message.TYPE_FILE) {
					holder.text.setText(item.getText());
					Linkify.addLinks(holder.text, Linkify.ALL);
					holder.text.setMovementMethod(LinkMovementMethod.getInstance());
					holder.text.setOnClickListener(null);
	
				} else {
					// File messages show their text with a fixed prefix, and tapping the text
					// forwards the message.
					holder.text.setText("\ud83d\udcce " + item.getText());
					holder.text.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {
							// The position is captured at bind time; cloudClicked fetches the item
							// at that position again when tapped.
							cloudClicked(position);
						}
					});
				}
				holder.text.requestLayout();
			}
		}
		return convertView;
	}

	public static class Holder {
		int position = -1;
		Message message;

		Boolean received = null;
		LinearLayout content;
		TextView date, time;
		TextView name;
		TextView text;
		FrameLayout image;
	}

	private void cloudClicked(int position) {
		Message msg = getItem(position);
		// Only TYPE_FILE messages reach the callback; other types are ignored.
		switch (msg.getType()) {
		case Message.TYPE_FILE:
			this.callback.onSelected(msg);
			break;
		}
	}

	public interface OnFileSelectedCallback {
		public void onSelected(Message message);
	}
}
